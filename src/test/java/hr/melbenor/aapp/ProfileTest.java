/*
 * Tests the account tab through AccountTest helpers: opening tab 4, registering or logging in,
 * typing, clicking and waiting for alerts or fragments. One test covers profile edits with save
 * and revert, the empty reservations screen and logout; one reads the demo user's reservation and
 * purchase pages through page(); one walks the password-change checks in the order the screen
 * applies them. Some steps also check what survives recreateMain or a back press.
 */
package hr.melbenor.aapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.aphidmobile.flip.FlipViewController;

import hr.melbenor.aapp.fragments.ChangePasswordFragment;
import hr.melbenor.aapp.fragments.CouponInfoFragment;
import hr.melbenor.aapp.fragments.LoginFragment;
import hr.melbenor.aapp.fragments.MyReservationsFragment;
import hr.melbenor.aapp.fragments.MyReservationsNoItemsFragment;
import hr.melbenor.aapp.fragments.PaymentInfoFragment;
import hr.melbenor.aapp.model.ReservedOrPurchasedOrder;
import hr.melbenor.aapp.network.Api;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

/** Jobs 10 to 12: the profile, the user's reservations and purchases, the password change. */
public class ProfileTest extends AccountTest {

	private void assertEditMode(boolean edit) {
		// Edit mode shows the edit buttons, and the reservations, password and logout controls
		// take the opposite visibility.
		assertEquals(edit ? View.VISIBLE : View.GONE, view(R.id.container_edit_buttons).getVisibility());
		for (int id : new int[] { R.id.container_moje_rezervacije, R.id.container_lozinka, R.id.btn_logout })
			assertEquals(edit ? View.GONE : View.VISIBLE, view(id).getVisibility());
	}

	@Test
	public void editSaveRevertNoReservationsAndLogout() {
		openTab4();
		String email = register("abcd");
		assertEditMode(false);
		type(R.id.txt_grad, "Čakovec");
		// Typing into the city field is enough to switch into edit mode.
		assertEditMode(true);
		click(R.id.btn_save);
		// Saving without a first and last name is refused with an alert.
		expectAlert(R.string.please_enter_name_and_surname);
		type(R.id.txt_ime, "Ana");
		type(R.id.txt_prezime, "Horvat");
		click(R.id.btn_save);
		assertEditMode(false);

		openTab4();
		profileOf(email);
		assertEquals("Čakovec", text(R.id.txt_grad));
		type(R.id.txt_grad, "Split");
		click(R.id.btn_revert);
		// Revert restores the saved "Čakovec" rather than the typed "Split".
		waitUntil(() -> "Čakovec".equals(text(R.id.txt_grad)));
		assertEditMode(false);

		click(R.id.btn_moje_rezervacije);
		await(MyReservationsNoItemsFragment.class);
		assertEquals(main.getString(R.string.ne_postoje_rezervacije), text(R.id.text_warning_label));
		// The empty-reservations screen stays after the activity is recreated.
		recreateMain();
		await(MyReservationsNoItemsFragment.class);
		assertEquals(main.getString(R.string.ne_postoje_rezervacije), text(R.id.text_warning_label));
		main.onBackPressed();
		profileOf(email);

		click(R.id.btn_logout);
		await(LoginFragment.class);
		// Logout clears the session id, sets login type 0 and empties the stored basic-auth user
		// and password.
		assertNull(Api.getSessionId());
		assertLoginType(0);
		assertEquals("", pref("BasicAuthUser"));
		assertEquals("", pref("BasicAuthPass"));
	}

	/** The shown page of the orders list, after checking its valid-until date. */
	private View page() {
		FlipViewController flip = (FlipViewController) ((ViewGroup) await(MyReservationsFragment.class).getView()).getChildAt(0);
		// The account has exactly one order of the listed kind, so the selected view is its only
		// page.
		assertEquals(1, flip.getAdapter().getCount());
		View page = flip.getSelectedView();
		ReservedOrPurchasedOrder order = (ReservedOrPurchasedOrder) flip.getAdapter().getItem(0);
		// couponExpirationDatetime is a string in seconds, multiplied by 1000 for Date; "86400" is
		// one day after the epoch and formats as 02.01.1970. in UTC, trailing dot included.
		String until = new SimpleDateFormat("dd.MM.yyyy.").format(new Date(Long.parseLong(order.couponExpirationDatetime) * 1000));
		assertEquals(until, text(page, R.id.txt_vrijedi_do));
		return page;
	}

