/*
 * Abstract activity base that gives subclasses a Baidu map view, the map engine manager, search,
 * periodic location updates, one popup and one itemized marker overlay. onCreate reads the API key
 * into a static field and starts the manager, and initMap(viewId) then binds the MapView; most
 * helpers check those two and call alert() instead of acting when they are missing. Subclasses
 * supply behaviour by overriding factory hooks that the lazy init methods call and cache once they
 * return non-null. Location callbacks update the shared my* fields and centre the map on the first
 * fix.
 */
package com.bralarex.common;

import android.os.Bundle;
import android.view.View;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MKMapStatusChangeListener;
import com.baidu.mapapi.map.MKMapViewListener;
import com.baidu.mapapi.map.MKOLUpdateElement;
import com.baidu.mapapi.map.MKOfflineMap;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.PopupClickListener;
import com.baidu.mapapi.map.PopupOverlay;
import com.baidu.mapapi.search.MKPlanNode;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.bralarex.common.util.JSON;
import com.bralarex.e_freight_userr.R;

import java.util.ArrayList;

import org.json.JSONArray;

/**
 * 带有地图显示的 基类
 */
public abstract class BaiDuMapActivity<E extends BaiDuMapActivity> extends CommonActivity<E> {

	/**
	 * Static, so a key read by one activity is visible to every subclass instance; initBMapMan
	 * builds a manager only when it is non-null and non-empty.
	 */
	private static String mapKey = null;

	public static String pathOne = "/BaiduMapSDK/vmp/h/beijing_131.dat";
	public static String pathTwo = "/BaiduMapSdk/vmp/h/beijing_131.dat";

	/**
	 * Filled by MyLocationListener on each fix, in degrees as the location client returns them.
	 */
	public double myLatitude;// 我的经纬度
	public double myLongitude;
	public String myAddress;// 语义化结果
	public String myCity;
	public String myCityCode;
	/**
	 * Starts at the constant set in onCreate and is replaced on every fix; setMapController
	 * centres on it, so calling initMap before the first fix centres on the default.
	 */
	public GeoPoint myPoint;// 这里存的是我自己的位置，不用随你移动
	/**
	 * Set in onCreate and overwritten only on the first fix; nothing in this class updates it when
	 * the map is panned.
	 */
	public GeoPoint mapCenterPoint;// 地图中心点
	public MapView mMapView = null;// 地图mapView
	public BMapManager mBMapMan = null;

	private MKSearch mMKSearch = null; // 搜索服务

	private MKSearchListener mMKSearchListener = null;

	private LocationClient mLocationClient = null;// 定位服务

	private BDLocationListener myLocationListener = null;

	private boolean isFirstAdd = true;// 第一次addOverlay

	/**
	 * Public so a subclass can set it back to true to have the next fix recentre the map again.
	 */
	public boolean isFirstLocation = true;// 是否第一次定位

	/**
	 * Created by resetItemizedOverlay from initMyOverlay and reused while itemizedOverlayOnly is
	 * true.
	 */
	private ItemizedOverlay mOverlay = null;

	/**
	 * Created on the first popShow and kept; popClose only hides it.
	 */
	private PopupOverlay pop = null;

	private MKMapStatusChangeListener mkMapStatusChangeListener = null;

	private MKMapViewListener mkMapViewListener = null;

	/**
	 * 
	 * (初次启动地图时才有效 否则需要自己实现 mOverlay ) 默认 只实现一次 再次调用此方法不会覆盖 初次创建的 mOverlay
	 * 
	 */
	public boolean itemizedOverlayOnly = true;

