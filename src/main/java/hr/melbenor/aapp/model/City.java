/*
 * Holds a city's id and name, read-only. A missing element leaves id at 0 and name null.
 */
package hr.melbenor.aapp.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A city of the configuration's &lt;cities&gt; list.
 */
@Root(name = "city", strict = false)
public class City {

	@Element(required = false)
	private int id;

	@Element(required = false)
	private String name;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
}
