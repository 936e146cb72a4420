// Helper of the Baidu map and location stand-ins (no SDK counterpart): the small place list
// places.csv (city,cityCode,name,latitude,longitude) that search, reverse geocoding and location answer from.
package com.baidu.platform.comapi.basestruct;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class Place {
	public static final List<Place> ALL = load();
	public final String city, code, name;
	public final double lat, lon;

	private Place(String[] f) {
		city = f[0];
		code = f[1];
		name = f[2];
		lat = Double.parseDouble(f[3]);
		lon = Double.parseDouble(f[4]);
	}

	private static List<Place> load() {
		List<Place> list = new ArrayList<Place>();
		try {
			BufferedReader r = new BufferedReader(new InputStreamReader(Place.class.getResourceAsStream("/places.csv"), "UTF-8"));
			r.readLine();
			for (String line; (line = r.readLine()) != null;) {
				String[] f = line.trim().split(",");
				if (f.length == 5) {
					list.add(new Place(f));
				}
			}
			r.close();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return list;
	}

	public GeoPoint point() {
		return new GeoPoint((int) Math.round(lat * 1E6), (int) Math.round(lon * 1E6));
	}

	public static Place nearest(double lat, double lon) {
		Place best = null;
		for (Place p : ALL) {
			if (best == null || metres(lat, lon, p.lat, p.lon) < metres(lat, lon, best.lat, best.lon)) {
				best = p;
			}
		}
		return best;
	}

	public static String cityName(String code) {
		for (Place p : ALL) {
			if (p.code.equals(code)) {
				return p.city;
			}
		}
		return "";
	}

	// haversine distance in metres
	public static double metres(double lat1, double lon1, double lat2, double lon2) {
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lon2 - lon1) / 2), 2);
		return 2 * 6371000 * Math.asin(Math.sqrt(a));
	}
}
