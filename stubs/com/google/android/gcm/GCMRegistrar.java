/* Stand-in for the GCM client library's GCMRegistrar (not served): keeps the registration id and
 * the "registered on server" flag in the app's shared preferences "gcm-stand-in". register() hands
 * the device a new id and, as GCM would, delivers it (posted on the main looper) to the app's own
 * <package>.GCMIntentService; deliverMessage() delivers a pushed message the same way. */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public final class GCMRegistrar {

	private static final String PREFS = "gcm-stand-in";
	private static final String KEY_REG_ID = "regId";
	private static final String KEY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	public static void checkDevice(Context context) {
		if (Build.VERSION.SDK_INT < 8) {
			throw new UnsupportedOperationException("GCM needs API level 8, device has " + Build.VERSION.SDK_INT);
		}
	}

	/** Throws IllegalStateException unless the manifest declares <package>.permission.C2D_MESSAGE. */
	public static void checkManifest(Context context) {
		String permission = context.getPackageName() + ".permission.C2D_MESSAGE";
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_PERMISSIONS);
			if (info.permissions != null) {
				for (PermissionInfo declared : info.permissions) {
					if (permission.equals(declared.name)) {
						return;
					}
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Package not found: " + context.getPackageName(), e);
		}
		throw new IllegalStateException("Application does not define permission " + permission);
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString(KEY_REG_ID, "");
	}

	public static void register(Context context, String... senderIds) {
		final String regId = "gcm-" + UUID.randomUUID();
		prefs(context).edit().putString(KEY_REG_ID, regId).putBoolean(KEY_ON_SERVER, false).commit();

		final Context appContext = context.getApplicationContext();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(GCMBaseIntentService.ACTION_REGISTRATION);
				intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, regId);
				deliver(appContext, intent);
			}
		});
	}

	public static boolean isRegisteredOnServer(Context context) {
		return prefs(context).getBoolean(KEY_ON_SERVER, false);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		prefs(context).edit().putBoolean(KEY_ON_SERVER, flag).commit();
	}

	/** Run/test hook: a push with these extras arrives; the app's GCMIntentService.onMessage runs now, on this thread. */
	public static void deliverMessage(Context context, Bundle extras) {
		Intent intent = new Intent(GCMBaseIntentService.ACTION_RECEIVE);
		if (extras != null) {
			intent.putExtras(extras);
		}
		deliver(context, intent);
	}

	private static void deliver(Context context, Intent intent) {
		String className = context.getPackageName() + ".GCMIntentService";
		intent.setClassName(context.getPackageName(), className);
		GCMBaseIntentService service;
		try {
			service = (GCMBaseIntentService) Class.forName(className).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("Cannot create " + className, e);
		}
		service.attach(context);
		service.dispatch(intent);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
