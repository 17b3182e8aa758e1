/*
 * Holds the authenticate reply's session id and error code; Gson fills these fields by name, so
 * JSON keys must match them exactly.
 */
package json.NHAuthenticateGet;

public class NHAuthenticateGet {

	private String SessionId;
	private int ErrorCode;

	public String getSessionId() {
		return SessionId;
	}
	public void setSessionId(String sessionId) {
		this.SessionId = sessionId;
	}
	
	public int getErrorCode() {
		return ErrorCode;
	}
	public void setErrorCode(int errorCode) {
		this.ErrorCode = errorCode;
	}
	
	
}
