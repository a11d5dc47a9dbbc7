/*
 * Forms the common base of the app tests. Before each test it starts the shared server once, on
 * the port from melbenor.host, and clears the static state of the session, the Play Services
 * result, the Google+ and Facebook accounts and the splash screen. waitUntil is the single polling
 * loop that every helper relies on: it idles the main looper, checks a condition, and sleeps so
 * that background threads and the server can answer. startApp follows the splash screen to
 * MainActivity and keeps its controller for later lifecycle steps. The dialog helpers read the
 * newest real alert.
 */
package hr.melbenor.aapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.plus.PlusClient;

import hr.melbenor.aapp.activities.MainActivity;
import hr.melbenor.aapp.activities.SplashActivity;
import hr.melbenor.aapp.network.Api;

import java.net.URI;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import server.OffersServer;

/**
 * Runs the app under Robolectric against the offers server stand-in, started once on the address
 * that the build gives the app (melbenor.host). All app tests share one sandbox (native graphics,
 * which the start's screenshot needs), so the server is started once.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
	/**
	 * Static so it outlives each test instance; set on the first test and reused after that.
	 */
	protected static OffersServer server;

	@Before
	public void resetApp() throws Exception {
		if (server == null) {
			// Only the port of melbenor.host is used, so the app's URLs for that host reach this
			// server.
			server = OffersServer.start(URI.create(System.getProperty("melbenor.host")).getPort());
		}
		// The sandbox is shared, so static state from the previous test would leak without these
		// resets.
		Api.setSessionId(null);
		GooglePlayServicesUtil.setAvailability(ConnectionResult.SUCCESS);
		PlusClient.setSignedInAccount(null, null);
		FacebookSdk.setAccount(null);
		AccessToken.setCurrentAccessToken(null);
		setStatic(SplashActivity.class, "_loaded", false);
		setStatic(SplashActivity.class, "_loggedin", false);
	}

	/**
	 * Writes a private static field by reflection; value must suit the field's type.
	 */
	protected static void setStatic(Class<?> cls, String field, Object value) throws Exception {
		java.lang.reflect.Field f = cls.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Runs the main looper, and lets background work (AsyncTask, server) finish, until cond holds. */
	protected static void waitUntil(BooleanSupplier cond) {
		// The limit is 15 seconds of wall time; the first idle comes before the first check, so
		// even () -> true runs one looper pass.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				// The pause lets work off the main looper, such as AsyncTask threads or the
				// server, make progress between idles.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Starts the launcher activity and follows it to MainActivity. */
	protected static MainActivity startApp() {
		final SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// The splash screen moves on only after its own loading, so the test waits for the start
		// intent.
		waitUntil(() -> shadowOf(splash).peekNextStartedActivity() != null);
		Intent main = shadowOf(splash).getNextStartedActivity();
		assertTrue(main.getComponent().getClassName().equals(MainActivity.class.getName()));
		return openMain(main);
	}

	protected static ActivityController<MainActivity> mainController;

	protected static MainActivity openMain(Intent intent) {
		// Kept in mainController so that tests can later recreate MainActivity or drive its
		// lifecycle.
		mainController = Robolectric.buildActivity(MainActivity.class, intent).setup();
		waitUntil(() -> true);
		return mainController.get();
	}

	protected static Fragment current(MainActivity activity) {
		// The fragment in the main container, or null while none is attached.
		return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/** The newest dialog that is not a loading dialog, or null. */
	protected static AlertDialog latestAlert() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Walks backwards so that the newest match wins; ProgressDialog extends AlertDialog, hence
		// the second check.
		for (int i = shown.size() - 1; i >= 0; i--) {
			Dialog d = shown.get(i);
			if (d instanceof AlertDialog && !(d instanceof ProgressDialog))
				return (AlertDialog) d;
		}
		return null;
	}

	protected static String alertMessage() {
		AlertDialog d = latestAlert();
		// Null when no alert is shown, which lets callers poll for an alert's message.
		return d == null ? null : ((TextView) d.findViewById(android.R.id.message)).getText().toString();
	}
}
