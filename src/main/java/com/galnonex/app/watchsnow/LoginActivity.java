/*
 * One screen that switches between login, registration and password reset, all backed by the Bmob
 * user API. The mode starts from the intent extra "model", which defaults to login, and changes
 * when one of the three tab views is tapped; setViewWithModel then shows the fields that mode
 * needs. The action button runs checkInputValid and then the matching request. Each request shows
 * progress and disables the button until its callback arrives. Success stores the email in
 * PreUtils for next time, sets RESULT_OK and finishes; failure shows the server message and leaves
 * the screen open.
 */
package com.galnonex.app.watchsnow;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.bmob.v3.datatype.BmobGeoPoint;
import cn.bmob.v3.listener.ResetPasswordListener;
import cn.bmob.v3.listener.SaveListener;

import com.galnonex.app.fognotes.R;
import com.galnonex.app.hisdiary.views.DeletableEditText;
import com.galnonex.app.watchsnow.entity.User;
import com.galnonex.app.watchsnow.fdata.FData;
import com.galnonex.app.watchsnow.proxy.ScoreMgr;
import com.galnonex.app.watchsnow.utils.PreUtils;
import com.galnonex.app.watchsnow.utils.Utils;

/**
 * 注册界面
 */
public class LoginActivity extends Activity implements View.OnClickListener {
	/**
	 * Mode values held in model and read from the "model" intent extra; any other value leaves the
	 * views as laid out and makes the action button do nothing.
	 */
	public static final int Model_Login = 1;
	public static final int Model_Register = 2;
	public static final int Model_FindPwd = 3;
	private TextView back;
	private TextView title;
	private TextView action;

	private DeletableEditText nickname;
	private DeletableEditText pwd;
	private DeletableEditText email;
	private CheckBox sexy;

	private TextView login;
	private TextView register;
	private TextView findPwd;

