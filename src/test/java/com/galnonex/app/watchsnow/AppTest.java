/*
 * Calls Bmob.reset and fixes the device at 39.9, 116.4 before every test in the subclasses.
 */
package com.galnonex.app.watchsnow;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.bmob.v3.Bmob;

/** Each test starts on a new backend, on a device with a location fix in Beijing. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Before
	public void newDevice() throws Exception {
		Bmob.reset();
		Host.device(39.9, 116.4);
	}
}
