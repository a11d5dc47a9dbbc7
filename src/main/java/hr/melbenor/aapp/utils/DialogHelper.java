/*
 * Builds and shows alert dialogs on the given context: plain info messages, the owner's contact
 * with a dial button, and a pushed offer with a button that opens its details. Each dialog is
 * shown at once and none is returned.
 */
package hr.melbenor.aapp.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import hr.melbenor.aapp.MelbeNorApplication;
import hr.melbenor.aapp.MelbeNorConstant;
import hr.melbenor.aapp.R;
import hr.melbenor.aapp.activities.OfferDetailActivity;
import hr.melbenor.aapp.model.Configuration;

public class DialogHelper {

	public static void showInfoMessage(Context context, int titleId, int messageId) {
		showInfoMessage(context, context.getString(titleId), context.getString(messageId));
	}

	/**
	 * A title and a message with an OK button that only closes the dialog.
	 */
	public static void showInfoMessage(Context context, String title, String message) {
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.ok, null)
				.show();
	}

	public static void showNetworkRequiredMessage(Context context) {
		showInfoMessage(context, R.string.empty, R.string.internet_required);
	}

	/**
	 * The owner's contact from the loaded configuration; the call button dials its phone.
	 */
	public static void ShowContactDialog(final Context context) {
		// Requires the application object to be MelbeNorApplication with _configuration already
		// loaded. A null configuration throws NullPointerException on the next line.
		final Configuration config = ((MelbeNorApplication) context.getApplicationContext())._configuration;
		// Puts the name, the address, the postal number with the city, the phone and the email on
		// separate lines. A null field prints as the text null.
		String message = config.getOwnerName() + "\n" + config.getOwnerAddress() + "\n" + config.getOwnerPostalNumber() + " "
				+ config.getOwnerCity() + "\n" + config.getOwnerPhone() + "\n" + config.getOwnerEmail();
		new AlertDialog.Builder(context)
				.setTitle(R.string.kontakt)
				.setMessage(message)
				.setPositiveButton(R.string.nazovi, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// ACTION_DIAL only opens the dialer with the number filled in; the user
						// still starts the call.
						context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + config.getOwnerPhone())));
					}
				})
				.setNegativeButton(R.string.ok, null)
				.show();
	}

	/**
	 * The pushed offer's message; its button opens that offer's details.
	 */
	public static void showPunudaDanaNotification(final Context context, String message, final int offerId) {
		new AlertDialog.Builder(context)
				.setTitle(R.string.app_name)
				.setMessage(message)
				.setPositiveButton(R.string.pogledaj_ponudu, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent offerDetail = new Intent(context, OfferDetailActivity.class);
						// Passes offerId under EXTRA_OFFER_ID, the same key that GCMIntentService
						// broadcasts it with.
						offerDetail.putExtra(MelbeNorConstant.EXTRA_OFFER_ID, offerId);
						context.startActivity(offerDetail);
					}
				})
				.setNegativeButton(R.string.ok, null)
				.show();
	}
}
