package hr.melbenor.aapp.model;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * One offer. Api's pull parser fills the list fields of active-offers through the setters;
 * Simple XML reads a whole &lt;offer&gt; (daily-offer) into the annotated fields. The flags new and
 * hasMultipleProducts are kept as their XML text, so "1" and "true" both read as true.
 */
@Root(name = "offer", strict = false)
public class Offer {

	@Element(required = false)
	private int id;

	@Element(required = false)
	private String city;

	@Element(required = false)
	private int category;

	@Element(name = "new", required = false)
	private String isNew;

	@Element(required = false)
	private String title;

	@Element(required = false)
	private String subTitle;

	@Element(required = false)
	private String shortTitle;

	@Element(required = false)
	private double totalPrice;

	@Element(required = false)
	private String url;

	@Element(required = false)
	private double discountPer;

	@Element(required = false)
	private double discountVal;

	@Element(required = false)
	private double reducedPrice;

	@Element(required = false)
	private int authorizedOrders;

	@Element(required = false)
	private Company company;

	@Element(required = false)
	private String mainImg;

	@Element(required = false)
	private String mainImgIcon;

	@Element(required = false)
	private String hasMultipleProducts;

	@ElementList(required = false, entry = "note")
	private List<TextContainer> notes;

	@ElementList(required = false, entry = "galleryImage")
	private List<GalleryImage> galleryImages;

	@ElementList(required = false, entry = "product")
	private List<Product> products;

	/**
	 * Not read from XML: loaded separately by the offer pages.
	 */
	private OfferStatus offerStatus;

	private static boolean isTrue(String flag) {
		return flag != null && ("1".equals(flag.trim()) || "true".equalsIgnoreCase(flag.trim()));
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public int getCategory() {
		return category;
	}

	public void setCategory(int category) {
		this.category = category;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew ? "true" : "false";
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setSubTitle(String subTitle) {
		this.subTitle = subTitle;
	}

	public void setShortTitle(String shortTitle) {
		this.shortTitle = shortTitle;
	}

	public double getTotalPrice() {
		return totalPrice;
	}

	public void setTotalPrice(double totalPrice) {
		this.totalPrice = totalPrice;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public double getDiscountPer() {
		return discountPer;
	}

	public void setDiscountPer(double discountPer) {
		this.discountPer = discountPer;
	}

	public void setDiscountVal(double discountVal) {
		this.discountVal = discountVal;
	}

	public double getReducedPrice() {
		return reducedPrice;
	}

	public void setReducedPrice(double reducedPrice) {
		this.reducedPrice = reducedPrice;
	}

	public int getAuthorizedOrders() {
		return authorizedOrders;
	}

	public void setAuthorizedOrders(int authorizedOrders) {
		this.authorizedOrders = authorizedOrders;
	}

	public Company getCompany() {
		return company;
	}

	public void setCompany(Company company) {
		this.company = company;
	}

	public String getMainImg() {
		return mainImg;
	}

	public void setMainImg(String mainImg) {
		this.mainImg = mainImg;
	}

	public String getMainImgIcon() {
		return mainImgIcon;
	}

	public void setMainImgIcon(String mainImgIcon) {
		this.mainImgIcon = mainImgIcon;
	}

	public boolean hasMultipleProducts() {
		return isTrue(hasMultipleProducts);
	}

	public void setHasMultipleProducts(boolean hasMultipleProducts) {
		this.hasMultipleProducts = hasMultipleProducts ? "1" : "0";
	}

	/**
	 * Never null: a missing list reads as empty.
	 */
	public List<TextContainer> getNotes() {
		if (notes == null)
			notes = new ArrayList<TextContainer>();
		return notes;
	}

	/**
	 * Null when the XML has no gallery.
	 */
	public List<GalleryImage> getGalleryImages() {
		return galleryImages;
	}

	/**
	 * Never null: a missing list reads as empty.
	 */
	public List<Product> getProducts() {
		if (products == null)
			products = new ArrayList<Product>();
		return products;
	}

	public OfferStatus getOfferStatus() {
		return offerStatus;
	}

	public void setOfferStatus(OfferStatus offerStatus) {
		this.offerStatus = offerStatus;
	}

	/**
	 * The company's locations that have a readable lat and lng, as Android locations; empty
	 * without a company.
	 */
	public List<android.location.Location> getLocations() {
		List<android.location.Location> result = new ArrayList<android.location.Location>();
		if (company == null)
			return result;
		for (Location location : company.getLocations()) {
			if (location.getLat() == null || location.getLng() == null)
				continue;
			try {
				android.location.Location l = new android.location.Location("offer");
				l.setLatitude(Double.parseDouble(location.getLat().trim()));
				l.setLongitude(Double.parseDouble(location.getLng().trim()));
				result.add(l);
			} catch (NumberFormatException e) {
				// a location without usable coordinates is left out
			}
		}
		return result;
	}

	/**
	 * The location of getLocations() closest to from, or null when there is none.
	 */
	public android.location.Location getNearestLocation(android.location.Location from) {
		android.location.Location nearest = null;
		float nearestDistance = Float.MAX_VALUE;
		for (android.location.Location l : getLocations()) {
			float distance = from.distanceTo(l);
			if (nearest == null || distance < nearestDistance) {
				nearest = l;
				nearestDistance = distance;
			}
		}
		return nearest;
	}
}
