// Stand-in for the Baidu map SDK's suggestion entry: a place's city and name (key).
package com.baidu.mapapi.search;

public class MKSuggestionInfo {
	public String city;
	public String key;
}
