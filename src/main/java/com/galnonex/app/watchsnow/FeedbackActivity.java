/*
 * Shows a feedback form and saves the typed text through the Bmob SDK as a Feedback record,
 * together with the app version, device maker and device id. onCreate looks up the views, wires
 * the back and submit clicks, then runs an empty default-data step. Submitting checks that the
 * text is not empty, then shows progress and disables the submit button until the save callback
 * returns. On success the screen finishes with RESULT_OK and, if a user is logged in, a score
 * reward is added.
 */
package com.galnonex.app.watchsnow;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.bmob.v3.listener.SaveListener;

import com.galnonex.app.fognotes.R;
import com.galnonex.app.hisdiary.views.DeletableEditText;
import com.galnonex.app.watchsnow.entity.Feedback;
import com.galnonex.app.watchsnow.entity.User;
import com.galnonex.app.watchsnow.fdata.FData;
import com.galnonex.app.watchsnow.proxy.ScoreMgr;
import com.galnonex.app.watchsnow.utils.Utils;

/**
 * 反馈界面
 */
public class FeedbackActivity extends Activity implements View.OnClickListener {

	/**
	 * Header views from the shared top bar; action is the submit button and is disabled while a
	 * save is pending.
	 */
	private TextView back;
	private TextView title;
	private TextView action;

	private DeletableEditText feedback;
	private ProgressBar progress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		/** 1.初始化View */
		findViews();
		/** 2.设置监听 */
		setListener();
		/** 3.设置默认数据 */
		setDefaultData();
	}

	private void setDefaultData() {

	}

	private void setListener() {
		action.setOnClickListener(this);
		back.setOnClickListener(this);
	}

	private void findViews() {
		back = (TextView) findViewById(R.id.top_menu);
		// Puts the arrow drawable on the left and the logo on the right of the back label; a zero
		// means no drawable on that side.
		back.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_right, 0,
				R.drawable.title_logo_normal, 0);
		title = (TextView) findViewById(R.id.top_title);
		title.setText("反馈建议");
		action = (TextView) findViewById(R.id.top_setting);
		action.setText("提交");
		action.setCompoundDrawablesWithIntrinsicBounds(0, 0,
				R.drawable.ys_action_bar_sure, 0); 
		action.setVisibility(View.VISIBLE);
		// Hides the top bar's write button, which this screen does not use.
		findViewById(R.id.top_write).setVisibility(View.GONE);

		progress = (ProgressBar) findViewById(R.id.sm_progressbar);
		// INVISIBLE rather than GONE keeps the bar's space, so the layout does not shift when it
		// is shown.
		progress.setVisibility(View.INVISIBLE);

		feedback = (DeletableEditText) findViewById(R.id.feedback);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.top_menu:
			this.finish();
			break;
		case R.id.top_setting:
			doAction();
			break;
		default:
			break;
		}

	}

	private void doAction() {
		if (checkInputValid()) {
			doFeedback();
		}
	}

	/** 检查输入合法性 */
	private boolean checkInputValid() {
		// TextUtils.isEmpty treats null and zero length as empty, so text made only of spaces
		// still passes.
		boolean isValid = !TextUtils.isEmpty(feedback.getText());
		if (!isValid) {
			feedback.setShakeAnimation();
		}
		return isValid;
	}

	/** 做反馈 */
	private void doFeedback() {
		progress.setVisibility(View.VISIBLE);
		Feedback fb = new Feedback();
		fb.setFeedbackContent(feedback.getText().toString());
		fb.setVersionCode(Utils.getVersionCode(getApplication()));
		fb.setVersionName(Utils.getVersionName(getApplication()));
		fb.setPhoneName(Build.MANUFACTURER + "");
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		fb.setImei(deviceId);

		// A null user means no one is logged in; the feedback is then saved with no user and no
		// score is added.
		User user = User.getCurrentUser(getApplication(), User.class);
		if (user != null) {
			fb.setFeedbackUser(user);
		}
		// Disabling submit blocks a second save while the first is still in flight.
		action.setEnabled(false);
		fb.save(getApplication(), new SaveListener() {
			@Override
			public void onSuccess() {
				progress.setVisibility(View.INVISIBLE);
				setResult(RESULT_OK);
				finish();
				action.setEnabled(true);
				// 添加积分
				if (user != null) {
					ScoreMgr.addScore(getApplication(),
							FData.Score_Feedback, "反馈奖励积分",
							"反馈成功!\n不管风霜雨雪，您的建议是我心中的骄阳~\n顺便奖励10个积分吧^_^");
				}
			}

			@Override
			public void onFailure(int code, String msg) {
				Utils.showMsg(getApplication(), "反馈失败  \n" + msg);
				progress.setVisibility(View.INVISIBLE);
				action.setEnabled(true);
			}
		});
	}
}
