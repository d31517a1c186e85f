/*
 * Holds the constants that describe the local SQLite store: the file name and schema version that
 * DBHelper passes to SQLiteOpenHelper, and the table and column names that DBHelper uses to build
 * the tables and DBDao uses to read and write them.
 */
package com.galnonex.app.watchsnow.db;

/**
 * 管理数据库的常量
 * 
 */
public class DB {

	/**
	 * Raising this value makes SQLiteOpenHelper call DBHelper.onUpgrade on an existing database;
	 * at 2 that upgrade adds the time column to the diary table.
	 */
	public static final int DB_VERSION = 2;
	public static final String DB_NAME = "his_diary.db";

	// exist or not...
	public static final int YES = 1;
	public static final int NO = 2;
	/**
	 * The send-state codes run from 1 to 4 and reuse the values of YES and NO, so a stored integer
	 * alone does not tell which set it belongs to.
	 */
	public static final int NO_SEND = 1;
	public static final int IS_SENDING = 2;
	public static final int SEND_SUCCESS = 3;
	public static final int SEND_FAILED = 4;

	// 赞和收藏的数据表
	public static final class Praise {
		public static final String table_name = "praise_table";
		public static final String _id = "_id";
		public static final String did = "diary_id";
		public static final String uid = "user_id";
		public static final String state = "state";
	}

	public static final class Collect {
		public static final String table_name = "collect_table";
		public static final String _id = "_id";
		public static final String did = "diary_id";
		public static final String uid = "user_id";
		public static final String state = "state";
	}

	// for local use
	public static final class _Diary {
		public static final String table_name = "diary_table";

		public static final String _id = "_id";
		public static String title = "title";
		public static String content = "content";
		public static String voice = "voice";
		public static String voiceLength = "voice_length";
		public static String latitude = "latitude";
		public static String longitude = "longitude";
		public static String address = "address";
		public static String praiseNum = "praise_num";
		/**
		 * The column is named "comment".
		 */
		public static String commentNum = "comment";
		public static String type = "type";
		public static String state = "state";
		public static String authorState = "author_state";
		public static String creator = "creator";
		public static String nickName = "nick_name";
		public static String imglocalUri = "img_local_uri";
		public static String time = "time";
	}

}
