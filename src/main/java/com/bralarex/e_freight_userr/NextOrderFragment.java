/*
 * Second step of placing an order: shows the route passed in the fragment arguments, asks the
 * backend for a price and lets the user submit. onCreateView finds the views, reads the arguments,
 * fills the texts, creates the two handlers and then requests the price. The request must come
 * after the handlers exist, since it carries priceHandler. The submit button stays disabled until
 * the price answer arrives, and the submit answer closes the hosting activity.
 */
package com.bralarex.e_freight_userr;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bralarex.common.util.JSON;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class NextOrderFragment extends Fragment {

    private View view;
    private Button btn_next;
    private TextView startAddress;
    private TextView endAddress;
    private TextView distance;
    private TextView price;
    private String carType;
    private String fromLocation;
    private String toLocation;
    private String orderTime;
    private String routeDistance;
    private Handler priceHandler,saveOrderHandler;
    private String startLat;
    private String startLon;
    private String endLat;
    private String endLon;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState)
    {
        view=inflater.inflate(R.layout.activity_order_next_fragment,container,false);
        initView();
        initData();
        setData();
        initHandler();
        getPrice();
        btn_next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                commitOrder();
            }
        });
        // The back button lives in the activity layout; it pops this fragment only when the back
        // stack holds an entry.
        getActivity().findViewById(R.id.btnReturn).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                FragmentManager manager = getFragmentManager();
                if(manager.getBackStackEntryCount()>0){
                    manager.popBackStack();
                }

            }
        });
        return view;
    }
    private void getPrice(){
        // Disabled until priceHandler answers, so an order can't be committed before a price is
        // shown.
        btn_next.setEnabled(false);
        btn_next.setBackgroundResource(R.drawable.btn_disable);
        Map<String,Object> params=new HashMap<String,Object>();
        params.put("distance", routeDistance);
        params.put("carType", carType);
        // The price request carries only the route distance and the car type.
        OrderActivity.me.POST(R.string.getPrice, params, priceHandler);
    }
    private void initHandler() {
        // Created without a looper argument, so it runs on the thread that creates it, here the
        // main thread, and can touch views.
        priceHandler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                btn_next.setEnabled(true);
                btn_next.setBackgroundResource(R.drawable.loginbtnbg);
                JSONObject result=JSON.init(msg);
                // The money value gets a fixed .00, e.g. 30 becomes ￥30.00.
                price.setText("￥"+JSON.getStr(result, "money")+".00");
                btn_next.setClickable(true);
            }
        };
        saveOrderHandler=new Handler(){

            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                OrderActivity.me.alert("下单成功");
                OrderActivity.me.closeProgressDialog();
                OrderActivity.me.pullOutActivity();
         		OrderActivity.me.overridePendingTransition(R.anim.push_down_in,R.anim.push_down_out);
            }
        };
    }
    private void setData(){
        startAddress.setText(fromLocation);
        endAddress.setText(toLocation);
        // routedis is shown as kilometres.
        distance.setText(routeDistance+"公里");
    }
    private void initData(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        carType=getArguments().getString("carType");
        fromLocation=getArguments().getString("fromLocation");
        toLocation=getArguments().getString("toLocation");
        // The arrange date is the time this view was created, not the time of submitting, in
        // yyyy-MM-dd HH:mm:ss form.
        orderTime=sdf.format(new Date());
        startLat=getArguments().getString("startLatitude");
        startLon=getArguments().getString("startLongitude");
        endLat=getArguments().getString("endLatitude");
        endLon=getArguments().getString("endLongitude");
        routeDistance=getArguments().getString("routedis");
    }

    private void initView() {
        btn_next=(Button) view.findViewById(R.id.btn_ordercommit);
        startAddress=(TextView) view.findViewById(R.id.startAddress_order);
        endAddress=(TextView) view.findViewById(R.id.endAddress_order);
        distance=(TextView) view.findViewById(R.id.distance_order);
        price=(TextView) view.findViewById(R.id.price);
    }
    private void commitOrder() {
        Map<String, Object> params = new HashMap<String, Object>();
        // The customer is identified by the login name kept in the activity's memory store.
        params.put("customerId", OrderActivity.me.fromMemory("loginName"));
        params.put("carType", carType);
        // Addresses are URL-encoded by OrderActivity before being added; coordinates are sent as
        // received.
        params.put("fromLocation", OrderActivity.getURLEncode(fromLocation));
        params.put("toLocation", OrderActivity.getURLEncode(toLocation));
        params.put("arrangeDate", orderTime);
        params.put("startLatitude",startLat);
        params.put("startLongitude",startLon);
        params.put("endLatitude",endLat);
        params.put("endLongitude",endLon);
        OrderActivity.me.POSTWAIT(R.string.saveOrderUrl, params, saveOrderHandler);
    }
}
