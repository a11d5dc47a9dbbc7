/*
 * One reserved or purchased order as the Api delivers it for the user's lists, with offer,
 * company, payment, delivery and coupon details. Only totalAmount is numeric; prices, quantities
 * and ids are text.
 */
package hr.melbenor.aapp.model;

public class ReservedOrPurchasedOrder {

	public String quantity;
	public float totalAmount;
	public String realQuantity;
	public String usedDiscount;	
	public String realTotalAmount;
	public String companyAddress;
	public String orderDatetime;
	public String paymentDescription;
	public String orderId;
	public String offerTitle;
	public String offerProductId;
	public String discountVal;
	public String companyPhone;
	public String referenceNumber;
	public String paymentType;
	public String productTitle;
	public String offerId;
	public String companyCity;
	public String companyName;
	public String userId;
	public String usedPoints;	
	public String couponExpirationDatetime;
	public String orderPostalNumber;	
	public String orderAddress;
	public String orderCity;
	public String orderFirstName;
	public String orderLastName;
	public String companyEmail;
	public String price;
	public String totalPrice;
	/**
	 * Defaults to false; nothing in this class sets it.
	 */
	public boolean isReservation = false;
	
	public Coupon[] coupons;
	public String mainImg;
	
}
