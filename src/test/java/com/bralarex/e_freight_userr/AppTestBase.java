/*
 * Base for the app's Robolectric tests: before each test it starts a BackendServer on a free port
 * and points CommonActivity.domain_url at it, and it stops the server after the test. Subclasses
 * log in by writing shared preferences, feed GPS fixes and start activities with extras. The
 * waitFor helpers run the main looper while the server answers on its own threads, until a toast,
 * a started activity or a dialog appears, and fail the test after ten seconds.
 */
package com.bralarex.e_freight_userr;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import backend.BackendServer;
import com.bralarex.common.CommonActivity;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Runs each test against a fresh backend stand-in on a free port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	/**
	 * Login name that login() stores and that subclasses send as customerId; the tests expect the
	 * server's data to hold points and orders for it.
	 */
	protected static final String CUSTOMER = "13800138000";
	protected BackendServer server;

	@Before
	public void startServer() {
		// Port 0 lets the system choose any free port, and the URL below takes the port that
		// getPort() reports.
		server = new BackendServer(0);
		server.start();
		// domain_url is static, so every screen and every direct Http call in the test reaches
		// this run's server; paths such as order/page are appended to it.
		CommonActivity.domain_url = "http://localhost:" + server.getPort() + "/efreight/";
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Marks the user as logged in only on the device, through the Account preferences that
	 * MenuTest checks after logout; the server's own login state is not touched.
	 */
	protected void login() {
		app().getSharedPreferences("Account", Context.MODE_PRIVATE).edit().putString("loginName", CUSTOMER)
				.putString("loginState", "1").commit();
	}

	/**
	 * Stamps the fix with the current time and pushes it through the shadow LocationManager, which
	 * delivers it to the GPS listeners the screens registered.
	 */
	protected void fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	protected <T extends Activity> T start(Class<T> screen, Bundle extras) {
		Intent intent = new Intent(app(), screen);
		if (extras != null) {
			intent.putExtras(extras);
		}
		// setup() runs create, start and resume and lays out the views, so the returned screen can
		// be clicked at once.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Runs the main looper until the condition holds (the server answers on other threads). */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		// Deadline ten seconds from now; a condition that is still false after it fails the test.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Each pass first runs the posted main-thread work, so results handed back by server
			// threads reach the views before the check.
			shadowOf(Looper.getMainLooper()).idle();
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			// Short pause between polls so the server threads can progress.
			Thread.sleep(20);
		}
	}

	protected void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	protected Intent waitForStart(final Activity from) throws Exception {
		// The array lets the anonymous Callable hand out the intent it saw: getNextStartedActivity
		// consumes the intent, so it must be kept from the same call that found it.
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = shadowOf(from).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	protected AlertDialog waitForDialog() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowAlertDialog.getLatestAlertDialog() != null;
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static void click(Activity screen, int id) {
		View view = screen.findViewById(id);
		view.performClick();
	}
}
