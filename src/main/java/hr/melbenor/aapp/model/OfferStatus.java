/*
 * Holds the live status of one offer that Simple reads from XML. The id comes from an attribute;
 * order counts, expiry date-time parts, flags, last-modified time and the recommendation link and
 * code are optional elements. Flags are kept as ints behind boolean accessors: setters store 1 or
 * 0, and readers treat only 1 as true. Any element absent from the XML leaves its int at 0, which
 * reads as false for flags.
 */
package hr.melbenor.aapp.model;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class OfferStatus {

    /**
     * offerId comes from an attribute on the element, not from a child element like the other
     * fields.
     */
    @Attribute(required = false)
    private int offerId;

    @Element(required = false)
	private int authorizedOrders;
		
    @Element(required = false)
	private int remainingToSucceed;

    /**
     * The expiry moment is split into six ints, year down to second; no combined date is held
     * here.
     */
    @Element(required = false)
	private int expYear;
    
    @Element(required = false)
	private int expMonth;
	
    @Element(required = false)
	private int expDay;
	
    @Element(required = false)
	private int expHour;
	
    @Element(required = false)
	private int expMinute;
	
    @Element(required = false)
	private int expSecond;
	
    /**
     * expired, sellingStarted, finished, succeeded, sold and enabled are 0/1 flags; readers
     * compare with exactly 1, so a value such as 2 reads as false.
     */
    @Element(required = false)
	private int expired;

    @Element(required = false)
	private int maxOrders;
	
    @Element(required = false)
	private int minOrders;

    @Element(required = false)
    private int sellingStarted;
	
    @Element(required = false)
	private int finished;
	
    @Element(required = false)
	private int succeeded;
    
    @Element(required = false)
	private int sold;

    @Element(required = false)
	private int enabled;
	
    /**
     * The last-modified time and the recommendation fields are kept as the text received.
     */
    @Element(required = false)
	private String offerLastModified;
	
    @Element(required = false)
	private String recommendationLink;
	
    @Element(required = false)
	private String recommendationCode;

    
	public int getOfferId() {
		return offerId;
	}

	public void setOfferId(int offerId) {
		this.offerId = offerId;
	}

	public int getAuthorizedOrders() {
		return authorizedOrders;
	}

	public void setAuthorizedOrders(int authorizedOrders) {
		this.authorizedOrders = authorizedOrders;
	}

	public int getRemainingToSucceed() {
		return remainingToSucceed;
	}

	public void setRemainingToSucceed(int remainingToSucceed) {
		this.remainingToSucceed = remainingToSucceed;
	}

	public int getExpYear() {
		return expYear;
	}

	public void setExpYear(int expYear) {
		this.expYear = expYear;
	}
	
	public int getExpMonth() {
		return expMonth;
	}

	public void setExpMonth(int expMonth) {
		this.expMonth = expMonth;
	}
	
	public int getExpDay() {
		return expDay;
	}

	public void setExpDay(int expDay) {
		this.expDay = expDay;
	}

	public int getExpHour() {
		return expHour;
	}

	public void setExpHour(int expHour) {
		this.expHour = expHour;
	}

	public int getExpMinute() {
		return expMinute;
	}

	public void setExpMinute(int expMinute) {
		this.expMinute = expMinute;
	}
	
	public int getExpSecond() {
		return expSecond;
	}

	public void setExpSecond(int expSecond) {
		this.expSecond = expSecond;
	}

	/**
	 * Boolean setters encode true as 1 and false as 0, so values set through them always read back
	 * correctly.
	 */
	public void setExpired(boolean expired) {
		this.expired = expired ? 1 : 0;
	}
	
	private boolean isExpired() {
		return this.expired == 1;
	}

	public int getMaxOrders() {
		return maxOrders;
	}

	public void setMaxOrders(int maxOrders) {
		this.maxOrders = maxOrders;
	}
	
	public int getMinOrders() {
		return minOrders;
	}

	public void setMinOrders(int minOrders) {
		this.minOrders = minOrders;
	}
	
	public void setSellingStarted(boolean sellingStarted) {
		this.sellingStarted = sellingStarted ? 1 : 0;
	}
    
    public boolean isSellingStarted() {
    	return this.sellingStarted == 1;
    }
    
	/**
	 * Reads the sold element.
	 */
	public boolean isSoldOut() {
		return this.sold == 1;
	}
	
	public void setSoldOut(boolean sold) {
		this.sold = sold ? 1 : 0;		
	}

	public boolean isFinished() {
		return this.finished == 1;
	}
	
	public void setFinished(boolean finished) {
		this.finished = finished ? 1 : 0;
	}
	
	/**
	 * Reads the succeeded flag the same way as the is-style readers.
	 */
	public boolean getSucceeded() {
		return this.succeeded == 1;
	}
	
	public void setSucceeded(boolean succeeded) {
		this.succeeded = succeeded ? 1 : 0;
	}

	public String getRecommendationCode() {
		return recommendationCode;
	}

	public void setRecommendationCode(String recommendationCode) {
		this.recommendationCode = recommendationCode;
	}

	public String getRecommendationLink() {
		return recommendationLink;
	}

	public void setRecommendationLink(String recommendationLink) {
		this.recommendationLink = recommendationLink;
	}


}
