/*
 * Robolectric tests for the shared helpers: JSON path reading, input checks, Http failure answers,
 * FXJson and Format, and the paged driver list built on XListView. They also cover network
 * detection, the location pin drawing, and CommonActivity's memory, broadcast and dialog helpers.
 * Network tests talk to the server that AppTestBase provides; pagedListStopsAtTheLastPage stops
 * it, so anything after that point sees connection failures.
 */
package com.bralarex.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.bralarex.common.XListView.XListView;
import com.bralarex.common.util.FXJson;
import com.bralarex.common.util.Format;
import com.bralarex.common.util.Http;
import com.bralarex.common.util.JSON;
import com.bralarex.common.util.Valid;
import com.bralarex.e_freight_user.ui.MyIcon;
import com.bralarex.e_freight_user_util.NetUtil;
import com.bralarex.e_freight_userr.AppTestBase;
import com.bralarex.e_freight_userr.R;

import java.net.ServerSocket;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

public class LibraryTest extends AppTestBase {
	/** A paged list of nearby drivers on the XListViewActivity base. */
	public static class Drivers extends XListViewActivity<Drivers> {
		@Override
		public void onCreate(Bundle state) {
			XListView list = new XListView(this);
			list.setId(R.id.xListView);
			setContentView(list);
			// The content view and xListId are set before super.onCreate, so both already exist
			// when the base onCreate runs.
			xListId = R.id.xListView;
			super.onCreate(state);
		}

		@Override
		protected BaseAdapter initAdapter() {
			return new BaseAdapter() {
				public int getCount() {
					return xListItems.size();
				}

				public Object getItem(int i) {
					return xListItems.get(i);
				}

				public long getItemId(int i) {
					return i;
				}

				public View getView(int i, View v, ViewGroup parent) {
					TextView t = new TextView(Drivers.this);
					// Each row shows only the driver name, which the page test checks.
					t.setText(xListItems.get(i).getStr("driverNameNotNull"));
					return t;
				}
			};
		}

		@Override
		protected void reloadPage(Handler handler) {
			Map<String, Object> p = Http.initParams();
			// currentPage comes from the base class, and fixed coordinates are sent as the user's
			// position.
			p.put("currentPage", currentPage);
			p.put("latitudeMe", 39.908);
			p.put("longitudeMe", 116.397);
			POST(R.string.getPageDriversUrl, p, handler);
		}
	}

	@Test
	public void jsonPathKeys() throws Exception {
		// Covers nested object keys, array indexes inside paths and paths that start at an array.
		JSONObject o = JSON.init("{\"info\":{\"price\":35,\"car\":{\"name\":\"小面包车\"}},\"list\":[{\"id\":2,\"lat\":39.9},\"x\"]}");
		assertEquals("35", JSON.getStr(o, "info.price"));
		assertEquals(Integer.valueOf(35), JSON.getInt(o, "info.price"));
		assertEquals("小面包车", JSON.getStr(o, "info.car.name"));
		assertEquals("x", JSON.getStr(o, "list[1]"));
		assertEquals(Integer.valueOf(2), JSON.getInt(o, "list[0].id"));
		JSONArray list = JSON.getArr(o, "list");
		assertEquals(39.9, JSON.getDouble(list, "[0].lat"), 0);
		assertEquals("x", JSON.getStr(list, "[1]"));
		assertEquals(2, JSON.getJson(list, "[0]").getInt("id"));
		assertEquals("小面包车", JSON.getJson(o, "info.car").getString("name"));
		// Missing keys, out-of-range indexes and a type mismatch all give null instead of
		// throwing.
		assertNull(JSON.getStr(o, "info.none"));
		assertNull(JSON.getInt(o, "none"));
		assertNull(JSON.getStr(list, "[5].id"));
		assertNull(JSON.getArr(o, "info"));
		// Unparseable text and a Message without a result string both give an empty object.
		assertEquals(0, JSON.init("<html>").length());
		assertEquals(0, JSON.initArr("{").length());
		Message m = new Message();
		assertEquals(0, JSON.init(m).length());
		Bundle b = new Bundle();
		b.putString("result", "{\"flag\":1}");
		m.setData(b);
		assertEquals(Integer.valueOf(1), JSON.getInt(JSON.init(m), "flag"));
	}

