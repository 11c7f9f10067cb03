/*
 * Defines the local schema as fourteen CREATE TABLE IF NOT EXISTS statements, all with text
 * columns. SQLiteOpenHelper calls onCreate to run every statement when it first creates the file.
 * When the stored version is lower than the one passed in, it calls onUpgrade, which drops
 * thirteen tables and rebuilds them through onCreate. WeatherCity is not dropped there, so its
 * rows survive an upgrade.
 */
package com.ys.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 数据库创建及版本升级
 */
public class DBHelper extends SQLiteOpenHelper {
	
	//货车类型表
	private String truckType="create table if not exists TruckType(id varchar(60),name varchar(60),updatetime varchar(30))";
	//货类型表
	private String goodsType="create table if not exists GoodsType(id varchar(60),name varchar(60),updatetime varchar(30))";
	private String ysType="create table if not exists YsType(id varchar(60),name varchar(60),updatetime varchar(30))";
	//维修类型表
	private String wxType="create table if not exists WxType(id varchar(60),name varchar(60),updatetime varchar(30))";
	//货物类型表
	private String hwType="create table if not exists HwType(id varchar(60),name varchar(60),updatetime varchar(30))";
	//仓库类型表
	private String storageType="create table if not exists StorageType(id varchar(60),name varchar(60),updatetime varchar(30))";
	//材料类型表
	private String clType="create table if not exists ClType(id varchar(60),name varchar(60),updatetime varchar(30))";
	/**
	 * These tables share the id/name/updatetime layout that DBAdapter.getTypeForUpdate reads by
	 * column position.
	 */
	private String gyType="create table if not exists GyType(id varchar(60),name varchar(60),updatetime varchar(30))";
	private String hqType="create table if not exists HqType(id varchar(60),name varchar(60),updatetime varchar(30))";
	private String qyType="create table if not exists QyType(id varchar(60),name varchar(60),updatetime varchar(30))";
	//服务类型表
	private String serviceInfoType="create table if not exists ServiceInfoType(ServiceInfoTypeId varchar(5),ServiceTypeName varchar(30),UpdateTime varchar(30))";
	//运力类型表
	private String supplyInfoType="create table if not exists SupplyInfoType(SupplyInfoTypeId varchar(5),SupplyInfoTypeName varchar(30),UpdateTime varchar(30))";
	//用户类型表
	private String userType="create table if not exists UserType(UserTypeId varchar(5),ParentId varchar(5),UserTypeName varchar(30),UpdateTime varchar(30))";
	//城市天气信息表
	private String weatherCity="create table if not exists WeatherCity(id varchar(60),cityname varchar(60),zt varchar(10))";
	
		
	/**
	 * DBAdapter always passes DB_NAME, a null cursor factory and DB_VERSION; raising that version
	 * is what makes SQLiteOpenHelper call onUpgrade.
	 */
	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,int version) {
		super(context, name, factory, version);
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		// The statements run in order; if one throws, the later tables are not created, and the
		// error is printed and the database closed rather than rethrown.
		try {
			System.out.println("DBHelper----onCreate");
			// Because every statement uses IF NOT EXISTS, tables already present in the file keep
			// their rows.
			db.execSQL(goodsType);
			db.execSQL(truckType);
			db.execSQL(ysType);
			db.execSQL(wxType);
			db.execSQL(hwType);
			db.execSQL(storageType);
			db.execSQL(clType);
			db.execSQL(gyType);
			db.execSQL(hqType);
			db.execSQL(qyType);
			db.execSQL(serviceInfoType);
			db.execSQL(userType);
			db.execSQL(supplyInfoType);
			db.execSQL(weatherCity);
		} catch (Exception e) {
			System.out.println("DBHelper-onCreate:"+e.getMessage());
			if(db!=null && db.isOpen()) db.close();
		}

	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			// Every table dropped here loses its data; onCreate then recreates it empty.
			db.execSQL("DROP TABLE IF EXISTS GoodsType");
			db.execSQL("DROP TABLE IF EXISTS TruckType");
			db.execSQL("DROP TABLE IF EXISTS YsType");
			db.execSQL("DROP TABLE IF EXISTS WxType");
			db.execSQL("DROP TABLE IF EXISTS HwType");
			db.execSQL("DROP TABLE IF EXISTS StorageType");
			db.execSQL("DROP TABLE IF EXISTS ClType");
			db.execSQL("DROP TABLE IF EXISTS GyType");
			db.execSQL("DROP TABLE IF EXISTS HqType");
			db.execSQL("DROP TABLE IF EXISTS QyType");
			db.execSQL("DROP TABLE IF EXISTS ServiceInfoType");
			db.execSQL("DROP TABLE IF EXISTS UserType");
			db.execSQL("DROP TABLE IF EXISTS SupplyInfoType");
			// WeatherCity is not in the drop list, and its CREATE IF NOT EXISTS leaves the
			// existing table untouched.
			onCreate(db);
		} catch (Exception e) {
			System.out.println("DBHelper-onUpgrade:"+e.getMessage());
			if(db!=null && db.isOpen()) db.close();
		}
	}
}
