/*
 * Tests the login screen of tab 4 with e-mail and password, Facebook and Google+. Each test waits
 * for the login fragment, triggers one login path, and then checks the profile fields and the
 * login type stored in the shared preferences. The e-mail test also checks the saved credentials,
 * the session and push registration; the failure test checks the alert, the cleared fields and the
 * missing session.
 */
package hr.melbenor.aapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.facebook.FacebookSdk;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.model.people.Person;

import hr.melbenor.aapp.fragments.LoginFragment;
import hr.melbenor.aapp.network.Api;

import org.junit.Test;

/** Job 8: logging in on tab 4 with e-mail and password, Facebook or Google+. */
public class LoginTest extends AccountTest {

	@Test
	public void emailLoginRegistersForPushAndShowsTheProfile() {
		openTab4();
		await(LoginFragment.class);
		login("demo@melbenor.example", "demo1234");
		profileOf("demo@melbenor.example");
		assertEquals("Demo", text(R.id.txt_ime));
		assertEquals("Zagreb", text(R.id.txt_grad));
		// E-mail login keeps both credentials in the shared preferences and sets login type 1.
		assertEquals("demo@melbenor.example", pref("BasicAuthUser"));
		assertEquals("demo1234", pref("BasicAuthPass"));
		assertLoginType(1);
		assertNotNull(Api.getSessionId());
		// The push registration id must exist and be one the server has recorded as subscribed.
		String regId = GCMRegistrar.getRegistrationId(main);
		assertTrue(regId.startsWith("gcm-"));
		assertTrue(server.getSubscribedTokens().contains(regId));
	}

	@Test
	public void wrongPasswordShowsFailureAndEmptiesTheFields() {
		openTab4();
		await(LoginFragment.class);
		login("demo@melbenor.example", "wrong");
		// Failure shows the login-failed string, clears both fields and stays on the login screen
		// without a session.
		expectAlert(R.string.prijava_nije_uspjela);
		assertEquals("", text(R.id.txt_register_email));
		assertEquals("", text(R.id.txt_register_password));
		assertTrue(current(main) instanceof LoginFragment);
		assertEquals(null, Api.getSessionId());
	}

	@Test
	public void facebookLoginShowsTheProfile() {
		openTab4();
		await(LoginFragment.class);
		String email = "fb" + System.nanoTime() + "@test.example";
		// The Facebook SDK is given a JSON account; the unique id and e-mail keep runs apart, and
		// the hometown name becomes the profile's city.
		FacebookSdk.setAccount("{\"id\":\"" + System.nanoTime() + "\",\"email\":\"" + email
				+ "\",\"first_name\":\"Ana\",\"last_name\":\"Horvat\",\"hometown\":{\"id\":\"7\",\"name\":\"Split\"}}");
		click(R.id.login_facebook);
		profileOf(email);
		assertEquals("Ana", text(R.id.txt_ime));
		assertEquals("Split", text(R.id.txt_grad));
		assertLoginType(2);
	}

	@Test
	public void googlePlusSignInButtonShowsTheProfile() {
		openTab4();
		await(LoginFragment.class);
		String email = "g" + System.nanoTime() + "@test.example";
		// A preset Google+ account whose first and last names fill the profile; this path sets
		// login type 3.
		PlusClient.setSignedInAccount(email, new Person("g" + System.nanoTime(), "Iva Kovac", "Iva", "Kovac"));
		click(R.id.sign_in_button);
		profileOf(email);
		assertEquals("Iva", text(R.id.txt_ime));
		assertEquals("Kovac", text(R.id.txt_prezime));
		assertLoginType(3);
	}
}
