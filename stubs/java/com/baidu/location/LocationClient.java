// Stand-in for the Baidu location SDK's LocationClient: after start() it passes each fix of Android's
// LocationManager (GPS and network, and the last known one) to its listeners on the main thread,
// named after the nearest place of places.csv.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.baidu.platform.comapi.basestruct.Place;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
	private final LocationManager manager;
	private final Handler main = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private final LocationListener updates = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			deliver(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	public LocationClient(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	/**
	 * The option is ignored here, so scan span, coordinate type and GPS settings change nothing;
	 * the Baidu SDK's LocationClient applies these settings to the fixes it delivers.
	 */
	public void setLocOption(LocationClientOption option) {
	}

	public void start() {
		Location last = null;
		for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
			if (manager.getAllProviders().contains(provider)) {
				manager.requestLocationUpdates(provider, 0, 0, updates, Looper.getMainLooper());
				Location l = manager.getLastKnownLocation(provider);
				if (l != null && (last == null || l.getTime() > last.getTime())) {
					last = l;
				}
			}
		}
		if (last != null) {
			final Location l = last;
			main.post(new Runnable() {
				@Override
				public void run() {
					deliver(l);
				}
			});
		}
	}

	public void stop() {
		manager.removeUpdates(updates);
		main.removeCallbacksAndMessages(null);
	}

	private void deliver(Location l) {
		Place p = Place.nearest(l.getLatitude(), l.getLongitude());
		BDLocation location = new BDLocation(l.getLatitude(), l.getLongitude(), p.city + p.name, p.city, p.code);
		for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
			listener.onReceiveLocation(location);
		}
	}
}
