/*
 * Opens the app's SQLite database with the name and version from DB and defines its schema.
 * onCreate builds the praise, collect and diary tables; onUpgrade first tries to add the time
 * column to the diary table and then reruns onCreate, and because every CREATE uses IF NOT EXISTS,
 * tables that already exist are left as they are.
 */
package com.galnonex.app.watchsnow.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

	private static final String TAG = DBHelper.class.getSimpleName();

	/**
	 * 创建赞、收藏和日记的数据表
	 */
	private void createMyTable(SQLiteDatabase db) {
		// The praise and collect tables share one layout: an autoincrement _id plus diary id, user
		// id and state.
		db.execSQL("CREATE TABLE   IF NOT EXISTS  "
				+ DB.Praise.table_name
				+ " ("
				+ DB.Praise._id
				+ "  integer primary key autoincrement,"
				+ DB.Praise.did
				+ "  varchar(20),"
				+ DB.Praise.uid
				+ "  varchar(20),"
				+ DB.Praise.state
				+ "  integer)");

		db.execSQL("CREATE TABLE   IF NOT EXISTS  "
				+ DB.Collect.table_name
				+ " ("
				+ DB.Collect._id
				+ "  integer primary key autoincrement,"
				+ DB.Collect.did
				+ "  varchar(20),"
				+ DB.Collect.uid
				+ "  varchar(20),"
				+ DB.Collect.state
				+ "  integer)");

		// 以下为离线功能的数据库创建

		db.execSQL("CREATE TABLE   IF NOT EXISTS  "
				+ DB._Diary.table_name
				+ " ("
				+ DB._Diary._id
				+ "  integer primary key autoincrement,"
				+ DB._Diary.title
				+ "  varchar(20),"
				+ DB._Diary.content
				+ "  varchar(20),"
				+ DB._Diary.voice
				+ "  varchar(20),"
				+ DB._Diary.voiceLength
				+ "  varchar(20),"
				+ DB._Diary.latitude
				+ "  double,"
				+ DB._Diary.longitude
				+ "  double,"
				+ DB._Diary.address
				+ "  varchar(20),"
				+ DB._Diary.praiseNum
				+ "  integer,"
				+ DB._Diary.commentNum
				+ "  integer,"
				+ DB._Diary.state
				+ "  integer,"
				+ DB._Diary.authorState
				+ "  integer,"
				+ DB._Diary.creator
				+ "  varchar(20),"
				+ DB._Diary.nickName
				+ "  varchar(20),"
				+ DB._Diary.imglocalUri
				+ "  varchar(20),"
				+ DB._Diary.time
				+ "  integer,"
				+ DB._Diary.type + "  integer)");

	}

	public DBHelper(Context context) {

		super(context, DB.DB_NAME, null, DB.DB_VERSION);
	}

	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createMyTable(db);

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String sql_alter_time = "alter table  " + DB._Diary.table_name + "  add  "
				+ DB._Diary.time + "   integer";

		// Any upgrade to version 2 or above attempts the ALTER; coming from version 1 it adds time
		// to the existing diary table.
		if (newVersion > 1) {
			addANewColum(sql_alter_time, db);
		}

		// Running onCreate afterwards creates any table still missing, such as an absent diary
		// table, which then already includes time.
		onCreate(db);

	}

	// 列已存在时 execSQL 会抛出异常，忽略即可
	private void addANewColum(String sql, SQLiteDatabase db) {

		// SQLite also rejects ALTER TABLE on a table that does not exist, so that case is ignored
		// here as well and left to onCreate.
		try {
			db.execSQL(sql);
		} catch (Exception e) {

		}
	}

}
