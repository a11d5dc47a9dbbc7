package hr.melbenor.aapp.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One of the products of an offer with several products.
 */
@Root(name = "product", strict = false)
public class Product {

	@Element(required = false)
	private int id;

	@Element(required = false)
	private String title;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
