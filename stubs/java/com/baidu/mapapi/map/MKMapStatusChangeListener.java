// Stand-in for the Baidu map SDK's MKMapStatusChangeListener: told of each move of the map.
package com.baidu.mapapi.map;

public interface MKMapStatusChangeListener {
	void onMapStatusChange(MKMapStatus status);
}
