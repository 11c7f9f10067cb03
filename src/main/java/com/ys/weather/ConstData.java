/*
 * Holds shared constants for the weather package: a query URL prefix and two static arrays, one of
 * Latin-letter city names and one of Unicode-escaped strings.
 */
package com.ys.weather;

public class ConstData {
	
	/**
	 * The string ends at an empty weather parameter, so a city value is concatenated onto its end
	 * to build a request.
	 */
	public static final String queryString="http://www.google.com/ig/api?hl=zh-cn&weather=";

	/**
	 * Public static arrays are shared by every caller; final fixes only the reference, so the
	 * elements themselves can still be reassigned.
	 */
	public final static  String[] cityCode = {"Beijing","Shanghai","Tianjin", "Chongqing","Tangshan","Shijiazhuang","Dalian","Haerbin","Haikou",
                                    "Changchun","Changsha","Chengdu", "Fuzhou","Guangzhou","Guiyang","Hangzhou","Hefei","Huhehaote","Jjinan",
                                    "Kunming", "Lasha","Lanzhou","Nanchang","Nanjing", "Nanning","Qingdao","Shenzhen","Shenyang","Taiyuan","Wulumuqi",
                                    "Wuhan", "Xian","Xining","Xiamen","Xuzhou","Yinchuan"};
	
	/**
	 * Holds Unicode-escaped entries; this array is declared separately from cityCode, and nothing
	 * in this class ties an index in one to the same index in the other.
	 */
	public  final static String[] city = {"\u5317\u4eac","\u4e0a\u6d77","\u5929\u6d25","\u91CD\u5E86","\u5510\u5C71","\u77F3\u5BB6\u5E84","\u5927\u8FDE","\u54C8\u5C14\u6EE8",
		"\u6D77\u53E3","\u957F\u6625","\u957F\u6C99","\u6210\u90FD","\u798F\u5DDE","\u5E7F\u5DDE","\u8D35\u9633","\u676D\u5DDE","\u5408\u80A5","\u547C\u548C\u6D69\u7279","\u6D4E\u5357",
		"\u6606\u660E","\u62C9\u8428","\u5170\u5DDE","\u5357\u660C","\u5357\u4EAC","\u5357\u5B81","\u9752\u5C9B","\u6DF1\u5733","\u6C88\u9633","\u592A\u539F","\u4E4C\u9C81\u6728\u9F50",
		"\u6B66\u6C49","\u897F\u5B89","\u897F\u5B81","\u53A6\u95E8","\u5F90\u5DDE","\u94F6\u5DDD","\u90D1\u5DDE"};
}
