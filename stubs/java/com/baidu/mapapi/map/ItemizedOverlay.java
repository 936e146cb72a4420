// Stand-in for the Baidu map SDK's ItemizedOverlay: markers drawn with one drawable, centred on
// their points; MapView calls onTap(index) for a tapped marker and onTap(point, view) for the map.
package com.baidu.mapapi.map;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class ItemizedOverlay extends Overlay {
	private final Drawable marker;
	private final MapView mapView;
	private final List<OverlayItem> items = new ArrayList<OverlayItem>();

	public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {
		this.marker = defaultMarker;
		this.mapView = mapView;
	}

	public void addItem(OverlayItem item) {
		items.add(item);
	}

	public void removeItem(OverlayItem item) {
		items.remove(item);
	}

	public void removeAll() {
		items.clear();
	}

	public OverlayItem getItem(int index) {
		return items.get(index);
	}

	public int size() {
		return items.size();
	}

	public boolean onTap(int index) {
		return false;
	}

	public boolean onTap(GeoPoint pt, MapView mapView) {
		return false;
	}

	private Rect bounds(int i) {
		Point p = mapView.toPixels(items.get(i).getPoint());
		int w = marker.getIntrinsicWidth() > 0 ? marker.getIntrinsicWidth() : 24;
		int h = marker.getIntrinsicHeight() > 0 ? marker.getIntrinsicHeight() : 24;
		return new Rect(p.x - w / 2, p.y - h / 2, p.x - w / 2 + w, p.y - h / 2 + h);
	}

	void draw(Canvas canvas) {
		for (int i = 0; i < items.size(); i++) {
			marker.setBounds(bounds(i));
			marker.draw(canvas);
		}
	}

	// the last drawn (topmost) marker under x, y, or -1
	int hit(float x, float y) {
		for (int i = items.size() - 1; i >= 0; i--) {
			if (bounds(i).contains((int) x, (int) y)) {
				return i;
			}
		}
		return -1;
	}
}
