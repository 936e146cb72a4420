/*
 * About screen: a return button leaves the activity, an underlined agreement label opens
 * AgreementActivity, and a text view shows the version name.
 */
package com.bralarex.e_freight_userr;

import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bralarex.common.CommonActivity;

public class AboutUsActivity extends CommonActivity<AboutUsActivity> implements View.OnClickListener{
	private Button btnReturn;
	private TextView agreement;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		
		// initView needs the content view set first, or findViewById returns null.
		initView();
	}
	private void initView(){
		btnReturn = (Button)findViewById(R.id.btnReturn);
		btnReturn.setOnClickListener(this);
		agreement = (TextView)findViewById(R.id.agreement);
		// The underline is added to the paint's flags, so anti-aliasing stays.
		agreement.getPaint().setFlags(agreement.getPaint().getFlags() | Paint.UNDERLINE_TEXT_FLAG);
		agreement.setOnClickListener(this);
		
		//设置版本显示
		TextView nowVersionText = (TextView)findViewById(R.id.nowVersionText);
		nowVersionText.setText("当前版本："+getVersionName());
	}
	@Override
	public void onClick(View v) {
		// Both listeners are this activity, so the view id picks the action; any other id does
		// nothing.
		switch (v.getId()) {
		case R.id.btnReturn:
			//返回主菜单
			pullOutActivity();
			// Called right after the exit is requested so that the push-left animations apply to
			// that transition.
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.agreement:
				//显示协议
				pullInActivity(AgreementActivity.class);
			break;
		default:
			break;
		}
		
	}


}
