package com.galnonex.app.watchsnow.entity;

import cn.bmob.v3.BmobObject;

/**
 * 收藏表 数据表：Collect, one row per user id and diary.
 */
public class Collect extends BmobObject {

	private String uid;
	private Diary diary;

	public void setUid(String uid) {
		this.uid = uid;
	}

	public Diary getDiary() {
		return diary;
	}

	public void setDiary(Diary diary) {
		this.diary = diary;
	}
}
