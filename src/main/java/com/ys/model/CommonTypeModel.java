/*
 * Process-wide static slots that hold the id and name last chosen in each category, shared between
 * screens. SetGoodsActivity reads GoodsTypeName and GoodsTypeId, and treats a null name as nothing
 * chosen. All pairs start null, and the int index starts at 0.
 */
package com.ys.model;

public class CommonTypeModel {
	// 货源分类id和名称
	public static String GoodsTypeName = null;
	public static String GoodsTypeId = null;

	// 运输分类Id和名称
	public static String YsTypeId = null;
	public static String YsTypeName = null;

	// 物流分类Id和名称
	public static String WxTypeId = null;
	public static String WxTypeName = null;

	// 服务分Id和名称
	public static String ServiceTypeId = null;
	public static String ServiceTypeName = null;

	// 货源分Id和名称
	public static String SupplyTypeId = null;
	public static String SupplyTypeName = null;

	// 酒店分类id
	public static String HqTypeId = null;
	public static String HqTypeName = null;

	// 货运分类id
	public static String HwTypeId = null;
	public static String HwTypeName = null;

	// 金融分类id
	public static String QyTypeId = null;
	public static String QyTypeName = null;

	// 货运车辆id
	public static String TruckTypeId = null;
	public static String TruckTypeName = null;

	// 仓储id
	public static String StorageTypeId = null;
	public static String StorageTypeName = null;

	// 车辆分类id
	public static String ClTypeId = null;
	public static String ClTypeName = null;

	// 公共分类id
	public static String GyTypeId = null;
	public static String GyTypeName = null;

	// 会员id
	public static String UserTypeId = null;
	public static String UserTypeName = null;

	// 查询id和名称
	public static String SearchTypeId = null;
	public static String SearchTypeName = null;

	// 智能成交全局索引变量
	public static int xcclIndex = 0;

	/**
	 * Nulls every id and name pair except UserTypeId and UserTypeName. It does not touch
	 * xcclIndex, so that index and the user-type pair keep their values across a clear.
	 */
	public static void clear() {
		TruckTypeName = null;
		TruckTypeId = null;
		GoodsTypeName = null;
		GoodsTypeId = null;
		ServiceTypeName = null;
		ServiceTypeId = null;
		SupplyTypeName = null;
		SupplyTypeId = null;
		YsTypeId = null;
		YsTypeName = null;
		WxTypeId = null;
		WxTypeName = null;
		HwTypeName = null;
		HwTypeId = null;
		StorageTypeId = null;
		StorageTypeName = null;
		ClTypeId = null;
		ClTypeName = null;
		GyTypeId = null;
		GyTypeName = null;
		HqTypeId = null;
		HqTypeName = null;
		QyTypeId = null;
		QyTypeName = null;
		SearchTypeId = null;
		SearchTypeName = null;
	}
}
