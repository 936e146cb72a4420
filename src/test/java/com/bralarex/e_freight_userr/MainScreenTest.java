/*
 * Tests of MainActivity's map screen: driver markers and their popup, the address filled from the
 * first GPS fix or from a map drag, the paged list of nearby drivers, voice orders and the offer
 * to download an offline city map. The field main holds the screen under test, and the helpers
 * read it. map() waits until the driver overlay is loaded, address() waits for the address field,
 * and startPoint() presses next and reads the start coordinates from the order intent. Touches are
 * built with MotionEvent at pixel positions taken from the map's projection.
 */
package com.bralarex.e_freight_userr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.baidu.mapapi.map.MKOfflineMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.bralarex.common.CommonActivity;
import com.bralarex.common.XListView.XListView;
import com.bralarex.common.util.Http;
import com.bralarex.common.util.JSON;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainScreenTest extends AppTestBase {
	/**
	 * Screen under test; each test sets it before calling the helpers that read it.
	 */
	MainActivity main;

	static void touch(View v, int action, float x, float y) {
		// Both event times are 0, so a down and up pair arrives as an instant tap; x and y are
		// view-local pixels.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	static void tap(View v, float x, float y) {
		touch(v, MotionEvent.ACTION_DOWN, x, y);
		touch(v, MotionEvent.ACTION_UP, x, y);
	}

	MapView map() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// One overlay means the driver markers have been loaded and added.
				return main.mMapView.getOverlays().size() == 1;
			}
		});
		return main.mMapView;
	}

	String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	void address(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text(R.id.edt_address).equals(text);
			}
		});
	}

	/** The start point MainActivity hands to the order screen. */
	double[] startPoint() throws Exception {
		// Presses next and takes the intent it starts, which must be for OrderActivity; a 0 in
		// either result means the extra was missing.
		click(main, R.id.btn_next);
		Intent next = waitForStart(main);
		assertEquals(OrderActivity.class.getName(), next.getComponent().getClassName());
		return new double[] { next.getDoubleExtra("startLat", 0), next.getDoubleExtra("startLon", 0) };
	}

	@Test
	public void driverMarkersShowTheirDriverAndCloseOnMapTap() throws Exception {
		main = start(MainActivity.class, null);
		MapView map = map();
		// driver 4 of the seed: 刘-4, 京D45678, 小面包车
		Point p = map.toPixels(((ItemizedOverlay) map.getOverlays().get(0)).getItem(3).getPoint());
		// Tapping the marker's own pixel opens its popup inside the map view.
		tap(map, p.x, p.y);
		assertTrue(map.findViewById(R.id.driverpopinfo).isShown());
		assertEquals("刘师傅", ((TextView) map.findViewById(R.id.drivername)).getText());
		// The plate is shown with its middle characters masked.
		assertEquals("京D***78", ((TextView) map.findViewById(R.id.drivercode)).getText());
		assertEquals("小面包车", ((TextView) map.findViewById(R.id.driverType)).getText());
		// A tap at a corner, away from any marker, removes the popup view from the map, so
		// findViewById returns null.
		tap(map, 2, 2);
		assertNull(map.findViewById(R.id.driverpopinfo));
	}

	@Test
	public void firstFixFillsAddressAndLocateRecenters() throws Exception {
		login();
		main = start(MainActivity.class, null);
		MapView map = map();
		fix(39.9834, 116.3162);
		address("北京中关村");
		// The start point is the fix itself, to within 1e-9.
		assertArrayEquals(new double[] { 39.9834, 116.3162 }, startPoint(), 1e-9);
		// a later fix moves neither the map nor the start point; the locate button recentres there
		fix(39.9087, 116.3975);
		shadowOf(Looper.getMainLooper()).idle();
		GeoPoint here = new GeoPoint(39908700, 116397500);
		// GeoPoint takes microdegrees, so 39.9087° becomes 39908700; the later fix must not have
		// been moved to the map centre.
		assertNotEquals(new Point(map.getWidth() / 2, map.getHeight() / 2), map.toPixels(here));
		assertEquals("北京中关村", text(R.id.edt_address));
		// Clearing the overlays lets map() below prove that the locate button reloads the drivers:
		// it waits for a new overlay, which must hold five markers.
		map.getOverlays().clear();
		click(main, R.id.btn_locate);
		assertEquals(new Point(map.getWidth() / 2, map.getHeight() / 2), map.toPixels(here));
		assertEquals(5, ((ItemizedOverlay) map().getOverlays().get(0)).size());
	}

	@Test
	public void draggingTheMapSetsAddressAndStartPoint() throws Exception {
		login();
		main = start(MainActivity.class, null);
		MapView map = map();
		// Map centre in pixels, where the drag starts.
		int x = map.getWidth() / 2, y = map.getHeight() / 2;
		// from the default centre (39.915, 116.404) to about 北京站 (39.9029, 116.4272)
		touch(map, MotionEvent.ACTION_DOWN, x, y);
		// Dragging the content 68 pixels left and 35 pixels up moves the centre east and south:
		// 116.404 becomes about 116.4272 and 39.915 becomes about 39.9029.
		touch(map, MotionEvent.ACTION_MOVE, x - 30, y - 15);
		touch(map, MotionEvent.ACTION_MOVE, x - 68, y - 35);
		touch(map, MotionEvent.ACTION_UP, x - 68, y - 35);
		address("北京北京站");
		double[] start = startPoint();
		assertEquals(39.9029, start[0], 0.0005);
		assertEquals(116.4272, start[1], 0.0005);
		// a reverse geocoding that fails leaves the address as it was
		main.initMapSearchListener().onGetAddrResult(null, 100);
		assertEquals("北京北京站", text(R.id.edt_address));
	}

	@Test
	public void driverListPagesNearbyDrivers() throws Exception {
		main = start(MainActivity.class, null);
		// Before any fix the list refuses to open and stays GONE.
		main.findViewById(R.id.btn_list).performClick();
		waitForToast("定位失败，不能打开列表");
		assertEquals(View.GONE, main.findViewById(R.id.xListViewRelativeLayout).getVisibility());
		fix(39.908, 116.397);
		final XListView list = (XListView) main.findViewById(R.id.xListView);
		final ListAdapter rows = list.getAdapter();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The adapter count includes the footer at the last position, which the paging
				// below clicks.
				return rows.getCount() == 5;
			}
		});
		main.findViewById(R.id.btn_map).performClick();
		MapView map = map();
		// Opens a marker's popup first, so a later check can prove that the list rows did not
		// write into it.
		Point p = map.toPixels(((ItemizedOverlay) map.getOverlays().get(0)).getItem(3).getPoint());
		tap(map, p.x, p.y);
		TextView plate = (TextView) map.findViewById(R.id.drivercode);
		main.findViewById(R.id.btn_list).performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.xListViewRelativeLayout).getVisibility());
		View row = rows.getView(1, null, list);
		assertEquals("张师傅", ((TextView) row.findViewById(R.id.name)).getText());
		// A driver at the fix shows 0 in metres; the next row's 1.1 is shown in kilometres with
		// one decimal.
		assertEquals("0米", ((TextView) row.findViewById(R.id.distance)).getText());
		assertEquals("京C***67", ((TextView) row.findViewById(R.id.num)).getText());
		// The ID card number keeps its first four and last four digits and masks the rest.
		assertEquals("1101**********3456", ((TextView) row.findViewById(R.id.personCardNum)).getText());
		// the rows leave the map popup's plate alone
		assertEquals("京D***78", plate.getText());
		assertEquals("1.1公里", ((TextView) rows.getView(2, null, list).findViewById(R.id.distance)).getText());
		final ImageView photo = (ImageView) row.findViewById(R.id.driverPhoto);
		// The row starts with a placeholder bitmap; the wait proves the photo loads later and
		// replaces it.
		final Bitmap placeholder = ((BitmapDrawable) photo.getDrawable()).getBitmap();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((BitmapDrawable) photo.getDrawable()).getBitmap() != placeholder;
			}
		});
		final View footer = rows.getView(rows.getCount() - 1, null, list).findViewById(R.id.xlistview_footer_content);
		// The footer loads the next page, growing the count from 5 to 7; a second click finds
		// nothing more and leaves it at 7.
		footer.performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows.getCount() == 7;
			}
		});
		footer.performClick();
		waitForToast("没有更多!");
		assertEquals(7, rows.getCount());
		// pull down and release: page 1 again
		touch(list, MotionEvent.ACTION_DOWN, 10, 10);
		touch(list, MotionEvent.ACTION_MOVE, 10, 200);
		touch(list, MotionEvent.ACTION_MOVE, 10, 400);
		touch(list, MotionEvent.ACTION_UP, 10, 400);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows.getCount() == 5;
			}
		});
		// a page that fails ends the refresh: the next one asks again
		server.stop();
		// With the server down the refresh fails with a toast; after the restart the next refresh
		// must still load, so a failed page must not leave the list stuck.
		main.onRefresh();
		waitForToast("无法连接服务器");
		// startServer() creates a new server and points domain_url at its new port.
		startServer();
		main.onRefresh();
		waitFor(() -> rows.getCount() == 5);
	}

	@Test
	public void voiceOrderUploadsThePickupPoint() throws Exception {
		main = start(MainActivity.class, null);
		// Switching to voice input shows the record button and hides the address field.
		click(main, R.id.btn_input);
		View record = main.findViewById(R.id.btn_inputvoice);
		assertTrue(record.isShown());
		assertFalse(main.findViewById(R.id.edt_address).isShown());
		// Taps are refused before any recording, first without login and then without a fix.
		tap(record, 5, 5);
		waitForToast("您还未登录，请先登录");
		login();
		tap(record, 5, 5);
		waitForToast("定位未成功不能下单，请稍等...");
		fix(39.9834, 116.3162);
		address("北京中关村");
		touch(record, MotionEvent.ACTION_DOWN, 5, 5);
		// While held, the button shows the release prompt; releasing it sends the order.
		assertEquals("松开结束", ((TextView) record).getText());
		touch(record, MotionEvent.ACTION_UP, 5, 5);
		waitForToast("下单成功");
		Map<String, Object> p = Http.initParams();
		p.put("customerId", CUSTOMER);
		p.put("orderStatus", "OrderOrderStatusNestestNew");
		JSONObject voice = JSON.getJson(Http.POST(CommonActivity.domain_url + "order/page", 0, p), "list[0]");
		// 1012 is the id the server gives the first new order, as in OrderTest; ifTextOrder 0
		// marks a voice order.
		assertEquals(1012, voice.getInt("orderIdNotNull"));
		assertEquals(0, voice.getInt("ifTextOrder"));
		assertEquals(39.9834, voice.getDouble("startLatitudeNotNull"), 1e-9);
		assertEquals(116.3162, voice.getDouble("startLongitudeNotNull"), 1e-9);
		assertEquals("北京中关村", voice.getString("fromLocationNotNull"));
		// a voice order that the server refuses (a customer it does not know) is reported as failed
		app().getSharedPreferences("Account", 0).edit().putString("loginName", "13511112222").commit();
		touch(record, MotionEvent.ACTION_DOWN, 5, 5);
		touch(record, MotionEvent.ACTION_UP, 5, 5);
		waitForToast("下单失败");
	}

	AlertDialog offer() throws Exception {
		// Newest dialog from before the screen opens; if the fix brings no new dialog, offer()
		// returns null.
		final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		main = start(MainActivity.class, null);
		fix(39.9087, 116.3975);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// A filled address shows the first fix was handled, and by then any offer has been
				// shown.
				return text(R.id.edt_address).length() > 0;
			}
		});
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == before ? null : d;
	}

	static AlertDialog press(AlertDialog d, int button) {
		// Clicks, runs the main looper, then returns the newest dialog, which is the one the click
		// opened, if any.
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	void idle(int ms) {
		// Advances the looper's clock by ms and runs the tasks that fall due, so timed progress
		// steps run without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void firstFixOffersTheCityMapAndDownloadsIt() throws Exception {
		// Removes offline package 131 first, so it is not installed when the first fix checks for
		// one.
		new MKOfflineMap().remove(131);
		AlertDialog d = offer();
		assertEquals("百度地图离线包下载", shadowOf(d).getTitle());
		assertTrue(shadowOf(d).getMessage().toString().startsWith("检测到您当前处于北京，"));
		AlertDialog progress = press(d, DialogInterface.BUTTON_POSITIVE);
		assertEquals("离线包下载中", shadowOf(progress).getTitle());
		// After 700 ms the progress reads 30; cancelling stops it there, and another second
		// changes nothing.
		idle(700);
		assertEquals(30, main.mProgress.getProgress());
		press(progress, DialogInterface.BUTTON_NEGATIVE);
		idle(1000);
		assertEquals(30, main.mProgress.getProgress());
		assertFalse(progress.isShowing());
		// cancelled: offered again; downloaded to the end: the dialog closes and no more offers
		progress = press(offer(), DialogInterface.BUTTON_POSITIVE);
		idle(3000);
		assertEquals(100, main.mProgress.getProgress());
		assertFalse(progress.isShowing());
		assertNull(offer());
	}
}
