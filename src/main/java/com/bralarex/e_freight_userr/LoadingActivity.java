/*
 * Startup screen that runs a chain of requests before opening MainActivity. checkVersion's reply
 * either leads to an update dialog or goes on to fetching car types, unless OrderFragment's static
 * carTypeItems and dateArr are already filled. After car types, setPush starts Baidu push for a
 * logged-in user, waits for the bind broadcast and uploads userId and channelId. Only then does
 * getPushHandler open MainActivity; a user who is not logged in goes straight there. Any reply
 * with flag 0 shows its msg and ends the activity.
 */
package com.bralarex.e_freight_userr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.baidu.frontia.Frontia;
import com.bralarex.common.CommonActivity;
import com.bralarex.common.util.Http;
import com.bralarex.common.util.JSON;
import com.bralarex.common.util.UpdateManager;
import com.bralarex.e_freight_user_util.NetUtil;

import java.util.Map;

import org.json.JSONObject;

public class LoadingActivity extends CommonActivity<LoadingActivity> {
	/**
	 * Values of msg.what that updateHandler switches on.
	 */
	private static final int DO_UPDATE = 0;
	private static final int UPDATE_OK = 1;
	/* 不用更新 */
	private static final int DO_NOTHING = 2;

	public Dialog mDownloadDialog;
	private ProgressBar mProgressbar;
	/**
	 * Server-given mode: with 0, declining or cancelling the update finishes the activity; with
	 * any other value, startup goes on with getCarType.
	 */
	private int updateCode;
	private Handler checkVersionHandler, getCarTypeHandler, getDateHandler,
			getPushHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading);
		this.initHandler();
		this.checkVersion();
	}

	private void initHandler() {
		this.checkVersionHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The progress dialog is closed first, so it is also gone on the error path below.
				closeProgressDialog();
				JSONObject result = JSON.init(msg);
				// A flag of 0 stops the whole chain: the server's msg is shown and the activity
				// finishes.
				if (JSON.getInt(result, "flag") == 0 || result == null) {
					Toast.makeText(getApplicationContext(),
							JSON.getStr(result, "msg"), Toast.LENGTH_LONG)
							.show();
					finish();
					return;
				}
				updateCode = JSON.getInt(result, "updateCode");
				int newVersionCode = JSON.getInt(result, "version");
				int nowVersionCode = getVersionCode();
				// Integer version codes are compared; e.g. installed 3 and server 4 leads to an
				// update dialog, while 4 and 4 goes on with startup.
				if (nowVersionCode < newVersionCode) {
					// The static download path is set before either dialog is shown, since
					// showDownloadDialog can start the download from either one.
					UpdateManager.path = JSON.getStr(result, "url");
					if (updateCode == 0) {
						showNoticeDialog();
					} else {
						showUpdateDialog();
					}
				} else {
					// Data kept from an earlier run skips the car-type request; if either array is
					// null, only car types are fetched again.
					if (OrderFragment.carTypeItems != null
							&& OrderFragment.dateArr != null) {
						setPush();
					} else {
						getCarType();
					}
				}
			}
		};
		this.getCarTypeHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				JSONObject resultJson = JSON.init(msg);
				if (JSON.getInt(resultJson, "flag") == 0 || resultJson == null) {
					Toast.makeText(getApplicationContext(),
							JSON.getStr(resultJson, "msg"), Toast.LENGTH_LONG)
							.show();
					finish();
					return;
				}
				// 获取车型
				OrderFragment.carTypeItems = JSON.getArr(resultJson, "list");
				setPush();
			}
		};
		this.getDateHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				JSONObject resultJson = JSON.init(msg);
				if (JSON.getInt(resultJson, "flag") == 0 || resultJson == null) {
					Toast.makeText(getApplicationContext(),
							JSON.getStr(resultJson, "msg"), Toast.LENGTH_LONG)
							.show();
					finish();
					return;
				}
				// 获取时间
				OrderFragment.dateArr = JSON.getArr(resultJson, "list");
				setPush();
			}
		};
		this.getPushHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// Opens MainActivity whatever the upload reply holds.
				shiftActivity(MainActivity.class);
			}

		};
	}

	private void setPush() {
		// Push binding is done only when the stored loginState is "1".
		if ("1".equals(this.fromMemory("loginState"))) {
			Frontia.init(this.getApplicationContext(),
					getRes(R.string.baidu_api_key));
			Frontia.getPush().start();
			this.initBroadcast("bindOkCustomer", new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// The receiver unregisters itself on the first broadcast, so the ids are
					// uploaded only once.
					getApplicationContext().unregisterReceiver(this);
					// 上传userId,channelId
					Map<String, Object> params = Http.initParams();
					params.put("loginName", fromMemory("loginName"));
					params.put("userId", intent.getExtras().getString("userId"));
					params.put("channelId", intent.getExtras().getString(
							"channelId"));
					POST(R.string.sendPushMsg, params, getPushHandler);
				}
			});
		} else {
			shiftActivity(MainActivity.class);
		}
	}

	private void checkVersion() {
		GET(R.string.checkVersionUrl, null, 5000, this.checkVersionHandler, true);
	}

	private void getCarType() {
		GET(R.string.getCarTypeUrl, null, 5000, this.getCarTypeHandler, true);
	}

	private void getDateArr() {
		GET(R.string.getOrderDate, null, 5000, this.getDateHandler, true);
	}

	// 保存是否取消升级
	private boolean cancelUpdate = false;
	// 更新提示
	private Handler updateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DO_UPDATE:
				showNoticeDialog();
				break;
			case UPDATE_OK:
				showUpdateDialog();
				break;
			case DO_NOTHING:
				Toast.makeText(getApplicationContext(),
						R.string.soft_update_no, Toast.LENGTH_LONG).show();
				break;
			}
		}
	};

	private void showNoticeDialog() {
		NetUtil.NetWorkStatus(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the user has to choose one of the two buttons.
		builder.setCancelable(false);
		builder.setTitle(R.string.soft_update_title);
		// With a network type other than Wi-Fi or mobile, no message is set and only the title
		// shows.
		if (NetUtil.getNetWorkInfo(this).getType() == ConnectivityManager.TYPE_WIFI) {
			builder.setMessage(R.string.soft_update_info);
		} else if (NetUtil.getNetWorkInfo(this).getType() == ConnectivityManager.TYPE_MOBILE) {
			builder.setMessage("检测到新版本，您处于数据流量状态，更新可能会产生费用，立即更新吗");
		}
		builder.setPositiveButton(R.string.soft_update_updatebtn,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showDownloadDialog();
					}
				});
		// Declining here ends startup, because this dialog is shown only when updateCode is 0.
		builder.setNegativeButton(R.string.soft_update_later,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});
		Dialog noticeDialog = builder.create();
		noticeDialog.show();
	}

	private void showUpdateDialog() {
		NetUtil.NetWorkStatus(this);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(R.string.soft_update_title);
		if (NetUtil.getNetWorkInfo(this).getType() == ConnectivityManager.TYPE_WIFI) {
			builder.setMessage(R.string.soft_update_info);
		} else if (NetUtil.getNetWorkInfo(this).getType() == ConnectivityManager.TYPE_MOBILE) {
			builder.setMessage("检测到新版本，您处于数据流量状态，更新可能会产生费用，立即更新吗");
		}
		builder.setPositiveButton(R.string.soft_update_updatebtn,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						/* 显示更新进度条Dialog */
						showDownloadDialog();
					}
				});
		// Cancelling skips the update and goes on with startup through getCarType.
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				getCarType();

			}
		});
		Dialog noticeDialog = builder.create();
		noticeDialog.show();
	}

	private void showDownloadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.soft_updating);
		LayoutInflater factory = LayoutInflater.from(this);
		View v = factory.inflate(R.layout.softupdate_progress, null);
		mProgressbar = (ProgressBar) v.findViewById(R.id.update_progress);
		builder.setView(v);
		builder.setNegativeButton(R.string.soft_update_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						cancelUpdate = true;
						// Cancelling mid-download: with updateCode 0 the download is shut down and
						// the activity finishes; otherwise startup goes on.
						if (updateCode == 0) {
							UpdateManager manager = new UpdateManager(
									LoadingActivity.this, mProgressbar);
							manager.shutdownloadApk();
							mDownloadDialog.dismiss();
							finish();
						} else {
							getCarType();
						}
					}
				});
		// Kept in a field so that the cancel listener above can dismiss it.
		mDownloadDialog = builder.create();
		mDownloadDialog.show();
		// The download starts as soon as the dialog is shown, and the dialog's progress bar is
		// handed to UpdateManager.
		UpdateManager manager = new UpdateManager(this, mProgressbar);
		manager.downloadApk();
	}
}
