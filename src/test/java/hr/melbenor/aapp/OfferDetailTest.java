/*
 * Tests OfferDetailActivity opened by its "_offerId" extra against the test server. The open
 * overloads build the activity and wait until the notes layout has children, which marks the offer
 * as loaded. layout and links turn the notes into short strings for comparison: a letter per
 * child, and text@path per link. The tests check the native map markers and camera, the web-map
 * fallback, the checkout URL passed under "_url", the product picker shown when there are several
 * products, and offline behaviour.
 */
package hr.melbenor.aapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import hr.melbenor.aapp.activities.OfferDetailActivity;
import hr.melbenor.aapp.fragments.OfferProductPickFragment;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

/** Job 4: an offer's details (notes with links, gallery, map of its locations, Buy). */
public class OfferDetailTest extends AppTest {

	static OfferDetailActivity open(int offerId) {
		// Wraps the id in the intent extra that the detail screen reads.
		return open(new Intent().putExtra("_offerId", offerId));
	}

	static OfferDetailActivity open(Intent intent) {
		OfferDetailActivity detail = Robolectric.buildActivity(OfferDetailActivity.class, intent).setup().get();
		ViewGroup notes = (ViewGroup) detail.findViewById(R.id.ll_notes);
		// A child in ll_notes is the sign that the offer arrived; without this wait, later asserts
		// would see an empty screen.
		waitUntil(() -> notes.getChildCount() > 0);
		return detail;
	}

