// Stand-in for the Baidu location SDK's LocationClientOption: the settings the app makes; the
// stand-in takes every fix Android gives, so they change nothing.
package com.baidu.location;

public class LocationClientOption {
	public void setOpenGps(boolean open) {
	}

	public void setAddrType(String type) {
	}

	public void setCoorType(String type) {
	}

	public void setScanSpan(int millis) {
	}

	public void disableCache(boolean disable) {
	}
}
