/*
 * Shows the logged-in customer's membership tier. onCreate binds the views and greets the user by
 * loginName, builds levelHandler, then posts the customerId with levelHandler as the reply
 * handler. The handler reads an integer "level" and picks a tier title, a badge image and a
 * progress image. Any click leaves the activity with a slide-right animation. initHandler must run
 * before levelByLogin, or POST would be given a null handler.
 */
package com.bralarex.e_freight_userr;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bralarex.common.CommonActivity;
import com.bralarex.common.util.Http;
import com.bralarex.common.util.JSON;

import java.util.Map;

import org.json.JSONObject;

public class UserActivity extends CommonActivity<UserActivity> implements View.OnClickListener {
	private ImageView imageView;
	private Button btnReturn;
	private Integer level;
	private Handler levelHandler;
	private ImageView imageView1;
	private TextView textView4;
	private TextView textView1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user);
		initView();
		initHandler();
		levelByLogin();
	}

	private void initView() {
		imageView = (ImageView) findViewById(R.id.imageView);
		btnReturn = (Button) findViewById(R.id.btn_OrdersReturn);
		btnReturn.setOnClickListener(this);
		imageView1 = (ImageView) findViewById(R.id.imageView1);
		textView4 = (TextView) findViewById(R.id.textView4);
		textView1 = (TextView) findViewById(R.id.textView1);
		textView4.setText("尊敬的" + fromMemory("loginName") + "会员");
	}

	private void initHandler() {

		levelHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				JSONObject resultJson = JSON.init(msg);
				// The switch unboxes level. Values 2 through 5 each get their own tier. Any other
				// value, such as 1 or 0, falls to the default ordinary tier with level1 and
				// jindu1.
				level = JSON.getInt(resultJson, "level");
				switch (level) {
				case 2:
					textView1.setText("白银会员");
					imageView.setImageResource(R.drawable.level2);
					imageView1.setImageResource(R.drawable.jindu2);
					break;
				case 3:
					textView1.setText("黄金会员");
					imageView.setImageResource(R.drawable.level3);
					imageView1.setImageResource(R.drawable.jindu3);
					break;
				case 4:
					textView1.setText("钻石会员");
					imageView.setImageResource(R.drawable.level4);
					imageView1.setImageResource(R.drawable.jindu4);
					break;
				case 5:
					textView1.setText("至尊会员");
					imageView.setImageResource(R.drawable.level5);
					imageView1.setImageResource(R.drawable.jindu5);
					break;
				default:
					textView1.setText("普通会员");
					imageView.setImageResource(R.drawable.level1);
					imageView1.setImageResource(R.drawable.jindu1);
					break;
				}
			}
		};
	}

	public void levelByLogin() {
		Map<String, Object> params = Http.initParams();
		params.put("customerId", fromMemory("loginName"));
		POST(R.string.myCouponUrl, params, levelHandler);
	}

	@Override
	public void onClick(View view) {
		pullOutActivity();
		// Called right after pullOutActivity, so the closing uses the right-slide pair instead of
		// the default transition.
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}
}
