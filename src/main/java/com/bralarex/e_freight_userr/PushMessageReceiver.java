/*
 * Relays any intent it gets, whatever its action, as a bindOkCustomer broadcast through the
 * application context; a missing userId or channelId extra is forwarded as null.
 */
package com.bralarex.e_freight_userr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 推送绑定成功后, 把userId和channelId转成"bindOkCustomer"广播
 */
public class PushMessageReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent bindOk = new Intent("bindOkCustomer");
		bindOk.putExtra("userId", intent.getStringExtra("userId"));
		bindOk.putExtra("channelId", intent.getStringExtra("channelId"));
		context.getApplicationContext().sendBroadcast(bindOk);
	}
}
