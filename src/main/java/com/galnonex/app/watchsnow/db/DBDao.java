/*
 * Reads and writes the local SQLite tables for praise state, collect state and offline diaries
 * through one shared SQLiteDatabase. getInstance hands out a single DBDao whose constructor opens
 * a writable database via DBHelper; once that connection is closed, the next call builds a fresh
 * instance. Praise and collect lookups return maps keyed by "diaryId_userId", and their update
 * methods either insert or overwrite rows. Diary methods map Diary objects to the columns in
 * DB._Diary and back, and both the diary insert path and delete send the
 * Action_Update_No_Upload_Num broadcast.
 */
package com.galnonex.app.watchsnow.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.bmob.v3.datatype.BmobGeoPoint;

import com.galnonex.app.watchsnow.entity.Diary;
import com.galnonex.app.watchsnow.entity.LocalBean;
import com.galnonex.app.watchsnow.entity.User;
import com.galnonex.app.watchsnow.fdata.FData;
import com.galnonex.app.watchsnow.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DBDao {
	/**
	 * Shared by all callers; getInstance replaces it when its database is no longer open.
	 */
	private static DBDao instance = null;

	private DBHelper helper = null;
	private SQLiteDatabase db = null;

	/**
	 * 通过私有的构造器，通过传进来的上下文创建一个工具对象
	 * 
	 * @param context
	 */
	private DBDao(Context context) {
		helper = new DBHelper(context);
		db = helper.getWritableDatabase();
	}

	/**
	 * 判断当前要操作的数据库是否已经被关闭
	 * 
	 * @return 返回当前数据库的情况
	 */
	boolean isClosed() {
		// Reports closed if the helper or the database handle is missing or the connection is no
		// longer open, which is what makes getInstance rebuild the instance.
		return !(helper != null && db != null && db.isOpen());
	}

	/**
	 * 关闭数据库
	 */
	void close() {
		try {
			if (db != null)
				db.close();
			if (helper != null)
				helper.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获得本类的单例对象
	 * 
	 * @param context
	 *            上下文
	 * @return 返回本类的单例对象
	 */
	public static DBDao getInstance(Context context) {
		// The unlocked check skips the lock on the common path; the second check inside the lock
		// stops two threads that both saw a closed instance from each creating one.
		if (instance == null || instance.isClosed()) {
			// Releases the old helper and handle before the instance is dropped.
			if (instance != null)
				instance.close();

			synchronized (DBDao.class) {
				if (instance == null || instance.isClosed())
					instance = new DBDao(context);
			}
		}

		return instance;
	}

	/**
	 * 取得一个用户的点赞情况
	 */
	public Map<String, LocalBean> getPraises(String uid, String[] dids) {
		// Returns null, not an empty map, when no diary ids are given, so callers must handle
		// null.
		if (dids == null || dids.length <= 0)
			return null;

		// 日记 id 作为绑定参数传入，第一个参数为用户 id
		StringBuilder placeholders = new StringBuilder();
		String[] args = new String[dids.length + 1];
		args[0] = "" + uid;
		// Builds one placeholder per diary id and shifts each id one slot right in args because
		// args[0] holds the user id; for dids {a,b,c} this gives "?,?,?" and args {uid,a,b,c}.
		// With a single id the loop does not run and only the trailing "?" and args[1] are set.
		for (int i = 0; i < dids.length - 1; i++) {
			placeholders.append("?,");
			args[i + 1] = "" + dids[i];
		}
		placeholders.append("?");
		args[dids.length] = "" + dids[dids.length - 1];

		String sql = "select * from " + DB.Praise.table_name + " where "
				+ DB.Praise.uid + " = ?  and " + DB.Praise.did + " in ("
				+ placeholders.toString() + ")";

		Cursor cursor = db.rawQuery(sql, args);

		Map<String, LocalBean> result = new HashMap<String, LocalBean>();

		while (cursor.moveToNext()) {
			LocalBean item = new LocalBean();
			item.did = cursor.getString(cursor.getColumnIndex(DB.Praise.did));
			item.uid = cursor.getString(cursor.getColumnIndex(DB.Praise.uid));
			item.state = cursor.getInt(cursor.getColumnIndex(DB.Praise.state));
			item.id = cursor.getLong(cursor.getColumnIndex(DB.Praise._id));

			// Rows with the same diary and user share a key, so a later row replaces an earlier
			// one in the map.
			result.put(item.did + "_" + item.uid, item);
		}

		if (cursor != null && !cursor.isClosed())
			cursor.close();

		return result;

	}

	/**
	 * 更新点赞状态
	 * 
	 * @param item
	 *            赞的状态
	 */
	public long updatePraise(LocalBean item) {

		ContentValues values = new ContentValues();
		values.put(DB.Praise.did, item.did);
		values.put(DB.Praise.uid, item.uid);
		values.put(DB.Praise.state, item.state);

		// An id of 0 or less means the row was never stored, so it is inserted and the new row id
		// (or -1 on failure) is returned; otherwise the row with that _id is updated and the
		// number of changed rows is returned.
		return item.id <= 0 ? db.insert(DB.Praise.table_name, null, values) : db
				.update(DB.Praise.table_name, values,
						DB.Praise._id + " = ?",
						new String[] { String.valueOf(item.id) });

	}

	/**
	 * 取得一个用户对某些日记的收藏情况
	 */
	public Map<String, LocalBean> getCollects(String uid, String[] dids) {
		if (dids == null || dids.length <= 0)
			return null;

		// 日记 id 作为绑定参数传入，第一个参数为用户 id
		StringBuilder placeholders = new StringBuilder();
		String[] args = new String[dids.length + 1];
		args[0] = "" + uid;
		for (int i = 0; i < dids.length - 1; i++) {
			placeholders.append("?,");
			args[i + 1] = "" + dids[i];
		}
		placeholders.append("?");
		args[dids.length] = "" + dids[dids.length - 1];

		String sql = "select * from " + DB.Collect.table_name + " where "
				+ DB.Collect.uid + " = ?  and " + DB.Collect.did + " in ("
				+ placeholders.toString() + ")";

		Cursor cursor = db.rawQuery(sql, args);

		Map<String, LocalBean> result = new HashMap<String, LocalBean>();

		while (cursor.moveToNext()) {
			LocalBean item = new LocalBean();
			item.did = cursor
					.getString(cursor.getColumnIndex(DB.Collect.did));
			item.uid = cursor.getString(cursor.getColumnIndex(DB.Collect.uid));
			item.state = cursor.getInt(cursor
					.getColumnIndex(DB.Collect.state));
			item.id = cursor.getLong(cursor.getColumnIndex(DB.Collect._id));

			result.put(item.did + "_" + item.uid, item);
		}

		if (cursor != null && !cursor.isClosed())
			cursor.close();

		return result;

	}

	/**
	 * 更新收藏状态
	 * 
	 * @param item
	 *            收藏的状态
	 */
	public long updateCollect(LocalBean item) {

		ContentValues values = new ContentValues();
		values.put(DB.Collect.did, item.did);
		values.put(DB.Collect.uid, item.uid);
		values.put(DB.Collect.state, item.state);

		// Unlike updatePraise, this finds the row by user and diary id and ignores item.id, so a
		// collect can be saved without knowing its local row id.
		String query_sql = "select * from " + DB.Collect.table_name
				+ " where " + DB.Collect.uid + " = ?  and " + DB.Collect.did
				+ " = ?";

		Cursor cursor = db.rawQuery(query_sql,
				new String[] { "" + item.uid, "" + item.did });

		boolean existed = cursor != null && cursor.getCount() > 0;

		if (cursor != null && !cursor.isClosed())
			cursor.close();

		// When matching rows exist, all of them are updated and the number changed is returned;
		// otherwise one row is inserted and its row id (or -1) is returned.
		return existed ? db.update(DB.Collect.table_name, values, DB.Collect.uid
				+ " = ?  and " + DB.Collect.did + " = ?", new String[] {
				"" + item.uid, "" + item.did }) : db.insert(
				DB.Collect.table_name, null, values);

	}

	/**
	 * 取出所有日记信息
	 * 
	 * @return
	 */
	public List<Diary> getAllDiarys(User user) {

		// Sorting by _id descending lists the most recently inserted diary first.
		String sql = "select * from " + DB._Diary.table_name + " where "
				+ DB._Diary.creator + " = ? " + " order by " + DB._Diary._id
				+ " desc";
		Cursor cursor = db.rawQuery(sql, new String[] { user.getObjectId()
				+ "" });

		// Returns null rather than an empty list when the user has no stored diaries.
		if (cursor == null || cursor.getCount() <= 0) {
			if (cursor != null)
				cursor.close();
			return null;
		}

		List<Diary> result = new ArrayList<Diary>();

		while (cursor.moveToNext()) {
			Diary item = new Diary();

			item.setAddress(getString(cursor, DB._Diary.address));
			item.setAuthorState(getInt(cursor, DB._Diary.authorState));
			item.setCommentNum(getInt(cursor, DB._Diary.commentNum));
			item.setContent(getString(cursor, DB._Diary.content));
			// The creator column holds only the user's object id, so the passed user object is
			// attached instead of being rebuilt from the row.
			item.setCreator(user);
			// Image and voice file objects are not stored locally; only their local URIs and the
			// voice length are restored.
			item.setImage(null);
			item.setImglocalUri(getString(cursor, DB._Diary.imglocalUri));

			double latitude = getDouble(cursor, DB._Diary.latitude);
			double longitude = getDouble(cursor, DB._Diary.longitude);
			// BmobGeoPoint takes longitude first, then latitude.
			item.setLocation(new BmobGeoPoint(longitude, latitude));
            
			item.setNickName(getString(cursor, DB._Diary.nickName));
			item.setPraiseNum(getInt(cursor, DB._Diary.praiseNum));
			item.setState(getInt(cursor, DB._Diary.state));
			item.setTitle(getString(cursor, DB._Diary.title));
			item.setType(getInt(cursor, DB._Diary.type));
			item.setVoice(null);
			item.setVoiceUri(getString(cursor, DB._Diary.voice));
			item.setVoiceLength(getString(cursor, DB._Diary.voiceLength));
			item.setLocalId(getLong(cursor, DB._Diary._id));
			item.setClientTime(getLong(cursor, DB._Diary.time));

			result.add(item);

		}

		if (cursor != null && !cursor.isClosed())
			cursor.close();

		return result;

	}

	/**
	 * 把日记保存到本地
	 * 
	 * @param diary
	 * @return 插入时返回新行的 id（-1 表示失败）；如果本地 Diary 对象的 localId > 0，则更新数据并返回受影响的行数
	 */
	public long insertDiary(Diary diary, Context context) {

		ContentValues values = new ContentValues();

		values.put(DB._Diary.address, diary.getAddress());
		values.put(DB._Diary.authorState, diary.getAuthorState());
		values.put(DB._Diary.commentNum, diary.getCommentNum());
		values.put(DB._Diary.content, diary.getContent());
		values.put(DB._Diary.creator, diary.getCreator().getObjectId());
		values.put(DB._Diary.imglocalUri, diary.getImglocalUri());

		// Coordinates are written only when a location exists, leaving both columns NULL
		// otherwise.
		if (diary.getLocation() != null) {
			values.put(DB._Diary.latitude, diary.getLocation().getLatitude());
			values.put(DB._Diary.longitude, diary.getLocation().getLongitude());
		}

		values.put(DB._Diary.nickName, diary.getNickName());
		values.put(DB._Diary.praiseNum, diary.getPraiseNum());
		values.put(DB._Diary.state, diary.getState());
		values.put(DB._Diary.title, diary.getTitle());
		values.put(DB._Diary.type, diary.getType());
		values.put(DB._Diary.voice, diary.getVoiceUri());
		values.put(DB._Diary.voiceLength, diary.getVoiceLength());
		values.put(DB._Diary.time, diary.getClientTime());

		// A localId of 0 or less marks a diary not yet stored; only this insert path sends the
		// broadcast, which goes out before the row is written. A positive localId updates that row
		// and returns the number of rows changed.
		if (diary.getLocalId() <= 0) {
			Utils.sendBroadcast(context,
					FData.Action_Update_No_Upload_Num);
			return db.insert(DB._Diary.table_name, null, values);
		}

		else

			return db.update(DB._Diary.table_name, values, DB._Diary._id
					+ " = ?", new String[] { diary.getLocalId() + "" });

	}

	/**
	 * 删除本地保存的日记
	 * 
	 * @param diary
	 * @return 返回删除的行数，diary 为 null 时返回 -1
	 */
	public long delete(Diary diary, Context context) {
		// The broadcast is sent before the delete runs, and rows are matched by the diary's local
		// id alone.
		if (diary != null) {
			Utils.sendBroadcast(context,
					FData.Action_Update_No_Upload_Num);

			return db.delete(DB._Diary.table_name, DB._Diary._id + " = ? ",
					new String[] { diary.getLocalId() + "" });

		} else
			return -1;

	}

	/**
	 * 动态得出未上传的日记有多少
	 */
	public int getNoUploadNumber(User mUser) {

		// Counts every stored diary row of this user; only the cursor's row count is used, so just
		// two columns are selected.
		String sql = "select " + DB._Diary._id + "," + DB._Diary.creator
				+ " from " + DB._Diary.table_name + " where "
				+ DB._Diary.creator + " = ? ";

		Cursor cursor = db.rawQuery(sql, new String[] { mUser.getObjectId()
				+ "" });

		int result = 0;

		if (cursor != null)
			result = cursor.getCount();

		if (cursor != null && !cursor.isClosed())
			cursor.close();

		return result;

	}

	/**
	 * 按列名取值
	 * 
	 * @param cursor
	 *            指针
	 * @param name
	 *            列名
	 * @return 返回该列的值
	 */
	String getString(Cursor cursor, String name) {
		// Each of these helpers resolves the column index by name on every call, so it does not
		// depend on the column order returned by select *.
		return cursor.getString(cursor.getColumnIndex(name));
	}

	/**
	 * 按列名取值
	 * 
	 * @param cursor
	 *            指针
	 * @param name
	 *            列名
	 * @return 返回该列的值
	 */
	int getInt(Cursor cursor, String name) {
		return cursor.getInt(cursor.getColumnIndex(name));
	}

	/**
	 * 按列名取值
	 * 
	 * @param cursor
	 *            指针
	 * @param name
	 *            列名
	 * @return 返回该列的值
	 */
	long getLong(Cursor cursor, String name) {
		return cursor.getLong(cursor.getColumnIndex(name));
	}

	/**
	 * 按列名取值
	 * 
	 * @param cursor
	 *            指针
	 * @param name
	 *            列名
	 * @return 返回该列的值
	 */
	double getDouble(Cursor cursor, String name) {
		return cursor.getDouble(cursor.getColumnIndex(name));
	}

	public static long testId = 1;

}
