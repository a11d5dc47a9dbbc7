package hr.melbenor.aapp.model;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * An offer category of the configuration. offers is the number of active offers in it; -1 marks
 * the "all" entry the app adds itself, which shows no count.
 */
@Root(name = "category", strict = false)
public class Category {

	@Element(required = false)
	private int id;

	@Element(required = false)
	private String category;

	@Element(required = false)
	private int offers;

	@Element(required = false)
	private String listIcon;

	/**
	 * Not read from XML: the offers the near-offers screen puts into this category.
	 */
	private List<Offer> offersList = new ArrayList<Offer>();

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public int getOffers() {
		return offers;
	}

	public void setOffers(int offers) {
		this.offers = offers;
	}

	public String getListIcon() {
		return listIcon;
	}

	public List<Offer> getOffersList() {
		return offersList;
	}

	/**
	 * The name with the count, e.g. "Restorani (3)"; just the name when the count is -1.
	 */
	public String getCategoryForList() {
		if (offers == -1)
			return category;
		return category + " (" + offers + ")";
	}

	/**
	 * A copy of the XML fields with its own new, empty offers list.
	 */
	public Category copy() {
		Category copy = new Category();
		copy.id = id;
		copy.category = category;
		copy.offers = offers;
		copy.listIcon = listIcon;
		return copy;
	}
}
