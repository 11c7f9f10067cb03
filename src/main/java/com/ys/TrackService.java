/*
 * Runs as a foreground service that listens for location updates through the Baidu map SDK. It
 * keeps the latest fix in fields, reverse-geocodes it into cityName, and posts it to the server's
 * saveTrack action. onCreate starts the updates and asks the server for the upload period;
 * handling that reply schedules a Timer whose ticks post message 1 to the handler, which calls
 * saveInfo. Because uploadOneRecord stays true, one accepted upload posts message 2, which alerts
 * the user and stops the service. The map manager lives in the application object and is shared
 * through its use count.
 */
package com.ys;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.WindowManager;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.GeoPoint;
import com.baidu.mapapi.LocationListener;
import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKBusLineResult;
import com.baidu.mapapi.MKDrivingRouteResult;
import com.baidu.mapapi.MKLocationManager;
import com.baidu.mapapi.MKPoiResult;
import com.baidu.mapapi.MKSearch;
import com.baidu.mapapi.MKSearchListener;
import com.baidu.mapapi.MKSuggestionResult;
import com.baidu.mapapi.MKTransitRouteResult;
import com.baidu.mapapi.MKWalkingRouteResult;
import com.ys.activity.YsApplication;
import com.ys.common.Common;
import com.ys.model.LocationInfo;
import com.ys.model.LoginInfo;
import com.ys.util.HttpUtil;
import com.elmerix.R;

import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

import org.json.JSONArray;

public class TrackService extends Service {
	
