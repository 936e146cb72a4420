// Stand-in for the Baidu location SDK's BDLocation: a fix with the address, city and city code of
// the nearest listed place.
package com.baidu.location;

public class BDLocation {
	private final double latitude, longitude;
	private final String addrStr, city, cityCode;

	BDLocation(double latitude, double longitude, String addrStr, String city, String cityCode) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.addrStr = addrStr;
		this.city = city;
		this.cityCode = cityCode;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getAddrStr() {
		return addrStr;
	}

	public String getCity() {
		return city;
	}

	public String getCityCode() {
		return cityCode;
	}
}
