/*
 * Static helpers shared across an Android app: confirm and info dialogs, toasts, phone number
 * checks and masking, SharedPreferences reads and writes, login state, date arithmetic, distances
 * between coordinates, SMS and dial intents, and loading of area XML files. Most methods stand
 * alone and take a Context on each call. Call and openApp store their arguments in static fields
 * so that dialog listeners created inside them can read those values later. Area data is copied
 * from raw resources or downloaded from the server into the app's databases directory, and the
 * "area"/"version" preference records which copy is present. The login helpers share the "user"
 * preference keys userid, loginid and username.
 */
package com.ys.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.URLUtil;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ys.activity.UpdateManager;
import com.ys.goods.GoodsService;
import com.ys.model.LocationModel;
import com.ys.model.LoginInfo;
import com.ys.util.GlobalResource;
import com.ys.util.HttpUtil;
import com.ys.util.Util;
import com.elmerix.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/** 
 * 常用工具类 
 */  
public class Common {  
	
	
	/**
	 * Hold the number and context from the latest Call so its confirm listener can dial after the
	 * dialog closes; a later Call overwrites them, so a pending dialog dials the most recent
	 * number.
	 */
	public static String tel;
	public static Context context;
	/**
	 * The ACTION_CALL intent starts only from the positive button. The try covers only building
	 * and showing the dialog, because the listener runs later, outside it.
	 */
	public static void Call(Context ctx,String phone)
	{
		tel=phone;
		context=ctx;
		try
		{
			showConfirm(ctx,
						 "化工物流宝",
						 "确定要拨打电话吗？", "确定", "取消",
						 new android.content.DialogInterface.OnClickListener() {
				            @Override
				          
				            public void onClick(DialogInterface dialog, int which) {
				            	context.startActivity(new Intent(Intent.ACTION_CALL,Uri.parse("tel:"+tel)));
				                dialog.dismiss();
				            }
				             
				        
				        },new OnClickListener() {
				          
				            public void onClick(DialogInterface dialog, int which) {
				                dialog.dismiss();
				            }
				        });
		}catch(Exception e)
		{
			Common.alert(ctx, "手机号有误");
		}
	}
	

	
	/**
	 * Builds a cancelable spinner with the loading string but does not show it; the caller must
	 * call show() and later dismiss it.
	 */
	public static ProgressDialog showLoadingDialog(Context context)
	{
		ProgressDialog progress = new ProgressDialog(context);
		progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progress.setMessage(context.getString(R.string.str_loading));
		progress.setCancelable(true);
		return progress;
	}
	
	/**
	 * Masks the characters at indexes 3 to 6, so "13812345678" becomes "138****5678". Null, empty
	 * or shorter-than-7 input gives "0", and a 7-character input ends with the stars.
	 */
	public static String SetAsterisk(String phone)
	{
	
		if(phone==null||"".equals(phone))
			return "0";
		if(phone.length()<7)
		{
			return "0";
		}
		return phone.substring(0, 3)+"****"+phone.substring(7);
	}
	
	 public static void alert(Context context, String msg) {       
	        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();   
	 } 
     
      /**
       * Each listener decides whether to dismiss the dialog. The launcher icon is set on every
       * dialog.
       */
      public static void showConfirm(Context context, String title,String msg
    		  ,String btnText1,String btnText2,OnClickListener positiveListener
    		  ,OnClickListener cancelListener){
  		
  		Builder builder = new AlertDialog.Builder(context);
  		builder.setMessage(msg);
  		builder.setTitle(title);
  		builder.setIcon(R.drawable.ic_launcher);
  		builder.setPositiveButton("确定", positiveListener);
  		builder.setNegativeButton("取消", cancelListener);
  		builder.create().show();
  	}
      
     /** 
      * 检测手机号码格式
      */  
     public static boolean checkMobileNumber(String str)  
     {  
         // Accepts 13x, 15x, or 18 plus one character from the bracket class, followed by 4 to 8
         // digits, so the whole string is 7 to 11 characters; "13812345678" passes.
         String rule = "^(13[0-9]|15[0-9]|18[7|8|9|6|5])\\d{4,8}$";    
         return matchingText(rule, str);     
     }  
    
     /**
      * True when the input contains at least one digit: "tel: 010" passes, while "abc" or null
      * fail.
      */
     public static boolean checkPhoneNumber(String str){
    	 String genNum=genPhoneNumber(str);
    	 if("".equals(genNum)){
    		 return false;
    	 }
    	 return true;
     }
     
