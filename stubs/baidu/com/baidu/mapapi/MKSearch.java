// Stand-in for the map SDK, written for this project.
package com.baidu.mapapi;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;

/** Results are delivered on the main thread; error 100 means nothing was found. */
public class MKSearch {
	private static final int NOT_FOUND = 100;

	private final Handler main = new Handler(Looper.getMainLooper());
	private MKSearchListener listener;
	Geocoder geocoder;

	public boolean init(BMapManager manager, MKSearchListener listener) {
		this.listener = listener;
		geocoder = new Geocoder(manager.context);
		return true;
	}

	/**
	 * The Android Geocoder lookup runs on the calling thread and finishes before this returns, and
	 * only the callback waits for the main thread; the SDK's search returns at once and answers
	 * later.
	 */
	public int reverseGeocode(GeoPoint pt) {
		MKAddrInfo info = null;
		try {
			List<Address> list = geocoder.getFromLocation(pt.getLatitudeE6() / 1e6, pt.getLongitudeE6() / 1e6, 1);
			if (list != null && !list.isEmpty()) {
				Address a = list.get(0);
				info = new MKAddrInfo();
				info.addressComponents.province = text(a.getAdminArea());
				info.addressComponents.city = text(a.getLocality() != null ? a.getLocality() : a.getSubAdminArea());
				info.addressComponents.district = text(a.getSubLocality());
				info.addressComponents.street = text(a.getThoroughfare());
			}
		} catch (IOException e) {
			// no address: reported as NOT_FOUND
		}
		final MKAddrInfo res = info;
		main.post(new Runnable() {
			public void run() {
				listener.onGetAddrResult(res, res == null ? NOT_FOUND : 0);
			}
		});
		return 0;
	}

	/** A straight line does not depend on the policy. */
	public int setDrivingPolicy(int policy) {
		return 0;
	}

	/** The route is the straight line from start to end. */
	public int drivingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
		MKDrivingRouteResult result = null;
		if (start != null && start.pt != null && end != null && end.pt != null) {
			float[] d = new float[1];
			Location.distanceBetween(start.pt.getLatitudeE6() / 1e6, start.pt.getLongitudeE6() / 1e6,
					end.pt.getLatitudeE6() / 1e6, end.pt.getLongitudeE6() / 1e6, d);
			result = new MKDrivingRouteResult(new MKRoute(start.pt, end.pt, Math.round(d[0])));
		}
		final MKDrivingRouteResult res = result;
		main.post(new Runnable() {
			public void run() {
				listener.onGetDrivingRouteResult(res, res == null ? NOT_FOUND : 0);
			}
		});
		return 0;
	}

	private static String text(String s) {
		return s == null ? "" : s;
	}
}