	@Test
	public void validChecks() {
		assertTrue(Valid.mobilePhone("13800138000"));
		assertTrue(Valid.mobilePhone("+8615912345678"));
		// Rejected for the 12 prefix, ten digits, a letter, a blank and null, while a +86 prefix
		// is accepted.
		assertFalse(Valid.mobilePhone("12800138000"));
		assertFalse(Valid.mobilePhone("1380013800"));
		assertFalse(Valid.mobilePhone("1380013800a"));
		assertFalse(Valid.mobilePhone(" "));
		assertFalse(Valid.mobilePhone(null));
		assertTrue(Valid.sameStr("a", "a"));
		// Two nulls do not count as the same string.
		assertFalse(Valid.sameStr(null, null));
		assertTrue(Valid.isEmpty("  "));
		assertTrue(Valid.isEmpty(null));
		assertFalse(Valid.isEmpty(" a"));
	}

	@Test
	public void httpFailureAnswers() throws Exception {
		// Binding port 0 and then closing it yields a port that is free, so nothing answers there
		// and the connect fails.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		assertFailure("无法连接服务器", Http.GET("http://localhost:" + port + "/efreight/carType/list", 0, null));
		// The APK download answers below 400, but its body has no flag.
		assertFailure("服务器返回数据有误", Http.GET(CommonActivity.domain_url + "download/client.apk", 0, null));
		assertFailure("服务器错误(404)", Http.POST(CommonActivity.domain_url.replace("efreight/", "x"), 0, null));
		Map<String, Object> p = Http.initParams();
		p.put("carType", 9);
		p.put("distance", 3);
		// The server's own msg is passed through for an unknown car type.
		assertFailure("车型不存在: 9", Http.POST(CommonActivity.domain_url + "order/price", 0, p));
		p.put("carType", 1);
		// A valid request returns the server's JSON as it is, flag included, with money 30 for car
		// type 1 and distance 3.
		assertEquals(30, Http.GET(CommonActivity.domain_url + "order/price", 0, p).getInt("money"));
	}

	static void assertFailure(String msg, JSONObject answer) {
		assertEquals(Integer.valueOf(0), JSON.getInt(answer, "flag"));
		assertEquals(msg, JSON.getStr(answer, "msg"));
	}

	@Test
	public void fxJsonAndFormat() {
		FXJson f = new FXJson("{\"info\":{\"n\":3,\"d\":1.5,\"z\":null},\"list\":[{\"a\":\"b\"},7,{\"a\":\"c\"}]}");
		assertEquals(Integer.valueOf(3), f.getInt("info.n"));
		assertEquals(1.5, f.getDouble("info.d"), 0);
		assertNull(f.getObject("info.z"));
		assertNull(f.getStr("info.none"));
		List<FXJson> list = f.getFXList("list");
		// The bare 7 in the list is skipped, leaving two objects.
		assertEquals(2, list.size());
		assertEquals("c", list.get(1).getStr("a"));
		assertTrue(new FXJson("oops").getFXList("list").isEmpty());
		assertEquals("850米", Format.distance(850.4));
		// 999.6 rounds to 1000 m, so it already switches to kilometres.
		assertEquals("1.0公里", Format.distance(999.6));
		assertEquals("12.3公里", Format.distance(12345.0));
		assertEquals("", Format.distance(null));
		// Eighteen characters keep four at each end; eight characters keep 8/4 = 2 at each end.
		assertEquals("1101**********3456", Format.cardNum("110105197907083456"));
		assertEquals("12****78", Format.cardNum("12345678"));
		assertEquals("", Format.cardNum(null));
	}

	@Test
	public void pagedListStopsAtTheLastPage() throws Exception {
		Drivers screen = Robolectric.buildActivity(Drivers.class).setup().get();
		XListView list = (XListView) screen.findViewById(R.id.xListView);
		final ListAdapter rows = list.getAdapter();
		// Adapter counts include the header and footer rows, so 5 means three drivers and position
		// 1 is the first driver.
		rows(5, rows);
		assertEquals("张-3", ((TextView) rows.getView(1, null, list)).getText());
		// The footer is the last adapter row, and clicking it loads the next page.
		View footer = rows.getView(rows.getCount() - 1, null, list).findViewById(R.id.xlistview_footer_content);
		footer.performClick();
		rows(7, rows);
		// The second page brought the list to 7 rows and marked it the last page, so another click
		// only shows a toast.
		assertEquals(1, screen.isLastPage);
		footer.performClick();
		waitForToast("没有更新!");
		screen.onRefresh();
		rows(5, rows);
		assertEquals(0, screen.isLastPage);
		server.stop();
		// With the server stopped, the refresh reports the Http connection failure as a toast.
		screen.onRefresh();
		waitForToast("无法连接服务器");
	}

