/*
 * Exercises the main screen reached through Host.toMain. It covers the title and the two side
 * menus, the exit dialog and the stop of CoreService, and the single broadcast receiver across
 * restarts. It also covers the left-menu figures, their reload when the network comes back, and
 * the roll-back when a login-first item is cancelled. Backend rows and local drafts are made
 * before the screen opens, so the figures it loads are known.
 */
package com.galnonex.app.watchsnow;

import static com.galnonex.app.watchsnow.Host.collect;
import static com.galnonex.app.watchsnow.Host.diary;
import static com.galnonex.app.watchsnow.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.TextView;

import com.galnonex.app.fognotes.R;
import com.galnonex.app.watchsnow.db.DBDao;
import com.galnonex.app.watchsnow.entity.Diary;
import com.galnonex.app.watchsnow.entity.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

public class MainScreenTest extends AppTest {

	@Test
	public void mainScreenOpensMyDiariesHasTwoMenusAndAsksBeforeExit() throws Exception {
		Host.user("ann@x.cn", "123456", "Ann");
		Activity main = Host.toMain();
		assertEquals("我的日记", text(main, R.id.top_title));
		assertTrue(main.findViewById(R.id.l_my_diary).isSelected());
		View left = main.findViewById(R.id.l_my_diary), right = main.findViewById(R.id.r_my_info);
		// Both menus start hidden; the top buttons open them one at a time, and back closes the
		// open one before it does anything else.
		assertFalse(left.isShown() || right.isShown());
		main.findViewById(R.id.top_menu).performClick();
		assertTrue(left.isShown() && !right.isShown());
		main.onBackPressed();
		assertFalse(left.isShown());
		main.findViewById(R.id.top_setting).performClick();
		assertTrue(right.isShown() && !left.isShown());
		main.onBackPressed();
		assertFalse(right.isShown());

		// Back with no menu open asks first: dialog_right closes the dialog and keeps the
		// activity, and dialog_left finishes it.
		main.onBackPressed();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("确定退出？", ((TextView) ask.findViewById(R.id.title)).getText().toString());
		ask.findViewById(R.id.dialog_right).performClick();
		assertFalse(ask.isShowing() || main.isFinishing());
		main.onBackPressed();
		assertTrue(ask.isShowing());
		ask.findViewById(R.id.dialog_left).performClick();
		assertTrue(main.isFinishing());
		// Finishing the screen stops CoreService, seen as the next stopped-service intent.
		Intent stopped = shadowOf(Host.app()).getNextStoppedService();
		assertEquals(CoreService.class.getName(), stopped.getComponent().getClassName());
	}

	@Test
	public void theMainScreenListensOnceHoweverOftenItComesBack() throws Exception {
		// Built directly rather than through Host, so no launch path runs and no services are
		// created.
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		for (int i = 0; i < 2; i++) {
			// Two full rounds from pause to resume; the count below expects one registered
			// receiver, not one per start.
			screen.pause().stop().restart().start().resume();
		}
		int listening = 0;
		for (ShadowApplication.Wrapper w : shadowOf(Host.app()).getRegisteredReceivers()) {
			// A receiver counts when its class is nested in MainActivity.
			listening += w.getBroadcastReceiver().getClass().getEnclosingClass() == MainActivity.class ? 1 : 0;
		}
		assertEquals(1, listening);
	}

	@Test
	public void leftMenuCountsMyDiariesCollectionsAndDrafts() throws Exception {
		User bob = Host.user("bob@x.cn", "123456", "Bob");
		Diary bobs = diary(bob, null, Diary.State_Public, null);
		Diary bobsGone = diary(bob, null, Diary.State_Delete, null);
		User ann = Host.user("ann@x.cn", "123456", "Ann");
		// The expected figures leave deleted diaries out: the public and private diaries of the
		// signed-in user give 2, and of the two collected diaries only the public one gives 1.
		diary(ann, null, Diary.State_Public, null);
		diary(ann, null, Diary.State_Private, null);
		diary(ann, null, Diary.State_Delete, null);
		collect(ann.getObjectId(), bobs);
		collect(ann.getObjectId(), bobsGone);
		for (int i = 0; i < 3; i++) {
			// Three local drafts that never reach the backend make the third figure, 3.
			Diary draft = new Diary();
			draft.setCreator(ann);
			DBDao.getInstance(Host.app()).insertDiary(draft, Host.app());
		}
		Activity main = Host.toMain();
		assertEquals("2", text(main, R.id.l_my_diary_num));
		assertEquals("1", text(main, R.id.l_my_collection_num));
		assertEquals("3", text(main, R.id.l_my_un_upload_num));
		assertEquals("北京:168", text(main, R.id.fog_aqi));
	}

	@Test
	public void aNetworkChangeReloadsTheMenuFigures() throws Exception {
		User ann = Host.user("ann@x.cn", "123456", "Ann");
		diary(ann, null, Diary.State_Public, null);
		Activity main = Host.toMain();
		assertEquals("1", text(main, R.id.l_my_diary_num));
		// With no collections the figure is hidden rather than shown as 0.
		assertEquals(View.GONE, main.findViewById(R.id.l_my_collection_num).getVisibility());
		ConnectivityManager net = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = net.getActiveNetworkInfo();
		// With no active network, the broadcast must not reload anything, so the diary figure
		// stays 1 though a second diary now exists.
		shadowOf(net).setActiveNetworkInfo(null);
		// Meanwhile Ann writes and collects on another phone.
		collect(ann.getObjectId(), diary(ann, null, Diary.State_Public, null));
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.idle(100);
		assertEquals("1", text(main, R.id.l_my_diary_num));
		// Restoring the network and broadcasting again reloads both figures, and the collection
		// figure becomes visible.
		shadowOf(net).setActiveNetworkInfo(wifi);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		Host.idle(100);
		assertEquals("2", text(main, R.id.l_my_diary_num));
		assertEquals("1", text(main, R.id.l_my_collection_num));
		assertEquals(View.VISIBLE, main.findViewById(R.id.l_my_collection_num).getVisibility());
	}

	@Test
	public void loginFirstItemsGoToLoginAndRollBackWhenItIsCancelled() throws Exception {
		// No user is signed up, so each of these items opens LoginActivity.
		Activity main = Host.toMain();
		for (int item : new int[] {R.id.l_my_diary, R.id.l_my_collection, R.id.l_my_un_upload}) {
			main.findViewById(R.id.top_menu).performClick();
			main.findViewById(item).performClick();
			Host.idle(100);
			Activity login = Host.next();
			assertTrue(login instanceof LoginActivity);
			// top_menu cancels the login screen; once its result is handed back, main falls back
			// to the l_ta_pazza_diary item and its title, and the tapped item is deselected.
			login.findViewById(R.id.top_menu).performClick();
			Host.result(main, login);
			assertEquals("广场", text(main, R.id.top_title));
			assertTrue(main.findViewById(R.id.l_ta_pazza_diary).isSelected());
			assertFalse(main.findViewById(item).isSelected());
		}
	}
}
