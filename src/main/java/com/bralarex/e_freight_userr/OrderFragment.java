/*
 * Runs the order entry screen as a chain of asynchronous map searches whose results come back
 * through MySearchListener. Typing in either address field asks MKSearch for suggestions, picking
 * one geocodes it, and the coordinates land in endLat/endLon or in OrderActivity.me's start
 * fields. The next button turns both points into a driving search, and the driving result triggers
 * setData, which hands all order values as strings to NextOrderFragment. The shared field
 * nowAddressSearch tells each callback which address field it belongs to, so results follow
 * whichever field last gained focus.
 */
package com.bralarex.e_freight_userr;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.baidu.mapapi.search.MKPlanNode;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.bralarex.common.util.JSON;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.json.JSONArray;

/**
 * Order entry screen: the user picks a car type and start and end addresses, each address is
 * geocoded, and the driving distance is computed before handing over to NextOrderFragment.
 */
public class OrderFragment extends Fragment {

    private View view;
    private MKSearch mMkSearch;

    private RadioGroup carTypeView;
    private Integer carTypeId = 0;
    /**
     * Holds the tag "aCTV_orderstart" or "aCTV_orderend" for the field that last gained focus;
     * null until then, and the callbacks treat null as the start field.
     */
    private String nowAddressSearch;
    /**
     * Points in microdegrees, built by the next button just before a driving search.
     */
    private GeoPoint startPoint;
    private GeoPoint endPoint;
    private AutoCompleteTextView aCTV_orderstart;
    private AutoCompleteTextView aCTV_orderend;
    private String orderTime;
    private Button btn_next;
    private String startAddress;
    private String endAddress;
    /**
     * End coordinates in degrees, filled only by onGetAddrResult; the next button refuses to
     * search while either is null or zero.
     */
    private Double endLat;
    private Double endLon;
    /**
     * Route length in the same unit as the displayed distance, rounded to two decimals by
     * onGetDrivingRouteResult.
     */
    private Double routeLong;

