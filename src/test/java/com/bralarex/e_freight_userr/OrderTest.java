/*
 * Test of placing a typed order from MainActivity through OrderActivity. It covers the
 * preconditions the next button checks, the car types and start address passed on, picking the
 * destination from suggestions, the distance and price shown, and the order the server stores.
 * text() waits until a view shows an exact string, because the address, distance and price all
 * arrive asynchronously.
 */
package com.bralarex.e_freight_userr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bralarex.common.CommonActivity;
import com.bralarex.common.util.Http;
import com.bralarex.common.util.JSON;

import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class OrderTest extends AppTestBase {
	JSONObject post(int url, Map<String, Object> p) {
		// The path comes from a string resource, joined to this run's domain_url.
		return Http.POST(CommonActivity.domain_url + app().getString(url), 0, p);
	}

	void text(final Activity a, final int id, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(((TextView) a.findViewById(id)).getText().toString());
			}
		});
	}

	@Test
	public void placesATypedOrderFromTheMainScreen() throws Exception {
		// OrderFragment reads car types from this static, so it is filled from the server before
		// the order screen is built; three types are expected.
		OrderFragment.carTypeItems = JSON.getArr(Http.GET(CommonActivity.domain_url + "carType/list", 0, null), "list");
		MainActivity main = start(MainActivity.class, null);
		// before a fix the reference price opens with no start point
		click(main, R.id.ibtn_referenceprice);
		// Before a fix the extra is 0 and not the -1 default, so the start point is sent but
		// empty.
		assertEquals(0, waitForStart(main).getDoubleExtra("startLat", -1), 0);
		click(main, R.id.btn_next);
		waitForToast("您还未登录，请先登录");
		login();
		click(main, R.id.btn_next);
		waitForToast("定位未成功不能下单，请稍等...");
		fix(39.9087, 116.3975);
		text(main, R.id.edt_address, "北京天安门");
		click(main, R.id.btn_next);
		Intent next = waitForStart(main);
		// Built directly from the started intent, so OrderActivity gets the start address and
		// point that MainActivity sent.
		OrderActivity order = Robolectric.buildActivity(OrderActivity.class, next).setup().get();

		RadioGroup types = (RadioGroup) order.findViewById(R.id.car_type_radio);
		assertEquals(3, types.getChildCount());
		assertEquals("小面包车", ((TextView) types.getChildAt(0)).getText());
		// the preselected car type is the one priced and sent
		assertEquals(1, types.getCheckedRadioButtonId());
		assertEquals("北京天安门", ((TextView) order.findViewById(R.id.aCTV_orderstart)).getText().toString());
		click(order, R.id.btn_next);
		// No destination has been chosen yet, so next is refused.
		waitForToast("找不到送达地点");

		final AutoCompleteTextView end = (AutoCompleteTextView) order.findViewById(R.id.aCTV_orderend);
		end.requestFocus();
		// text that no place holds gets no suggestions
		end.setText("火星");
		shadowOf(order.getMainLooper()).idle();
		// Text with no match gets no adapter at all, not an empty one.
		assertNull(end.getAdapter());
		end.setText("中关");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return end.getAdapter() != null && end.getAdapter().getCount() == 1;
			}
		});
		ListAdapter suggestions = end.getAdapter();
		assertEquals("北京中关村", suggestions.getItem(0));
		// Calls the listener directly with the first suggestion's view, as a pick from the
		// dropdown would.
		end.getOnItemClickListener().onItemClick(null, suggestions.getView(0, null, types), 0, 0);
		shadowOf(order.getMainLooper()).idle();
		click(order, R.id.btn_next);
		// 天安门 to 中关村: 10.82 km; type 1: 30 yuan for 5 km, then 3 a km
		text(order, R.id.distance_order, "10.82公里");
		assertEquals("北京中关村", ((TextView) order.findViewById(R.id.endAddress_order)).getText());
		text(order, R.id.price, "￥47.00");
		click(order, R.id.btn_ordercommit);
		waitForToast("下单成功");
		assertTrue(order.isFinishing());

		Map<String, Object> p = Http.initParams();
		p.put("customerId", CUSTOMER);
		p.put("orderStatus", "OrderOrderStatusNestestNew");
		JSONObject saved = JSON.getJson(post(R.string.getOrderPage, p), "list[0]");
		// 1012 is the id the server gives the first new order.
		assertEquals(1012, saved.getInt("orderIdNotNull"));
		assertEquals("北京天安门", saved.getString("fromLocationNotNull"));
		assertEquals("北京中关村", saved.getString("toLocationNotNull"));
		assertEquals(1, saved.getInt("carType"));
		assertEquals(47, saved.getInt("priceNotNull"));
		assertEquals(39.9087, saved.getDouble("startLatitudeNotNull"), 1e-9);
		// The end point is the chosen suggestion's point, with longitude 116.3162.
		assertEquals(116.3162, saved.getDouble("endLongitudeNotNull"), 1e-9);
	}
}
