// Stand-in for the map SDK, written for this project.
package com.baidu.mapapi;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/** Hands every fix of the platform's GPS and network providers (those enabled) to each listener, on the main thread. */
public class MKLocationManager {
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private final Context context;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final List<LocationListener> listeners = new ArrayList<LocationListener>();
	private boolean running = true, registered;
	private final android.location.LocationListener platform = new android.location.LocationListener() {
		public void onLocationChanged(Location location) {
			for (LocationListener l : new ArrayList<LocationListener>(listeners))
				l.onLocationChanged(location);
		}
	};

	MKLocationManager(Context context) {
		this.context = context;
	}

	/** Fixes are handed on as the providers deliver them; no throttling. */
	public void setNotifyInternal(int maxSeconds, int minSeconds) {
	}

	/** Both platform providers are always used when enabled. */
	public void enableProvider(int provider) {
	}

	public void requestLocationUpdates(final LocationListener listener) {
		if (listeners.contains(listener))
			return;
		listeners.add(listener);
		sync();
		final Location last = lastKnown();
		if (last != null)
			main.post(new Runnable() {
				public void run() {
					if (listeners.contains(listener))
						listener.onLocationChanged(last);
				}
			});
	}

	public void removeUpdates(LocationListener listener) {
		listeners.remove(listener);
		sync();
	}

	void setRunning(boolean running) {
		this.running = running;
		sync();
	}

	private LocationManager platform() {
		return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	private Location lastKnown() {
		Location best = null;
		for (String p : PROVIDERS) {
			Location l = platform().getLastKnownLocation(p);
			if (l != null && (best == null || l.getTime() > best.getTime()))
				best = l;
		}
		return best;
	}

	private void sync() {
		LocationManager lm = platform();
		if (running && !listeners.isEmpty() && !registered) {
			for (String p : PROVIDERS)
				if (lm.isProviderEnabled(p)) {
					lm.requestLocationUpdates(p, 0, 0, platform, Looper.getMainLooper());
					registered = true;
				}
		} else if ((!running || listeners.isEmpty()) && registered) {
			lm.removeUpdates(platform);
			registered = false;
		}
	}
}
