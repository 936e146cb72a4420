/*
 * Drives the freight app's home screen: a map of driver markers, the user's location, a typed or
 * recorded pickup address for orders, a paged list of nearby drivers, offline-map prompts and
 * login state. The first location fix sets the start point and address, checks the city's offline
 * package and loads list page one. Each finished map drag is reverse-geocoded, and
 * MySearchListener replaces the address and start point that the order and price screens receive.
 * HTTPDO runs requests on worker threads and hands successful results to handlers that refill the
 * shared drivers array or append to xListItems.
 */
package com.bralarex.e_freight_userr;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.frontia.Frontia;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MKMapStatus;
import com.baidu.mapapi.map.MKMapStatusChangeListener;
import com.baidu.mapapi.map.MKMapViewListener;
import com.baidu.mapapi.map.MKOLUpdateElement;
import com.baidu.mapapi.map.MKOfflineMap;
import com.baidu.mapapi.map.MKOfflineMapListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapView;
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
import com.bralarex.common.XListView.XListView;
import com.bralarex.common.imgLoad.ImageDownloader;
import com.bralarex.common.util.FXJson;
import com.bralarex.common.util.Format;
import com.bralarex.common.util.Http;
import com.bralarex.common.util.JSON;
import com.bralarex.e_freight_user.ui.RecordButton;
import com.bralarex.e_freight_user_util.NetUtil;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 首页
 *
 */
