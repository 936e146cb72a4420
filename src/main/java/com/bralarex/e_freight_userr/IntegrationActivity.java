/*
 * Shows the customer's points balance and exchanges points for a 5, 10 or 50 coupon. onCreate asks
 * for the balance and coupon state, and integratHandler sets the balance and whether exchange is
 * allowed. Each coupon click checks the balance first, then canUse, then records the cost in
 * integratChange and posts the exchange. integratAddHandler subtracts that cost locally and blocks
 * further exchanges.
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
import com.bralarex.common.util.FXJson;
import com.bralarex.common.util.Http;

import java.util.Map;

public class IntegrationActivity extends CommonActivity<IntegrationActivity>
		implements View.OnClickListener {
	private TextView nowIntegratNum;
	private Button btn_integrationBack;
	private ImageView imageView5,imageView10,imageView50;
	/**
	 * integratChange is set just before addCoupon and read by integratAddHandler when the exchange
	 * reply arrives.
	 */
	private Double integratNum = 0.0,integratChange;// 余额到达前按界面显示的0.0计
	private Handler integratHandler,integratAddHandler;
	/**
	 * Until the first reply, the balance stays 0.0, so any coupon click shows the
	 * not-enough-points message.
	 */
	private boolean canUse;// 是否能兑换优惠券
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_integration);
		this.initView();
		this.initHandler();
		// 获取当前积分
		this.updateIntegrat();
	}

	private void initView() {
		btn_integrationBack = (Button) this
				.findViewById(R.id.btn_integrationReturn);
		btn_integrationBack.setOnClickListener(this);
		nowIntegratNum = (TextView) this.findViewById(R.id.nowIntegratNum);
		nowIntegratNum.setText("0.0");
		imageView5 = (ImageView) this.findViewById(R.id.imageView5);
		imageView5.setOnClickListener(this);
		imageView10 = (ImageView) this.findViewById(R.id.imageView10);
		imageView10.setOnClickListener(this);
		imageView50 = (ImageView) this.findViewById(R.id.imageView50);
		imageView50.setOnClickListener(this);
	}

	private void initHandler() {
		integratHandler = new Handler() {
			public void handleMessage(Message msg) {
				FXJson resultFXJson = new FXJson(msg);
				Object coupon = resultFXJson.getObject("info");
				// Any non-null "info" means an unused coupon is already held, so exchange is
				// blocked.
				if (coupon!=null) {
					canUse = false;
				}else
					canUse=true;
				integratNum = resultFXJson.getDouble("ingratNum");
				nowIntegratNum.setText(integratNum.toString());
			}
		};
		integratAddHandler = new Handler() {
			public void handleMessage(Message msg) {
				// The balance is lowered locally instead of being fetched again; e.g. 12.0 minus a
				// 10 coupon shows 2.0, and canUse=false blocks a second exchange until the next
				// fetch.
				integratNum -= integratChange;
				nowIntegratNum.setText(integratNum.toString());
				canUse = false;
				alert("兑换成功");
			};
		};
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_integrationReturn:
			this.pullOutActivity();
			this.overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			break;
		case R.id.imageView5:
			// The balance check comes before canUse; e.g. with 7.0 points the 5 coupon can go
			// ahead but the 10 and 50 ones report too few points.
			if (integratNum < 5.0) {
				alert("积分不够兑换");
				break;
			}else if (canUse) {
				integratChange = 5.0;
				addCoupon("coupon5");
			}else{
				alert("你已经有一张未使用的优惠卷");
			}
			break;
		case R.id.imageView10:
			if (integratNum < 10.0) {
				alert("积分不够兑换");
				break;
			}else if (canUse) {
				integratChange = 10.0;
				addCoupon("coupon10");
			}else{
				alert("你已经有一张未使用的优惠卷");
			}
			break;
		case R.id.imageView50:
			if (integratNum < 50.0) {
				alert("积分不够兑换");
				break;
			}else if (canUse) {
				integratChange = 50.0;
				addCoupon("coupon50");
			}else{
				alert("你已经有一张未使用的优惠卷");
			}
			break;
		default:
			break;
		}
	}

	public void updateIntegrat() {
		Map<String, Object> params = Http.initParams();
		params.put("customerId", fromMemory("loginName"));
		POST(R.string.myCouponUrl, params, this.integratHandler);
	}

	public void addCoupon(String couponNo) {
		Map<String, Object> params = Http.initParams();
		// The keys carry the "customerCoupon." prefix, unlike the plain customerId used by
		// updateIntegrat.
		params.put("customerCoupon.customerId", fromMemory("loginName"));
		params.put("customerCoupon.couponNo", couponNo);
		POST(R.string.couponAddUrl, params, this.integratAddHandler);
	}
}
