// Stand-in for the Baidu search SDK's MKSearch (the geocoder). No geocoding service is reached:
// geocode answers, on the main thread, an address made of the query itself.
package com.baidu.mapapi.search;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;

public class MKSearch {

	private MKSearchListener listener;

	public void init(BMapManager manager, MKSearchListener listener) {
		this.listener = listener;
	}

	public void geocode(String city, String address) {
		final MKAddrInfo info = new MKAddrInfo();
		info.addressComponents = new MKGeocoderAddressComponent();
		info.addressComponents.city = city;
		info.addressComponents.district = "";
		info.addressComponents.street = address;
		info.addressComponents.streetNumber = "";
		// The answer always reports error 0 and leaves district and streetNumber empty, while
		// Baidu's geocoder fills them from its service.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onGetAddrResult(info, 0);
			}
		});
	}
}
