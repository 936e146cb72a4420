// Stand-in for the Baidu map SDK's MapView: a FrameLayout keeping a centre and zoom, with a linear
// projection around the centre (360 / (256 * 2^zoom) degrees a pixel). It draws a plain background and
// its ItemizedOverlays' markers; a tap on a marker calls onTap(index) (topmost first), a tap elsewhere
// onTap(point, view) on each ItemizedOverlay, a drag moves the centre (onMapStatusChange) and its
// release calls onMapMoveFinish. PopupOverlay views are children placed above their points.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	GeoPoint center = new GeoPoint(39915000, 116404000);
	int zoom = 12;
	private MKMapStatusChangeListener statusListener;
	private MKMapViewListener viewListener;
	private float downX, downY, lastX, lastY;
	private boolean dragging;
	private PopupOverlay pressedPopup;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public void refresh() {
		invalidate();
	}

	/**
	 * Empty here, so destroy, onPause and onResume free and pause nothing; the SDK's MapView uses
	 * these calls to release and pause its map rendering.
	 */
	public void destroy() {
	}

	public void onPause() {
	}

	public void onResume() {
	}

	/**
	 * The flag is ignored and no zoom buttons appear, unlike the SDK, which shows or hides its
	 * built-in zoom controls.
	 */
	public void setBuiltInZoomControls(boolean on) {
	}

	public void regMapStatusChangeListener(MKMapStatusChangeListener listener) {
		statusListener = listener;
	}

	public void regMapViewListener(BMapManager manager, MKMapViewListener listener) {
		viewListener = listener;
	}

	void moveTo(GeoPoint point, boolean report) {
		center = point;
		requestLayout();
		invalidate();
		if (report && statusListener != null) {
			MKMapStatus status = new MKMapStatus();
			status.targetGeo = point;
			statusListener.onMapStatusChange(status);
		}
	}

	/**
	 * A flat projection, the same number of degrees per pixel on both axes, where the SDK's map
	 * uses a Mercator projection.
	 */
	private double degreesPerPixel() {
		return 360 / (256 * Math.pow(2, zoom));
	}

	// where a point lies on this view, in pixels
	public Point toPixels(GeoPoint g) {
		double d = degreesPerPixel();
		return new Point((int) Math.round(getWidth() / 2.0 + (g.getLongitudeE6() - center.getLongitudeE6()) / 1E6 / d),
				(int) Math.round(getHeight() / 2.0 - (g.getLatitudeE6() - center.getLatitudeE6()) / 1E6 / d));
	}

	private GeoPoint fromPixels(float x, float y) {
		double d = degreesPerPixel() * 1E6;
		return new GeoPoint(center.getLatitudeE6() + (int) Math.round((getHeight() / 2.0 - y) * d),
				center.getLongitudeE6() + (int) Math.round((x - getWidth() / 2.0) * d));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Only a plain fill and the markers of ItemizedOverlays are drawn; the SDK draws map tiles
		// and its other overlay types as well.
		canvas.drawColor(0xFFE9E5DC);
		for (Overlay o : overlays) {
			if (o instanceof ItemizedOverlay) {
				((ItemizedOverlay) o).draw(canvas);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		for (int i = 0; i < getChildCount(); i++) {
			View v = getChildAt(i);
			if (v.getLayoutParams() instanceof PopParams) {
				PopParams p = (PopParams) v.getLayoutParams();
				Point pt = toPixels(p.point);
				int w = v.getMeasuredWidth(), h = v.getMeasuredHeight();
				v.layout(pt.x - w / 2, pt.y - p.yOffset - h, pt.x - w / 2 + w, pt.y - p.yOffset);
			}
		}
	}

	// children do not take the event unless a view of theirs handles it; a press on a popup's
	// empty part stays with the popup
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		float x = e.getX(), y = e.getY();
		switch (e.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = x;
			downY = lastY = y;
			dragging = false;
			pressedPopup = popupAt(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			if (pressedPopup == null && (dragging
					|| Math.hypot(x - downX, y - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop())) {
				dragging = true;
				double d = degreesPerPixel() * 1E6;
				moveTo(new GeoPoint(center.getLatitudeE6() + (int) Math.round((y - lastY) * d),
						center.getLongitudeE6() - (int) Math.round((x - lastX) * d)), true);
				lastX = x;
				lastY = y;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				if (viewListener != null) {
					viewListener.onMapMoveFinish();
				}
			} else if (pressedPopup != null) {
				pressedPopup.listener.onClickedPopup(0);
			} else {
				tap(x, y);
			}
			dragging = false;
			pressedPopup = null;
			break;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			pressedPopup = null;
			break;
		}
		return true;
	}

	private PopupOverlay popupAt(float x, float y) {
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View v = getChildAt(i);
			if (v.getLayoutParams() instanceof PopParams && x >= v.getLeft() && x < v.getRight() && y >= v.getTop()
					&& y < v.getBottom()) {
				return ((PopParams) v.getLayoutParams()).owner;
			}
		}
		return null;
	}

	private void tap(float x, float y) {
		List<Overlay> list = new ArrayList<Overlay>(overlays);
		for (int i = list.size() - 1; i >= 0; i--) {
			if (list.get(i) instanceof ItemizedOverlay) {
				ItemizedOverlay o = (ItemizedOverlay) list.get(i);
				int index = o.hit(x, y);
				if (index >= 0) {
					o.onTap(index);
					return;
				}
			}
		}
		GeoPoint point = fromPixels(x, y);
		for (Overlay o : list) {
			if (o instanceof ItemizedOverlay) {
				((ItemizedOverlay) o).onTap(point, this);
			}
		}
	}

	static class PopParams extends FrameLayout.LayoutParams {
		final PopupOverlay owner;
		final GeoPoint point;
		final int yOffset;

		PopParams(PopupOverlay owner, GeoPoint point, int yOffset) {
			super(WRAP_CONTENT, WRAP_CONTENT);
			this.owner = owner;
			this.point = point;
			this.yOffset = yOffset;
		}
	}
}
