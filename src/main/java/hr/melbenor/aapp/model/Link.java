package hr.melbenor.aapp.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * A link inside a note's text: length characters from start (0-based) link to url.
 */
@Root(name = "link", strict = false)
public class Link {

	@Element(required = false)
	private int start;

	@Element(required = false)
	private int length;

	@Element(required = false)
	private String url;

	public int getStart() {
		return start;
	}

	public int getLength() {
		return length;
	}

	public String getUrl() {
		return url;
	}
}
