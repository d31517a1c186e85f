/*
 * Shows the launch screen, records this device in a Bmob backend and opens MainActivity. onCreate
 * reads the "first_enter" preference: on a first launch it builds a four-page guide with page dots
 * and an enter button; otherwise it shows a single splash page. Meanwhile InitTask configures
 * statistics on a worker thread and then sends message 1 to the handler. On a returning launch the
 * handler then moves to MainActivity once at least 1500 ms have passed since startTime. enter()
 * writes "NO" to the preference, so only the first launch shows the guide.
 */
package com.galnonex.app.watchsnow;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import cn.bmob.v3.Bmob;
import cn.bmob.v3.BmobQuery;
import cn.bmob.v3.listener.FindListener;

import com.galnonex.app.fognotes.R;
import com.galnonex.app.watchsnow.entity.EnterPhone;
import com.galnonex.app.watchsnow.entity.User;
import com.galnonex.app.watchsnow.utils.NetTypeUtils;
import com.galnonex.app.watchsnow.utils.PreUtils;
import com.galnonex.app.watchsnow.utils.Utils;
import com.tencent.stat.EasyActivity;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatReportStrategy;
import com.tencent.stat.StatService;
import com.wandoujia.ads.sdk.Ads;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends EasyActivity {

	private Animation inBottom;
	private Animation outBottom;
	private View enter;
	private ViewPager pager;
	private View[] choose;
	private long startTime;
	
	/**
	 * 当前选中的原点，初始为null
	 */
	View lastView = null;
	/**
	 * Handles message 1, which InitTask sends after statistics setup. It acts only when
	 * first_enter is "NO"; first-time users leave through the enter button instead. For example,
	 * elapsed 400 ms posts enter() after 1100 ms, so the splash stays up about 1.5 s. Elapsed of
	 * 1500 or more, or zero or negative, enters at once.
	 */
	Handler handler = new Handler() {
		
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// The preference is read again here, when the message arrives, rather than reusing
				// the value from onCreate.
				String firstEnter = PreUtils.getInstance().getValue(getApplicationContext(), "first_enter");
				if("NO".equals(firstEnter)) {
					long elapsed = System.currentTimeMillis() - startTime;
					if(elapsed < 1500 && elapsed > 0) {
						handler.postDelayed(new Runnable() {
							
							@Override
							public void run() {
								enter();
							}
						}, Math.abs(1500 -elapsed));
					}else {
						enter();
					}
				}
				break;

			default:
				break;
			}
		}
	};
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);
		
		// 第一：默认初始化
		Bmob.initialize(this, "YOUR_BMOB_APP_ID");
		
		// The device lookup is asynchronous and its result never changes what this screen shows.
		enterPhone();
		enter = findViewById(R.id.enter);
		pager = (ViewPager)findViewById(R.id.welcome_page);
		// The four dots match the four guide pages, because onPageSelected looks them up as
		// choose[index].
		choose = new View[4];
		choose[0] = findViewById(R.id.wa1);
		choose[1] = findViewById(R.id.wa2);
		choose[2] = findViewById(R.id.wa3);
		choose[3] = findViewById(R.id.wa4);
		
		// 核心服务启动
		Intent intent = new Intent(this, CoreService.class);
		// The service keeps running after enter() finishes this activity; the back button here
		// stops it.
		startService(intent);
		
		String firstEnter = PreUtils.getInstance().getValue(getApplicationContext(), "first_enter");
		// A missing preference (null) counts as a first launch, the same as any value other than
		// "NO".
		if(!"NO".equals(firstEnter)) {
			inBottom = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_in_bottom);
			outBottom = AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_out_bottom);
			showAllChoose();
			enter.setVisibility(View.VISIBLE);
			// The guide adapter is installed on a later pass of the main looper, after onCreate
			// returns.
			handler.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					firstEnter();
				}
			}, 1);
		}else {
			dismissAllChoose();
			enter.setVisibility(View.GONE);
			notFirstEnter();
		}
		// The 1500 ms minimum is counted from here, just before InitTask starts.
		startTime = System.currentTimeMillis();
		new Thread(new InitTask()).start();
		// Ad setup is deferred 100 ms so it does not run inside onCreate.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				initAD();
			}
		}, 100);
	}
	
	/**
	 * 监测手机，查询是否第一次登录
	 */
	private void enterPhone() {
		// Without a network connection no device record is queried or written.
		if(NetTypeUtils.hasNetWork(getApplicationContext())) {
			BmobQuery<EnterPhone>query = new BmobQuery<EnterPhone>();
			TelephonyManager tm = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
			// The empty-string prefix turns a null device id into the text "null" instead of
			// passing null.
			String imei = "" + tm.getDeviceId();
			query.addWhereEqualTo("imei", imei);
			//执行查询方法
			query.findObjects(getApplication(), new FindListener<EnterPhone>() {
			    @Override
			    public void onSuccess(List<EnterPhone> phones) {
					// No match creates a new record. With duplicates, only the first returned
					// record is updated.
					if(phones == null || phones.size() == 0){
						enterFirst(imei);
					}else {
						notEnterFirst(phones.get(0));
					}
			    }
			    @Override
			    public void onError(int code, String msg) {
					// A failed query only shows a message; nothing is retried.
					Utils.showMsg(getApplication(), "error");
			    }
			});
		}
		
	}
	
	/**
	 * 初次进入
	 * @param imei
	 */
	private void enterFirst(String imei) {
		// New record keyed by IMEI with the manufacturer. User id and name are added only when
		// someone is logged in.
		EnterPhone ep = new EnterPhone();
		ep.setImei(imei);
		ep.setPhoneName("" + Build.MANUFACTURER);
		User user = User.getCurrentUser(getApplication(), User.class);
		if(user != null) {
			ep.setUid(user.getObjectId());
			ep.setUserName(user.getUsername());
		}
		ep.save(getApplication());
	}
	/**
	 * 非初次进入
	 * @param ep
	 */
	private void notEnterFirst(EnterPhone ep) {
		// Refreshes the manufacturer and, if logged in, the user on the existing record before
		// saving it back.
		ep.setPhoneName("" + Build.MANUFACTURER);
		User user = User.getCurrentUser(getApplication(), User.class);
		if(user != null) {
			ep.setUid(user.getObjectId());
			ep.setUserName(user.getUsername());
		}
		ep.update(getApplication());
	}
	
	/**
	 * Highlights the dot for the selected page and controls the enter button. It slides in only
	 * when moving from the third page to the fourth, e.g. index 2 to 3. Leaving the fourth page
	 * hides it with the slide-out animation. A jump straight to the last page leaves it hidden.
	 * lastView must be updated last because both checks compare against the previous page.
	 */
	private void choose(View view){
		for(View c : choose){
			if(view == c){
				c.setBackgroundResource(R.drawable.dot_press);
			}else{
				c.setBackgroundResource(R.drawable.dot_normal);
			}
		}
		if(view == choose[3] && lastView == choose[2]){
			enter.startAnimation(inBottom);
			enter.setVisibility(View.VISIBLE);
		}else{
			enter.setVisibility(View.GONE);
			if(lastView == choose[3]){
				enter.startAnimation(outBottom);
			}
		}
		lastView = view;
	}
	
	/**
	 * 设置所有的原点不可见
	 */
	private void dismissAllChoose(){
		// Used on the single-page splash, where the dots have nothing to track.
		for(View v : choose){
			v.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 设置所有的原点可见
	 */
	private void showAllChoose(){
		for(View v : choose){
			v.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds a full-screen ImageView that stretches its image to fill. The image itself is set
	 * later in instantiateItem from the resId array.
	 */
	private ImageView createPager(int imgRes) {
		ImageView iv = new ImageView(this);
		iv.setScaleType(ImageView.ScaleType.FIT_XY);
		ViewPager.LayoutParams lp = new ViewPager.LayoutParams();
		lp.width = ViewPager.LayoutParams.MATCH_PARENT;
		lp.height = ViewPager.LayoutParams.MATCH_PARENT;
		iv.setLayoutParams(lp);
		return iv;
	}
	
	/**
	 * Single-page adapter for returning launches; no page listener is attached because the dots
	 * are hidden.
	 */
	private void notFirstEnter() {
		final List<ImageView> viewList = new ArrayList<ImageView>();
		viewList.add(createPager(R.drawable.enter_cache));
		// resId is parallel to viewList: position i in one matches position i in the other.
		final int[] resId = {R.drawable.enter_cache};
		pager.setAdapter(new PagerAdapter() {
			
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
			
			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(viewList.get(position));
			}
			
			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(viewList.get(position));
				// The image resource is applied each time the page is instantiated, not when the
				// view is created.
				viewList.get(position).setImageResource(resId[position]);
				return viewList.get(position);
			}
			
			@Override
			public int getCount() {
				return viewList.size();
			}
		});
		pager.setCurrentItem(0);
	}
	
	/**
	 * 首次进入页面展示
	 */
	private void firstEnter() {
		// The guide's fourth page uses the same image as the returning-launch splash.
		final List<ImageView> viewList = new ArrayList<ImageView>();
		viewList.add(createPager(R.drawable.enter_cache41));
		viewList.add(createPager(R.drawable.enter_cache42));
		viewList.add(createPager(R.drawable.enter_cache43));
		viewList.add(createPager(R.drawable.enter_cache));
		
		final int[] resId = {R.drawable.enter_cache41, R.drawable.enter_cache42, R.drawable.enter_cache43, R.drawable.enter_cache};
		pager.setAdapter(new PagerAdapter() {
			
			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}
			
			@Override
			public void destroyItem(View container, int position, Object object) {
				((ViewPager) container).removeView(viewList.get(position));
			}
			
			@Override
			public Object instantiateItem(View container, int position) {
				((ViewPager) container).addView(viewList.get(position));
				viewList.get(position).setImageResource(resId[position]);
				return viewList.get(position);
			}
			
			@Override
			public int getCount() {
				return viewList.size();
			}
		});
		// Keeps the dots and the enter button in step with swipes through choose().
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int index) {
				choose(choose[index]);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
				
			}
		});
		pager.setCurrentItem(0);
		// Called directly to set the first dot and hide the enter button, which onCreate made
		// visible while lastView is still null.
		choose(choose[0]);
	}
	
	/**
	 * Runs off the main thread and reports completion with message 1. Statistics failures are
	 * caught inside initMTAConfig, so the message is still sent.
	 */
	private class InitTask implements Runnable {

		@Override
		public void run() {
			long time = System.currentTimeMillis();
			initMTAConfig(false);
			Log.e("MTAG", "initMTAConfig time : " + (System.currentTimeMillis() - time));
			handler.sendEmptyMessage(1);
		}
		
		
	}

	/**
	 * The false branch turns debug off and sends statistics at app launch. Both branches enable
	 * capture of uncaught exceptions.
	 */
	private void initMTAConfig(boolean isDebugMode) {
		if (isDebugMode) {
			//开启debug模式，方便定位错误
			StatConfig.setDebugEnable(true);
			// 根据情况，决定是否开启MTA对app未捕获异常的捕获
			StatConfig.setAutoExceptionCaught(true);
			//选择发送策略
			StatConfig.setStatSendStrategy(StatReportStrategy.INSTANT);
		} else {
			//关闭debug模式
			StatConfig.setDebugEnable(false);
			// 根据情况，决定是否开启MTA对app未捕获异常的捕获
			StatConfig.setAutoExceptionCaught(true);
			//选择发送策略 默认为启动时发送
			StatConfig.setStatSendStrategy(StatReportStrategy.APP_LAUNCH);
		}
		// This catch also absorbs the RuntimeException that getMetaDataValue throws when TA_APPKEY
		// is absent, so startup continues.
		try {
			long st = System.currentTimeMillis();
			
			StatService.startStatService(this, getMetaDataValue(getApplicationContext(), "TA_APPKEY"), "1.6.2");
			Log.i("TAG", "startStatService time : " + (System.currentTimeMillis() - st));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 读取meta中的数据
	 * 
	 * @param context : 用来获得PackageManager
	 * @param name : meta标签的名字
	 * @return
	 */
	public static String getMetaDataValue(Context context, String name) {
		// Reads the application's manifest meta-data. Non-string entries, such as integers, are
		// returned through toString().
		Object value = null;
		PackageManager packageManager = context.getPackageManager();
		ApplicationInfo applicationInfo;
		try {
			applicationInfo = packageManager.getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);
			if (applicationInfo != null && applicationInfo.metaData != null) {
				value = applicationInfo.metaData.get(name);
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(
					"Could not read the name in the manifest file.", e);
		}
		// An absent key is treated as a configuration error and fails loudly rather than returning
		// null.
		if (value == null) {
			throw new RuntimeException("The name '" + name
					+ "' is not defined in the manifest file's meta data.");
		}
		return value.toString();
	}
	
	/**
	 * Storing "NO" makes every later launch take the short splash path. finish() removes the
	 * welcome screen from the back stack.
	 */
	private void enter() {
		PreUtils.getInstance().setValue(getApplicationContext(), "first_enter", "NO");
		Intent intent = new Intent(getApplicationContext(),MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Only the view with id enter triggers navigation; other ids are ignored.
	 */
	public void enterMain(View v) {
		switch (v.getId()) {
		case R.id.enter:
			enter();
			break;

		default:
			break;
		}
	}
	
	private void initAD() {
		try {
			// Failures are printed and swallowed so ad setup never stops the welcome flow.
			Ads.init(this, "YOUR_ADS_APP_ID", "YOUR_ADS_SECRET");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	public void onBackPressed() {
		// Leaving with back also stops CoreService, unlike enter(), which leaves it running.
		finish();
		Intent intent = new Intent(this, CoreService.class);
		stopService(intent);
	}
	
}
