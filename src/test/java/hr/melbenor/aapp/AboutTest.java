/*
 * Covers two action-bar paths of the main screen. The logo opens About after the transition time
 * has passed; the test then builds that activity from the started intent, checks the page it
 * loads, and checks that Home finishes it only once the exit animation has run. The call item
 * shows an alert with the configured phone, and the alert's positive button starts a dial intent
 * for that phone.
 */
package hr.melbenor.aapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import hr.melbenor.aapp.activities.AboutActivity;
import hr.melbenor.aapp.activities.MainActivity;
import hr.melbenor.aapp.network.Api;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 13: the action bar logo opens About, the call item shows the owner's contact and dials it. */
public class AboutTest extends AppTest {

	/**
	 * Advances the main looper by a second so that delayed work, such as the transition before a
	 * start or finish, can run.
	 */
	private static void runAnimation() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void logoOpensAboutWhichLoadsTheAboutPageAndHomeFinishesIt() {
		MainActivity main = startApp();
		main.getSupportActionBar().getCustomView().findViewById(R.id.logoActionBar).performClick();
		// The click alone starts nothing; About opens only after the animation time.
		assertEquals(null, shadowOf(main).peekNextStartedActivity());
		runAnimation();
		Intent about = shadowOf(main).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), about.getComponent().getClassName());

		AboutActivity activity = Robolectric.buildActivity(AboutActivity.class, about).setup().get();
		WebView web = (WebView) activity.findViewById(R.id.aboutWebView);
		assertEquals(Api.URL_ABOUT, shadowOf(web).getLastLoadedUrl());
		// The page must live under the host that the build passes in the melbenor.host system
		// property.
		assertTrue(Api.URL_ABOUT.startsWith(System.getProperty("melbenor.host") + "/"));

		assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
		// Home does not finish at once; finishing waits for the exit animation.
		assertFalse(activity.isFinishing());
		runAnimation();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void callItemShowsOwnersContactAndDials() {
		MainActivity main = startApp();
		assertTrue(shadowOf(main).clickMenuItem(R.id.menu_call));
		// Reads the phone from the application's configuration, so the alert and dial checks
		// follow the configured value.
		String phone = ((MelbeNorApplication) main.getApplication())._configuration.getOwnerPhone();
		assertEquals("+385 1 555 0100", phone);
		assertTrue(alertMessage().startsWith("MelbeNor d.o.o.\n"));
		// The phone must stand on its own line within the message.
		assertTrue(alertMessage().contains("\n" + phone + "\n"));

		latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the click posted before the started intent is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dial URI is tel: followed by the phone exactly as shown, spaces included.
		assertEquals("tel:" + phone, dial.getDataString());
	}
}
