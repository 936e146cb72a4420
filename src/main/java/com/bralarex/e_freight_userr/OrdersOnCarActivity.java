/*
 * Shows one order's pickup point on a Baidu map and lets the user confirm that its goods are on
 * the vehicle. onCreate parses the "data" extra into a single JSON object in xListItems and places
 * markers from its start coordinates. Tapping a marker stores its index in mapPointClientNum and
 * fills a reusable popup. The popup's button opens a confirm dialog, and its positive button posts
 * the order and driver ids. The reply handler then closes the popup and progress dialog and
 * removes the tapped marker.
 */
package com.bralarex.e_freight_userr;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.bralarex.common.BaiDuMapActivity;
import com.bralarex.common.util.Http;
import com.bralarex.common.util.JSON;

import java.util.Map;

import org.json.JSONArray;

public class OrdersOnCarActivity extends BaiDuMapActivity<OrdersOnCarActivity> implements View.OnClickListener {
    private Button backButton;
    /**
     * Holds the orders behind the markers; the overlay's item index is used directly as the array
     * index in every lookup below.
     */
    public JSONArray xListItems = JSON.initArr();
    public LinearLayout toCarPopInfo;
    public TextView toCarName;
    public TextView toCarCode;
    public TextView toCarNum;
    public RatingBar toCarRatBar;
    private Button btnComiit;
    public Handler orderToCarHandler;
    private AlertDialog.Builder builder;
    /**
     * Index of the last tapped marker; the popup button, orderToCar and the reply handler all read
     * it, so all three act on the same order.
     */
    public int mapPointClientNum;
    public View toCarViewCache;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so anything read during the base class setup already
        // sees false.
        itemizedOverlayOnly = false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders_map);
        initMap(R.id.baiduMapView);
        initView();
        initPopShowView();
        // Only one order is appended, so the array holds a single entry at index 0.
        xListItems.put(JSON.init(requestBundle.getString("data")));
        resetItemizedOverlay(xListItems,"startLatitudeNotNull","startLongitudeNotNull");
        // The dialog builder must exist before the popup button can be pressed, and the handler
        // before orderToCar posts; both are created here, before any tap can occur.
        initToCarOK();
        initHandler();
    }

    private void initView() {
        backButton = (Button) findViewById(R.id.btn_OrdersReturn);
        backButton.setOnClickListener(this);
    }

    private void initHandler() {
        // Created on the main thread in onCreate, so handleMessage runs there and may touch the
        // views. Any message delivered is handled as a completed load, without reading its
        // content.
        orderToCarHandler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                popClose();
                // Removes the marker for the order just confirmed, using the index set by the most
                // recent tap.
                removeOverlayItem(mapPointClientNum);
                closeProgressDialog();
                alert("货物上车成功");
            }
        };
    }

    @Override
    public void onClick(View view) {
        // The back button is the only view registered with this listener, so any click leaves the
        // screen.
        pullOutActivity();
        overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    protected ItemizedOverlay initMyOverlay(MapView mMapView) {
        return new ToCarOverlay(getResources().getDrawable(R.drawable.to_car), mMapView);
    }

    private void initPopShowView() {
        // 保证长在内存之中,避免频繁创建
        toCarViewCache = getLayoutInflater().inflate(R.layout.determineorder_item, null);
        toCarPopInfo = (LinearLayout) toCarViewCache.findViewById(R.id.determinepopinfo);
        toCarName = (TextView) toCarViewCache.findViewById(R.id.determinename);
        toCarCode = (TextView) toCarViewCache.findViewById(R.id.determinecode);
        toCarNum = (TextView) toCarViewCache.findViewById(R.id.determinenum);
        toCarRatBar = (RatingBar) toCarViewCache.findViewById(R.id.determineratingBar);
        btnComiit = (Button) toCarViewCache.findViewById(R.id.btn_comiit);
        btnComiit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reuses the single builder from initToCarOK and only changes its message, adding
                // the plate number of the tapped order, before showing a new dialog.
                builder.setMessage("确定货物上车吗，车号："+JSON.getStr(xListItems,"["+mapPointClientNum+"].orderLicensePlateNumberValue")).show();
            }
        });
    }

    private void initToCarOK() {
        builder = new AlertDialog.Builder(this);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showProgressDialog("货物上车中");
                // The progress dialog stays open until orderToCarHandler receives the reply and
                // closes it.
                orderToCar();
            }
        });
        // The negative button does nothing itself; the dialog just closes.
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
    }
    public void orderToCar(){
        Map orderToCarMap = Http.initParams();
        // Both ids come from the entry at mapPointClientNum, so this must run after a marker tap
        // has set that index.
        orderToCarMap.put("orderid",JSON.getStr(xListItems,"["+mapPointClientNum+"].orderIdNotNull"));
        orderToCarMap.put("driverid",JSON.getStr(xListItems,"["+mapPointClientNum+"].driverIdNotNull"));
        POST(R.string.determineOrderUrl,orderToCarMap,orderToCarHandler);
    }
    class ToCarOverlay extends ItemizedOverlay {
        public ToCarOverlay(Drawable defaultMarker, MapView mapView) {
            super(defaultMarker, mapView);
        }

        @Override
        public boolean onTap(int i) {
            // Saved first so the confirm button and the later post refer to this marker.
            mapPointClientNum = i;
            toCarName.setText(JSON.getStr(xListItems, "[" + i + "].driverNameShow"));
            toCarCode.setText(JSON.getStr(xListItems, "[" + i + "].orderLicensePlateNumberValue"));
            // The rating bar shows the order's orderStatusNotNull value read as a float.
            toCarRatBar.setRating(JSON.getFloat(xListItems,"[" + i + "].orderStatusNotNull"));
            popShow(toCarPopInfo, getItem(i).getPoint(), 90);
            return true;
        }

        @Override
        public boolean onTap(GeoPoint geoPoint, MapView mapView) {
            // A tap on the map outside any marker closes the popup; returning false reports the
            // tap as not handled.
            popClose();
            return false;
        }
    }
}
