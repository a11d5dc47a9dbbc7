package hr.melbenor.aapp.model;

import java.util.List;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Plain note text with the links placed into it; links is null when the note has none.
 */
@Root(name = "text", strict = false)
public class Text {

	@Element(required = false)
	private String content;

	@ElementList(required = false, entry = "link")
	private List<Link> links;

	public String getContent() {
		return content;
	}

	public List<Link> getLinks() {
		return links;
	}
}
