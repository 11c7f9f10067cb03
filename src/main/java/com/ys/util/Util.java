/*
 * Provides a blank-string check and date helpers that shift dates by days, months or years and
 * format them as text. The String overloads of dateAdd and formatDatetime parse their input with
 * the default locale's default-style DateFormat. They then format the result through
 * formatDatetime(Date, String, String, int), returning "" on any parse error.
 */
package com.ys.util;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class Util {
    public static boolean isEmpty(String str) {
        // Whitespace-only input counts as empty, so "   " returns true.
        return str == null || str.trim().equals("");
    }
	//String类型格式的时间加减天数 
	/**
	 * 对日期进行加减操作
	 * @param dateString 原有日期，格式yyyyMMdd
	 * @param num 加减天数，负数为减
	 * @return 处理后日期
	 */
	public static String getNextDateByNum(String dateString,int num){
		SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyyMMdd");
		// Parsing with a ParsePosition returns null on bad input instead of throwing, and setTime
		// then fails on that null.
		Date date = simpledateformat.parse(dateString,new ParsePosition(0));   
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		// Calendar.add carries across month and year ends, so the last day of a month plus 1 gives
		// the first day of the next month.
		calendar.add(Calendar.DATE,num);
		date = calendar.getTime();
		return simpledateformat.format(date);
	}

	//日期加减天数^年数^月数
	public static Date dateAdd(Date olddate,String interval,int num){
		Calendar cal=Calendar.getInstance();
		cal.setTime(olddate);
		// Only "yyyy", "m" and "d" are handled, in any case; any other interval returns the date
		// unchanged. The lenient Calendar rolls out-of-range values, so month 12 becomes January
		// of the next year.
		if(interval.equalsIgnoreCase("yyyy")){
			int field=cal.get(Calendar.YEAR);
			cal.set(Calendar.YEAR,field+num);
		}else if(interval.equalsIgnoreCase("m")){
			int field=cal.get(Calendar.MONTH);
			cal.set(Calendar.MONTH,field+num);
		}else if(interval.equalsIgnoreCase("d")){
			int field=cal.get(Calendar.DATE);
			cal.set(Calendar.DATE,field+num);
		}
		return cal.getTime();
	}

	//日期加减天数^年数^月数
	public static String dateAdd(String olddate,String interval,int num){
		String returndate;
		// Input must match the locale's default date style; any parse error is printed to stderr
		// and gives "".
		DateFormat df=DateFormat.getDateInstance();
		try{
			Date tempdate=df.parse(olddate);
			returndate=formatDatetime(dateAdd(tempdate,interval,num));
		}catch (Exception ex){
			System.err.println(ex.toString());
			return "";
		}
		return returndate;
	}
    
    //格式化日期，转成yyyy-MM-dd格式
	public static String formatDatetime(Date date) {  
		return date == null ? "" : formatDatetime(date, "date", "-", 4);  
	}  

	//字符串格式化日期，转成yyyy-MM-dd格式
	public static String formatDatetime(String date) {
		// Null, empty and the literal "NULL" all short-circuit to "" without any parsing.
		if( date == null || "".equals(date) || "NULL".equals(date)) {
			return "";
		}
		String returndate;
		DateFormat df=DateFormat.getDateInstance();
		try{
			Date newdate=df.parse(date);
			returndate = formatDatetime(newdate, "date", "-", 4);
		}catch (Exception ex){
			System.err.println(ex.toString());
			return "";
		}
		return returndate;
	}

	/**
	* 格式化日期  
	* @param date Date 日期  
	* @param model String 模式  
	* 1: "date" 日期格式 yyyy-MM-dd
	* 2: "time" 时间格式 HH:mm
	* 其他: 日期时间格式 yyyy-MM-dd HH:mm
	* @param split 指定分隔符  
	* @param yearLength int 年份的长度：2/4  
	* @return String  
	*/  
	public static String formatDatetime(Date date, String model, String split, int yearLength) {  
		if(date == null) return "";

		// Any yearLength other than 4 gives a two-digit year, so 3 or 0 behaves like 2.
		String year = yearLength == 4 ? "yyyy" : "yy"; //年份长度  
		String pattern;//日期格式  
		if(model.equalsIgnoreCase("date")) {  
			pattern = year+split+"MM"+split+"dd";  
		}else if(model.equalsIgnoreCase("time")) {  
			pattern = "HH:mm";  
		}else{ 
			//datetime  
			pattern = year+split+"MM"+split+"dd"+" "+"HH:mm";  
		}  
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);  
		return sdf.format(date);  
	}
    
}
