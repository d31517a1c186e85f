// Stand-in for the Wandoujia ads SDK's AdListener (ad events; the stand-in sends none).
package com.wandoujia.ads.sdk;

public interface AdListener {
	void onLoadFailure();

	void onAdReady();

	void onAdPresent();

	void onAdDismiss();
}
