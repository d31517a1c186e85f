/*
 * Checks how the device's place and air quality are saved and shown. A background service stores
 * latitude, longitude and an address string "city____aqi" in preferences, and FogUtils and
 * ColorUtils turn that string into the menu label, its color, paint shadow and band icon. The
 * fallback test writes such strings straight into preferences through the fog helper and reads the
 * label back.
 */
package com.galnonex.app.watchsnow;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.TextView;

import com.galnonex.app.fognotes.R;
import com.galnonex.app.watchsnow.utils.ColorUtils;
import com.galnonex.app.watchsnow.utils.FogUtils;
import com.galnonex.app.watchsnow.utils.PreUtils;
import com.galnonex.app.watchsnow.utils.Utils;

import org.junit.Test;

public class AirQualityTest extends AppTest {

	@Test
	public void theServiceSavesThePlaceAndItsAirQualityForTheMenu() throws Exception {
		// Moves the fix to Chengdu before the main screen starts, so the saved coordinates are
		// these rather than the Beijing fix from the base class.
		Host.device(30.57, 104.07);
		Activity main = Host.toMain();
		assertEquals("30.57", saved("key_latitude"));
		assertEquals("104.07", saved("key_longitude"));
		// City and AQI are joined by four underscores and shown as "city:aqi"; 135 falls in the
		// 101–150 band, hence orange and the k_3 icon.
		assertEquals("成都____135", saved("key_address"));
		TextView label = (TextView) main.findViewById(R.id.fog_aqi);
		assertEquals("成都:135", label.getText().toString());
		assertEquals(ColorUtils.Orange, label.getCurrentTextColor());
		// Index 2 of getCompoundDrawables is the right-hand drawable of the label.
		assertEquals(R.drawable.k_3_qing, shadowOf(label.getCompoundDrawables()[2]).getCreatedFromResId());

		// Asked again, the service looks the place up once.
		final int[] answers = {0};
		// Counts every response to the location request broadcast sent below.
		Host.app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				answers[0]++;
			}
		}, new IntentFilter("com.galnonex.app.hisdiary.RESPONSE_LOCATION"));
		Utils.sendBroadcast(Host.app(), "com.galnonex.app.hisdiary.REQUEST_LOCATION");
		// Polls up to 100 times, 100 ms apart, for the first answer, then waits a further second
		// so a second, unwanted answer would also be counted.
		for (int i = 0; i < 100 && answers[0] == 0; i++) {
			Host.idle(100);
		}
		Host.idle(1000);
		assertEquals(1, answers[0]);
	}

	@Test
	public void bandsChangeJustAfterEachUpperEdge() {
		// Both edges of all six bands are checked, so a value such as 50 or 51 on the wrong side
		// of a boundary fails with its number in the message.
		int[] lowest = {0, 51, 101, 151, 201, 301};
		int[] highest = {50, 100, 150, 200, 300, 500};
		int[] colors = {ColorUtils.Green, ColorUtils.Yellow, ColorUtils.Orange, ColorUtils.Red, ColorUtils.Purple,
				ColorUtils.Brown};
		String[] names = {"优", "良", "轻度污染", "中度污染", "重度污染", "严重污染"};
		int[] icons = {R.drawable.k_1_you, R.drawable.k_2_liang, R.drawable.k_3_qing, R.drawable.k_4_zhong,
				R.drawable.k_5_zhongdu, R.drawable.k_6_yan};
		for (int band = 0; band < 6; band++) {
			for (int aqi : new int[] {lowest[band], highest[band]}) {
				assertEquals("aqi " + aqi, colors[band], ColorUtils.getColor(aqi));
				assertEquals("aqi " + aqi, colors[band], ColorUtils.getPollution(aqi).color);
				assertEquals("aqi " + aqi, names[band], ColorUtils.getPollution(aqi).pollution);
				assertEquals("aqi " + aqi, icons[band], ColorUtils.getPollutionPic(aqi));
			}
		}
	}

	@Test
	public void theSavedPlaceAndAqiAreReadWithFallbacks() {
		TextView label = new TextView(Host.app());
		String noGps = "GPS没有打开，\n点击手动查询天气质量";
		// A null value, a non-number AQI "--", a string with no separator and an empty AQI all
		// fall back to the GPS message.
		assertEquals(noGps, fog(label, null));
		assertEquals(noGps, fog(label, "北京____--"));
		assertEquals(noGps, fog(label, "北京"));
		// A decimal AQI is cut, not rounded: 87.6 shows as 87 and lands in the yellow 51–100 band.
		assertEquals("上海:87", fog(label, "上海____87.6"));
		assertEquals(ColorUtils.Yellow, label.getCurrentTextColor());
		// The paint gets a black shadow for the 87 reading, and the 168 reading clears it to 0.
		assertEquals(0xff000000, shadowOf(label.getPaint()).getShadowColor());
		assertEquals(noGps, fog(label, "北京____"));
		assertEquals("北京:168", fog(label, "北京____168"));
		assertEquals(0, shadowOf(label.getPaint()).getShadowColor());
		// setFogList falls back to its own text for the same bad inputs that send setFog to the
		// GPS message.
		FogUtils.setFogList("北京", label);
		assertEquals("未知", label.getText().toString());
		FogUtils.setFogList("北京____--", label);
		assertEquals("未知", label.getText().toString());
	}

	private static String saved(String key) {
		return PreUtils.getInstance().getValue(Host.app(), key);
	}

	private static String fog(TextView label, String saved) {
		PreUtils.getInstance().setValue(Host.app(), "key_address", saved);
		FogUtils.setFog(Host.app(), label);
		return label.getText().toString();
	}
}
