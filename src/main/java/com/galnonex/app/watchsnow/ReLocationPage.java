/*
 * Lets the user choose a location on a Baidu map, either by panning or by geocoding a typed city
 * and street, and returns an address with coordinates as the activity result. The map starts
 * centred on the latitude and longitude saved in preferences. The confirm button sends the map
 * centre to FogUtils.searchAQI, and a later Action_Response_Location broadcast makes the handler
 * return the saved address with the centre coordinates. A geocode success in MySearch returns the
 * composed address with the same centre coordinates. Map lifecycle calls are forwarded to the
 * MapView, and the broadcast receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.galnonex.app.watchsnow;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.MKMapViewListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapView;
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
import com.galnonex.app.fognotes.R;
import com.galnonex.app.hisdiary.views.MyDialog;
import com.galnonex.app.watchsnow.fdata.FData;
import com.galnonex.app.watchsnow.utils.FogUtils;
import com.galnonex.app.watchsnow.utils.PreUtils;
import com.galnonex.app.watchsnow.utils.Utils;

public class ReLocationPage extends Activity{
	private TextView back;
	private TextView title;
	private TextView saveGPS;
	private View progress;
	private EditText searchCity;
	private EditText searchStreet;
	private View searchAction;
	private MapView mMapView = null;
	private MapController mMapController = null;
	/**
	 * The manager belongs to the application object; this screen only starts it and hands it to
	 * the search and the map listener.
	 */
	public BMapManager mBMapManager = null;
	
	MKSearch search = null;
	/**
	 * Message code the receiver posts so the result is built inside the handler.
	 */
	protected static final int L_Action_Response_Location = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_relocation);
		back = (TextView) findViewById(R.id.top_menu);
		back.setCompoundDrawablesWithIntrinsicBounds(
				R.drawable.arrow_right, 0, R.drawable.title_logo_normal, 0);
		findViewById(R.id.top_write).setVisibility(View.GONE);
		title = (TextView) findViewById(R.id.top_title);
		title.setText("手动查询空气质量");
		
		searchCity = (EditText) findViewById(R.id.search_city);
		searchStreet = (EditText) findViewById(R.id.search_street);
		
		saveGPS = (TextView) findViewById(R.id.top_setting);
		saveGPS.setText("确定");
		saveGPS.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ys_action_bar_sure, 0);
		saveGPS.setVisibility(View.VISIBLE);
		
		progress = findViewById(R.id.sm_progressbar);
		progress.setVisibility(View.INVISIBLE);
		
		mBMapManager = ((DApplication)getApplication()).getBMapManager();
		// The manager is started before MKSearch is bound to it and before the map listener is
		// registered.
		mBMapManager.start();

		search = new MKSearch();
		search.init(mBMapManager, new MySearch());
		// 地图初始化
		mMapView = (MapView) findViewById(R.id.bmapView);
		mMapController = mMapView.getController();

		String la = PreUtils.getInstance().getValue(getApplicationContext(), FData.Key_Latitude);
		String lo = PreUtils.getInstance().getValue(getApplicationContext(), FData.Key_Longitude);
		if(!TextUtils.isEmpty(la) && !TextUtils.isEmpty(lo)){
			double latitude = Double.parseDouble(la);
			double longitude = Double.parseDouble(lo);
			// 地图移动到目标位置
			GeoPoint gp = new GeoPoint((int) (latitude * 1e6),
					(int) (longitude * 1e6));
			mMapController.setCenter(gp);
		}
		mMapController.enableClick(true);
		mMapController.setZoom(19);
		
		// Every callback is empty; the listener is only registered with the manager.
		mMapView.regMapViewListener(mBMapManager, new MKMapViewListener() {
			
			@Override
			public void onMapMoveFinish() {
				
			}
			
			@Override
			public void onMapLoadFinish() {
			}
			
			@Override
			public void onMapAnimationFinish() {
				
			}
			
			@Override
			public void onGetCurrentMap(Bitmap arg0) {
				
			}
			
			@Override
			public void onClickMapPoi(MapPoi arg0) {
			}
		});
		
		saveGPS.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button stays disabled until an outcome arrives. It is re-enabled here when
				// the centre is null, or in onGetAddrResult on failure; a successful flow closes
				// the screen.
				progress.setVisibility(View.VISIBLE);
				saveGPS.setEnabled(false);

				final GeoPoint gp  = mMapView.getMapCenter();
				if(gp != null) {
					// E6 values are converted back to degrees. The reply comes back as the
					// Action_Response_Location broadcast handled by receiver.
					FogUtils.searchAQI(gp.getLatitudeE6() * 1e-6, gp.getLongitudeE6() * 1e-6, getApplication());
				}else {
					progress.setVisibility(View.INVISIBLE);
					saveGPS.setEnabled(true);
					Utils.showMsg(getApplication(), "地图中心点坐标获取失败");
				}
			}
		});
		
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		register();
	}
	
	/**
	 * 搜索地点
	 * @param v
	 */
	public void searchAction(View v){
		// Only the search button is handled. A city is required, and the street may be left empty.
		switch (v.getId()) {
		case R.id.search_action:
			if(TextUtils.isEmpty(searchCity.getText())) {
				Utils.showMsg(getApplicationContext(), "必须输入城市名哦~");
				return;
			}
			// The lookup runs asynchronously, and its result arrives in MySearch.onGetAddrResult.
			search.geocode(searchCity.getText().toString(), searchStreet.getText().toString());
			break;

		default:
			break;
		}
	}

	private void register() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(FData.Action_Response_Location);
		// Registered for the activity's whole life and paired with unregister in onDestroy.
		registerReceiver(receiver, filter);
	}

	private void unregister() {
		unregisterReceiver(receiver);
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent data) {
			if (FData.Action_Response_Location.equals(data.getAction())) {
				// The actual result handling is done in the handler rather than in the receiver.
				handler.sendEmptyMessage(L_Action_Response_Location);
			}
		}
	};
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case L_Action_Response_Location:
				Intent data = new Intent();
				// The address is read from preferences, while the coordinates are the map centre
				// at the moment the message is handled, not necessarily the point the search used.
				data.putExtra("address", PreUtils.getInstance().getValue(
						ReLocationPage.this.getApplication(),
								FData.Key_Address));
				data.putExtra("latitude",mMapView.getMapCenter().getLatitudeE6()*1E-6);
				data.putExtra("longitude", mMapView.getMapCenter().getLongitudeE6()*1E-6);
				setResult(RESULT_OK, data);
				finish();
				break;
			default:
				break;
			}
		}
	};
	
	private void askAndCheckGPSIsOpen() {
		if (!Utils.isOPen(getApplicationContext())) {
			new MyDialog(
					ReLocationPage.this,
					"GPS没有打开，不打开GPS不能完成定位哦，需要打开吗?",
							"退出","打开").setLeftAction(
					new OnClickListener() {
						@Override
						public void onClick(View v) {
							finish();
						}
					}).setRightAction(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Utils.openGPS(getApplicationContext());
						}
					});
		}
	}
	
	@Override
	protected void onPause() {
		// The MapView needs the activity's pause and resume forwarded to it.
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// The map is destroyed and the receiver removed before super.onDestroy, which ends the
		// broadcast registration begun in onCreate.
		mMapView.destroy();
		unregister();
		super.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mMapView.onRestoreInstanceState(savedInstanceState);
	}
	class MySearch implements MKSearchListener{

		@Override
		public void onGetAddrResult(MKAddrInfo mai, int iError) {
			Log.i("MTAG", "MKAddrInfo : " + mai);
			// A nonzero error code and a null result both count as failure, told once below.
			if (iError == 0 && mai != null) {
				MKGeocoderAddressComponent addressInfo = mai.addressComponents;
				if(addressInfo != null) {
					// The parts are joined with dots, for example city, district, street and
					// number give "City.District.Street.12"; a null part appears as "null".
					String info = addressInfo.city + "." +addressInfo.district + "." + addressInfo.street + "." + addressInfo.streetNumber;
					//将地址和坐标作为结果返回
					Intent data = new Intent();
					data.putExtra("address",info);
					// The returned coordinates are the current map centre, not the geocoded point.
					data.putExtra("latitude",mMapView.getMapCenter().getLatitudeE6()*1E-6);
					data.putExtra("longitude", mMapView.getMapCenter().getLongitudeE6()*1E-6);
					setResult(RESULT_OK, data);
					finish();
					Log.i("MTAG", "address info : " + info);
					return;
				}
			}
			// Any failure restores the confirm button and hides the progress view so the user can
			// try again.
			saveGPS.setEnabled(true);
			progress.setVisibility(View.INVISIBLE);
			Utils.showMsg(getApplicationContext(), "I'am So Sorry!!获取失败了....");
		}


		/**
		 * The remaining search callbacks are no-ops, since this screen only issues geocode
		 * requests.
		 */
		@Override
		public void onGetBusDetailResult(MKBusLineResult res, int error) {
			
		}

		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error) {
			
		}

		@Override
		public void onGetPoiDetailSearchResult(int type, int error) {
			
		}

		@Override
		public void onGetPoiResult(MKPoiResult res, int type, int error) {
			
		}

		@Override
		public void onGetSuggestionResult(MKSuggestionResult res, int error) {
			
		}

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult res, int error) {
			
		}

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error) {
			
		}

		@Override
		public void onGetShareUrlResult(MKShareUrlResult result, int type,
				int error) {
			
		}
	}
	@Override
	public void finish() {
		// Only delegates to the platform; results set earlier with setResult are delivered when
		// the activity closes.
		super.finish();
	}
}
