/*
 * Shows the signed-in customer's orders under five tabs chosen by dataType. Tabs 0, 3 and 4 fill a
 * paged pull-to-refresh list, while tabs 1 and 2 hide the list and place one map marker per order.
 * List pages come from reloadPage, and xHandler writes back the paging cursor (currentPage,
 * orderId, orderstatusValue) from each response, so resetAdapter must clear that cursor before a
 * fresh first page. Marker taps and row buttons record the chosen item's index in
 * mapPointClientNum, which the confirm dialogs, the request methods and their handlers then read.
 */
package com.bralarex.e_freight_userr;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.bralarex.common.BaiDuMapActivity;
import com.bralarex.common.XListView.XListView;
import com.bralarex.common.util.FXJson;
import com.bralarex.common.util.Http;
import com.bralarex.common.util.JSON;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Serves as its own pull-to-refresh listener for the list, click listener for the back button and
 * change listener for the tab group.
 */
public class OrdersAllActivity extends BaiDuMapActivity<OrdersAllActivity> implements XListView.IXListViewListener,
		View.OnClickListener, RadioGroup.OnCheckedChangeListener {

	private RadioGroup titleRadioGroup;// 主界面tab按钮
	private Button backButton;

	public XListView xListView;
	/**
	 * Shared by both adapters and by the map overlay, so list positions and marker indexes both
	 * index into this one list.
	 */
	public List<FXJson> xListItems = new ArrayList<FXJson>();
	public BaseAdapter xListAdapter = null;
	public Handler xHandler;
	/**
	 * Sent as orderDate; the empty string from resetAdapter marks a first-page request, and each
	 * list response replaces it.
	 */
	public String currentPage = "";
	/**
	 * Read from the response key ifLastPate; 0 lets onLoadMore fetch another page, and any other
	 * value stops it.
	 */
	public int isLastPage;
	private RelativeLayout xListRelativeLayout;
	private RelativeLayout baiduMapRelativeLayout;
	/**
	 * Cursor field sent as orderid; -1 marks a first-page request and is restored by resetAdapter.
	 */
	private int orderId = -1;

	public Handler itemizedOverlayHandler;

	public int dataType = 0;// 列表显示数据逻辑,0:最新订单列表,1:客户确认中订单地图展示,2:在途中订单地图展示,3:已完成订单列表
	public int orderstatusValue = 1;// 翻页参数
	/**
	 * Indexed by dataType, so its five entries line up with tabs 0 to 4; for example, tab 2 sends
	 * OrderOrderStatusOnWay as orderStatus.
	 */
	public String[] dataTypeArr = { "OrderOrderStatusNestestNew", "OrderOrderStatusBeforeOnCar",
			"OrderOrderStatusOnWay", "OrderOrderStatusOverNew", "OrderOrderStatusHistory" };// 后台判断数据逻辑 后台枚举类

	private Dialog dialog;
	public RatingBar toCarRatBar;

	public TextView toCarName;
	public TextView toCarCode;
	public TextView onWayCode;
	public TextView onWayName;
	public TextView toCarNum;

	public View toCarViewCache;
	public View onWayViewCache;

	public LinearLayout toCarPopInfo;
	public LinearLayout onWayPopInfo;

	private AlertDialog.Builder builder;

	private AlertDialog.Builder builderRemove;

	public Handler orderToCarHandler;

	public Handler orderRemoveHandler;

	/**
	 * Index into xListItems of the order last chosen, set by a marker tap or a row's cancel or
	 * load button and read later by the dialogs, orderToCar, orderRemove and their handlers.
	 */
	public int mapPointClientNum;

	/**
	 * True from a pull-to-refresh until xHandler handles a response, so further pulls meanwhile
	 * don't clear the list or send a second request.
	 */
	private Boolean isrefresh = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		itemizedOverlayOnly = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_orders_all);

		initMap(R.id.baiduMapView);

		// Must run before checkRadio and resetView below, which use titleRadioGroup, both layouts
		// and xListView.
		initView();
		initHandler();
		initXListView();

		// Must be 0 to 4, since it indexes tagArr in checkRadio and dataTypeArr in every request.
		dataType = requestBundle.getInt("dataType");
		checkRadio();
		// Attached after the first check, so opening the screen loads its tab once (below).
		titleRadioGroup.setOnCheckedChangeListener(this);
		resetView();

		initToCarOK();
		initPopShowView();
	}

	/**
	 * Buttons are in the same order as dataTypeArr and the cases in onCheckedChanged; for example,
	 * dataType 3 checks btn_completeorder.
	 */
	private void checkRadio() {
		int tagArr[] = { R.id.btn_newsorder, R.id.btn_determineorder, R.id.btn_routeorder, R.id.btn_completeorder,
				R.id.btn_historyorder };
		titleRadioGroup.check(tagArr[dataType]);
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// The completed list is refetched from the first page on every restart, so it shows current
		// data after returning from the rating or complaint screens.
		if (dataType == 3) {
			resetAdapter();
			reloadPage();
		}
	}

	/**
	 * Shows the list in place of the map, then clears the cursor and items and requests the first
	 * page for the current dataType.
	 */
	private void resetXList() {
		xListRelativeLayout.setVisibility(View.VISIBLE);
		baiduMapRelativeLayout.setVisibility(View.GONE);
		resetAdapter();
		reloadPage();
	}

	private void initView() {
		titleRadioGroup = (RadioGroup) findViewById(R.id.radiogroup);

		backButton = (Button) findViewById(R.id.btn_OrdersReturn);
		backButton.setOnClickListener(this);

		xListRelativeLayout = (RelativeLayout) findViewById(R.id.xListRelativeLayout);
		baiduMapRelativeLayout = (RelativeLayout) findViewById(R.id.baiduMapRelativeLayout);

		dialog = new Dialog(this, R.style.Transparent);
	}

	private void initXListView() {
		xListView = (XListView) findViewById(R.id.xListView);
		xListView.setXListViewListener(this);
		xListView.setPullLoadEnable(true);
	}

	/**
	 * Restores the first-page cursor ("", 1, -1) and drops loaded items, so the next reloadPage
	 * starts over; tabs 0 and 3 also get a fresh adapter.
	 */
	private void resetAdapter() {
		currentPage = "";
		orderstatusValue = 1;
		orderId = -1;
		xListItems.clear();
		// History keeps whatever adapter was set before; with none yet, it takes the completed one.
		switch (dataType) {
		case 0:
			xListAdapter = new NewestOrderAdapter();
			break;
		case 3:
			xListAdapter = new CompleteOrderAdapter();
			break;
		case 4:
			if (xListAdapter == null)
				xListAdapter = new CompleteOrderAdapter();
			break;
		}
		// Set again even when the adapter is unchanged, so the list redraws from the now empty
		// xListItems.
		xListView.setAdapter(xListAdapter);
	}

	/**
	 * Ends both the refresh and the load-more indicators and stamps the refresh time in yyyy-MM-dd
	 * HH:mm form.
	 */
	public void onLoad() {
		xListView.stopRefresh();
		xListView.stopLoadMore();
		xListView.setRefreshTime(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
	}

	/**
	 * While a refresh is outstanding, another pull only shows the dialog; the reset and request
	 * run again only after xHandler clears isrefresh.
	 */
	@Override
	public void onRefresh() {
		dialog.show();
		if (!isrefresh) {
			isrefresh = true;
			resetAdapter();
			reloadPage();
		}

	}

	/**
	 * Fetches the next page only when the last response reported more (isLastPage 0); otherwise it
	 * alerts and stops the indicators here, since no response will arrive to stop them.
	 */
	@Override
	public void onLoadMore() {
		if (isLastPage == 0) {
			reloadPage();
		} else {
			alert("没有更新!");
			onLoad();
		}
	}

	private void initHandler() {

		// Handles every list page, first or later: stores the cursor the server returned for the
		// next request, appends the items, then closes the indicators and the dialog.
		xHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Cleared on any page response, including load-more ones.
				isrefresh = false;
				JSONObject resultJson = JSON.init(msg);
				currentPage = JSON.getStr(resultJson, "currentPage");
				isLastPage = JSON.getInt(resultJson, "ifLastPate");
				orderId = JSON.getInt(resultJson, "orderid");
				orderstatusValue = JSON.getInt(resultJson, "orderstatusValue");
				System.out.println(resultJson.toString());

				// Appended, so pages accumulate; only resetAdapter empties the list before a first
				// page.
				xListItems.addAll(new FXJson(resultJson.toString()).getFXList("list"));
				xListAdapter.notifyDataSetChanged();
				onLoad();
				dialog.dismiss();
			}
		};

		// Builds markers from the map response, using start coordinates for tab 1 and on-the-way
		// coordinates for tab 2.
		itemizedOverlayHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				JSONObject resultJson = JSON.init(msg);
				// Marker indexes are read back against xListItems, so it holds this group alone.
				xListItems.clear();
				xListItems.addAll(new FXJson(resultJson.toString()).getFXList("list"));
				// For other tabs the items are still replaced but no markers are drawn.
				switch (dataType) {
				case 1:
					resetItemizedOverlay(JSON.getArr(resultJson, "list"), "startLatitudeNotNull", "startLongitudeNotNull");
					break;
				case 2:
					resetItemizedOverlay(JSON.getArr(resultJson, "list"), "latitudeOnWayValue", "longitudeOnWayValue");
					break;
				default:
					break;
				}
			}
		};

		// After the load confirmation succeeds, sets the chosen item to status 3, which
		// NewestOrderAdapter shows with the driver, no load button and a row click to the on-way
		// map.
		orderToCarHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// 关闭弹窗并更新订单状态
				popClose();
				// The item is found through mapPointClientNum, so that index must still point at
				// the order that was sent.
				xListItems.get(mapPointClientNum).put("orderStatusNotNull", 3);
				xListAdapter.notifyDataSetChanged();
				closeProgressDialog();
				alert("货物上车成功");
			}
		};

		// Removes the cancelled order from the list without refetching; rows after it shift down
		// one position.
		orderRemoveHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				xListItems.remove(mapPointClientNum);
				xListAdapter.notifyDataSetChanged();
				closeProgressDialog();
				alert("订单取消成功");
			}
		};
	}

	/**
	 * A first page is requested with orderDate "", orderid "-1" and orderstatusValue 1, as set by
	 * resetAdapter; later calls send the cursor from the last response.
	 */
	public void reloadPage() {
		Map<String, Object> params = Http.initParams();
		params.put("customerId", fromMemory("loginName"));
		params.put("orderStatus", dataTypeArr[dataType]);
		params.put("orderDate", currentPage);
		params.put("orderid", "" + orderId);
		params.put("orderstatusValue", orderstatusValue);
		POST(R.string.getOrderPage, params, xHandler);
	}

	/**
	 * Sends no paging cursor, and the handler replaces the items instead of appending.
	 */
	public void resetPoint() {
		xListRelativeLayout.setVisibility(View.GONE);
		baiduMapRelativeLayout.setVisibility(View.VISIBLE);
		Map<String, Object> params = Http.initParams();
		params.put("order.customerId", fromMemory("loginName"));
		params.put("orderStatus", dataTypeArr[dataType]);
		POST(R.string.getOrderPage, params, itemizedOverlayHandler);
	}

	/**
	 * 单击事件的处理
	 */
	@Override
	public void onClick(View view) {
		pullOutActivity();
		overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
	}

	@Override
	public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
		switch (checkedId) {
		case R.id.btn_newsorder:
			dataType = 0;
			break;
		case R.id.btn_determineorder:
			dataType = 1;
			break;
		case R.id.btn_routeorder:
			dataType = 2;
			break;
		case R.id.btn_completeorder:
			dataType = 3;
			break;
		case R.id.btn_historyorder:
			dataType = 4;
			break;
		}
		resetView();
	}

	/**
	 * Map tabs close any open popup and clear old markers before requesting new ones; list tabs
	 * reset and refetch the list.
	 */
	private void resetView() {
		switch (dataType) {
		case 0:
			resetXList();
			break;
		case 1:
			popClose();
			cleanOverlayItem();
			resetPoint();
			break;
		case 2:
			popClose();
			cleanOverlayItem();
			resetPoint();
			break;
		case 3:
			resetXList();
			break;
		case 4:
			resetXList();
			break;
		}
	}

	/**
	 * Builds the two reusable confirm dialogs; callers set the message before show, and each
	 * positive button opens a progress dialog that the matching handler closes.
	 */
	private void initToCarOK() {
		builder = new AlertDialog.Builder(this);
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showProgressDialog("货物上车中");
				orderToCar();
			}
		});
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			// Empty on purpose; the dialog just closes and nothing is sent.
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		builderRemove = new AlertDialog.Builder(this);
		builderRemove.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				showProgressDialog("订单取消中");
				orderRemove();
			}
		});
		builderRemove.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
	}

	/**
	 * Reads the order and driver ids of the item at mapPointClientNum, so a tap or row button must
	 * set that index first.
	 */
	public void orderToCar() {
		Map<String, Object> params = Http.initParams();
		params.put("orderid", xListItems.get(mapPointClientNum).getStr("orderIdNotNull"));
		params.put("driverid", xListItems.get(mapPointClientNum).getStr("driverIdNotNull"));
		POST(R.string.determineOrderUrl, params, orderToCarHandler);
	}

	/**
	 * Sends only the order id of the item at mapPointClientNum, set by the row's cancel button.
	 */
	public void orderRemove() {
		Map<String, Object> params = Http.initParams();
		params.put("orderid", xListItems.get(mapPointClientNum).getStr("orderIdNotNull"));
		POST(R.string.orderRemoveUrl, params, orderRemoveHandler);
	}

	@Override
	protected ItemizedOverlay initMyOverlay(MapView mMapView) {
		return new OrderOverlay(getResources().getDrawable(dataType == 1 ? R.drawable.to_car : R.drawable.on_way), mMapView);
	}

	/**
	 * Inflates the two marker popups once and keeps their views in fields that onTap refills for
	 * each tapped marker.
	 */
	private void initPopShowView() {
		toCarViewCache = getLayoutInflater().inflate(R.layout.determineorder_item, null);
		toCarPopInfo = (LinearLayout) toCarViewCache.findViewById(R.id.determinepopinfo);
		toCarName = (TextView) toCarViewCache.findViewById(R.id.determinename);
		toCarCode = (TextView) toCarViewCache.findViewById(R.id.determinecode);
		toCarNum = (TextView) toCarViewCache.findViewById(R.id.determinenum);
		toCarRatBar = (RatingBar) toCarViewCache.findViewById(R.id.determineratingBar);
		// Asks the same load confirmation as a list row, for the item at mapPointClientNum that
		// the tap recorded.
		toCarViewCache.findViewById(R.id.btn_comiit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				builder.setMessage("确定货物上车吗，车号："
						+ xListItems.get(mapPointClientNum).getStr("orderLicensePlateNumberValue"));
				builder.show();
			}
		});
		onWayViewCache = getLayoutInflater().inflate(R.layout.custom_text_view, null);
		onWayPopInfo = (LinearLayout) onWayViewCache.findViewById(R.id.popinfo);
		onWayName = (TextView) onWayViewCache.findViewById(R.id.textname);
		onWayCode = (TextView) onWayViewCache.findViewById(R.id.textcode);
	}

	/**
	 * Markers of the two map tabs: dataType 1 opens the loading popup, 2 the on-the-way popup.
	 */
	class OrderOverlay extends ItemizedOverlay {
		public OrderOverlay(Drawable defaultMarker, MapView mapView) {
			super(defaultMarker, mapView);
		}

		@Override
		public boolean onTap(int i) {
			// Recorded so that the popup button, orderToCar and orderToCarHandler act on this
			// order.
			mapPointClientNum = i;
			FXJson itemData = xListItems.get(i);
			if (dataType == 1) {
				toCarName.setText(itemData.getStr("driverNameShow"));
				toCarCode.setText(itemData.getStr("orderLicensePlateNumberValue"));
				// The rating bar shows the order status number; for example, status 2 shows two
				// stars.
				toCarRatBar.setRating(itemData.getInt("orderStatusNotNull"));
				popShow(toCarPopInfo, getItem(i).getPoint(), 90);
			} else {
				onWayName.setText(itemData.getStr("driverNameShow"));
				onWayCode.setText(itemData.getStr("orderLicensePlateNumberValue"));
				popShow(onWayPopInfo, getItem(i).getPoint(), 90);
			}
			return true;
		}

		@Override
		public boolean onTap(GeoPoint geoPoint, MapView mapView) {
			// A tap on the map itself closes any open popup.
			popClose();
			return false;
		}
	}

	/**
	 * Passes the chosen order to the next screen as its string form under the key data.
	 */
	private void toOnCarMap(int position) {
		requestBundle.putString("data", xListItems.get(position).toString());
		pullInActivity(OrdersOnCarActivity.class);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	private void toOnWayMap(int position) {
		requestBundle.putString("data", xListItems.get(position).toString());
		pullInActivity(OrdersOnWayActivity.class);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
	}

	/**
	 * 订单状态列表适配器
	 */
	class NewestOrderAdapter extends BaseAdapter {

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
			// Captured in a final local so the click listeners below act on this row's position.
			final int positionTemp = position;
			FXJson itemData = (FXJson) getItem(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(OrdersAllActivity.this).inflate(R.layout.newestorder_list_item, null);
			}
			((TextView) convertView.findViewById(R.id.tv_newestordernum)).setText(itemData.getStr("orderIdShow"));
			((TextView) convertView.findViewById(R.id.tv_newestorderdate)).setText(itemData.getStr("orderDateNotNull"));
			((TextView) convertView.findViewById(R.id.tv_takenewestorderdate)).setText(itemData
					.getStr("arrangeDateNotNull"));
			((TextView) convertView.findViewById(R.id.tv_newestorderfromAddress)).setText(itemData
					.getStr("fromLocationNotNull"));
			if (itemData.getInt("ifTextOrder") == 1) {// 文字订单，显示车型；否则为语音订单，不显示地址
				convertView.findViewById(R.id.relativeLayout8).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.carTypeRelativeLayout).setVisibility(View.VISIBLE);
				((TextView) convertView.findViewById(R.id.tv_newestordertype)).setText(itemData.getStr("carTypeShow"));
			} else {
				convertView.findViewById(R.id.relativeLayout8).setVisibility(View.GONE);
				convertView.findViewById(R.id.carTypeRelativeLayout).setVisibility(View.GONE);
				((TextView) convertView.findViewById(R.id.tv_newestorderfromAddress)).setText("语音订单无地址显示");
			}

			// A recycled row may carry buttons and a click listener from another status, so both
			// buttons are hidden and the listener cleared before the status sets its own.
			convertView.findViewById(R.id.btn_order_to_3).setVisibility(View.GONE);
			convertView.findViewById(R.id.btn_order_to_6).setVisibility(View.GONE);
			convertView.setOnClickListener(null);
			// Any status other than 1, 2 or 3 gets no button and no row click.
			switch (itemData.getInt("orderStatusNotNull")) {
			case 1:
				convertView.findViewById(R.id.btn_order_to_6).setVisibility(View.VISIBLE);
				// A status-1 order has no driver yet, so the driver rows are hidden.
				convertView.findViewById(R.id.relativeLayout11).setVisibility(View.GONE);
				convertView.findViewById(R.id.relativeLayout16).setVisibility(View.GONE);
				convertView.findViewById(R.id.btn_order_to_6).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// 记录当前选中项并确认取消订单
						mapPointClientNum = positionTemp;
						builderRemove.setMessage("确定取消订单吗，订单号："
								+ xListItems.get(mapPointClientNum).getStr("orderIdShow"));
						builderRemove.show();
					}
				});
				break;
			case 2:
				convertView.findViewById(R.id.relativeLayout11).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.relativeLayout16).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.btn_order_to_3).setVisibility(View.VISIBLE);
				((TextView) convertView.findViewById(R.id.tv_newestordername)).setText(itemData
						.getStr("driverNameShow"));
				((TextView) convertView.findViewById(R.id.tv_newestorderphone)).setText(itemData
						.getStr("driverIdNotNull"));
				convertView.findViewById(R.id.btn_order_to_3).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// 记录当前选中项并确认货物上车
						mapPointClientNum = positionTemp;
						builder.setMessage("确定货物上车吗，车号："
								+ xListItems.get(mapPointClientNum).getStr("orderLicensePlateNumberValue"));
						builder.show();
					}
				});
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						toOnCarMap(positionTemp);
					}
				});
				break;
			case 3:
				convertView.findViewById(R.id.relativeLayout11).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.relativeLayout16).setVisibility(View.VISIBLE);
				((TextView) convertView.findViewById(R.id.tv_newestordername)).setText(itemData
						.getStr("driverNameShow"));
				((TextView) convertView.findViewById(R.id.tv_newestorderphone)).setText(itemData
						.getStr("driverIdNotNull"));
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						toOnWayMap(positionTemp);
					}
				});
				break;
			}
			return convertView;
		}
	}

	/**
	 * 订单状态列表适配器
	 */
	class CompleteOrderAdapter extends BaseAdapter {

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
			// Captured in a final local so the button listeners open the screens for this row's
			// order.
			final int tagNum = position;
			FXJson itemData = (FXJson) getItem(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(OrdersAllActivity.this).inflate(R.layout.completeorder_list_item,
						null);
			}
			((TextView) convertView.findViewById(R.id.tv_completeordername)).setText(itemData.getStr("driverNameShow"));
			((TextView) convertView.findViewById(R.id.tv_completeordernum)).setText(itemData
					.getStr("orderLicensePlateNumberValue"));
			((TextView) convertView.findViewById(R.id.tv_completeorderprice))
					.setText(itemData.getStr("priceNotNull"));
			if (itemData.getInt("ifTextOrder") == 1) {// 文字订单，显示车型和路线
				convertView.findViewById(R.id.tableRow2).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.textView6).setVisibility(View.VISIBLE);
				convertView.findViewById(R.id.tv_completeordertype).setVisibility(View.VISIBLE);
				((TextView) convertView.findViewById(R.id.tv_completeordertype)).setText(itemData
						.getStr("carTypeShow"));
				((TextView) convertView.findViewById(R.id.tv_completeorderlocation)).setText(itemData
						.getStr("fromLocationNotNull")
						+ "--"
						+ itemData.getStr("toLocationNotNull"));
				((TextView) convertView.findViewById(R.id.tv_completeorderdate)).setText(itemData
						.getStr("orderDateNotNull"));
			} else {
				((TextView) convertView.findViewById(R.id.tv_completeorderdate)).setText(itemData
						.getStr("orderDateNotNull"));
				convertView.findViewById(R.id.tableRow2).setVisibility(View.GONE);
				convertView.findViewById(R.id.textView6).setVisibility(View.GONE);
				convertView.findViewById(R.id.tv_completeordertype).setVisibility(View.GONE);
			}

			// Listeners are set again on every bind, so a recycled row opens the screens for its
			// current position.
			convertView.findViewById(R.id.btn_to_commitcomplaints).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					requestBundle.putString("id", xListItems.get(tagNum).getStr("orderIdNotNull"));
					pullInActivity(AppriseOrderActivity.class);
				}
			});
			convertView.findViewById(R.id.btn_to_complaints_order).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					requestBundle.putString("orderId", xListItems.get(tagNum).getStr("orderIdNotNull"));
					pullInActivity(ComplaintsOrderActivity.class);
				}
			});
			// The row shown by tableRow4 appears only for status 4 and is hidden for any other
			// value.
			if (itemData.getInt("orderStatusNotNull") == 4) {
				convertView.findViewById(R.id.tableRow4).setVisibility(View.VISIBLE);
			} else {
				convertView.findViewById(R.id.tableRow4).setVisibility(View.GONE);
			}
			return convertView;
		}
	}
}
