// Stand-in for the Baidu map SDK's route: its length in metres.
package com.baidu.mapapi.search;

public class MKRoute {
	private final int distance;

	MKRoute(int distance) {
		this.distance = distance;
	}

	public int getDistance() {
		return distance;
	}
}
