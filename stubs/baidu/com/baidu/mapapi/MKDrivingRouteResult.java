// Stand-in for the map SDK, written for this project.
package com.baidu.mapapi;

public class MKDrivingRouteResult {
	private final MKRoutePlan[] plans;

	MKDrivingRouteResult(MKRoute route) {
		plans = new MKRoutePlan[] { new MKRoutePlan(route) };
	}

	public MKRoutePlan getPlan(int i) {
		return plans[i];
	}
}
