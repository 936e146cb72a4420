/*
 * Tests of OrdersAllActivity's tabs and the order map screens. The list tabs page orders through
 * an XListView whose adapter wraps a header at position 0 and a footer at the end, so row() and
 * shown() shift and trim by one. rows() waits for the expected text and then gives late answers
 * time to arrive, so a page added twice would fail it. Actions on a row or map popup open a
 * confirm dialog; confirm() checks its message and presses OK, and results are then read back from
 * the server by status group with orders() and ids().
 */
package com.bralarex.e_freight_userr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.bralarex.common.CommonActivity;
import com.bralarex.common.util.Http;

import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The orders list and its tabs, the on-car and on-way maps, the two older map screens. */
public class OrdersTest extends AppTestBase {
	/**
	 * First page of the newest tab as the rows show it: DD followed by each order id.
	 */
	private static final String FIRST = "DD1003 DD1002 DD1001 DD1005 DD1004";
	private static final int NUM = R.id.tv_newestordernum;

	/** A status group as the server holds it. */
	private JSONArray orders(String group) throws Exception {
		Map<String, Object> p = Http.initParams();
		p.put("customerId", CUSTOMER);
		// The group is appended to OrderOrderStatus, for example NestestNew, OnWay or BeforeOnCar.
		p.put("orderStatus", "OrderOrderStatus" + group);
		return Http.POST(CommonActivity.domain_url + "order/page", 0, p).getJSONArray("list");
	}

	private String ids(String group) throws Exception {
		JSONArray l = orders(group);
		String s = "";
		for (int i = 0; i < l.length(); i++)
			s += " " + l.getJSONObject(i).getInt("orderIdNotNull");
		return s.trim();
	}

	/** What the list rows show in the given view, header and footer left out. */
	private static String shown(OrdersAllActivity a, int id) {
		ListAdapter l = a.xListView.getAdapter();
		String s = "";
		for (int i = 1; i < l.getCount() - 1; i++)
			s += " " + ((TextView) l.getView(i, null, a.xListView).findViewById(id)).getText();
		return s.trim();
	}

	/** Waits for the rows, then lets late answers come in: the rows must be these and no more. */
	private void rows(final OrdersAllActivity a, final int id, final String expected) throws Exception {
		// Waits for at least as much text as expected; the sleep and idle then let any late reply
		// add rows before the exact check.
		waitFor(() -> shown(a, id).length() >= expected.length());
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(expected, shown(a, id));
	}

	private static View row(OrdersAllActivity a, int i) {
		// Position i + 1 skips the header row.
		return a.xListView.getAdapter().getView(i + 1, null, a.xListView);
	}

	private OrdersAllActivity list() throws Exception {
		login();
		OrdersAllActivity a = start(OrdersAllActivity.class, null);
		rows(a, NUM, FIRST);
		return a;
	}

	private void confirm(String detail, String toast) throws Exception {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's message names the order or plate being acted on.
		assertTrue(shadowOf(d).getMessage().toString().contains(detail));
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast(toast);
	}

	private void opens(Activity a, Class<?> screen, String extra, String value) throws Exception {
		Intent next = waitForStart(a);
		assertEquals(screen.getName(), next.getComponent().getClassName());
		assertTrue(next.getStringExtra(extra).contains(value));
	}

	private static ItemizedOverlay overlay(MapView map) {
		// Returns null when the screen has no overlay yet, so markers() reads 0 instead of
		// failing.
		return map.getOverlays().isEmpty() ? null : (ItemizedOverlay) map.getOverlays().get(0);
	}

	private static int markers(MapView map) {
		return overlay(map) == null ? 0 : overlay(map).size();
	}

	private static void tap(MapView map, int x, int y) {
		map.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// Down at time 0 and up at 10 ms, at the same pixel.
		map.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
	}