    /**
     * carTypeItems must be set and non-empty before this fragment's view is created, because
     * initOrderInfo reads it and checks its first entry.
     */
    public static JSONArray carTypeItems, dateArr;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // initView must come first because every later step uses the views it looks up. initData
        // then fills the start field before initListener attaches its text watcher, so that
        // initial text fires no suggestion search. initSearch must run before any listener can
        // call mMkSearch.
        view = inflater.inflate(R.layout.activity_order_fragment, container, false);
        initView();
        initOrderInfo();
        initSearch();
        initData();
        initListener();
        // The return button lives in the activity's layout, not this fragment's, so it is looked
        // up through getActivity and closes the whole activity.
        getActivity().findViewById(R.id.btnReturn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().finish();

            }
        });
        return view;
    }

    /**
     * Called only from onGetDrivingRouteResult once routeLong is set. Numbers are stored as
     * strings via + "", so a null coordinate is passed as the text "null".
     */
    private void setData(String dis) {

        startAddress = aCTV_orderstart.getText().toString();

        FragmentManager fm = getFragmentManager();
        FragmentTransaction tran = fm.beginTransaction();
        Bundle b = new Bundle();
        Fragment f = new NextOrderFragment();

        b.putString("carType", carTypeId + "");
        b.putString("fromLocation", startAddress);
        b.putString("toLocation", endAddress);
        b.putString("arrangeDate", orderTime);
        b.putString("startLatitude", OrderActivity.me.startLat + "");
        b.putString("startLongitude", OrderActivity.me.startLon + "");
        b.putString("endLatitude", endLat + "");
        b.putString("endLongitude", endLon + "");
        b.putString("routedis", routeLong + "");
        f.setArguments(b);
        // Replaces whatever is in the activity's linearLayout container, and the back stack entry
        // lets the back key return to this form.
        tran.replace(R.id.linearLayout, f);
        tran.addToBackStack(null);
        tran.commit();
    }

    private void initOrderInfo() {
        carTypeView.removeAllViews();
        for (int i = 0; i < carTypeItems.length(); i++) {
            RadioButton radio = new RadioButton(getActivity());
            radio.setTextSize(14);
            radio.setTextColor(Color.parseColor("#000000"));
            radio.setText(JSON.getStr(carTypeItems, "[" + i + "].name"));
            // The radio button id is the car type id itself, so the group's checked id and
            // carTypeId are the same number; two car types sharing an id would clash.
            radio.setId(JSON.getInt(carTypeItems, "[" + i + "].id"));
            carTypeView.addView(radio);
        }
        // Preselects the first car type; the listener is attached later, so carTypeId is set here.
        carTypeId = JSON.getInt(carTypeItems, "[0].id");
        carTypeView.check(carTypeId);
    }

    private void initView() {

        carTypeView = (RadioGroup) view.findViewById(R.id.car_type_radio);
        aCTV_orderstart = (AutoCompleteTextView) view.findViewById(R.id.aCTV_orderstart);
        aCTV_orderend = (AutoCompleteTextView) view.findViewById(R.id.aCTV_orderend);
        btn_next = (Button) view.findViewById(R.id.btn_next);
    }

    private void initListener() {

        btn_next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Zero is treated like null here, as if no address had been geocoded yet.
                if (OrderActivity.me.startLat != null && OrderActivity.me.startLon != null && OrderActivity.me.startLat != 0 && OrderActivity.me.startLon != 0) {
                    if (endLat != null && endLon != null && endLat != 0 && endLon != 0) {
                        if (aCTV_orderstart.getText().equals(startAddress)) {
                            initData();
                        } else {
                            if (startAddress.equals(nowAddressSearch)) {
                                aCTV_orderstart.setText(startAddress);
                            }
                        }
                        OrderActivity.me.showProgressDialog("正在计算里程...");
                        // Degrees become integer microdegrees, truncated by the cast: 39.915 gives
                        // 39915000. The progress dialog stays open until onGetDrivingRouteResult
                        // closes it.
                        startPoint = new GeoPoint((int) (OrderActivity.me.startLat * 1E6), (int) (OrderActivity.me.startLon * 1E6));
                        endPoint = new GeoPoint((int) (endLat * 1E6), (int) (endLon * 1E6));
                        // Policy 0 is passed through unchanged to setDrivingPolicy; the result
                        // arrives asynchronously in onGetDrivingRouteResult.
                        drivingSearch(0, startPoint, endPoint);
                    } else {
                        OrderActivity.me.alert("找不到送达地点");
                    }
                } else {
                    OrderActivity.me.alert("找不到取货地点");
                }
            }
        });
        carTypeView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // i is the checked button's id, which initOrderInfo set to the car type id.
                carTypeId = i;
            }
        });

        aCTV_orderstart.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Every edit, including setText calls made by this class, starts a suggestion
                // search in the fixed city; the results are routed by nowAddressSearch, not by
                // which field changed.
                suggestionSearch(aCTV_orderstart.getText().toString(), "北京");
            }
        });
        aCTV_orderstart.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    nowAddressSearch = "aCTV_orderstart";
                }
            }
        });
        aCTV_orderstart.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                OrderActivity.me.showProgressDialog("解析中");
                // The tapped row's text is the city plus keyword built in onGetSuggestionResult,
                // and that whole string is geocoded.
                startAddress = ((TextView) view).getText().toString();
                geocode(startAddress, "北京");
            }
        });

        aCTV_orderend.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                suggestionSearch(aCTV_orderend.getText().toString(), "北京");

            }
        });

        aCTV_orderend.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (b) {
                    nowAddressSearch = "aCTV_orderend";
                }
            }
        });
        aCTV_orderend.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                OrderActivity.me.showProgressDialog("解析中");
                endAddress = ((TextView) view).getText().toString();
                geocode(endAddress, "北京");
            }
        });

    }

    public void initSearch() {
        mMkSearch = new MKSearch();
        // The listener is an inner class, so its callbacks write straight into this fragment's
        // fields.
        mMkSearch.init(OrderActivity.me.mBMapMan, new MySearchListener());
    }

    /**
     * 驾车搜索
     */
    public void drivingSearch(int type, GeoPoint startPoint, GeoPoint endPoint) {


        MKPlanNode start = new MKPlanNode();
        start.pt = startPoint;
        MKPlanNode end = new MKPlanNode();
        end.pt = endPoint;
        mMkSearch.setDrivingPolicy(type);
        // City arguments are null; only the points locate start and end.
        mMkSearch.drivingSearch(null, start, null, end);
    }

    /**
     * 地理编码检索
     */
    public void geocode(String key, String city) {
        mMkSearch.geocode(key, city);
    }

    /**
     * 在线建议查询
     */
    public void suggestionSearch(String key, String city) {
        mMkSearch.suggestionSearch(key, city);
    }

    private void initData() {
        // The starting address comes from the activity's request bundle under the key "address".
        startAddress = OrderActivity.me.requestBundle.getString("address");
        aCTV_orderstart.setText(startAddress);
    }

    class MySearchListener implements MKSearchListener {
        @Override
        public void onGetPoiResult(MKPoiResult mkPoiResult, int i, int i2) {
        }

        @Override
        public void onGetTransitRouteResult(MKTransitRouteResult mkTransitRouteResult, int i) {
        }

        @Override
        public void onGetDrivingRouteResult(MKDrivingRouteResult mkDrivingRouteResult, int i) {
            if (mkDrivingRouteResult != null) {
                OrderActivity.me.closeProgressDialog();
                DecimalFormat df = new DecimalFormat("#.00", new DecimalFormatSymbols(Locale.US));
                // Reads the first route of the first plan only. The value is divided by 1000, so
                // 15678 becomes 15.678, which "#.00" formats as "15.68". Locale.US forces a dot
                // separator so Double.valueOf can parse the text back.
                double distance = mkDrivingRouteResult.getPlan(0).getRoute(0).getDistance();
                distance = distance / 1000;
                routeLong = Double.valueOf(df.format(distance));
                // The progress dialog is closed before the fragment switch.
                setData(routeLong + "");
            } else {
                OrderActivity.me.alert("计算错误");
                OrderActivity.me.closeProgressDialog();
            }
        }

        @Override
        public void onGetWalkingRouteResult(MKWalkingRouteResult mkWalkingRouteResult, int i) {
        }

        @Override
        public void onGetBusDetailResult(MKBusLineResult mkBusLineResult, int i) {
        }

        @Override
        public void onGetSuggestionResult(MKSuggestionResult mkSuggestionResult, int i) {
            // No suggestion, or a failed search, comes as a null result: the list stays as it was.
            if (mkSuggestionResult == null) {
                return;
            }
            String[] strs = new String[mkSuggestionResult.getSuggestionNum()];
            for (int j = 0; j < mkSuggestionResult.getSuggestionNum(); j++) {
                // Each suggestion shown is its city and keyword joined with no separator.
                strs[j] = mkSuggestionResult.getSuggestion(j).city + mkSuggestionResult.getSuggestion(j).key;
            }
            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.autocomplete_new_style, strs);
            // A null or unknown tag falls to the else branch, so the start field gets the list.
            if ("aCTV_orderend".equals(nowAddressSearch)) {
                aCTV_orderend.setAdapter(arrayAdapter);
            } else {
                aCTV_orderstart.setAdapter(arrayAdapter);
            }
            arrayAdapter.notifyDataSetChanged();
        }

        @Override
        public void onGetPoiDetailSearchResult(int i, int i2) {
        }

        @Override
        public void onGetShareUrlResult(MKShareUrlResult mkShareUrlResult, int i, int i2) {
        }

        @Override
        public void onGetAddrResult(MKAddrInfo mkAddrInfo, int i) {
            if (mkAddrInfo != null) {
                double lon, lat;
                // The tag decides where coordinates go: the end field fills endLat/endLon,
                // anything else fills the activity's start coordinates. Microdegrees are divided
                // back, so 116404000 becomes 116.404.
                if ("aCTV_orderend".equals(nowAddressSearch)) {
                    lon = mkAddrInfo.geoPt.getLongitudeE6();
                    lat = mkAddrInfo.geoPt.getLatitudeE6();

                    endLon = lon / 1E6;
                    endLat = lat / 1E6;
                } else {
                    lon = mkAddrInfo.geoPt.getLongitudeE6();
                    lat = mkAddrInfo.geoPt.getLatitudeE6();

                    OrderActivity.me.startLon = lon / 1E6;
                    OrderActivity.me.startLat = lat / 1E6;

                }
            } else {
                OrderActivity.me.alert("找不到地址");
            }
            // Runs on both success and failure, closing the dialog opened by the item click.
            OrderActivity.me.closeProgressDialog();

        }
    }
}
