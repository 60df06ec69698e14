/*
 * Gives static access to one SQLiteOpenHelper over the database file wc.sqlite. The helper lives
 * in a nested holder class that is loaded, and so creates it, on the first getInstance call.
 * Queries and statements all go through that shared helper. ReSetDB swaps in a new helper, and
 * CloseDB closes the current one and deletes the file. onCreate and onUpgrade do nothing, so
 * tables exist only once SQL statements create them.
 */
package com.wc.wisecreatehomeautomation.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.wc.wisecreatehomeautomation.common.MyApplication;

import java.util.List;

public class DBOpenHelper extends SQLiteOpenHelper {
	private static String name = "wc.sqlite";

	/**
	 * 数据库操作帮助类
	 * 
	 * @param context
	 */
	private DBOpenHelper(Context context) {
		super(context, name, null, 1);
	}

	private static DBOpenHelper getInstance() {
		return DBOpenHelperClass.help;
	}
	
	/**
	 * 静态内部类，不主动加载
	 */
	private static class DBOpenHelperClass {
		/**
		 * Not final, so ReSetDB can replace it.
		 */
		private static DBOpenHelper help = new DBOpenHelper(MyApplication.getApplication());

		public static void ReSetDB() {
			help = new DBOpenHelper(MyApplication.getApplication());
		}
		
		public static void CloseDB(){
			help.close();
			MyApplication.getApplication().deleteDatabase(name);
		}
	}

	/**
	 * 重置数据库
	 */
	public static void ReSetDB() {
		DBOpenHelperClass.ReSetDB();
	}
	
	/**
	 * 关闭数据库
	 */
	public static void CloseDB(){
		DBOpenHelperClass.CloseDB();
	}
	
	public static String getPath(){
		return getReadDatabase().getPath();
	}
	
	/**
	 * 查询数据
	 * @param sql
	 * @return
	 */
	public static Cursor queryData(String sql){
		SQLiteDatabase db = getReadDatabase();
		// The caller owns the returned cursor and must close it.
		Cursor cursor = db.rawQuery(sql, null);
		return cursor;
	}
	
	public static void Close(){
		SQLiteDatabase db = getReadDatabase();
		db.close();
	}

	// 判断表是否存在
	public static boolean tableExists(String table) {
		boolean exists = false;
		Cursor cursor = null;
		try {
			String sql_table = "select name from sqlite_master where type = 'table' and name = '" + table + "'";
			cursor = queryData(sql_table);
			// True when sqlite_master has a table of that name; any exception leaves the result
			// false.
			exists = cursor.moveToFirst();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return exists;
	}
	
	/**
	 * 执行一条数据库操作语句
	 * @param sql
	 * @return
	 */
	public static boolean execSql(String sql){
		SQLiteDatabase db = getWriteDatabase();
		boolean isCan = false;
		try {
			db.execSQL(sql);
			isCan = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isCan;
	}
	
	/**
	 * 执行数据库语句列表
	 * @param sqls
	 * @return
	 */
	public static Boolean execSqlList(List<String> sqls){
		SQLiteDatabase db = getInstance().getWritableDatabase();
		Boolean isCan = false;
		db.beginTransaction();
		try {
			for (String sql : sqls) {
				db.execSQL(sql);
			}
			// Reached only when every statement has run. If one throws, endTransaction rolls back
			// the whole list: with three statements and the second failing, none is kept and false
			// is returned. An empty list returns true.
			db.setTransactionSuccessful();
			isCan = true;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				try {
					db.endTransaction();
				} catch (Exception ex) {
				}
			}
		}
		return isCan;
	}

	/**
	 * 获取写入数据库
	 * 
	 * @return
	 */
	private static synchronized SQLiteDatabase getWriteDatabase() {
		return getInstance().getWritableDatabase();
	}

	/**
	 * 获取读数据库
	 * 
	 * @return
	 */
	private static synchronized SQLiteDatabase getReadDatabase() {
		return getInstance().getReadableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}
}
