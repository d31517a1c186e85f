/*
 * Classifies the active network as NoNetwork, Wifi, Mobile or Unknown. The three boolean helpers
 * each call getNetTypeInfo afresh, so every answer reflects connectivity at the moment of the
 * call.
 */
package com.galnonex.app.watchsnow.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * tools class to access network information
 * 
 */
public class NetTypeUtils {

	public static final int NoNetwork = -1;
	public static final int Wifi = 1;
	public static final int Mobile = 2;
	public static final int Unknown = 3;

	public static int getNetTypeInfo(Context context) {
		int netType = Wifi;

		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null result, meaning no active network, is treated like an unavailable one, and both
		// give NoNetwork.
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		if (networkInfo == null || !networkInfo.isAvailable()) {
			netType = NoNetwork;
		} else {
			int nType = networkInfo.getType();
			if (nType == ConnectivityManager.TYPE_MOBILE) {
				netType = Mobile;
			} else if (nType == ConnectivityManager.TYPE_WIFI) {
				netType = Wifi;
			} else {
				// Any other transport counts as Unknown, which hasNetWork still reports as
				// connected while isMobile and isWifi both return false.
				netType = Unknown;
			}
		}
		return netType;
	}

	/**
	 * isHasInternet.
	 */
	public static boolean hasNetWork(Context context) {
		if (getNetTypeInfo(context) != NoNetwork) {
			return true;
		}
		return false;
	}

	/**
	 * isMobileConnected.
	 */
	public static boolean isMobile(Context context) {
		if (getNetTypeInfo(context) == Mobile) {
			return true;
		}
		return false;
	}

	/**
	 * isWifiConnected.
	 */
	public static boolean isWifi(Context context) {
		if (getNetTypeInfo(context) == Wifi) {
			return true;
		}
		return false;
	}

}
