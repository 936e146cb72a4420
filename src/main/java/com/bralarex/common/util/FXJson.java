package com.bralarex.common.util;

import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object read through the path keys of JSON ("info.priceNotNull", "list[2]").
 */
public class FXJson {
	private JSONObject json;

	public FXJson(Message msg) {
		json = JSON.init(msg);
	}

	public FXJson(String str) {
		json = JSON.init(str);
	}

	private FXJson(JSONObject json) {
		this.json = json;
	}

	public String getStr(String key) {
		return JSON.getStr(json, key);
	}

	public Integer getInt(String key) {
		return JSON.getInt(json, key);
	}

	public Double getDouble(String key) {
		return JSON.getDouble(json, key);
	}

	/** The value's text; null when the key is missing or its value is JSON null. */
	public Object getObject(String key) {
		String out = JSON.getStr(json, key);
		return "null".equals(out) ? null : out;
	}

	public List<FXJson> getFXList(String key) {
		List<FXJson> list = new ArrayList<FXJson>();
		JSONArray arr = JSON.getArr(json, key);
		for (int i = 0; arr != null && i < arr.length(); i++) {
			JSONObject item = arr.optJSONObject(i);
			if (item != null)
				list.add(new FXJson(item));
		}
		return list;
	}

	public void put(String key, Object value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
		}
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
