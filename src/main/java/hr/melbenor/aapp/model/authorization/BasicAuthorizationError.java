package hr.melbenor.aapp.model.authorization;

/**
 * Gson fills fields by name, so each must match its JSON key.
 */
public class BasicAuthorizationError {

	/*
	 * Field errors of a returned Json authorization result
	 */

	public String email;
	public String firstName;
	public String lastName;
	public String oldPassword;
	public String password;
}
