/*
 * Lets the signed-in user edit profile fields and saves them through the user's update call.
 * onCreate binds the views, wires the top-bar clicks, then fills the form from the current user.
 * Submit runs checkInputValid and, only if it passes, doUpdate. doUpdate copies every field onto a
 * freshly fetched current user and sends it. While the request runs, the submit button is disabled
 * and a progress bar is shown. Success returns RESULT_OK and stores the email in PreUtils under
 * "email".
 */
package com.galnonex.app.watchsnow;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.bmob.v3.listener.UpdateListener;

import com.galnonex.app.fognotes.R;
import com.galnonex.app.hisdiary.views.DeletableEditText;
import com.galnonex.app.watchsnow.entity.User;
import com.galnonex.app.watchsnow.fdata.FData;
import com.galnonex.app.watchsnow.utils.PreUtils;
import com.galnonex.app.watchsnow.utils.Utils;

public class ChangeInfoActivity extends Activity implements View.OnClickListener {

	private TextView back;
	private TextView title;
	private TextView action;
	private ProgressBar progress;

	private DeletableEditText email;
	private DeletableEditText nickname;
	private DeletableEditText phone;
	private DeletableEditText age;
	private DeletableEditText profession;
	private DeletableEditText sign;
	private CheckBox sex;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_changinfo);
		findViews();
		setListener();
		setDefaultData();
	}

	/**
	 * With no signed-in user the form stays blank; email and nickname are set as-is, while the
	 * optional fields pass through trimNullStr.
	 */
	private void setDefaultData() {
		User user = User.getCurrentUser(this, User.class);
		if (null != user) {
			email.setText(user.getEmail());
			nickname.setText(user.getNickName());
			phone.setText(trimNullStr(user.getPhone()));
			age.setText(trimNullStr(user.getAge()));
			profession.setText(trimNullStr(user.getProfession()));
			sign.setText(trimNullStr(user.getSign()));
			// The box is checked only when the stored sex equals Sexy_Male; any other value leaves
			// it unchecked.
			sex.setChecked(user.getSex() == FData.Sexy_Male);
		}
	}
	
	/**
	 * Maps null or empty input to "", so setText never receives null here.
	 */
	private String trimNullStr(String str) {
		return TextUtils.isEmpty(str) ? "" : str;
	}
	private void setListener() {
		action.setOnClickListener(this);
		back.setOnClickListener(this);
	}

	private void findViews() {
		back = (TextView) findViewById(R.id.top_menu);
		back.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_right,
				0, R.drawable.title_logo_normal, 0);
		title = (TextView) findViewById(R.id.top_title);
		title.setText("修改我的信息");

		action = (TextView) findViewById(R.id.top_setting);
		action.setText("提交");
		action.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				R.drawable.ys_action_bar_sure, 0);
		action.setVisibility(View.VISIBLE);
		findViewById(R.id.top_write).setVisibility(View.GONE);

		progress = (ProgressBar) findViewById(R.id.c_progressbar);
		progress.setVisibility(View.INVISIBLE);
		email = (DeletableEditText) findViewById(R.id.c_email_input);
		nickname = (DeletableEditText) findViewById(R.id.c_nickname);
		phone = (DeletableEditText) findViewById(R.id.c_phone);
		age = (DeletableEditText) findViewById(R.id.c_age);
		profession = (DeletableEditText) findViewById(R.id.c_profession);
		sign = (DeletableEditText) findViewById(R.id.c_sign);
		sex = (CheckBox) findViewById(R.id.c_sexy);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_menu:
			finish();
			break;
		case R.id.top_setting:
			doAction();
			break;
		}
	}

	private void doAction() {
		if (checkInputValid()) {
			doUpdate();
		}
	}

	/**
	 * Both checks are evaluated first, but only the first failing field shakes, email before
	 * nickname; for example, an invalid email with an empty nickname shakes only the email.
	 */
	private boolean checkInputValid() {
		boolean isValidEmail = Utils.isValidEmail(email.getText()), isValidnick = !TextUtils
				.isEmpty(nickname.getText()), isValid = isValidEmail
				&& isValidnick;
		if (!isValid) {
			if (!isValidEmail) {
				email.setShakeAnimation();
			} else if (!isValidnick) {
				nickname.setShakeAnimation();
			}
		}
		return isValid;
	}

	private void doUpdate() {
		User user = User.getCurrentUser(this, User.class);
		if (null != user) {
			user.setEmail(email.getText().toString());
			// The username is kept equal to the email, so editing the email also changes the
			// username.
			user.setUsername(email.getText().toString());
			user.setNickName(nickname.getText().toString());
			user.setPhone(phone.getText().toString());
			user.setAge(age.getText().toString());
			user.setProfession(profession.getText().toString());
			user.setSign(sign.getText().toString());
			// An unchecked box maps to Sexy_Female, mirroring how setDefaultData reads the value.
			user.setSex(sex.isChecked() ? FData.Sexy_Male : FData.Sexy_Female);

			// Disabling submit stops a second update from starting while this one is in flight;
			// both callbacks enable it again.
			action.setEnabled(false);
			progress.setVisibility(View.VISIBLE);
			user.update(this, new UpdateListener() {
				@Override
				public void onSuccess() {
					Utils.showMsg(getApplication(), "信息更新成功!");
					action.setEnabled(true);
					progress.setVisibility(View.INVISIBLE);
					setResult(RESULT_OK);
					finish();
					// Written only after the server accepts the update, so a failed update leaves
					// the stored email unchanged.
					PreUtils.getInstance().setValue(getApplication(), "email",
							email.getText().toString());
				}

				@Override
				public void onFailure(int code, String msg) {
					Utils.showMsg(getApplication(), "更新失败:" + msg);
					action.setEnabled(true);
					progress.setVisibility(View.INVISIBLE);
				}
			});
		}

	}
}
