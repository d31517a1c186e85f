/*
 * Checks both start paths of WelcomeActivity. On the first launch, a four-page guide shows an
 * enter button only on its last page, and that button opens MainActivity with the square title and
 * the local air quality. On a later launch, the splash moves on to MainActivity by itself after a
 * delay. Each path leaves one EnterPhone row.
 */
package com.galnonex.app.watchsnow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import com.galnonex.app.fognotes.R;
import com.galnonex.app.watchsnow.entity.EnterPhone;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class StartTest extends AppTest {

	@Test
	public void firstLaunchShowsTheGuideThenTheMainScreen() throws Exception {
		Activity welcome = Host.launch();
		Host.idle(200);
		assertEquals(View.VISIBLE, welcome.findViewById(R.id.wa4).getVisibility());
		ViewPager guide = (ViewPager) welcome.findViewById(R.id.welcome_page);
		assertEquals(4, guide.getAdapter().getCount());
		View enter = welcome.findViewById(R.id.enter);
		guide.setCurrentItem(1);
		guide.setCurrentItem(2);
		assertEquals(View.GONE, enter.getVisibility());
		guide.setCurrentItem(3);
		assertEquals(View.VISIBLE, enter.getVisibility());
		// Paging through the guide starts nothing; only the enter tap moves on.
		assertNull(shadowOf(Host.app()).peekNextStartedActivity());
		enter.performClick();
		Activity main = Host.next();
		// Polls up to 100 times, idling 100 ms each, until the air-quality text contains a colon,
		// as in 北京:168.
		for (int i = 0; i < 100 && !Host.text(main, R.id.fog_aqi).contains(":"); i++) {
			Host.idle(100);
		}
		assertTrue(main instanceof MainActivity);
		assertEquals("广场", ((TextView) main.findViewById(R.id.top_title)).getText().toString());
		assertEquals("北京:168", ((TextView) main.findViewById(R.id.fog_aqi)).getText().toString());
		// The imei field is matched against the text "null", not against a null value.
		assertEquals(1, Host.count(EnterPhone.class, "imei", "null"));
	}

	@Test
	public void laterLaunchGoesToTheMainScreenByItselfAfterTheSplash() throws Exception {
		// Reaching the main screen once first makes the launch built below a later one.
		Host.toMain();
		Activity welcome = Robolectric.buildActivity(WelcomeActivity.class, Host.app().getPackageManager()
				.getLaunchIntentForPackage(Host.app().getPackageName())).setup().get();
		assertEquals(View.GONE, welcome.findViewById(R.id.wa1).getVisibility());
		Thread.sleep(300);
		// The splash must not move on within 1000 ms of looper time but must within 1600 ms, so
		// the delay lies between the two.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertNull(shadowOf(Host.app()).peekNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(Host.next() instanceof MainActivity);
		assertEquals(1, Host.count(EnterPhone.class, null, null));
	}
}
