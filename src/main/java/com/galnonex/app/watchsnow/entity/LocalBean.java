/*
 * Public fields that hold one local database row linking a user to a diary.
 */
package com.galnonex.app.watchsnow.entity;

public class LocalBean{
	
	/**
	 * 本地数据库id
	 */
	public long id;
	
	/**
	 * 用户id
	 */
	public String uid;
	
	/**
	 * 日记id
	 */
	public String did;
	
	
	/**
	 * 状态
	 */
	public int state;
	
}
