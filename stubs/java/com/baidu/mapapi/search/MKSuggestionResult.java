// Stand-in for the Baidu map SDK's MKSuggestionResult: the places a typed text names.
package com.baidu.mapapi.search;

import java.util.ArrayList;
import java.util.List;

public class MKSuggestionResult {
	private final List<MKSuggestionInfo> list = new ArrayList<MKSuggestionInfo>();

	void add(String city, String key) {
		MKSuggestionInfo info = new MKSuggestionInfo();
		info.city = city;
		info.key = key;
		list.add(info);
	}

	public int getSuggestionNum() {
		return list.size();
	}

	public MKSuggestionInfo getSuggestion(int index) {
		return list.get(index);
	}
}
