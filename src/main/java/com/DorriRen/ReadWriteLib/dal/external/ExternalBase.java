package com.DorriRen.ReadWriteLib.dal.external;

import android.content.Context;
import android.os.Environment;

/**
 * Common part of the external storage backends: the context and the storage state checks.
 */
public class ExternalBase {
	private Context mContext;

	public ExternalBase(Context context) {
		mContext = context;
	}

	public Context getContext() {
		return mContext;
	}

	public boolean isExternalStorageAvailable() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	public boolean isExternalStorageWriteable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
