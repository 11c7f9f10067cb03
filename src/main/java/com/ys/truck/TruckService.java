/*
 * Runs in the foreground and periodically looks for available trucks near the device's current
 * position. onCreate starts the shared map manager, listens for location fixes and starts a timer.
 * Each timer tick passes through the handler to getTruckList, which posts a search in a background
 * task. The result count then returns to the handler, which updates the notification and may open
 * the truck list. The latitude and longitude fields are shared by all of these steps, and a search
 * runs only once a fix has set them.
 */
package com.ys.truck;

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
import com.ys.model.LocationInfo;
import com.ys.model.LoginInfo;
import com.ys.util.HttpUtil;
import com.ys.util.Util;
import com.elmerix.R;

import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * 自动搜索车源
 */
public class TruckService extends Service {
	private double latitude = 0;
	private double longitude = 0;
	private int speed = 0;
	private double accuracy = 0;
	private String cityName = null;
	LocationListener mLocationListener = null;
	private MKLocationManager mLocationManager = null;
	private MKSearch mMKSearch;
	private Timer mTimer;
	private LoginInfo loginInfo = null;
	private String startTime;
	/**
	 * Polling interval in minutes; onCreate always overwrites it, either with the saved setting or
	 * with 30.
	 */
	private long cxpl=600;
	private String sql="";
	/**
	 * Result total from the most recent successful search; it is read when the handler gets
	 * message 2.
	 */
	private int counts=0;
	PendingIntent pendingIntent;
	Notification notification;
	/**
	 * Static, so other components can ask through isRunning() whether an instance currently
	 * exists; it is set in onCreate and cleared in onDestroy.
	 */
	private static boolean isRunning = false;
	Intent noticeIntent;

	public class MySearchListener implements MKSearchListener {
		// 通过地理编码生成的地址结果列表
		@Override
		public void onGetAddrResult(MKAddrInfo res, int error) {
			if (res == null)
				return;
			// Joins city, district and street with no separator.
			cityName = res.addressComponents.city
					+ res.addressComponents.district
					+ res.addressComponents.street;
		}

		@Override
		public void onGetPoiResult(MKPoiResult res, int arg1, int iError) {
		}

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult arg0,
				int arg1) {
		}

