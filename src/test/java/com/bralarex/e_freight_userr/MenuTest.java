/*
 * Tests of MainActivity's left and right drawers and their menu buttons, logout, and leaving with
 * back. openMain() opens the app the way a launch does: a fix is given, LoadingActivity starts,
 * and the main screen is built from the intent it sends. opened() clicks a button and reports
 * which screen it started, or null if none.
 */
package com.bralarex.e_freight_userr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;

import com.bralarex.common.CommonActivity;
import com.bralarex.common.util.Http;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Drawers and menu, logout, leaving with back. */
public class MenuTest extends AppTestBase {
	/** The main screen as the start opens it, with a location fix. */
	private MainActivity openMain() throws Exception {
		// The fix is given before LoadingActivity, so the main screen starts with a location.
		fix(39.915, 116.404);
		Intent next = waitForStart(start(LoadingActivity.class, null));
		// Built from the loading screen's intent, so MainActivity gets the extras that a real
		// launch passes.
		return Robolectric.buildActivity(MainActivity.class, next).setup().get();
	}

	/** Lets the drawer slide: its animation steps on each drawing. */
	private static void slide(MainActivity main) {
		// Runs a second of posted work, draws the whole window into a bitmap so the drawer
		// animation takes its steps, then runs any work the drawing posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		View root = main.getWindow().getDecorView();
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String opened(MainActivity main, int button) {
		click(main, button);
		// Reads and consumes the next started intent; null means the button opened nothing.
		Intent next = shadowOf(main).getNextStartedActivity();
		// The short class name has a leading dot for classes in the app's package, as the
		// assertions expect.
		return next == null ? null : next.getComponent().getShortClassName();
	}

	@Test
	public void drawersOpenAndEachButtonOpensItsScreen() throws Exception {
		login();
		MainActivity main = openMain();
		click(main, R.id.btn_install);
		slide(main);
		assertTrue(main.drawerLayout.isDrawerOpen(Gravity.LEFT));
		click(main, R.id.btn_more);
		slide(main);
		assertTrue(main.drawerLayout.isDrawerOpen(Gravity.RIGHT));
		assertEquals(".ReferencePriceActivity", opened(main, R.id.ibtn_referenceprice));
		assertEquals(".ComplaintsActivity", opened(main, R.id.ibtn_complaint));
		assertEquals(".AboutUsActivity", opened(main, R.id.ibtn_aboutus));
		assertEquals(".UserActivity", opened(main, R.id.ibtn_user));
		assertEquals(".OrdersAllActivity", opened(main, R.id.ibtn_order));
		assertEquals(".IntegrationActivity", opened(main, R.id.ibtn_integration));
		assertEquals(".PriceListActivity", opened(main, R.id.ibtn_price_list));
		assertEquals(".MoreActivity", opened(main, R.id.ibtn_share));
	}

	@Test
	public void loggedOutMenuAsksForLogin() throws Exception {
		MainActivity main = openMain();
		assertEquals(View.GONE, main.findViewById(R.id.ibtn_logout).getVisibility());
		// Each of these buttons needs login: no screen opens and the login toast shows; resetting
		// first makes each toast this button's own.
		for (int button : new int[] { R.id.ibtn_user, R.id.ibtn_order, R.id.ibtn_integration }) {
			ShadowToast.reset();
			assertNull(opened(main, button));
			waitForToast("您还未登录，请先登录");
		}
		assertEquals(".LoginActivity", opened(main, R.id.ibtn_login));
	}

	@Test
	public void logout() throws Exception {
		login();
		Map<String, Object> params = Http.initParams();
		params.put("loginName", CUSTOMER);
		// Asks for a code, then logs in with the code the server stored, so the server marks the
		// account logged in and logout has something to clear.
		Http.POST(CommonActivity.domain_url + "customer/code", 0, params);
		params.put("code", server.account(CUSTOMER).getString("code"));
		Http.POST(CommonActivity.domain_url + "customer/login", 0, params);
		assertTrue(server.account(CUSTOMER).getBoolean("loggedIn"));
		MainActivity main = openMain();
		click(main, R.id.ibtn_logout);
		waitForToast("退出成功");
		// Logout writes 0 to loginState and swaps the logout button for the login button.
		assertEquals("0", app().getSharedPreferences("Account", Context.MODE_PRIVATE).getString("loginState", null));
		assertEquals(View.VISIBLE, main.findViewById(R.id.ibtn_login).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.ibtn_logout).getVisibility());
		assertFalse(server.account(CUSTOMER).getBoolean("loggedIn"));
	}

	@Test
	public void logoutRefusedWhenServerDown() throws Exception {
		login();
		MainActivity main = openMain();
		server.stop();
		click(main, R.id.ibtn_logout);
		waitForToast("无法连接服务器");
		// With the server down, logout changes nothing: loginState stays 1 and the logout button
		// stays visible.
		assertEquals("1", app().getSharedPreferences("Account", Context.MODE_PRIVATE).getString("loginState", null));
		assertEquals(View.VISIBLE, main.findViewById(R.id.ibtn_logout).getVisibility());
	}

	@Test
	public void backTwiceWithinTwoSecondsLeaves() throws Exception {
		MainActivity main = start(MainActivity.class, null);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再按一次退出", ShadowToast.getTextOfLatestToast());
		// More than two seconds after the first press, so the next press counts as a first press
		// again and only shows the toast.
		Thread.sleep(2100);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertFalse(main.isFinishing());
		// This press comes within two seconds of the previous one, so the screen finishes.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertTrue(main.isFinishing());
	}
}
