// Stand-in for the Baidu map SDK's MapController: sets its MapView's centre and zoom.
package com.baidu.mapapi.map;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class MapController {
	private final MapView view;

	MapController(MapView view) {
		this.view = view;
	}

	public void setCenter(GeoPoint point) {
		view.moveTo(point, false);
	}

	public void setZoom(int zoom) {
		view.zoom = zoom;
		view.moveTo(view.center, false);
	}

	public void animateTo(GeoPoint point) {
		view.moveTo(point, true);
	}
}
