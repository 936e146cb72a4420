/*
 * Estimates a freight price between two addresses. Car types are fetched from the server and
 * turned into radio buttons whose view ids are the type ids. The start point comes from the
 * launching bundle, and either address can be retyped with Baidu suggestions and geocoded into a
 * GeoPoint. The calculate button runs a driving search, and the route length in kilometres is sent
 * with the selected type id to the price service, whose amount is then shown. nowAddressSearch,
 * set on focus, decides which field suggestions and geocode results belong to.
 */
package com.bralarex.e_freight_userr;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.bralarex.common.BaiDuMapActivity;
import com.bralarex.common.util.Http;
import com.bralarex.common.util.JSON;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReferencePriceActivity extends BaiDuMapActivity<ReferencePriceActivity> {
    private RadioGroup carTypeView;
    private TextView carTypeShow;
    private TextView fromAddress;
    private TextView toAdress;
    private TextView routeLongTextView;
    private TextView piceNum;
    /**
     * Name of the address field that last gained focus; the search listener compares it with the
     * literals set in the focus listeners, so they must stay in step.
     */
    private String nowAddressSearch;
    private AutoCompleteTextView aCTV_orderstart;
    private AutoCompleteTextView aCTV_orderend;
    private Button btn_orderPicStart;
    private Button btn_orderReturn;
    /**
     * Set from the bundle at start and replaced by geocoding; endPoint stays null until an end
     * address is picked from the suggestions.
     */
    private GeoPoint startPoint;
    private GeoPoint endPoint;
    private Handler getCarTypeHandler;
    private JSONArray carTypeItems;
    private Handler priceHandler;
    /**
     * The checked radio button's id, which is the server's car type id because getCarTypeHandler
     * assigns those ids to the buttons.
     */
    private Integer carTypeId;
    /**
     * Route length in kilometres, rounded to two decimals by the driving search result and sent as
     * the distance parameter.
     */
    private Double routeLong;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reference_price);
        // Handlers are made before getCarType issues its request, which needs getCarTypeHandler to
        // exist.
        initHandler();
        initView();
        initData();
        initListener();
        getCarType();
    }

    private void initView() {
        carTypeShow = (TextView) findViewById(R.id.carTypeShow);
        fromAddress = (TextView) findViewById(R.id.fromAddress);
        toAdress = (TextView) findViewById(R.id.toAdress);
        routeLongTextView = (TextView) findViewById(R.id.routeLong);
        piceNum = (TextView) findViewById(R.id.piceNum);
        carTypeView = (RadioGroup) findViewById(R.id.car_type_radio);
        btn_orderPicStart = (Button) findViewById(R.id.btn_orderPicStart);
        btn_orderReturn = (Button) findViewById(R.id.btn_referencepriceReturn);
        aCTV_orderstart = (AutoCompleteTextView) findViewById(R.id.aCTV_orderstart);
        aCTV_orderend = (AutoCompleteTextView) findViewById(R.id.aCTV_orderend);
    }

    private void initListener() {
        carTypeView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                carTypeShow.setText(((RadioButton) radioGroup.findViewById(radioGroup.getCheckedRadioButtonId())).getText());
                // i is the new checked view id, that is, the type id from the server, not a
                // position in the group.
                carTypeId = i;
            }
        });
        btn_orderReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                pullOutActivity();
                overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
            }
        });
        btn_orderPicStart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Both points must be known; the end point only exists after a suggestion has been
                // picked and geocoded.
                if (startPoint != null && endPoint != null) {
                    showProgressDialog("路程计算中");
                    drivingSearch(0, startPoint, endPoint);
                } else {
                    alert("请填写正确的地理位置");
                }
            }
        });
        aCTV_orderstart.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                fromAddress.setText(aCTV_orderstart.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit starts a new suggestion search restricted to Beijing;
                // onGetSuggestionResult picks the target field through nowAddressSearch.
                suggestionSearch(aCTV_orderstart.getText().toString(), "北京");
            }
        });
        aCTV_orderstart.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                //get the focus
                if (b) nowAddressSearch = "aCTV_orderstart";
            }
        });
        aCTV_orderstart.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                showProgressDialog("解析中");
                // onGetAddrResult writes the result to startPoint or endPoint according to the
                // focused field and closes this progress dialog.
                geocode(((TextView) view).getText().toString(),"北京");
            }
        });
        aCTV_orderend.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                toAdress.setText(aCTV_orderend.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
                suggestionSearch(aCTV_orderend.getText().toString(), "北京");
            }
        });
        aCTV_orderend.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                //get the focus
                if (b) nowAddressSearch = "aCTV_orderend";
            }
        });
        aCTV_orderend.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                showProgressDialog("解析中");
                geocode(((TextView) view).getText().toString(), "北京");
            }
        });
    }

    private void initData() {
        aCTV_orderstart.setText(requestBundle.getString("address"));
        fromAddress.setText(requestBundle.getString("address"));
        // GeoPoint takes microdegrees, so degrees are multiplied by 1E6 and truncated, e.g. 39.5
        // becomes 39500000. A missing extra reads as 0.0 and gives the point 0,0.
        startPoint = new GeoPoint((int) (requestBundle.getDouble("startLat") * 1E6),
                (int) (requestBundle.getDouble("startLon") * 1E6));
    }

    @Override
    public MKSearchListener initMapSearchListener() {
        return new MySearchListener();
    }

    private void initHandler() {
        getCarTypeHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // The response must carry a "list" array of objects with id and name.
                JSONObject resultJson = JSON.init(msg);
                carTypeItems = JSON.getArr(resultJson, "list");
                // Cleared first so a repeated load does not duplicate the buttons.
                carTypeView.removeAllViews();
                for (int i = 0; i < carTypeItems.length(); i++) {
                    RadioButton radio = new RadioButton(ReferencePriceActivity.this);
                    radio.setTextColor(Color.parseColor("#000000"));
                    radio.setText(JSON.getStr(carTypeItems, "[" + i + "].name"));
                    // Using the server id as the view id makes the change listener and
                    // getCheckedRadioButtonId yield the type id directly.
                    radio.setId(JSON.getInt(carTypeItems, "[" + i + "].id"));
                    carTypeView.addView(radio);
                }
                // Checking the first type fires the change listener, so carTypeId is set even if
                // the user never taps a button; this reads entry 0 and so expects at least one
                // type.
                carTypeView.check(JSON.getInt(carTypeItems, "[0].id"));
                carTypeShow.setText(JSON.getStr(carTypeItems, "[0].name"));
            }
        };
        priceHandler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                // Closes the dialog opened by the calculate button, which stays up through both
                // the route search and this price request.
                closeProgressDialog();
                JSONObject resultJson = JSON.init(msg);
                piceNum.setText(JSON.getStr(resultJson, "money")+"元");
            }
        };
    }

    private void getCarType() {
        GET(R.string.getCarTypeUrl, null, getCarTypeHandler);
    }
    private void getMoney(){
        Map moneyMap=Http.initParams();
        // Both values go out as text in Double and Integer form, e.g. a 0.5 km route is sent as
        // "0.5".
        moneyMap.put("distance",""+routeLong);
        moneyMap.put("carType",""+carTypeId);
        GET(R.string.getPrice,moneyMap,priceHandler);
    }
    class MySearchListener implements MKSearchListener {

        @Override
        public void onGetAddrResult(MKAddrInfo res, int iError) {
            // A null result means the address could not be resolved, and the previous point is
            // kept; the dialog closes in every branch.
            if (res == null) {
                alert("找不到地址");
            } else if ("aCTV_orderend".equals(nowAddressSearch)) {
                endPoint=res.geoPt;
            } else if ("aCTV_orderstart".equals(nowAddressSearch)) {
                startPoint=res.geoPt;
            }
            closeProgressDialog();
        }

        @Override
        public void onGetDrivingRouteResult(MKDrivingRouteResult res, int iError) {
            if (res != null) {
                // Takes the first route of the first plan and divides its distance by 1000. The US
                // format symbols keep a dot as separator so Double.valueOf can parse the text:
                // 12340 gives "12.34", and 500 gives ".50", read back as 0.5.
                routeLong = Double.valueOf(new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US)).format(res.getPlan(
                        0).getRoute(0).getDistance() / 1000.0));
                routeLongTextView.setText(String.valueOf(routeLong)+"公里");
                // The progress dialog stays open here; priceHandler closes it when the price
                // arrives.
                getMoney();
            } else {
                alert("计算错误");
                closeProgressDialog();
            }
        }

        @Override
        public void onGetPoiResult(MKPoiResult arg0, int arg1, int arg2) {
        }

        @Override
        public void onGetTransitRouteResult(MKTransitRouteResult arg0, int arg1) {
        }

        @Override
        public void onGetWalkingRouteResult(MKWalkingRouteResult arg0, int arg1) {
        }

        @Override
        public void onGetBusDetailResult(MKBusLineResult arg0, int arg1) {
        }

        @Override
        public void onGetSuggestionResult(MKSuggestionResult res, int arg1) {
            // No suggestion, or a failed search, comes as a null result: the list stays as it was.
            if (res == null) {
                return;
            }
            String[] addressArr = new String[res.getSuggestionNum()];
            for (int i = 0; i < res.getSuggestionNum(); i++) {
                // Each entry is the suggestion's city followed by its key; this text is what gets
                // geocoded when the entry is picked.
                addressArr[i] = res.getSuggestion(i).city + res.getSuggestion(i).key;
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    ReferencePriceActivity.this,
                    R.layout.autocomplete_new_style, addressArr);
            // Any focus value other than the end field, including none yet, sends the list to the
            // start field.
            if ("aCTV_orderend".equals(nowAddressSearch)) {
                aCTV_orderend.setAdapter(adapter);
            } else {
                aCTV_orderstart.setAdapter(adapter);
            }
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onGetPoiDetailSearchResult(int i, int i1) {

        }

        @Override
        public void onGetShareUrlResult(MKShareUrlResult mkShareUrlResult,
                                        int i, int i1) {
        }

    }
}