	void rows(final int n, final ListAdapter rows) throws Exception {
		// Waits until the adapter reaches n rows.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows.getCount() == n;
			}
		});
	}

	@Test
	public void noNetworkIsReported() throws Exception {
		CommonActivity a = Robolectric.buildActivity(CommonActivity.class).setup().get();
		assertTrue(NetUtil.NetWorkStatus(a));
		assertNotNull(NetUtil.getNetWorkInfo(a));
		// Clearing the active network makes NetWorkStatus false, and GET then shows the no-network
		// toast.
		shadowOf((ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(NetUtil.NetWorkStatus(a));
		a.GET(R.string.getCarTypeUrl, null, null);
		assertEquals("当前无网络连接，请检查网络后再试", ShadowToast.getTextOfLatestToast());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void locationPinDrawsItsBitmap() {
		MyIcon icon = new MyIcon(app());
		icon.layout(0, 0, 100, 100);
		Bitmap out = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		icon.draw(new Canvas(out));
		Bitmap pin = BitmapFactory.decodeResource(app().getResources(), R.drawable.locate);
		// The pin is centred horizontally with its bottom on the view's centre, e.g. a 30x40 pin
		// in a 100x100 view lands at x 35, y 10.
		int x = 50 - pin.getWidth() / 2, y = 50 - pin.getHeight();
		assertEquals(x, MyIcon.w);
		assertEquals(y, MyIcon.h);
		int c = pin.getPixel(pin.getWidth() / 2, pin.getHeight() / 2);
		assertNotEquals(0, c);
		assertEquals(c, out.getPixel(x + pin.getWidth() / 2, y + pin.getHeight() / 2));
		// Nothing is drawn below the centre, so that pixel stays transparent.
		assertEquals(0, out.getPixel(50, 75));
	}

	@Test
	public void memoryBroadcastsAndDialogs() throws Exception {
		CommonActivity a = Robolectric.buildActivity(CommonActivity.class).setup().get();
		CommonActivity b = Robolectric.buildActivity(CommonActivity.class).setup().get();
		a.toMemory("loginName", "13800138000");
		// Memory is shared between activity instances.
		assertEquals("13800138000", b.fromMemory("loginName"));
		// Storing an empty string through messageToMemory makes fromMemory return null for that
		// key.
		b.messageToMemory("loginName", "");
		assertNull(a.fromMemory("loginName"));
		assertNull(a.messageFromMemory("none"));

		final String[] got = new String[1];
		a.initBroadcast("ping", new BroadcastReceiver() {
			public void onReceive(Context c, Intent i) {
				got[0] = i.getAction();
			}
		});
		b.doBroadcast("ping");
		// Idling the main looper delivers the pending broadcast.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("ping", got[0]);
		// closeApp also finishes the other open screen, not just the caller.
		b.closeApp();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		assertTrue(b.isFinishing());

		CommonActivity c = Robolectric.buildActivity(CommonActivity.class).setup().get();
		c.showProgressDialog("数据加载中");
		ProgressDialog first = (ProgressDialog) ShadowProgressDialog.getLatestDialog();
		c.showProgressDialog("文件上传中");
		ProgressDialog second = (ProgressDialog) ShadowProgressDialog.getLatestDialog();
		// A second showProgressDialog replaces the first dialog instead of stacking on it.
		assertFalse(first.isShowing());
		assertTrue(second.isShowing());
		assertEquals("文件上传中", shadowOf(second).getMessage());
		c.closeProgressDialog();
		assertFalse(second.isShowing());
		c.alert("已提交");
		waitForToast("已提交");
		// a screen that closes on its own lets go of its "finish" receiver
		Intent finish = new Intent("finish");
		int held = shadowOf((Application) app()).getReceiversForIntent(finish).size();
		Robolectric.buildActivity(CommonActivity.class).setup().destroy();
		assertEquals(held, shadowOf((Application) app()).getReceiversForIntent(finish).size());
	}
}
