/*
 * Checks the leaderboard and the personal page against users and diaries made on the backend. The
 * board lists users by points, highest first, and a tap opens that user's page. The page shows the
 * user's header and only public diaries, newest first, and finishes with a toast when no uid is
 * given.
 */
package com.galnonex.app.watchsnow;

import static com.galnonex.app.watchsnow.Host.diary;
import static com.galnonex.app.watchsnow.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.galnonex.app.fognotes.R;
import com.galnonex.app.watchsnow.entity.Diary;
import com.galnonex.app.watchsnow.entity.User;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PeopleTest extends AppTest {

	@Test
	public void theLeaderboardListsUsersByPointsAndATapOpensTheirPage() throws Exception {
		user("low@fog.cn", "low", 30);
		user("top@fog.cn", "top", 520);
		user("mid@fog.cn", "mid", 120);
		// The sign-ups leave the last user logged in; logging out opens the board without a user.
		User.logOut(Host.app());
		Activity main = Host.toMain();
		main.findViewById(R.id.l_ta_sort_diary).performClick();
		Host.idle(100);
		Activity sort = Host.next();
		assertTrue(sort instanceof UserSortActivity);
		ListView list = (ListView) sort.findViewById(android.R.id.list);
		ListAdapter rows = list.getAdapter();
		int first = list.getHeaderViewsCount();
		// Only the rows between the header and footer views are users, so three users make three
		// rows.
		assertEquals(first + 3 + list.getFooterViewsCount(), rows.getCount());
		View top = rows.getView(first, null, list);
		assertEquals("top", text(top, R.id.u_nickname));
		assertEquals("积分:520", text(top, R.id.u_score));
		assertEquals("mid", text(rows.getView(first + 1, null, list), R.id.u_nickname));
		assertEquals("low", text(rows.getView(first + 2, null, list), R.id.u_nickname));
		// Position and id are both passed as the adapter position of the top row.
		list.performItemClick(top, first, first);
		Activity page = Host.next();
		assertTrue(page instanceof PersonalActivity);
		assertEquals("top", text(page.getWindow().getDecorView(), R.id.top_title));
	}

	@Test
	public void thePersonalPageShowsTheUsersHeaderAndPublicDiaries() throws Exception {
		User amy = user("amy@fog.cn", "amy", 60);
		diary(amy, "雾很大", Diary.State_Public, null);
		diary(amy, "只给自己看", Diary.State_Private, null);
		diary(amy, "蓝天", Diary.State_Public, null);
		diary(user("bob@fog.cn", "bob", 0), "别人的", Diary.State_Public, null);
		Intent intent = new Intent(Host.app(), PersonalActivity.class).putExtra("uid", amy.getObjectId());
		Activity page = Robolectric.buildActivity(PersonalActivity.class, intent).setup().get();
		Host.idle(200);
		View screen = page.getWindow().getDecorView();
		assertEquals("amy", text(screen, R.id.top_title));
		// The header joins the score with the grade and grade name set by the user helper below;
		// 60 points is grade 2.
		assertEquals("积分:60    等级:2/雾中行者", text(screen, R.id.my_sexy_score_grade));
		ListView list = (ListView) page.findViewById(android.R.id.list);
		ListAdapter rows = list.getAdapter();
		int first = list.getHeaderViewsCount();
		assertEquals(first + 3 + list.getFooterViewsCount(), rows.getCount()); // two diaries and an ad slot
		// The public diary saved last comes first, and the private one is left out.
		assertEquals("蓝天", text(rows.getView(first, null, list), R.id.d_content));
		assertEquals("雾很大", text(rows.getView(first + 1, null, list), R.id.d_content));

		// Without the uid extra, the page finishes at once and tells the user by toast.
		Activity none = Robolectric.buildActivity(PersonalActivity.class).setup().get();
		assertTrue(none.isFinishing());
		assertEquals("用户为空，发生未知错误!", Host.toast());
	}

	private static User user(String email, String nick, int points) throws Exception {
		User u = Host.user(email, "pw", nick);
		u.setScoreNum(points);
		// The test sets grade and grade name itself: under 50 points is grade 1, otherwise 2.
		// update then writes them to the backend.
		u.setGrade(points < 50 ? 1 : 2);
		u.setGradeName(points < 50 ? "雾霾新手" : "雾中行者");
		u.update(Host.app());
		return u;
	}
}
