/*
 * Enumerates campaign event types, each with a label and a numeric value. For example,
 * CmpTypeRating prints as "rating" and getValue returns 1000.
 */
package velverix.model;

public enum CampaignType {

	CmpTypeReceived("received",100),
	CmpTypeViewed("viewed",200),
	CmpTypeClicked("clicked",300),
	CmpTypeDeleted("deleted",400),
	CmpTypeRating("rating",1000),
	CmpTypeSurvey("survey",1001);
	
	private final String label;
	private final int value;
	CampaignType(String label,int value) {
		this.label = label;
		this.value = value;
	}
	
	@Override public String toString() { return label; }
	public int getValue() {return value;}
}
