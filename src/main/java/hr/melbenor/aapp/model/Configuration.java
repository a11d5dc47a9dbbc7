/*
 * Holds the app configuration that the Simple framework reads from XML. It covers currency,
 * default city, app name and web, the lists of cities and categories, the owner's contact,
 * registry and bank details, and Facebook ids. Every field is an optional element, so a document
 * missing any of them still loads and leaves that field null. Each field has a plain getter and
 * setter that only return or store the reference.
 */
package hr.melbenor.aapp.model;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root
public class Configuration {

	/**
	 * required = false on each element lets Simple skip absent elements instead of failing;
	 * element names follow the field names.
	 */
	@Element(required = false)
	private String currency;
	
	@Element(required = false)
	private String defaultCity;
	
	@Element(required = false)
	private String appName;
	
	@Element(required = false)
	private String appWeb;
	
	/**
	 * Read as element lists; when absent they stay null rather than empty, so callers of getCities
	 * and getCategories must handle null.
	 */
	@ElementList(required = false)
	private List<City> cities;
	
	@ElementList(required = false)
	private List<Category> categories;
	
	/**
	 * The owner block is a run of text fields, none parsed or validated here, so postal numbers,
	 * account numbers and similar values keep leading zeros and spacing exactly as sent.
	 */
	@Element(required = false)
	private String ownerName;
	
	@Element(required = false)
	private String ownerAddress;

	@Element(required = false)
	private String ownerPostalNumber;

	@Element(required = false)
	private String ownerCity;

	@Element(required = false)
	private String ownerCountry;

	@Element(required = false)
	private String ownerHeadquarters;

	@Element(required = false)
	private String ownerBillingAddress;
	
	@Element(required = false)
	private String ownerMB;

	@Element(required = false)
	private String ownerOIB;

	@Element(required = false)
	private String ownerBankAccountNr;

	@Element(required = false)
	private String ownerBankAccount;

	@Element(required = false)
	private String ownerBasedCapital;

	@Element(required = false)
	private String ownerRegistry;
	
	@Element(required = false)
	private String ownerEmail;

	@Element(required = false)
	private String ownerWeb;

	@Element(required = false)
	private String ownerPhone;

	@Element(required = false)
	private String ownerFax;
	
	/**
	 * Facebook app id and page URL are plain strings; nothing here checks their format.
	 */
	@Element(required = false)
	private String facebookAppId;
	
	@Element(required = false)
	private String facebookPageUrl;
	
	
	
	/**
	 * Accessors hand back the stored reference itself, so a list returned by getCities or
	 * getCategories is the same list this object holds, and changes to it show here.
	 */
	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getDefaultCity() {
		return defaultCity;
	}
	
	public String getAppName() {
		return appName;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	public String getAppWeb() {
		return appWeb;
	}
	public void setAppWeb(String appWeb) {
		this.appWeb = appWeb;
	}
	public void setDefaultCity(String defaultCity) {
		this.defaultCity = defaultCity;
	}
	public List<City> getCities() {
		return cities;
	}
	public void setCities(List<City> cities) {
		this.cities = cities;
	}
	public List<Category> getCategories() {
		return categories;
	}
	public void setCategories(List<Category> categories) {
		this.categories = categories;
	}
	public String getOwnerName() {
		return ownerName;
	}
	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}
	public String getOwnerAddress() {
		return ownerAddress;
	}
	public void setOwnerAddress(String ownerAddress) {
		this.ownerAddress = ownerAddress;
	}
	public String getOwnerPostalNumber() {
		return ownerPostalNumber;
	}
	public void setOwnerPostalNumber(String ownerPostalNumber) {
		this.ownerPostalNumber = ownerPostalNumber;
	}
	public String getOwnerCity() {
		return ownerCity;
	}
	public void setOwnerCity(String ownerCity) {
		this.ownerCity = ownerCity;
	}
	public String getOwnerCountry() {
		return ownerCountry;
	}
	public void setOwnerCountry(String ownerCountry) {
		this.ownerCountry = ownerCountry;
	}
	public String getOwnerHeadquarters() {
		return ownerHeadquarters;
	}
	public void setOwnerHeadquarters(String ownerHeadquarters) {
		this.ownerHeadquarters = ownerHeadquarters;
	}
	public String getOwnerBillingAddress() {
		return ownerBillingAddress;
	}
	public void setOwnerBillingAddress(String ownerBillingAddress) {
		this.ownerBillingAddress = ownerBillingAddress;
	}
	public String getOwnerMB() {
		return ownerMB;
	}
	public void setOwnerMB(String ownerMB) {
		this.ownerMB = ownerMB;
	}
	public String getOwnerOIB() {
		return ownerOIB;
	}
	public void setOwnerOIB(String ownerOIB) {
		this.ownerOIB = ownerOIB;
	}
	public String getOwnerBankAccountNr() {
		return ownerBankAccountNr;
	}
	public void setOwnerBankAccountNr(String ownerBankAccountNr) {
		this.ownerBankAccountNr = ownerBankAccountNr;
	}
	public String getOwnerBankAccount() {
		return ownerBankAccount;
	}
	public void setOwnerBankAccount(String ownerBankAccount) {
		this.ownerBankAccount = ownerBankAccount;
	}
	public String getOwnerBasedCapital() {
		return ownerBasedCapital;
	}
	public void setOwnerBasedCapital(String ownerBasedCapital) {
		this.ownerBasedCapital = ownerBasedCapital;
	}
	public String getOwnerRegistry() {
		return ownerRegistry;
	}
	public void setOwnerRegistry(String ownerRegistry) {
		this.ownerRegistry = ownerRegistry;
	}
	public String getOwnerEmail() {
		return ownerEmail;
	}
	public void setOwnerEmail(String ownerEmail) {
		this.ownerEmail = ownerEmail;
	}
	public String getOwnerWeb() {
		return ownerWeb;
	}
	public void setOwnerWeb(String ownerWeb) {
		this.ownerWeb = ownerWeb;
	}
	public String getOwnerPhone() {
		return ownerPhone;
	}
	public void setOwnerPhone(String ownerPhone) {
		this.ownerPhone = ownerPhone;
	}
	public String getOwnerFax() {
		return ownerFax;
	}
	public void setOwnerFax(String ownerFax) {
		this.ownerFax = ownerFax;
	}

	public String getFacebookAppId() {
		return facebookAppId;
	}

	public void setFacebookAppId(String facebookAppId) {
		this.facebookAppId = facebookAppId;
	}

	public String getFacebookPageUrl() {
		return facebookPageUrl;
	}

	public void setFacebookPageUrl(String facebookPageUrl) {
		this.facebookPageUrl = facebookPageUrl;
	}
	
}
