/*
 * Tests the map tab in two modes: the native map when Play services are present, and a web page
 * driven by javascript URLs when they are missing. Each test opens the app, taps the third tab and
 * then feeds a GPS fix through NearOffersTest.fixAt. It then watches the markers, taps a category
 * to filter them, and checks that the next started OfferDetailActivity carries the chosen
 * "_offerId". The @Before hook clears LocationHelper's static cached fix, so every test depends on
 * the fix it delivers itself.
 */
package hr.melbenor.aapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import hr.melbenor.aapp.activities.MainActivity;
import hr.melbenor.aapp.activities.OfferDetailActivity;
import hr.melbenor.aapp.fragments.MapOffersFragment;
import hr.melbenor.aapp.utils.LocationHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;

/** Job 7: the map tab shows the active category's offers, natively or on the web map. */
public class MapOffersTest extends AppTest {
	@Before
	public void noCachedFix() throws Exception {
		// With the static cleared, the tab cannot reuse a fix left by an earlier test and has to
		// ask the GPS provider, which is what fixAt waits for.
		setStatic(LocationHelper.class, "_lastLocation", null);
	}

	private static MainActivity openMap() {
		MainActivity main = startApp();
		// The tab is clicked before the fix is delivered because fixAt blocks until the tab's
		// location request has registered a GPS listener.
		main.findViewById(R.id.tab3View).performClick();
		NearOffersTest.fixAt(main, 45.8167, 15.9833);
		return main;
	}

	private static void clickCategory(MainActivity main, int index) {
		((ViewGroup) main.findViewById(R.id.mapCategories)).getChildAt(index).performClick();
	}

	/**
	 * getNextStartedActivity takes the intent off the queue, so consecutive calls read consecutive
	 * launches; a missing "_offerId" extra reads as 0.
	 */
	private static int openedOffer(MainActivity main) {
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(OfferDetailActivity.class.getName(), detail.getComponent().getClassName());
		return detail.getIntExtra("_offerId", 0);
	}

	@Test
	public void markersOfActiveCategoryAndInfoWindowOpensDetail() {
		MainActivity main = openMap();
		final GoogleMap map = ((SupportMapFragment) current(main).getChildFragmentManager()
				.findFragmentById(R.id.mapFragmentNew)).getMap();
		waitUntil(() -> map.getMarkers().size() == 10); // "Sve": every offer location (102 has two)
		// The camera is centred on the delivered fix, latitude 45.8167.
		assertEquals(45.8167, map.getCameraPosition().target.latitude, 1e-9);

		clickCategory(main, 2); // Restorani
		// Child 2 of the category strip is Restorani, and only three marker locations belong to
		// it.
		waitUntil(() -> map.getMarkers().size() == 3);
		// a tap on a marker shows its offer's title in the info window
		assertEquals(map.getMarkers().get(0).getTitle(), text(map.showInfoWindow(map.getMarkers().get(0)), R.id.txtMapTitle));
		List<Integer> opened = new ArrayList<Integer>();
		// Each info-window click starts exactly one detail screen, so the ids are collected in
		// marker order.
		for (Marker marker : map.getMarkers()) {
			map.clickInfoWindow(marker);
			opened.add(openedOffer(main));
		}
		assertEquals(Arrays.asList(101, 104, 106), opened);
	}

	@Test
	public void withoutPlayServicesTheWebMapGetsMarkersAndOpensDetail() {
		// With Play services reported missing, the tab falls back to the web view with the map
		// page.
		GooglePlayServicesUtil.setAvailability(ConnectionResult.SERVICE_MISSING);
		MainActivity main = openMap();
		WebView web = (WebView) main.findViewById(R.id.webview_map);
		String page = "file:///android_asset/map_web_view.html";
		// Markers are only sent once this asset page has loaded.
		waitUntil(() -> page.equals(shadowOf(web).getLastLoadedUrl()));

		// The markers follow the page's load, one call an offer location, the last offer last.
		shadowOf(web).getWebViewClient().onPageFinished(web, page);
		// Under "Sve" the last addMarker call carries offer 109.
		assertEquals(109, lastMarkerId(web));
		clickCategory(main, 2); // Restorani: 101, 104, 106
		waitUntil(() -> lastMarkerId(web) == 106);

		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "offer://load?id=104"));
		assertEquals(104, openedOffer(main));

		// Back to the map from a screen opened over it: its new web view loads the page again.
		main.addFragment(new Fragment());
		// addFragment puts a new fragment over the map, and the test waits until the map fragment
		// is no longer the current one.
		waitUntil(() -> !(current(main) instanceof MapOffersFragment));
		main.onBackPressed();
		// After going back, the map must be shown by a different WebView instance that has loaded
		// something; a check on the old one would pass without a reload.
		waitUntil(() -> {
			WebView again = (WebView) main.findViewById(R.id.webview_map);
			return again != null && again != web && shadowOf(again).getLastLoadedUrl() != null;
		});
		assertEquals(page, shadowOf((WebView) main.findViewById(R.id.webview_map)).getLastLoadedUrl());
	}

	/**
	 * Reads the id that ends the last loaded URL. With DOTALL a newline inside the arguments still
	 * matches, and the greedy .* makes the group take the final ", digits)". For example
	 * "javascript:addMarker(45.8,15.9, 'X', null, 106)" gives 106, while the page URL itself gives
	 * 0.
	 */
	private static int lastMarkerId(WebView web) {
		Matcher m = Pattern.compile("^javascript:addMarker\\(.*, (\\d+)\\)$", Pattern.DOTALL)
				.matcher(shadowOf(web).getLastLoadedUrl());
		return m.matches() ? Integer.parseInt(m.group(1)) : 0;
	}
}
