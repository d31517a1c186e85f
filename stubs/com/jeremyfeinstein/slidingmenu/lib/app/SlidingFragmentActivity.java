// Stand-in for the SlidingMenu library's SlidingFragmentActivity: the activity's own view is a
// SlidingMenu, so the content, the left menu and the right menu all stand in its view tree.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

public class SlidingFragmentActivity extends FragmentActivity {

	private SlidingMenu menu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		menu = new SlidingMenu(this);
		super.setContentView(menu);
	}

	@Override
	public void setContentView(int layoutResID) {
		getLayoutInflater().inflate(layoutResID, (ViewGroup) menu.getChildAt(2), true);
	}

	/**
	 * If this is never called, the left menu stays empty, whereas the library throws
	 * IllegalStateException after onCreate.
	 */
	public void setBehindContentView(int layoutResID) {
		getLayoutInflater().inflate(layoutResID, (ViewGroup) menu.getChildAt(0), true);
	}

	public SlidingMenu getSlidingMenu() {
		return menu;
	}

	@Override
	public void onBackPressed() {
		if (menu.isMenuShowing()) {
			menu.toggle();
		} else {
			super.onBackPressed();
		}
	}
}