	private ProgressBar progress;
	/**
	 * Current mode; it decides which fields are visible, which checks run, which request is sent,
	 * and whether the email watcher fills the nickname.
	 */
	private int model;// 模式 1 登陆 2 注册 3 找回密码

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		/** 1.初始化View */
		findViews();
		/** 2.获取当前是哪个模式 */
		model = getIntent().getIntExtra("model", Model_Login);
		// Must run after findViews, because setViewWithModel uses the views it finds.
		setViewWithModel(model);
		/** 3.设置监听 */
		setListener();
		/** 4.设置默认数据 */
		setDefaultData();
	}

	private void setDefaultData() {
		// Prefills the email saved by an earlier successful login, registration or reset.
		String em = PreUtils.getInstance().getValue(getApplication(), "email");
		if (!TextUtils.isEmpty(em)) {
			email.setText(em);
		}
	}

	private void setListener() {
		login.setOnClickListener(this);
		register.setOnClickListener(this);
		findPwd.setOnClickListener(this);
		action.setOnClickListener(this);
		back.setOnClickListener(this);
		email.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if(model==Model_Register){
					String nick = s.toString();
					int index = nick.indexOf("@");
					if(index>0){
						nick = nick.substring(0, index);
					}
					nickname.setText(nick);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	private void setViewWithModel(int model) {
		switch (model) {
		case Model_Login:
			title.setText("登陆");
			action.setText("登陆");
			login.setBackgroundResource(R.drawable.btn_press);
			register.setBackgroundResource(R.drawable.btn_normal);
			findPwd.setBackgroundResource(R.drawable.btn_normal);

			// Login needs only email and password; nickname and sex are INVISIBLE, so they keep
			// their space in the layout.
			pwd.setVisibility(View.VISIBLE);
			nickname.setVisibility(View.INVISIBLE);
			sexy.setVisibility(View.INVISIBLE);
			break;
		case Model_Register:
			title.setText("注册");
			action.setText("注册");
			login.setBackgroundResource(R.drawable.btn_normal);
			register.setBackgroundResource(R.drawable.btn_press);
			findPwd.setBackgroundResource(R.drawable.btn_normal);

			 pwd.setVisibility(View.VISIBLE);
			nickname.setVisibility(View.VISIBLE);
			sexy.setVisibility(View.VISIBLE);
			break;
		case Model_FindPwd:
			title.setText("找回密码");
			action.setText("找回密码");
			login.setBackgroundResource(R.drawable.btn_normal);
			register.setBackgroundResource(R.drawable.btn_normal);
			findPwd.setBackgroundResource(R.drawable.btn_press);

			// A reset needs only the email, so the password field is hidden as well.
			pwd.setVisibility(View.INVISIBLE);
			nickname.setVisibility(View.INVISIBLE);
			sexy.setVisibility(View.INVISIBLE);
			break;
		default:
			break;
		}
	}

	private void findViews() {
		back = (TextView) findViewById(R.id.top_menu);
		back.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_right, 0,
				R.drawable.title_logo_normal, 0);
		title = (TextView) findViewById(R.id.top_title);
		title.setText("登陆");
		// Both top-bar buttons are hidden here because this screen submits through the in-form
		// action view.
		findViewById(R.id.top_setting).setVisibility(View.GONE);
		findViewById(R.id.top_write).setVisibility(View.GONE);

		login = (TextView) findViewById(R.id.login_menu);
		register = (TextView) findViewById(R.id.register_menu);
		findPwd = (TextView) findViewById(R.id.find_password_menu);

		email = (DeletableEditText) findViewById(R.id.user_email_input);
		pwd = (DeletableEditText) findViewById(R.id.user_password_input);
		nickname = (DeletableEditText) findViewById(R.id.user_nickname_input);
		sexy = (CheckBox) findViewById(R.id.user_sexy);
		action = (TextView) findViewById(R.id.action);

		progress = (ProgressBar) findViewById(R.id.sm_progressbar);
		progress.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Tapping a tab only switches the mode; text already in the fields is kept.
		case R.id.login_menu:
			model = Model_Login;
			setViewWithModel(model);
			break;
		case R.id.register_menu:
			model = Model_Register;
			setViewWithModel(model);
			break;
		case R.id.find_password_menu:
			model = Model_FindPwd;
			setViewWithModel(model);
			break;
		case R.id.action:
			doAction(model);
			break;
		case R.id.top_menu:
			this.finish();
			break;
		default:
			break;
		}

	}

	/** 执行提交动作 (登陆/注册/找回密码) */
	private void doAction(int model) {
		// Each mode validates first and sends nothing when a check fails.
		switch (model) {
		case Model_Login:
			if (checkInputValid(model)) {
				doLogin();
			}
			break;
		case Model_Register:
			if (checkInputValid(model)) {
				doRegister();
			}
			break;
		case Model_FindPwd:
			if (checkInputValid(model)) {
				doFindPwd();
			}
			break;
		default:
			break;
		}
	}

	/** 检查输入合法性 */
	private boolean checkInputValid(int model) {
		// All three checks run up front whatever the mode, and the switch picks which of them
		// count. Only the first failing field shakes, in the order email, password, nickname, so
		// fixing one field may reveal the next.
		boolean isValid = false;
		boolean isValidEmail = Utils.isValidEmail(email.getText());
		boolean isValidPwd = !TextUtils.isEmpty(pwd.getText());
		boolean isValidNickName = !TextUtils.isEmpty(nickname.getText());

		switch (model) {
		case Model_Login:
			isValid = isValidEmail && isValidPwd;
			if (!isValid) {
				if (!isValidEmail) {
					email.setShakeAnimation();
				} else if (!isValidPwd) {
					pwd.setShakeAnimation();
				}
			}
			break;
		case Model_Register:
			isValid = isValidEmail && isValidNickName && isValidPwd;
			if (!isValid) {
				if (!isValidEmail) {
					email.setShakeAnimation();
				} else if (!isValidPwd) {
					pwd.setShakeAnimation();
				} else if (!isValidNickName) {
					nickname.setShakeAnimation();
				}
			}
			break;
		case Model_FindPwd:
			isValid = isValidEmail;
			if (!isValid) {
				email.setShakeAnimation();
			}
			break;
		default:
			break;
		}
		return isValid;
	}

	/** 做登陆 */
	private void doLogin() {
		// Login sends the email as the username, the same way doRegister stores it.
		User user = new User();
		user.setUsername(email.getText().toString());// 由于没有输入用户名的控件，故把邮箱验证作为用户名
		user.setPassword(pwd.getText().toString());

		progress.setVisibility(View.VISIBLE);
		action.setEnabled(false);

		user.login(LoginActivity.this, new SaveListener() {

			@Override
			public void onSuccess() {
				// The daily-login reward is only requested when Utils.isLogin reports a session
				// inside the success callback.
				if (Utils.isLogin(getApplication())) {
					// 添加积分
					ScoreMgr.addScoreForLogin(getApplication(),
							FData.Score_Login, "每天登陆奖励积分");
				}
				// 添加登陆地址, 添加位置数据
				User user = User.getCurrentUser(
						getApplicationContext(), User.class);
				// Reads the logged-in user and records the last saved address on it.
				user.setLoginAddress(PreUtils.getInstance().getValue(
						getApplicationContext(), FData.Key_Address));

				// Location is filled only when the account has none yet, using the latitude and
				// longitude strings saved in PreUtils; both must be non-empty.
				if (user.getLocation() == null) {// 登陆的时候,尝试更新定位数据
					String latitude = PreUtils.getInstance().getValue(
							getApplicationContext(), FData.Key_Latitude);
					String longitude = PreUtils.getInstance().getValue(
							getApplicationContext(), FData.Key_Longitude);
					if (!TextUtils.isEmpty(latitude)
							&& !TextUtils.isEmpty(longitude)) {
						try {
							// Longitude is passed first, then latitude. A string that fails to
							// parse is caught, and the user is then updated with no location.
							user.setLocation(new BmobGeoPoint(Double
									.parseDouble(longitude), Double
									.parseDouble(latitude)));
						} catch (NumberFormatException e) {
						} catch (Exception e) {
						}
					}
				}
				// The update is sent without a listener, so the screen finishes without waiting
				// for its result.
				user.update(getApplicationContext());
				// 初始化登陆的账号
				PreUtils.getInstance().setValue(getApplication(), "email",
						email.getText().toString());
				progress.setVisibility(View.INVISIBLE);
				Utils.showMsg(getApplication(), "登陆成功!");
				setResult(RESULT_OK);
				finish();
				action.setEnabled(true);
			}

			@Override
			public void onFailure(int code, String msg) {
				Utils.showMsg(getApplication(), "登陆失败  \n" + msg);
				progress.setVisibility(View.INVISIBLE);
				action.setEnabled(true);
			}
		});

	}

	/**
	 * The telephony service is fetched on the first registration and reused after that.
	 */
	TelephonyManager tm;

	/** 做注册 */
	private void doRegister() {
		User user = new User();
		user.setUsername(email.getText().toString());// 由于没有输入用户名的控件，故把邮箱验证作为用户名
		user.setPassword(pwd.getText().toString());
		user.setNickName(nickname.getText().toString());
		// A checked box means male and an unchecked box means female.
		user.setSex(sexy.isChecked() ? FData.Sexy_Male : FData.Sexy_Female);
		if (tm == null) {
			tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		}
		user.setEmail(email.getText().toString());
		user.setImei(tm.getDeviceId());
		user.setPhoneName(Build.MANUFACTURER + "");
		// Phone is saved empty. Below, profession, age and sign are also empty and the portrait is
		// null, so these fields start with known values.
		user.setPhone("");

		// 注册地址
		user.setRegAddress(PreUtils.getInstance().getValue(
				getApplicationContext(), FData.Key_Address));
		
		// 添加定位数据
		String latitude = PreUtils.getInstance().getValue(
				getApplicationContext(), FData.Key_Latitude);
		String longitude = PreUtils.getInstance().getValue(
				getApplicationContext(), FData.Key_Longitude);
		if(!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)){
			try{
				user.setLocation(new BmobGeoPoint(Double.parseDouble(longitude),
						Double.parseDouble(latitude)));
			}catch(NumberFormatException e){}
			 catch (Exception e) {}
		}

		// other
		user.setPortrait(null);
		user.setProfession("");
		user.setAge("");
		user.setSign("");
		// Extras holds the result of Utils.hashPassword applied to the password as typed.
		user.setExtras(Utils.hashPassword(pwd.getText().toString()));

		action.setEnabled(false);
		progress.setVisibility(View.VISIBLE);
		user.signUp(this, new SaveListener() {

			@Override
			public void onSuccess() {
				// The registration reward is only requested when Utils.isLogin reports a session
				// right after sign-up.
				if (Utils.isLogin(getApplication())) {
					// 注册奖励积分
					ScoreMgr.addScore(getApplication(),
							FData.Score_Register, "注册奖励积分",
							"注册成功，送20个积分!");
				}
				// 初始化登陆的账号
				PreUtils.getInstance().setValue(getApplication(), "email",
						email.getText().toString());

				progress.setVisibility(View.INVISIBLE);
				Utils.showMsg(getApplication(), "注册成功!");
				setResult(RESULT_OK);
				finish();
				action.setEnabled(true);
			}

			@Override
			public void onFailure(int code, String msg) {
				progress.setVisibility(View.INVISIBLE);
				Utils.showMsg(getApplication(), "注册失败 \n" + msg);

				action.setEnabled(true);
			}
		});

	}

	/** 找回密码 */
	private void doFindPwd() {
		progress.setVisibility(View.VISIBLE);
		action.setEnabled(false);
		// The reset goes to the typed email. On success the message asks the user to change the
		// password from that mailbox within an hour, and the email is stored for prefill.
		User.resetPassword(this, email.getText().toString(),
				new ResetPasswordListener() {

					@Override
					public void onSuccess() {
						PreUtils.getInstance().setValue(getApplication(),
								"email", email.getText().toString());
						progress.setVisibility(View.INVISIBLE);
						Utils.showMsg(getApplication(), "找回成功!\n请于一个小时之内登陆"
								+ email.getText() + "邮箱修改密码~");
						setResult(RESULT_OK);
						finish();
						action.setEnabled(true);
					}

					@Override
					public void onFailure(int code, String msg) {

						progress.setVisibility(View.INVISIBLE);
						Utils.showMsg(getApplication(), "找回失败 \n" + msg);
						action.setEnabled(true);
					}
				});
	}

}