	/**
	 * 
	 * 离线地图控制
	 * 
	 */
	public MKOfflineMap mMkOfflineMap;
	public ArrayList<MKOLUpdateElement> OffInfo; // 本地已有离线地图

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The key is read before initBMapMan because the manager is created only with a non-empty
		// key; the default points are in integer microdegrees, the same scale initGeoPoint
		// produces.
		super.onCreate(savedInstanceState);
		mapKey = getRes(R.string.baidu_api_key);
		initBMapMan();
		myPoint = new GeoPoint(39915000, 116404000);
		mapCenterPoint = new GeoPoint(39915000, 116404000);
	}

	/**
	 * 初始化 geoPoint
	 * 
	 * @param latitude 纬度
	 * @param longitude 经度
	 */
	public static GeoPoint initGeoPoint(double latitude, double longitude) {
		// GeoPoint takes microdegrees as ints, so 31.2304 degrees becomes 31230400; the cast
		// truncates toward zero and drops anything below one microdegree.
		return new GeoPoint((int) (1E6 * latitude), (int) (1E6 * longitude));
	}

	@Override
	protected void onDestroy() {
		// Only a view bound by initMap is destroyed; activities that never called it pass straight
		// through.
		if (mMapView != null) {
			mMapView.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// The manager is stopped only together with a bound view, and onResume uses the same
		// nesting, so stop and start calls stay paired.
		if (mMapView != null) {
			mMapView.onPause();
			if (mBMapMan != null) {
				mBMapMan.stop();
			}
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (mMapView != null) {
			mMapView.onResume();
			if (mBMapMan != null) {
				mBMapMan.start();
			}
		}
		super.onResume();
	}

	/**
	 * ***********************************************************************************************************************************
	 * Popup pop 显示气球
	 * *******************************************************
	 * ****************************************************************
	 **/

	private PopupOverlay initPOP() {
		// The click callback is empty, so taps on the popup have no effect here.
		return new PopupOverlay(mMapView, new PopupClickListener() {
			@Override
			public void onClickedPopup(int index) {

			}
		});
	}

	protected void popShow(View v, GeoPoint geo, int yOffset) {
		if (mMapView == null) {
			alert("请先调用initMap(viewId)方法实例化地图");
		} else {
			// Only one PopupOverlay exists per activity; each call reuses it for the new view and
			// point.
			pop = pop == null ? initPOP() : pop;
			pop.showPopup(v, geo, yOffset);
		}
	}

	protected void popClose() {
		if (pop != null) {
			pop.hidePop();
		}
	}

	/**
	 * ***********************************************************************************************************************************
	 * MyOverlay ItemizedOverlay 显示覆盖物
	 * *******************************************************
	 * **************************************************************
	 **/

	// keyX 纬度数据 key, keyY 经度数据 key
	protected void resetItemizedOverlay(JSONArray array, String keyX, String keyY) {
		// Path: pick or build the overlay, empty it, add one item per array element, then make it
		// the view's only overlay and refresh. With itemizedOverlayOnly false, initMyOverlay is
		// called again on every reset.
		if (mMapView == null) {
			alert("请先调用initMap(viewId)方法实例化地图");
		} else {
			mOverlay = mOverlay != null && itemizedOverlayOnly ? mOverlay : initMyOverlay(mMapView);
			if (mOverlay == null) {
				alert("请先覆写initMyOverlay方法");
			} else {
				// A null or empty array still clears the old markers, leaving an empty overlay on
				// the map.
				mOverlay.removeAll();
				if (array != null && array.length() > 0) {
					for (int i = 0; i < array.length(); i++) {
						// Each coordinate is read through a JSON path string, e.g. i 2 and keyX
						// "lat" give "[2].lat", then scaled to microdegrees the same way as
						// initGeoPoint.
						double x = JSON.getDouble(array, "[" + i + "]." + keyX);
						double y = JSON.getDouble(array, "[" + i + "]." + keyY);
						GeoPoint point = new GeoPoint((int) (1E6 * x), (int) (1E6 * y));
						final OverlayItem item = new OverlayItem(point, "覆盖物", "");
						mOverlay.addItem(item);
					}
				}
				// 更新图层时要先清楚地图图层 否则会残留
				mMapView.getOverlays().clear();
				mMapView.getOverlays().add(mOverlay);
				mMapView.refresh();
			}
		}
	}

	/**
	 * Removes overlays from the view but leaves mOverlay's items in place, so a later
	 * resetItemizedOverlay or removeOverlayItem still works on the cached overlay.
	 */
	protected void cleanOverlayItem() {
		if (mMapView != null) {
			mMapView.getOverlays().clear();
			mMapView.refresh();
		}
	}

	protected void removeOverlayItem(int position) {
		// Only a position below size() is acted on; the refresh redraws the map without the
		// removed item.
		if (mMapView != null && mOverlay != null && mOverlay.size() > position) {
			mOverlay.removeItem(mOverlay.getItem(position));
			mMapView.refresh();
		}
	}

	/**
	 * Default hook returns null, which makes resetItemizedOverlay alert instead of drawing;
	 * subclasses return their own overlay here.
	 */
	protected ItemizedOverlay initMyOverlay(MapView mMapView) {
		return null;
	}

	/**
	 * ***********************************************************************************************************************************
	 * BMapManager mapKey
	 * *********************************************************************
	 * ************************************************
	 **/

	protected void initBMapMan() {
		// The null check on mBMapMan keeps the first manager across repeated calls; the
		// application object is passed so the manager is not tied to this activity instance.
		if (mapKey != null && !"".equals(mapKey) && mBMapMan == null) {
			mBMapMan = new BMapManager(getApplication());
			mBMapMan.init(mapKey, null);
		}
	}

	/**
	 * ***********************************************************************************************************************************
	 * MKSearch 搜索方法
	 * *******************************************************************
	 * ***********************************************
	 **/
	public void initMKSearch() {
		// Every search entry point calls this first; without a manager it only alerts and
		// mMKSearch stays null, which is what those callers check before searching. The cached
		// search is re-initialised with the listener on each call.
		if (mBMapMan == null) {
			alert("请在 super.onCreate(savedInstanceState); 方法前给 mapKey 赋值");
		} else {
			mMKSearch = mMKSearch == null ? new MKSearch() : mMKSearch;
			mMKSearchListener = mMKSearchListener == null ? initMapSearchListener() : mMKSearchListener;
			if (mMKSearchListener == null) {
				alert("请先覆写initMapSearchListener方法");
			} else {
				mMKSearch.init(mBMapMan, mMKSearchListener);
			}
		}
	}

	// 坐标 转 = 地址
	protected void reverseGeocode(GeoPoint point) {
		initMKSearch();
		if (mMKSearch == null)
			return;
		mMKSearch.reverseGeocode(point);
	}

	// 地址 = 坐标
	public void geocode(String key, String cityCode) {
		initMKSearch();
		if (mMKSearch == null)
			return;
		mMKSearch.geocode(key, cityCode);
	}

	// 地址 联想
	public void suggestionSearch(String key, String cityCode) {
		initMKSearch();
		if (mMKSearch == null)
			return;
		mMKSearch.suggestionSearch(key, cityCode);
	}

	// 轨迹 drivingPolicy-驾车策略 startPoint-起点geo endPoint-终点geo.
	public void drivingSearch(int drivingPolicy, GeoPoint startPoint, GeoPoint endPoint) {
		initMKSearch();
		if (mMKSearch == null)
			return;
		// Only the pt of each plan node is set, so start and end are given purely as coordinates.
		MKPlanNode start = new MKPlanNode();
		start.pt = startPoint;
		MKPlanNode end = new MKPlanNode();
		end.pt = endPoint;
		// The policy is set on the shared MKSearch, so it stays in effect for later driving
		// searches too.
		mMKSearch.setDrivingPolicy(drivingPolicy);
		mMKSearch.drivingSearch(null, start, null, end);
	}

	protected MKSearchListener initMapSearchListener() {
		return null;
	}

	/**
	 * ***********************************************************************************************************************************
	 * 地图状态变动
	 * *****************************************************************
	 * *************************************************
	 **/

	protected void initMKMapStatusChangeListener() {
		// Requires initMap first; the hook is asked only while no listener is cached, and the
		// cached one is registered again on every call.
		if (mMapView == null) {
			alert("请先调用initMap(viewId)方法实例化地图");
		} else {
			mkMapStatusChangeListener = mkMapStatusChangeListener == null ? initMapStatusChangeListener()
					: mkMapStatusChangeListener;
			if (mkMapStatusChangeListener == null) {
				alert("请先覆写initMapStatusChangeListener（）方法实例化地图状态监控对象");
			} else {
				mMapView.regMapStatusChangeListener(mkMapStatusChangeListener);
			}
		}
	}

	protected MKMapStatusChangeListener initMapStatusChangeListener() {
		return null;
	}

	protected void initMKMapViewListener() {
		// Both the manager and the view are needed because registration passes the manager along
		// with the listener.
		if (mBMapMan == null) {
			alert("请在 super.onCreate(savedInstanceState); 方法前给 mapKey 赋值");
		} else if (mMapView == null) {
			alert("请先调用initMap(viewId)方法实例化地图");
		} else {
			mkMapViewListener = mkMapViewListener == null ? initMyMKMapViewListener() : mkMapViewListener;
			if (mkMapViewListener == null) {
				alert("请先覆写initMyMKMapViewListener方法实例化地图移动监听对象");
			} else {
				mMapView.regMapViewListener(mBMapMan, mkMapViewListener);
			}
		}
	}

	protected MKMapViewListener initMyMKMapViewListener() {
		return null;
	}

	/**
	 * ***********************************************************************************************************************************
	 * Map 地图状态管理
	 * ***********************************************************************
	 * *******************************************
	 **/
	protected void initMap(int viewId) {
		// findViewById must find a MapView in the current layout, so setContentView has to run
		// first; the controller is then set up through setMapController.
		mMapView = (MapView) findViewById(viewId);
		mMapView.setBuiltInZoomControls(true);
		setMapController(mMapView.getController());
	}

	/**
	 * Overriding this changes the starting centre and zoom for every initMap call.
	 */
	protected void setMapController(MapController mapController) {
		mapController.setCenter(myPoint);
		mapController.setZoom(12);
	}

	// 将地图移动到指定位置
	protected void moveToPoint(GeoPoint geo) {
		if (mMapView == null) {
			alert("请先调用initMap(viewId)方法实例化地图");
		} else {
			// animateTo pans smoothly to the point instead of jumping.
			mMapView.getController().animateTo(geo);
			mMapView.refresh();
		}
	}

	/**
	 * ***********************************************************************************************************************************
	 * LocationClient 定位方法
	 * ****************************************************************
	 * **********************************************
	 **/

	private void initLocation() {
		// The listener hook runs only when none is cached; the client is built once with that
		// listener and the options from initLocationOption, so overriding the options takes effect
		// only before the first start.
		myLocationListener = myLocationListener == null ? initLocationListener() : myLocationListener;
		if (myLocationListener == null) {
			alert("请覆写initLocationListener 方法实例化 实现了BDLocationListener接口的 对象");
		} else {
			if (mLocationClient == null) {
				mLocationClient = new LocationClient(getApplicationContext());
				mLocationClient.registerLocationListener(myLocationListener);
				mLocationClient.setLocOption(initLocationOption());
			}
		}
	}

	protected LocationClientOption initLocationOption() {
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开GPS
		option.setAddrType("all"); // 返回的定位结果包含地址信息
		option.setCoorType("bd09ll"); // 返回的定位结果是百度经纬度
		// 5 * 60 * 1000 = 300000 ms, one request every five minutes.
		option.setScanSpan(5 * 60 * 1000);// 设置发起定位请求的间隔时间需设置≥1000ms
		option.disableCache(true);// 禁止启用缓存定位
		return option;
	}

	protected void locationStart() {
		// Builds the client on first start only, so starting again after locationStop reuses the
		// same client and listener.
		if (mLocationClient == null) {
			initLocation();
		}
		mLocationClient.start(); // 开启定位SDK
	}

	protected void locationStop() {
		// Meant to pair with locationStart; it expects the client to exist already.
		mLocationClient.stop();
	}

	/**
	 * The default listener writes into this activity's fields; overriding it replaces that, so the
	 * my* fields and first-fix centring then depend on the subclass.
	 */
	public BDLocationListener initLocationListener() {
		return new MyLocationListener();
	}

	class MyLocationListener implements BDLocationListener {// 定位监听接口

		@Override
		public void onReceiveLocation(BDLocation location) {
			// Every fix refreshes the coordinates and myPoint, but only the first also sets
			// mapCenterPoint and animates the map; if no view is bound yet, that first fix is used
			// up without moving the map.
			if (location != null) {
				myLatitude = location.getLatitude();
				myLongitude = location.getLongitude();
				myAddress = location.getAddrStr();
				myPoint = new GeoPoint((int) (myLatitude * 1E6), (int) (myLongitude * 1E6));
				if (isFirstLocation) {
					mapCenterPoint = new GeoPoint((int) (myLatitude * 1E6), (int) (myLongitude * 1E6));
					if (mMapView != null) {
						mMapView.getController().animateTo(myPoint);
						mMapView.refresh();
					}
					isFirstLocation = false;
				}
			}
		}

		/**
		 * POI results are ignored.
		 */
		@Override
		public void onReceivePoi(BDLocation poiLocation) {

		}
	}

}
