/*
 * Shows the logged-in customer's orders that have the on-way status as markers on a Baidu map, and
 * opens a popup when a marker is tapped. onCreate sets up the map, builds the reply handler and
 * the popup view, then sends the request. The handler replaces mItems with the reply's list and
 * rebuilds the markers from its on-way latitude and longitude fields. A marker tap reads driver
 * and plate from the same index of mItems. initHandler must run before getRouteOrder, or POST
 * would get a null handler.
 */
package com.bralarex.e_freight_userr;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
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

public class RouteOrderActivity extends BaiDuMapActivity<RouteOrderActivity> implements View.OnClickListener {
	/**
	 * Set only at the end of onCreate, so it holds the most recently created instance.
	 */
	public static RouteOrderActivity me = null;

	/**
	 * Replaced as a whole by each reply, so marker taps always read the latest list.
	 */
	private JSONArray mItems = JSON.initArr();// 数据源

	private View viewCache = null;
	private View popinfo = null;
	private TextView name;
	private TextView code;
	private Handler ordersHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); //初始化
		setContentView(R.layout.activity_route_order);
		initMap(R.id.routemapsView);
		initHandler();
		initPopShowView();
		// Runs after initPopShowView, so name and code are bound before any marker can be tapped.
		getRouteOrder();
		me = this;

	}

	private void initPopShowView() {
		viewCache = getLayoutInflater().inflate(R.layout.custom_text_view, null);
		popinfo = viewCache.findViewById(R.id.popinfo);
		name = (TextView) viewCache.findViewById(R.id.textname);
		code = (TextView) viewCache.findViewById(R.id.textcode);
	}

	private void initHandler() {
		ordersHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				JSONObject resultJson = JSON.init(msg);
				mItems = JSON.getArr(resultJson, "list");
				resetItemizedOverlay(mItems, "latitudeOnWayValue", "longitudeOnWayValue");
			}
		};
	}

	public void getRouteOrder() {
		Map<String, Object> params = Http.initParams();
		params.put("customerId", fromMemory("loginName"));
		params.put("orderStatus", "OrderOrderStatusOnWay");
		POST(R.string.getOrderPage, params, ordersHandler);
	}

	@Override
	protected ItemizedOverlay initMyOverlay(MapView mMapView) {
		return new MyOverlay(getResources().getDrawable(R.drawable.icon_marka), mMapView);
	}

	public class MyOverlay extends ItemizedOverlay {

		public MyOverlay(Drawable defaultMarker, MapView mapView) {
			super(defaultMarker, mapView);
		}

		@Override
		public boolean onTap(int index) {
			// For example, tapping index 2 reads "[2].driverNameShow" and
			// "[2].orderLicensePlateNumberValue".
			name.setText(JSON.getStr(mItems, "[" + index + "].driverNameShow"));
			code.setText(JSON.getStr(mItems, "[" + index + "].orderLicensePlateNumberValue"));
			popShow(popinfo, getItem(index).getPoint(), 90);
			/** index:数据源中的序号 */
			return true;
		}

		@Override
		public boolean onTap(GeoPoint pt, MapView mMapView) {
			// A tap on the map itself closes any open popup and does not consume the event as
			// handled.
			popClose();
			return false;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		}
	}

	public void toDetermineOrderActivity() {
		shiftActivity(DetermineOrderActivity.class);
	}

}
