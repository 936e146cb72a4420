/*
 * Tests for rating a completed order, complaints with and without an order, redeeming points for
 * coupons, and the member-level screen. Each test drives a screen through its views and toasts,
 * then reads the result straight from the server with post(). That proves each rule on both sides:
 * refused input leaves the server unchanged and accepted input is stored. The tests expect order
 * 1008 to be completed and unrated, 1009 to be another completed order, and the customer to start
 * with 60 points.
 */
package com.bralarex.e_freight_userr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bralarex.common.CommonActivity;
import com.bralarex.common.util.Http;

import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Rating an order, complaints, points and coupons, member level. */
public class FeedbackTest extends AppTestBase {
	/**
	 * Builds the form from alternating key and value arguments on top of Http's default params and
	 * posts it to this run's server, so tests read stored state without going through a screen.
	 */
	private JSONObject post(String path, String... keysAndValues) {
		Map<String, Object> p = Http.initParams();
		for (int i = 0; i < keysAndValues.length; i += 2)
			p.put(keysAndValues[i], keysAndValues[i + 1]);
		return Http.POST(CommonActivity.domain_url + path, 0, p);
	}

	private JSONObject order(String id) throws Exception {
		// The order comes back under info; tests check which keys it has, because a missing key
		// means the rating or complaint was never stored.
		return post("order/apprise", "orderid", id).getJSONObject("info");
	}

	private JSONObject mine() {
		// Returns the customer's points as ingratNum and, under info, the unused coupon the
		// customer holds, if any.
		return post("coupon/mine", "customerId", CUSTOMER);
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private void submit(Activity a, int edit, String text, int button, String toast) throws Exception {
		// Resets toasts first, so waitForToast can only match a toast from this click and not a
		// same-text toast from an earlier step.
		ShadowToast.reset();
		((EditText) a.findViewById(edit)).setText(text);
		click(a, button);
		waitForToast(toast);
	}

	private static String repeat(int n) {
		// n copies of one character, used to go one past a length limit: 201 for a rating, 1001
		// for complaints.
		char[] c = new char[n];
		Arrays.fill(c, '慢');
		return new String(c);
	}

	private static Bundle extra(String key, String value) {
		Bundle b = new Bundle();
		b.putString(key, value);
		return b;
	}

	@Test
	public void rateShowsTheOrderAndCouponPriceNeedsAStarThenOpensTheCompletedList() throws Exception {
		login();
		// Gives the customer coupon10 before the screen opens, so the screen shows 10.0 and can
		// use it; adding it costs 10 of the 60 points, as the 50.0 in
		// aCouponHeldOnOpeningBlocksRedeeming shows.
		post("coupon/add", "customerCoupon.customerId", CUSTOMER, "customerCoupon.couponNo", "coupon10");
		final AppriseOrderActivity a = start(AppriseOrderActivity.class, extra("id", "1008"));
		// The views fill in only after the order loads, so the test waits on one of them before
		// reading all eight.
		waitFor(() -> text(a, R.id.apprise_name).equals("王-1"));
		int[] ids = { R.id.apprise_code, R.id.apprise_carType, R.id.fromAddress, R.id.apprise_location,
				R.id.apprise_endtime, R.id.driverMessage, R.id.coast_textView, R.id.coupon_textView };
		String shown = "";
		for (int id : ids)
			shown += text(a, id) + " ";
		assertEquals("京A12345 小面包车 北京中关村 北京王府井 2014-06-05 11:10:00 货主很准时 62 10.0 ", shown);
		click(a, R.id.userCouponCheckBox);
		// Ticking the coupon takes its 10 off the shown 62.
		assertEquals("52.0", text(a, R.id.coast_textView));
		// No star is set yet, so the text is refused and nothing reaches the server.
		submit(a, R.id.edt_apprise, "准时 & 专业", R.id.btn_commitApprise, "评价星级不能为空");
		assertFalse(order("1008").has("starValue"));
		((RatingBar) a.findViewById(R.id.rb_apprise)).setRating(4);
		click(a, R.id.btn_commitApprise);
		Intent next = waitForStart(a);
		assertEquals(OrdersAllActivity.class.getName(), next.getComponent().getClassName());
		// dataType 3 selects the completed tab of OrdersAllActivity; OrdersTest opens the history
		// tab with 4.
		assertEquals(3, next.getIntExtra("dataType", 0));
		assertEquals("4 准时 & 专业", order("1008").getInt("starValue") + " " + order("1008").getString("customerCommentValue"));
		// Worked number: 60 points, less the 10 paid for coupon10, plus 5 earned by the rating,
		// gives 55.
		assertEquals(60 - 10 + 5, mine().getInt("ingratNum"));
		assertFalse("the ticked coupon is spent", mine().has("info"));
		final OrdersAllActivity list = start(OrdersAllActivity.class, next.getExtras());
		waitFor(() -> list.xListAdapter.getCount() > 0);
		// The sleep and idle let any late page answer land; the count must stay at one, and the
		// only row is 1009.
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.xListAdapter.getCount());
		assertEquals("1009", list.xListItems.get(0).getStr("orderIdNotNull"));
	}

