package hr.melbenor.aapp.model;

import com.google.gson.annotations.SerializedName;

/**
 * The Graph "me" user, read by Gson from the raw response with the Graph field names.
 */
public class FBUser {

	private String id;
	private String email;
	@SerializedName("first_name")
	private String firstName;
	@SerializedName("last_name")
	private String lastName;
	private String birthday;
	private String gender;
	private FacebookHometown hometown;

	public String getId() {
		return id;
	}

	public String getEmail() {
		return email;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getBirthday() {
		return birthday;
	}

	public String getGender() {
		return gender;
	}

	public FacebookHometown getHometown() {
		return hometown;
	}
}
