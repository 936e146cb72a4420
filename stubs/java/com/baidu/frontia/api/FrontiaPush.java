// Stand-in for Baidu Frontia push: start() binds this app (a userId and channelId made once and kept)
// and delivers the bind as the broadcast "com.baidu.frontia.push.BIND" to the app's own receiver.
package com.baidu.frontia.api;

import java.util.Random;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class FrontiaPush {
	private static final String ACTION_BIND = "com.baidu.frontia.push.BIND";
	private final Context context;
	private boolean bound;

	public FrontiaPush(Context context) {
		this.context = context;
	}

	public void start() {
		SharedPreferences prefs = context.getSharedPreferences("frontia_push", Context.MODE_PRIVATE);
		if (!prefs.contains("userId")) {
			Random random = new Random();
			prefs.edit().putString("userId", String.valueOf(Math.abs(random.nextLong())))
					.putString("channelId", String.valueOf(Math.abs(random.nextLong()))).commit();
		}
		final Intent intent = new Intent(ACTION_BIND);
		intent.setPackage(context.getPackageName());
		intent.putExtra("userId", prefs.getString("userId", null));
		intent.putExtra("channelId", prefs.getString("channelId", null));
		bound = true;
		// the bind answers later, as a push service does; a stop() before then cancels it
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (bound) {
					context.sendBroadcast(intent);
				}
			}
		});
	}

	public void stop() {
		bound = false;
	}
}
