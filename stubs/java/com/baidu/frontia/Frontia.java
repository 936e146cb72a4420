// Stand-in for Baidu Frontia's entry point: keeps the app context and hands out the push and share objects.
package com.baidu.frontia;

import android.content.Context;

import com.baidu.frontia.api.FrontiaPush;
import com.baidu.frontia.api.FrontiaSocialShare;

public class Frontia {
	private static FrontiaPush push;
	private static FrontiaSocialShare socialShare;

	public static void init(Context context, String apiKey) {
		Context app = context.getApplicationContext();
		push = new FrontiaPush(app);
		socialShare = new FrontiaSocialShare();
	}

	public static FrontiaPush getPush() {
		return push;
	}

	public static FrontiaSocialShare getSocialShare() {
		return socialShare;
	}
}
