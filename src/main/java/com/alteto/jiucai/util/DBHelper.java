/*
 * Opens the local SQLite database and defines its schema: a stock table, a browsing-history table,
 * a view joining the two, and a county table. SQLiteOpenHelper calls onCreate only when the
 * database file is first created.
 */
package com.alteto.jiucai.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库：股票列表、股票浏览历史、区县列表
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "istock.db";
	private static final int DB_VERSION = 1;

	private DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * 每次返回新的实例，调用方用完自行关闭数据库
	 */
	public static DBHelper initDBHelper(Context ctx) {
		return new DBHelper(ctx);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE IF NOT EXISTS stock(code TEXT, name TEXT, py TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS stock_history(uid TEXT, code TEXT, created_at INTEGER, updated_at INTEGER)");
		// 浏览历史带上股票名称和拼音
		db.execSQL("CREATE VIEW IF NOT EXISTS view_history AS "
				+ "SELECT h.uid AS uid, h.code AS code, s.name AS name, s.py AS py "
				+ "FROM stock_history h JOIN stock s ON h.code = s.code");
		createCountyTable(db);
	}

	/**
	 * 创建区县表(已存在时不处理)
	 */
	public void createCountyTable(SQLiteDatabase db) {
		// IF NOT EXISTS lets this run again on an existing database without error, so it can also
		// be called outside onCreate.
		db.execSQL("CREATE TABLE IF NOT EXISTS county(code TEXT, province TEXT, county TEXT, py TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// 只有第一版，无需升级
	}
}
