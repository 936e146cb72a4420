/*
 * Base for screens that show a paged list in an XListView. The subclass sets xListId and the
 * layout before super.onCreate, supplies an adapter over xListItems, and implements reloadPage to
 * request currentPage and send the response to the given handler. onRefresh resets to page 1 and
 * clears the items, while onLoadMore requests the next page only while isLastPage is 0. The
 * handler reads the page number, the last-page flag and "list", appends the items, refreshes the
 * adapter and stops the list's loading indicators.
 */
package com.bralarex.common;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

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

public abstract class XListViewActivity <E> extends CommonActivity<E> implements XListView.IXListViewListener, AdapterView.OnItemClickListener { 
	private XListView xListView;
	private Handler xHandler;
	private BaseAdapter xListAdapter;
	protected abstract BaseAdapter initAdapter();
	protected abstract void reloadPage(Handler handler);
	public List<FXJson> xListItems = new ArrayList<FXJson>();
	public Integer xListId;
	
	/**
	 * 0 means more pages remain; it starts at 1, so load-more does nothing until the first
	 * response sets it.
	 */
	public int isLastPage =1;
	public int currentPage = 1;
	
	protected void HTTPDO(final int key, final Map params,
			final int timeout, final Handler success, final boolean isPost,final boolean isOutputError) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject result;
				if (isPost) {
					result = Http.POST(getUrl(key), timeout, params);
				} else {
					result = Http.GET(getUrl(key), timeout, params);
				}
				closeProgressDialog();
				if (JSON.getInt(result, "flag").intValue() == 1) {
					Bundle b = new Bundle();
					b.putString("result", result.toString());
					successHandler(success, b);
				} else {
					// Runs on the UI thread because it touches the XListView; without it the
					// indicators would keep spinning after a failed request.
					runOnUiThread(new Runnable() {
						public void run() {
							onLoad();
						}
					});
					alert(JSON.getStr(result, "msg"));
				}
			}
		}).start();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When xListId is null only a toast is shown, and xListView, the adapter and xHandler stay
		// unset.
		if(xListId==null){
			alert("请 在super.onCreate(savedInstanceState);前给 xListId 赋值");
		}else{
			initXListView();
			xListAdapter = initAdapter();
			xListView.setAdapter(xListAdapter);
			xHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					FXJson result = new FXJson(msg);
					currentPage = result.getInt("currentPage");
					System.out.print("列表时"+xListItems);
					isLastPage = result.getInt("ifLastPate");
					System.out.print("列表时"+xListItems);
					// Items are appended, so page 2 follows page 1; onRefresh clears the list
					// before reloading.
					xListItems.addAll(result.getFXList("list"));
					xListAdapter.notifyDataSetChanged();
					System.out.print("列表时"+xListItems);
					onLoad();
					System.out.print("列表时"+xListItems);
				}
			};
			// Loads page 1 right away.
			onRefresh();
			System.out.print("列表时"+xListItems);
		}
	}
	
	protected void onLoad() {
		xListView.stopRefresh();
		xListView.stopLoadMore();
		xListView.setRefreshTime(new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
	}
	private void initXListView() {
		xListView = (XListView) findViewById(xListId);
		xListView.setXListViewListener(this);
		xListView.setPullLoadEnable(true);
		xListView.setOnItemClickListener(this);
	}

	@Override
	public void onRefresh() {
		currentPage = 1;
		xListItems.clear();
		reloadPage(xHandler);
	}

	@Override
	public void onLoadMore() {
		// Example: after a response with ifLastPate 0 and currentPage 2, pulling up requests page
		// 3; any other value shows a toast and stops the indicators.
		if(isLastPage==0){
			currentPage++;
			reloadPage(xHandler);
		}else{
			alert("没有更新!");
			onLoad();
		}
	}


	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long arg3) {
	}

}
