/*
 * Looks up a place name and index for a coordinate and shows it in a TextView. searchAQI queries a
 * web page on a new thread and stores "location, divider, index" in PreUtils under
 * FData.Key_Address. It then broadcasts FData.Action_Response_Location, and setFog reads that same
 * key back. setFogList takes such a string directly instead. Both display methods split the string
 * on the divider and colour it by ColorUtils bands.
 */
package com.galnonex.app.watchsnow.utils;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.widget.TextView;

import com.galnonex.app.watchsnow.fdata.FData;

import java.io.IOException;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class FogUtils {
	/**
	 * 根据经纬度到 m.pm25.com 查询地址和空气质量检测指数
	 * 
	 * @param latitude
	 * @param longitude
	 * @param context
	 */
	public static final void searchAQI(final double latitude, final double longitude,
			final Context context) {
		// The HTTP fetch blocks, so it runs on its own thread. The method returns before anything
		// is stored, and callers learn of the result only through the broadcast.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = "http://m.pm25.com/location.php?loc="
						+ latitude + "_" + longitude;
				Document doc;
				try {
					doc = Jsoup.connect(url).get();
					if (doc == null) {
						doc = Jsoup.connect(url).get();
					}
					if (doc != null) {
						// Both selections are read as text, so a page without these elements
						// stores empty parts rather than failing. It still broadcasts.
						Elements location = doc.select(".cm_location");
						Elements num = doc.select(".cm_area_big");
						PreUtils.getInstance().setValue(context, FData.Key_Address,
								location.text() + FData.Value_Fog_Divider + num.text());
						Utils.sendBroadcast(context, FData.Action_Response_Location);
					}
				} catch (IOException e) {
					// On a network error nothing is stored and no broadcast is sent, so any
					// earlier stored value stays in place.
					e.printStackTrace();
				}
			}
		}).start();
	}

	public static final void setFog(Context context, TextView tv_fog) {
		String address = PreUtils.getInstance().getValue(context, FData.Key_Address);
		if (TextUtils.isEmpty(address) || !address.contains(FData.Value_Fog_Divider)) {
			tv_fog.setText("GPS没有打开，\n点击手动查询天气质量");
		} else {
			// String.split treats the divider as a regular expression. A place name that itself
			// contains the divider yields more than two parts and shows the fallback text.
			String[] array = address.split(FData.Value_Fog_Divider);
			if (array == null || array.length != 2) {
				tv_fog.setText("GPS没有打开，\n点击手动查询天气质量");
				return;
			}
			try {
				int aqi = 0;
				try {
					// A non-numeric value takes the same fallback as a missing one. Decimals are
					// truncated, so "87.6" becomes 87.
					aqi = (int) Double.parseDouble(array[1]);
				} catch (NumberFormatException e) {
					e.printStackTrace();
					tv_fog.setText("GPS没有打开，\n点击手动查询天气质量");
					return;
				}

				int color = ColorUtils.getColor(aqi);
				// Only Yellow text gets a one-pixel black shadow. Every other band clears it
				// explicitly, because the TextView's paint keeps a shadow set by an earlier call.
				if (color == ColorUtils.Yellow) {
					tv_fog.getPaint().setShadowLayer(1f, 1f, 1f, Color.BLACK);
				} else {
					tv_fog.getPaint().setShadowLayer(0, 0, 0, 0);
				}
				tv_fog.setTextColor(color);
				tv_fog.setText(array[0] + ":" + aqi);
				// Puts the band drawable on the right and none on the other three sides, where 0
				// means no drawable.
				tv_fog.setCompoundDrawablesWithIntrinsicBounds(0, 0,
						ColorUtils.getPollutionPic(aqi), 0);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public static final void setFogList(String address,
			TextView tv_fog) {
		if (TextUtils.isEmpty(address) || !address.contains(FData.Value_Fog_Divider)) {
			tv_fog.setText("未知");
		} else {
			String[] array = address.split(FData.Value_Fog_Divider);
			if (array == null || array.length != 2) {
				tv_fog.setText("未知");
				return;
			}
			try {
				int aqi = 0;
				try {
					// Same truncating parse as setFog. A non-numeric value shows the fallback
					// text.
					aqi = (int) Double.parseDouble(array[1]);
				} catch (NumberFormatException e) {
					e.printStackTrace();
					tv_fog.setText("未知");
					return;
				}

				ColorUtils.Pollution info = ColorUtils.getPollution(aqi);
				if (info.color == ColorUtils.Yellow) {
					tv_fog.getPaint().setShadowLayer(1f, 1f, 1f, Color.BLACK);
				} else {
					tv_fog.getPaint().setShadowLayer(0, 0, 0, 0);
				}
				tv_fog.setTextColor(info.color);
				// For example, a place "X" with index "180" is above 150 and not above 200, so it
				// shows in Red as "X:180----" followed by the fourth band's label.
				tv_fog.setText(array[0]
						+ ":"
						+ aqi
						+ "----"
						+ info.pollution);
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
