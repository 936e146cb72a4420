/*
 * Shows the text of the asset "HTML.txt" in black type; the return button writes a "temp" entry
 * into requestBundle and leaves.
 */
package com.bralarex.e_freight_userr;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bralarex.common.CommonActivity;

public class AgreementActivity extends CommonActivity<AgreementActivity> implements View.OnClickListener {
	private Button back;
	TextView view;
	public static final String ENCODING = "UTF-8"; 
	
	private String backActivityName;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
	}
	private void initView() {
		// The layout is set here, before any findViewById, because lookups in an unset content
		// view return null.
		setContentView(R.layout.activity_agreement);
		view = (TextView) this.findViewById(R.id.tv1);
		view.setTextColor(Color.BLACK);
		// setTextSize(14) is taken in scaled pixels by default.
		view.setTextSize(14);
		view.setText(getFromAssets("HTML.txt"));

		back = (Button) findViewById(R.id.btnReturn);
		back.setOnClickListener(this);
		findViewById(R.id.title).setVisibility(View.VISIBLE);
	}
	@Override
	public void onClick(View v) {
		// 通过requestBundle向上个Activity传值
		requestBundle.putString("temp","234234");
		pullOutActivity();
	}
}
