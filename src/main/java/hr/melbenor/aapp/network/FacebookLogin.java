/*
 * Checks whether the package com.facebook.katana is installed with a version code of at least
 * 40477. A missing package or any other lookup failure is logged and gives false.
 */
package hr.melbenor.aapp.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public class FacebookLogin {

	public static boolean isFacebookAppCorrectVersion(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(
					"com.facebook.katana", PackageManager.GET_SIGNATURES);
			if (info.versionCode >= 40477)
			{
				Log.i("isFacebookAppCorrectVersion",
						"Facebook app version is prior to 1.9.8.");
				return true;
			}
		} catch (Exception ex) {
			Log.i("isFacebookAppCorrectVersion", ex.getMessage());
		}

		return false;

	}

}
