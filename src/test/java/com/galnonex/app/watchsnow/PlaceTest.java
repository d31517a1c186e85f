/*
 * Checks the two place pickers. One is the map page opened from the aqi label, whose confirm looks
 * up the map centre and returns an address and coordinates. The other is the search page opened
 * from the diary writer, which returns a geocoded city and street and refuses an empty city.
 */
package com.galnonex.app.watchsnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.galnonex.app.fognotes.R;

import org.junit.Test;

import java.util.ArrayList;

public class PlaceTest extends AppTest {

	@Test
	public void theAqiLabelOpensTheMapAndConfirmLooksUpTheMapCentre() throws Exception {
		Activity main = Host.toMain();
		TextView label = (TextView) main.findViewById(R.id.fog_aqi);
		label.performClick();
		Activity page = Host.next();
		assertTrue(page instanceof ReLocationPage);
		MapView map = (MapView) page.findViewById(R.id.bmapView);
		// The map holds its centre in microdegrees, so the E6 values are scaled by 1e-6 and
		// compared within 1e-5.
		assertEquals(39.9, map.getMapCenter().getLatitudeE6() * 1e-6, 1e-5);
		assertEquals(116.4, map.getMapCenter().getLongitudeE6() * 1e-6, 1e-5);
		// The user drags the map to Shanghai.
		map.getController().setCenter(new GeoPoint(31230400, 121473700));
		page.findViewById(R.id.top_setting).performClick();
		// The lookup does not finish at once, so this polls up to 100 times at 100 ms until the
		// page finishes.
		for (int i = 0; i < 100 && !page.isFinishing(); i++) {
			Host.idle(100);
		}
		assertTrue(page.isFinishing());
		Intent result = shadowOf(page).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
		// The address extra joins place and value with "____", and the label shows the same pair
		// joined by a colon.
		assertEquals("上海____86", result.getStringExtra("address"));
		assertEquals(31.2304, result.getDoubleExtra("latitude", 0), 1e-5);
		assertEquals(121.4737, result.getDoubleExtra("longitude", 0), 1e-5);
		assertEquals("上海:86", label.getText().toString());
	}

	@Test
	public void theWriterGetsTheGeocodedCityAndStreetAndAnEmptyCityIsRefused() throws Exception {
		Host.user("amy@fog.cn", "pw", "amy");
		Activity main = Host.toMain();
		ArrayList<View> found = new ArrayList<View>();
		// The text "写日记" may match more than one view, so only the ones shown on screen are
		// tapped.
		main.getWindow().getDecorView().findViewsWithText(found, "写日记", View.FIND_VIEWS_WITH_TEXT);
		for (View v : found) {
			if (v.isShown()) {
				v.performClick();
			}
		}
		Activity writer = Host.next();
		assertTrue(writer instanceof WriteDiaryActivity);
		writer.findViewById(R.id.reLocationMySelf).performClick();
		Activity page = Host.next();
		page.findViewById(R.id.search_action).performClick();
		Host.idle(100);
		// With the city empty, the search only shows a toast and the page stays open.
		assertEquals("必须输入城市名哦~", Host.toast());
		assertFalse(page.isFinishing());
		((TextView) page.findViewById(R.id.search_city)).setText("上海");
		((TextView) page.findViewById(R.id.search_street)).setText("南京路");
		page.findViewById(R.id.search_action).performClick();
		Host.idle(100);
		assertTrue(page.isFinishing());
		Intent result = shadowOf(page).getResultIntent();
		// The address extra joins city and street with dots; the coordinates asserted next are the
		// same values as the map's starting centre in the test above.
		assertEquals("上海..南京路.", result.getStringExtra("address"));
		assertEquals(39.9, result.getDoubleExtra("latitude", 0), 1e-5);
		assertEquals(116.4, result.getDoubleExtra("longitude", 0), 1e-5);
	}
}
