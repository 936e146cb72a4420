// Stand-in for the Baidu map SDK's MKOfflineMap: keeps the cities "downloaded" (by city code) for
// the life of the process; start() reports progress in steps of 10 every 200 ms on the main thread.
package com.baidu.mapapi.map;

import android.os.Handler;
import android.os.Looper;

import com.baidu.platform.comapi.basestruct.Place;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MKOfflineMap {
	public static final int TYPE_DOWNLOAD_UPDATE = 0;
	private static final Map<Integer, MKOLUpdateElement> cities = new HashMap<Integer, MKOLUpdateElement>();
	private static final Map<Integer, Runnable> running = new HashMap<Integer, Runnable>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private MKOfflineMapListener listener;

	public void init(MapController controller, MKOfflineMapListener listener) {
		this.listener = listener;
	}

	public void scan() {
	}

	// the completed cities, or null when there are none
	public ArrayList<MKOLUpdateElement> getAllUpdateInfo() {
		ArrayList<MKOLUpdateElement> list = new ArrayList<MKOLUpdateElement>();
		for (MKOLUpdateElement e : cities.values()) {
			if (e.ratio == 100) {
				list.add(e);
			}
		}
		return list.isEmpty() ? null : list;
	}

	public MKOLUpdateElement getUpdateInfo(int cityId) {
		return cities.get(cityId);
	}

	public void start(final int cityId) {
		if (!cities.containsKey(cityId)) {
			MKOLUpdateElement e = new MKOLUpdateElement();
			e.cityID = cityId;
			e.cityName = Place.cityName(String.valueOf(cityId));
			cities.put(cityId, e);
		}
		final MKOLUpdateElement e = cities.get(cityId);
		Runnable step = new Runnable() {
			@Override
			public void run() {
				if (running.get(cityId) != this) {
					return;
				}
				e.ratio = Math.min(100, e.ratio + 10);
				if (e.ratio < 100) {
					handler.postDelayed(this, 200);
				} else {
					running.remove(cityId);
				}
				listener.onGetOfflineMapState(TYPE_DOWNLOAD_UPDATE, cityId);
			}
		};
		running.put(cityId, step);
		handler.postDelayed(step, 200);
	}

	public void pause(int cityId) {
		running.remove(cityId);
	}

	public void remove(int cityId) {
		running.remove(cityId);
		cities.remove(cityId);
	}
}