	private Timer mTimer;
	/**
	 * Created while the service is constructed on the main thread, so saveInfo and the stop path
	 * run there rather than on the Timer thread.
	 */
	final Handler handler = new Handler(){ 
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				saveInfo();
				break;
			case 2:
				// Message 2 is sent only by AsynTrack after an accepted upload; stopping the
				// service runs onDestroy, which cancels the timer.
				YsApplication app = (YsApplication) getApplication();
				Common.alert(app, "恭喜您，车辆签到成功");
				app.stopService(new Intent(app,TrackService.class));
				break;				
			default:
				break;
			}
		} 
	};
	
	/**
	 * Never reassigned in this class, so the service always uses the 5 s default, requires a
	 * geocoded cityName before uploading, and stops after the first accepted record.
	 */
	private boolean uploadOneRecord = true; //只为车辆签到相关
	
	/**
	 * Zero means no fix yet; getNewLocation uses it to detect the first fix and saveInfo refuses
	 * to upload until both are positive.
	 */
	private double latitude = 0, longitude = 0;
	private int speed = 0;
	private double accuracy = 0;
	private String cityName = null;
	LocationListener mLocationListener = null;
	private MKLocationManager mLocationManager = null;

	private LoginInfo loginInfo = null;
	/**
	 * Starts from the default chosen in onCreate, may be replaced by the server reply in AsynScpl,
	 * and is sent with each upload as period.
	 */
	private long scpl = 0; //上传频率，单位：秒

	/**
	 * Fields are overwritten on each fix, so an upload always carries the most recent position.
	 */
	public void getNewLocation(Location location){
		if (location != null) {
			boolean lastIsNull = false;
			if(this.longitude == 0)
				lastIsNull = true;
			this.longitude = location.getLongitude();  
			this.latitude = location.getLatitude();
			// Converts m/s to km/h and truncates, for example 10.4 m/s gives 37.44, stored as 37.
			this.speed = (int)(location.getSpeed()*3.6); //数值改成km/h
			this.accuracy = location.getAccuracy();
			LocationInfo.Longitude = location.getLongitude();
			LocationInfo.Latitude = location.getLatitude();
			// The address arrives asynchronously in MySearchListener.onGetAddrResult; coordinates
			// go in as microdegrees, for example 31.2 becomes 31200000.
			if(this.longitude>0 && this.latitude>0)
				mMKSearch.reverseGeocode(new GeoPoint((int)(this.latitude* 1E6),(int)(this.longitude* 1E6)));
			// The geocode reply may not have set cityName yet, in which case saveInfo returns
			// without uploading in check-in mode and the timer retries.
			if(lastIsNull) // 第一次启动立即保存，之后放到定时器
				saveInfo();
		}
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onCreate(){
		// The map manager is created once per application; useCount counts the services using it,
		// so onDestroy stops it only when the count drops to zero.
		YsApplication app = (YsApplication) getApplication();
		if (app.mBMapMan == null) {
			app.mBMapMan = new BMapManager(getApplication());
			app.mBMapMan.init(app.mStrKey,
					new YsApplication.MyGeneralListener());
		}
		app.useCount++;
		app.mBMapMan.start();    
		
		mMKSearch = new MKSearch();
        mMKSearch.init(app.mBMapMan, new MySearchListener());
		
		// The listener must be registered here, and onDestroy removes the same instance.
		mLocationManager = app.mBMapMan.getLocationManager();
		app.mBMapMan.getLocationManager().enableProvider(0); 
		
		mLocationListener = new LocationListener() {
			@Override
			public void onLocationChanged(Location loc) {
				getNewLocation(loc);
			}
		};
		mLocationManager.requestLocationUpdates(mLocationListener);
		
		this.loginInfo = Common.getLoginInfo(this);
		// Reference point for the running-hours reminder in saveInfo.
		startTime = System.currentTimeMillis();
		mTimer = new Timer();
		if(uploadOneRecord)
			scpl = 5; //车辆签到默认5秒上传一条（往后会取服务端的值）
		else
			scpl = 60 * 10; //记录轨迹默认10分钟一条
		// Must run after mTimer is created, because the reply handler schedules the upload ticks
		// on it.
		getScpl();
		
		Notification notification = new Notification(R.drawable.ic_launcher, "化工物流宝",
				System.currentTimeMillis());
		Intent notificationIntent = new Intent(this, SetTrackActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);		
		notification.setLatestEventInfo(this, "化工物流宝-车辆签到", "正在进行车辆签到", pendingIntent);
		// The drawable id doubles as the notification id; tapping the notification opens
		// SetTrackActivity.
		startForeground(R.drawable.ic_launcher, notification);		
		
		isRunning = true;
		super.onCreate();		
	}

	@Override
	public void onDestroy(){
		mTimer.cancel();
		// A frequency reply that arrives later finds no timer and schedules nothing.
		mTimer = null;
		// Resetting IsOpen makes any saveInfo call still in flight return early.
		Common.editPre(this, "track", "IsOpen", "0");
		isRunning = false;
		YsApplication app = (YsApplication) getApplication();
		app.useCount--;
		app.mBMapMan.getLocationManager().removeUpdates(mLocationListener);
		// Other users of the shared manager keep it running until the last one is destroyed.
		if(app.useCount<=0)
			app.mBMapMan.stop();
		stopForeground(true);
		super.onDestroy();
	}
	
	@Override
	public void onStart(Intent intent, int startId){
		super.onStart(intent, startId);
	}
	private long startTime;
	private long savedTimes = 1;
	private MKSearch mMKSearch;
	boolean toNotic = true;
	boolean onNotic = false;
	long maxHours = 12;
	/**
	 * A reminder dialog appears once the elapsed hours exceed maxHours and none is showing; for
	 * example, after 13 h it fires with the default 12.
	 */
	public void saveInfo() {	
		long now = System.currentTimeMillis();
		// Elapsed seconds; time/3600 is whole hours.
		long time = (now - startTime)/1000;
		if (time/3600>maxHours && !onNotic && toNotic){
			onNotic = true;
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setIcon(R.drawable.ic_launcher)
					.setTitle("提醒消息")
					.setMessage("记录轨迹服务已经运行了" + (int)(time/3600)
							+ "小时，您可以点击通知栏中的消息来停止服务")
					.setPositiveButton("不再提醒",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The positive button turns the reminder off for the rest of
									// this run.
									onNotic = false;
									toNotic = false;
									dialog.dismiss();
								}
							})
					.setNegativeButton("知道了",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									onNotic = false;
									// Moves the threshold just past the current hour, for example
									// pressed at 13 h sets maxHours to 14, so the next dialog
									// appears at 15 h.
									maxHours = (System.currentTimeMillis() - startTime) / 1000 / 3600 + 1;
									dialog.dismiss();
								}
							});
			AlertDialog ad = builder.create();
			// A service has no activity window, so the dialog is shown as a system alert window.
			ad.getWindow().setType(
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			ad.setCanceledOnTouchOutside(false);
			ad.show();
		}
		
		String carNumber = Common.getStringFromPre(this, "track", "LicenseNumber");
		String isOpen = Common.getStringFromPre(this, "track", "IsOpen");
		// Uploads only while the IsOpen preference is "1", a license number is stored, and a fix
		// exists.
		if(!("1".equals(isOpen)) || carNumber == null || carNumber.length()<=0 || longitude<=0 || latitude<=0)
			return;
		// In check-in mode a real address is needed; a "NO." prefix marks a failed geocode set by
		// onGetAddrResult.
		if(this.uploadOneRecord && (this.cityName==null || this.cityName.length()<=0 || this.cityName.startsWith("NO."))){
			return;
		}
		saveTrack(carNumber);
	}
	
	/**
	 * The target URL travels in the same map under key url, next to the form fields, for AsynTrack
	 * to hand to HttpUtil.
	 */
	public void saveTrack(String carNumber) {
		WeakHashMap<String, String> params = new WeakHashMap<String, String>();
		String action = "track.do?action=saveTrack";
		String url = HttpUtil.getBaseUrl(this);
		url = url + "yswl/" + action;
		params.put("url", url);
		params.put("userid",this.loginInfo.getUserId());
		params.put("loginid",this.loginInfo.getLoginId());
		params.put("carNumber", carNumber);
		params.put("longitude", String.valueOf(this.longitude));
		params.put("latitude", String.valueOf(this.latitude));
		params.put("accuracy", String.valueOf(this.accuracy));
		params.put("speed", String.valueOf(this.speed));
		params.put("cityName", this.cityName);
		params.put("period", String.valueOf(this.scpl));
		// Starts at 1 and rises only after the server reports status "1".
		params.put("savedTimes", String.valueOf(this.savedTimes));
		AsynTrack asynTrack = new AsynTrack();
		asynTrack.execute(params);
	}
	
	public void getScpl(){
		WeakHashMap<String, String> params = new WeakHashMap<String, String>();
		String action = "track.do?action=getScXcgjpl";
		String url = HttpUtil.getBaseUrl(this);
		url = url + "yswl/" + action;
		params.put("url", url);
		AsynScpl asynScpl = new AsynScpl();
		asynScpl.execute(params);		
	}


	private static boolean isRunning = false;
	
	/**
	 * Lets other code check the service state without binding, since onBind returns null.
	 */
	public static boolean isRunning()
	{
		return isRunning;
	}
	
	/**
	 * Performs the POST off the main thread; an exception is printed and leaves a null result for
	 * onPostExecute.
	 */
	private class AsynTrack extends AsyncTask<WeakHashMap<String, String>, Integer, String> {

		@Override
		protected String doInBackground(WeakHashMap<String, String>... params) {
			String vreturn = null;
			try {
				vreturn = HttpUtil.queryStringForPost(params[0]);
			} catch (Exception ex) {
				System.out.println(ex.getMessage());
			}
			return vreturn;
		}
		@Override
		protected void onPreExecute() {// 任务启动，可以在这里显示一个对话框
		}

		@Override
		protected void onPostExecute(String result) {
			String status = "";
			// Each failure branch alerts with its own number and returns, so message 2 is sent
			// only after status "1".
			if (HttpUtil.getHttp_error().equals(result)) {
				Common.alert(TrackService.this, "保存车辆签到信息出问题1");
				return;
			} else {
				try {
					JSONArray array = new JSONArray(result);
					if (array.length() <= 0) {
						Common.alert(TrackService.this, "保存车辆签到信息出问题2");
						return;
					} else {
						status = array.getJSONObject(0).getString("status");
						if ("1".equals(status))
							savedTimes++;
						else{
							Common.alert(TrackService.this, "保存车辆签到信息出问题3");
							return;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Common.alert(TrackService.this, "保存车辆签到信息出问题4");
					return;
				}
			}
			if(uploadOneRecord){ //只为第一次签到,为车辆签到
				Message msg = new Message();
				msg.what = 2; //车辆签到
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Fetches the upload period; its onPostExecute is where the Timer is scheduled.
	 */
	private class AsynScpl extends AsyncTask<WeakHashMap<String, String>, Integer, String> {
		@Override
		protected String doInBackground(WeakHashMap<String, String>... params) {
			String vreturn = null;
			try {
				vreturn = HttpUtil.queryStringForPost(params[0]);
			} catch (Exception ex) {
				System.out.println(ex.getMessage());
			}
			return vreturn;
		}
		@Override
		protected void onPreExecute() {// 任务启动，可以在这里显示一个对话框
		}
		@Override
		protected void onPostExecute(String result) {
			String scxcgjpl = "";
			// This alert does not return, so parsing still runs; an empty array makes
			// getJSONObject(0) throw, which lands in the catch.
			if (HttpUtil.getHttp_error().equals(result)) {
				Common.alert(TrackService.this, "无法获取上传频率1,采用默认值" + scpl + "秒");
			} 
			try {
				JSONArray array = new JSONArray(result);
				if (array.length() <= 0) {
					Common.alert(TrackService.this, "无法获取上传频率2,采用默认值" + scpl + "秒");
				}
				scxcgjpl = array.getJSONObject(0).getString("scxcgjpl");
				// A non-numeric value keeps the previous scpl.
				if(scxcgjpl!=null && scxcgjpl.length()>0){
					try{
						scpl = Long.parseLong(scxcgjpl);
					}catch (Exception e) {
						Common.alert(TrackService.this, "无法获取上传频率1,采用默认值" + scpl + "秒");
					}
				}
				else{
					Common.alert(TrackService.this, "无法获取上传频率2,采用默认值" + scpl + "秒");
				}
			} catch (Exception e) {
				e.printStackTrace();
				Common.alert(TrackService.this, "无法获取上传频率3,采用默认值" + scpl + "秒");
			}finally{
				// A zero or negative period from the server, for example "0", falls back to 5 s.
				if(scpl<1)
					scpl = 5;
				// Scheduled in finally, so tracking starts even when the frequency request fails,
				// unless the service has stopped meanwhile.
				// The first tick fires immediately, then every scpl seconds, for example 600 s
				// gives 600000 ms.
				if(mTimer != null) mTimer.schedule(new TimerTask() {	
					@Override	
					public void run() {
						Message msg = new Message();
						msg.what = 1; //定时启动保存定位信息
						handler.sendMessage(msg);
					}	
				}, 0, scpl*1000);
			}
		}
	}


	// 搜索完成后返回结果所调用的监听方法
	public class MySearchListener implements MKSearchListener {
		@Override
		public void onGetPoiDetailSearchResult(int type, int error) {
		}

		public void onGetPoiResult(MKPoiResult res, int arg1, int iError) {
		}

		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult res,
				int iError) {
		}

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult res,
				int iError) {
		}

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult res,
				int iError) {
		}

		@Override
		public void onGetAddrResult(MKAddrInfo res, int iError) {
			// On success cityName is province, city, district and street joined; on failure it
			// becomes "NO." plus the error code, for example "NO.5".
			if (iError == 0 && res!=null) {
				cityName = res.addressComponents.province+res.addressComponents.city+res.addressComponents.district+res.addressComponents.street;
			}
			else{
				cityName = "NO."+iError;
			}
		}

		@Override
		public void onGetBusDetailResult(MKBusLineResult result, int iError) {

		}

		@Override
		public void onGetSuggestionResult(MKSuggestionResult res, int arg1) {
		}

		@Override
		public void onGetRGCShareUrlResult(String arg0, int arg1) {
		}

	}

}
