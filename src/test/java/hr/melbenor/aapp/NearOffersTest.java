/*
 * Tests the near-offers tab and the LocationHelper behind it, driving location through
 * Robolectric's shadow LocationManager. The static fixAt enables GPS, waits for a registered
 * listener and then simulates a fix; MapOffersTest reuses it. openNear taps the second tab,
 * delivers a fix and waits for the category list, and rows flattens that list into a string for
 * comparison. loadsDone counts progress dialogs so the no-provider test can tell whether a load
 * has finished. The @Before hook clears the helper's static cached fix, so every location request
 * waits for a delivered fix.
 */
package hr.melbenor.aapp;

import static android.location.LocationManager.GPS_PROVIDER;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.aphidmobile.flip.FlipViewController;

import hr.melbenor.aapp.activities.MainActivity;
import hr.melbenor.aapp.fragments.OfferFlipFragment;
import hr.melbenor.aapp.model.Category;
import hr.melbenor.aapp.model.Offer;
import hr.melbenor.aapp.utils.LocationHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Job 6: the near-offers tab counts offers per category within the chosen radius of the device. */
public class NearOffersTest extends AppTest {

	@Before
	public void noCachedFix() throws Exception {
		setStatic(LocationHelper.class, "_lastLocation", null);
	}

	/** Waits until the app asks the GPS provider for a fix, then delivers one at lat/lng. */
	static Location fixAt(Activity activity, double lat, double lng) {
		final LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// GPS is switched on before waiting, so an app that checks for enabled providers registers
		// a listener on it.
		shadowOf(lm).setProviderEnabled(GPS_PROVIDER, true);
		// simulateLocation reaches only listeners that already exist, so the fix is delivered
		// after the app has asked for one.
		waitUntil(() -> !shadowOf(lm).getLocationUpdateListeners(GPS_PROVIDER).isEmpty());
		Location fix = new Location(GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		// The fix is stamped with the current time so it is seen as fresh rather than stale.
		fix.setTime(System.currentTimeMillis());
		shadowOf(lm).simulateLocation(fix);
		return fix;
	}

	/** The location helper with GPS alone: each one-shot call answers once, repeated updates outlast the timeout. */
	@Test
	public void locationHelperAnswersEachCallOnceAndKeepsTracking() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		// Only GPS stays on, so every fix reaches the helper from the one provider that fixAt
		// drives.
		shadowOf(lm).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		List<Location> once = new ArrayList<>();
		LocationHelper helper = new LocationHelper(activity);
		// true is the one-shot mode from the javadoc: the callback should be called once for the
		// next fix.
		helper.getLocation(once::add, true, null);
		fixAt(activity, 45.81, 15.98);
		waitUntil(() -> once.size() == 1);
		// the same helper asked again without a cached fix
		setStatic(LocationHelper.class, "_lastLocation", null);
		helper.getLocation(once::add, true, null);
		fixAt(activity, 45.82, 15.98);
		waitUntil(() -> once.size() == 2);
		// with a fresh cached fix
		helper.getLocation(once::add, true, null);
		// The cached fix from the last call answers at once, with no fixAt, so the count is
		// already 3.
		assertEquals(3, once.size());

		List<Location> tracked = new ArrayList<>();
		// false keeps the helper tracking, so every later fix should reach this callback.
		new LocationHelper(activity).getLocation(tracked::add, false, null);
		Location a = fixAt(activity, 45.83, 15.98);
		// Waits until 10.5 s of wall time have passed after the fix, beyond the timeout the
		// javadoc refers to.
		long timedOut = System.currentTimeMillis() + 10500;
		waitUntil(() -> System.currentTimeMillis() > timedOut);
		// None of the earlier one-shot callbacks picked up fix a or fired again.
		assertEquals(3, once.size());
		// b copies a, moves 0.02° north (45.83 to 45.85) and is 61 s later in both wall time and
		// elapsed realtime, so it is clearly a newer fix.
		Location b = new Location(a);
		b.setLatitude(45.85);
		b.setTime(a.getTime() + 61000);
		b.setElapsedRealtimeNanos(a.getElapsedRealtimeNanos() + 61000000000L);
		shadowOf(lm).simulateLocation(b);
		waitUntil(() -> true);
		// Exactly a and then b arrived, which shows tracking outlived the timeout.
		assertEquals(Arrays.asList(a, b), tracked);
	}

