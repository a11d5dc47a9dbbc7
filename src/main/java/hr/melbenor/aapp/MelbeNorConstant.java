/*
 * Shared constants: intent extra keys, activity request codes, map start positions and the GCM
 * broadcast contract.
 */
package hr.melbenor.aapp;

import com.google.android.gms.maps.model.LatLng;

public class MelbeNorConstant
{
	public final static int REQUEST_CODE_RESOLVE_ERR = 9000;
	public final static String USERNAME_KEY = "BasicAuthUser";
	public final static String PASSWORD_KEY = "BasicAuthPass";
	public final static String LOGIN_TYPE_KEY = "LoginType";
	public final static String MAP_URL = "file:///android_asset/map_web_view.html";
	public final static int BUY_CODE = 1001;
	public final static int BUY_CODE2 = 1002;
	/**
	 * Key under which BuyOfferActivity returns the purchase target in its RESULT_OK intent.
	 */
	public final static String BUY_TARGET_EXTRA = "_target_extra";

	public final static LatLng STARTPOSITION = new LatLng(44.433780, 15.776367);
	public final static LatLng ZAGREBPOSITION = new LatLng(45.8167, 15.9833);
	
	//gcm
	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String GCM_MESSAGE = "t";
	public static final String GCM_OFFER_ID = "o";
    /**
     * BaseActivity listens for this action while resumed and reads EXTRA_MESSAGE and
     * EXTRA_OFFER_ID from it.
     */
    public static final String DISPLAY_MESSAGE_ACTION = "hr.melbenor.aapp.DISPLAY_MESSAGE";
	public static final String EXTRA_MESSAGE = "_message";
	public static final String EXTRA_OFFER_ID = "_offerId";
	public static final String EXTRA_NOTIFICATTION_OFFER_LOAD = "_notificationOffersLoad";
	/**
	 * BaseActivity clears the status bar notification with this id once the message is shown in a
	 * dialog.
	 */
	public static final int NOTIFICATION_ID = 1231337;
}
