/*
 * Lets the signed-in user change the password after checking the old one locally. onCreate binds
 * the top bar and three password fields. Submit runs checkInputValid and, only if it passes,
 * doUpdate. Validation compares the typed old password with the value kept in the user's extras,
 * so doUpdate must refresh extras along with the password for the next change to verify. Success
 * returns RESULT_OK and closes the screen; failure keeps the form open and shows a message.
 */
package com.galnonex.app.watchsnow;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.bmob.v3.listener.UpdateListener;

import com.galnonex.app.fognotes.R;
import com.galnonex.app.hisdiary.views.DeletableEditText;
import com.galnonex.app.watchsnow.entity.User;
import com.galnonex.app.watchsnow.utils.Utils;

public class ChangePwdActivity extends Activity implements View.OnClickListener {

	private TextView back;
	private TextView title;
	private TextView action;
	private ProgressBar progress;

	private DeletableEditText oldPwd;
	private DeletableEditText newPwd;
	private DeletableEditText newPwdAgain;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_changpwd);
		findViews();
		setListener();
		setDefaultData();
	}

	/**
	 * Left empty: all password fields start blank.
	 */
	private void setDefaultData() {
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
		title.setText("修改密码");

		action = (TextView) findViewById(R.id.top_setting);
		action.setText("提交");
		action.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				R.drawable.ys_action_bar_sure, 0);
		action.setVisibility(View.VISIBLE);
		findViewById(R.id.top_write).setVisibility(View.GONE);

		progress = (ProgressBar) findViewById(R.id.p_progressbar);
		progress.setVisibility(View.INVISIBLE);
		oldPwd = (DeletableEditText) findViewById(R.id.p_old_pwd);
		newPwd = (DeletableEditText) findViewById(R.id.p_new_pwd);
		newPwdAgain = (DeletableEditText) findViewById(R.id.p_new_pwd_again);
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
	 * Returns false with no message when no user is signed in. Failures are reported in the order
	 * old, new, confirmation, and only the first one shakes and shows a toast. For example, a
	 * correct old password with new "" and confirm "" fails only on the empty new password, since
	 * the two blanks match.
	 */
	private boolean checkInputValid() {
		User user = User.getCurrentUser(this, User.class);
		boolean isValid = false;
		if (null != user) {
			// the user's extras field holds the current password's hash (set in doUpdate)
			boolean isValidold = !TextUtils.isEmpty(oldPwd.getText())
					&& Utils.isPassword(oldPwd.getText().toString(), user.getExtras()), isValidnew = !TextUtils
					.isEmpty(newPwd.getText()), isSameNew = newPwdAgain
					.getText().toString()
					.equals(newPwd.getText().toString());
			isValid = isValidold && isValidnew && isSameNew;
			if (!isValid) {
				if (!isValidold) {
					oldPwd.setShakeAnimation();
					Utils.showMsg(this, "初始密码输入不正确");
				} else if (!isValidnew) {
					newPwd.setShakeAnimation();
					Utils.showMsg(this, "新密码不能为空");
				} else if (!isSameNew) {
					newPwdAgain.setShakeAnimation();
					Utils.showMsg(this, "两次密码输入不一致");
				}
			}
		}
		return isValid;
	}

	private void doUpdate() {
		User user = User.getCurrentUser(this, User.class);
		if (null != user) {
			// The server password and the hash in extras come from the same input, which keeps
			// them in step for the next old-password check.
			user.setPassword(newPwd.getText().toString());
			user.setExtras(Utils.hashPassword(newPwd.getText().toString()));
			// Stays disabled until either callback runs, so repeated taps cannot send overlapping
			// updates.
			action.setEnabled(false);
			progress.setVisibility(View.VISIBLE);
			user.update(this, new UpdateListener() {
				@Override
				public void onSuccess() {
					Utils.showMsg(getApplication(), "密码修改成功!");
					action.setEnabled(true);
					progress.setVisibility(View.INVISIBLE);
					setResult(RESULT_OK);
					finish();
				}

				@Override
				public void onFailure(int code, String msg) {
					Utils.showMsg(getApplication(), "密码修改失败:" + msg);
					action.setEnabled(true);
					progress.setVisibility(View.INVISIBLE);
				}
			});
		}

	}

}
