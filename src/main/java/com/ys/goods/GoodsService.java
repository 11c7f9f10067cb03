/*
 * Runs a started Android service that keeps searching a server for goods near the device's current
 * position and reports the result count in its foreground notification. onCreate starts the
 * application's shared Baidu map manager, listens for location fixes and schedules a Timer. The
 * Timer posts message 1 to the handler, which calls getGoodsList. getGoodsList builds the query
 * from the location and the "setGoods" preferences and runs AsyncGoodsList. Its onPostExecute
 * stores the count in counts and posts message 2, which refreshes the notification. The first
 * location fix also starts a query, and onDestroy releases the timer and the shared map manager.
 */
package com.ys.goods;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.baidu.mapapi.BMapManager;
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
import com.ys.model.Goods;
import com.ys.model.LocationInfo;
import com.ys.model.LoginInfo;
import com.ys.util.HttpUtil;
import com.ys.util.Util;
import com.elmerix.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/************************************************************************************************************************************* 
 *  
 * <p>Title: GoodsService.java</p>  
 * <p>Description: 自动搜索附件的货源</p>
 */
public class GoodsService extends Service {
	/** 地理坐标基准 */
	private double latitude = 0.0;
	private double longitude = 0.0;
	/** 速度 */
	private int speed = 0;
	/** 允许误差范围 */
	private double accuracy = 0.0;
	/** 城区域名 */
	private String cityName = null;
	/** 位置管理器 */
	LocationListener mLocationListener = null;
	private MKLocationManager mLocationManager = null;
	/** 登录信息 */
	private LoginInfo loginInfo = null;
	/** GoodsService启动时间 */
	private String startTime;
	/**
	 * Read as minutes: the timer period is cxpl * 60 * 1000 ms. onCreate overwrites this starting
	 * value from the "pl" preference before the timer is scheduled.
	 */
	private long cxpl = 10 * 60;// 自动搜索频率（分钟）
	private String sql = "";
	/**
	 * Written by onPostExecute from the server's dataLength and read by the handler's message 2
	 * case.
	 */
	private int counts = 0;// 符合条件的货源数量
	private ArrayList<Goods> goodsList = new ArrayList<Goods>();
	/** 检查自动搜索货源是否正在运行 */
	private static boolean isRunning = false;

	/** 地址查询 */
	private MKSearch mMKSearch;
	/**
	 * Reused as is when a search finds nothing, and replaced by a new Notification when it finds
	 * results.
	 */
	Notification notification;
	PendingIntent pendingIntent;
	Intent noticeIntent;// 进入货源列表界面
	private Timer mTimer;

