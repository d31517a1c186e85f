// Stand-in for the Baidu location SDK's LocationClient: start() hands on to Android's own
// LocationManager and gives the listeners its last known fix (GPS, else network) on the main
// thread; with no fix it gives nothing.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

	private final Context context;
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();

	public LocationClient(Context context) {
		this.context = context;
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
	}

	public void start() {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location fix = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (fix == null) {
			fix = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (fix == null) {
			return;
		}
		// The degrees pass through unconverted from Android's fix, whatever setCoorType asked for,
		// while Baidu's client converts them to the requested coordinate type.
		final BDLocation location = new BDLocation(fix.getLatitude(), fix.getLongitude());
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (BDLocationListener listener : listeners) {
					listener.onReceiveLocation(location);
				}
			}
		});
	}

	public void stop() {
	}
}
