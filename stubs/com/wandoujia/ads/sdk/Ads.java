// Stand-in for the Wandoujia ads SDK's Ads. Plain: no ad server; the banner is a text saying it
// is an ad and the app wall a plain dialog.
package com.wandoujia.ads.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

public class Ads {

	public static void init(Context context, String appId, String secret) {
	}

	public static void showBannerAd(Activity activity, ViewGroup container, String adId) {
		TextView banner = new TextView(activity);
		banner.setText("广告");
		container.addView(banner);
	}

	public static void showAppWall(Activity activity, String wallId) {
		new AlertDialog.Builder(activity).setTitle("应用推荐").setMessage("暂无推荐应用")
				.setPositiveButton("关闭", null).show();
	}
}
