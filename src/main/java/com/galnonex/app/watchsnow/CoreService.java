/*
 * Runs in the background to find the device's location with the Baidu location client. It stores
 * each fix's latitude and longitude in preferences and passes them to FogUtils.searchAQI. onCreate
 * takes the map engine from DApplication and sets up a search object whose MySearch listener
 * stores address results and announces them with a broadcast. A receiver registered in onCreate
 * turns each Action_Request_Location broadcast into a handler message, which restarts the location
 * client or retries setup if setup failed. onDestroy stops the client and unregisters the
 * receiver.
 */
package com.galnonex.app.watchsnow;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKGeocoderAddressComponent;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.galnonex.app.watchsnow.fdata.FData;
import com.galnonex.app.watchsnow.utils.FogUtils;
import com.galnonex.app.watchsnow.utils.PreUtils;
import com.galnonex.app.watchsnow.utils.Utils;

public class CoreService extends Service {
	/**
	 * Message code the receiver posts to the handler for a location request.
	 */
	private static final int Code_Request_Location = 1;
	private LocationClient mLocClient;
	private MKSearch search = null;
	/**
	 * Counts failed address results; only the handler, initLocation and onGetAddrResult read or
	 * change it.
	 */
	private int searchFailCount = 0;
	private BMapManager mBMapManager = null;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	/**
	 * Builds the search object and location client only when DApplication yields a map engine.
	 * Otherwise it toasts and leaves search and mLocClient null, which lets a later location
	 * request try again.
	 */
	private void initBaiduMap(){
		mBMapManager = ((DApplication) this
				.getApplication()).getBMapManager();
		if (mBMapManager != null) {
			search = new MKSearch();
			Log.i("MTAG", " MKSearch init ,  mBMapManager : " + mBMapManager);
			// Search results arrive on MySearch, which acts only on address results.
			search.init(mBMapManager, new MySearch());
			initLocation();
		} else {
			Toast.makeText(this, "地图初始化失败", Toast.LENGTH_SHORT).show();

		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		initBaiduMap();
		register();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The client is null when setup failed, so it is stopped only when it exists.
		if (mLocClient != null)
			mLocClient.stop();
		unregister();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			// The filter already limits the action; the check also guards against a null intent.
			if (intent != null && FData.Action_Request_Location.equals(intent.getAction())) {
				// Hands the work to the handler, which runs on the main thread's looper because
				// the service's fields are set up there.
				handler.sendEmptyMessage(Code_Request_Location);
			}
		}
	};

	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Code_Request_Location:
				// Retries setup if it failed at creation (setup starts the new client); else
				// restarts the one location client. Resets the failure counter.
				if (mLocClient == null)
					initBaiduMap();
				else
					mLocClient.start();
				searchFailCount = 0;
				break;
			}
		}
	};

	/**
	 * Creates a new location client each time it is called, attaches a fresh listener, turns on
	 * GPS, applies the options and starts it.
	 */
	private void initLocation() {
		MyLocationListenner myListener = new MyLocationListenner();
		mLocClient = new LocationClient(this.getApplication());
		mLocClient.registerLocationListener(myListener);
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		option.setScanSpan(500);
		mLocClient.setLocOption(option);
		mLocClient.start();
		searchFailCount = 0;
	}

	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				Log.i("MTAG", " src poiont : " + location);
				// Converts degrees to integer microdegrees, e.g. latitude 39.9 becomes 39900000;
				// the point is only logged.
				GeoPoint point = new GeoPoint(
						(int) (location.getLatitude() * 1E6),
						(int) (location.getLongitude() * 1E6));
				Log.i("MTAG", "poiont : " + point.getLatitudeE6() + " - "
						+ point.getLongitudeE6());
				// Stored as decimal strings, so readers must parse them back to numbers.
				PreUtils.getInstance().setValue(getApplication(),
							FData.Key_Latitude,String.valueOf(location.getLatitude()));
				PreUtils.getInstance().setValue(getApplication(),
							FData.Key_Longitude,String.valueOf(location.getLongitude()));
				
				// Air-quality lookup with the raw degree values just stored.
				FogUtils.searchAQI(location.getLatitude(),location.getLongitude(),getApplication());
			}
		}

		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	private void register() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(FData.Action_Request_Location);
		// Paired with unregister in onDestroy; both run once per service lifetime.
		registerReceiver(receiver, filter);
	}

	private void unregister() {
		unregisterReceiver(receiver);
	}

	class MySearch implements MKSearchListener {
			@Override
			public void onGetPoiDetailSearchResult(int arg0, int arg1) {
			
			}
			
			@Override
			public void onGetPoiResult(MKPoiResult result, int type, int error) {
			
			}
			
			@Override
			public void onGetDrivingRouteResult(MKDrivingRouteResult result,
						int error) {
			
			}
			@Override
			public void onGetTransitRouteResult(MKTransitRouteResult result,
						int error) {
			
			}
			@Override
			public void onGetAddrResult(MKAddrInfo mai, int error) {
				Log.i("MTAG", "MKAddrInfo : " + mai);
				// Error 0 with a non-null result counts as a successful address lookup; anything
				// else is counted as a failure.
				if (error == 0 && mai != null) {
					MKGeocoderAddressComponent addressInfo = mai.addressComponents;
					if (addressInfo != null) {
						// Joins city, district, street and street number with the divider, e.g.
						// city D district D street D number, where D is Value_Position_Divider.
						String info = addressInfo.city + FData.Value_Position_Divider
								+ addressInfo.district + FData.Value_Position_Divider
								+ addressInfo.street + FData.Value_Position_Divider
								+ addressInfo.streetNumber;
						PreUtils.getInstance().setValue(getApplication(), FData.Key_Address,
								info);
						// Tells listeners the stored address has changed, so they can read
						// Key_Address.
						Utils.sendBroadcast(getApplication(), 
								FData.Action_Response_Location);
						Log.i("MTAG", "address info : " + info);
					}
				} else {
					// searchFailCount is not reset on success, so it counts failures since the last
					// reset. On the fifth failure the client stops, and the counter then reads 1.
					if (searchFailCount > 3) {
						searchFailCount = 0;
						if (mLocClient != null) {
							mLocClient.stop();
						}
					}
					searchFailCount ++;
				}
			}
			@Override
			public void onGetWalkingRouteResult(MKWalkingRouteResult result,
						int error) {
			
			}
			@Override
			public void onGetBusDetailResult(MKBusLineResult result, int error) {
			
			}
			@Override
			public void onGetSuggestionResult(MKSuggestionResult res, int error) {
			}
			
	
			@Override
			public void onGetShareUrlResult(MKShareUrlResult arg0, int arg1,
						int arg2) {
			}
		}

}
