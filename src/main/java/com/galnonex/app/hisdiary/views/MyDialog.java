/*
 * Wraps an AlertDialog that shows a title and two text buttons from a choice layout. The
 * constructor shows it at once, and the chained setters then change the texts, attach click
 * handlers, or show and dismiss it again.
 */
package com.galnonex.app.hisdiary.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galnonex.app.fognotes.R;

public class MyDialog {
	private AlertDialog dialog;
	private TextView leftButton, rightButton, title;

	public MyDialog(Activity activity, String titleText, String leftText, String rightText) {

		dialog = new AlertDialog.Builder(activity).create();
		// The dialog is shown before its content view is set, because an AlertDialog installs its
		// own content when first shown and would replace a view set earlier.
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();

		View v = LayoutInflater.from(activity).inflate(R.layout.dialog_choose, null);
		dialog.setContentView(v);
		dialog.getWindow().setGravity(Gravity.CENTER);

		leftButton = (TextView) v.findViewById(R.id.dialog_left);
		leftButton.setText(leftText);

		rightButton = (TextView) v.findViewById(R.id.dialog_right);
		rightButton.setText(rightText);

		title = (TextView) v.findViewById(R.id.title);
		title.setText(titleText);

	}

	/**
	 * Null or empty arguments keep the current text, so setShowMsg(null, "OK", "") changes only
	 * the left button.
	 */
	public MyDialog setShowMsg(String titleText, String leftText, String rightText) {
		if (!TextUtils.isEmpty(leftText)) {
			leftButton.setText(leftText);
		}
		if (!TextUtils.isEmpty(rightText)) {
			rightButton.setText(rightText);
		}
		if (!TextUtils.isEmpty(titleText)) {
			title.setText(titleText);
		}
		return this;
	}

	public MyDialog show() {
		if (!dialog.isShowing()) {
			dialog.show();
		}
		return this;
	}

	public MyDialog dismiss() {
		dialog.dismiss();
		return this;
	}

	/**
	 * The listener alone does not close the dialog; the caller has to call dismiss itself.
	 */
	public MyDialog setLeftAction(View.OnClickListener leftClickListener) {
		leftButton.setOnClickListener(leftClickListener);
		return this;
	}

	public MyDialog setRightAction(View.OnClickListener rightClickListener) {
		rightButton.setOnClickListener(rightClickListener);
		return this;
	}
}
