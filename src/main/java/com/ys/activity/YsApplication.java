/*
 * Application object that creates the shared Baidu map manager at startup, registers the crash
 * handler on a separate looper thread and, in onTerminate, destroys the map manager and shuts down
 * the HTTP connection pool. A static reference to the instance, set first in onCreate, lets the
 * static map listener show toasts and clear m_bKeyRight when the key is rejected. The list
 * activity fields and useCount are public, so other classes can reach them through this instance.
 */
package com.ys.activity;

import android.app.Application;
import android.os.Looper;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.MKGeneralListener;
import com.ys.goods.GoodsListActivity;
import com.ys.truck.TruckListActivity;
import com.ys.util.HttpUtil;

public class YsApplication extends Application {
	public BMapManager mBMapMan = null;
	public String mStrKey = "YOUR_BAIDU_MAP_KEY";
	boolean m_bKeyRight = true;	// 授权Key正确，验证通过
	/** 
	 * 全局应用实例，供MyGeneralListener访问
	 */
	static YsApplication mDemoApp = null;
	
	CrashHandler crashHandler;
	
	public int useCount = 0;// 使用次数
	
	public GoodsListActivity goodsListActivity = null;
	
	public TruckListActivity truckListActivity = null;
	
	public void onCreate() {
		mDemoApp = this;
		/**
		 * 使用地图sdk前需先初始化BMapManager. BMapManager是全局的，可为多个MapView共用，它需要地图模块创建前创建，
		 * 并在地图地图模块销毁后销毁，只要还有地图模块在使用，BMapManager就不应该销毁
		 */
		mBMapMan = new BMapManager(this);
		boolean isSuccess = mBMapMan.init(mStrKey, new MyGeneralListener());
		if(isSuccess){
			// Location notification settings are applied only when init succeeds.
			mBMapMan.getLocationManager().setNotifyInternal(10, 5);
		}
		
		// 将系统异常发送到服务器端
		Thread mThread = new Thread(new  LogsHandler());
		mThread.start();
	 
		super.onCreate();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	 
	@Override
	public void onTerminate() {
		// 程序终止的时候执行
		if (mBMapMan != null) {
			mBMapMan.destroy();
			mBMapMan = null;
		}
		HttpUtil.shutdownHttpClient();// 关闭连接池，释放资源
		super.onTerminate();
	}
	 
	// 另开一个线程保存系统异常信息
	public class LogsHandler implements Runnable{
		@Override
		public void run() {
			 // The thread gets its own looper before the crash handler is set up, and loop() keeps
			 // the thread alive afterwards.
			 Looper.prepare();
			 crashHandler = CrashHandler.getInstance();
			 crashHandler.init(getApplicationContext()); // 注册crashHandler
			 crashHandler.sendPreviousReportsToServer(); // 发送以前没发送的报告(可选)
			 Looper.loop();
		}
	}
	 
	public static class MyGeneralListener implements MKGeneralListener {
		
		@Override
		public void onGetNetworkState(int iError) {
			// Every network error code gives the same toast; iError is not checked.
			Toast.makeText(YsApplication.mDemoApp.getApplicationContext(), "您的网络无法使用！",
					Toast.LENGTH_LONG).show();
		}

		@Override
		public void onGetPermissionState(int iError) {
			if (iError == 300) {
				// 授权Key错误：
			    Toast.makeText(YsApplication.mDemoApp.getApplicationContext(), 
			    		"请在YsApplication.java文件输入正确的授权Key！",Toast.LENGTH_LONG).show();
				YsApplication.mDemoApp.m_bKeyRight = false;
			}
		}
	}
}
