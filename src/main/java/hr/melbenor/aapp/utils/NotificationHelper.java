/*
 * Posts notifications under one fixed id, so each new one replaces the last, and handles what
 * follows them. A tap opens the given activity with an offer-load flag, on top of that activity's
 * parent stack. loadOffersPushedThroughNotification asks the API for the offers tied to this
 * device's push registration and shows them in a flip fragment.
 */
package hr.melbenor.aapp.utils;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;

import com.google.android.gcm.GCMRegistrar;

import hr.melbenor.aapp.MelbeNorConstant;
import hr.melbenor.aapp.activities.MainActivity;
import hr.melbenor.aapp.fragments.OfferFlipFragment;
import hr.melbenor.aapp.model.ActiveOffers;
import hr.melbenor.aapp.network.Api;

public class NotificationHelper {
		private Context m_Context;
		private NotificationManager notifManager;

		public NotificationHelper(Context context) {
			m_Context = context;
			notifManager = (NotificationManager)
	        context.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		public void showNotification(String title, String description, int resourceIcon, Class<?> activateClass) {
			
	    	NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(m_Context);
	        mBuilder.setContentTitle(title);
	        mBuilder.setContentText(description);
	        mBuilder.setSmallIcon(resourceIcon);
	        // Every default flag: sound, vibration and lights.
	        mBuilder.setDefaults(NotificationCompat.DEFAULT_ALL);
	        // The notification is removed when it is tapped.
	        mBuilder.setAutoCancel(true);
	        
	        Intent resultIntent = new Intent(m_Context, activateClass);
	        resultIntent.putExtra(MelbeNorConstant.EXTRA_NOTIFICATTION_OFFER_LOAD, true);

	        TaskStackBuilder stackBuilder = TaskStackBuilder.create(m_Context);
	        // Back navigation from the opened activity goes through its declared parents.
	        stackBuilder.addParentStack(activateClass);
	        stackBuilder.addNextIntent(resultIntent);

	        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its
	        // extras on each call.
	        PendingIntent resultPendingIntent =
	            stackBuilder.getPendingIntent(
	                0,
	                PendingIntent.FLAG_UPDATE_CURRENT
	            );
	        mBuilder.setContentIntent(resultPendingIntent);
	        
	        notifManager.notify(MelbeNorConstant.NOTIFICATION_ID, mBuilder.build());
	    }
	    
	    public static void clearNotification(Context context, int notificationId) {
	    	NotificationManager notifManager =(NotificationManager)
	    	        context.getSystemService(Context.NOTIFICATION_SERVICE);
	    	notifManager.cancel(notificationId);
	    }
	    
	    public static void loadOffersPushedThroughNotification(final MainActivity activity) {
	    	// Empty when the device is not registered for push messages; then no request is made
	    	// and nothing is shown.
	    	String deviceId = GCMRegistrar.getRegistrationId(activity);
	    	Api.ApiCallCompletedListener<ActiveOffers> listener = new Api.ApiCallCompletedListener<ActiveOffers>() {
				@Override
				public void onApiCallCompleted(ActiveOffers result) {
					// Runs when the API call completes and adds the returned offers, in a new flip
					// fragment, to the given activity.
					OfferFlipFragment flip = new OfferFlipFragment();

	    	    	flip.setContext(activity);
    	    		flip.setOffers(result.getOffers());
	    	    	activity.addFragment(flip);
			    	
				}

				}; 
	    	if(!TextUtils.isEmpty(deviceId)) {
				
		    		Api api = new Api(activity);
		    		api.getNotificationOffers(listener, deviceId);
				
	    	}
	    }
}
