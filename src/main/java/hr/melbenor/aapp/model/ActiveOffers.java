package hr.melbenor.aapp.model;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * The list of active offers. Api normally fills it with its own pull parser; Simple XML reads the
 * same &lt;activeOffers&gt;&lt;offers&gt;&lt;offer&gt;... shape as a fallback.
 */
@Root(name = "activeOffers", strict = false)
public class ActiveOffers {

	@ElementList(required = false, entry = "offer")
	private List<Offer> offers;

	/**
	 * Never null: a missing list reads as empty.
	 */
	public List<Offer> getOffers() {
		if (offers == null)
			offers = new ArrayList<Offer>();
		return offers;
	}

	public void setOffers(List<Offer> offers) {
		this.offers = offers;
	}
}
