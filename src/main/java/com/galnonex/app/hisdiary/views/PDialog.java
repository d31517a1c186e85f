/*
 * Wraps an AlertDialog that shows a title and a message from a progress layout. The constructor
 * shows it at once, and show and dismiss check isShowing first, so repeated calls do nothing.
 */
package com.galnonex.app.hisdiary.views;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galnonex.app.fognotes.R;

/**
 * 用托管的方法来统一管理dialog
 */
public class PDialog {
	private AlertDialog dialog;
	TextView msg,title;
	public PDialog(Activity activity, String title, String msg) {

		dialog = new AlertDialog.Builder(activity).create();
		dialog.setCanceledOnTouchOutside(true);
		// Shown before setContentView so the inflated layout is not replaced when the dialog first
		// shows.
		dialog.show();

		View v = LayoutInflater.from(activity).inflate(R.layout.dialog_progress, null);
		dialog.setContentView(v);
		dialog.getWindow().setGravity(Gravity.CENTER);
		
		this.msg=(TextView)v.findViewById(R.id.message);
		this.msg.setText(msg);
		//自适应宽度
		this.msg.getLayoutParams().width=activity.getResources().getDisplayMetrics().widthPixels*4/5;
		// The params are set back so that the view lays itself out again; for example, a 1080 px
		// wide screen gives a message 864 px wide.
		this.msg.setLayoutParams(this.msg.getLayoutParams());
		
		this.title=(TextView)v.findViewById(R.id.title);
		this.title.setText(title);
	}
	public PDialog show(){
		if(!dialog.isShowing())
			dialog.show();
		return this;
	}
	public PDialog dismiss(){
		if(dialog.isShowing())
			dialog.dismiss();
		return this;
	}
	public PDialog setTitle(String title){
		this.title.setText(title);
		return this;
	}
	public PDialog setMsg(String msg){
		this.msg.setText(msg);
		return this;
	}
}
