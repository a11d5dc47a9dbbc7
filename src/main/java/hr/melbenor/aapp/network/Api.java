/*
 * Wraps the offers service's HTTP endpoints for the app. Each call builds a URL or a set of form
 * fields, hands them to a new WebService and passes the parsed model to an
 * ApiCallCompletedListener. Endpoint strings are resolved once, when the class loads, and may be
 * redirected through host(). A single static session id, set with setSessionId, is shared by every
 * instance and by the static buy-URL builders; it goes into query strings URL-encoded and into
 * POST bodies as is. Active-offer responses are built by a hand-written XML pull parser that
 * tracks open tags on a stack.
 */
package hr.melbenor.aapp.network;

import android.content.Context;
import android.util.Log;

import hr.melbenor.aapp.model.ActiveOffers;
import hr.melbenor.aapp.model.Company;
import hr.melbenor.aapp.model.Configuration;
import hr.melbenor.aapp.model.Location;
import hr.melbenor.aapp.model.Offer;
import hr.melbenor.aapp.model.OfferStatus;
import hr.melbenor.aapp.model.ReservedOrPurchasedOrder;
import hr.melbenor.aapp.model.UserProfile;
import hr.melbenor.aapp.model.authorization.BasicAuthorizationResponse;
import hr.melbenor.aapp.utils.StringUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class Api {
	/**
	 * Callback used by every call here; only the result is forwarded, and the exception reported
	 * by WebService is dropped, so callers judge success from the result alone.
	 */
	public interface ApiCallCompletedListener<T> {
		void onApiCallCompleted(T result);
	}

	/**
	 * Newsletter choice for userRegister; getValue gives the number posted in the "newsletter"
	 * field, 1 for Yes and 0 for No.
	 */
	public enum NewsLetter { Yes(1), No(0);

		private int _value;

		private NewsLetter(int value) {
			_value = value;
		}

		public int getValue() { return _value; }
	};

	public class UserApiResponsePlaceholder {

	}

	/**
	 * Scheme and host of every address below come from the system property melbenor.host (for
	 * example http://localhost:18765); without it they stay as written.
	 */
	private static String host(String url) {
		String host = System.getProperty("melbenor.host");
		// The pattern stops before the first slash after the authority, so the path keeps its
		// leading slash and the property value should not end in one. replaceFirst also reads $
		// and backslash in the replacement as group syntax.
		return host == null ? url : url.replaceFirst("^https?://[^/]+", host);
	}

	/**
	 * host() runs during static initialization, so the property must be set before this class is
	 * first used; later changes have no effect. Constants built by appending to URL_BASE inherit
	 * the substituted host without another call.
	 */
	private final static String URL_BASE = host("https://www.offers-api.example/mobapps/android-api-v1/");
	private final static String URL_BASIC_CONFIG = URL_BASE + "basic-config";
	private final static String URL_ACTIVE_OFFERS = URL_BASE + "active-offers";
	/**
	 * String.format renders the int category through %s, so category 7 yields active-offers?c=7.
	 */
	private final static String URL_ACTIVE_OFFERS_FOR_CATEGORY = URL_ACTIVE_OFFERS + "?c=%s";
	/**
	 * The device token is inserted as given, without URL encoding.
	 */
	private final static String URL_ACTIVE_OFFERS_FOR_NOTIFICATION = URL_BASE + "check-last-push-notif?deviceToken=%s";

	private final static String URL_DAILY_OFFER = URL_BASE + "daily-offer?o=%s";
	/**
	 * getBuyOfferUrl fills these in order: offer id, c, source and, in the session variants, the
	 * encoded session; the product variants take the product id right after the offer id.
	 */
	private final static String URL_BUY_OFFER = host("https://www.checkout-shop.example/mobapps/checkout?r=1&o=%s&c=%s&source=%s");
	private final static String URL_BUY_OFFER_PRODUCT = host("https://www.checkout-shop.example/mobapps/checkout?r=1&o=%s&p=%s&c=%s&source=%s");
    //sess parametar se salje za vec ulogovanog korisnika
    private final static String URL_BUY_OFFER_WITH_SESSION = host("https://www.checkout-shop.example/mobapps/checkout?r=1&o=%s&c=%s&source=%s&sess=%s");
    private final static String URL_BUY_OFFER_PRODUCT_WITH_SESSION = host("https://www.checkout-shop.example/mobapps/checkout?r=1&o=%s&p=%s&c=%s&source=%s&sess=%s");
    private final static String URL_OFFER_STATUS = URL_BASE + "offer-status?o=%s";
    private final static String URL_OFFER_STATUS_WITH_SESSION = URL_BASE + "offer-status?o=%s&sess=%s"; //kad je korisnik vec ulogovan
	private final static String URL_USER_LOGIN = URL_BASE + "login";
	private final static String URL_USER_REGISTER = URL_BASE + "register";
	private final static String URL_USER_PROFILE = URL_BASE + "data?sess=%s";
	private final static String URL_USER_RESERVATIONS = URL_BASE + "reserved-orders?sess=%s";
	private final static String URL_USER_PURCHASES = URL_BASE + "orders?sess=%s";
	private final static String URL_USER_UPDATE = URL_BASE+ "data";
	private final static String URL_FACEBOOK_LOGIN = URL_BASE + "fbregister";
	private final static String URL_GOOGLE_LOGIN = URL_BASE + "google-register";
	private final static String URL_PUSH_NOTIFICATION_SUBSCRIBE = URL_BASE + "push-notif-subscribe";
	private final static String URL_CHANGE_PASSWORD = URL_BASE + "change-password";
	public final static String URL_ABOUT = host("http://www.offers-api.example/mobapps/about");

	/**
	 * Value of the source field in registration and of the source parameter in buy URLs.
	 */
	private final static String SOURCE = "Android";

	protected final static String TAG = Api.class.getSimpleName();

	/**
	 * Context handed to every WebService request made by this instance.
	 */
	private Context _ctx;
	/**
	 * Static, so one login session is shared by all Api instances and by the static URL builders;
	 * getBuyOfferUrl and isUserLoggedIn treat an empty value as logged out.
	 */
	private static String _sessionID;

	
	public Api(Context context) {
		_ctx = context;
	}

	/**
	 * Convenience overload that passes true for showLoadingDialog.
	 */
	public void getBasicConfig(final ApiCallCompletedListener<Configuration> listener) {
		this.getBasicConfig(listener, true);
	}

	/**
	 * A new WebService is made for each call, so no request settings carry over between calls.
	 */
	public void getBasicConfig(final ApiCallCompletedListener<Configuration> listener, boolean showLoadingDialog) {
		WebService ws = new WebService(true);
		
		ws.getModelFromUrlAsync(_ctx, URL_BASIC_CONFIG, Configuration.class, false, showLoadingDialog, true, new WebService.WebServiceCompletedEventsListener<Configuration>() {	
			@Override
			public void onServiceCompleted(Configuration result, Exception exception) {					
				if(listener != null)
					listener.onApiCallCompleted(result);				
			}
		});
	}

	public void getActiveOffers(final ApiCallCompletedListener<ActiveOffers> listener) {
		this.getActiveOffers(listener, true);
	}

	/**
	 * Same fetch as getBasicConfig, plus a processing listener: the response text and the finished
	 * model pass through unchanged, and parsing is done by activeOffersAlternativeXmlParsing.
	 */
	public void getActiveOffers(final ApiCallCompletedListener<ActiveOffers> listener, boolean showLoadingDialog) {
		WebService ws = new WebService(true);
		
		ws.getModelFromUrlAsync(_ctx, URL_ACTIVE_OFFERS, ActiveOffers.class, false, showLoadingDialog, true, new WebService.WebServiceCompletedEventsListener<ActiveOffers>() {				
			@Override 
			public void onServiceCompleted(ActiveOffers result, Exception exception) {
				if(listener != null)
					listener.onApiCallCompleted(result);				
			}
		}, new WebService.WebServiceProcessingEventsListener<ActiveOffers>() {				
			@Override 
			public String onWebServiceHttpResponseFinish(String json) {
				return json;
			}
			
			@Override 
			public ActiveOffers doCustomParsing(String json) {
				return activeOffersAlternativeXmlParsing(json);
			}
			@Override 
			public ActiveOffers onBeforeServiceCompleted(ActiveOffers result) {
				
				return result;
			}
		});
	}

	/**
	 * Passes -1 as the expected count, which turns off the size check in the private overload.
	 */
	public void getNotificationOffers(final ApiCallCompletedListener<ActiveOffers> listener, String deviceToken){
		String url = String.format(URL_ACTIVE_OFFERS_FOR_NOTIFICATION, deviceToken);
		this.getActiveOffers(listener, url, -1);
	}

	/**
	 * expectedItemsCount only feeds a debug log in the private overload; pass -1 to skip the
	 * check.
	 */
	public void getActiveOffers(int c, final int expectedItemsCount, final ApiCallCompletedListener<ActiveOffers> listener) {
		String url = String.format(URL_ACTIVE_OFFERS_FOR_CATEGORY, c);
		
		this.getActiveOffers(listener, url, expectedItemsCount);
	}

	/**
	 * Shared by the category and notification lookups; the caller supplies the fully formatted
	 * URL.
	 */
	private void getActiveOffers(final ApiCallCompletedListener<ActiveOffers> listener, String url, final int expectedItemsCount) {
		
		WebService ws = new WebService(true);
		
		ws.getModelFromUrlAsync(_ctx, url, ActiveOffers.class, false, true, new WebService.WebServiceCompletedEventsListener<ActiveOffers>() {				
			@Override 
			public void onServiceCompleted(ActiveOffers result, Exception exception) {
				
				// Runs only when a count was given and a result exists. Example: expected 12,
				// received 10 logs both numbers, and the listener still receives the 10 offers.
				if(expectedItemsCount != -1 && result != null) {
					int numberOfOffers = result.getOffers().size();

					if(expectedItemsCount != numberOfOffers) {
						String msg = "Broj ponuda se ne slaze, ocekujemo " + expectedItemsCount + ", vraceno je " + numberOfOffers;
						Log.d(TAG, msg);
					}
				}
				
				if(listener != null)
					listener.onApiCallCompleted(result);				
			}
		}, new WebService.WebServiceProcessingEventsListener<ActiveOffers>() {				
			@Override 
			public String onWebServiceHttpResponseFinish(String json) {
				return json;
			}
			
			@Override 
			public ActiveOffers doCustomParsing(String json) {
				return activeOffersAlternativeXmlParsing(json);
			}
			@Override 
			public ActiveOffers onBeforeServiceCompleted(ActiveOffers result) {
				
				return result;
			}
		});
	}
		
	/**
	 * The offer id is formatted into the daily-offer query and the result is parsed as a single
	 * Offer.
	 */
	public void getDailyOffer(int offerID, final ApiCallCompletedListener<Offer> listener) {
		String url = String.format(URL_DAILY_OFFER, offerID);
		WebService ws = new WebService(true);		
		ws.getModelFromUrlAsync(_ctx, url, Offer.class, false, true, new WebService.WebServiceCompletedEventsListener<Offer>() {				
			@Override 
			public void onServiceCompleted(Offer result, Exception exception) {					
				if(listener != null)
					listener.onApiCallCompleted(result);				
			}
		});
	}

	/**
	 * Status for a visitor with no session; getOfferStatusForLoggedUser adds the session
	 * parameter.
	 */
	public void getOfferStatus(int offerID, final ApiCallCompletedListener<OfferStatus> listener){
		String url = String.format(URL_OFFER_STATUS, offerID);
		WebService ws = new WebService(true);
		ws.getModelFromUrlAsync(_ctx, url, OfferStatus.class, false, false, true, new WebService.WebServiceCompletedEventsListener<OfferStatus>() {
			@Override
			public void onServiceCompleted(OfferStatus result, Exception exception) {
				if(listener != null)
					listener.onApiCallCompleted(result);
			}
		});
	}

	//korisnik je vec ulogovan
	public void getOfferStatusForLoggedUser(int offerID, String sess, final ApiCallCompletedListener<OfferStatus> listener){
		// The session goes into the query string, so it is URL-encoded like getEncodedSessionId does.
		String encodedSess = sess;
		// If the encoding is unsupported, the raw sess is used, whereas getEncodedSessionId falls
		// back to an empty string. A null sess makes URLEncoder.encode throw.
		try {
			encodedSess = URLEncoder.encode(sess, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) { }
		String url = String.format(URL_OFFER_STATUS_WITH_SESSION, offerID, encodedSess);
		WebService ws = new WebService(true);
		ws.getModelFromUrlAsync(_ctx, url, OfferStatus.class, false, true, new WebService.WebServiceCompletedEventsListener<OfferStatus>() {
			@Override
			public void onServiceCompleted(OfferStatus result, Exception exception) {
				if(listener != null)
					listener.onApiCallCompleted(result);
			}
		});
	}

	/**
	 * Posts the account fields as a JSON form; the response model is the same one the login calls
	 * use.
	 */
	public void userRegister(String email, String password, NewsLetter newsLetter, String deviceToken, final ApiCallCompletedListener<BasicAuthorizationResponse> listener) {
		WebService ws = new WebService(false);
		ws.setIsPostMethod(true);
		ws.setIsJson(true);
		
		ws.postEntityAdd("email", email);
		ws.postEntityAdd("password", password);
		// Example: NewsLetter.Yes is posted as "1".
		ws.postEntityAdd("newsletter", String.valueOf(newsLetter.getValue()));
		ws.postEntityAdd("source", SOURCE);
		ws.postEntityAdd("deviceToken", deviceToken);

		ws.getModelFromUrlAsync(_ctx, URL_USER_REGISTER, BasicAuthorizationResponse.class, false, true, new WebService.WebServiceCompletedEventsListener<BasicAuthorizationResponse>() {				
			@Override 
			public void onServiceCompleted(BasicAuthorizationResponse result, Exception exception) {					
				if(listener != null)
					listener.onApiCallCompleted(result);				
			}
		});
	}

	/**
	 * Convenience overload that shows the dialog.
	 */
	public void userLogin(String email, String password, String deviceToken, final ApiCallCompletedListener<BasicAuthorizationResponse> listener){
		this.userLogin(true, email, password, deviceToken, listener);
	}

	/**
	 * showDialog is forwarded to WebService, so background logins can run without a dialog.
	 */
	public void userLogin(boolean showDialog, String email, String password, String deviceToken, final ApiCallCompletedListener<BasicAuthorizationResponse> listener){
		WebService ws = new WebService(false);
		
		ws.setIsPostMethod(true);
		ws.setIsJson(true);

		ws.postEntityAdd("email", email);
		ws.postEntityAdd("password", password);
		ws.postEntityAdd("deviceToken", deviceToken);

		ws.getModelFromUrlAsync(_ctx, URL_USER_LOGIN, BasicAuthorizationResponse.class, false, showDialog, true, new WebService.WebServiceCompletedEventsListener<BasicAuthorizationResponse>() {
			@Override
			public void onServiceCompleted(BasicAuthorizationResponse result, Exception exception) {
				if(listener != null)
					listener.onApiCallCompleted(result);
			}
		});
	}

	/**
	 * Picks the session variant whenever a session id is set. Example: offer 42, c "abc" and no
	 * session give ...o=42&c=abc&source=Android. c is inserted without encoding.
	 */
	public static String getBuyOfferUrl(int offerID, String c) {

		if(!StringUtils.isEmpty(_sessionID))
			return String.format(URL_BUY_OFFER_WITH_SESSION, offerID, c, SOURCE, getEncodedSessionId());
		else
			return String.format(URL_BUY_OFFER, offerID, c, SOURCE);
	}

	/**
	 * Same choice as the other overload, with the product id placed after the offer id.
	 */
	public static String getBuyOfferUrl(int offerID, int productID, String c) {

		if(!StringUtils.isEmpty(_sessionID))
			return String.format(URL_BUY_OFFER_PRODUCT_WITH_SESSION, offerID, productID, c, SOURCE, getEncodedSessionId());
		else
			return String.format(URL_BUY_OFFER_PRODUCT, offerID, productID, c, SOURCE);
	}
	
	/**
	 * Needs a session to be set. URLEncoder.encode throws on a null id, and an unsupported
	 * encoding leaves the sess parameter empty.
	 */
	public void userProfile(final ApiCallCompletedListener<UserProfile> listener) {		
		WebService ws = new WebService(false);
		
		ws.setIsJson(true);
		
		String url = String.format(URL_USER_PROFILE, getEncodedSessionId());				
		
		ws.getModelFromUrlAsync(_ctx, url, UserProfile.class, false, true, new WebService.WebServiceCompletedEventsListener<UserProfile>() {				
			@Override 
			public void onServiceCompleted(UserProfile result, Exception exception) {					
				if(listener != null)
					listener.onApiCallCompleted(result);				
			}
		});
	}

	/**
	 * Each returned order is marked as a reservation so it records which list it came from. The
	 * marking and the callback both run only when a listener is given, and the same array is
	 * passed on.
	 */
	public void getUserReservations(final ApiCallCompletedListener<ReservedOrPurchasedOrder[]> listener) {		

		WebService ws = new WebService(true);
		
		ws.setIsJson(true);
		
		String url = String.format(URL_USER_RESERVATIONS, getEncodedSessionId());		
		
		ws.getModelFromUrlAsync(_ctx, url, ReservedOrPurchasedOrder[].class, false, true, new WebService.WebServiceCompletedEventsListener<ReservedOrPurchasedOrder[]>() {				
			@Override 
			public void onServiceCompleted(ReservedOrPurchasedOrder[] result, Exception exception) {					
				if(listener != null) {					
					if(result != null) {
						for(ReservedOrPurchasedOrder o : result) {
							o.isReservation = true;
						}
					}
					
					listener.onApiCallCompleted(result);
				}
			}
		});
	}
	
	/**
	 * Mirror of getUserReservations; here each order is marked as a purchase.
	 */
	public void getUserPurchases(final ApiCallCompletedListener<ReservedOrPurchasedOrder[]> listener) {		

			WebService ws = new WebService(true);
			
			ws.setIsJson(true);
			
			String url = String.format(URL_USER_PURCHASES, getEncodedSessionId());		
			
			ws.getModelFromUrlAsync(_ctx, url, ReservedOrPurchasedOrder[].class, false, true, new WebService.WebServiceCompletedEventsListener<ReservedOrPurchasedOrder[]>() {				
				@Override 
				public void onServiceCompleted(ReservedOrPurchasedOrder[] result, Exception exception) {					
					if(listener != null) {
						if(result != null) {
							for(ReservedOrPurchasedOrder o : result) {
								o.isReservation = false;
							}
						}
						
						listener.onApiCallCompleted(result);
					}
				}
			});
	}
	
	/**
	 * The session goes into the POST body as the raw id, while query-string calls use the encoded
	 * form.
	 */
	public void updateUserProfile(String firstName, String lastName, String address, String postalNumber, String city, final ApiCallCompletedListener<BasicAuthorizationResponse> listener) {
		WebService ws = new WebService(false);
		
		ws.setIsPostMethod(true);		
		ws.setIsJson(true);		
		
		// The field names posted here are the keys the update endpoint reads, and the session
		// field identifies whose profile changes.
		ws.postEntityAdd("sess", getSessionId());
		ws.postEntityAdd("firstName", firstName);
		ws.postEntityAdd("lastName", lastName);
		ws.postEntityAdd("address", address);
		ws.postEntityAdd("postalNumber", postalNumber);
		ws.postEntityAdd("city", city);

		
		ws.getModelFromUrlAsync(_ctx, URL_USER_UPDATE, BasicAuthorizationResponse.class, false, true, new WebService.WebServiceCompletedEventsListener<BasicAuthorizationResponse>() {				
			@Override 
			public void onServiceCompleted(BasicAuthorizationResponse result, Exception exception) {					
				if(listener != null)
					listener.onApiCallCompleted(result);				
			}
		});
	}

	/**
	 * Same request shape as updateUserProfile: the raw session plus both passwords in the body.
	 */
	public void changePassword(String oldPassword, String newPassword, final ApiCallCompletedListener<BasicAuthorizationResponse> listener) {
		WebService ws = new WebService(false);

		ws.setIsPostMethod(true);
		ws.setIsJson(true);

		ws.postEntityAdd("sess", getSessionId());
		ws.postEntityAdd("oldPassword", oldPassword);
		ws.postEntityAdd("newPassword", newPassword);

		ws.getModelFromUrlAsync(_ctx, URL_CHANGE_PASSWORD, BasicAuthorizationResponse.class, false, true, new WebService.WebServiceCompletedEventsListener<BasicAuthorizationResponse>() {
			@Override
			public void onServiceCompleted(BasicAuthorizationResponse result, Exception exception) {
				if(listener != null)
					listener.onApiCallCompleted(result);
			}
		});
	}

	/**
	 * Convenience overload that shows the dialog.
	 */
	public void facebookLogin(String facebookId, String email, String firstName, String lastName, String hometown, String birthday, String gender, String deviceToken, final ApiCallCompletedListener<BasicAuthorizationResponse> listener) {
		this.facebookLogin(true, facebookId, email, firstName, lastName, hometown, birthday, gender, deviceToken, listener);
	}

	/**
	 * Posts the social-login profile fields and the device token; as with userLogin, showDialog is
	 * forwarded.
	 */
	public void facebookLogin(boolean showDialog, String facebookId, String email, String firstName, String lastName, String hometown, String birthday, String gender, String deviceToken, final ApiCallCompletedListener<BasicAuthorizationResponse> listener) {
		WebService ws = new WebService(false);

		ws.setIsPostMethod(true);
		ws.setIsJson(true);

		ws.postEntityAdd("facebookId", facebookId);
		ws.postEntityAdd("email", email);
		ws.postEntityAdd("firstName", firstName);
		ws.postEntityAdd("lastName", lastName);
		ws.postEntityAdd("hometown", hometown);
		ws.postEntityAdd("birthday", birthday);
		ws.postEntityAdd("gender", gender);
		ws.postEntityAdd("deviceToken", deviceToken);

		ws.getModelFromUrlAsync(_ctx, URL_FACEBOOK_LOGIN, BasicAuthorizationResponse.class, false, showDialog, true, new WebService.WebServiceCompletedEventsListener<BasicAuthorizationResponse>() {
			@Override
			public void onServiceCompleted(BasicAuthorizationResponse result, Exception exception) {
				if(listener != null)
					listener.onApiCallCompleted(result);
			}
		});
	}

	/**
	 * Convenience overload that shows the dialog.
	 */
	public void googleLogin(String googleId, String email, String name, String givenName, String familyName, String gender, String deviceToken, final ApiCallCompletedListener<BasicAuthorizationResponse> listener) {
		this.googleLogin(true, googleId, email, name, givenName, familyName, gender, deviceToken, listener);
	}

	/**
	 * Same pattern as facebookLogin, with this provider's field names.
	 */
	public void googleLogin(boolean showDialog, String googleId, String email, String name, String givenName, String familyName, String gender, String deviceToken, final ApiCallCompletedListener<BasicAuthorizationResponse> listener) {
		WebService ws = new WebService(false);

		ws.setIsPostMethod(true);
		ws.setIsJson(true);

		ws.postEntityAdd("googleId", googleId);
		ws.postEntityAdd("email", email);
		ws.postEntityAdd("name", name);
		ws.postEntityAdd("givenName", givenName);
		ws.postEntityAdd("familyName", familyName);
		ws.postEntityAdd("gender", gender);
		ws.postEntityAdd("deviceToken", deviceToken);

		ws.getModelFromUrlAsync(_ctx, URL_GOOGLE_LOGIN, BasicAuthorizationResponse.class, false, showDialog, true, new WebService.WebServiceCompletedEventsListener<BasicAuthorizationResponse>() {
			@Override
			public void onServiceCompleted(BasicAuthorizationResponse result, Exception exception) {
				if(listener != null)
					listener.onApiCallCompleted(result);
			}
		});
	}

	/**
	 * The session is posted only when it is non-null, so a device without a login subscribes with
	 * its token alone. An empty session string is still sent.
	 */
	public void pushNotificationSubscribe(String deviceToken, final ApiCallCompletedListener<BasicAuthorizationResponse> listener) {
		WebService ws = new WebService(false);

		ws.setIsPostMethod(true);
		ws.setIsJson(true);

		if(getSessionId() != null) ws.postEntityAdd("sess", getSessionId());

		ws.postEntityAdd("deviceToken", deviceToken);

		ws.getModelFromUrlAsync(_ctx, URL_PUSH_NOTIFICATION_SUBSCRIBE, BasicAuthorizationResponse.class, false, true, new WebService.WebServiceCompletedEventsListener<BasicAuthorizationResponse>() {
			@Override
			public void onServiceCompleted(BasicAuthorizationResponse result, Exception exception) {
				if(listener != null)
					listener.onApiCallCompleted(result);
			}
		});
	}

	/**
	 * Every later request body, session query and buy URL reads the value stored here.
	 */
	public static void setSessionId(String sessionId) {
	    _sessionID = sessionId;
    }

    public static String getSessionId() {
        return _sessionID;
    }

    /**
     * Example: the session "a b/c" encodes to "a+b%2Fc". An unsupported encoding yields "", and a
     * null session makes URLEncoder.encode throw.
     */
    public static String getEncodedSessionId() {
    	String sessionId = "";
		try {
			sessionId = URLEncoder.encode(_sessionID, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) { }
		
		return sessionId;
    }

    /**
     * Logged in means the session id is not empty, as judged by StringUtils.isEmpty.
     */
    public static boolean isUserLoggedIn() {
	    return !StringUtils.isEmpty(_sessionID);	
	}

	//rucno parsiranje XML odgovora s aktivnim ponudama
	private ActiveOffers activeOffersAlternativeXmlParsing(String xmlBody) {

		// The list is attached before parsing, so offers added later appear in the model. On a
		// parser or IO error, the whole model is replaced by null.
		ActiveOffers model = new ActiveOffers();
		List<Offer> offers = new ArrayList<Offer>();

		model.setOffers(offers);

		XmlPullParserFactory factory;
		try {
			factory = XmlPullParserFactory.newInstance();
			// Namespace-aware parsing makes getName return local names, so prefixed tags still
			// match the names below.
			factory.setNamespaceAware(true);
			XmlPullParser xpp = factory.newPullParser();
			xpp.setInput(new StringReader(xmlBody));
			int eventType = xpp.getEventType();

			// The stack holds the names of open elements. The empty sentinel keeps peek working
			// for events that come before the root element.
			Stack<String> lastTagStack = new Stack<String>();
			String lastTag = "";
			lastTagStack.push(lastTag);

			Offer offer = null;
			Location lastLocation = null;

			while (eventType != XmlPullParser.END_DOCUMENT) {

				// Each event is judged against the innermost open element, so text is assigned by
				// the tag that directly encloses it.
				lastTag = lastTagStack.peek();

				if (eventType == XmlPullParser.START_TAG) {

					lastTag = xpp.getName();
					lastTagStack.push(lastTag);

					// The start of an offer closes the previous one. With three offer elements,
					// the first two are added here and the third at the end of the loop.
					if("offer".equalsIgnoreCase(lastTag)){

						if(offer != null)
							offers.add(offer);

						offer = new Offer();
					}
					else if("company".equalsIgnoreCase(lastTag)) {
					   // Requires an open offer and a numeric id attribute. Integer.parseInt
					   // throws NumberFormatException for a missing or non-numeric id, and the
					   // catch clauses below do not catch it.
					   offer.setCompany(new Company());
					   int id = Integer.parseInt(xpp.getAttributeValue(null, "id"));
                       offer.getCompany().setId(id);
					   String name = xpp.getAttributeValue(null, "name");
                       offer.getCompany().setName(name);
					} else if("locations".equalsIgnoreCase(lastTag)) {
					    // A second locations element replaces the earlier list for this company.
					    ArrayList<Location> locations = new ArrayList<Location>();
					    offer.getCompany().setLocations(locations);
                    }
					else if("location".equalsIgnoreCase(lastTag)) {
					    // lastLocation takes the child text of this location until its end tag.
					    lastLocation = new Location();
					    offer.getCompany().getLocations().add(lastLocation);
                    }

				} else if (eventType == XmlPullParser.END_TAG) {

					// Popping restores the enclosing element as the context for the following
					// text.
					lastTag = lastTagStack.pop();

					// Clearing here sends a later city back to the offer. Example: in offer > city
					// "Split", company > locations > location > city "Zadar", Split becomes the
					// offer city and Zadar the location city.
					if("location".equalsIgnoreCase(lastTag))
					    lastLocation = null;
				}
				else if (eventType == XmlPullParser.TEXT) {

					String text = xpp.getText();

					// Text before the first offer and empty text are skipped. The continue must
					// advance the parser itself, because it bypasses the next() call at the bottom
					// of the loop.
					if(offer == null || StringUtils.isEmpty(text)) {
						eventType = xpp.next();
						continue;
					}

					// Numbers go through parseInt or parseDouble, and malformed ones throw outside
					// the caught exceptions. "new" is true for "true" in any case, while
					// hasMultipleProducts is true only for exactly "1". address, country, phone,
					// email, web, lat and lng go to lastLocation, so they only work inside a
					// location element.
					if("id".equalsIgnoreCase(lastTag))
						offer.setId(Integer.parseInt(text));
					else if("city".equalsIgnoreCase(lastTag))  {
					    // A city outside any location belongs to the offer itself.
					    if(lastLocation == null) offer.setCity(text);
					    else lastLocation.setCity(text);
				    }
					else if("category".equalsIgnoreCase(lastTag))
						offer.setCategory(Integer.parseInt(text));
					else if("new".equalsIgnoreCase(lastTag))
						offer.setNew("true".equalsIgnoreCase(text));
					else if("title".equalsIgnoreCase(lastTag))
						offer.setTitle(text);
					else if("subTitle".equalsIgnoreCase(lastTag))
						offer.setSubTitle(text);
					else if("shortTitle".equalsIgnoreCase(lastTag))
						offer.setShortTitle(text);
					else if("totalPrice".equalsIgnoreCase(lastTag))
						offer.setTotalPrice(Double.parseDouble(text));
					else if("url".equalsIgnoreCase(lastTag))
						offer.setUrl(text);
					else if("discountPer".equalsIgnoreCase(lastTag))
						offer.setDiscountPer(Double.parseDouble(text));
					else if("discountVal".equalsIgnoreCase(lastTag))
						offer.setDiscountVal(Double.parseDouble(text));
					else if("reducedPrice".equalsIgnoreCase(lastTag))
						offer.setReducedPrice(Double.parseDouble(text));
					else if("authorizedOrders".equalsIgnoreCase(lastTag))
						offer.setAuthorizedOrders(Integer.parseInt(text));
					//company
					else if("address".equalsIgnoreCase(lastTag))
                        lastLocation.setAddress(text);
					else if("country".equalsIgnoreCase(lastTag))
                        lastLocation.setCountry(text);
					else if("phone".equalsIgnoreCase(lastTag))
                        lastLocation.setPhone(text);
					else if("email".equalsIgnoreCase(lastTag))
                        lastLocation.setEmail(text);
					else if("web".equalsIgnoreCase(lastTag))
                        lastLocation.setWeb(text);
					else if("lat".equalsIgnoreCase(lastTag))
                        lastLocation.setLat(text);
					else if("lng".equalsIgnoreCase(lastTag))
                        lastLocation.setLng(text);
					else if("mainImg".equalsIgnoreCase(lastTag))
						offer.setMainImg(text);
					else if("mainImgIcon".equalsIgnoreCase(lastTag))
						offer.setMainImgIcon(text);
					else if("hasMultipleProducts".equalsIgnoreCase(lastTag))
						offer.setHasMultipleProducts("1".equals(text));

				}

				// Advances exactly once per iteration on every path except the skip above.
				eventType = xpp.next();
			}

			// The last offer has no following offer start to add it, so it is added here.
			if(offer != null)
				offers.add(offer);


		} catch (XmlPullParserException e) {

			// Offers parsed before the error are discarded along with the model.
			model = null;
		} catch (IOException e) {

			model = null;
		}


		return model;
	}
}
