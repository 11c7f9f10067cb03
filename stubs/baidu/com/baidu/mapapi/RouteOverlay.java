// Stand-in for the map SDK, written for this project.
package com.baidu.mapapi;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

public class RouteOverlay extends Overlay {
	private final MapView map;
	private MKRoute route;

	public RouteOverlay(Activity activity, MapView mapView) {
		map = mapView;
	}

	public void setData(MKRoute route) {
		this.route = route;
		map.postInvalidate();
	}

	/**
	 * Draws one straight line with no start or end markers, unlike the SDK's route overlay.
	 */
	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (route == null)
			return;
		Paint paint = new Paint();
		paint.setColor(Color.BLUE);
		paint.setStrokeWidth(6f);
		Point a = mapView.getProjection().toPixels(route.start, null);
		Point b = mapView.getProjection().toPixels(route.end, null);
		canvas.drawLine(a.x, a.y, b.x, b.y, paint);
	}
}
