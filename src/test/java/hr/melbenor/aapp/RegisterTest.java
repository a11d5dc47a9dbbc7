/*
 * Tests registration from the login screen through AccountTest helpers: field checks in order, a
 * successful sign-up that stores the credentials, sets login type 1 and subscribes the push token,
 * and a taken email that shows the server's message and stays on the form.
 */
package hr.melbenor.aapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.gcm.GCMRegistrar;

import hr.melbenor.aapp.fragments.RegisterFragment;

import org.junit.Test;

/** Job 9: registering from the login screen. */
public class RegisterTest extends AccountTest {

	@Test
	public void checksThenRegistersStoresTheLoginAndShowsTheProfile() {
		openTab4();
		click(R.id.btn_register);
		await(RegisterFragment.class);
		// nanoTime makes the email unique, so the server never sees it as taken.
		String email = "r" + System.nanoTime() + "@test.example";
		// Empty email, then a password under 4 characters, then a mismatch, each blocked with its
		// own alert.
		fillRegister("", "abcd", "abcd");
		expectAlert(R.string.please_enter_username);
		fillRegister(email, "abc", "abc");
		expectAlert(R.string.lozinka_treba_imati_najmanje_4_znaka);
		fillRegister(email, "abcd", "abce");
		expectAlert(R.string.lozinke_se_ne_podudaraju);
		fillRegister(email, "abcd", "abcd");
		expectAlert(R.string.poslali_smo_vam_e_mail_za_aktivaciju);
		profileOf(email);
		assertEquals(email, pref("BasicAuthUser"));
		assertEquals("abcd", pref("BasicAuthPass"));
		assertLoginType(1);
		assertTrue(server.getSubscribedTokens().contains(GCMRegistrar.getRegistrationId(main)));
	}

	@Test
	public void takenEmailShowsTheServersMessage() {
		openTab4();
		click(R.id.btn_register);
		await(RegisterFragment.class);
		fillRegister("demo@melbenor.example", "abcd", "abcd");
		// A taken email shows the server's message, keeps the form open and leaves the user logged
		// out.
		expectAlert("Korisnik s tom e-mail adresom već postoji");
		assertTrue(current(main) instanceof RegisterFragment);
		assertLoginType(0);
	}
}
