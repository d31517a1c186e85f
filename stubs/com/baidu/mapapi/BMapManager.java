// Stand-in for the Baidu map SDK's BMapManager. It holds no key and no key server answers, so
// the key check always refuses: after init it reports permission state 300 to the listener.
package com.baidu.mapapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BMapManager {

	public BMapManager(Context context) {
	}

	public boolean init(final MKGeneralListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onGetPermissionState(300);
			}
		});
		return true;
	}

	public void start() {
	}

	public void stop() {
	}

	public void destroy() {
	}
}
