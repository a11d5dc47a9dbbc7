/*
 * Tests push messages with the GCMRegistrar and GooglePlayServicesUtil the test build provides,
 * plus the test server. The first test logs in as the demo user, and the server must list its
 * registration token. It then pushes offer 103 and delivers the message, which posts a
 * notification. The dialog in the open screen removes that notification and opens the offer's
 * detail, and the notification's intent opens MainActivity on that offer alone. The second test
 * checks that GoogleCloudMessaging.setup reuses a stored registration id and reports null when
 * Play services are missing.
 */
package hr.melbenor.aapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.EditText;

import com.aphidmobile.flip.FlipViewController;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import hr.melbenor.aapp.activities.MainActivity;
import hr.melbenor.aapp.activities.OfferDetailActivity;
import hr.melbenor.aapp.fragments.OfferFlipFragment;
import hr.melbenor.aapp.fragments.UserInfoFragment;
import hr.melbenor.aapp.model.Offer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** Job 14: a pushed offer notifies, shows a dialog in an open screen, and the notification opens it. */
public class PushTest extends AppTest {

	@Test
	public void pushedOfferNotifiesShowsDialogAndOpensThePushedOffers() {
		MainActivity main = startApp();
		main.findViewById(R.id.tab4View).performClick();
		// Waits for the login form before filling it.
		waitUntil(() -> main.findViewById(R.id.btn_login) != null);
		((EditText) main.findViewById(R.id.txt_register_email)).setText("demo@melbenor.example");
		((EditText) main.findViewById(R.id.txt_register_password)).setText("demo1234");
		main.findViewById(R.id.btn_login).performClick();
		waitUntil(() -> current(main) instanceof UserInfoFragment);
		String token = GCMRegistrar.getRegistrationId(main);
		// Logging in subscribes this device's token on the server.
		assertTrue(server.getSubscribedTokens().contains(token));

		// push returns the tokens it reached, and this device's token must be among them.
		assertTrue(server.push(103).contains(token));
		// "t" carries the text and "o" the offer id, as the app reads them from a push message.
		Bundle extras = new Bundle();
		extras.putString("t", "Nova ponuda dana!");
		extras.putString("o", "103");
		GCMRegistrar.deliverMessage(main, extras);

		ShadowNotificationManager notifications = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
		assertEquals(1, notifications.size());
		Notification notification = notifications.getAllNotifications().get(0);
		assertEquals("MelbeNor", shadowOf(notification).getContentTitle().toString());
		assertEquals("Nova ponuda dana!", shadowOf(notification).getContentText().toString());
		Intent[] opened = shadowOf(notification.contentIntent).getSavedIntents();
		// The last saved intent is the one the notification would launch.
		Intent open = opened[opened.length - 1];
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("_notificationOffersLoad", false));

		// Needs BaseActivity's receiver to use BaseActivity.this and MelbeNorConstant.NOTIFICATION_ID.
		waitUntil(() -> latestAlert() != null);
		assertEquals("Nova ponuda dana!", alertMessage());
		// Once the message shows as a dialog, the notification is cancelled.
		assertEquals("shown as a dialog, the notification goes", 0, notifications.size());
		// The positive button opens the pushed offer's detail screen.
		latestAlert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(OfferDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(103, detail.getIntExtra("_offerId", 0));

		// Launching MainActivity with the notification's intent loads only the pushed offer into
		// the flip view.
		MainActivity fromNotification = openMain(open);
		waitUntil(() -> current(fromNotification) instanceof OfferFlipFragment);
		FlipViewController pages = (FlipViewController) ((ViewGroup) current(fromNotification).getView()).getChildAt(0);
		assertEquals(1, pages.getAdapter().getCount());
		assertEquals(103, ((Offer) pages.getAdapter().getItem(0)).getId());
	}

	@Test
	public void setupKeepsTheStoredRegistrationAndSkipsWithoutPlayServices() {
		Context context = RuntimeEnvironment.getApplication();
		// A one-element array lets the lambda write the result, and "none" tells "not called yet"
		// apart from a null id.
		final String[] got = {"none"};
		new GoogleCloudMessaging((id, error) -> got[0] = id).setup(context);
		// The first setup answers later, once registration is done.
		waitUntil(() -> !"none".equals(got[0]));
		String first = got[0];
		assertEquals(first, GCMRegistrar.getRegistrationId(context));

		got[0] = "none";
		new GoogleCloudMessaging((id, error) -> got[0] = id).setup(context);
		// With an id already stored, setup answers synchronously, with no wait.
		assertEquals("the stored id, at once", first, got[0]);

		GooglePlayServicesUtil.setAvailability(ConnectionResult.SERVICE_MISSING);
		new GoogleCloudMessaging((id, error) -> got[0] = id).setup(context);
		// Without Play services the callback is also called at once, with a null id.
		assertNull(got[0]);
	}
}
