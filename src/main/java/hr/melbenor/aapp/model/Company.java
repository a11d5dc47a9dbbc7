/*
 * Maps the company's id and name attributes and its location list. The id can be set but is not
 * read back here.
 */
package hr.melbenor.aapp.model;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The company behind an offer: &lt;company id=".." name=".."&gt;&lt;locations&gt;...
 */
@Root(name = "company", strict = false)
public class Company {

	@Attribute(required = false)
	private int id;

	@Attribute(required = false)
	private String name;

	@ElementList(required = false, entry = "location")
	private List<Location> locations;

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Never null: a missing list reads as empty.
	 */
	public List<Location> getLocations() {
		// Creates and keeps an empty list, so items added to the returned list stay on the
		// company, also after setLocations(null).
		if (locations == null)
			locations = new ArrayList<Location>();
		return locations;
	}

	public void setLocations(List<Location> locations) {
		this.locations = locations;
	}
}
