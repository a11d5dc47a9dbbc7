/*
 * Wraps a single optional Text element; getText returns null when the note has none.
 */
package hr.melbenor.aapp.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One note of an offer: &lt;note&gt;&lt;text&gt;...&lt;/text&gt;&lt;/note&gt;.
 */
@Root(name = "note", strict = false)
public class TextContainer {

	@Element(required = false)
	private Text text;

	public Text getText() {
		return text;
	}
}
