/*
 * Puts a login into shared preferences before the app starts, then checks whether startup opened
 * an Api session and what tab 4 shows. Login type 1 carries an email and password. Types 2 and 3
 * store empty credentials and rely on a Facebook or Google+ account that the test signs in
 * beforehand.
 */
package hr.melbenor.aapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.DorriRen.ReadWriteLib.control.Storage;
import com.DorriRen.ReadWriteLib.enums.StorageTypeEnum;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.model.people.Person;

import hr.melbenor.aapp.fragments.LoginFragment;
import hr.melbenor.aapp.network.Api;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 1, stored login: the splash signs in the stored user, and tab 4 then shows the profile. */
public class StoredLoginTest extends AccountTest {

	/**
	 * Must run before startApp; LoginType is stored as an int beside the two strings.
	 */
	private static void store(String user, String password, int type) {
		android.content.Context c = RuntimeEnvironment.getApplication();
		Storage.setValue("BasicAuthUser", user, StorageTypeEnum.SHARED_PREFERENCES, c);
		Storage.setValue("BasicAuthPass", password, StorageTypeEnum.SHARED_PREFERENCES, c);
		Storage.setValue("LoginType", type, StorageTypeEnum.SHARED_PREFERENCES, c);
	}

	/**
	 * A non-null session id shows the stored login succeeded during startup; tab 4 must then show
	 * this email's profile.
	 */
	private void assertSignedIn(String email) {
		main = startApp();
		assertNotNull(Api.getSessionId());
		openTab4();
		profileOf(email);
	}

	@Test
	public void storedBasicLogin() {
		store("demo@melbenor.example", "demo1234", 1);
		assertSignedIn("demo@melbenor.example");
	}

	@Test
	public void storedBasicLoginWithAWrongPasswordStartsLoggedOut() {
		store("demo@melbenor.example", "wrong", 1);
		main = startApp();
		assertNull(Api.getSessionId());
		openTab4();
		// Without a session, tab 4 shows the login screen instead of a profile.
		await(LoginFragment.class);
	}

	@Test
	public void storedFacebookLogin() {
		// nanoTime makes the email and the Facebook id differ on every run.
		String email = "sfb" + System.nanoTime() + "@test.example";
		FacebookSdk.setAccount("{\"id\":\"" + System.nanoTime() + "\",\"email\":\"" + email + "\",\"first_name\":\"Ana\"}");
		AccessToken.setCurrentAccessToken(new AccessToken("token", "1"));
		store("", "", 2);
		assertSignedIn(email);
	}

	@Test
	public void storedGooglePlusLogin() {
		String email = "sg" + System.nanoTime() + "@test.example";
		PlusClient.setSignedInAccount(email, new Person("sg" + System.nanoTime(), "Iva K", "Iva", "K"));
		store("", "", 3);
		assertSignedIn(email);
	}

	@Test
	public void storedGooglePlusLoginWithoutAnAccountStartsLoggedOut() {
		store("", "", 3);
		main = startApp();
		assertNull(Api.getSessionId());
	}
}
