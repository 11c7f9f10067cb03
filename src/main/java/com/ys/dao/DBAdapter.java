/*
 * Reads and writes the local SQLite database through short-lived DBHelper connections. Each static
 * lookup passes fixed SQL to getTypeForUpdate or getUserType(String), which open a writable
 * database, copy each cursor row into a HashMap keyed by fixed names, and close cursor, database
 * and helper in finally. The static dbHelper and db fields are shared by all these calls: each
 * call overwrites them and leaves them null when it ends. execSQL follows the same open-run-close
 * order for statements that return no rows.
 */
package com.ys.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ys.model.TbUserType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DBAdapter {

	/**
	 * Passed to every DBHelper this class creates, so every method here opens the same file at
	 * schema version 1.
	 */
	public static final String DB_NAME = "yswl_local.db";// 数据库名
	public static final int DB_VERSION = 1;// 数据库版本
	/**
	 * Only the instance method getUserTypeList reads this; all static methods take their own
	 * Context.
	 */
	private Context context; 
	/**
	 * Shared by every call in this class; set at the start of a call and reset to null in its
	 * finally block.
	 */
	private static DBHelper dbHelper;
	private static SQLiteDatabase db = null;

	public DBAdapter(Context context) {
		this.context = context;
	}

	/**
	 * 执行SQL，用于更新数据
	 * @param context
	 * @param sql
	 */
	public static void execSQL(Context context,String sql){
		try {
			// A new helper is built on each call and closed at the end, so no connection outlives
			// the statement.
			dbHelper=new DBHelper(context,DB_NAME, null,DB_VERSION);
			db=dbHelper.getWritableDatabase();
			db.execSQL(sql);
		} catch (Exception e) {
			// Errors are printed and swallowed, so the caller cannot tell whether the statement
			// ran.
			System.out.println(e.getMessage());
		}finally{
			// The null assignments run whether or not the preceding if succeeds.
			if (db != null && db.isOpen()) db.close();db=null;
			if(dbHelper!=null) dbHelper.close();dbHelper=null;
		}
	}
	
	/**
	 * 货车类型
	 * @param context
	 * @return
	 */
	public static List<HashMap<String, String>> getTruckType(Context context){
		return getTypeForUpdate(context,"select * from TruckType");
	}
	/**
	 * 货类
	 * @param context
	 * @return
	 */
	public static List<HashMap<String, String>> getGoodsType(Context context){
		return getTypeForUpdate(context,"select * from GoodsType");
	}
	public static List<HashMap<String, String>> getYsType(Context context){
		return getTypeForUpdate(context,"select * from YsType");
	}
	public static List<HashMap<String, String>> getWxType(Context context){
		return getTypeForUpdate(context,"select * from WxType");
	}
	public static List<HashMap<String, String>> getHwType(Context context){
		return getTypeForUpdate(context,"select * from HwType");
	}
	public static List<HashMap<String, String>> getStorageType(Context context){
		return getTypeForUpdate(context,"select * from StorageType");
	}
	public static List<HashMap<String, String>> getClType(Context context){
		return getTypeForUpdate(context,"select * from ClType");
	}
	public static List<HashMap<String, String>> getGyType(Context context){
		return getTypeForUpdate(context,"select * from GyType");
	}
	public static List<HashMap<String, String>> getHqType(Context context){
		return getTypeForUpdate(context,"select * from HqType");
	}
	public static List<HashMap<String, String>> getQyType(Context context){
		return getTypeForUpdate(context,"select * from QyType");
	}
	/**
	 * 服务
	 * @param context
	 * @return
	 */
	public static List<HashMap<String, String>> getServiceType(Context context){
		return getTypeForUpdate(context,"select * from ServiceInfoType");
	}
	/**
	 * 运力
	 * @param context
	 * @return
	 */
	public static List<HashMap<String, String>> getSupplyType(Context context){
		return getTypeForUpdate(context,"select * from SupplyInfoType");
	}

	/**
	 * 按城市名前缀获取城市列表
	 * @param context
	 * @param cityname
	 * @return
	 */
	@SuppressWarnings("static-access")
	public static List<HashMap<String, String>> getWeatherCity(Context context,String cityname){
		// 转义单引号，防止拼接进SQL时被注入
		String safeName = cityname == null ? null : cityname.replace("'", "''");
		// The prefix match keeps only ids longer than five characters; a null name ends up as the
		// literal text "null%" in the pattern.
		return getTypeForUpdate(context,"select * from WeatherCity where cityname like '"+safeName+"%' and length(id)>5");
	}
	
	/**
	 * 获取类型数据
	 * @param context
	 * @param sql
	 * @return
	 */
	public static List<HashMap<String, String>> getTypeForUpdate(Context context,String sql){
		List<HashMap<String, String>> result=null;
		// This setup sits outside the try, so a failure to open the database is thrown to the
		// caller instead of being printed.
		dbHelper=new DBHelper(context,DB_NAME, null,DB_VERSION);
		db=dbHelper.getWritableDatabase();
		Cursor c = null;
		try {
			// The list exists before rawQuery runs, so a query error returns the rows read so far
			// (possibly none) rather than null.
			result= new ArrayList<HashMap<String, String>>();
			c = db.rawQuery(sql, null);
			while (c.moveToNext()) {
				HashMap<String, String> map = new HashMap<String, String>();
				
				// Columns are read by position, not name, so tables whose first three columns use
				// other names (ServiceInfoTypeId, ServiceTypeName, UpdateTime) still land under
				// id, name and updatetime.
				map.put("id", c.getString(0));
				map.put("name", c.getString(1));
				map.put("updatetime", c.getString(2));
				result.add(map);
			}
		} catch (Exception e) {
			System.out.println("getTypeForUpdate"+e.getMessage());
			
		} finally {
			if (c != null && !c.isClosed()) c.close();c=null;
			if (db != null && db.isOpen()) db.close();db=null;
			if(dbHelper!=null) dbHelper.close();dbHelper=null;
		}
		return result;
	}

	
	/**
	 * 获取用户类型
	 * @param context
	 * @return
	 */
	public static List<HashMap<String, String>> getUserType(Context context){
		return getUserType(context,"select * from UserType");
	}
	/**
	 * 
	 * @param context
	 * @param pid 父ID
	 * @return
	 */
	public static List<HashMap<String, String>> getUserType(Context context,int pid){
		// ParentId is a text column; SQLite gives the numeric literal text affinity before
		// comparing, so pid 3 matches a stored '3'.
		return getUserType(context,"select * from UserType where ParentId="+pid);
	}
	
	public static List<HashMap<String, String>> getUserType(Context context,String sql){
		List<HashMap<String, String>> result=null;
		dbHelper=new DBHelper(context,DB_NAME, null,DB_VERSION);
		db=dbHelper.getWritableDatabase();
		Cursor c = null;
		try {
			result = new ArrayList<HashMap<String, String>>();
			c = db.rawQuery(sql, null);
			while (c.moveToNext()) {
				HashMap<String, String> map = new HashMap<String, String>();
				
				// The column positions follow the UserType schema order: UserTypeId, ParentId,
				// UserTypeName, UpdateTime.
				map.put("id", c.getString(0));
				map.put("parentid", c.getString(1));
				map.put("name", c.getString(2));
				map.put("updatetime", c.getString(3));
				result.add(map);
			}
		} catch (Exception e) {
			System.out.println("getUserTypeList"+e.getMessage());
		} finally {
			if (c != null && !c.isClosed()) c.close();c=null;
			if (db != null && db.isOpen()) db.close();db=null;
			if(dbHelper!=null) dbHelper.close();dbHelper=null;
		}
		return result;
	}
	
	public List<HashMap<String, String>> getUserTypeList(int parentId){
		List<HashMap<String, String>> result=null;
		dbHelper=new DBHelper(context,DB_NAME, null,DB_VERSION);
		db=dbHelper.getWritableDatabase();
		Cursor c = null;
		try {
			result = new ArrayList<HashMap<String, String>>();
			// The columns are named explicitly, so this order (id, name, parentid) differs from
			// getUserType(String), and no updatetime key is produced.
			String sql = "select UserTypeId,UserTypeName,ParentId from "+TbUserType.TbName
						+" where ParentId="+parentId;
			c = db.rawQuery(sql, null);
			while (c.moveToNext()) {
				HashMap<String, String> map = new HashMap<String, String>();
				
				map.put("id", c.getString(0));
				map.put("name", c.getString(1));					
				map.put("parentid", c.getString(2));
				result.add(map);
			}
		} catch (Exception e) {
			System.out.println("getUserTypeList"+e.getMessage());
		} finally {
			if (c != null && !c.isClosed()) c.close();c=null;
			if (db != null && db.isOpen()) db.close();db=null;
			if(dbHelper!=null) dbHelper.close();dbHelper=null;
		}
		return result;
	}
}
