// Stand-in for the Baidu map SDK's MKDrivingRouteResult: one plan holding one route.
package com.baidu.mapapi.search;

public class MKDrivingRouteResult {
	private final MKRoutePlan plan;

	MKDrivingRouteResult(int distance) {
		plan = new MKRoutePlan(new MKRoute(distance));
	}

	public MKRoutePlan getPlan(int index) {
		return plan;
	}
}
