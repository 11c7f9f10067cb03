// Stand-in for the map SDK, written for this project.
package com.baidu.mapapi;

public class MKRoutePlan {
	private final MKRoute[] routes;

	MKRoutePlan(MKRoute route) {
		routes = new MKRoute[] { route };
	}

	public MKRoute getRoute(int i) {
		return routes[i];
	}
}
