/*
 * Rating screen for one order. onCreate reads the order id from the requestBundle key "id",
 * creates the two handlers and requests the rating details, whose reply fills the driver, car,
 * time and price views. When the reply carries a coupon, a checkbox switches between the full and
 * discounted price and decides whether the coupon number is sent. Submitting needs a star rating
 * and caps the comment at 200 characters. It posts the order id, comment, star and any chosen
 * coupon, and on reply moves to OrdersAllActivity with "dataType" set to 3.
 */
package com.bralarex.e_freight_userr;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bralarex.common.CommonActivity;
import com.bralarex.common.util.FXJson;
import com.bralarex.common.util.Http;
import com.bralarex.common.util.JSON;
import com.bralarex.common.util.Valid;

import java.util.Map;

import org.json.JSONObject;

public class AppriseOrderActivity extends CommonActivity<AppriseOrderActivity> implements OnClickListener{

	private Button btn_iappriseorderReturn;
	private Button btn_commitApprise;
	
	private TextView apprise_name;								//司机姓名
	private TextView apprise_code;								//车牌号码
	private TextView apprise_carType;							//车型
	private TextView fromAddress;						//出发地
	private TextView apprise_location;							//目的地
	private TextView apprise_ordertime;							//下单时间
	private TextView driverMessage;							//评价信息
	private TextView apprise_endtime;							//完成时间
	private TextView coast_textView;					//费用显示
	private EditText edt_apprise;								//评价输入
	private RatingBar rb_apprise;
	private String message;										//好评信息
	/**
	 * Stays null until the rating bar first changes, which blocks submission.
	 */
	private String star;										//星级	
	private String orderId ;
	private Handler initViewValueHandler;
	private Handler commitAppriseHandler;
	private String couponNo;
	/**
	 * Non-null only while the coupon checkbox is checked; commitApprise sends it as "couponNo".
	 */
	private String couponNoSubmit;
	private Double orderPrice;
	private Double couponNoAmount;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_apprise_order);
		
		initView();
		orderId = requestBundle.getString("id");
		// The handlers must exist before getApprise, which passes one of them to POST.
		initHandler();
		getApprise();
		//设置虚拟键盘的显示方式
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	private void initView(){
		
		btn_commitApprise = (Button)findViewById(R.id.btn_commitApprise);
		btn_iappriseorderReturn = (Button)findViewById(R.id.btn_iappriseorderReturn);
		
		btn_iappriseorderReturn.setOnClickListener(this);
		btn_commitApprise.setOnClickListener(this);
		
		apprise_name = (TextView)findViewById(R.id.apprise_name);
		apprise_code = (TextView)findViewById(R.id.apprise_code);
		apprise_carType =(TextView)findViewById(R.id.apprise_carType);
		fromAddress =(TextView)findViewById(R.id.fromAddress);
		apprise_location =(TextView)findViewById(R.id.apprise_location);
		apprise_ordertime =(TextView)findViewById(R.id.apprise_ordertime);
		driverMessage =(TextView)findViewById(R.id.driverMessage);
		apprise_endtime = (TextView)findViewById(R.id.apprise_endtime);
		coast_textView = (TextView)findViewById(R.id.coast_textView);
		edt_apprise = (EditText)findViewById(R.id.edt_apprise);
		rb_apprise = (RatingBar)findViewById(R.id.rb_apprise);
		rb_apprise.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			
			@Override
			public void onRatingChanged(RatingBar ratingBar, float ratings, boolean fromUser) {
				// The cast truncates, so a rating of 4.5 is stored as "4".
				star = (int) ratings+"";//评价星级
			}
		});
	}
	private void initHandler(){
		initViewValueHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // A missing or unparsable "result" gives an empty object, and every path read in
                // initViewValue then yields null.
                JSONObject resultJson = JSON.init(msg);
          	  initViewValue(resultJson);
            }
		};
		commitAppriseHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
          	  alert("提交成功");
					requestBundle.putInt("dataType", 3);
					shiftActivity(OrdersAllActivity.class);
            }
		};
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_iappriseorderReturn:
			//返回订单详情
			pullOutActivity();
			break;
		case R.id.btn_commitApprise:
			message= edt_apprise.getText().toString();
			// A blank comment is replaced by a default text, so only the star rating is required,
			// and the 200-character check runs on the text actually sent.
			if(Valid.isEmpty(message)){
				message="系统默认好评";
			}
			if (Valid.isEmpty(star)) {
				alert("评价星级不能为空");
			} else if (message.length() > 200) {
				Toast.makeText(getApplicationContext(), "输入字数超出限制", Toast.LENGTH_LONG)
				.show();
			} else {
				commitApprise();//提交司机评价
			}
			break;

		default:
			break;
		}
		
	}
	private void getApprise(){
		//请求订单评价信息
		
		Map<String, Object> params = Http.initParams();
		
		params.put("orderid",orderId);
		
		POST(R.string.orderAppriseUrl, params, initViewValueHandler);
	}
	
	private void initViewValue(JSONObject resultJson) {
		//取出请求结果中的各个值
		//初始化司机姓名
		apprise_name.setText(JSON.getStr(resultJson, "info.driverNameShow"));
		//初始化车牌号码
		apprise_code.setText(JSON.getStr(resultJson, "info.orderLicensePlateNumberValue"));
		//初始化车型信息
		apprise_carType.setText(JSON.getStr(resultJson, "info.carTypeShow"));
		//初始化下单时间
		apprise_ordertime.setText(JSON.getStr(resultJson, "info.orderDateNotNull"));
		
		driverMessage.setText(JSON.getStr(resultJson, "info.customerSurveyCommentValue"));
		
		//初始化完成时间
		apprise_endtime.setText(JSON.getStr(resultJson, "info.endDateNotNull"));
		//初始化费用
		coast_textView.setText(JSON.getStr(resultJson, "info.priceNotNull"));
		// getInt converts the string under "info.ifTextOrder"; 1 shows the from and to rows with
		// their addresses, and any other value hides them.
		if (JSON.getInt(resultJson, "info.ifTextOrder") == 1) {
			fromAddress.setText(JSON.getStr(resultJson, "info.fromLocationNotNull"));
			apprise_location.setText(JSON.getStr(resultJson, "info.toLocationNotNull"));
			findViewById(R.id.tableRow2).setVisibility(View.VISIBLE);
			findViewById(R.id.tableRow3).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.tableRow2).setVisibility(View.GONE);
			findViewById(R.id.tableRow3).setVisibility(View.GONE);
		}
		
		
		
		FXJson resultFx=new FXJson(resultJson.toString());
		// The coupon row and checkbox are set up only when the reply has
		// "couponInfo.couponNoNotNull"; otherwise couponNoSubmit stays null.
		if(resultFx.getObject("couponInfo.couponNoNotNull")!=null){
			orderPrice = resultFx.getDouble("info.priceNotNull");
			couponNo = resultFx.getStr("couponInfo.couponNoNotNull");
			couponNoAmount = resultFx.getDouble("couponInfo.amountNotNull");
			
			getTextView(R.id.coupon_textView).setText(couponNoAmount+"");
			
			getView(R.id.tableRow12).setVisibility(View.VISIBLE);
			
			getCheckbox(R.id.userCouponCheckBox).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if(isChecked){
						// The shown price is recomputed from orderPrice on every toggle: with
						// 100.0 and a 20.0 coupon, checking shows "80.0" and unchecking restores
						// "100.0".
						coast_textView.setText((orderPrice-couponNoAmount)+"");
						couponNoSubmit = couponNo;
					}else{
						coast_textView.setText(orderPrice+"");
						couponNoSubmit = null;
					}
				}
			});
		}
		
	}
	private void commitApprise(){
		//提交司机评价
		Map<String, Object> params = Http.initParams();
		
		
		params.put("orderid", orderId);
		// The comment goes through getURLEncode, while the star is sent as trimmed text.
		params.put("comment", getURLEncode(message));
		params.put("star", star.trim());
		// The coupon is included only while the checkbox is checked.
		if (couponNoSubmit != null)
			params.put("couponNo", couponNoSubmit);
		
		POSTWAIT(R.string.commitAppriseUrl, params, commitAppriseHandler);
	}
	
}