public class MainActivity extends BaiDuMapActivity<MainActivity> implements
		View.OnClickListener, XListView.IXListViewListener {

	private ImageButton ibtn_user, ibtn_order, ibtn_integration, ibtn_share,
			ibtn_referenceprice, ibtn_complaint;
	private Button btn_locate;
	private RecordButton btn_inputvoice;
	private Button btn_voice, btn_more, btn_install;
	private Button btn_input, btn_next;
	private Double startLon = 0.0, startLat = 0.0;// 0: no start point yet, as the order screens read it

	private TextView name, code, type;
	private static EditText edt_address;
	/**
	 * Latest driver list from the server; MyOverlay.onTap reads entries by marker index, so it
	 * must stay in the order the markers were built from.
	 */
	private JSONArray drivers=JSON.initArr();

	/**
	 * True until the first location fix; while true the list tab stays locked and each fix still
	 * counts as the first.
	 */
	private boolean isFirstLocation = true;
	private View viewCache = null;
	private View popinfo = null;

	private Handler setDriversHandler, logoutHandler, sendPushMsgHandler,
			uploadHandler;
	private ImageButton ibtn_logout, ibtn_login, ibtn_aboutus;

	public static MainActivity me;

	private boolean isFirstSendPush = true;

	/**
	 * Guards list page one against duplicate requests: set by onRefresh when it sends, cleared
	 * when xHandler gets a page or HTTPDO reports a failed list request.
	 */
	private Boolean isrefresh = false;

	// xlistview相关
	private long currTime = 0;
	public List<FXJson> xListItems = new ArrayList<FXJson>();
	public XListView xListView;
	public BaseAdapter xListAdapter = null;
	public Handler xHandler;
	/**
	 * currentPage is the page last requested or reported by the server; isLastPage is 0 while more
	 * pages exist, and any other value ends load-more.
	 */
	public int currentPage = 1, isLastPage;
	private RadioGroup radioGroup;
	/**
	 * Transparent dialog shown while list page one loads, dismissed when a page arrives or the
	 * request fails.
	 */
	private Dialog dialog;
	private ImageDownloader imageDownloader;

	public DrawerLayout drawerLayout;
	private boolean isSDCardExist;
	private File SDPathDir;
	/**
	 * mDialog and mProgress are created by initDialog just before a download starts; the offline
	 * listener reads both when progress arrives.
	 */
	private Dialog mDialog;
	public ProgressBar mProgress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		// 判断SD卡是否存在
		isSDCardExist = Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
		if (isSDCardExist) {
			// 获取SD卡目录
			SDPathDir = Environment.getExternalStorageDirectory();
		}
		// Views come first because later steps, such as the location listener, write into
		// edt_address and the buttons.
		initView();
		initMap(R.id.bmapsMainView);
		// Offline setup needs the MapController, so it must follow initMap.
		initOffline(mMapView.getController());
		initHandler();
		locationStart();
		initMKMapStatusChangeListener();
		initMKMapViewListener();
		// Default point in microdegrees (degrees times 1E6, as GeoPoint takes them) for the locate
		// button; location fixes replace it.
		myPoint = new GeoPoint(39915000, 116404000);
		initPOPView();

		me = this;

		// The list handler and list must exist before the first fix, whose onRefresh sends a page
		// request delivered to xHandler.
		initXHandler();
		initXListView();

		radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						switch (checkedId) {
						case R.id.btn_map:
							findViewById(R.id.bmapsMainViewRelativeLayout)
									.setVisibility(View.VISIBLE);
							findViewById(R.id.xListViewRelativeLayout)
									.setVisibility(View.GONE);
							break;
						case R.id.btn_list:
							// The list query sends myLatitude and myLongitude, so the list tab
							// stays closed until the first fix has set them.
							if (isFirstLocation) {
								alert("定位失败，不能打开列表");
								break;
							}
							findViewById(R.id.bmapsMainViewRelativeLayout)
									.setVisibility(View.GONE);
							findViewById(R.id.xListViewRelativeLayout)
									.setVisibility(View.VISIBLE);
							// Redraws rows that may have been appended while the list was hidden.
							xListAdapter.notifyDataSetChanged();
							break;
						default:
							break;
						}
					}
				});

		imageDownloader = new ImageDownloader(this, BitmapFactory
				.decodeResource(getResources(), R.drawable.morentu));
	}

	@Override
	public void onStart() {
		super.onStart();
		// Login state is re-read on each start, so returning from LoginActivity swaps the login
		// and logout buttons; driver markers are reloaded each time too.
		if (!"1".equals(fromMemory("loginState"))) {
			ibtn_login.setVisibility(View.VISIBLE);
			ibtn_logout.setVisibility(View.GONE);
		} else {
			ibtn_logout.setVisibility(View.VISIBLE);
			ibtn_login.setVisibility(View.GONE);
		}// 判断登录状态
		getDrivers();
	}

	public void initView() {
		drawerLayout = (DrawerLayout) this
				.findViewById(R.id.bidir_sliding_layout);
		btn_install = (Button) findViewById(R.id.btn_install);
		btn_more = (Button) findViewById(R.id.btn_more);
		btn_locate = (Button) findViewById(R.id.btn_locate);
		edt_address = (EditText) findViewById(R.id.edt_address);
		btn_inputvoice = (RecordButton) findViewById(R.id.btn_inputvoice);
		btn_input = (Button) findViewById(R.id.btn_input);
		btn_next = (Button) findViewById(R.id.btn_next);
		btn_voice = (Button) findViewById(R.id.btn_voice);

		ibtn_referenceprice = (ImageButton) findViewById(R.id.ibtn_referenceprice);
		ibtn_complaint = (ImageButton) findViewById(R.id.ibtn_complaint);
		ibtn_logout = (ImageButton) findViewById(R.id.ibtn_logout);
		ibtn_login = (ImageButton) findViewById(R.id.ibtn_login);
		ibtn_login.setOnClickListener(this);
		ibtn_aboutus = (ImageButton) findViewById(R.id.ibtn_aboutus);

		ibtn_user = (ImageButton) findViewById(R.id.ibtn_user);
		ibtn_order = (ImageButton) findViewById(R.id.ibtn_order);
		ibtn_integration = (ImageButton) findViewById(R.id.ibtn_integration);
		ibtn_share = (ImageButton) findViewById(R.id.ibtn_share);
		// The record button starts hidden; btn_input switches to it.
		btn_inputvoice.setVisibility(View.GONE);
		btn_inputvoice
				.setOnFinishedRecordListener(new RecordButton.OnFinishedRecordListener() {
					@Override
					public void onFinishedRecord(File audioFile) {
						// A recording becomes an order only when logged in and once edt_address
						// holds text; the audio file goes as armUploadFile with carType 0 and the
						// current position.
						if (checkLogin()) {
							if (!edt_address.getText().toString().equals("")) {
								Map<String, Object> params = Http.initParams();
								params.put("customerId",
										fromMemory("loginName"));
								params.put("carType", 0);
								params.put("myLatitude", myLatitude + "");
								params.put("myLongitude", myLongitude + "");
								params.put("myAddress", myAddress);
								params.put("armUploadFile", audioFile);
								UPLOAD(R.string.uploadAudioFileOrder, params,
										uploadHandler);
							} else {
								alert("定位未成功不能下单，请稍等...");
							}
						}
					}
				});
		btn_voice.setVisibility(View.GONE);
		btn_install.setOnClickListener(this);
		btn_more.setOnClickListener(this);
		btn_locate.setOnClickListener(this);
		btn_input.setOnClickListener(this);
		btn_next.setOnClickListener(this);
		btn_voice.setOnClickListener(this);
		ibtn_referenceprice.setOnClickListener(this);
		ibtn_complaint.setOnClickListener(this);
		ibtn_logout.setOnClickListener(this);
		ibtn_aboutus.setOnClickListener(this);

		ibtn_user.setOnClickListener(this);
		ibtn_order.setOnClickListener(this);
		ibtn_integration.setOnClickListener(this);
		ibtn_share.setOnClickListener(this);
		findViewById(R.id.ibtn_price_list).setOnClickListener(this);
		dialog = new Dialog(this, R.style.Transparent);
	}

	// 监听返回键，退出程序
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Two back presses within 2000 ms finish the activity: a press at 10000 ms stores
		// currTime; the next at 11500 finishes, while one at 12500 toasts again and restarts the
		// window from 12500.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			long secTime = System.currentTimeMillis();
			if ((secTime - currTime) <= 2000) {
				finish();
			} else {
				Toast.makeText(getApplicationContext(), "再按一次退出",
						Toast.LENGTH_LONG).show();
				currTime = secTime;
			}
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_install:
			drawerLayout.openDrawer(Gravity.LEFT);
			break;

		case R.id.btn_more:
			drawerLayout.openDrawer(Gravity.RIGHT);
			break;

		case R.id.btn_locate:
			// Reloads driver markers and recenters on myPoint, the default point until a fix
			// replaces it.
			getDrivers();
			moveToPoint(myPoint);
			break;
		case R.id.btn_input:
			// btn_input swaps the typed address and next button for the voice controls; btn_voice
			// below swaps back.
			btn_input.setVisibility(View.GONE);
			edt_address.setVisibility(View.GONE);
			btn_inputvoice.setVisibility(View.VISIBLE);
			btn_voice.setVisibility(View.VISIBLE);
			btn_next.setVisibility(View.GONE);
			break;

		case R.id.btn_voice:
			btn_voice.setVisibility(View.GONE);
			btn_inputvoice.setVisibility(View.GONE);
			edt_address.setVisibility(View.VISIBLE);
			btn_input.setVisibility(View.VISIBLE);
			btn_next.setVisibility(View.VISIBLE);
			break;
		case R.id.btn_next:
			// Typed orders need login and a non-empty address; the start point and address go into
			// requestBundle before OrderActivity opens.
			if (checkLogin()) {
				if (!edt_address.getText().toString().equals("")) {
					// startLon and startLat are set by the first fix or by reverse geocoding; until
					// then they are 0, which the order screen reports as no pickup point.
					requestBundle.putDouble("startLon", startLon);
					requestBundle.putDouble("startLat", startLat);
					requestBundle.putString("address", edt_address.getText()
							.toString());
					pullInActivity(OrderActivity.class);
					overridePendingTransition(R.anim.push_up_in,
							R.anim.push_up_out);
				} else {
					alert("定位未成功不能下单，请稍等...");
				}
			}
			break;
		case R.id.ibtn_user:
			// Account, order and points screens require login; the price list and more screens
			// below do not.
			checkLoginToNextRightActivity(UserActivity.class);
			break;
		case R.id.ibtn_order:
			checkLoginToNextRightActivity(OrdersAllActivity.class);
			break;
		case R.id.ibtn_price_list:
			pullInActivity(PriceListActivity.class);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;
		case R.id.ibtn_integration:
			checkLoginToNextRightActivity(IntegrationActivity.class);
			break;
		case R.id.ibtn_share:
			pullInActivity(MoreActivity.class);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
			break;

		case R.id.ibtn_referenceprice:
			// The reference price screen gets the same start point and address as an order, but
			// without the login or empty-address checks, so it can receive coordinates of 0 before
			// any fix.
			requestBundle.putDouble("startLon", startLon);
			requestBundle.putDouble("startLat", startLat);
			requestBundle.putString("address", edt_address.getText().toString());
			pullInActivity(ReferencePriceActivity.class);
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			break;
		case R.id.ibtn_complaint:
			pullInActivity(ComplaintsActivity.class);
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			break;
		case R.id.ibtn_logout:
			// Only sends the request; local login state is cleared in logoutHandler.
			logOut();
			break;
		case R.id.ibtn_login:
			pullInActivity(LoginActivity.class);
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			break;
		case R.id.ibtn_aboutus:
			pullInActivity(AboutUsActivity.class);
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
			break;
		}
	}

	/***
	 * 检查是否登录
	 * 
	 * @return
	 */
	private boolean checkLogin() {
		// Only the stored string "1" counts as logged in; any other value, including none, alerts
		// and returns false.
		boolean result = true;
		if (!("1".equals(fromMemory("loginState")))) {
			alert("您还未登录，请先登录");
			result = false;
		}
		return result;
	}

	/**
	 * 判断是否登录 正式启动下一个activity
	 * 
	 * @param activity
	 */
	private <TO extends Activity> void checkLoginToNextLeftActivity(
			Class<TO> activity) {
		// Uses the push_right animations; checkLoginToNextRightActivity differs only by using
		// push_left.
		if (checkLogin()) {
			pullInActivity(activity);
			overridePendingTransition(R.anim.push_right_in,
					R.anim.push_right_out);
		}
	}

	/**
	 * 判断是否登录 正式启动下一个activity
	 * 
	 * @param activity
	 */
	private <TO extends Activity> void checkLoginToNextRightActivity(
			Class<TO> activity) {
		if (checkLogin()) {
			pullInActivity(activity);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
	}

	/**
	 * 退出系统
	 */
	private void logOut() {
		Map<String, Object> params = Http.initParams();
		params.put("loginName", fromMemory("loginName"));
		POST(R.string.logoutUrl, params, logoutHandler);
	}

	/**
	 * 初始化各种handler
	 */
	private void initHandler() {

		logoutHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Clearing loginState makes checkLogin fail and onStart show the login button
				// again.
				toMemory("loginState", "0");
				toMemory("code", "");
				Frontia.getPush().stop();
				ibtn_login.setVisibility(View.VISIBLE);
				ibtn_logout.setVisibility(View.GONE);
				alert("退出成功");
			}
		};

		setDriversHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The drivers array is replaced before markers are rebuilt from its latitudeValue
				// and longitudeValue fields, keeping marker indexes aligned with what
				// MyOverlay.onTap reads.
				drivers = JSON.getArr(JSON.init(msg), "list");
				resetItemizedOverlay(drivers, "latitudeValue", "longitudeValue");
			}
		};

		sendPushMsgHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				isFirstSendPush = false;
			}
		};

		uploadHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				Bundle b = msg.getData();
				// The boolean flag in the message data chooses between the success and failure
				// alert.
				if (b.getBoolean("flag")) {
					alert("下单成功");
				} else {
					alert("下单失败");
				}
			}
		};
	}

	/**
	 * Requests every driver with no parameters; setDriversHandler places the result on the map.
	 */
	public void getDrivers() {
		/**
		 * 取得所有司机的位置并设置在地图上
		 */

		GET(R.string.getallDriversUrl, null, setDriversHandler);
	}

	public void initOffline(MapController mMapController) {

		// scan refreshes the local package list, then OffInfo holds the update info that
		// getOffline searches for the current city.
		mMkOfflineMap = new MKOfflineMap();
		mMkOfflineMap.init(mMapController, new MKOfflineMapListener() {

			@Override
			public void onGetOfflineMapState(int type, int state) {
				switch (type) {
				case MKOfflineMap.TYPE_DOWNLOAD_UPDATE: {
					// Progress for the package named by state; at 100 percent the dialog from
					// initDialog closes.
					MKOLUpdateElement update = mMkOfflineMap.getUpdateInfo(
							state);
					if (update.ratio == 100) {
						mDialog.dismiss();
					}
					mProgress.setProgress(update.ratio);
					System.out.println(update.ratio);
				}
				}

			}
		});
		mMkOfflineMap.scan();
		OffInfo = mMkOfflineMap.getAllUpdateInfo();

	}

	public void getOffline(String myCity, String myCityCode) {

		String isWifi = "您处于wifi状态，是否下载离线地图";
		String isMobile = "您处于数据流量状态，下载可能产生额外的费用";

		// type 0 means no prompt, 1 offers a download, 2 offers an update.
		int type = 0;
		if (OffInfo != null) {
			// Each non-matching entry sets type 1 until the city matches; then the match decides
			// and the loop stops. Example: entries for cities 10 and 20 with myCityCode 20 give 1,
			// then 0 with a rescan and no dialog if that package has no update. An empty list
			// leaves type 0.
			for (int i = 0; i < OffInfo.size(); i++) {
				Log.v("gl", OffInfo.get(i).cityName);
				if (Integer.valueOf(myCityCode) == OffInfo.get(i).cityID) {

					MKOLUpdateElement e = mMkOfflineMap.getUpdateInfo(Integer
							.parseInt(myCityCode));
					if (e.update) {
						type = 2;
						isWifi = "您处于wifi状态，是否更新离线地图";
						isMobile = "您处于数据流量状态，更新可能产生额外的费用";
						break;
					} else {
						type = 0;
						mMkOfflineMap.scan();
						break;
					}
				} else {
					type = 1;
				}

			}
		} else {
			type = 1;
		}
		if (type == 1 || type == 2) {
			MapNetState(myCity, myCityCode, isWifi, isMobile);
		}

	}

	// 3.根据网络连接类型显示不同的dialog
	private void MapNetState(String myCity, String myCityCode, String isWifi,
			String isMobile) {
		// Dialogs appear only with a connection, and only for Wi-Fi or mobile types; the wording
		// differs by type.
		if (NetUtil.NetWorkStatus(this)) {
			// 判断是否是wifi
			if (NetUtil.getNetWorkInfo(this).getType() == ConnectivityManager.TYPE_WIFI) {
				// 提示wifi已连接是否下载
				showUpdateMapDialog(isWifi, myCity, myCityCode);
			} else if (NetUtil.getNetWorkInfo(this).getType() == ConnectivityManager.TYPE_MOBILE) {
				// 提示使用数据流量可能产生费用
				showUpdateMapDialog(isMobile, myCity, myCityCode);
			}
		}

	}

	// /4.下载进度条
	public void initDialog(final String myCityCode) {
		// Not cancelable, so the cancel button is the only way out; it pauses and then deletes the
		// city's package.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("离线包下载中");
		builder.setCancelable(false);
		View progressView = LayoutInflater.from(this).inflate(
				R.layout.softupdate_progress, null);
		mProgress = (ProgressBar) progressView
				.findViewById(R.id.update_progress);
		builder.setView(progressView);
		builder.setNegativeButton(R.string.soft_update_cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int which) {
						dialog.dismiss();
						mMkOfflineMap.pause(Integer.valueOf(myCityCode));
						mMkOfflineMap.remove(Integer.valueOf(myCityCode));
					}
				});

		mDialog = builder.create();
		mDialog.show();
	}

	public void showUpdateMapDialog(String isWifi, String myCity,
			final String myCityCode) {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle("百度地图离线包下载");
		builder.setMessage("检测到您当前处于" + myCity + "，" + isWifi);
		builder.setPositiveButton("下载", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// initDialog runs before start so progress updates find mDialog and mProgress;
				// remove comes first so the download replaces any existing package for the city.
				dialog.dismiss();
				initDialog(myCityCode);
				mMkOfflineMap.remove(Integer.valueOf(myCityCode));
				mMkOfflineMap.start(Integer.valueOf(myCityCode));
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		Dialog noticeDialog = builder.create();
		noticeDialog.show();

	}

	/**
	 * The base class obtains its listeners and overlay through these factory methods, each
	 * returning one of the inner classes below.
	 */
	@Override
	protected MKMapStatusChangeListener initMapStatusChangeListener() {
		return new MyMKMapStatusChangeListener();
	}

	@Override
	protected MKMapViewListener initMyMKMapViewListener() {
		return new MyMKMapViewListener();
	}

	@Override
	public MKSearchListener initMapSearchListener() {
		return new MySearchListener();
	}

	@Override
	public BDLocationListener initLocationListener() {
		return new MyMainLocationListener();
	}

	@Override
	protected ItemizedOverlay initMyOverlay(MapView mMapView) {
		return new MyOverlay(getResources().getDrawable(R.drawable.icon_marka),
				mMapView);
	}

	private void initPOPView() {
		// The popup view is inflated once and reused; onTap rewrites its three text fields for
		// each tapped driver.
		viewCache = getLayoutInflater().inflate(R.layout.drivers_item,
				null);
		popinfo = viewCache.findViewById(R.id.driverpopinfo);
		name = (TextView) viewCache.findViewById(R.id.drivername);
		code = (TextView) viewCache.findViewById(R.id.drivercode);
		type = (TextView) viewCache.findViewById(R.id.driverType);
	}

	public class MyOverlay extends ItemizedOverlay {

		public MyOverlay(Drawable defaultMarker, MapView mapView) {
			super(defaultMarker, mapView);
		}

		@Override
		public boolean onTap(int index) {
			// Everything from the first hyphen is removed, so "X-Y" shows as "X" followed by 师傅.
			String tempDriverName = JSON.getStr(
					JSON.getJson(drivers, "[" + index + "]"),
					"driverNameNotNull").replaceAll("-.*", "");
			name.setText(tempDriverName + "师傅");
			// The mask keeps two characters, hides the next three and keeps the rest: "AB12345"
			// becomes "AB***45"; a plate under six characters does not match and is shown
			// unchanged.
			String tempLicensePlateNumber = JSON
					.getStr(JSON.getJson(drivers, "[" + index + "]"),
							"licensePlateNumberNotNull");
			// 车牌号第3至5位以***遮挡
			code.setText(tempLicensePlateNumber.replaceAll(
					"^(.{2})(.{3})(.+)$", "$1***$3"));
			type.setText(JSON.getStr(JSON.getJson(drivers, "[" + index + "]"),
					"carTypeShow"));

			// The popup is anchored at the tapped marker's point; returning true ends handling of
			// the tap.
			popShow(popinfo, getItem(index).getPoint(), 90);
			return true;
		}

		@Override
		public boolean onTap(GeoPoint pt, MapView mMapView) {
			// A tap on the map itself closes any open driver popup.
			popClose();
			return false;
		}
	}

	class MyMainLocationListener implements BDLocationListener {

		@Override
		public void onReceiveLocation(BDLocation location) {
			// Every fix refreshes the user's position, address and myPoint; a null location is
			// ignored.
			if (location != null) {
				myLatitude = location.getLatitude();
				myLongitude = location.getLongitude();
				myAddress = location.getAddrStr();
				// Degrees become integer microdegrees, truncated: 31.2 gives 31200000.
				myPoint = new GeoPoint((int) (myLatitude * 1E6),
						(int) (myLongitude * 1E6));
				// First fix only: center the map, seed the start point and address, offer the
				// city's offline package and load list page one; clearing isFirstLocation also
				// unlocks the list tab.
				if (isFirstLocation) {
					mapCenterPoint = new GeoPoint((int) (myLatitude * 1E6),
							(int) (myLongitude * 1E6));
					moveToPoint(mapCenterPoint);
					startLat = myLatitude;
					startLon = myLongitude;
					edt_address.setText(myAddress);
					getOffline(location.getCity(), location.getCityCode());
					isFirstLocation = false;
					onRefresh();
				}
			}
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {
		}
	}

	/**
	 * 反向地理编码结果：更新起点地址与坐标
	 */
	public class MySearchListener implements MKSearchListener {

		@Override
		public void onGetAddrResult(MKAddrInfo result, int iError) {
			// A failed search comes as a null result: the address and start point stay as they were.
			if (result == null) {
				return;
			}
			edt_address.setText(result.strAddr);
			// Microdegrees back to degrees: 31200000 gives 31.2.
			startLon = result.geoPt.getLongitudeE6() / 1E6;
			startLat = result.geoPt.getLatitudeE6() / 1E6;
		}

		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult result,
				int iError) {
		}

		@Override
		public void onGetPoiResult(MKPoiResult result, int type, int iError) {
		}

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult result,
				int iError) {
		}

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult result,
				int iError) {
		}

		@Override
		public void onGetBusDetailResult(MKBusLineResult result, int iError) {
		}

		@Override
		public void onGetSuggestionResult(MKSuggestionResult result, int iError) {
		}

		@Override
		public void onGetPoiDetailSearchResult(int type, int iError) {
		}

		@Override
		public void onGetShareUrlResult(MKShareUrlResult result, int type,
				int error) {

		}

	}

	class MyMKMapStatusChangeListener implements MKMapStatusChangeListener {

		@Override
		public void onMapStatusChange(MKMapStatus mapStatus) {
			// Tracks the target center while the map moves, so onMapMoveFinish reverse-geocodes
			// where the map stopped.
			mapCenterPoint = mapStatus.targetGeo;
		}

	}

	class MyMKMapViewListener implements MKMapViewListener {

		// 地图移动完成后地图中心点
		@Override
		public void onMapMoveFinish() {
			// Each finished move turns the center into an address; onGetAddrResult then replaces
			// the pickup address and start point.
			reverseGeocode(mapCenterPoint);
		}

		@Override
		public void onClickMapPoi(MapPoi mapPoi) {
		}

		@Override
		public void onGetCurrentMap(Bitmap bitmap) {
		}

		@Override
		public void onMapAnimationFinish() {
		}

		@Override
		public void onMapLoadFinish() {
		}

	}

	private void initXListView() {
		xListView = (XListView) findViewById(R.id.xListView);
		xListAdapter = new DriversAdapter();
		xListView.setAdapter(xListAdapter);
		xListView.setXListViewListener(this);
		// Pull-up loading calls onLoadMore; pull-down calls onRefresh.
		xListView.setPullLoadEnable(true);
	}

	private void initXHandler() {

		xHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// Any arriving page ends the refresh guard.
				isrefresh = false;
				JSONObject resultJson = JSON.init(msg);
				currentPage = JSON.getInt(resultJson, "currentPage");
				// The last-page flag comes from the "ifLastPate" key; 0 lets onLoadMore ask for
				// the next page.
				isLastPage = JSON.getInt(resultJson, "ifLastPate");
				// Pages are appended, so onRefresh must clear the list before asking for page one.
				xListItems.addAll(new FXJson(resultJson.toString()).getFXList("list"));
				if (xListItems != null) {
					xListAdapter.notifyDataSetChanged();
					onLoad();
					dialog.dismiss();
				}
			}
		};
	}

	public void onLoad() {
		// Stops both pull indicators and stamps the header with the current minute.
		xListView.stopRefresh();
		xListView.stopLoadMore();
		xListView.setRefreshTime(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
	}


	@Override
	public void onRefresh() {
		// The list is cleared and the page reset on every call, but a request goes out only when
		// none for page one is pending; that pending reply then fills the list.
		dialog.show();
		xListItems.clear();
		currentPage = 1;
		if (!isrefresh) {
			isrefresh = true;
			reloadPage();
		}
	}

	@Override
	public void onLoadMore() {
		// With isLastPage 0 and currentPage 2, page 3 is requested and appended by xHandler;
		// otherwise the indicators stop and the user is told there is no more.
		if (isLastPage == 0) {
			currentPage = currentPage + 1;
			reloadPage();
		} else {
			onLoad();
			alert("没有更多!");
		}
	}


	public void reloadPage() {
		// Each page is requested with the user's current coordinates from the latest location fix.
		Map<String, Object> params = Http.initParams();
		params.put("currentPage", currentPage);
		params.put("latitudeMe", myLatitude);
		params.put("longitudeMe", myLongitude);
		POST(R.string.getPageDriversUrl, params,
				xHandler);
	}


	/**
	 * 重写HTTPDO
	 * 
	 * @param key
	 * @param params
	 * @param timeout
	 * @param success
	 * @param isPost
	 * @param isOutputError
	 */
	@SuppressWarnings({ "unchecked" })
	@Override
	protected void HTTPDO(final int key, final Map params, final int timeout,
			final Handler success, final boolean isPost,final boolean isOutputError) {

		// Network work runs off the UI thread; successHandler gets the result only when its flag
		// field is 1, as a JSON string under "result" in the Bundle.
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject result = null;
				if (isPost) {
					result = Http.POST(getUrl(key), timeout, params);
				} else {
					result = Http.GET(getUrl(key), timeout, params);
				}
				// The progress dialog closes before either outcome is handled.
				closeProgressDialog();
				if (JSON.getInt(result, "flag") == 1) {
					Bundle b = new Bundle();
					b.putString("result", result.toString());
					successHandler(success, b);
				} else {
					// A failed page ends the refresh as an arriving page does, so later refreshes send.
					if (success == xHandler) {
						runOnUiThread(new Runnable() {
							public void run() {
								isrefresh = false;
								onLoad();
								dialog.dismiss();
							}
						});
					}
					// On failure the server's msg text is shown.
					alert(JSON.getStr(result, "msg"));
				}
			}
		}).start();
	}

	/**
	 * Rows come from xListItems in order, and item ids are positions.
	 */
	class DriversAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return xListItems.size();
		}

		@Override
		public Object getItem(int position) {
			return xListItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final FXJson itemData = (FXJson) getItem(position);
			// Recycled rows are reused; every text field and the photo are rewritten below, so no
			// values from an earlier row remain.
			if (convertView == null) {
				convertView = LayoutInflater.from(MainActivity.this).inflate(
						R.layout.driver_info_list_item, null);
			}
			/* 取出集合里的给文本控制赋值 */
			String tempDriverName = itemData.getStr("driverNameNotNull")
					.replaceAll("-.*", "");
			String tempLicensePlateNumber = itemData
					.getStr("licensePlateNumberNotNull");
			for (int i = 0; i < xListItems.size(); i++) {
				System.out.print(xListItems.get(i).toString());
			}
			((TextView) convertView.findViewById(R.id.name))
					.setText(tempDriverName + "师傅");
			((TextView) convertView.findViewById(R.id.num))
					.setText(tempLicensePlateNumber.replaceAll(
							"^(.{2})(.{3})(.+)$", "$1***$3"));
			((TextView) convertView.findViewById(R.id.distance))
					.setText(Format.distance(itemData.getDouble("distance")));
			((TextView) convertView.findViewById(R.id.carType))
					.setText(itemData.getStr("carTypeShow"));
			((TextView) convertView.findViewById(R.id.personCardNum))
					.setText(Format.cardNum(itemData.getStr("drivingCardNotNull")));
			// The photo URL asks for photoType 7 for this driver's id; the downloader fills the
			// row's ImageView.
			imageDownloader.download(getUrl(R.string.getDownloadPhotoUrl)
					+ "?driverPhoto.photoType=7&driverPhoto.driverId="
					+ itemData.getStr("driverIdNotNull"),
					(ImageView) convertView.findViewById(R.id.driverPhoto));
			return convertView;
		}
	}
}
