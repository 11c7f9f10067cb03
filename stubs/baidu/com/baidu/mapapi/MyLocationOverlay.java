// Stand-in for the map SDK, written for this project.
package com.baidu.mapapi;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;

/** Draws a dot at the latest fix while enabled. There is no compass. */
public class MyLocationOverlay extends Overlay {
	private final MapView map;
	private final MKLocationManager locations;
	private Location fix;
	private final LocationListener listener = new LocationListener() {
		public void onLocationChanged(Location location) {
			fix = location;
			map.postInvalidate();
		}
	};

	public MyLocationOverlay(Context context, MapView mapView) {
		map = mapView;
		locations = new MKLocationManager(context);
	}

	public boolean enableMyLocation() {
		locations.requestLocationUpdates(listener);
		return true;
	}

	public void disableMyLocation() {
		locations.removeUpdates(listener);
	}

	/**
	 * Returns false every time, where the SDK's overlay returns true once a compass is enabled.
	 */
	public boolean enableCompass() {
		return false;
	}

	public void disableCompass() {
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (fix == null)
			return;
		Paint paint = new Paint();
		paint.setColor(Color.BLUE);
		paint.setAntiAlias(true);
		Point p = mapView.getProjection().toPixels(
				new GeoPoint((int) (fix.getLatitude() * 1e6), (int) (fix.getLongitude() * 1e6)), null);
		canvas.drawCircle(p.x, p.y, 8, paint);
	}
}
