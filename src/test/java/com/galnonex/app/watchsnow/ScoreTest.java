/*
 * Checks the score feature through ScoreMgr. Points added with addScore or addScoreForLogin become
 * ScoreAction rows that carry the running total and the grade that total falls in. The main
 * screen's right menu and the User row show the same values. Each test creates a user first.
 * last() reads back the first item of getScoreAndGrade's list, and the tests take it as the latest
 * entry. Every ScoreMgr call is followed by Host.idle before anything is asserted.
 */
package com.galnonex.app.watchsnow;

import static com.galnonex.app.watchsnow.Host.text;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.galnonex.app.fognotes.R;
import com.galnonex.app.watchsnow.entity.ScoreAction;
import com.galnonex.app.watchsnow.entity.User;
import com.galnonex.app.watchsnow.proxy.ScoreMgr;
import com.galnonex.app.watchsnow.utils.PreUtils;

import cn.bmob.v3.listener.FindListener;

import org.junit.Test;

import java.util.List;

public class ScoreTest extends AppTest {

	@Test
	public void theRightMenuShowsTheRunningTotalAndItsGrade() throws Exception {
		Host.user("amy@fog.cn", "pw", "amy");
		Activity main = Host.toMain();
		assertEquals("积分:5", text(main, R.id.my_score));
		assertEquals("等级:1/雾霾新手", text(main, R.id.my_gate));
		// Adding 45 to the starting 5 gives 50, which moves the grade from 1 to 2. Both the menu
		// and the stored User row must show the change.
		ScoreMgr.addScore(main, 45, "写日记", "写日记奖励45积分");
		Host.idle(100);
		assertEquals("写日记奖励45积分", Host.toast());
		assertEquals("积分:50", text(main, R.id.my_score));
		assertEquals("等级:2/雾中行者", text(main, R.id.my_gate));
		assertEquals(1, Host.count(User.class, "scoreNum", 50));
		assertEquals(1, Host.count(User.class, "gradeName", "雾中行者"));
	}

	@Test
	public void gradesComeFromTheBandsOfTheGradeTable() throws Exception {
		Host.user("amy@fog.cn", "pw", "amy");
		// Totals chain from call to call, so their order matters: 49, then 49+151=200, then
		// 200-1=199, then 199+5000=5199, then 5199-5300=-101.
		assertGrade(49, 49, "1/雾霾新手"); // no history: the total is the points
		assertGrade(151, 200, "3/霾区达人"); // on a band's lower edge
		assertGrade(-1, 199, "2/雾中行者"); // just below it
		assertGrade(5000, 5199, "6/净空大师"); // past the last band
		assertGrade(-5300, -101, "1/雾霾新手"); // below the first band
	}

	@Test
	public void loginPointsComeOnceADay() throws Exception {
		User amy = Host.user("amy@fog.cn", "pw", "amy");
		String stamp = amy.getObjectId() + "_login_perday";
		long yesterday = System.currentTimeMillis() - 48 * 3600 * 1000L; // an earlier day
		ScoreAction old = new ScoreAction();
		old.setUser(amy);
		old.setTotalNumber(-20); // below the first band
		old.setClientTime(yesterday);
		old.save(Host.app());
		PreUtils.getInstance().setValue(Host.app(), stamp, "" + yesterday);

		// The stamp is from an earlier day and no entry is from today, so this login pays 5
		// points. The old total -20 plus 5 gives -15, still below the first band, so the grade
		// stays 1.
		login();
		assertEquals("每天登陆奖励5积分!", Host.toast());
		assertEquals(-15, last().getTotalNumber().intValue());
		assertEquals("1/雾霾新手", last().getGrade() + "/" + last().getGradeName());
		PreUtils.getInstance().setValue(Host.app(), stamp, ""); // no stamp, but an entry of today
		login();
		// The count stays at 2, the old row and the first login's row, so the second login added
		// nothing.
		assertEquals(2, Host.count(ScoreAction.class, null, null));
		old.setClientTime(yesterday); // a stamp of today, but no entry of today
		// save inserts the old object again under a new objectId, which by itself brings the count
		// to 3. The assertion after the third login therefore shows that this login added nothing
		// either.
		old.save(Host.app());
		PreUtils.getInstance().setValue(Host.app(), stamp, "" + System.currentTimeMillis());
		login();
		assertEquals(3, Host.count(ScoreAction.class, null, null));
	}

	private static void login() throws Exception {
		ScoreMgr.addScoreForLogin(Host.app(), 5, "每天登陆奖励积分");
		Host.idle(100);
	}

	/**
	 * Each call adds points on top of the previous total, so the expected total depends on every
	 * earlier call in the same test.
	 */
	private static void assertGrade(int points, int total, String grade) throws Exception {
		ScoreMgr.addScore(Host.app(), points, "test", "");
		Host.idle(100);
		ScoreAction last = last();
		assertEquals(total, last.getTotalNumber().intValue());
		assertEquals(grade, last.getGrade() + "/" + last.getGradeName());
	}

	/**
	 * The result arrives through the listener, so the array is read only after Host.idle(50). It
	 * stays null if onSuccess has not run by then.
	 */
	private static ScoreAction last() throws Exception {
		final ScoreAction[] last = new ScoreAction[1];
		ScoreMgr.getScoreAndGrade(Host.app(), new FindListener<ScoreAction>() {
			@Override
			public void onSuccess(List<ScoreAction> list) {
				last[0] = list.get(0);
			}

			@Override
			public void onError(int code, String msg) {
			}
		});
		Host.idle(50);
		return last[0];
	}
}
