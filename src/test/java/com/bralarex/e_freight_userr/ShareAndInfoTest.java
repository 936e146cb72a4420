package com.bralarex.e_freight_userr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.bralarex.common.CommonActivity;
import com.bralarex.common.util.Http;
import com.bralarex.common.util.JSON;
import com.bralarex.e_freight_userr.wxapi.WXEntryActivity;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowProgressDialog;
import org.robolectric.shadows.ShadowToast;

/** Share, WeChat entry, price list, reference price, about us, agreement. */
public class ShareAndInfoTest extends AppTestBase {
	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	@Test
	public void shareToEachMediumHandsOnContent() throws Exception {
		Activity screen = start(MoreActivity.class, null);
		String url = screen.getString(R.string.share_url), title = screen.getString(R.string.share_title);
		int[] buttons = { R.id.weixin_fenxiang, R.id.xinlang_fenxiang, R.id.tengxun_fenxiang, R.id.sms_fenxiang };
		for (int button : buttons) {
			ShadowToast.reset();
			click(screen, button);
			waitForToast("分享成功");
			Intent sent = shadowOf(screen).getNextStartedActivity();
			if (button == R.id.sms_fenxiang) {
				assertEquals(Intent.ACTION_SENDTO, sent.getAction());
				assertEquals(title + screen.getString(R.string.share_content) + url, sent.getStringExtra("sms_body"));
			} else if (button == R.id.weixin_fenxiang) {
				assertEquals(screen.getString(R.string.share_weixin_content), sent.getStringExtra(Intent.EXTRA_SUBJECT));
				assertEquals(title + url, sent.getStringExtra(Intent.EXTRA_TEXT));
			} else {
				assertEquals(title, sent.getStringExtra(Intent.EXTRA_SUBJECT));
				assertEquals(screen.getString(R.string.share_content) + url, sent.getStringExtra(Intent.EXTRA_TEXT));
			}
		}
	}

	@Test
	public void shareWithNoAppShowsFailure() throws Exception {
		Activity screen = start(MoreActivity.class, null);
		shadowOf((Application) app()).checkActivities(true);
		click(screen, R.id.sms_fenxiang);
		waitForToast("分享失败");
	}

	@Test
	public void weixinEntryHandlesItsIntentAndCloses() {
		Intent intent = new Intent(app(), WXEntryActivity.class).putExtra("_wxapi_command_type", 2);
		assertNotNull(app().getPackageManager().resolveActivity(intent, 0));
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get().isFinishing());
	}

	@Test
	public void priceListNamesTheCarTypes() {
		OrderFragment.carTypeItems = JSON.getArr(Http.GET(CommonActivity.domain_url + "carType/list", 0, null), "list");
		Activity screen = start(PriceListActivity.class, null);
		assertEquals("微型面包车\n(载重0.3吨)", text(screen, R.id.cartype1));
		assertEquals("小面包车\n(载重0.5吨)", text(screen, R.id.cartype2));
		assertEquals("厢式货车\n(载重1吨)", text(screen, R.id.cartype3));
	}

	@Test
	public void referencePriceFromCarTypeAndRoute() throws Exception {
		Bundle start = new Bundle();
		start.putDouble("startLat", 39.9834);
		start.putDouble("startLon", 116.3162);
		start.putString("address", "北京中关村");
		final Activity screen = start(ReferencePriceActivity.class, start);
		final RadioGroup types = screen.findViewById(R.id.car_type_radio);
		waitFor(() -> types.getChildCount() == 3);
		assertEquals("小面包车", text(screen, R.id.carTypeShow));
		types.getChildAt(1).performClick();
		assertEquals("厢式货车", text(screen, R.id.carTypeShow));
		click(screen, R.id.btn_orderPicStart);
		waitForToast("请填写正确的地理位置");
		final AutoCompleteTextView end = screen.findViewById(R.id.aCTV_orderend);
		end.requestFocus();
		// text that no place holds gets no suggestions
		end.setText("火星");
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(end.getAdapter());
		end.setText("天安");
		waitFor(() -> end.getAdapter() != null && end.getAdapter().getCount() == 1);
		assertEquals("北京天安门", end.getAdapter().getItem(0));
		View row = end.getAdapter().getView(0, null, types);
		end.getOnItemClickListener().onItemClick(null, row, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		click(screen, R.id.btn_orderPicStart);
		waitFor(() -> text(screen, R.id.piceNum).endsWith("元"));
		assertEquals("10.82公里", text(screen, R.id.routeLong));
		assertEquals("68元", text(screen, R.id.piceNum)); // 45 + 4 * (10.82 - 5) for 厢式货车
		// a pick that geocoding cannot find is reported, and its dialog closes
		TextView nowhere = new TextView(screen);
		nowhere.setText("北京火星");
		end.getOnItemClickListener().onItemClick(null, nowhere, 0, 0);
		waitForToast("找不到地址");
		assertFalse(ShadowProgressDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aboutUsShowsVersionAndLinksTheAgreement() {
		Activity screen = start(AboutUsActivity.class, null);
		assertEquals("当前版本：1.0", text(screen, R.id.nowVersionText));
		click(screen, R.id.agreement);
		assertEquals(AgreementActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void agreementShowsTheTextAndReturns() throws Exception {
		Activity screen = start(AgreementActivity.class, null);
		InputStream in = app().getAssets().open("HTML.txt");
		assertEquals(new Scanner(in, "UTF-8").useDelimiter("\\A").next(), text(screen, R.id.tv1));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.title).getVisibility());
		click(screen, R.id.btnReturn);
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
	}
}
