// Stand-in for the Baidu map SDK's BMapManager: the SDK's engine handle; nothing to start here.
package com.baidu.mapapi;

import android.content.Context;

public class BMapManager {
	public BMapManager(Context context) {
	}

	public boolean init(String key, Object listener) {
		return true;
	}

	public void start() {
	}

	public void stop() {
	}
}
