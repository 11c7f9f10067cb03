// Stand-in for the map SDK, written for this project.
package com.baidu.mapapi;

public class MapController {
	private final MapView map;

	MapController(MapView map) {
		this.map = map;
	}

	public void setCenter(GeoPoint point) {
		map.setCenter(point);
	}

	/** No animation: the map jumps to the point. */
	public void animateTo(GeoPoint point) {
		map.setCenter(point);
	}
}
