/*
 * Drives tab 1 through its views. categories waits for the loaded category list; openCategory
 * clicks a row and returns the FlipViewController of the offer pages; titles reads each page's
 * title by selecting pages in turn. The first test checks the row labels with their counts, a
 * pull-to-refresh that replaces the configuration, and the offers of two categories. The second
 * test checks one page's fields, the detail and checkout intents with and without a session, a
 * swipe to the next page and that page's product picker.
 */
package hr.melbenor.aapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.aphidmobile.flip.FlipViewController;
import com.markupartist.android.widget.PullToRefreshListView;

import hr.melbenor.aapp.activities.BuyOfferActivity;
import hr.melbenor.aapp.activities.MainActivity;
import hr.melbenor.aapp.activities.OfferDetailActivity;
import hr.melbenor.aapp.fragments.ActiveOffersFragment;
import hr.melbenor.aapp.fragments.OfferFlipFragment;
import hr.melbenor.aapp.fragments.OfferProductPickFragment;
import hr.melbenor.aapp.model.Configuration;
import hr.melbenor.aapp.network.Api;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 2 and 3: the categories of tab 1 and the offer pages they open. */
public class BrowseOffersTest extends AppTest {
	/**
	 * The three offers of row 3, in the order the flip shows them.
	 */
	static final String T101 = "Ručak za dvoje u Gornjem gradu", T104 = "Degustacijski meni u Kaptol kuhinji",
			T106 = "Riblja večera u konobi Varoš";

	/** The category list of tab 1, once loaded (header row, Sve and the four categories). */
	static ListView categories(MainActivity main) {
		// A showing dialog is taken as loading, so the row count is read only once it has closed.
		waitUntil(() -> current(main) instanceof ActiveOffersFragment && current(main).getView() != null && !loading()
				&& ((ActiveOffersFragment) current(main)).getListView().getCount() == 6);
		return ((ActiveOffersFragment) current(main)).getListView();
	}

	/** Clicks the category row and returns the flip view of the offers it opens. */
	static FlipViewController openCategory(MainActivity main, int position) {
		ListView list = categories(main);
		// The view argument may be null; the list's listener gets the position and the adapter's
		// id for it.
		list.performItemClick(null, position, list.getItemIdAtPosition(position));
		waitUntil(() -> current(main) instanceof OfferFlipFragment && current(main).getView() != null);
		return flip(main);
	}

	/** The flip view of the offer pages shown (the support library wraps a fragment's view). */
	static FlipViewController flip(MainActivity main) {
		// Child 0 of the fragment's root view is the flip view.
		return (FlipViewController) ((android.view.ViewGroup) current(main).getView()).getChildAt(0);
	}

