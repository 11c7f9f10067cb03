/*
 * Process-wide static holders for the province, city and district chosen as start and end, each as
 * a name and id pair. An empty string, not null, means nothing was chosen, which
 * SetGoodsActivity's null-or-empty checks accept. The three clear methods reset all or one side of
 * these pairs.
 */
package com.ys.model;

public class LocationModel {

	public static String ProvinceId_Start = ""; // 起点ProvinceId
	public static String ProvinceName_Start = ""; // 起点省份名称

	public static String CityId_Start = ""; // 起点CityId
	public static String CityName_Start = ""; // 起点城市名称

	public static String DistrictId_Start = ""; // 起点DistrictId
	public static String DistrictName_Start = ""; // 起点区县名称

	public static String ProvinceId_End = ""; // 终点ProvinceId
	public static String ProvinceName_End = ""; // 终点省份名称

	public static String CityId_End = ""; // 终点CityId
	public static String CityName_End = ""; // 终点城市名称

	public static String DistrictId_End = ""; // 终点DistrictId
	public static String DistrictName_End = ""; // 终点区县名称

	public static String ComeFrom_P = ""; // 地图来源
	public static String ComeFromId_P = ""; // 地图来源

	public static String ComeFrom_C = ""; // 地图来源
	public static String ComeFromId_C = ""; // 地图来源

	public static String ComeFrom_D = ""; // 地图来源
	public static String ComeFromId_D = ""; // 地图来源

	/**
	 * Default distance, held as text.
	 */
	public static String distance = "5";// 默认距离

	/**
	 * Resets both sides and the P and C source pairs, but leaves ComeFrom_D, ComeFromId_D and
	 * distance as they are.
	 */
	public static void clear() {
		ProvinceName_Start = "";
		CityName_Start = "";

		ProvinceId_Start = "";
		CityId_Start = "";

		ProvinceName_End = "";
		CityName_End = "";

		ProvinceId_End = "";
		CityId_End = "";

		ComeFrom_P = "";
		ComeFromId_P = "";

		ComeFrom_C = "";
		ComeFromId_C = "";

		DistrictName_End = "";
		DistrictId_End = "";
		DistrictName_Start = "";
		DistrictId_Start = "";
	}

	/**
	 * Resets only the end-side names and ids.
	 */
	public static void clearEndP() {
		ProvinceName_End = "";
		CityName_End = "";

		ProvinceId_End = "";
		CityId_End = "";

		DistrictName_End = "";
		DistrictId_End = "";
	}

	/**
	 * Resets only the start-side names and ids.
	 */
	public static void clearStartP() {
		ProvinceName_Start = "";
		CityName_Start = "";
		DistrictName_Start = "";

		ProvinceId_Start = "";
		CityId_Start = "";
		DistrictId_Start = "";
	}
}