	// 处理定时查询和查询结果消息
	final Handler handler = new Handler() {
		// Called on the thread that created the handler. Message 1 comes from the Timer thread and
		// message 2 from onPostExecute, so both kinds of work run on that thread.
		public void handleMessage(Message msg) { // 处理消息
			switch (msg.what) {
			case 1:
				// 获取当前位置的经度，纬度，并通过网站上面的信息查询附件的货源
				getGoodsList(1);
				break;
			case 2:
				// 通知用户“搜索到了30个货源”
				String ts = "";
				// With no results the current notification is kept and its defaults are cleared,
				// so the refresh makes no sound, light or vibration.
				if (counts == 0) {
					notification.defaults = 0;
					ts = "正在搜索附近的货源";
				} else {
					notification = new Notification(R.drawable.ic_launcher,"化工物流宝", System.currentTimeMillis());
					notification.defaults = Notification.DEFAULT_ALL;// 将此通知的默认参数设为系统默认指示灯、默认默认声音或默认震动
					ts = "搜索到" + counts + "个货源，可点击查看";
				}
				// Rebuilt because getGoodsList calls setIntent before each search, so the
				// notification opens the list with the current filters and coordinates.
				pendingIntent = PendingIntent.getActivity(GoodsService.this, 0,noticeIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
				notification.setLatestEventInfo(GoodsService.this, "化工物流宝-搜索货源",ts, pendingIntent);
				// Calling startForeground again with the same id replaces the notification already
				// shown.
				startForeground(R.drawable.ic_launcher, notification);
				YsApplication app = (YsApplication) getApplication();
				// The list screen opens whenever goodsListActivity is null, and this happens on a
				// zero count as well.
				if (app.goodsListActivity == null) {
					startActivity(noticeIntent);// 进入货源列表界面
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		// Clients can't bind to this service; it only runs when started.
		return null;
	}

	@Override
	public void onCreate() {
		System.out.println("--------TrackService   onCreat-----------");
		YsApplication app = (YsApplication) this.getApplication();
		// One BMapManager is kept on the application and created only the first time any user
		// needs it.
		if (app.mBMapMan == null) {
			app.mBMapMan = new BMapManager(getApplication());
			app.mBMapMan.init(app.mStrKey,new YsApplication.MyGeneralListener());
		}
		// useCount records how many users hold the shared manager, so onDestroy stops it only when
		// the count falls to zero or below.
		app.useCount += 1;
		app.mBMapMan.start();

		mMKSearch = new MKSearch();// 地址搜索
		mMKSearch.init(app.mBMapMan, new MySearchListener());
		mLocationManager = app.mBMapMan.getLocationManager();
		app.mBMapMan.getLocationManager().enableProvider(0);

		// 设置位置监听
		mLocationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				getNewLocation(location);
			}
		};
		mLocationManager.requestLocationUpdates(mLocationListener);
		
		// Must run before the PendingIntent is built, because that intent wraps noticeIntent.
		setIntent();
		pendingIntent = PendingIntent.getActivity(this, 0, noticeIntent,Intent.FLAG_ACTIVITY_NEW_TASK);
		notification = new Notification(R.drawable.ic_launcher, "化工物流宝",System.currentTimeMillis());
		notification.setLatestEventInfo(this, "化工物流宝-搜索货源","正在自动搜索附近货源", pendingIntent);
		startForeground(R.drawable.ic_launcher, notification);

		loginInfo = Common.getLoginInfo(this);
		startTime = Common.getSysDateTime();	
		isRunning = true;
		//设置频率
		String str = Common.getStringFromPre(this, "setGoods", "pl");
        // A missing or empty frequency becomes 30 minutes, and that value is written back to the
        // preferences.
        if (str == null || "".equals(str)) {
			str = "30";
			Common.editPre(this, "setGoods", "pl", str);
		}
		try {
			// Text that isn't a number falls back to 30. Zero or a negative number reaches
			// Timer.schedule, which throws for a period that isn't positive.
			cxpl = Integer.parseInt(str);
		} catch (Exception e) {
			cxpl = 30;
		}
		mTimer = new Timer();
		// A delay of 0 makes the first tick fire at once, usually before any location fix, so
		// getGoodsList skips it. With cxpl 30 the period is 30 * 60 * 1000 = 1,800,000 ms.
		mTimer.schedule(new TimerTask() {
			public void run() {
				// 循环定时要做的事情，向activity发送消息
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		}, 0, cxpl * 60 * 1000);
		
		super.onCreate();
	}

	/**
	 * A longitude of 0.0 means no fix has arrived yet, so the first non-null fix is caught by that
	 * test. Each fix is copied both into this service and into the static LocationInfo fields.
	 */
	public void getNewLocation(Location location) {
		if (location != null) {
			boolean first = false;
			if (this.longitude == 0.0)
				first = true;
			this.longitude = location.getLongitude();// 经度
			this.latitude = location.getLatitude();// 纬度
			LocationInfo.Longitude = location.getLongitude();// 经度
			LocationInfo.Latitude = location.getLatitude();// 纬度						
			// Converts m/s to km/h and truncates, for example 10.5 m/s gives 37.8, which becomes
			// 37.
			this.speed = (int) (location.getSpeed() * 3.6); // 速度
			this.accuracy = location.getAccuracy(); // 允许误差
			// The query is started here because the timer's first tick has usually gone by before
			// a position was known.
			if (first == true)
				getGoodsList(1);// 首次定位后查询货源
		}
	}
    //获取货源列表信息
	public void getGoodsList(int page) {		
		try {
			String str = Common.getStringFromPre(this, "setGoods", "IsOpen");
			// The query runs only when the "IsOpen" preference is exactly "1" and both coordinates
			// are nonzero. Otherwise nothing is sent and the previous count stays.
			if ("1".equals(str) && longitude!=0.0 && latitude!=0.0) {
				WeakHashMap<String, String> params = new WeakHashMap<String, String>();
				String url = "goods.do?action=autoSearch";
				url = HttpUtil.getBaseUrl(this) + "yswl/" + url;
				params.put("url", url);
				params.put("OrderBy", "editdate desc");
				// The server page index counts from zero, so page 1 is sent as "0".
				params.put("PageIndex", String.valueOf((page - 1)));
				params.put("PageSize",getString(R.string.str_pagesize));
				params.put("type", "2");
				params.put("latitude", String.valueOf(latitude));
				params.put("longitude",String.valueOf(longitude));
				
				String strStartPlaceNode = Common.getStringFromPre(this,"setGoods", "strStartPlaceNode");
				String strEndPlaceNode = Common.getStringFromPre(this,"setGoods", "strEndPlaceNode");
				String strGoodsTypeNode = Common.getStringFromPre(this,"setGoods", "strGoodsTypeNode");
				String  keyWord = Common.getStringFromPre(this,"setGoods", "keyWord");
				String distance = Common.getStringFromPre(this,"setGoods", "distance");//附近范围
				// Optional filters are only sent when their stored preference is not empty.
				if (!(strStartPlaceNode.equals(""))) 
					params.put("strStartPlaceNode", strStartPlaceNode);				
				if (!"".equals(strEndPlaceNode)) 
					params.put("strEndPlaceNode", strEndPlaceNode);				
				if (!"".equals(strGoodsTypeNode)) 
					params.put("strGoodsTypeNode", strGoodsTypeNode);				
				if (!"".equals(keyWord)) 
					params.put("keyWord", keyWord);				
	           // A missing search radius defaults to "200", and that value is saved back so later
	           // runs and setIntent see it.
	           if ("".equals(distance)) {
	        	   distance = "200";
	        	   Common.editPre(this, "setGoods", "distance", distance);
	           }	        
				params.put("distance", distance);
				setIntent();
				new AsyncGoodsList().execute(params);// 查询货源信息				
			}

		} catch (Exception e) {
			// Any exception is printed and dropped, so that round sends no query and posts no
			// message.
			System.out.println(e.getMessage());
		}
	}

	/**
	 * Rebuilds the intent that opens the goods list. It carries fromAutoSearch plus every
	 * "setGoods" preference that isn't empty, so the list can show the same search.
	 */
	public void setIntent() {
		noticeIntent = new Intent(this, GoodsListActivity.class);
		noticeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		noticeIntent.putExtra("fromAutoSearch", true);
		String startPlace = Common.getStringFromPre(this, "setGoods","startPlace");
		String endPlace = Common.getStringFromPre(this, "setGoods","endPlace");
		String goodsType = Common.getStringFromPre(this, "setGoods","goodsType");
		String strStartPlaceNode = Common.getStringFromPre(this,"setGoods", "strStartPlaceNode");
		String strEndPlaceNode = Common.getStringFromPre(this,"setGoods", "strEndPlaceNode");
		String strGoodsTypeNode = Common.getStringFromPre(this,"setGoods", "strGoodsTypeNode");
		String  keyWord = Common.getStringFromPre(this,"setGoods", "keyWord");
		String distance = Common.getStringFromPre(this,"setGoods", "distance");
		if (!(Util.isEmpty(distance)))
			noticeIntent.putExtra("distance", distance);
		// Coordinates are added only when positive, so a zero or negative longitude or latitude
		// leaves that extra out.
		if(longitude > 0 )
		   noticeIntent.putExtra("longitude",String.valueOf(longitude));
		if(latitude > 0)
		   noticeIntent.putExtra("latitude",String.valueOf(latitude));
		if(!(Util.isEmpty(startPlace)))
			noticeIntent.putExtra("startPlace", startPlace);
		if(!(Util.isEmpty(endPlace)))
			noticeIntent.putExtra("endPlace", endPlace);
		if(!(Util.isEmpty(goodsType)))
			noticeIntent.putExtra("goodsType", goodsType);
		if(!(Util.isEmpty(strStartPlaceNode)))
			noticeIntent.putExtra("strStartPlaceNode", strStartPlaceNode);
		if(!(Util.isEmpty(strEndPlaceNode)))
			noticeIntent.putExtra("strEndPlaceNode", strEndPlaceNode);
		if(!(Util.isEmpty(strGoodsTypeNode)))
			noticeIntent.putExtra("strGoodsTypeNode", strGoodsTypeNode);
		if(!(Util.isEmpty(keyWord)))
			noticeIntent.putExtra("keyWord", keyWord);				
	}

	// 异步查询货源信息
	private class AsyncGoodsList extends
			AsyncTask<WeakHashMap<String, String>, Integer, String> {

		@Override
		protected String doInBackground(WeakHashMap<String, String>... arg0) {
			String httpResult = null; 
			try {
				httpResult = HttpUtil.queryStringForPost(arg0[0]);
			} catch (Exception e) {
				System.out.println(e.getMessage());
			}
			return httpResult;
		}
		
		protected void onPreExecute() {
		}

		protected void onPostExecute(String result) {
			// A null result, left by an exception in doInBackground, does not match the error
			// string. It falls to the JSON parse, which fails, and nothing is reported.
			if (HttpUtil.getHttp_error().equals(result)) {
				Common.alert(GoodsService.this,"自动搜索货源:查询数据出错1");
			} else {
					try {
						JSONArray jsonArray = new JSONArray(result);
						// An empty array ends the round quietly: counts is not changed and no
						// notification update is posted.
						if (jsonArray.length() <= 0) {
							return;
						}
						JSONObject jsonObject = jsonArray.getJSONObject(0);
						// Only the first element is read, and its dataLength becomes the count
						// shown to the user.
						counts = jsonObject.getInt("dataLength");					
					} catch (Exception e) {
						e.printStackTrace();
						return;
					}	
				// Reached only after a successful parse, so a failed request never refreshes the
				// notification.
				Message message = new Message();
				message.what = 2;
				handler.sendMessage(message);
			}
		}
	}

	@Override
	public void onDestroy() {
		// Cancelling the timer first stops any further message 1 from starting a search while the
		// service shuts down.
		mTimer.cancel();		
		isRunning = false;
		YsApplication app = (YsApplication) this.getApplication();
		app.useCount -= 1;
		// Takes this service's listener off the shared location manager, but the manager itself is
		// stopped only once no user is left.
		app.mBMapMan.getLocationManager().removeUpdates(mLocationListener);
		if (app.useCount <= 0)
			app.mBMapMan.stop();
		// Passing true also removes the notification.
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
	}
	
	/**
	 * Reports whether an instance in this process is between onCreate and onDestroy.
	 */
	public static boolean isRunning(){
		return isRunning;
	}
	
	
	
	/////////////////////////////////////////////////////////////////////
	public class MySearchListener implements MKSearchListener {
		@Override
		public void onGetAddrResult(MKAddrInfo res, int type) {// 推算出地址
			// A null result leaves cityName unchanged. Otherwise it is set to city, district and
			// street joined with no separator.
			if (res != null)
				cityName = res.addressComponents.city
						+ res.addressComponents.district
						+ res.addressComponents.street;
		}

		public void onGetBusDetailResult(MKBusLineResult result, int iError) {
		}

		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult res, int error) {
		}

		@Override
		public void onGetPoiResult(MKPoiResult res, int arg1, int error) {
		}

		@Override
		public void onGetPoiDetailSearchResult(int type, int iError) {
		}

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult res, int error) {
		}

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult res, int error) {
		}

		public void onGetSuggestionResult(MKSuggestionResult res, int arg1) {
		}

		public void onGetRGCShareUrlResult(String str, int iError) {
		}
	}
}
