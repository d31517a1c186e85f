/*
 * Stores and reads string values in one private SharedPreferences file through a single lazily
 * created instance. Other utilities share state through its keys.
 */
package com.galnonex.app.watchsnow.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreUtils {

	private final static String filename = "my_pref_file";

	public String getValue(Context mContext, String key) {
		SharedPreferences pref = mContext.getSharedPreferences(filename,
				Context.MODE_PRIVATE);
		// Returns null for a key that was never written.
		return pref.getString(key, null);
	}

	public void setValue(Context mContext, String key, String value) {
		SharedPreferences pref = mContext.getSharedPreferences(filename,
				Context.MODE_PRIVATE);
		// commit writes synchronously and blocks the caller until the file is saved.
		pref.edit().putString(key, value).commit();
	}

	private PreUtils() {
	}

	public static PreUtils getInstance() {
		return Holder.utils;
	}

	/**
	 * Holder is initialised on the first getInstance call, which creates the instance exactly
	 * once.
	 */
	private static class Holder {
		static PreUtils utils = new PreUtils();
	}
}
