/*
 * Reports network availability through a ConnectivityManager kept in a static field. NetWorkStatus
 * fetches the manager anew on each call, while getNetWorkInfo reuses any cached one.
 */
package com.bralarex.e_freight_user_util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtil {
	
	private  static ConnectivityManager cwjManager;
	public static boolean NetWorkStatus(Context con){
		boolean netStatus = false;
		cwjManager = (ConnectivityManager)con.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network this is null, and the status stays false.
		if(cwjManager.getActiveNetworkInfo()!=null){
			netStatus=cwjManager.getActiveNetworkInfo().isAvailable();
		}
		return netStatus;
	}
	
	public static NetworkInfo getNetWorkInfo(Context context){
		if(cwjManager==null){
			cwjManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		return cwjManager.getActiveNetworkInfo();
	}

}