		@Override
		public void onGetBusDetailResult(MKBusLineResult arg0, int arg1) {
		}

		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult arg0,
				int arg1) {
		}

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult arg0,
				int arg1) {
		}

		@Override
		public void onGetSuggestionResult(MKSuggestionResult arg0, int arg1) {
		}

		@Override
		public void onGetPoiDetailSearchResult(int arg0, int arg1) {
		}

		@Override
		public void onGetRGCShareUrlResult(String arg0, int arg1) {
		}

	}

	public void getNewLocation(Location location) {

		if (location == null)
			return;
		// A longitude of 0 means no fix has arrived yet, so this detects the first location.
		boolean first = false;
		if (this.longitude == 0)
			first = true;

		this.longitude = location.getLongitude();
		this.latitude = location.getLatitude();
		LocationInfo.Longitude = location.getLongitude();
		LocationInfo.Latitude = location.getLatitude();
		// getSpeed is in metres per second, so 3.6 converts it to km/h, truncated; for example, 10
		// m/s becomes 36.
		speed = (int) (3.6 * location.getSpeed());
		accuracy = location.getAccuracy();

		// The timer's first tick at delay 0 usually comes before any fix and is dropped by the
		// coordinate check in getTruckList, so the first fix starts the search at once.
		if (first) {
			getTruckList(1);
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		
		YsApplication app = (YsApplication) this.getApplication();
		// The map manager is shared through the application and created only once; useCount counts
		// its users so onDestroy stops it only after the last one leaves.
		if (app.mBMapMan == null) {
			app.mBMapMan = new BMapManager(getApplication());
			app.mBMapMan
					.init(app.mStrKey, new YsApplication.MyGeneralListener());

		}
		app.useCount+=1;
		app.mBMapMan.start();
		mMKSearch = new MKSearch();
		mMKSearch.init(app.mBMapMan, new MySearchListener());

		mLocationManager = app.mBMapMan.getLocationManager();
		app.mBMapMan.getLocationManager().enableProvider(0);
		mLocationListener = new LocationListener() {

			@Override
			public void onLocationChanged(Location location) {
				 getNewLocation(location);
			}
		};
		mLocationManager.requestLocationUpdates(mLocationListener);
		
		setIntent();
		// Points the notification at the truck list intent that setIntent just built.
		pendingIntent=PendingIntent.getActivity(TruckService.this, 0, noticeIntent, Intent.FLAG_ACTIVITY_NEW_TASK);  
		notification = new Notification(R.drawable.ic_launcher, "化工物流宝",  System.currentTimeMillis());
		notification.setLatestEventInfo(TruckService.this,"化工物流宝-搜索车源", "正在自动搜索附近车源", pendingIntent); 
		// The drawable id also serves as the notification id, so the handler's later
		// startForeground calls replace this notification instead of adding one.
		startForeground(R.drawable.ic_launcher, notification);
		
		// 获取登陆信息
		loginInfo = Common.getLoginInfo(TruckService.this);
		// 获取系统当前时间
		startTime = Common.getSysDateTime();
		
		isRunning=true;
		// A missing or non-numeric setting falls back to 30 minutes; for example, "abc" gives 30
		// and "5" gives a period of 300000 ms.
		String strPl=Common.getStringFromPre(TruckService.this, "setTruck", "pl");
		if(strPl==null){
			strPl="";
		}
		try{
		cxpl=Integer.parseInt(strPl);}catch(Exception ef){
			cxpl=30;
		}
		mTimer = new Timer();
		// Runs first with no delay and then at a fixed delay; the task only posts message 1, so
		// the search runs on the handler's thread rather than on the timer thread.
		mTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}

		}, 0 , 1000 * 60 *cxpl);// 指定每cxpl分钟定时轮循
		super.onCreate();
	}
	
	/**
	 * Created during construction, so messages are handled on the thread that built the service.
	 */
	final Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				getTruckList(1);
				break;
			case 2:
				String content;
				// When there are no results, the existing notification is updated silently.
				if(counts==0){
				  notification.defaults = 0;
				  content="正在搜索附近的车源";
				       }else{
				// When there are results, a new notification with DEFAULT_ALL is built so that the
				// sound, vibration and lights defaults apply.
				notification = new Notification(
									R.drawable.ic_launcher,
									"化工物流宝", System
											.currentTimeMillis());
					notification.defaults = Notification.DEFAULT_ALL;
					content="搜索到"+counts+"个车源，可点击查看";
				}
							pendingIntent = PendingIntent.getActivity(TruckService.this,
									0, noticeIntent,
									Intent.FLAG_ACTIVITY_NEW_TASK);
							notification.setLatestEventInfo(TruckService.this,
									"化工物流宝-搜索车源", content,
									pendingIntent);
							startForeground(R.drawable.ic_launcher, notification);
				YsApplication app = (YsApplication) TruckService.this.getApplication();
				// Opens the list automatically only if the application reports no list activity;
				// otherwise the user reaches it through the notification.
				if(app.truckListActivity==null){
				TruckService.this.startActivity(noticeIntent);
				}
			
				break;
			}
		}
	};

	/*
	 * 自动查询车源集合
	 */
	public void getTruckList(int pageIndex) {
		try {
			
			//判断是否打开
			String isOpen=Common.getStringFromPre(this, "setTruck", "IsOpen");
			// Searching is enabled only while the saved IsOpen flag is "1"; onDestroy sets it to
			// "0", so later calls return here.
			if(!"1".equals(isOpen)){
				return;
			}
			
			// Does nothing until a fix has set both coordinates.
			if(longitude==0||latitude==0){
				return;
			}
			//拼装URL
			WeakHashMap<String, String> params = new WeakHashMap<String, String>();
			String url = "truck.do?action=autoSearch";
			url = HttpUtil.getBaseUrl(TruckService.this) + "yswl/" + url;
			// The endpoint travels in the same map under the key url, and this map is the only
			// argument the POST helper gets.
			params.put("url", url);
			params.put("OrderBy", "editdate desc");
			// The page index sent is zero-based, so page 1 is sent as "0".
			params.put("PageIndex", String.valueOf(pageIndex - 1));
			params.put("PageSize", getString(R.string.str_pagesize));
			params.put("type", "2");
			params.put("latitude", String.valueOf(latitude));
			params.put("longitude", String.valueOf(longitude));
			String strStartPlaceNode = Common.getStringFromPre(
					TruckService.this, "setTruck", "strStartPlaceNode");
			String strEndPlaceNode = Common.getStringFromPre(TruckService.this,
					"setTruck", "strEndPlaceNode");
			String strTruckTypeNode = Common.getStringFromPre(
					TruckService.this, "setTruck", "strTruckTypeNode");
			String keyWord = Common.getStringFromPre(TruckService.this,
					"setTruck", "keyWord");
			String distance = Common.getStringFromPre(TruckService.this, "setTruck", "distance");

			if (!strStartPlaceNode.equals(""))
				params.put("strStartPlaceNode", strStartPlaceNode);
			if (!("").equals(strEndPlaceNode))
				params.put("strEndPlaceNode", strEndPlaceNode);
			if (!("").equals(strTruckTypeNode))
				params.put("strTruckTypeNode", strTruckTypeNode);
			if (!("").equals(keyWord))
				params.put("keyWord", keyWord);
			if(!("").equals(distance))
				params.put("distance", distance);
			// 执行异步任务
            	setIntent();
				new AsyncTruckList().execute(params);

		} catch (Exception ex) {
			System.out.println(ex.getMessage());
		}
	}
    public void setIntent(){
    	 // Builds the intent for the truck list, marked fromAutoSearch, that both the notification
    	 // and the automatic launch use.
    	 noticeIntent=new Intent(this, TruckListActivity.class);  
		  noticeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		  noticeIntent.putExtra("fromAutoSearch", true);
		  String startPlace = Common.getStringFromPre(
					TruckService.this, "setTruck", "startPlace");
			String endPlace = Common.getStringFromPre(TruckService.this,
					"setTruck", "endPlace");
			String truckType = Common.getStringFromPre(
					TruckService.this, "setTruck", "truckType");
			String strStartPlaceNode = Common.getStringFromPre(
					TruckService.this, "setTruck", "strStartPlaceNode");
			String strEndPlaceNode = Common.getStringFromPre(TruckService.this,
					"setTruck", "strEndPlaceNode");
			String strTruckTypeNode = Common.getStringFromPre(
					TruckService.this, "setTruck", "strTruckTypeNode");
			String keyWord = Common.getStringFromPre(TruckService.this,
					"setTruck", "keyWord");
			String distance = Common.getStringFromPre(TruckService.this, "setTruck", "distance");
			if(!Util.isEmpty(distance))
				 noticeIntent.putExtra("distance", distance);
			// A coordinate is added only when it is positive, so 0, which means no fix yet, is
			// left out.
			if(longitude>0){
				 noticeIntent.putExtra("longitude", String.valueOf(longitude));
			}
			if(latitude>0){
				noticeIntent.putExtra("latitude", String.valueOf(latitude));
			}
		if(!Util.isEmpty(startPlace))
			noticeIntent.putExtra("startPlace", startPlace);
		if(!Util.isEmpty(endPlace))
			noticeIntent.putExtra("endPlace", endPlace);
		if(!Util.isEmpty(truckType))
			noticeIntent.putExtra("truckType", truckType);
		if(!Util.isEmpty(strStartPlaceNode))
			noticeIntent.putExtra("strStartPlaceNode", strStartPlaceNode);
		if(!Util.isEmpty(strEndPlaceNode))
			noticeIntent.putExtra("strEndPlaceNode", strEndPlaceNode);
		if(!Util.isEmpty(strTruckTypeNode))
			noticeIntent.putExtra("strTruckTypeNode", strTruckTypeNode);
		if(!Util.isEmpty(keyWord))
			noticeIntent.putExtra("keyWord", keyWord);
    }

	private class AsyncTruckList extends
			AsyncTask<WeakHashMap<String, String>, Integer, String> {
		@Override
		protected String doInBackground(WeakHashMap<String, String>... params) {
			String html = null;
			try {
				html = HttpUtil.queryStringForPost(params[0]);
			} catch (Exception ex) {
				System.out.println(ex.getMessage());
			}
			return html;
		}

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected void onPostExecute(String result) {
			// When the result equals the helper's error marker, an alert is shown and counts stays
			// as it was.
			if (HttpUtil.getHttp_error().equals(result)) {
				Common.alert(TruckService.this,
						"自动搜索车源:查询数据出错1");
			} else {
				try {
					JSONArray jsonArray = new JSONArray(result);
					// An empty array ends the round without a message, so the notification keeps
					// its previous text.
					if(jsonArray.length()<=0)
						return;
					JSONObject jsonObj = jsonArray.getJSONObject(0);
					// The total comes from the first element's dataLength; if parsing fails,
					// nothing is reported, as for an empty array.
					counts = jsonObj.getInt("dataLength");
							
				} catch (Exception ex) {
					ex.printStackTrace();
					return;
				}
				// Message 2 goes back to the handler, which builds the notification text from
				// counts.
				Message message = new Message();
				message.what = 2;
				handler.sendMessage(message);
			}
		}

	}

	@Override
	public void onDestroy() {
		// Stops the polling before IsOpen is cleared, and a search that is already posted is then
		// ignored by the flag check.
		mTimer.cancel();
		Common.editPre(this, "setTruck", "IsOpen","0");
		isRunning = false;
		YsApplication app = (YsApplication) this.getApplication();
		app.useCount-=1;

		app.mBMapMan.getLocationManager().removeUpdates(mLocationListener);
		
		// Stops the shared map manager only when no other user remains.
		if (app.useCount <= 0) {
			app.mBMapMan.stop();
		}
		stopForeground(true);
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Start requests add no work; all setup is done once in onCreate.
		super.onStart(intent, startId);
	}
	public static boolean isRunning() {
        return isRunning;
    }
}
