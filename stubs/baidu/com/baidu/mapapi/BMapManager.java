// Stand-in for the map SDK, written for this project.
package com.baidu.mapapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BMapManager {
	final Context context;
	private MKLocationManager locationManager;

	public BMapManager(Context context) {
		this.context = context;
	}

	/**
	 * No key is accepted: the listener hears permission error 300 on the main thread. The managers
	 * work all the same, so this returns true.
	 */
	public boolean init(String key, final MKGeneralListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				listener.onGetPermissionState(300);
			}
		});
		return true;
	}

	public MKLocationManager getLocationManager() {
		if (locationManager == null)
			locationManager = new MKLocationManager(context);
		return locationManager;
	}

	public boolean start() {
		getLocationManager().setRunning(true);
		return true;
	}

	public boolean stop() {
		getLocationManager().setRunning(false);
		return true;
	}

	public void destroy() {
		stop();
	}
}
