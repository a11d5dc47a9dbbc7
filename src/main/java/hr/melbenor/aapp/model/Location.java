/*
 * Keeps a company location's address and contact fields, all optional strings that stay null when
 * missing. Country, phone, email and web are only written, never read back here.
 */
package hr.melbenor.aapp.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One place of a company. lat and lng stay text as they come in the XML.
 */
@Root(name = "location", strict = false)
public class Location {

	@Element(required = false)
	private String city;

	@Element(required = false)
	private String address;

	@Element(required = false)
	private String country;

	@Element(required = false)
	private String phone;

	@Element(required = false)
	private String email;

	@Element(required = false)
	private String web;

	/**
	 * Offer.getLocations trims lat and lng and parses them as doubles. It skips a location where
	 * either is null or not a number.
	 */
	@Element(required = false)
	private String lat;

	@Element(required = false)
	private String lng;

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setWeb(String web) {
		this.web = web;
	}

	public String getLat() {
		return lat;
	}

	public void setLat(String lat) {
		this.lat = lat;
	}

	public String getLng() {
		return lng;
	}

	public void setLng(String lng) {
		this.lng = lng;
	}
}