	private static Point tapMarker(MapView map, int i) {
		// Projects the marker's point to pixels and taps there; the pixel is returned so a test
		// can tap away from it.
		Point p = map.toPixels(overlay(map).getItem(i).getPoint());
		tap(map, p.x, p.y);
		return p;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private Bundle data(String group, int i) throws Exception {
		Bundle b = new Bundle();
		// The screen takes one order's JSON as a string extra named data, the same form the list
		// puts in the intents that opens() checks.
		b.putString("data", orders(group).getJSONObject(i).toString());
		return b;
	}

	@Test
	public void newestTabCancelsConfirmsLoadingAndOpensTheMaps() throws Exception {
		OrdersAllActivity a = list();
		// The second-newest order is a voice order, so it shows this text instead of an address.
		assertEquals("语音订单无地址显示", text(row(a, 1), R.id.tv_newestorderfromAddress));
		row(a, 0).findViewById(R.id.btn_order_to_6).performClick();
		// Cancelling DD1003 removes it from the rows.
		confirm("DD1003", "订单取消成功");
		rows(a, NUM, "DD1002 DD1001 DD1005 DD1004");
		// Row 3 is now DD1004; confirming loading hides its button.
		row(a, 3).findViewById(R.id.btn_order_to_3).performClick();
		confirm("京A12345", "货物上车成功");
		assertEquals(View.GONE, row(a, 3).findViewById(R.id.btn_order_to_3).getVisibility());
		// On the server, 1003 has left the newest group and 1004 has joined OnWay.
		assertEquals("1002 1001 1005 1004 1007 1006", ids("NestestNew"));
		assertEquals("1004 1007 1006", ids("OnWay"));
		row(a, 2).performClick();
		// Row 2 (1005) opens the on-car map and row 3 (1004, now on way) opens the on-way map,
		// each with its order JSON.
		opens(a, OrdersOnCarActivity.class, "data", "\"orderIdNotNull\":1005");
		row(a, 3).performClick();
		opens(a, OrdersOnWayActivity.class, "data", "\"orderIdNotNull\":1004");
	}

	@Test
	public void refusedCancelShowsTheServersMessageAndKeepsTheRow() throws Exception {
		OrdersAllActivity a = list();
		Map<String, Object> p = Http.initParams();
		p.put("orderid", "1003");
		// The order is removed on the server behind the list's back, so the cancel is refused with
		// the server's message and the rows stay.
		Http.POST(CommonActivity.domain_url + "order/remove", 0, p);
		row(a, 0).findViewById(R.id.btn_order_to_6).performClick();
		confirm("DD1003", "订单不存在: 1003");
		rows(a, NUM, FIRST);
	}

	@Test
	public void newestTabPagesWithTheCursorToTheLastPage() throws Exception {
		OrdersAllActivity a = list();
		ListAdapter l = a.xListView.getAdapter();
		View more = l.getView(l.getCount() - 1, null, a.xListView).findViewById(R.id.xlistview_footer_content);
		// The footer loads the second page and adds DD1007 and DD1006; a second click has nothing
		// more to load.
		more.performClick();
		rows(a, NUM, FIRST + " DD1007 DD1006");
		more.performClick();
		waitForToast("没有更新!");
		rows(a, NUM, FIRST + " DD1007 DD1006");
	}

	@Test
	public void completedAndHistoryTabsShowTheirGroups() throws Exception {
		OrdersAllActivity a = list();
		click(a, R.id.btn_completeorder);
		// The completed tab shows its two orders by driver name; the second row hides tableRow2.
		rows(a, R.id.tv_completeordername, "王-1 陈-5");
		assertEquals("北京中关村--北京王府井", text(row(a, 0), R.id.tv_completeorderlocation));
		assertEquals(View.GONE, row(a, 1).findViewById(R.id.tableRow2).getVisibility());
		row(a, 0).findViewById(R.id.btn_to_commitcomplaints).performClick();
		// Each button passes the order id under its own extra name.
		opens(a, AppriseOrderActivity.class, "id", "1008");
		row(a, 1).findViewById(R.id.btn_to_complaints_order).performClick();
		opens(a, ComplaintsOrderActivity.class, "orderId", "1009");
		click(a, R.id.btn_historyorder);
		rows(a, R.id.tv_completeordername, "李-2 张-3");
		// opened on the history tab, with no list shown before it
		Bundle history = new Bundle();
		// dataType 4 opens the screen straight on the history tab.
		history.putInt("dataType", 4);
		rows(start(OrdersAllActivity.class, history), R.id.tv_completeordername, "李-2 张-3");
	}

	@Test
	public void mapTabsShowTheirOrdersWithPopupsAndConfirmLoading() throws Exception {
		final OrdersAllActivity a = list();
		click(a, R.id.btn_determineorder);
		// Determine tab: two orders waiting for loading, one marker each.
		waitFor(() -> markers(a.mMapView) == 2);
		tapMarker(a.mMapView, 1);
		assertTrue(a.toCarPopInfo.isShown());
		assertEquals("王-1 京A12345", a.toCarName.getText() + " " + a.toCarCode.getText());
		a.toCarPopInfo.findViewById(R.id.btn_comiit).performClick();
		confirm("京A12345", "货物上车成功");
		// Confirming from the popup hides it and leaves OnWay as it is after confirming 1004 from
		// the list.
		assertFalse(a.toCarPopInfo.isShown());
		assertEquals("1004 1007 1006", ids("OnWay"));
		click(a, R.id.btn_routeorder);
		// Route tab: three on-way orders.
		waitFor(() -> markers(a.mMapView) == 3);
		Point p = tapMarker(a.mMapView, 2);
		assertTrue(a.onWayPopInfo.isShown());
		assertEquals("张-3 京C34567", a.onWayName.getText() + " " + a.onWayCode.getText());
		// A tap 150 pixels off the marker closes the popup.
		tap(a.mMapView, p.x + 150, p.y + 150);
		assertFalse(a.onWayPopInfo.isShown());
	}

	@Test
	public void onCarMapConfirmsLoadingAndRemovesTheMarker() throws Exception {
		login();
		// The screen shows only the one order passed in, as a single marker.
		OrdersOnCarActivity a = start(OrdersOnCarActivity.class, data("BeforeOnCar", 1));
		tapMarker(a.mMapView, 0);
		assertTrue(a.toCarPopInfo.isShown());
		assertEquals("王-1 京A12345", a.toCarName.getText() + " " + a.toCarCode.getText());
		a.toCarPopInfo.findViewById(R.id.btn_comiit).performClick();
		confirm("京A12345", "货物上车成功");
		// Confirming removes that marker.
		assertEquals(0, markers(a.mMapView));
		assertFalse(a.toCarPopInfo.isShown());
		assertEquals("1004 1007 1006", ids("OnWay"));
	}

	@Test
	public void onWayMapShowsTheDriverWhereTheOrderIs() throws Exception {
		login();
		OrdersOnWayActivity a = start(OrdersOnWayActivity.class, data("OnWay", 0));
		// Latitude is in microdegrees: the marker sits at 39.94°.
		assertEquals(39940000, overlay(a.mMapView).getItem(0).getPoint().getLatitudeE6());
		Point p = tapMarker(a.mMapView, 0);
		assertTrue(a.onWayPopInfo.isShown());
		assertEquals("刘-4 京D45678", a.onWayName.getText() + " " + a.onWayCode.getText());
		tap(a.mMapView, p.x + 150, p.y + 150);
		assertFalse(a.onWayPopInfo.isShown());
	}

	@Test
	public void determineAndRouteScreensShowTheirOrdersOnTheMap() throws Exception {
		login();
		final DetermineOrderActivity d = start(DetermineOrderActivity.class, null);
		waitFor(() -> markers(d.mMapView) == 2);
		tapMarker(d.mMapView, 1);
		assertTrue(d.mMapView.findViewById(R.id.determinepopinfo).isShown());
		assertEquals("王-1", text(d.mMapView, R.id.determinename));
		final RouteOrderActivity r = start(RouteOrderActivity.class, null);
		waitFor(() -> markers(r.mMapView) == 2);
		assertEquals(39940000, overlay(r.mMapView).getItem(0).getPoint().getLatitudeE6());
		tapMarker(r.mMapView, 0);
		assertTrue(r.mMapView.findViewById(R.id.popinfo).isShown());
		assertEquals("刘-4", text(r.mMapView, R.id.textname));
		// 货物上车 in the first screen's popup confirms that order's loading
		d.mMapView.findViewById(R.id.btn_comiit).performClick();
		// One marker remains, and the confirmed order has joined OnWay.
		waitFor(() -> markers(d.mMapView) == 1);
		assertEquals("1004 1007 1006", ids("OnWay"));
	}
}
