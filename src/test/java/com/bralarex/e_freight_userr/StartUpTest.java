package com.bralarex.e_freight_userr;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bralarex.common.util.JSON;

import java.io.File;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Start-up, update, login. */
public class StartUpTest extends AppTestBase {
	private Activity launch() {
		ShadowAlertDialog.reset();
		Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		return Robolectric.buildActivity(LoadingActivity.class, intent).setup().get();
	}

	private static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
	}

	@Test
	public void startLoadsCarTypesThenOpensMain() throws Exception {
		OrderFragment.carTypeItems = null;
		Activity screen = launch();
		assertEquals(MainActivity.class.getName(), waitForStart(screen).getComponent().getClassName());
		assertEquals("厢式货车", JSON.getStr(OrderFragment.carTypeItems, "[1].name"));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void loggedInStartSendsPushBindThenOpensMain() throws Exception {
		login();
		Activity screen = launch();
		assertEquals(MainActivity.class.getName(), waitForStart(screen).getComponent().getClassName());
		String userId = app().getSharedPreferences("frontia_push", Context.MODE_PRIVATE).getString("userId", null);
		assertEquals(userId, server.account(CUSTOMER).getJSONObject("push").getString("userId"));
		assertTrue(shadowOf((Application) app()).getReceiversForIntent(new Intent("bindOkCustomer")).isEmpty());
	}

	@Test
	public void serverDownShowsMessageAndCloses() throws Exception {
		server.stop();
		Activity screen = launch();
		waitForToast("无法连接服务器");
		assertTrue(screen.isFinishing());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void forcedUpdateDownloadsWithProgressThenInstalls() throws Exception {
		server.setVersion(2, 0);
		Activity screen = launch();
		AlertDialog notice = waitForDialog();
		assertEquals("软件更新", shadowOf(notice).getTitle());
		press(notice, AlertDialog.BUTTON_POSITIVE);
		Intent install = waitForStart(screen);
		ProgressBar bar = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.update_progress);
		assertEquals(100, bar.getProgress());
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertTrue(new File(install.getData().getPath()).length() > 0);
	}

	@Test
	public void updateLaterCancelAndOptionalSkip() throws Exception {
		// forced: "later" closes the app
		server.setVersion(2, 0);
		Activity screen = launch();
		press(waitForDialog(), AlertDialog.BUTTON_NEGATIVE);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
		// forced: cancelling the download closes the app and leaves no package
		screen = launch();
		press(waitForDialog(), AlertDialog.BUTTON_POSITIVE);
		final AlertDialog[] download = new AlertDialog[1];
		waitFor(() -> (download[0] = ShadowAlertDialog.getLatestAlertDialog()).findViewById(R.id.update_progress) != null);
		press(download[0], AlertDialog.BUTTON_NEGATIVE);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
		assertFalse(new File(app().getExternalFilesDir(null), "update.apk").exists());
		// optional: "cancel" skips the update, loads the car types and opens the main screen
		while (shadowOf(screen).getNextStartedActivity() != null) {
			// drops an install asked for before the cancel above came
		}
		OrderFragment.carTypeItems = null;
		server.setVersion(2, 1);
		screen = launch();
		press(waitForDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals(MainActivity.class.getName(), waitForStart(screen).getComponent().getClassName());
		waitFor(() -> OrderFragment.carTypeItems != null);
		assertNull(shadowOf(screen).getNextStartedActivity());
	}

	@Test
	public void loginWithCodeAgreementAndPushBind() throws Exception {
		Activity screen = start(LoginActivity.class, null);
		((TextView) screen.findViewById(R.id.phone_editText)).setText(CUSTOMER);
		click(screen, R.id.getCode_button);
		waitForToast("验证码已发送");
		// the code goes to the phone, not to the app; a wrong one is refused
		TextView code = screen.findViewById(R.id.code_editText);
		assertEquals("", code.getText().toString());
		String sent = server.account(CUSTOMER).getString("code");
		click(screen, R.id.toShowAgreement);
		press(waitForDialog(), AlertDialog.BUTTON_POSITIVE);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(((CheckBox) screen.findViewById(R.id.agreementCheckBox)).isChecked());
		code.setText(sent + "0");
		click(screen, R.id.submit_button);
		waitForToast("验证码错误");
		assertFalse(screen.isFinishing() || server.account(CUSTOMER).getBoolean("loggedIn"));
		code.setText(sent);
		click(screen, R.id.submit_button);
		waitForToast("登录成功");
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals("1", app().getSharedPreferences("Account", Context.MODE_PRIVATE).getString("loginState", null));
		waitFor(() -> server.account(CUSTOMER).has("push"));
		JSONObject account = server.account(CUSTOMER);
		assertTrue(account.getBoolean("loggedIn"));
		assertTrue(shadowOf((Application) app()).getReceiversForIntent(new Intent("bindOkCustomer")).isEmpty());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void loginFormChecks() throws Exception {
		login();
		Activity screen = start(LoginActivity.class, null);
		TextView phone = screen.findViewById(R.id.phone_editText);
		assertEquals(CUSTOMER, phone.getText().toString());
		// refusing the agreement unticks the box, and the login is refused without it
		CheckBox box = screen.findViewById(R.id.agreementCheckBox);
		box.setChecked(true);
		click(screen, R.id.toShowAgreement);
		AlertDialog agreement = waitForDialog();
		// the agreement's black text stands on a light frame: most of the dialog is light
		View frame = agreement.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(frame.getWidth(), frame.getHeight(), Bitmap.Config.ARGB_8888);
		frame.draw(new Canvas(shot));
		int[] pixels = new int[shot.getWidth() * shot.getHeight()];
		shot.getPixels(pixels, 0, shot.getWidth(), 0, 0, shot.getWidth(), shot.getHeight());
		int light = 0;
		for (int pixel : pixels)
			light += Color.red(pixel) > 200 ? 1 : 0;
		assertTrue(light > pixels.length / 2);
		press(agreement, AlertDialog.BUTTON_NEGATIVE);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertFalse(box.isChecked());
		click(screen, R.id.submit_button);
		waitForToast("仔细阅读会员注册协议并且同意协议才能登陆");
		// a bad phone number gets no code and no login
		phone.setText("12800138000");
		click(screen, R.id.getCode_button);
		waitForToast("手机号码格式错误");
		box.setChecked(true);
		ShadowToast.reset();
		click(screen, R.id.submit_button);
		waitForToast("手机号码格式错误");
		assertFalse(screen.isFinishing());
		assertEquals("{\"loggedIn\":false}", server.account("12800138000").toString());
	}
}
