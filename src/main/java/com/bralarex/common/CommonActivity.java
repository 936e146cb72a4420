/*
 * Base activity that gives its screens shared helpers: a server base URL, one progress dialog and
 * one toast handler held in static fields, SharedPreferences storage in one file, navigation that
 * forwards requestBundle, and background HTTP and upload calls. Each request runs on a new thread
 * and closes the dialog. It then either sends the JSON text to the caller's Handler under "result"
 * or passes the server's "msg" to alert(). Each instance registers a "finish" receiver on the
 * application context in onCreate, so closeApp() finishes every live instance, and onDestroy
 * unregisters any receiver still held.
 */
package com.bralarex.common;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bralarex.common.util.Http;
import com.bralarex.common.util.JSON;
import com.bralarex.e_freight_userr.R;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.apache.http.util.EncodingUtils;
import org.json.JSONObject;

public class CommonActivity<E> extends FragmentActivity {
	/**
	 * Name of the SharedPreferences file that toMemory/fromMemory and
	 * messageToMemory/messageFromMemory all use, so both pairs read and write the same keys.
	 */
	private static final String MEMORY_KEY = "Account";

	/**
	 * Fixed package whose PackageInfo getVersionCode and getVersionName read.
	 */
	public static final String packageStr = "com.bralarex.e_freight_userr";

	/**
	 * Static base that getUrl puts before every resource path; onCreate sets it only while it is
	 * null or blank, and it is then kept for all later screens.
	 */
	public static String domain_url;

	/**
	 * One dialog shared by all instances; showing a new one dismisses the previous one, and the
	 * worker threads close it when a request ends.
	 */
	private static ProgressDialog progressDialog;

	/**
	 * Created by the first instance's onCreate on the main thread and reused after that, so
	 * alert() can post toasts from any thread.
	 */
	private static Handler servletHandler;