     /**
      * 去掉号码中的非数字字符
      */
     public static String genPhoneNumber(String phoneNum){
    	 String returnNumber="";
    	 
         if (phoneNum == null ) {
        	 returnNumber= "";
         } else {
        	 String regEx="[^0-9]"; 
        	 Pattern p = Pattern.compile(regEx); 
        	 Matcher m = p.matcher(phoneNum); 
        	 returnNumber=m.replaceAll("").trim();
         }
         return returnNumber;
     }
     
     /**
      * 检测sd card
      * @return boolean
      */
     public static boolean checkSDCard(){
    	 boolean hasSdCard = false;  
 	     if (Environment.getExternalStorageState().equals(  
 	                Environment.MEDIA_MOUNTED)) {  
 	            hasSdCard = true;  
 	     }  
 	    return hasSdCard;
     }
     
     /**
      * commit writes synchronously, so getStringFromPre sees the new value immediately afterwards.
      */
     public static void editPre(Context context,String sharedPreferencesName,String key,String value)
     {
    	 SharedPreferences preferences = context.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);  
    	 Editor edit = preferences.edit(); 
    	 edit.putString(key, value);
    	 edit.commit();
     }
     
     /**
      * Scales a size from the 160-dpi baseline with integer math: 10 at 240 dpi gives 10*240/160 =
      * 15. If the context is not an Activity, the cast fails and the size comes back unchanged.
      */
     public static int getCalculateSize(Context context,int size)
     {
    	 try
    	 {
    		 DisplayMetrics metrics = new DisplayMetrics();
    		 ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
    		 return size*metrics.densityDpi/  
                 DisplayMetrics.DENSITY_DEFAULT;   
    	 }catch(Exception e){
    		 return size;
    	 }
    	
     }
     
     public static String getCityName(Context context,String cityName){
    	 String cityId="";
    	 try{
    		InputStream is = context.getAssets().open("Cities.xml");  
    		is.close();
    	}catch (IOException e) {
    		 
		}
    	 return cityId;
     }
     
     /**  
      * 用正则表达式判断  
      *   
      * @param pattern  
      * @param matcher  
      * @return boolean  
      */  
     private static boolean matchingText(String pattern, String matcher)  
     {  
          // matches() requires the entire string to fit the pattern, not just a substring; the
          // pattern is compiled again on every call.
          return Pattern.compile(pattern).matcher(matcher).matches();  
     }

     /**
      * Prints the starting location names run together and the ids joined with "-" to standard
      * output.
      */
     public static void initShowName()
     {
    	 System.out.println(LocationModel.ProvinceName_Start+""+LocationModel.CityName_Start+""+LocationModel.DistrictName_Start);
    	 System.out.println(LocationModel.ProvinceId_Start+"-"+LocationModel.CityId_Start+"-"+LocationModel.DistrictId_Start);
     }
     /**
      * True only when an active network reports itself available; otherwise a toast is shown
      * before false is returned. An exception, such as a missing connectivity service, is printed
      * and gives false without a toast.
      */
     public static boolean networkIsAvaiable(Context context) {
         boolean flat = false;
         try {
              ConnectivityManager connectivity = (ConnectivityManager) context  
                         .getSystemService(Context.CONNECTIVITY_SERVICE);  
  
              NetworkInfo info = connectivity.getActiveNetworkInfo();
              if (info != null) {
                    //判断当前网络是否可用  
                    if (info.isAvailable()) {  
                         flat = true;  
                    }  
              }  
             if (!flat) {
                 alert(context,"网络不可用");
                 return flat;
             }
             return flat;
         } catch (Exception e) {
            System.out.println("Common:networkIsAvaiable---->" + e.getMessage());
         }
         return flat;  
     }
     
     
     
     /**
      * Receives the list of strings produced by getData or getData22.
      */
     public static interface XmlHandlerCallBack{
    	void successHandler(List<String> goodsXml);
     }
     
     /**
      * Walks the XML with a pull parser and collects the text of every item element, URL-decoded
      * as UTF-8, skipping items that are blank after trimming. The callback runs synchronously,
      * and only if the whole document parses; on any exception it is never called.
      */
     public static void getData(Context context,String xml,XmlHandlerCallBack callBack){  
    	 	
    	List<String> goods=new ArrayList<String>();
		XmlPullParser pullParser=Xml.newPullParser();
		StringReader sr=new StringReader(xml);
        
		try {  
            pullParser.setInput(sr);
              // 获得事件的类型
            int event = pullParser.getEventType();
            // 判断事件的类型

            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.END_DOCUMENT:
                      break;
                    case XmlPullParser.START_DOCUMENT:
                      break;
                    case XmlPullParser.TEXT:
                            break;
                    case XmlPullParser.START_TAG:
                            // 获得item元素的文本
                    	if("item".equals(pullParser.getName())){
                    		// nextText leaves the parser on the item's end tag, so the next()
                    		// below moves past it without reading the text twice.
                    		String rxml=pullParser.nextText();
                    		if(!rxml.trim().equals("")){
                    			goods.add(URLDecoder.decode(rxml,"UTF-8"));
                    		}
                    	}
                            break;
                    case XmlPullParser.END_TAG:
                          break;
                }
                event = pullParser.next();
            }
            callBack.successHandler(goods);
            sr.close();
        } catch (Exception e) {  
            e.printStackTrace(); 
        }  
    }
     
     /**
      * Ignores the xml argument and builds 15 records of 14 '#'-separated fields, most carrying
      * the index i; the first starts "id0#货物0#始发点0". A decode failure stops the loop, and the
      * callback still receives the records built so far.
      */
     public static void getData22(Context context,String xml,XmlHandlerCallBack callBack){
    	 List<String> data=new ArrayList<String>();
    	 for(int i=0;i<15;i++){
    		 try {
	    		 String tmpe="id"+i+"#货物"+i+"#始发点"+i+"#目的地"+i+"#13000000000#类型"+i+"#"+i+
						"#jjj#userid"+i+"#9"+i+"#10"+i+"#11"+i+"#12"+i+"#13"+i;
				 data.add(URLDecoder.decode(tmpe,"UTF-8"));
    		 }catch (Exception e) {
				break;
			}
    	 }
    	 callBack.successHandler(data);
     }
     
     /**
      * Returns "" when the key is missing or reading fails, so callers get an empty string rather
      * than an exception.
      */
     public static String getStringFromPre(Context context,String prename,String field)
     {
    	 String tmp = "";
	     try
	     {
	    	 SharedPreferences preferences = context.getSharedPreferences(prename, Context.MODE_PRIVATE);  
	    	 tmp = preferences.getString(field, "");
	     }
		 catch(Exception e)
		 {
			 
			 System.out.println(e.getMessage());
		 }
		 
		 return tmp;
     }
     
     public static void startAutoSearchGoods(Context context)
     {
    	 getStringFromPre(context,"setGoods","IsOpen");
    	 String isOpen="0";
    	 if("0".equals(isOpen)){
    		 return;
    	 }
    	 else
    	 {
    		 if(!"1".equals(isOpen))
    		 {
    			 editPre(context,"setGoods", "IsOpen", "1");
    		 }
    		 Intent intent=new Intent(context,GoodsService.class);
			 context.startService(intent);
			 alert(context, "开始在后台自动搜索货源...");
    	 }
     }
     
     /**
      * A user counts as logged in when the "user" preferences hold a non-empty userid.
      */
     public static boolean isLogin(Context context)
     {
    	 String userid = getStringFromPre(context, "user", "userid");
		 if(Util.isEmpty(userid))
			 return false;
		 return true;
     }
     
     /**
      * Builds a new LoginInfo from the three "user" keys on every call; missing keys come back as
      * "".
      */
     public static LoginInfo getLoginInfo(Context context)
     {
     	String userid = getStringFromPre(context, "user", "userid");
     	String loginid = getStringFromPre(context, "user", "loginid");
     	String username = getStringFromPre(context, "user", "username");
     	LoginInfo info = new LoginInfo();
     	info.setUserId(userid);
     	info.setLoginId(loginid);
     	info.setUserName(username);
     	return info;
     }
     
     /**
      * Blanks the keys instead of removing them, so isLogin reports false and getLoginInfo returns
      * empty strings; it also clears the user held by GlobalResource.
      */
     public static void clearLoginInfo(Context context)
     {
    	 Common.editPre(context, "user", "userid", "");
     	 Common.editPre(context, "user", "loginid", "");
     	 Common.editPre(context, "user", "username", "");
     	 GlobalResource.setUser(null);
     }
     
     /**
      * Does nothing when GPS is enabled; otherwise shows a non-cancelable dialog offering to open
      * the location settings.
      */
     public static void isGPSOpened(final Context context)
     {
    	 LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    	 if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) 
    	       {
    	      AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	      builder.setMessage("GPS未开启，是否进行设置?")
    	       .setCancelable(false)
    	       .setPositiveButton("确定",
    	         new DialogInterface.OnClickListener() {
    	          public void onClick(DialogInterface dialog, int id) {
    	           Intent intent = new Intent();
    	           intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    	           // NEW_TASK lets the settings screen start even when the context is not an
    	           // Activity.
    	           intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    	           try
    	           {
    	        	   context.startActivity(intent);
       	           }catch(ActivityNotFoundException e)
       	           {
       	               // Devices without a location settings screen fall back to the general
       	               // settings page; if that also fails, the tap does nothing.
       	               intent.setAction(Settings.ACTION_SETTINGS);
       	               try
       	                {
       	                   context.startActivity(intent);
       	                }catch(Exception e1)
       	                {
       	                   ;
       	                }
       	           }
    	        	   
    	          }
    	         })
    	       .setNegativeButton("取消",
    	         new DialogInterface.OnClickListener() {
    	          public void onClick(DialogInterface dialog, int id) {
    	           dialog.cancel();
    	          }
    	         });
    	      AlertDialog alert = builder.create();
    	      alert.show();
    	       }
     }
     
     /**
      * DEF_R is an earth radius in meters, so both distance methods return meters.
      */
     static double DEF_PI = 3.14159265359; // PI  
     static double DEF_2PI= 6.28318530712; // 2*PI 
     static double DEF_PI180= 0.01745329252; // PI/180.0  
     static double DEF_R =6370693.5; // radius of earth
     
     
     /**
      * Flat approximation for short distances: the longitude difference scaled by the cosine of
      * the first latitude gives the east-west leg, the latitude difference gives the north-south
      * leg, and the hypotenuse is the distance. For the points in main, dew is about 0.000698 rad
      * and the result about 3411 m.
      */
     public static double GetShortDistance(double lon1, double lat1, double lon2, double lat2)   
     {  
         double ew1, ns1, ew2, ns2;  
         double dx, dy, dew;  
         double distance;  

         // 角度转换为弧度  
         ew1 = lon1 * DEF_PI180;  
         ns1 = lat1 * DEF_PI180;  
         ew2 = lon2 * DEF_PI180;  
         ns2 = lat2 * DEF_PI180;  
         // 经度差  
         dew = ew1 - ew2;  
         // 若跨东经和西经180 度，进行调整  
         if (dew > DEF_PI)  
             dew = DEF_2PI - dew;  
         else if (dew < -DEF_PI)  
             dew = DEF_2PI + dew;  

         dx = DEF_R * Math.cos(ns1) * dew; 
         dy = DEF_R * (ns1 - ns2);  
         // 勾股定理求斜边长  
         distance = Math.sqrt(dx * dx + dy * dy);  
         return distance;  
     }  
      
     /** 
     * 求大圆劣弧三维距离 

     * @param lon1      第一个点的经度 
     * @param lat1      第一个点的纬度 
     * @param lon2      第二个点的经度 
     * @param lat2      第二个点的纬度  
     * @return          返回距离单位：米 
     */  
    public static double GetLongDistance(double lon1, double lat1, double lon2, double lat2){  
        // Spherical law of cosines: the value computed below is the cosine of the central angle
        // between the points, and acos of it times the radius is the arc length.
        double ew1, ns1, ew2, ns2;  

        double distance;  
        // 角度转换为弧度  
        ew1=lon1*DEF_PI180;  
        ns1=lat1*DEF_PI180;  
        ew2=lon2*DEF_PI180;  
        ns2=lat2*DEF_PI180;  
        // 求大圆劣弧与球心所夹的角(弧度)  
        distance = Math.sin(ns1)*Math.sin(ns2)+Math.cos(ns1)*Math.cos(ns2)*Math.cos(ew1-ew2);  
        // Rounding can push the cosine slightly past ±1 for nearly identical or antipodal points,
        // where acos would return NaN; clamping keeps the result at 0 or half the circumference.
        if(distance > 1.0)  
        {  
            distance = 1.0;  
        }  
        else if(distance <-1.0)  
        {  
            distance = -1.0;  
        }  
        // 求大圆劣弧长度  
        return DEF_R*Math.acos(distance);  
    }  
      
    /**
     * Two points 0.04 degrees of longitude apart on one latitude; both methods print about 3411 m,
     * which lets the two formulas be compared.
     */
    public static void main(String args[])  
    {  
        double mLat1 = 39.90923;   // point1纬度 
        double mLon1 = 116.357428;   // point1经度 
        double mLat2 = 39.90923; // point2纬度 
        double mLon2 = 116.397428; // point2经度 
          
        double distance = GetShortDistance(mLon1, mLat1, mLon2, mLat2);  
        System.out.println(distance);
          
        distance = GetLongDistance(mLon1, mLat1, mLon2, mLat2);  
        System.out.println(distance); 

    }  
    
    /**
     * Removes yswl/temp under external storage, with everything inside, only when storage is
     * mounted and the folder exists.
     */
    public static void deleteTempFile()
    {
    	if(android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment
                .getExternalStorageState())){
    		   String foldername = Environment.getExternalStorageDirectory().getPath() + "/yswl/temp"; 
    		   File folder = new File(foldername);

    		   if (folder != null && folder.exists()) { 
    			   deleteDir(folder);
    		   }
    	}
    }
    
    /**
     * Children are deleted before their directory because File.delete cannot remove a non-empty
     * directory. The first failure returns false and leaves the remaining entries in place.
     */
    private static boolean deleteDir(File dir) { 
        if (dir.isDirectory()) { 
            String[] children = dir.list(); 
            for (int i = 0; i < children.length; i++) { 
                boolean success = deleteDir(new File(dir, children[i])); 
                if (!success) { 
                    return false; 
                } 
            } 
        } 
        // 目录此时为空，可以删除 
        return dir.delete(); 
    } 
    
    /**
     * Reads "yyyy-MM-dd HH:mm" in the default time zone. Any text after the minutes, such as
     * seconds, is not read, so the result is a whole minute in epoch milliseconds.
     */
    public static long fromDateStringToLong(String inVal) 
    { // 此方法计算时间毫秒
         Date date = null; // 定义时间类型
         SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
         try 
         { 
        	 date = inputFormat.parse(inVal); // 将字符型转换成日期型
         } 
         catch (Exception e) 
         { 
                 e.printStackTrace();
         } 
         return date.getTime(); // 返回毫秒数
} 
    /**
     * Current local time with seconds; fromDateStringToLong can read this output but drops the
     * seconds.
     */
    public static String getSysDateTime()
    {
		SimpleDateFormat simpledateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return simpledateformat.format(Calendar.getInstance().getTime());
    }
    /**
     * Seconds from start to end, negative when end is earlier. Both inputs are cut to the minute,
     * so 10:00 to 10:30 on one day gives 1800, and results are always multiples of 60.
     */
    public static long timeDiff(String start,String end)
    {
    	 long s=fromDateStringToLong(start); // 开始时间
         long e=fromDateStringToLong(end);// 结束时间
        
          return (e-s)/1000;
             
    }
    
    /**
     * date2 minus date1 in the unit named by interval, matched case-insensitively. "yyyy" compares
     * only the year fields; "m" counts month boundaries crossed, so December to the next January
     * is 1. Any other interval returns 0.
     */
    public static int dateDiff(String interval, Date date1, Date date2) 
    {
        int result = 0;
        Calendar d1 = Calendar.getInstance();
        Calendar d2 = Calendar.getInstance();
        d1.setTime(date1);
        d2.setTime(date2);
        if(interval.equalsIgnoreCase("yyyy")){
              result = d2.get(Calendar.YEAR) - d1.get(Calendar.YEAR); 
        }else if(interval.equalsIgnoreCase("m")){ 
            result =  (d2.get(Calendar.YEAR) - d1.get(Calendar.YEAR)) * 12 + (d2
                       .get(Calendar.MONTH) - d1.get(Calendar.MONTH));      
            
        }else if(interval.equalsIgnoreCase("d")) 
        {
             // 两个日期之间的实际天数（四舍五入，夏令时的一小时不计）
             result = (int) Math.round((date2.getTime() - date1.getTime()) / 86400000.0);
        }
        return result;
     } 
   
    /**
     * Uses the same interval names as dateDiff and returns the date unchanged for an unknown one.
     * The lenient Calendar normalizes overflow: November plus 2 months lands in January of the
     * next year, and day 31 moved into a 30-day month spills into the following month.
     */
    public static Date dateAdd(Date olddate,String interval,int num)
    {
        Calendar d=Calendar.getInstance();
        d.setTime(olddate);
        if(interval.equalsIgnoreCase("yyyy"))
        {
         int yearfield=d.get(Calendar.YEAR);
         d.set(Calendar.YEAR,yearfield+num);
        }else if(interval.equalsIgnoreCase("m"))
        {
         int monthfield=d.get(Calendar.MONTH);
         d.set(Calendar.MONTH,monthfield+num);
        }else if(interval.equalsIgnoreCase("d"))
        {
         int datefield=d.get(Calendar.DATE);
         d.set(Calendar.DATE,datefield+num);    
        }
        return d.getTime();
      } 
    /**
     * Parses both strings as "yyyy-MM-dd" and delegates. An unparsable date prints the error and
     * returns 0, which looks the same as a zero difference.
     */
    public static int dateDiff(String interval, String date1, String date2) 
    {
        int result = 0;
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        try
        {
            Date tempdate1 = df.parse(date1);
            Date tempdate2 = df.parse(date2);
            result = dateDiff(interval, tempdate1, tempdate2);
        }catch(Exception e)
        {
            System.err.println(e.toString());
            
        }
        return result;
    }
    /**
     * True only for exactly 11 digits, with no prefix check; null gives false.
     */
    public static boolean yzsjh(String sjh)
    {
    	if(sjh==null)
    		return false;
    	Pattern p = Pattern.compile("^\\d{11}$");
    	Matcher m = p.matcher(sjh);
    	return m.matches();
    }
    
    /**
     * The argument goes into the message body, and the smsto: URI has no recipient, so the user
     * chooses the recipient in the messaging app.
     */
    public static void sendSms(Context ctx,String phoneNum)
    {
    	  Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"));  
    	  it.putExtra("sms_body", phoneNum);
    	  ctx.startActivity(it);
    }
    
    /**
     * Opens the messaging app with recipient and body filled in; the user still presses send.
     */
    public static void sendSms(Context ctx,String msg,String destinationAddress)
    {
    	 Intent it = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + destinationAddress));
       	 it.putExtra("sms_body", msg);
    	 ctx.startActivity(it);
    }
    
    /**
     * Sends at once through SmsManager, with no user step, and needs the SEND_SMS permission. The
     * sent broadcast carries an empty intent, and no delivery report is requested.
     */
    public static void autoSendSms(Context ctx,String msg,String destinationAddress)
    {
    	 SmsManager sms = SmsManager.getDefault();
    	 PendingIntent sentPI = PendingIntent.getBroadcast(ctx, 0,new Intent(), 0);
    	 sms.sendTextMessage(destinationAddress, null, msg, sentPI, null);
    }
     
     /**
      * The string is passed to loadUrl, so it must be a URL; with the cache disabled, every
      * opening fetches the page again. The context must be an Activity, because the inflater is
      * taken from it.
      */
     public static void info_html(Context context, String title,String html)
     {
		 LayoutInflater factory = ((Activity)context).getLayoutInflater();
		 final View customLayout = factory.inflate(R.layout.web, null);
		 
		 WebView webview = (WebView) customLayout.findViewById(R.id.webview1);
		 webview.setVisibility(View.VISIBLE);
		 // This tagged view is hidden once the page finishes loading.
		 final LinearLayout async_begin = (LinearLayout) customLayout.findViewWithTag("async_begin"); 
		 
		 WebSettings setting = webview.getSettings();
		 setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
		 setting.setLightTouchEnabled(true);

		 webview.setWebViewClient(new WebViewClient() {
		     @Override
		     public void onPageFinished(WebView view, String url) {
		         async_begin.setVisibility(View.GONE); 
		         super.onPageFinished(view, url);
		     }

		     @Override
		     public void onPageStarted(WebView view, String url, Bitmap favicon) {
		         super.onPageStarted(view, url, favicon);
		     }
		 }); 
		 webview.loadUrl(html);

		 Builder builder = new AlertDialog.Builder(context);
		 builder.setTitle(title);
		 builder.setView(customLayout);
		 builder.setPositiveButton("确定", new OnClickListener() {
             public void onClick(DialogInterface dialog, int which) {
                 dialog.dismiss();
             }
         });
		 builder.create().show();
     }
     
     /**
      * Same dialog as above, but the caller supplies the view, which must not already have a
      * parent.
      */
     public static void info_html(Context context, String title,View customLayout)
     {
		 Builder builder = new AlertDialog.Builder(context);
		 builder.setTitle(title);
		 builder.setView(customLayout);
		 builder.setPositiveButton("确定", new OnClickListener() {
             public void onClick(DialogInterface dialog, int which) {
                 dialog.dismiss();
             }
         });
		 builder.create().show();
     }
     
     public static void info(Context context, String title,String msg){
 		
 		Builder builder = new AlertDialog.Builder(context);
 		builder.setMessage(msg);
 		builder.setTitle(title);
 		builder.setPositiveButton("确定", new OnClickListener() {
             public void onClick(DialogInterface dialog, int which) {
                 dialog.dismiss();
             }
         });
 		builder.create().show();
 	}
     
     /**
      * Returns the manifest versionName, or "" if the package lookup fails.
      */
     public static String getVersionName(Context context) {
    	    String versionName = "";
    	    try {
    	        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    	        versionName = packageInfo.versionName;
    	        
    	    } catch (NameNotFoundException e) {
    	        e.printStackTrace();
    	    }
    	    return versionName;
    	}
     
     /**
      * Copies the province, city and district XML from raw resources into the app's databases
      * directory, creating the directory first. Files already present are skipped, so a copy
      * downloaded by updateArea is not overwritten.
      */
     public static void initArea(Context context)
     {
    	 try {
             String dbfile = "/data"+Environment.getDataDirectory()
             .getAbsolutePath() + "/com.elmerix/databases";
             File temp=new File(dbfile);
             if(!temp.exists())
            	 temp.mkdirs();
             String[] fileArr={"provinces.xml","cities.xml","districts.xml"};
             InputStream is ;
             FileOutputStream fos;
             byte[] buffer;
             File temp1;
             for(int i=0;i<fileArr.length;i++)
             {
	             temp1=new File(dbfile+"/"+fileArr[i]);
	             if(!temp1.exists())
	             {
	            	 int id=0;
	            	 // The index ties each name in fileArr to its raw resource, so the two lists
	            	 // must stay in the same order.
	            	 if(i==0)
	            		 id=R.raw.provinces;
	            	 else if(i==1)
	            		 id=R.raw.cities;
	            	 else if(i==2)
	            		 id=R.raw.districts;
	            	 is = context.getResources().openRawResource(id);
		             fos = new FileOutputStream(dbfile + "/"+fileArr[i]);
		             buffer = new byte[400000];
		             int count = 0;
		             while ((count = is.read(buffer)) > 0) {
		                              fos.write(buffer, 0, count);
		                  }
	             fos.close();
	             is.close();
	             
	             // Restoring any missing file resets the version to 1, so the next updateArea
	             // downloads again if the server is newer.
	             editPre(context,"area","version","1");
	             }
             }
         } catch (FileNotFoundException e) {
        	 // Any failure shows a toast, logs, and ends the loop; files already copied remain.
        	 alert(context,"未找到地区配置文件");
          Log.e("AreaFile", "File not found");
          e.printStackTrace();
         } catch (IOException e) {
        	alert(context,"未找到地区配置文件2");
          Log.e("AreaFile", "IO exception");
          e.printStackTrace();
         }
     }
     
     /**
      * Compares the server's area version with the stored one and, when the server is newer,
      * downloads the three XML files over the local copies. The requests run synchronously on the
      * calling thread.
      */
     public static void updateArea(Context context)
     {
    	 if(!networkIsAvaiable(context))
    	 {
    		 alert(context,"对不起，您的网络不可用，请检查网络连接");
    		 return;
    	 }
    	 String urlStr = HttpUtil.getBaseUrl(context)+"yswl/goods.do?action=getAreaVersion";
    	 String result = HttpUtil.queryStringForPost(urlStr);
    	 
    	// HttpUtil reports failure by returning its error marker string, so the check compares
    	// strings instead of catching an exception.
    	if(HttpUtil.getHttp_error().equals(result))
		{
			alert(context,"获取地区配置版本时无法连接服务器");
			return;
		}
    	JSONArray array;
    	int serverVersion=0;
		try {
			// The reply must be a JSON array whose first object has an integer serverVersion. An
			// empty array ends the method here, and a parse error leaves serverVersion at 0, so no
			// download follows.
			array = new JSONArray(result);
			if(array.length()<=0)
				return;
			JSONObject obj = array.getJSONObject(0);
			serverVersion=obj.getInt("serverVersion");
		} catch (Exception e) {
			alert(context,"获取地区配置版本时出错");
		} 
		String tmp = Common.getStringFromPre(context, "area", "version");
		// A missing or unparsable local version counts as 0, so any positive server version
		// triggers the download.
		if(Util.isEmpty(tmp))
			tmp="0";
		int localVersion=0;
		try{localVersion=Integer.parseInt(tmp);}catch(Exception e){}
		if(localVersion<serverVersion)
		{
			String dbfile = "/data"+Environment.getDataDirectory()
		             .getAbsolutePath() + "/com.elmerix/databases";
			String[] fileArr={"provinces.xml","cities.xml","districts.xml"};
			for(int i=0;i<fileArr.length;i++)
			{
				urlStr = HttpUtil.getBaseUrl(context)+"apkUpdate/"+fileArr[i];
				try {
					if(!URLUtil.isNetworkUrl(urlStr))
					{
						alert(context,"未找到新版本的地区配置文件1。");
						Log.i("areaUpdate","未找到新版本的地区配置文件。");
						return;
					}
					URL url = new URL(urlStr);  
	                 HttpURLConnection conn = (HttpURLConnection) url  
	                                   .openConnection();  
	                 conn.connect();  
	                 InputStream is = conn.getInputStream();  
	                 if (is == null) {
	                	 alert(context,"未找到新版本的地区配置文件2。");
	                     throw new RuntimeException("stream is null");  
	                 } else {  
	                 // Writes to the same path initArea uses, replacing the old file.
	                 FileOutputStream fos = new FileOutputStream(dbfile + "/"+fileArr[i]);  
	                 byte[] buffer = new byte[400000];  
	                 int count = 0;  
	                                   while ((count = is.read(buffer)) > 0) {  
	                                                  fos.write(buffer, 0, count);  
	                              }  
	                 // 将文件保存到内部存储空间中。  
	                 
	                 fos.close();  
	                 is.close();  
	                 }  
				} catch (MalformedURLException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
					return;// 下载失败不更新版本号，下次启动重新下载
				}
			}
			 // Reached only when the loop did not return, so the stored version advances once per
			 // full round.
			 editPre(context,"area","version",String.valueOf(serverVersion));
		}
     }
     
     /**
      * Copies of openApp's arguments that the download listener reads later; each fallback
      * overwrites them.
      */
     static Activity activity;
     static String pname="",apk="";
     /**
      * Launches the installed app by package name. If that throws, it tells the user to install
      * the app, or, when an apk name is given, offers to download it.
      */
     public static void openApp(Activity hostActivity,String packageName,String apkfile)
     {
    	 PackageManager packageManager = hostActivity.getPackageManager();
	     Intent intent = new Intent();
		 try{
		     intent = packageManager.getLaunchIntentForPackage(packageName);
		     hostActivity.startActivity(intent); 
		 }
		 catch(Exception e)
		 {
			 if(Util.isEmpty(apkfile))
			 {
				 Common.alert(hostActivity, "请先安装此软件");
			 }
			 else
			 {
				 pname=packageName;
				 apk=apkfile;
				 activity=hostActivity;
				 try
				 {
					 showConfirm(hostActivity, 
							 "",
							 "您需要先安装此软件，可能会产生9M的流量，是否下载安装？", "确定", "取消",
							 new android.content.DialogInterface.OnClickListener() {
					            @Override
					          
					            public void onClick(DialogInterface dialog, int which) {
					            	// Sets UpdateManager to fetch the named apk instead of this
					            	// app's own update, with its own progress title, then shows
					            	// the download dialog.
					            	UpdateManager mUpdateManager = new UpdateManager(activity);
					            	mUpdateManager.setUpdateYswlApk(false);
					            	mUpdateManager.setOtherApkName(apk);
					            	mUpdateManager.setProgressTile("下载安装程序");
					            	mUpdateManager.showDownloadDialog();
					                dialog.dismiss();
					            }
					             
					        
					        },new OnClickListener() {
					          
					            public void onClick(DialogInterface dialog, int which) {
					                dialog.dismiss();
					            }
					        });
				 }
				 catch(Exception e2)
				 {
					 Common.alert(activity, "下载时发生错误");
				 }
			 }
		 }
     }
     

 }
