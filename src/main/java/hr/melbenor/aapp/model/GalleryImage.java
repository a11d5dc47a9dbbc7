package hr.melbenor.aapp.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One picture of an offer's gallery: &lt;galleryImage&gt;&lt;image&gt;url&lt;/image&gt;...
 */
@Root(name = "galleryImage", strict = false)
public class GalleryImage {

	@Element(required = false)
	private String image;

	public String getImage() {
		return image;
	}
}
