package com.galnonex.app.watchsnow.entity;

import cn.bmob.v3.BmobObject;

/**
 * 意见反馈表 数据表：Feedback
 */
public class Feedback extends BmobObject {

	private String feedbackContent;
	private Integer versionCode;
	private String versionName;
	private String phoneName;
	private String imei;
	private User feedbackUser;

	public void setFeedbackContent(String feedbackContent) {
		this.feedbackContent = feedbackContent;
	}

	public void setVersionCode(Integer versionCode) {
		this.versionCode = versionCode;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public void setPhoneName(String phoneName) {
		this.phoneName = phoneName;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public void setFeedbackUser(User feedbackUser) {
		this.feedbackUser = feedbackUser;
	}
}
