/*
 * Runs the order screen on top of the Baidu map activity base. It reads start coordinates from
 * requestBundle into public fields and loads OrderFragment into the layout container. It also
 * keeps a static reference to itself in me, so code elsewhere can reach those fields.
 */
package com.bralarex.e_freight_userr;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.bralarex.common.BaiDuMapActivity;

public class OrderActivity extends BaiDuMapActivity<OrderActivity>{
    public static OrderActivity me;
    private Button btnReturn;
    public Double startLat;
    public Double startLon;

    LinearLayout layout;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order);
        layout=(LinearLayout) findViewById(R.id.linearLayout);
        btnReturn=(Button) findViewById(R.id.btnReturn);
        // me is assigned before the fragment transaction, so it is already set when the committed
        // OrderFragment runs.
        me = this;
        // Bundle.getDouble returns 0.0 for a missing key, so a missing coordinate becomes 0.0, not
        // null.
        startLon = requestBundle.getDouble("startLon");
        startLat = requestBundle.getDouble("startLat");
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction tran = manager.beginTransaction();
        // replace swaps out any fragment already in the container; commit applies this
        // asynchronously.
        tran.replace(R.id.linearLayout, new OrderFragment());
        tran.commit();
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pullOutActivity();
                // Leaving uses the push_down animations.
                overridePendingTransition(R.anim.push_down_in,R.anim.push_down_out);
            }
        });

    }


}