	@Test
	public void orderComplaintRefusesEmptyTextAndClosesOnSubmit() throws Exception {
		login();
		ComplaintsOrderActivity a = start(ComplaintsOrderActivity.class, extra("orderId", "1009"));
		// Text that is only whitespace counts as empty.
		submit(a, R.id.edt_complaints, "  ", R.id.btn_commitcomplaints, "请填写投诉内容");
		assertFalse(order("1009").has("customerComplainContent"));
		submit(a, R.id.edt_complaints, "司机迟到半小时", R.id.btn_commitcomplaints, "提交成功");
		// An accepted complaint finishes the screen.
		assertTrue(a.isFinishing());
		assertEquals("司机迟到半小时", order("1009").getString("customerComplainContent"));
	}

	@Test
	public void complaintsRefuseEmptyOrTooLongTextAndClearOnSubmit() throws Exception {
		// No login here; the server records what this screen sends in complaints().
		ComplaintsActivity a = start(ComplaintsActivity.class, null);
		submit(a, R.id.edt_complaints, "", R.id.btn_commitcomplaints, "请填写投诉建议内容");
		submit(a, R.id.edt_complaints, repeat(1001), R.id.btn_commitcomplaints, "输入字数超出限制");
		submit(a, R.id.edt_complaints, "建议增加夜间服务", R.id.btn_commitcomplaints, "提交成功");
		// A successful submit clears the field, and only the accepted text reached the server.
		assertEquals("", text(a, R.id.edt_complaints));
		assertEquals(Arrays.asList("建议增加夜间服务"), server.complaints());
	}

	@Test
	public void ratingAndOrderComplaintRefuseTooLongText() throws Exception {
		login();
		AppriseOrderActivity a = start(AppriseOrderActivity.class, extra("id", "1008"));
		((RatingBar) a.findViewById(R.id.rb_apprise)).setRating(5);
		// A star is already set, so only the length check can refuse this text.
		submit(a, R.id.edt_apprise, repeat(201), R.id.btn_commitApprise, "输入字数超出限制");
		ComplaintsOrderActivity c = start(ComplaintsOrderActivity.class, extra("orderId", "1009"));
		submit(c, R.id.edt_complaints, repeat(1001), R.id.btn_commitcomplaints, "输入字数超出限制");
		// A refused complaint leaves the screen open.
		assertFalse(c.isFinishing());
		assertFalse(order("1008").has("starValue") || order("1009").has("customerComplainContent"));
	}

	@Test
	public void pointsRedeemACouponWithItsChecks() throws Exception {
		login();
		final IntegrationActivity a = start(IntegrationActivity.class, null);
		// The balance is shown with one decimal: 60.0 for 60 points.
		waitFor(() -> text(a, R.id.nowIntegratNum).equals("60.0"));
		click(a, R.id.imageView50);
		waitForToast("兑换成功");
		// Redeeming the 50 coupon drops the balance from 60 to 10.
		assertEquals("10.0", text(a, R.id.nowIntegratNum));
		click(a, R.id.imageView10);
		waitForToast("你已经有一张未使用的优惠卷");
		click(a, R.id.imageView50);
		// With 10 points and a coupon held, the 50 tap reports missing points, so the balance
		// check runs before the held-coupon check.
		waitForToast("积分不够兑换");
		// Neither refused tap changed the server: 10 points remain and the 50 coupon is held.
		assertEquals(10, mine().getInt("ingratNum"));
		assertEquals(50, mine().getJSONObject("info").getInt("amountNotNull"));
		// a coupon tapped before the balance comes counts the 0.0 shown
		server.stop();
		ShadowToast.reset();
		click(start(IntegrationActivity.class, null), R.id.imageView5);
		// showedToast looks at every toast since the reset, not only the latest one.
		waitFor(() -> ShadowToast.showedToast("积分不够兑换"));
	}

	@Test
	public void aCouponHeldOnOpeningBlocksRedeeming() throws Exception {
		login();
		post("coupon/add", "customerCoupon.customerId", CUSTOMER, "customerCoupon.couponNo", "coupon10");
		final IntegrationActivity a = start(IntegrationActivity.class, null);
		waitFor(() -> text(a, R.id.nowIntegratNum).equals("50.0"));
		click(a, R.id.imageView5);
		waitForToast("你已经有一张未使用的优惠卷");
		// The refused tap left the 50 points untouched.
		assertEquals(50, mine().getInt("ingratNum"));
	}

	@Test
	public void memberLevelShowsItsBadge() throws Exception {
		login();
		final UserActivity a = start(UserActivity.class, null);
		// The level text comes from the server, so the test waits for it before checking the
		// images.
		waitFor(() -> text(a, R.id.textView1).equals("黄金会员"));
		assertEquals("尊敬的13800138000会员", text(a, R.id.textView4));
		ImageView badge = (ImageView) a.findViewById(R.id.imageView);
		ImageView progress = (ImageView) a.findViewById(R.id.imageView1);
		// getCreatedFromResId tells which drawable resource each ImageView was given; this level
		// is expected to use level3 and jindu3.
		assertEquals(R.drawable.level3, shadowOf(badge.getDrawable()).getCreatedFromResId());
		assertEquals(R.drawable.jindu3, shadowOf(progress.getDrawable()).getCreatedFromResId());
	}
}
