// Stand-in for the map SDK, written for this project.
package com.baidu.mapapi;

/** A straight line from start to end; distance in metres. */
public class MKRoute {
	final GeoPoint start, end;
	final int distance;

	MKRoute(GeoPoint start, GeoPoint end, int distance) {
		this.start = start;
		this.end = end;
		this.distance = distance;
	}
}
