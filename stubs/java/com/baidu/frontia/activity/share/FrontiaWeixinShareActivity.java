// Stand-in for Baidu Frontia's WeChat share entry screen: handles the intent it was started with and finishes.
package com.baidu.frontia.activity.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FrontiaWeixinShareActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		handleIntent();
		finish();
	}

	protected boolean handleIntent() {
		Intent intent = getIntent();
		return intent.getExtras() != null || intent.getData() != null;
	}
}
