// Stand-in for the Baidu map SDK's MKSearch: answers on the main thread from the place list
// (places.csv): suggestions (none: null and error 100), geocoding (the place whose city+name or name ends the text; none: null
// and error 100), reverse geocoding (nearest place) and a driving route of straight-line length.
package com.baidu.mapapi.search;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.platform.comapi.basestruct.Place;

/**
 * Answers come from the bundled place list, with a straight-line route length, posted to the main
 * thread, rather than from the SDK's online search.
 */
public class MKSearch {
	private final Handler main = new Handler(Looper.getMainLooper());
	private MKSearchListener listener;

	public void init(BMapManager manager, MKSearchListener listener) {
		this.listener = listener;
	}

	/**
	 * The policy is ignored here, unlike the SDK, which plans the driving route by it.
	 */
	public void setDrivingPolicy(int policy) {
	}

	public void suggestionSearch(String key, String city) {
		final MKSuggestionResult result = new MKSuggestionResult();
		for (Place p : Place.ALL) {
			if (p.name.contains(key) && (city == null || city.length() == 0 || city.equals(p.city))) {
				result.add(p.city, p.name);
			}
		}
		main.post(new Runnable() {
			@Override
			public void run() {
				boolean none = result.getSuggestionNum() == 0;
				listener.onGetSuggestionResult(none ? null : result, none ? 100 : 0);
			}
		});
	}

	public void geocode(String text, String city) {
		Place best = null;
		int length = 0;
		for (Place p : Place.ALL) {
			String full = p.city + p.name;
			int n = text.endsWith(full) ? full.length() : text.endsWith(p.name) ? p.name.length() : 0;
			if (n > length) {
				best = p;
				length = n;
			}
		}
		answer(best == null ? null : address(best, best.point()), best == null ? 100 : 0);
	}

	public void reverseGeocode(GeoPoint point) {
		answer(address(Place.nearest(point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6), point), 0);
	}

	public void drivingSearch(String startCity, MKPlanNode start, String endCity, MKPlanNode end) {
		final MKDrivingRouteResult result = new MKDrivingRouteResult((int) Math.round(Place.metres(
				start.pt.getLatitudeE6() / 1E6, start.pt.getLongitudeE6() / 1E6, end.pt.getLatitudeE6() / 1E6,
				end.pt.getLongitudeE6() / 1E6)));
		main.post(new Runnable() {
			@Override
			public void run() {
				listener.onGetDrivingRouteResult(result, 0);
			}
		});
	}

	private static MKAddrInfo address(Place p, GeoPoint point) {
		MKAddrInfo info = new MKAddrInfo();
		info.strAddr = p.city + p.name;
		info.geoPt = point;
		return info;
	}

	private void answer(final MKAddrInfo info, final int error) {
		main.post(new Runnable() {
			@Override
			public void run() {
				listener.onGetAddrResult(info, error);
			}
		});
	}
}
