// Stand-in for the map SDK, written for this project.
package com.baidu.mapapi;

import android.graphics.Point;

/** Equirectangular: the same number of pixels per degree of latitude and of longitude. */
public class Projection {
	private final MapView map;

	Projection(MapView map) {
		this.map = map;
	}

	public Point toPixels(GeoPoint in, Point out) {
		if (out == null)
			out = new Point();
		double s = map.pixelsPerE6();
		GeoPoint c = map.center;
		out.x = (int) Math.round(map.getWidth() / 2.0 + (in.getLongitudeE6() - c.getLongitudeE6()) * s);
		out.y = (int) Math.round(map.getHeight() / 2.0 - (in.getLatitudeE6() - c.getLatitudeE6()) * s);
		return out;
	}

	GeoPoint fromPixels(int x, int y) {
		double s = map.pixelsPerE6();
		GeoPoint c = map.center;
		return new GeoPoint((int) Math.round(c.getLatitudeE6() - (y - map.getHeight() / 2.0) / s),
				(int) Math.round(c.getLongitudeE6() + (x - map.getWidth() / 2.0) / s));
	}
}