	static boolean loading() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Any showing latest dialog counts, not only a progress dialog.
		return d != null && d.isShowing();
	}

	static List<String> titles(FlipViewController flip) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < flip.getAdapter().getCount(); i++) {
			// Selecting each page in turn makes it the selected view whose title can be read.
			flip.setSelection(i);
			titles.add(text(flip.getSelectedView(), R.id.txt_offer_title));
		}
		// Goes back to page 0 so callers start on the first page again.
		flip.setSelection(0);
		return titles;
	}

	@Test
	public void categoriesShowCountsOpenTheirOffersAndRefresh() {
		MainActivity main = startApp();
		ListView list = categories(main);
		List<String> rows = new ArrayList<>();
		// Starts at 1 to skip the pull-to-refresh header row.
		for (int i = 1; i < list.getCount(); i++)
			rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txt_category)).getText().toString());
		assertEquals(Arrays.asList("Sve", "Putovanja (2)", "Restorani (3)", "Ljepota i zdravlje (2)", "Zabava i sport (2)"), rows);

		// The header row reloads the configuration and ends the refresh.
		MelbeNorApplication app = (MelbeNorApplication) main.getApplication();
		Configuration before = app._configuration;
		PullToRefreshListView ptr = (PullToRefreshListView) list;
		list.performItemClick(null, 0, 0);
		// The refresh must be running right after the click and end only once a new Configuration
		// object is in place, with the six rows back.
		assertTrue(ptr.isRefreshing());
		waitUntil(() -> !ptr.isRefreshing());
		assertNotSame(before, app._configuration);
		assertEquals(6, list.getCount());

		// Row 3 opens three offers in this order; after Back, row 1 shows all nine.
		assertEquals(Arrays.asList(T101, T104, T106), titles(openCategory(main, 3)));
		main.onBackPressed();
		assertEquals(9, openCategory(main, 1).getAdapter().getCount());
	}

	@Test
	public void offerPagesShowTheOfferFlipAndOpenDetailOrCheckout() throws Exception {
		MainActivity main = startApp();
		FlipViewController flip = openCategory(main, 3);
		View page = flip.getSelectedView();
		assertEquals(T101, text(page, R.id.txt_offer_title));
		// Discount, price and order count come from the server's data for offer 101.
		assertEquals("50%", text(page, R.id.txt_offer_discount));
		assertEquals("150kn", text(page, R.id.txt_reduced_price));
		assertEquals("23", text(page, R.id.txt_authorized_orders));

		// A page tap opens the offer's details, Buy its checkout (with the session once logged in).
		page.performClick();
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(OfferDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The detail screen gets the offer through the _offerId extra.
		assertEquals(101, detail.getIntExtra("_offerId", 0));
		// Without a session the checkout URL carries no sess parameter.
		String checkout = server.getBaseUrl() + "/mobapps/checkout?r=1&o=101&c=Zagreb&source=Android";
		page.findViewById(R.id.btn_buy).performClick();
		assertEquals(checkout, shadowOf(main).getNextStartedActivity().getStringExtra("_url"));
		Api.setSessionId("s+1");
		page.findViewById(R.id.btn_buy).performClick();
		Intent buy = shadowOf(main).getNextStartedActivity();
		assertEquals(BuyOfferActivity.class.getName(), buy.getComponent().getClassName());
		// The session is URL-encoded before it is appended, so s+1 becomes s%2B1.
		assertEquals(checkout + "&sess=s%2B1", buy.getStringExtra("_url"));
		// Cleared so that the later Buy clicks build URLs without a session.
		Api.setSessionId(null);

		// A swipe up moves to the next page, 104, whose Buy picks a product first ("Zatvori" closes).
		long t = SystemClock.uptimeMillis();
		flip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 600, 0));
		flip.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 200, 300, 0));
		flip.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 200, 100, 0));
		assertEquals(1, flip.getSelectedItemPosition());
		assertEquals(T104, text(flip.getSelectedView(), R.id.txt_offer_title));
		flip.getSelectedView().findViewById(R.id.btn_buy).performClick();
		ListView products = pickList(main);
		assertEquals(4, products.getCount());
		// Row 0 closes the picker and returns to the flip without starting an activity.
		products.performItemClick(null, 0, 0);
		waitUntil(() -> current(main) instanceof OfferFlipFragment);
		assertNull(shadowOf(main).getNextStartedActivity());
		flip(main).getSelectedView().findViewById(R.id.btn_buy).performClick();
		// Row 2 starts checkout with p=2 added to the URL.
		pickList(main).performItemClick(null, 2, 2);
		buy = shadowOf(main).getNextStartedActivity();
		assertEquals(server.getBaseUrl() + "/mobapps/checkout?r=1&o=104&p=2&c=Zagreb&source=Android", buy.getStringExtra("_url"));

	}

	/**
	 * Waits for the picker fragment and fails if its list is empty.
	 */
	static ListView pickList(MainActivity main) {
		waitUntil(() -> current(main) instanceof OfferProductPickFragment && current(main).getView() != null);
		ListView list = ((OfferProductPickFragment) current(main)).getListView();
		assertFalse(list.getAdapter().isEmpty());
		return list;
	}
}
