/*
 * Serializable holder for one coupon of an order: holder's name, address, location, city, code and
 * id.
 */
package hr.melbenor.aapp.model;

import java.io.Serializable;

public class Coupon implements Serializable {

	public String firstName;
	public String lastName;
	public String address;
	public String location;
	public String city;
	public String code;
	public String couponId;
}
