/*
 * Exercises the main screen's diary lists (plaza, nearby, search, my diaries, collections and
 * local drafts). It seeds diaries through Host helpers or the local DBDao, switches lists from the
 * top menu, and reads the adapter back with shown. Every non-empty page closes with an ad slot,
 * which shown reports as "ad" for a type of -100. pull replays the finger gestures that load more
 * or refresh, and both pull and tapMenu idle afterwards so loading finishes before the list is
 * read.
 */
package com.galnonex.app.watchsnow;

import static com.galnonex.app.watchsnow.Host.row;
import static com.galnonex.app.watchsnow.Host.collect;
import static com.galnonex.app.watchsnow.Host.diary;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.bmob.v3.datatype.BmobGeoPoint;

import com.galnonex.app.fognotes.R;
import com.galnonex.app.watchsnow.db.DBDao;
import com.galnonex.app.watchsnow.entity.Diary;
import com.galnonex.app.watchsnow.entity.User;
import com.galnonex.app.watchsnow.utils.PreUtils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DiaryListsTest extends AppTest {

	@Test
	public void plazaShowsPublicDiariesNewestFirstTenAPageWithPulls() throws Exception {
		User ann = Host.user("ann@x.cn", "123456", "Ann");
		// Twelve public diaries fill a first page of ten and leave two for the next; the private
		// and deleted ones must never appear.
		for (int i = 1; i <= 12; i++) {
			diary(ann, "p" + i, Diary.State_Public, null);
		}
		diary(ann, "private", Diary.State_Private, null);
		diary(ann, "deleted", Diary.State_Delete, null);
		User.logOut(Host.app());
		Activity main = Host.toMain();
		// Slots are counted from the page's end, one after every five diaries, so ten diaries give
		// p12..p8, ad, p7..p3, ad.
		assertEquals(Arrays.asList("p12", "p11", "p10", "p9", "p8", "ad", "p7", "p6", "p5", "p4", "p3", "ad"),
				shown(main));
		// Pulling up at the end appends page two after the first twelve entries, closed by its own
		// slot.
		pull(main, false);
		assertEquals(Arrays.asList("p2", "p1", "ad"), shown(main).subList(12, 15));
		diary(ann, "p13", Diary.State_Public, null);
		// Pulling down rebuilds the list as a single first page headed by the new p13, so page two
		// is dropped.
		pull(main, true);
		assertEquals(Arrays.asList("p13", "p12", "p11", "p10", "p9", "ad", "p8", "p7", "p6", "p5", "p4", "ad"),
				shown(main));
	}

	@Test
	public void nearbyShowsPublicDiariesWithin100KmAndAsksTheServiceForAPlace() throws Exception {
		LocationManager gps = (LocationManager) Host.app().getSystemService(Context.LOCATION_SERVICE);
		// Clearing the last GPS fix makes the main screen start without a place, which the label
		// then reports.
		shadowOf(gps).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
		User ann = Host.user("ann@x.cn", "123456", "Ann");
		// BmobGeoPoint takes longitude first. Tongzhou is about 23 km from the Beijing fix,
		// Tianjin about 115 km and Shanghai over 1000 km, so only Tongzhou is within 100 km.
		diary(ann, "tongzhou", Diary.State_Public, new BmobGeoPoint(116.66, 39.91));
		diary(ann, "tianjin", Diary.State_Public, new BmobGeoPoint(117.2, 39.08));
		diary(ann, "shanghai", Diary.State_Public, new BmobGeoPoint(121.47, 31.23));
		diary(ann, "private", Diary.State_Private, new BmobGeoPoint(116.4, 39.9));
		User.logOut(Host.app());
		Activity main = Host.toMain();
		TextView aqi = (TextView) main.findViewById(R.id.fog_aqi);
		assertEquals("GPS没有打开，\n点击手动查询天气质量", aqi.getText().toString());
		// The fix comes back only after the screen started, so the nearby tap finds no saved
		// place, toasts, and asks the service; the loop waits until the label shows Beijing.
		Host.device(39.9, 116.4);
		tapMenu(main, R.id.l_ta_near_diary);
		assertEquals("没有获取到您的地址，可能是网络或者GPS没有打开哦~", Host.toast());
		for (int wait = 0; wait < 100 && !aqi.getText().toString().startsWith("北京"); wait++) {
			Host.idle(50);
		}
		assertEquals("39.9", PreUtils.getInstance().getValue(main, "key_latitude"));
		// 168 is the AQI the service is expected to report for the Beijing fix.
		assertEquals("北京:168", aqi.getText().toString());
		// Once the place is saved, a downward pull reloads the nearby list.
		pull(main, true);
		assertEquals("附近", title(main));
		// The private diary at the very same point is left out as well.
		assertEquals(Arrays.asList("tongzhou", "ad"), shown(main));
	}

	@Test
	public void searchFindsPublicDiariesByContentAddressNicknameOrTitle() throws Exception {
		User ann = Host.user("ann@x.cn", "123456", "Ann");
		diary(ann, "去长城", Diary.State_Public, null);
		// The four public matches each match in a different field: content, title, address and the
		// creator's nickname.
		Diary byTitle = diary(ann, "by title", Diary.State_Public, null);
		byTitle.setTitle("长城游");
		byTitle.update(Host.app());
		Diary byAddress = diary(ann, "by address", Diary.State_Public, null);
		byAddress.setAddress("八达岭长城____120");
		byAddress.update(Host.app());
		diary(Host.user("bob@x.cn", "123456", "长城哥"), "by nickname", Diary.State_Public, null);
		diary(ann, "长城 private", Diary.State_Private, null);
		diary(ann, "故宫", Diary.State_Public, null);
		User.logOut(Host.app());
		Activity main = Host.toMain();
		tapMenu(main, R.id.l_ta_search_diary);
		assertEquals(View.VISIBLE, main.findViewById(R.id.search_container).getVisibility());
		assertEquals(0, shown(main).size());
		main.findViewById(R.id.search_action).performClick();
		assertEquals("请输入搜索关键词，谢谢~", Host.toast());
		// With no keyword the pull ends at once instead of loading, so the list must not still be
		// refreshing.
		pull(main, true); // with no keyword, the pull ends at once
		assertFalse(((PullToRefreshListView) main.findViewById(R.id.pull_refresh_list)).isRefreshing());
		((EditText) main.findViewById(R.id.search_key)).setText("长城");
		main.findViewById(R.id.search_action).performClick();
		Host.idle(200);
		// Newest first, so the last-created match, "by nickname", leads; the private match and
		// "故宫" are left out.
		assertEquals(Arrays.asList("by nickname", "by address", "by title", "去长城", "ad"), shown(main));
		((EditText) main.findViewById(R.id.search_key)).setText("黄山");
		main.findViewById(R.id.search_action).performClick();
		Host.idle(200);
		// An empty result shows no ad slot either.
		assertEquals(0, shown(main).size());
	}

	@Test
	public void myDiariesAfterLoginShowMineNotDeleted() throws Exception {
		User bob = Host.user("bob@x.cn", "123456", "Bob");
		diary(bob, "bob's", Diary.State_Public, null);
		User ann = Host.user("ann@x.cn", "123456", "Ann");
		diary(ann, "mine public", Diary.State_Public, null);
		diary(ann, "mine private", Diary.State_Private, null);
		diary(ann, "mine deleted", Diary.State_Delete, null);
		User.logOut(Host.app());
		Activity main = Host.toMain();
		// While logged out, "my diaries" opens the login screen first; after logging in as Ann the
		// list shows her diaries.
		tapMenu(main, R.id.l_my_diary);
		Activity login = Host.next();
		((EditText) login.findViewById(R.id.user_email_input)).setText("ann@x.cn");
		((EditText) login.findViewById(R.id.user_password_input)).setText("123456");
		login.findViewById(R.id.action).performClick();
		Host.idle(200);
		Host.result(main, login);
		assertEquals("我的日记", title(main));
		// The owner sees her private diary too, but not the deleted one or Bob's.
		assertEquals(Arrays.asList("mine private", "mine public", "ad"), shown(main));
	}

	@Test
	public void myCollectionsShowTheDiariesICollected() throws Exception {
		User bob = Host.user("bob@x.cn", "123456", "Bob");
		Diary kept = diary(bob, "kept", Diary.State_Public, null);
		Diary gone = diary(bob, "gone", Diary.State_Delete, null);
		Diary other = diary(bob, "bob's own", Diary.State_Public, null);
		// Bob's own collection must stay out of Ann's list, and her collected but deleted diary is
		// dropped as well.
		collect(bob.getObjectId(), other);
		User ann = Host.user("ann@x.cn", "123456", "Ann");
		collect(ann.getObjectId(), kept);
		collect(ann.getObjectId(), gone);
		Activity main = Host.toMain();
		tapMenu(main, R.id.l_my_collection);
		assertEquals("我的收藏", title(main));
		assertEquals(Arrays.asList("kept", "ad"), shown(main));
		// A row in the collections list marks its diary as already collected.
		assertEquals("已收藏", ((TextView) row(main, 0).findViewById(R.id.d_collect)).getText().toString());
	}

	@Test
	public void draftsListTheLocalDiariesAndATapOpensTheWriter() throws Exception {
		User bob = Host.user("bob@x.cn", "123456", "Bob");
		// Drafts are stored only in the local database and filtered by creator, so Bob's draft
		// does not appear for Ann.
		draft(bob, "bob's draft");
		User ann = Host.user("ann@x.cn", "123456", "Ann");
		draft(ann, "first draft");
		draft(ann, "second draft");
		Activity main = Host.toMain();
		tapMenu(main, R.id.l_my_un_upload);
		assertEquals("未上传", title(main));
		assertEquals(Arrays.asList("second draft", "first draft", "ad"), shown(main));
		ListView list = list(main);
		// performItemClick takes the adapter position, which counts header views, so the second
		// draft row is at headers + 1.
		int position = list.getHeaderViewsCount() + 1;
		list.performItemClick(row(main, 1), position, position);
		Activity writer = Host.next();
		assertTrue(writer instanceof WriteDiaryActivity);
		assertEquals("first draft", ((TextView) writer.findViewById(R.id.notes_write_content)).getText().toString());
	}

	@Test
	public void adSlotsCloseEachPageAndSplitItInFives() throws Exception {
		User ann = Host.user("ann@x.cn", "123456", "Ann");
		for (int i = 1; i <= 3; i++) {
			// Three diaries make one short page closed by a single slot.
			diary(ann, "p" + i, Diary.State_Public, null);
		}
		for (int i = 1; i <= 12; i++) {
			draft(ann, "d" + i);
		}
		Activity main = Host.toMain();
		assertEquals(Arrays.asList("p3", "p2", "p1", "ad"), shown(main));
		tapMenu(main, R.id.l_my_un_upload);
		// The slots are counted from the end of the page: 12 diaries give 2, 5 and 5.
		assertEquals(Arrays.asList("d12", "d11", "ad", "d10", "d9", "d8", "d7", "d6", "ad",
				"d5", "d4", "d3", "d2", "d1", "ad"), shown(main));
	}

	/**
	 * Writes the diary only through DBDao, the source of the drafts list, without touching the
	 * backend.
	 */
	private static void draft(User creator, String content) {
		Diary d = new Diary();
		d.setCreator(creator);
		d.setContent(content);
		d.setState(Diary.State_Public);
		d.setClientTime(System.currentTimeMillis());
		DBDao.getInstance(Host.app()).insertDiary(d, Host.app());
	}

	private static void tapMenu(Activity main, int item) throws Exception {
		// The menu gets 50 ms to open before the item is tapped, and 400 ms afterwards lets the
		// chosen list load.
		main.findViewById(R.id.top_menu).performClick();
		Host.idle(50);
		main.findViewById(item).performClick();
		Host.idle(400);
	}

	private static String title(Activity main) {
		return ((TextView) main.findViewById(R.id.top_title)).getText().toString();
	}

	private static ListView list(Activity main) {
		return ((PullToRefreshListView) main.findViewById(R.id.pull_refresh_list)).getRefreshableView();
	}

	/** The list as shown: each row's content, "ad" for an ad slot. */
	private static List<String> shown(Activity main) {
		// The list wraps its adapter in a HeaderViewListAdapter; the loop skips headers and
		// footers so only diaries and ad slots are read.
		HeaderViewListAdapter rows = (HeaderViewListAdapter) list(main).getAdapter();
		List<String> shown = new ArrayList<String>();
		for (int i = rows.getHeadersCount(); i < rows.getCount() - rows.getFootersCount(); i++) {
			Diary d = (Diary) rows.getItem(i);
			shown.add(d.getType() == -100 ? "ad" : d.getContent());
		}
		return shown;
	}

	/** The user's finger pulling the list down at its top, or up at its end, and letting go. */
	private static void pull(Activity main, boolean down) throws Exception {
		PullToRefreshListView view = (PullToRefreshListView) main.findViewById(R.id.pull_refresh_list);
		ListView list = view.getRefreshableView();
		// Down selects the top; up selects the second-to-last position so the list's end, just
		// before the footer, is in view.
		list.setSelection(down ? 0 : list.getCount() - 2);
		Host.idle(100);
		// The gesture starts in the middle of the view and travels 20, 40 and then 300 pixels in
		// the pull's direction, 20 ms per step.
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f, way = down ? 1 : -1;
		float[] path = {y, y + 20 * way, y + 40 * way, y + 300 * way};
		long t = SystemClock.uptimeMillis();
		// One step more than the path: step 0 presses, steps 1–3 move, and the last step lifts at
		// the final point, hence the clamped index.
		for (int i = 0; i <= path.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i < path.length ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
			MotionEvent e = MotionEvent.obtain(t, t + i * 20, action, x, path[Math.min(i, path.length - 1)], 0);
			view.dispatchTouchEvent(e);
			// Each obtained event goes back to the pool once it has been dispatched.
			e.recycle();
		}
		Host.idle(300);
	}
}