	private static ListView openNear(MainActivity main, double lat, double lng) {
		main.findViewById(R.id.tab2View).performClick();
		fixAt(main, lat, lng);
		final ListView list = (ListView) main.findViewById(R.id.list_near_offers);
		// Six rows means one leading row plus the five categories that rows() reads.
		waitUntil(() -> list.getVisibility() == View.VISIBLE && list.getCount() == 6);
		return list;
	}

	/**
	 * Position 0 is skipped and each later item is read as a Category, giving text such as "Sve
	 * (4); Putovanja (2); ".
	 */
	private static String rows(ListView list) {
		StringBuilder s = new StringBuilder();
		for (int i = 1; i < list.getCount(); i++)
			s.append(((Category) list.getItemAtPosition(i)).getCategoryForList()).append("; ");
		return s.toString();
	}

	@Test
	public void countsWithinRadiusTripsAtAnyDistanceAndOpensCategory() {
		MainActivity main = startApp();
		final ListView list = openNear(main, 45.8167, 15.9833);
		assertEquals("Sve (4); Putovanja (2); Restorani (1); Ljepota i zdravlje (1); Zabava i sport (0); ", rows(list));

		// After button6 the counts rise to 7 while Putovanja stays at 2, in line with the test
		// name: trips are counted at any distance.
		main.findViewById(R.id.button6).performClick();
		waitUntil(() -> rows(list).startsWith("Sve (7)"));
		assertEquals("Sve (7); Putovanja (2); Restorani (2); Ljepota i zdravlje (1); Zabava i sport (2); ", rows(list));

		// Position 3 is Restorani (1 Sve, 2 Putovanja, 3 Restorani); its two offers become the two
		// flip pages, 101 and 104.
		list.performItemClick(null, 3, 0);
		waitUntil(() -> current(main) instanceof OfferFlipFragment);
		FlipViewController flip = (FlipViewController) ((ViewGroup) current(main).getView()).getChildAt(0);
		assertEquals(2, flip.getAdapter().getCount());
		assertEquals(101, ((Offer) flip.getAdapter().getItem(0)).getId());
		assertEquals(104, ((Offer) flip.getAdapter().getItem(1)).getId());
	}

	@Test
	public void farFromZagrebFirstShowSelects20Km() {
		ListView list = openNear(startApp(), 43.51, 16.44);
		// 107 is 1.2 km away: counted only because the radius is 20 km.
		assertEquals("Sve (4); Putovanja (2); Restorani (1); Ljepota i zdravlje (1); Zabava i sport (0); ", rows(list));
	}

	/** How many loading dialogs were shown, or -1 while one still shows. */
	private static int loadsDone() {
		// ProgressDialogs are counted among every dialog shown so far, and one that is still
		// showing returns -1 at once.
		int n = 0;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog) {
				if (d.isShowing()) return -1;
				n++;
			}
		return n;
	}

	@Test
	public void noProviderShowsUnknownLocationOnce() {
		MainActivity main = startApp();
		LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		// With GPS and passive turned off, the location request has no fix to return, which should
		// lead to the unknown-location alert.
		shadowOf(lm).setProviderEnabled(GPS_PROVIDER, false);
		shadowOf(lm).setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
		main.findViewById(R.id.tab2View).performClick();
		// Waits for the alert and also for no loading dialog to be left showing, so the load has
		// ended.
		waitUntil(() -> latestAlert() != null && loadsDone() >= 0);
		assertEquals(main.getString(R.string.nepoznata_lokacija), alertMessage());
		// The list stays visible even though the location failed.
		assertEquals(View.VISIBLE, main.findViewById(R.id.list_near_offers).getVisibility());

		// A second near tab runs the whole load again; it ends in the same exception, without a dialog.
		int loads = loadsDone();
		main.findViewById(R.id.tab2View).performClick();
		// Waits for at least two more finished loading dialogs than before the second tap.
		waitUntil(() -> loadsDone() >= loads + 2);
		int alerts = 0;
		// ProgressDialog is an AlertDialog subclass in Android, so it is excluded to count only
		// real alerts.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog)) alerts++;
		// Still a single alert, from the first tap.
		assertEquals(1, alerts);
	}
}
