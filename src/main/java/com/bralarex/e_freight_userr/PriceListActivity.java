/*
 * Shows the names of three vehicle types with their load capacities and offers a back button. The
 * names are read from the type list that OrderFragment keeps in a static field. Nothing is loaded
 * here, so that list must already be filled before this screen opens.
 */
package com.bralarex.e_freight_userr;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bralarex.common.CommonActivity;
import com.bralarex.common.util.JSON;

public class PriceListActivity extends CommonActivity<PriceListActivity> implements View.OnClickListener {
    private Button btnReturn;
    private TextView cartype1;
    private TextView cartype2;
    private TextView cartype3;
    private TextView agreement;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_price_list);
        initView();
        initOrderInfo();
    }
    private void initView() {
        btnReturn = (Button) findViewById(R.id.btnReturn);
        btnReturn.setOnClickListener(this);
        cartype1 = (TextView) findViewById(R.id.cartype1);

        cartype2 = (TextView) findViewById(R.id.cartype2);
        cartype3 = (TextView) findViewById(R.id.cartype3);


    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnReturn:
                pullOutActivity();
                overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
                break;
        }
    }
    private void initOrderInfo() {
        // Each pass writes the same three labels, so the texts are set once the list has entries
        // and not at all when it is empty. The mapping is fixed: entry 2 gets the 0.3-ton label,
        // entry 0 the 0.5-ton label and entry 1 the 1-ton label.
        for (int i = 0; i < OrderFragment.carTypeItems.length(); i++) {
            cartype1.setText(JSON.getStr(OrderFragment.carTypeItems, "[2].name")+"\n(载重0.3吨)");
            cartype2.setText(JSON.getStr(OrderFragment.carTypeItems, "[0].name")+"\n(载重0.5吨)");
            cartype3.setText(JSON.getStr(OrderFragment.carTypeItems, "[1].name")+"\n(载重1吨)");
        }
    }
}
