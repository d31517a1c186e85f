package com.galnonex.app.watchsnow.entity;

import cn.bmob.v3.BmobObject;

/**
 * 设备表 数据表：EnterPhone, one row per device imei.
 */
public class EnterPhone extends BmobObject {

	private String imei;
	private String phoneName;
	private String uid;
	private String userName;

	public void setImei(String imei) {
		this.imei = imei;
	}

	public void setPhoneName(String phoneName) {
		this.phoneName = phoneName;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
