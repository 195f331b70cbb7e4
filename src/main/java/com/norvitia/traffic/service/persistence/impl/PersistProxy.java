package com.norvitia.traffic.service.persistence.impl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norvitia.traffic.service.persistence.IPersistProxy;
import com.norvitia.traffic.util.Sqlite3TableColumn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据持久化的SQLite实现
 * 表: cache(应答缓存, CacheOpt)、message(消息)、monitorInfo(监控点)、searchhis(搜索历史, SearchHisCache)。
 * 调用者每次操作都 new 一个 PersistProxy, 所以数据库连接由同一程序的所有实例共用, 不在每次操作后关闭。
 */
public class PersistProxy implements IPersistProxy {

	private static final String DB_NAME = "traffic.db";

	/** 表结构变化时加一 */
	private static final int DB_VERSION = 1;

	/** 共用的数据库帮助类, 属于 helperContext 这个程序 */
	private static DBHelper helper;
	private static Context helperContext;

	private DBHelper dbHelper;

	public PersistProxy(Context context) {
		dbHelper = getHelper(context.getApplicationContext());
	}

	private static synchronized DBHelper getHelper(Context appContext) {
		// A new application (a test's fresh host) gets a helper of its own.
		if (helper == null || helperContext != appContext) {
			helper = new DBHelper(appContext);
			helperContext = appContext;
		}
		return helper;
	}

	/**
	 * 建表
	 */
	private static class DBHelper extends SQLiteOpenHelper {

		public DBHelper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// key: "bannerJson", "insuranceBannerJson", "adJson", <user>+"FavoritesCatch"; val: the
			// server's reply text.
			db.execSQL("CREATE TABLE cache(key TEXT, val TEXT)");
			// saveMessage fills only title and content, so times defaults to the insert time.
			db.execSQL("CREATE TABLE message(id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, content TEXT,"
					+ " times TEXT DEFAULT CURRENT_TIMESTAMP)");
			db.execSQL("CREATE TABLE monitorInfo(DISPLAY_NAME TEXT, DIRECTION TEXT, POINT_NO TEXT, POINT_ENAME TEXT,"
					+ " SEGMENT_ID TEXT, POINT_NAME TEXT, LONGITUDE TEXT, LATITUDE TEXT, PIC TEXT, ISPOINT TEXT,"
					+ " KEYS TEXT, POINTLEVEL TEXT, ROAD_NAME TEXT)");
			db.execSQL("CREATE TABLE searchhis(key TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Only version 1 exists.
		}
	}

	/**
	 * 执行SQL语句
	 */
	@Override
	public void execute(String sql) {
		dbHelper.getWritableDatabase().execSQL(sql);
	}

	/**
	 * 执行SQL语句, 带输入参数
	 */
	@Override
	public void execute(String sql, Object[] bindArgs) {
		dbHelper.getWritableDatabase().execSQL(sql, bindArgs);
	}

	/**
	 * 保存数据
	 * @return 新行的 rowid, 出错时 -1
	 */
	@Override
	public long insert(String table, String nullColumnHack, ContentValues values) {
		return dbHelper.getWritableDatabase().insert(table, nullColumnHack, values);
	}

	/**
	 * 删除指定条件的数据, whereClause 为 null 时删除全部
	 * @return 删除的行数
	 */
	@Override
	public int delete(String table, String whereClause, String[] whereArgs) {
		return dbHelper.getWritableDatabase().delete(table, whereClause, whereArgs);
	}

	/**
	 * 修改指定条件的数据
	 * @return 修改的行数
	 */
	@Override
	public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
		return dbHelper.getWritableDatabase().update(table, values, whereClause, whereArgs);
	}

	/**
	 * 查询数据
	 * @param statement 查询语句, 值用 ? 表示
	 * @param args ? 的值, 没有时为 null
	 * @param table 要读出的列; 每行一个Map, 以列名为键, 值为文本(列不在结果中或为空时为 null)
	 */
	@Override
	public ArrayList<Map<String, Object>> query(String statement, String[] args, List<Sqlite3TableColumn> table) {
		ArrayList<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		Cursor cursor = dbHelper.getReadableDatabase().rawQuery(statement, args);
		try {
			while (cursor.moveToNext()) {
				Map<String, Object> row = new HashMap<String, Object>();
				for (Sqlite3TableColumn column : table) {
					String name = column.getColumnName();
					int index = cursor.getColumnIndex(name);
					// Every column callers ask for is SQLITE3_TEXT, so values are read as text.
					row.put(name, index < 0 ? null : cursor.getString(index));
				}
				result.add(row);
			}
		} finally {
			cursor.close();
		}
		return result;
	}

	/**
	 * 关闭数据连接; 共用的连接在下次操作时重新打开
	 */
	@Override
	public void close(SQLiteDatabase db) {
		if (db != null && db.isOpen()) {
			db.close();
		}
	}
}
