/*
 * Profile fields returned by the API; UserInfoFragment copies all of them except funClub into its
 * form.
 */
package hr.melbenor.aapp.model;

public class UserProfile {
	public String address;
	public String city;
	public String firstName;
	public String lastName;
	public String email;
	public String postalNumber;
	public boolean funClub;
}
