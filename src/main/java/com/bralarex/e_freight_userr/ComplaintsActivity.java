/*
 * Feedback form that rejects blank input and text over 1000 characters and posts the URL-encoded
 * text as "content". On the reply it shows a success alert and clears the field, so the screen
 * stays open for another message.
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

public class ComplaintsActivity extends CommonActivity<ComplaintsActivity> implements OnClickListener{

	private Button btn_complaintsReturn;
	private Button submitMessage;
	private EditText messageEdit;
	private String messageStr;
	private Handler resetMessageStr;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_complaints);
		
		// Listeners are attached after initView because the button fields are only set there.
		initView();
		btn_complaintsReturn.setOnClickListener(this);
		submitMessage.setOnClickListener(this);
		initHandler();
	}
	private void initView(){
		btn_complaintsReturn = (Button)findViewById(R.id.btn_complaintsReturn);
		submitMessage = (Button)findViewById(R.id.btn_commitcomplaints);
		messageEdit = (EditText)findViewById(R.id.edt_complaints);
	}
	private void initHandler(){
		// Runs when the POST reply arrives; the text is cleared, but the activity stays open.
		resetMessageStr = new Handler(){
            @Override
            public void handleMessage(Message msg) {
          		alert("提交成功");
          		messageEdit.setText("");
            }
		};
		
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_complaintsReturn:
			pullOutActivity();
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.btn_commitcomplaints:
			
			messageStr = messageEdit.getText().toString();
			// Valid.isEmpty trims first, so input made only of spaces counts as blank.
			if (Valid.isEmpty(messageStr)) {
				alert("请填写投诉建议内容");
			} else if (messageStr.length() > 1000) {
				Toast.makeText(getApplicationContext(), "输入字数超出限制", Toast.LENGTH_LONG).show();
			} else {
				submitMessage();//提交意见
			} 
			break;

		default:
			break;
		}
		
	}
	
	/**
	 * 提交系统意见
	 */
	public void submitMessage() {
		Map<String, Object> params = Http.initParams();
		params.put("content", getURLEncode(messageStr));
		POST(R.string.complaintsSubmit, params, resetMessageStr);
	}

}
