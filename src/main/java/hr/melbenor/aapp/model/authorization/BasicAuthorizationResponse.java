package hr.melbenor.aapp.model.authorization;

/**
 * Gson maps JSON keys onto these fields by name; error may be null.
 */
public class BasicAuthorizationResponse {

	/*
	 * Returned Json result, e.g. for expired session
	 * 
	 * {"message": "expired session", "status": 401}
	 */
	public String message;
	public int status;
	public BasicAuthorizationError error;
}
