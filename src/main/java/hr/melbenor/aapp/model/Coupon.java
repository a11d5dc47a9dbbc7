package hr.melbenor.aapp.model;

/**
 * Plain holder with public string fields. couponId and code are text too.
 */
public class Coupon {

	public String firstName;
	public String lastName;
	public String address;
	public String location;
	public String city;
	public String code;
	public String couponId;
}
