/*
 * Enumerates API call kinds, each carrying the integer code returned by getCode.
 */
package velverix.model;

public enum ApiCallId{
	NO_APIType(0),
	CMP_REPORTAPI(1),
	FRST_INITIALIZE_API(2);	
	private final int code;
	ApiCallId(int code){ this.code = code; }
	public int getCode(){ return this.code; }
}
