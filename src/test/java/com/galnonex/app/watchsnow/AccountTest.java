/*
 * Drives the account screens end to end under Robolectric: login, registration, password recovery,
 * profile edits, password change and logout. Each flow starts from the main screen's right menu
 * and is checked through toasts, the main screen's labels and counts of stored rows. The private
 * helpers chain together: openLogin taps the menu entry and takes the next started activity, fill
 * picks a tab and types the email and password, and assertShakes taps a submit button and checks
 * which field got an animation. Main's labels are read only after Host.result has been called with
 * the finished activity.
 */
package com.galnonex.app.watchsnow;

import static com.galnonex.app.watchsnow.Host.text;
import static com.galnonex.app.watchsnow.Host.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galnonex.app.fognotes.R;
import com.galnonex.app.watchsnow.entity.Feedback;
import com.galnonex.app.watchsnow.entity.ScoreAction;
import com.galnonex.app.watchsnow.entity.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class AccountTest extends AppTest {

	@Test
	public void findPasswordLoginAndRegisterFromTheRightMenu() throws Exception {
		// The account exists but is logged out, so tapping the login entry opens the login screen
		// rather than the logout dialog.
		Host.user("old@fog.cn", "pw0", "old");
		User.logOut(Host.app());
		Activity main = Host.toMain();

		// The recovery tab needs only the email: the screen finishes even though the password is
		// empty.
		Activity login = fill(openLogin(main), R.id.find_password_menu, "old@fog.cn", "");
		tap(login, R.id.action);
		assertTrue(login.isFinishing());
		assertEquals("找回成功!\n请于一个小时之内登陆old@fog.cn邮箱修改密码~", Host.toast());

		login = fill(openLogin(main), R.id.login_menu, "old@fog.cn", "pw0");
		tap(login, R.id.action);
		assertTrue(login.isFinishing());
		Host.result(main, login);
		assertEquals("old", text(main, R.id.my_sexy));
		// An existing login shows a score of 5, while a fresh registration shows 20; the two
		// ScoreAction rows counted at the end are expected from this login and the registration
		// together.
		assertEquals("积分:5", text(main, R.id.my_score));
		assertEquals("退出登陆", text(main, R.id.r_login_txt));

		User.logOut(Host.app());
		login = fill(openLogin(main), R.id.register_menu, "new@fog.cn", "pw1");
		assertEquals("new", text(login, R.id.user_nickname_input));
		tap(login, R.id.action);
		assertTrue(login.isFinishing());
		Host.result(main, login);
		assertEquals("new", text(main, R.id.my_sexy));
		assertEquals("积分:20", text(main, R.id.my_score));
		assertEquals(1, Host.count(User.class, "nickName", "new"));
		assertEquals(2, Host.count(ScoreAction.class, null, null));
	}

	@Test
	public void changeMyInfoFromTheRightMenu() throws Exception {
		Host.user("amy@fog.cn", "pw", "amy");
		Activity main = Host.toMain();
		tap(main, R.id.r_my_info);
		Activity info = Host.next();
		assertEquals("amy@fog.cn", text(info, R.id.c_email_input));
		assertEquals("amy", text(info, R.id.c_nickname));
		type(info, R.id.c_nickname, "艾米");
		type(info, R.id.c_sign, "爱蓝天");
		((CheckBox) info.findViewById(R.id.c_sexy)).setChecked(true);
		// top_setting acts as the submit button on the info, password and feedback screens.
		tap(info, R.id.top_setting);
		assertTrue(info.isFinishing());
		assertEquals("信息更新成功!", Host.toast());
		Host.result(main, info);
		assertEquals("艾米", text(main, R.id.my_sexy));
		assertEquals("签名:爱蓝天", text(main, R.id.my_sign));
		assertEquals(1, Host.count(User.class, "sex", 1));
	}

	@Test
	public void changeMyPasswordAfterRegistering() throws Exception {
		Activity main = Host.toMain();
		Activity login = fill(openLogin(main), R.id.register_menu, "bob@fog.cn", "old1");
		tap(login, R.id.action);
		Host.result(main, login);
		// The password must never land in the extras field as plain text, both after registering
		// and after the change below.
		assertEquals(0, Host.count(User.class, "extras", "old1")); // no password in plain text

		tap(main, R.id.r_my_pwd);
		Activity pwd = Host.next();
		assertTrue(pwd instanceof ChangePwdActivity);
		type(pwd, R.id.p_old_pwd, "old1");
		type(pwd, R.id.p_new_pwd, "new2");
		type(pwd, R.id.p_new_pwd_again, "new2");
		tap(pwd, R.id.top_setting);
		assertTrue(pwd.isFinishing());
		assertEquals("密码修改成功!", Host.toast());
		assertEquals(0, Host.count(User.class, "extras", "new2"));

		User.logOut(Host.app());
		// The old password must now fail: the screen stays open and the toast begins with the
		// failure text, and retyping only the password then succeeds.
		login = fill(openLogin(main), R.id.login_menu, "bob@fog.cn", "old1");
		tap(login, R.id.action);
		assertFalse(login.isFinishing());
		assertTrue(Host.toast().startsWith("登陆失败"));
		type(login, R.id.user_password_input, "new2");
		tap(login, R.id.action);
		assertTrue(login.isFinishing());
		assertEquals("bob@fog.cn", User.getCurrentUser(Host.app(), User.class).getUsername());
	}

	@Test
	public void logoutAsksFirst() throws Exception {
		Host.user("amy@fog.cn", "pw", "amy");
		Activity main = Host.toMain();
		// While logged in, the same menu entry opens a confirmation dialog instead of the login
		// screen.
		tap(main, R.id.r_login_diary);
		View dialog = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
		assertEquals("确定退出登陆？", ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		// dialog_right cancels, so the user is still logged in; dialog_left below confirms the
		// logout.
		dialog.findViewById(R.id.dialog_right).performClick();
		assertNotNull(User.getCurrentUser(Host.app()));
		tap(main, R.id.r_login_diary);
		dialog.findViewById(R.id.dialog_left).performClick();
		// Gives the logout time to run before the labels and the current user are checked.
		Host.idle(100);
		assertNull(User.getCurrentUser(Host.app()));
		assertEquals("登陆", text(main, R.id.r_login_txt));
		assertEquals("点击登陆", text(main, R.id.my_score));
		assertEquals(View.GONE, main.findViewById(R.id.my_sexy).getVisibility());
	}

	@Test
	public void aBadFieldShakesTheFirstOneOnly() throws Exception {
		// Built directly, so nobody is logged in and no backend call should happen; the final
		// count confirms no User was stored.
		Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		fill(login, R.id.login_menu, "not-a-mail", "");
		// Each call names the field that must shake and one that must stay still, proving only the
		// first invalid field is flagged: a bad email is reported before an empty password.
		assertShakes(login, R.id.action, R.id.user_email_input, R.id.user_password_input);
		fill(login, R.id.login_menu, "amy@fog.cn", "");
		assertShakes(login, R.id.action, R.id.user_password_input, R.id.user_email_input);
		fill(login, R.id.register_menu, "amy@fog.cn", "");
		type(login, R.id.user_nickname_input, "");
		// On the register tab an empty password is reported before an empty nickname; once a
		// password is typed, the nickname is flagged and the valid email stays still.
		assertShakes(login, R.id.action, R.id.user_password_input, R.id.user_nickname_input);
		fill(login, R.id.register_menu, "amy@fog.cn", "pw");
		type(login, R.id.user_nickname_input, "");
		assertShakes(login, R.id.action, R.id.user_nickname_input, R.id.user_email_input);
		fill(login, R.id.find_password_menu, "amy@", "");
		assertShakes(login, R.id.action, R.id.user_email_input, R.id.user_password_input);
		assertFalse(login.isFinishing());
		assertEquals(0, Host.count(User.class, null, null));

		Host.user("amy@fog.cn", "pw", "amy");
		Activity info = Robolectric.buildActivity(ChangeInfoActivity.class).setup().get();
		type(info, R.id.c_email_input, "amy");
		type(info, R.id.c_nickname, "");
		assertShakes(info, R.id.top_setting, R.id.c_email_input, R.id.c_nickname);
		type(info, R.id.c_email_input, "amy@fog.cn");
		assertShakes(info, R.id.top_setting, R.id.c_nickname, R.id.c_email_input);
		assertFalse(info.isFinishing());

		Activity pwd = Robolectric.buildActivity(ChangePwdActivity.class).setup().get();
		type(pwd, R.id.p_old_pwd, "wrong");
		// The password screen checks in order: wrong old password, empty new password, mismatched
		// repeat, each with its own toast; "pw" matches the account created above.
		assertShakes(pwd, R.id.top_setting, R.id.p_old_pwd, R.id.p_new_pwd);
		assertEquals("初始密码输入不正确", Host.toast());
		type(pwd, R.id.p_old_pwd, "pw");
		assertShakes(pwd, R.id.top_setting, R.id.p_new_pwd, R.id.p_new_pwd_again);
		assertEquals("新密码不能为空", Host.toast());
		type(pwd, R.id.p_new_pwd, "pw2");
		type(pwd, R.id.p_new_pwd_again, "pw3");
		assertShakes(pwd, R.id.top_setting, R.id.p_new_pwd_again, R.id.p_old_pwd);
		assertEquals("两次密码输入不一致", Host.toast());
		assertFalse(pwd.isFinishing());

		Activity feedback = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
		// An empty feedback shakes the feedback field and stores nothing; top_menu serves only as
		// the view that must stay still.
		assertShakes(feedback, R.id.top_setting, R.id.feedback, R.id.top_menu);
		assertFalse(feedback.isFinishing());
		assertEquals(0, Host.count(Feedback.class, null, null));
	}

	/** Taps the button; the first field starts to shake, the second does not. */
	private static void assertShakes(Activity a, int button, int shaken, int still) {
		// Clearing both animations first keeps a leftover animation from an earlier call from
		// passing or failing these checks.
		a.findViewById(shaken).clearAnimation();
		a.findViewById(still).clearAnimation();
		a.findViewById(button).performClick();
		assertNotNull(a.findViewById(shaken).getAnimation());
		assertNull(a.findViewById(still).getAnimation());
	}

	/**
	 * Host.next is expected to return the screen the tap started; the instanceof check catches the
	 * menu opening anything else.
	 */
	private static Activity openLogin(Activity main) throws Exception {
		tap(main, R.id.r_login_diary);
		Activity login = Host.next();
		assertTrue(login instanceof LoginActivity);
		return login;
	}

	/**
	 * Returns the same activity so it can wrap openLogin in one expression.
	 */
	private static Activity fill(Activity login, int tab, String email, String pwd) throws Exception {
		tap(login, tab);
		type(login, R.id.user_email_input, email);
		type(login, R.id.user_password_input, pwd);
		return login;
	}

	/**
	 * Sets the whole text in one step without key events; text watchers on the field still see the
	 * change.
	 */
	private static void type(Activity a, int id, String s) {
		((TextView) a.findViewById(id)).setText(s);
	}
}
