/*
 * Shows the logged-in customer's orders with the status "OrderOrderStatusBeforeOnCar" as markers
 * on a Baidu map and lets the user confirm one order from a marker popup. onCreate sets up the
 * map, the handlers and the popup, then requests the list. ordersHandler stores the reply in
 * mItems and rebuilds the overlay from the on-way latitude and longitude fields. Tapping a marker
 * records its index in tapNum and fills the popup. The commit button sends that order's id, and
 * determineHandler then removes the marker at tapNum. The shared mItems and tapNum tie these steps
 * together.
 */
package com.bralarex.e_freight_userr;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.bralarex.common.BaiDuMapActivity;
import com.bralarex.common.util.Http;
import com.bralarex.common.util.JSON;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetermineOrderActivity extends
		BaiDuMapActivity<DetermineOrderActivity> implements View.OnClickListener {
	/**
	 * Points to the live instance, set at the end of onCreate; onDestroy clears it only if it
	 * still points to this instance, so a newer instance is not wiped when an older one is
	 * destroyed.
	 */
	public static DetermineOrderActivity me = null;
	private Handler ordersHandler;
	private TextView code, name, num;
	private RatingBar ratBar;
	private Handler determineHandler;
	private int tapNum;
	/**
	 * Marker indexes from the overlay are positions in this array, so it is replaced as a whole
	 * with each order-list reply.
	 */
	private JSONArray mItems = JSON.initArr();
	private View viewCache = null;
	private View popinfo = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_determine_order);
		// The map and its overlay are created before the order request is sent, because
		// ordersHandler rebuilds that overlay when the reply arrives.
		initMap(R.id.determinemapsView);
		initHandler();
		initPopView();
		resetDetermineOrder();
		me = this;
	}

	@Override
	protected void onDestroy() {
		if (me == this)
			me = null;
		super.onDestroy();
	}

	private void initHandler() {
		ordersHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				JSONObject resultJson = JSON.init(msg);
				// Replacing mItems just before the overlay reset keeps marker index i in step with
				// element i of the list.
				mItems = JSON.getArr(resultJson, "list");
				resetItemizedOverlay(mItems, "latitudeOnWayValue",
						"longitudeOnWayValue");
			}
		};
		this.determineHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Uses tapNum as it stands when the reply arrives, not as it was when the request
				// was sent.
				removeOverlayItem(tapNum);
			}
		};
	}

	/**
	 * 创建一个view用来显示在地图上
	 */
	public void initPopView() {
		// Inflated once and reused for every tapped marker; only its texts and rating change per
		// tap.
		viewCache = getLayoutInflater().inflate(
				R.layout.determineorder_item, null);
		popinfo = viewCache.findViewById(R.id.determinepopinfo);
		name = (TextView) viewCache.findViewById(R.id.determinename);
		code = (TextView) viewCache.findViewById(R.id.determinecode);
		num = (TextView) viewCache.findViewById(R.id.determinenum);
		ratBar = (RatingBar) viewCache.findViewById(R.id.determineratingBar);
		viewCache.findViewById(R.id.btn_comiit).setOnClickListener(this);
	}

	@Override
	protected ItemizedOverlay initMyOverlay(MapView mMapView) {
		return new MyOverlay(getResources().getDrawable(R.drawable.icon_marka),
				mMapView);
	}

	public void resetDetermineOrder() {
		Map<String, Object> params = Http.initParams();
		params.put("customerId", fromMemory("loginName"));
		params.put("orderStatus", "OrderOrderStatusBeforeOnCar");
		POST(R.string.orderAppriseUrl, params, this.ordersHandler);
	}

	public void determineOrder(String id) {
		Map<String, Object> params = Http.initParams();
		params.put("orderId", id);
		POST(R.string.determineOrderUrl, params, this.determineHandler);
	}

	// 返回键
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed, so this screen cannot be left with back.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		// Builds a path such as "[2].orderIdNotNull" when tapNum is 2, taking the id of the last
		// tapped marker.
		if (v.getId() == R.id.btn_comiit)
			determineOrder(JSON.getStr(mItems, "[" + tapNum + "].orderIdNotNull"));
	}

	/*
	 * 跳转页面方法
	 */
	public void toRouteOrderActivity() {
		shiftActivity(RouteOrderActivity.class);
	}

	/**
	 * 定义Overlay类
	 */
	class MyOverlay extends ItemizedOverlay {
		public MyOverlay(Drawable defaultMarker, MapView mapView) {
			super(defaultMarker, mapView);
		}

		@Override
		public boolean onTap(int index) {
			// Stores the index for the commit button, then fills the popup from element index of
			// mItems; the rating is the float read from orderStatusNotNull.
			tapNum = index;
			name.setText(JSON.getStr(mItems, "[" + index + "].driverNameShow"));
			code.setText(JSON.getStr(mItems, "["
					+ index + "].orderLicensePlateNumberValue"));
			ratBar.setRating(JSON.getFloat(mItems, "["
					+ index + "].orderStatusNotNull"));
			// Shows the popup at the tapped marker's point, with 90 passed as the offset.
			popShow(popinfo, getItem(index).getPoint(), 90);
			return true;
		}

		@Override
		public boolean onTap(GeoPoint pt, MapView mMapView) {
			// A tap on the map itself closes the popup; returning false leaves the event
			// unconsumed.
			popClose();
			return false;
		}
	}
}
