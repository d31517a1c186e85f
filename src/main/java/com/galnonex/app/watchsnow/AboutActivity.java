/*
 * Shows the About screen using the shared top bar. The left item closes the screen. The right item
 * is relabelled as a suggestion button and opens FeedbackActivity. The top_write view is hidden,
 * so only these two actions remain.
 */
package com.galnonex.app.watchsnow;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galnonex.app.fognotes.R;
import com.tencent.stat.EasyActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AboutActivity extends EasyActivity {
	private TextView back;
	private TextView title;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		
		back = (TextView) findViewById(R.id.top_menu);
		back.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_right,
				0, R.drawable.title_logo_normal, 0);
		title = (TextView) findViewById(R.id.top_title);
		title.setText("关于");
		TextView feedback = (TextView) findViewById(R.id.top_setting);
		// Clears any drawables this shared top-bar view may carry, so only the text and the
		// selector background show.
		feedback.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
		feedback.setBackgroundResource(R.drawable.selector_top_write);
		feedback.setText("写个建议");
		feedback.setVisibility(View.VISIBLE);
		findViewById(R.id.top_write).setVisibility(View.GONE);
	}
	
	private String getCurrentTime() {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return formatter.format(new Date(System.currentTimeMillis()));
		
	}
	
	/**
	 * Takes a View so it matches the click-handler signature; finishing returns to the previous
	 * screen.
	 */
	public void onClickLeftMenu(View v) {
		finish();
	}
	
	public void onClickRightMenu(View v) {
		Intent intent = new Intent(this, FeedbackActivity.class);
		startActivity(intent);
	}
	
}
