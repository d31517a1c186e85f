// Stand-in for Tencent MTA stats' StatService. Plain: nothing is recorded or sent.
package com.tencent.stat;

import android.content.Context;

public class StatService {

	public static void startStatService(Context context, String appKey, String version) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}
}
