/*
 * Shows where an order's vehicle currently is on a Baidu map, with a popup naming the driver and
 * plate. onCreate parses the "data" extra into one JSON object and places markers from its on-way
 * latitude and longitude fields. It also prepares a popup view that is inflated once and reused.
 * Tapping a marker fills that popup from the array entry at the same index, and tapping elsewhere
 * closes it. There is no action button or network call here.
 */
package com.bralarex.e_freight_userr;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.bralarex.common.BaiDuMapActivity;
import com.bralarex.common.util.JSON;

import org.json.JSONArray;

public class OrdersOnWayActivity extends BaiDuMapActivity<OrdersOnWayActivity> implements View.OnClickListener {
    private Button backButton;
    public JSONArray xListItems=JSON.initArr();
    public LinearLayout onWayPopInfo;
    public TextView onWayName;
    public TextView onWayCode;
    public View onWayViewCache;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so anything read during the base class setup already
        // sees false.
        itemizedOverlayOnly=false;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orders_map);
        initMap(R.id.baiduMapView);
        initView();
        initPopShowView();
        // A single order is appended, so only index 0 exists in the array.
        xListItems.put(JSON.init(requestBundle.getString("data")));
        resetItemizedOverlay(xListItems,"latitudeOnWayValue","longitudeOnWayValue");
    }
    private void initView(){
        backButton = (Button) findViewById(R.id.btn_OrdersReturn);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        pullOutActivity();
        overridePendingTransition(R.anim.push_right_in,R.anim.push_right_out);
    }
    @Override
    protected ItemizedOverlay initMyOverlay(MapView mMapView) {
        return new OnWayOverlay(getResources().getDrawable(R.drawable.on_way), mMapView);
    }
    private void initPopShowView() {
        // 保证长在内存之中,避免频繁创建
        onWayViewCache = getLayoutInflater().inflate(R.layout.custom_text_view, null);
        onWayPopInfo = (LinearLayout) onWayViewCache.findViewById(R.id.popinfo);
        onWayName = (TextView) onWayViewCache.findViewById(R.id.textname);
        onWayCode = (TextView) onWayViewCache.findViewById(R.id.textcode);
    }
    class OnWayOverlay extends ItemizedOverlay {
        public OnWayOverlay(Drawable defaultMarker, MapView mapView) {
            super(defaultMarker, mapView);
        }

        @Override
        public boolean onTap(int i) {
            // The tapped item index is used unchanged as the index into xListItems.
            onWayName.setText(JSON.getStr(xListItems, "[" + i + "].driverNameShow"));
            onWayCode.setText(JSON.getStr(xListItems,"[" + i + "].orderLicensePlateNumberValue"));
            // Anchors the popup at the tapped marker's point; 90 is passed unchanged to the base
            // class.
            popShow(onWayPopInfo, getItem(i).getPoint(), 90);
            return true;
        }

        @Override
        public boolean onTap(GeoPoint geoPoint, MapView mapView) {
            // Any map tap outside a marker closes the popup; false reports the tap as not handled.
            popClose();
            return false;
        }
    }
}