	/** The notes layout's children: T for a note group, I for a gallery image. */
	static String layout(OfferDetailActivity detail) {
		ViewGroup notes = (ViewGroup) detail.findViewById(R.id.ll_notes);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < notes.getChildCount(); i++)
			sb.append(notes.getChildAt(i) instanceof ImageView ? 'I' : notes.getChildAt(i) instanceof TextView ? 'T' : '?');
		return sb.toString();
	}

	@Test
	public void detailShowsNotesWithLinksGalleryMarkersAndBuys() {
		// 102: two notes (the first with a link), one gallery image, two locations, one product.
		OfferDetailActivity detail = open(102);
		assertEquals("TIT", layout(detail));
		// Only the first note carries a link; the server base URL is stripped, leaving the path.
		assertEquals("[uvjeti korištenja@/mobapps/about]", links(detail));

		GoogleMap map = ((SupportMapFragment) detail.getSupportFragmentManager().findFragmentById(R.id.offer_detail_map)).getMap();
		// There is one marker per location, in the offer's location order.
		assertEquals(2, map.getMarkers().size());
		assertLatLng(45.8135, 15.9855, map.getMarkers().get(0).getPosition());
		assertLatLng(45.8300, 16.0600, map.getMarkers().get(1).getPosition());
		CameraPosition camera = map.getCameraPosition();
		// The camera targets the first location at zoom 15.
		assertLatLng(45.8135, 15.9855, camera.target);
		assertEquals(15f, camera.zoom, 0);

		detail.findViewById(R.id.btn_buy).performClick();
		// With a single product the checkout URL has no p parameter; compare p=3 for offer 104
		// below.
		assertEquals(server.getBaseUrl() + "/mobapps/checkout?r=1&o=102&c=Zagreb&source=Android",
				shadowOf(detail).getNextStartedActivity().getStringExtra("_url"));
	}

	@Test
	public void withoutPlayServicesTheWebMapGetsTheMarkers() {
		GooglePlayServicesUtil.setAvailability(ConnectionResult.SERVICE_MISSING);
		OfferDetailActivity detail = open(102);
		// With Play services missing, the native map container is hidden and the web view takes
		// its place.
		assertEquals(View.GONE, detail.findViewById(R.id.offer_detail_map).getVisibility());
		WebView web = (WebView) detail.findViewById(R.id.offer_detail_webview_map);
		ShadowWebView shadow = shadowOf(web);
		assertEquals("file:///android_asset/map_web_view.html", shadow.getLastLoadedUrl());
		// Calling onPageFinished by hand stands for the page load that triggers the marker calls.
		shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
		// Only the last loaded URL is visible: the second location at 45.83,16.06 with the offer
		// title.
		assertEquals("javascript:addMarker(45.83,16.06, 'Masaža cijelog tijela', null, null)", shadow.getLastLoadedUrl());
	}

	@Test
	public void severalProductsArePickedBeforeCheckout() {
		// 104: two notes, three gallery images, products 1, 2 and 3.
		OfferDetailActivity detail = open(104);
		// The T's are removed because only the image count is checked: three images.
		assertEquals("III", layout(detail).replace("T", ""));
		assertEquals("[ovdje@/mobapps/about, konobaru@/mobapps/about]", links(detail));
		detail.findViewById(R.id.btn_buy).performClick();
		// The picker replaces the fragment in the map's container, so it is looked up under
		// offer_detail_map.
		waitUntil(() -> detail.getSupportFragmentManager().findFragmentById(R.id.offer_detail_map) instanceof OfferProductPickFragment);
		OfferProductPickFragment pick = (OfferProductPickFragment) detail.getSupportFragmentManager().findFragmentById(R.id.offer_detail_map);
		assertTrue(pick.getView().isShown());
		// Buy is hidden while the picker is open.
		assertEquals(View.GONE, detail.findViewById(R.id.btn_buy).getVisibility());
		ListView products = pick.getListView();
		// Clicking list position 3 gives p=3 in the checkout URL.
		products.performItemClick(null, 3, 3);
		assertEquals(server.getBaseUrl() + "/mobapps/checkout?r=1&o=104&p=3&c=Zagreb&source=Android",
				shadowOf(detail).getNextStartedActivity().getStringExtra("_url"));
		waitUntil(() -> true);
		// Once checkout has started, Buy is visible again.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_buy).getVisibility());
	}

	@Test
	public void failedOfferRequestsLeaveTheScreenUsable() {
		// Offline, with requests run at once: a Buy whose second offer request fails shows no picker.
		OfferDetailActivity detail = open(104);
		// With Runnable::run as executor, AsyncTasks run on the calling thread at once, so the
		// failure happens within the click.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// A null active network makes the device look offline to the app's requests.
		shadowOf((ConnectivityManager) detail.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		detail.findViewById(R.id.btn_buy).performClick();
		waitUntil(() -> true);
		// The failed request leaves Buy visible and opens no picker.
		assertEquals(View.VISIBLE, detail.findViewById(R.id.btn_buy).getVisibility());

		// Back before the offer has arrived closes the screen.
		OfferDetailActivity early = Robolectric.buildActivity(OfferDetailActivity.class, new Intent().putExtra("_offerId", 104)).setup().get();
		early.onBackPressed();
		assertTrue(early.isFinishing());
	}

	/** The links in the notes, in order, as text@address (the server's own address left out). */
	static String links(OfferDetailActivity detail) {
		// Only TextView children are scanned; their text must be Spanned for the URLSpans to be
		// read.
		ViewGroup notes = (ViewGroup) detail.findViewById(R.id.ll_notes);
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < notes.getChildCount(); i++)
			if (notes.getChildAt(i) instanceof TextView) {
				Spanned text = (Spanned) ((TextView) notes.getChildAt(i)).getText();
				for (URLSpan link : text.getSpans(0, text.length(), URLSpan.class))
					texts.add(text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)) + "@"
							+ link.getURL().replace(server.getBaseUrl(), ""));
			}
		// List.toString gives the bracketed, comma-separated form used in the asserts.
		return texts.toString();
	}

	static void assertLatLng(double lat, double lng, LatLng at) {
		// A tolerance of 1e-6 degrees absorbs floating-point differences in the stored
		// coordinates.
		assertEquals(lat, at.latitude, 1e-6);
		assertEquals(lng, at.longitude, 1e-6);
	}
}