	/**
	 * Held so that onDestroy can unregister it; set to null once the receiver has unregistered
	 * itself on "finish".
	 */
	private BroadcastReceiver finishReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CommonActivity.domain_url = CommonActivity.domain_url == null
				|| "".equals(CommonActivity.domain_url.trim()) ? "http://"
				+ getResources().getString(R.string.domain_url)
				: CommonActivity.domain_url;
		// Never null after this, so subclasses and the navigation helpers can use it without a
		// check.
		requestBundle = getIntent().getExtras() != null ? getIntent()
				.getExtras() : new Bundle();
		if(servletHandler==null){
			servletHandler = new Handler(){
				public void handleMessage(Message msg) {
					Bundle b = msg.getData();
					String actionStr = b.getString("action");
					String msgStr = b.getString("msg");
					// Any other action is ignored; for "msg" the loading dialog closes, then the
					// text shows as a short toast at the top, 200 px down.
					if ("msg".equals(actionStr)) {
						closeProgressDialog();
						Toast toast = Toast.makeText(getApplicationContext(), msgStr, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.TOP, 0, 200);
						toast.show();
					}
				}
			};
		}
		// Each instance registers its own receiver, so a single "finish" broadcast reaches every
		// live instance.
		initBroadcast("finish", finishReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if("finish".equals(intent.getAction())){
					// Unregisters itself and clears the field before finish(), so onDestroy does
					// not unregister it a second time, which would throw IllegalArgumentException.
					getApplicationContext().unregisterReceiver(this);
					finishReceiver = null;
					finish();
				}
				
			}
		});
	}
	
	/**
	 * Registers on the application context, not the activity, so the receiver stays registered
	 * until someone unregisters it.
	 */
	protected void initBroadcast(String action,BroadcastReceiver broadcastReceiver){
		IntentFilter  filter = new IntentFilter();
		filter.addAction(action);
		getApplicationContext().registerReceiver(broadcastReceiver, filter);
	}
	protected void doBroadcast(String action){
		getApplicationContext().sendBroadcast(new Intent(action));
	}
	
	/**
	 * Finishes every instance still registered for "finish", which means every live screen built
	 * on this class.
	 */
	protected void closeApp(){
		doBroadcast("finish");
	}


	/**
	 * 取得版本号
	 * 
	 * @return
	 */
	protected int getVersionCode() {
		// Stays 0 if the package lookup fails.
		int versionCode = 0;
		try {
			versionCode = getPackageManager().getPackageInfo(
					CommonActivity.packageStr, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}

	/**
	 * 取得版本号名称
	 * 
	 * @return
	 */
	protected String getVersionName() {
		// Returned unchanged if the package lookup fails.
		String versionName = "v 1.0.0";
		try {
			versionName = getPackageManager().getPackageInfo(
					CommonActivity.packageStr, 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionName;
	}

	protected String getRes(int key) {
		return getResources().getString(key);
	}

	protected String getUrl(int key) {
		return CommonActivity.domain_url + getRes(key);
	}

	public static String getURLEncode(String msg) {
		// Stays null if UTF-8 is reported as unsupported; URLEncoder turns spaces into "+".
		String s = null;
		try {
			s = URLEncoder.encode(msg, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return s;
	}

	public void showProgressDialog(String message) {
		// Dismisses any dialog still open, even one started by another screen, so the field refers
		// to just one dialog.
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = ProgressDialog.show(this, "", message, true);
		} else {
			progressDialog = ProgressDialog.show(this, "", message, true);
		}
		// Back and outside touches cannot cancel it; only closeProgressDialog, onPause or the end
		// of a request dismisses it.
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
	}

	public void closeProgressDialog() {
		// Does nothing before any dialog is shown; the field is not cleared, so later calls
		// dismiss the same dialog again.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * 如果线程完成后，用handler发送一个消息回去
	 * 
	 * @param success
	 *            Handler
	 * @param b
	 *            Bundle
	 */
	protected void successHandler(Handler success, Bundle b) {
		// With a null handler the bundle is dropped and no callback runs.
		if (success != null) {
			Message msg = success.obtainMessage();
			msg.setData(b);
			success.sendMessage(msg);
		}
	}

	/**
	 * Worker threads may call this, because servletHandler runs the toast on the main thread; an
	 * instance's onCreate must have run first so that the handler exists.
	 */
	public void alert(String message) {
		Bundle b = new Bundle();
		b.putString("action", "msg");
		b.putString("msg", message);
		Message msg = servletHandler.obtainMessage();
		msg.setData(b);
		servletHandler.sendMessage(msg);
	}

	/**
	 * 网路状态
	 * 
	 * @return
	 */
	protected boolean NetWorkStatus() {
		ConnectivityManager cwjManager;
		boolean netStatus = false;
		cwjManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns false when there is no active network, otherwise whether that network is
		// available.
		if (cwjManager.getActiveNetworkInfo() != null) {
			netStatus = cwjManager.getActiveNetworkInfo().isAvailable();
		}
		return netStatus;
	}

	/**
	 * 写入内存
	 * @param key
	 * @param message
	 */
	protected void toMemory(String key,String message){
		final SharedPreferences preferences = getSharedPreferences(MEMORY_KEY, MODE_PRIVATE);
		final SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, message);
		// commit() writes to disk before it returns.
		editor.commit();
	}
	public String fromMemory(String key){
		final SharedPreferences preferences = getSharedPreferences(MEMORY_KEY, MODE_PRIVATE);
		String out = preferences.getString(key, "");
		// An empty stored string reads back as null, just like a missing key, so callers cannot
		// tell the two apart.
		out = "".equals(out) ? null : out;
		return out;
	}

	/**
	 * Extras that shiftActivity, pullInActivity and pullOutActivity forward.
	 */
	public Bundle requestBundle;
	/**
	 * 切换到activity
	 * @param to
	 */
	protected <TO> void shiftActivity(Class<TO> to){
		// Replaces this screen: starts the target with requestBundle, then finishes.
		Intent intent = new Intent();
		intent.setClass(this, to);
		if(requestBundle!=null){
			intent.putExtras(requestBundle);
		}
		startActivity(intent);
		finish();
	}
	/**
	 * Keeps this screen and starts the target with request code 0; its result arrives in
	 * onActivityResult.
	 */
	protected <TO> void pullInActivity(Class<TO> to){
		Intent intent = new Intent();
		intent.setClass(this, to);
		if(requestBundle!=null){
			intent.putExtras(requestBundle);
		}
		startActivityForResult(intent, 0);
	}
	public void pullOutActivity(){
		// Sends the incoming intent, with requestBundle merged in, back as RESULT_OK data to the
		// activity that started this one.
		Intent intent = getIntent();
		if(requestBundle!=null){
			intent.putExtras(requestBundle);
		}
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	protected void HTTPDO(final int key, final Map params, final int timeout,
			final Handler success, final boolean isPost, final boolean isOutputError) {
		// On flag 1, or on any flag when isOutputError is set, success gets the raw JSON text
		// under "result"; otherwise only the server's "msg" is toasted and success is never
		// called.
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject result;
				if (isPost) {
					result = Http.POST(getUrl(key), timeout, params);
				} else {
					result = Http.GET(getUrl(key), timeout, params);
				}
				// Closed before the flag is checked, so the dialog closes on both outcomes.
				closeProgressDialog();
				if (JSON.getInt(result, "flag").intValue() == 1) {
					Bundle b = new Bundle();
					b.putString("result", result.toString());
					successHandler(success, b);
				} else {
					if(isOutputError){
						Bundle b = new Bundle();
						b.putString("result", result.toString());
						successHandler(success, b);
					}else{
						alert(JSON.getStr(result, "msg"));
					}
				}
			}
		}).start();
	}

	public void POST(int key, Map params, Handler success) {
		// The overloads without a timeout pass 0 for it.
		POST(key, params, 0, success);
	}

	public void POST(int key, Map params, int timeout, Handler success) {
		// With no network nothing is sent and success is never called; only a long toast is shown.
		if (NetWorkStatus()) {
			HTTPDO(key, params, timeout, success, true,false);
		}else{
			Toast.makeText(getApplicationContext(), "当前无网络连接，请检查网络后再试", Toast.LENGTH_LONG).show();
		}
	}

	public void POSTWAIT(int key, Map params, Handler success) {
		POSTWAIT(key, params, 0, success);
	}

	public void POSTWAIT(int key, Map params, int timeout, Handler success) {
		if (NetWorkStatus()) {
			// The WAIT variants show the blocking dialog first, and HTTPDO closes it when the
			// response arrives.
			showProgressDialog("数据加载中");
			HTTPDO(key, params, timeout, success, true,false);
		}else{
			Toast.makeText(getApplicationContext(), "当前无网络连接，请检查网络后再试", Toast.LENGTH_LONG).show();
		}
	}

	public void GET(int key, Map params, Handler success) {
		GET(key, params, 0, success);
	}

	public void GET(int key, Map params, int timeout, Handler success) {
		GET(key, params, timeout, success,false);
	}
	/**
	 * With outError true the caller also receives failed results instead of a toast.
	 */
	public void GET(int key, Map params, int timeout, Handler success,boolean outError) {
		if (NetWorkStatus()) {
			HTTPDO(key, params, timeout, success, false,outError);
		}else{
			Toast.makeText(getApplicationContext(), "当前无网络连接，请检查网络后再试", Toast.LENGTH_LONG).show();
		}
	}

	public void GETWAIT(int key, Map params, Handler success) {
		GETWAIT(key, params, 0, success);
	}

	protected void GETWAIT(int key, Map params, int timeout, Handler success) {
		if (NetWorkStatus()) {
			showProgressDialog("数据加载中");
			HTTPDO(key, params, timeout, success, false,false);
		}else{
			Toast.makeText(getApplicationContext(), "当前无网络连接，请检查网络后再试", Toast.LENGTH_LONG).show();
		}
	}

	private void UPLOADDO(final int key, final Map params,
			final Handler success) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject result = Http.UPLOAD(getUrl(key), params);
				closeProgressDialog();
				Bundle b = new Bundle();
				// Unlike HTTPDO, the callback always runs and gets only a boolean "flag" that is
				// true when the response flag is 1.
				b.putBoolean("flag", JSON.getInt(result, "flag") == 1);
				successHandler(success, b);
			}
		}).start();
	}

	protected void UPLOAD(int key, Map params, Handler success) {
		if (NetWorkStatus()) {
			// With no network nothing happens at all: no toast and no callback.
			UPLOADDO(key, params, success);
		}
	}

	protected void UPLOADWAIT(int key, Map params, Handler success) {
		if (NetWorkStatus()) {
			showProgressDialog("文件上传中");
			UPLOADDO(key, params, success);
		}
	}

	/**
	 * 取得组件.
	 * 
	 * @return 组件
	 */
	protected View getView(int id) {
		return findViewById(id);
	}

	/**
	 * Throws ClassCastException when the id belongs to another widget type, and returns null when
	 * the id is not in the current layout.
	 */
	protected EditText getEdit(int id) {
		return (EditText) getView(id);
	}

	protected TextView getTextView(int id) {
		return (TextView) getView(id);
	}

	protected ImageView getImage(int id) {
		return (ImageView) getView(id);
	}
	protected CheckBox getCheckbox(int id) {
		return (CheckBox) getView(id);
	}

	/**
	 * Closes the dialog whenever the screen leaves the foreground, so a pending request's dialog
	 * does not stay over the next screen.
	 */
	protected void onPause() {
		super.onPause();
		closeProgressDialog();
	}

	@Override
	protected void onDestroy() {
		// A screen that closes on its own still holds its "finish" receiver.
		if (finishReceiver != null)
			getApplicationContext().unregisterReceiver(finishReceiver);
		super.onDestroy();
	}

	public void messageToMemory(String key, String message) {
		SharedPreferences preferences = getSharedPreferences(MEMORY_KEY, MODE_PRIVATE);
		final SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, message);
		editor.commit();
	}

	/**
	 * Same file and the same empty-to-null rule as fromMemory.
	 */
	public String messageFromMemory(String key) {
		SharedPreferences preferences = getSharedPreferences(MEMORY_KEY, MODE_PRIVATE);
		String out = preferences.getString(key, "");
		out = "".equals(out) ? null : out;
		return out;
	}

	public String getFromAssets(String fileName) {
		String result = "";
		try {
			InputStream in = getResources().getAssets().open(fileName);
			// 获取文件的字节数
			int length = in.available();

			// 创建byte数组
			byte[] buffer = new byte[length];
			// 将文件中的数据读到byte数组中
			in.read(buffer);
			in.close();
			// Returns "" on any exception; the bytes read are decoded as UTF-8.
			result = EncodingUtils.getString(buffer, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
}