	@Test
	public void reservationWithCouponsAndPaymentInfoThenPurchase() {
		openTab4();
		login("demo@melbenor.example", "demo1234");
		profileOf("demo@melbenor.example");

		click(R.id.btn_moje_rezervacije);
		View page = page();
		assertEquals("Masaža cijelog tijela", text(page, R.id.txt_offer_title));
		assertEquals("199.00kn", text(page, R.id.txt_cijena));
		// The total is 2 × 199 = 398; the pattern accepts a dot or comma and any number of zeros,
		// since the decimal format depends on locale.
		assertTrue(text(page, R.id.txt_ukupno).matches("398[.,]0*kn"));
		// A reservation shows btn_potvrde and hides btn_potvrde2; a purchase does the reverse.
		assertEquals(View.GONE, page.findViewById(R.id.btn_potvrde2).getVisibility());
		page.findViewById(R.id.btn_potvrde).performClick();
		CouponInfoFragment coupons = await(CouponInfoFragment.class);
		// Two coupons, one for each unit in the 398 total.
		assertEquals(2, coupons.getListAdapter().getCount());
		View row = coupons.getListAdapter().getView(1, null, coupons.getListView());
		assertEquals("MB-1001-2", text(row, R.id.txt_coupon_code));
		assertEquals("Demo Korisnik", text(row, R.id.txt_name));

		main.onBackPressed();
		// page() runs again because the list fragment is shown anew after back.
		page().findViewById(R.id.btn_podaci_za_placanje).performClick();
		PaymentInfoFragment payment = await(PaymentInfoFragment.class);
		String html = shadowOf((WebView) payment.getView().findViewById(R.id.paymentInfoWebView)).getLastLoadDataWithBaseURL().data;
		// The payment page's HTML is read from the data given to loadDataWithBaseURL; the html
		// string is the failure message.
		assertTrue(html, html.contains("<b>398 kn</b>") && html.contains("<b>1001-"));

		main.onBackPressed();
		// Two backs leave payment info and then the order list, back to the profile.
		main.onBackPressed();
		profileOf("demo@melbenor.example");
		click(R.id.btn_moje_kupovine);
		page = page();
		assertEquals("Degustacijski meni u Kaptol kuhinji", text(page, R.id.txt_offer_title));
		assertEquals("549.00kn", text(page, R.id.txt_ukupno));
		assertEquals(View.VISIBLE, page.findViewById(R.id.btn_potvrde2).getVisibility());
		assertEquals(View.GONE, page.findViewById(R.id.btn_potvrde).getVisibility());
		// A purchase offers no payment info.
		assertEquals(View.GONE, page.findViewById(R.id.btn_podaci_za_placanje).getVisibility());

		// The purchase's coupons stay after the screen is recreated.
		page.findViewById(R.id.btn_potvrde2).performClick();
		int count = await(CouponInfoFragment.class).getListAdapter().getCount();
		recreateMain();
		assertEquals(count, await(CouponInfoFragment.class).getListAdapter().getCount());
	}

	@Test
	public void changePasswordChecksThenChangesAndTheNewOneLogsIn() {
		openTab4();
		String email = register("abcd");
		click(R.id.btn_lozinka);
		await(ChangePasswordFragment.class);
		// The checks fire in order: empty old password, empty new password, new password under 4
		// characters, mismatch; only then does the server reject the old password with its own
		// text.
		click(R.id.btn_change);
		expectAlert(R.string.molim_unesite_staru_lozinku);
		type(R.id.txt_old_password, "wrong");
		click(R.id.btn_change);
		expectAlert(R.string.molim_unesite_novu_lozinku);
		type(R.id.txt_new_password, "xyz");
		click(R.id.btn_change);
		expectAlert(R.string.nova_lozinka_treba_imati_najmanje_4_znaka);
		type(R.id.txt_new_password, "wxyz");
		type(R.id.txt_new_password2, "wxyq");
		click(R.id.btn_change);
		expectAlert(R.string.lozinke_se_ne_podudaraju);
		type(R.id.txt_new_password2, "wxyz");
		click(R.id.btn_change);
		expectAlert("Stara lozinka nije ispravna");
		type(R.id.txt_old_password, "abcd");
		click(R.id.btn_change);
		expectAlert(R.string.lozinka_je_uspjesno_promijenjena);
		profileOf(email);
		// On success the stored basic-auth password is updated to the new one.
		assertEquals("wxyz", pref("BasicAuthPass"));

		click(R.id.btn_logout);
		await(LoginFragment.class);
		// Logging in again with the new password proves the server accepted the change.
		login(email, "wxyz");
		profileOf(email);
	}
}
