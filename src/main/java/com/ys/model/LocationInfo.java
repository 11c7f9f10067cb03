package com.ys.model;

/**
 * Static current-location values. The three name fields start null while the ids and Show names
 * start "", so the first three need a null check. Longitude and Latitude default to 0.
 */
public class LocationInfo {
	public static String CityName=null;// 当前城市
	public static String DistrictName=null;// 当前区县
	public static String CurrentCity=null;// 当前城市
	public static String CityId = ""; // 当前全局CityId
	public static String DistrictId = "";// 当前全局区县id
	public static String ProvinceId = ""; // 当前全局ProvinceId
	public static String ShowCityName = ""; // 显示城市名称
	public static String ShowDistrictName = "";// 显示的区县名称
	public static String ShowProvinceName = ""; //显示省份名称
	public static double Longitude = 0;// 经度
	public static double Latitude = 0;// 纬度
}
