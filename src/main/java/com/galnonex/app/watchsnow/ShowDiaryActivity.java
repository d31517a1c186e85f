/*
 * Shows one diary passed in the "diary" intent extra, or shows an error message and finishes when
 * the extra is absent. The current user's praise and collect records for that diary go into two
 * maps, and DiaryAdapter binds the diary into the screen's root layout using them. The diary image
 * loads in large form over a loading placeholder. Tapping the image slides the top and bottom bars
 * out or in and enters or leaves fullscreen. A delete, reported through the adapter's deleteTask
 * or a Request_Delete result, returns the diary to the caller with RESULT_OK.
 */
package com.galnonex.app.watchsnow;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.galnonex.app.fognotes.R;
import com.galnonex.app.watchsnow.adapter.DiaryAdapter;
import com.galnonex.app.watchsnow.db.DBDao;
import com.galnonex.app.watchsnow.entity.Diary;
import com.galnonex.app.watchsnow.entity.LocalBean;
import com.galnonex.app.watchsnow.entity.User;
import com.galnonex.app.watchsnow.utils.ImgLoaderMgr;
import com.galnonex.app.watchsnow.utils.Utils;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.tencent.stat.EasyActivity;
import com.wandoujia.ads.sdk.Ads;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShowDiaryActivity extends EasyActivity {

	private View topContainer, bottomContainer;
	private ImageView image;
	private TextView title, content, back;
	private Diary diary;
	private Animation inTop, outTop, inBottom, outBottom;
	private ViewGroup adContainer;
	private Map<String, LocalBean> praiseList, collectList;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Null when the activity is started without this extra; every view setup below runs only
		// in the non-null branch.
		diary = (Diary) getIntent().getSerializableExtra("diary");
		if (diary == null) {
			Utils.showMsg(this, "发生未知错误~");
			finish();
		} else {
			setContentView(R.layout.activity_vertical_diary);
			back = (TextView) findViewById(R.id.top_menu);
			back.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrow_right, 0, R.drawable.title_logo_normal, 0);
			
			title = (TextView) findViewById(R.id.top_title);
			title.setText("查看");
			
			findViewById(R.id.top_setting).setVisibility(View.GONE);
			findViewById(R.id.top_write).setVisibility(View.GONE);
			
			topContainer = findViewById(R.id.v_top_layout);
			bottomContainer = findViewById(R.id.v_bottom_layout);
			content = (TextView) findViewById(R.id.d_content);
			// Lets the content TextView scroll its own text without a surrounding ScrollView.
			content.setMovementMethod(ScrollingMovementMethod.getInstance());
			adContainer = (ViewGroup) findViewById(R.id.d_ad_content);
			
			image = (ImageView) findViewById(R.id.d_image);
			// Loads the four slide animations into fields that the image click listener reads
			// later.
			initImageView(image);
			
			// Both maps must exist before setRelationList fills them; they stay empty when no user
			// is logged in.
			praiseList = new HashMap<String, LocalBean>();
			collectList = new HashMap<String, LocalBean>();
			List<Diary> diaryList = new ArrayList<Diary>();
			diaryList.add(diary);
			
			setRelationList(diaryList);
			// The adapter receives these same map instances, so their entries decide how praise
			// and collect state is shown.
			final DiaryAdapter adapter = new DiaryAdapter(this, diaryList, 
					praiseList, collectList);
			// Run by the adapter when the diary is deleted; the caller gets this diary back with
			// RESULT_OK.
			adapter.deleteTask = new Runnable() {
				@Override
				public void run() {
					Intent intent = new Intent();
					intent.putExtra("diary", diary);
					setResult(RESULT_OK, intent);
					finish();
				}
			};
			// Bind the single diary into the existing root layout
			adapter.getView(0, 
					findViewById(R.id.vertical_diary_root), null);
			
			// The placeholder uses MATRIX. The listener switches to FIT_XY when loading starts and
			// back to MATRIX on success. Failure or cancellation leaves FIT_XY in place.
			image.setScaleType(ScaleType.MATRIX);
			image.setImageResource(R.drawable.img_loading);
			// With no image or an empty URL, nothing is requested and the placeholder stays.
			if (diary.getImage() != null &&
					!TextUtils.isEmpty(diary.getImage().getFileUrl())) {
				ImgLoaderMgr.getInstance(getApplicationContext())
				.displayBig(getApplicationContext(), image, diary.getImage().getFileUrl(), 
						new ImageLoadingListener() {
					@Override
					public void onLoadingStarted(String arg0, View arg1) {
						image.setScaleType(ScaleType.FIT_XY);
					}
					
					@Override
					public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
						
					}
					
					@Override
					public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {
						image.setScaleType(ScaleType.MATRIX);
					}
					
					@Override
					public void onLoadingCancelled(String arg0, View arg1) {
						
					}
				});
			}
			
			Ads.showBannerAd(this, adContainer, "YOUR_BANNER_AD_ID");
		}
	}

	/**
	 * The click handler reads only topContainer's visibility and always moves the bottom bar with
	 * it. A visible top bar means hide both and go fullscreen. Otherwise show both and leave
	 * fullscreen.
	 */
	private void initImageView(final ImageView imageView) {
		inTop = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_top);
		inBottom = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_in_bottom);
		outTop = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_top);
		outBottom = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_out_bottom);
		
		imageView.setScaleType(ScaleType.CENTER_INSIDE);
		imageView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (topContainer.getVisibility() == View.VISIBLE) {
					topContainer.startAnimation(outTop);
					bottomContainer.startAnimation(outBottom);
					topContainer.setVisibility(View.GONE);
					bottomContainer.setVisibility(View.GONE);
					setFullScreen();
				} else {
					topContainer.startAnimation(inTop);
					bottomContainer.startAnimation(inBottom);
					topContainer.setVisibility(View.VISIBLE);
					bottomContainer.setVisibility(View.VISIBLE);
					exitFullScreen();
				}
			}
		});
	}

	/**
	 * Builds the id array from the list. One diary gives an array of length 1. Returns early,
	 * leaving the maps untouched, when no user is logged in or the list is empty.
	 */
	private void setRelationList(List<Diary> data) {
		User user = User.getCurrentUser(this, User.class);
		if (user == null || data.size() <= 0)
			return;
		String[] diaryIds = new String[data.size()];
		for (int i = 0; i < data.size(); i++)
			diaryIds[i] = data.get(i).getObjectId();
		praiseList.putAll(DBDao.getInstance(this)
				.getPraises(user.getObjectId(), diaryIds));
		collectList.putAll(DBDao.getInstance(this)
				.getCollects(user.getObjectId(), diaryIds));
	}

	/**
	 * Finishing here sets no result, so the caller receives RESULT_CANCELED.
	 */
	public void onClickLeftMenu(View v) {
		finish();
	}
	
	/**
	 * FLAG_FULLSCREEN hides the status bar. FLAG_LAYOUT_NO_LIMITS lets the window extend past the
	 * screen decorations. exitFullScreen removes both flags.
	 */
	private void setFullScreen() {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setAttributes(params);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}
	
	private void exitFullScreen() {
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setAttributes(params);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only an OK result for Request_Delete with non-null data is passed on. The reply carries
		// this screen's diary, not the contents of data.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case MainActivity.Request_Delete:
				if (data != null) {
					Intent intent = new Intent();
					intent.putExtra("diary", diary);
					setResult(RESULT_OK, intent);
					finish();
				}
				break;
			default:
				break;
			}
		}
	}
	
}
