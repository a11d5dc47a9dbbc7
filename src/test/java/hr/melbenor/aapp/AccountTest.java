/*
 * Holds helpers for the account tests on tab 4. The helpers keep one MainActivity in a field and
 * reach views through whichever fragment currently fills the main container. Each step that
 * changes the screen waits through waitUntil for the expected fragment or text, so tests can chain
 * open, await, type and click without their own polling. The static readers go through the
 * library's Storage to the shared preferences.
 */
package hr.melbenor.aapp;

import static org.junit.Assert.assertEquals;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.DorriRen.ReadWriteLib.control.Storage;
import com.DorriRen.ReadWriteLib.enums.StorageTypeEnum;

import hr.melbenor.aapp.activities.MainActivity;
import hr.melbenor.aapp.fragments.RegisterFragment;
import hr.melbenor.aapp.fragments.UserInfoFragment;

import org.robolectric.RuntimeEnvironment;

/** Account screens (tab 4): helpers that drive them through their views. */
public abstract class AccountTest extends AppTest {
	/**
	 * Started lazily by openTab4 when still null and replaced by recreateMain; subclasses use it
	 * between helper calls.
	 */
	protected MainActivity main;

	protected void openTab4() {
		if (main == null)
			main = startApp();
		main.findViewById(R.id.tab4View).performClick();
		// Waits until the tab's fragment is in the container and resumed, since the switch takes
		// looper turns.
		waitUntil(() -> current(main) != null && current(main).isResumed());
	}

	protected <T extends Fragment> T await(Class<T> cls) {
		// Fails through waitUntil's timeout if a resumed fragment of that class never appears.
		waitUntil(() -> cls.isInstance(current(main)) && current(main).isResumed());
		return cls.cast(current(main));
	}

	/** Recreates the main screen as the system does after a rotation. */
	protected void recreateMain() {
		main = mainController.recreate().get();
		// An always-true condition still idles the looper once, running the work the recreation
		// posted.
		waitUntil(() -> true);
	}

	protected View view(int id) {
		// Ids are looked up in the current fragment's view, so these helpers act on whatever
		// screen is shown now.
		return current(main).getView().findViewById(id);
	}

	protected String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	protected void type(int id, String s) {
		((TextView) view(id)).setText(s);
	}

	protected void click(int id) {
		view(id).performClick();
	}

	protected void expectAlert(String message) {
		waitUntil(() -> message.equals(alertMessage()));
	}

	protected void expectAlert(int resId) {
		expectAlert(main.getString(resId));
	}

	/** Waits for the profile screen to show the user's e-mail from the server. */
	protected UserInfoFragment profileOf(String email) {
		UserInfoFragment f = await(UserInfoFragment.class);
		waitUntil(() -> email.equals(text(R.id.txt_email)));
		return f;
	}

	protected static String pref(String key) {
		return Storage.getValue(key, StorageTypeEnum.SHARED_PREFERENCES, RuntimeEnvironment.getApplication(), String.class);
	}

	protected static int loginType() {
		// The stored Integer is unboxed to the int that assertLoginType compares.
		return Storage.getValue("LoginType", StorageTypeEnum.SHARED_PREFERENCES, RuntimeEnvironment.getApplication(), Integer.class);
	}

	protected void login(String email, String password) {
		type(R.id.txt_register_email, email);
		type(R.id.txt_register_password, password);
		click(R.id.btn_login);
	}

	/** Registers a new user from the login screen and waits for its profile; returns the e-mail. */
	protected String register(String password) {
		// The nanosecond clock makes every e-mail distinct, so repeated runs against the same
		// server do not collide.
		String email = "u" + System.nanoTime() + "@test.example";
		// The register button on the login screen opens the form; on the form the same id submits
		// it, in fillRegister.
		click(R.id.btn_register);
		await(RegisterFragment.class);
		fillRegister(email, password, password);
		profileOf(email);
		return email;
	}

	/**
	 * Takes two passwords so that a test can enter a confirmation that does not match.
	 */
	protected void fillRegister(String email, String password, String password2) {
		type(R.id.txt_register_email, email);
		type(R.id.txt_register_password, password);
		type(R.id.txt_register_password2, password2);
		click(R.id.btn_register);
	}

	protected void assertLoginType(int type) {
		assertEquals(type, loginType());
	}
}
