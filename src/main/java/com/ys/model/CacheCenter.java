/*
 * Process-wide static holders for one session's track start and end coordinates, an open flag, a
 * licence number and a point chosen on a map; every field starts null.
 */
package com.ys.model;

public class CacheCenter {
	// 记录所有轨迹（单次会话）
	public static String Track_Start_Longitude = null;
	public static String Track_Start_Latitude = null;
	public static String Track_End_Longitude = null;
	public static String Track_End_Latitude = null;
	public static String IsOpen = null;// 关闭状态
	public static String LicenseNumber = null;// 车牌号
	
	
	//地图选点信息
	public static String Choose_Map_Latitude=null; 
	public static String Choose_Map_Longitude=null;
}
