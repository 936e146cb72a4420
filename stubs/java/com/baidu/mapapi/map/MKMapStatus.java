// Stand-in for the Baidu map SDK's MKMapStatus: the map's new centre after a move.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MKMapStatus {
	public GeoPoint targetGeo;
}
