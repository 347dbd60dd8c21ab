/*
 * Enumerates place kinds whose toString returns a label; for example, TRANSPORT prints "transit".
 */
package velverix.model;

public enum PlaceCategory
{
	HOME("home"),OFFICE("office"),TRANSPORT("transit"),OTHER("other");
	private final String label;
	PlaceCategory(String label)
	{
		this.label = label;
	}
	
	public String toString() { return label; }
}
