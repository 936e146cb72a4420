// Stand-in for the Baidu map SDK's MKOfflineMapListener: told of an offline download's progress.
package com.baidu.mapapi.map;

public interface MKOfflineMapListener {
	void onGetOfflineMapState(int type, int state);
}
