/*
 * Runs a phone-number and SMS-code login screen. onCreate binds the widgets, pre-fills the phone
 * and code fields from stored values, then builds the two Handlers that are passed to POST as
 * callbacks. The get-code button checks the phone format and posts the number. The submit button
 * first requires the agreement checkbox, then checks the phone and posts the number with the typed
 * code. The loginSuccess handler stores the login, starts Baidu push, registers a one-shot
 * receiver that posts the push binding ids, and closes the screen. phoneStr and code are fields,
 * so the click handlers, login and loginSuccess all read the same values.
 */
package com.bralarex.e_freight_userr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.frontia.Frontia;
import com.bralarex.common.CommonActivity;
import com.bralarex.common.util.Http;
import com.bralarex.common.util.Valid;

import java.util.Map;

public class LoginActivity extends CommonActivity<LoginActivity> implements View.OnClickListener
{
	private Button loginReturn,btnGetCode,login;
	private String phoneStr,code;
	private EditText editPhone;
	private EditText codeEdit;
	private Handler setCode,loginSuccess;
	private CheckBox agreementCheckBox;
	private TextView toShowAgreement;
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// initView must run before initData, because initData writes into the EditTexts that
		// initView looks up.
		initView();
		initData();
		initHandler();
	}

	private void initView()
	{
		btnGetCode = (Button)findViewById(R.id.getCode_button);
		btnGetCode.setOnClickListener(this);
		editPhone = (EditText)findViewById(R.id.phone_editText);
		codeEdit = (EditText)findViewById(R.id.code_editText);
		agreementCheckBox = (CheckBox)findViewById(R.id.agreementCheckBox);
		toShowAgreement = (TextView)findViewById(R.id.toShowAgreement);
		toShowAgreement.setOnClickListener(this);
		// OR-ing the underline flag into the current flags keeps the TextView's other paint flags.
		toShowAgreement.getPaint().setFlags(toShowAgreement.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
		login = (Button)findViewById(R.id.submit_button);
		loginReturn = (Button)findViewById(R.id.btnLoginReturn);
		loginReturn.setOnClickListener(this);
		login.setOnClickListener(this);
	}

	private void initHandler()
	{
		// handleMessage ignores msg, so any message sent here only shows the sent notice.
		setCode = new Handler() {
			@Override
			public void handleMessage(Message msg)
			{
				//验证码以短信发到手机上, 由用户填写
				alert("验证码已发送");
			}
		};
		loginSuccess = new Handler() {
			@Override
			public void handleMessage(Message msg)
			{
				// Saves the login and marks loginState "1". initData reads these same keys back
				// into the fields on the next launch.
				toMemory("loginName",phoneStr);
				toMemory("code",code);
				toMemory("loginState","1");
				alert("登录成功");
				//百度推送的初始化
				Frontia.init(getApplicationContext(), getRes(R.string.baidu_api_key));
				Frontia.getPush().start();
				initBroadcast("bindOkCustomer", new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						// The receiver unregisters itself before doing its work, so it posts the
						// binding ids once per login.
						getApplicationContext().unregisterReceiver(this);
						Map<String, Object> params = Http.initParams();
						params.put("loginName", LoginActivity.this.fromMemory("loginName"));
						params.put("userId", intent.getExtras().getString("userId"));
						params.put("channelId", intent.getExtras().getString("channelId"));
						// A null handler means nothing in this activity reacts to the reply.
						LoginActivity.this.POST(R.string.sendPushMsg, params, null);
					}
				});
				//登录成功后安全跳转到首页去
				pullOutActivity();
				overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			}
		};
	}

	private void initData()
	{
		code = fromMemory("code");
		phoneStr = fromMemory("loginName");
		codeEdit.setText(code);
		editPhone.setText(phoneStr);
	}

	@Override
	public void onClick(View v)
	{
		switch(v.getId()){
			case R.id.btnLoginReturn:
				pullOutActivity();
				overridePendingTransition(R.anim.push_left_in,R.anim.push_left_out);
				break;
			case R.id.getCode_button:
				// phoneStr is re-read on every click, so the value sent is what is typed now, not
				// what was pre-filled.
				phoneStr = editPhone.getText().toString();
				if(Valid.mobilePhone(phoneStr))
					getCode();
				else
					alert("手机号码格式错误");
				break;
			case R.id.submit_button:
				phoneStr = editPhone.getText().toString();
				// The agreement check comes before phone validation. An unchecked box returns
				// before the phone is checked at all.
				if(!agreementCheckBox.isChecked())
				{
					alert("仔细阅读会员注册协议并且同意协议才能登陆");
					return;
				}
				if(Valid.mobilePhone(phoneStr))
					login();
				else
					alert("手机号码格式错误");
				break;
			case R.id.toShowAgreement:
				showAgreement();
				break;
		}
	}

	private void getCode()
	{
		Map<String,Object> params= Http.initParams();
		params.put("loginName",phoneStr);
		POST(R.string.getCodeUrl,params,setCode);
	}

	private void login()
	{
		Map<String,Object> params= Http.initParams();
		params.put("loginName",phoneStr);
		// Storing the typed code in the field lets loginSuccess save exactly the code that was
		// sent.
		code = codeEdit.getText().toString();
		params.put("code",code);
		POST(R.string.loginUrl,params,loginSuccess);
	}
	private void showAgreement()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// A non-cancellable dialog cannot be dismissed with the back button, so the user must pick
		// agree or refuse.
		builder.setCancelable(false);
		builder.setTitle("易送达会员注册协议");
		LayoutInflater inflater = LayoutInflater.from(this);
		View v = inflater.inflate(R.layout.activity_agreement, null);
		builder.setView(v);
		TextView view = (TextView) v.findViewById(R.id.tv1);
		view.setTextColor(Color.BLACK);
		view.setTextSize(14);
		view.setText(getFromAssets("HTML.txt"));
		builder.setPositiveButton("同意", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// Agreeing ticks the checkbox, which the submit button requires; refusing clears
				// it.
				agreementCheckBox.setChecked(true);
			}
		});
		builder.setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				agreementCheckBox.setChecked(false);
			}
		});
		Dialog noticeDialog = builder.create();
		noticeDialog.show();

	}
}
