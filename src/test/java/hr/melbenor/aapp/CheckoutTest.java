package hr.melbenor.aapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.aphidmobile.flip.FlipViewController;

import hr.melbenor.aapp.activities.BuyOfferActivity;
import hr.melbenor.aapp.activities.MainActivity;
import hr.melbenor.aapp.activities.OfferDetailActivity;
import hr.melbenor.aapp.activities.SplashActivity;
import hr.melbenor.aapp.fragments.MyReservationsFragment;
import hr.melbenor.aapp.fragments.UserInfoFragment;
import hr.melbenor.aapp.network.Api;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Job 5: the checkout page in BuyOfferActivity and its melbenor://done hand-back. */
public class CheckoutTest extends AppTest {

	/**
	 * Builds and fully starts BuyOfferActivity from the given intent.
	 */
	static BuyOfferActivity buy(Intent intent) {
		return Robolectric.buildActivity(BuyOfferActivity.class, intent).setup().get();
	}

	static WebView web(BuyOfferActivity buy) {
		// BuyOfferActivity's WebView carries the aboutWebView id.
		return (WebView) buy.findViewById(R.id.aboutWebView);
	}

	@Test
	public void doneUrlSetsTheSessionAndHandsTheTargetBack() {
		String url = server.getBaseUrl() + "/mobapps/checkout?r=1&o=101&c=Zagreb&source=Android";
		BuyOfferActivity buy = buy(new Intent().putExtra("_url", url));
		WebView web = web(buy);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();
		// An ordinary http URL, even one ending in done, is left to the WebView: the client
		// returns false and the activity stays open.
		assertFalse(client.shouldOverrideUrlLoading(web, server.getBaseUrl() + "/mobapps/checkout/done?o=101"));
		assertFalse(buy.isFinishing());
		assertTrue(client.shouldOverrideUrlLoading(web, "melbenor://done?sess=AbC%2B1&target=purchases"));
		assertEquals("AbC+1", Api.getSessionId());
		assertTrue(buy.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(buy).getResultCode());
		assertEquals("purchases", shadowOf(buy).getResultIntent().getStringExtra(MelbeNorConstant.BUY_TARGET_EXTRA));

		buy = buy(new Intent().putExtra("_url", url));
		// Without a target the session is still set, but the result is RESULT_CANCELED.
		shadowOf(web(buy)).getWebViewClient().shouldOverrideUrlLoading(web(buy), "melbenor://done?sess=XyZ");
		assertEquals("XyZ", Api.getSessionId());
		assertTrue(buy.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(buy).getResultCode());
	}

	static String get(String url, boolean body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setInstanceFollowRedirects(false);
		try (InputStream in = c.getInputStream()) {
			return body ? new String(in.readAllBytes(), StandardCharsets.UTF_8) : c.getResponseCode() + " " + c.getHeaderField("Location");
		}
	}

	@Test
	public void reservingFromAnOffersDetailShowsTheReservationsOfTheProfileTab() throws Exception {
		// Starts with a fresh server session for the demo account, so the checkout URL carries
		// sess.
		Api.setSessionId(server.newSession("demo@melbenor.example"));
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
		// The controller is kept to drive main's lifecycle around the result below.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				shadowOf(splash).getNextStartedActivity()).setup();
		MainActivity main = controller.get();

		// Restorani, the first page (101), its details, Buy there.
		BrowseOffersTest.openCategory(main, 3).getSelectedView().performClick();
		Intent detailIntent = shadowOf(main).getNextStartedActivity();
		OfferDetailActivity detail = OfferDetailTest.open(detailIntent);
		detail.findViewById(R.id.btn_buy).performClick();
		Intent buyIntent = shadowOf(detail).getNextStartedActivity();

		// The checkout page's reserve link answers the redirect that BuyOfferActivity gets.
		String page = get(buyIntent.getStringExtra("_url"), true);
		// Finds the href of the reserve link in the page's HTML.
		Matcher reserve = Pattern.compile("id=\"reserve\" href=\"([^\"]+)\"").matcher(page);
		assertTrue(page, reserve.find());
		// The href is HTML-escaped, so &amp; is turned back into & before requesting it.
		String redirect = get(server.getBaseUrl() + reserve.group(1).replace("&amp;", "&"), false);
		assertTrue(redirect, redirect.startsWith("302 melbenor://done?sess="));
		BuyOfferActivity buy = buy(buyIntent);
		// substring(4) drops the "302 " prefix, leaving the Location URL to hand to the client as
		// the WebView would.
		shadowOf(web(buy)).getWebViewClient().shouldOverrideUrlLoading(web(buy), redirect.substring(4));
		assertTrue(buy.isFinishing());

		// The detail passes the target on to MainActivity, which shows the profile tab's reservations.
		shadowOf(detail).receiveResult(buyIntent, shadowOf(buy).getResultCode(), shadowOf(buy).getResultIntent());
		assertTrue(detail.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
		// Main is stopped while the result is delivered and resumed after, as when it returns from
		// another activity.
		controller.pause().stop().restart();
		shadowOf(main).receiveResult(detailIntent, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
		controller.resume();
		// Right after resume the profile fragment is in place; its reservations screen follows
		// after more looper work.
		assertTrue(current(main) instanceof UserInfoFragment);
		assertTrue(main.findViewById(R.id.tab4View).isSelected());
		waitUntil(() -> current(main) instanceof MyReservationsFragment && current(main).getView() != null);
		// Same layout as the offer flip: the flip view is child 0 of the fragment's root.
		FlipViewController orders = (FlipViewController) ((ViewGroup) current(main).getView()).getChildAt(0);
		assertTrue(BrowseOffersTest.titles(orders).contains(BrowseOffersTest.T101));
	}
}
