// Stand-in for the Baidu map SDK's MKOLUpdateElement: one city's offline package and its progress (0..100).
package com.baidu.mapapi.map;

public class MKOLUpdateElement {
	public int cityID;
	public String cityName;
	public int ratio;
	public boolean update;
}
