/*
 * Complaint form for one order. The order id comes from the requestBundle key "orderId", and the
 * text must be non-blank and at most 1000 characters. It is sent URL-encoded together with the id
 * through POSTWAIT, and when the reply arrives the screen shows a success alert and leaves.
 */
package com.bralarex.e_freight_userr;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.bralarex.common.CommonActivity;
import com.bralarex.common.util.Http;
import com.bralarex.common.util.Valid;

import java.util.Map;

public class ComplaintsOrderActivity extends CommonActivity<ComplaintsOrderActivity> implements OnClickListener{

	private Button btn_complaintsReturn;
	private Button submitMessage;
	private EditText messageEdit;
	private String messageStr;
	private Handler resetMessageStr;
	private String orderId ;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_complaints_order);
		
		initView();
		// Listeners are attached after initView, which sets the button fields.
		btn_complaintsReturn.setOnClickListener(this);
		submitMessage.setOnClickListener(this);
		initHandler();
	}
	private void initView(){
		btn_complaintsReturn = (Button)findViewById(R.id.btn_complaintsReturn);
		submitMessage = (Button)findViewById(R.id.btn_commitcomplaints);
		messageEdit = (EditText)findViewById(R.id.edt_complaints);
		// The order id is read once here and reused by every submission.
		orderId = requestBundle.getString("orderId");
	}
	private void initHandler(){
		resetMessageStr = new Handler(){
            @Override
            public void handleMessage(Message msg) {
          		alert("提交成功");
          		// A successful submission closes this screen, unlike the general complaint form,
          		// which stays open.
          		pullOutActivity();
            }
		};
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_complaintsReturn:
			pullOutActivity();
			break;
		case R.id.btn_commitcomplaints:
			
			messageStr = messageEdit.getText().toString();
			// Blank means null or only whitespace, since Valid.isEmpty trims.
			if (Valid.isEmpty(messageStr)) {
				alert("请填写投诉内容");
			} else if (messageStr.length() > 1000) {
				// The limit is measured on the untrimmed text, so trailing spaces count toward the
				// 1000 characters.
				Toast.makeText(getApplicationContext(), "输入字数超出限制", Toast.LENGTH_LONG).show();
			} else {
				submitMessage();//提交投诉
			} 
			break;

		default:
			break;
		}
		
	}
	
	/**
	 * 提交订单投诉
	 */
	public void submitMessage() {
		Map<String, Object> params = Http.initParams();
		params.put("orderid", orderId);
		params.put("customerComplainContent", getURLEncode(messageStr));
		POSTWAIT(R.string.orderComplainUrl, params, resetMessageStr);
	}
}
