/*
 * Parses strings or a Message's "result" entry into JSONObject or JSONArray, falling back to an
 * empty container when parsing fails, and reads values by path keys such as "info.list[2].name".
 * The JSONObject getStr and getArr split the key at its last dot, walk the prefix with
 * getJson(JSONObject, String) and read the last segment from the object reached. The number
 * getters convert getStr's string and pass null through. The JSONArray overloads take keys
 * starting with "[n]", pick element n and hand any ".rest" to the JSONObject overloads.
 */
package com.bralarex.common.util;

import android.os.Message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 简单json类
 *
 */
public class JSON {
	/**
	 * A missing "result" entry makes toString throw and bad JSON fails parsing; both give an empty
	 * object, so the result is never null.
	 */
	public static JSONObject init(Message msg) {
		JSONObject json;
		try {
		json = new JSONObject(msg.getData().get("result").toString());
		} catch (Exception e) {
			json = new JSONObject();
		}
		return json;
	}
	public static JSONObject init(String str) {
		JSONObject json;
		try {
			json = new JSONObject(str);
		} catch (Exception e) {
			json = new JSONObject();
		}
		return json;
	}
	public static JSONArray initArr() {
		return new JSONArray();
	}
	public static JSONArray initArr(String str) {
		JSONArray jsonArr;
		try {
			jsonArr = new JSONArray(str);
		} catch (Exception e) {
			jsonArr = new JSONArray();
		}
		return jsonArr;
	}

	public static Integer getInt(JSONObject json, String key) {
		String outInt = getStr(json, key);
		// Only a missing value becomes null; a string such as "3.5" makes Integer.valueOf throw
		// out of this method.
		return outInt != null ? Integer.valueOf(outInt) : null;
	}
	public static Integer getInt(JSONArray jsonArr, String key) {
		String outInt = getStr(jsonArr, key);
		return outInt != null ? Integer.valueOf(outInt) : null;
	}

	/**
	 * 取json中某个key的值,没有找到为null
	 * array[下标].key可取key
	 * 
	 * @param json
	 * @param key
	 * @return
	 */
	public static String getStr(JSONObject json, String key) {
		String out = null;
		try {
			// Drops the last ".segment", so "info.name" gives "info"; a key with no dot does not
			// match and comes back unchanged, which the length test detects.
			String lastBefore = key.replaceAll("^(.*)\\.([^\\.]+)$", "$1");
			if(lastBefore.length()==key.length()) {
				// Removing every "[n]" shows whether the key indexes an array: "list[2]" reads
				// element 2 of "list" as a string. For "list[2]x" the index regex does not match,
				// so Integer.valueOf throws and null is returned.
				String strKey = key.replaceAll("\\[[0-9]+\\]", "");
				if(key.length()!=strKey.length()) {
					int arrPoint = Integer.valueOf(key.replaceAll("^.*\\[([0-9]+)\\]$", "$1"));
					out = json.getJSONArray(strKey).get(arrPoint).toString();
				} else {
					out = json.getString(key);
				}
			} else {
				// A missing prefix gives an empty parent, so getString throws and the catch leaves
				// null.
				JSONObject parent = getJson(json, lastBefore);
				String last = key.replaceAll("^(.*)\\.([^\\.]+)$", "$2");
				out = parent.getString(last);
			}
		} catch (Exception e) {
		}
		return out;
	}
	public static String getStr(JSONArray jsonArr, String key) {
		try {
			String out = null;
			// Only a bare "[n]" reduces to an empty string here, and its element must be a String
			// or the cast fails and null is returned. Otherwise "[0].name" reads "name" from
			// element 0, and a key without a leading "[n]." fails Integer.valueOf and also gives
			// null.
			if("".equals(key.replaceAll("^\\[([0-9]+)\\]$", ""))) {
				int arrPoint = Integer.valueOf(key.replaceAll("^\\[([0-9]+)\\]$", "$1"));
				out = (String) jsonArr.get(arrPoint);
			} else {
				int arrPoint = Integer.valueOf(key.replaceAll("^\\[([0-9]+)\\]\\.(.*)$", "$1"));
				out = getStr((JSONObject) jsonArr.get(arrPoint), key.replaceAll("^\\[([0-9]+)\\]\\.(.*)$", "$2"));
			}
			return out;
		} catch (Exception e) {
			return null;
		}
	}

	public static Double getDouble(JSONObject json, String key) {
		String outDouble = getStr(json, key);
		return outDouble != null ? Double.valueOf(outDouble) : null;
	}
	public static Double getDouble(JSONArray jsonArr, String key) {
		String outDouble = getStr(jsonArr, key);
		return outDouble != null ? Double.valueOf(outDouble) : null;
	}

	public static Float getFloat(JSONObject json, String key) {
		String outFloat = getStr(json, key);
		return outFloat != null ? Float.valueOf(outFloat) : null;
	}
	public static Float getFloat(JSONArray jsonArr, String key) {
		String outFloat = getStr(jsonArr, key);
		return outFloat != null ? Float.valueOf(outFloat) : null;
	}

	/**
	 * Same path rules as the JSONObject getStr, but only JSONException is caught, so the
	 * NumberFormatException from a malformed index reaches the caller.
	 */
	public static JSONArray getArr(JSONObject json, String key) {
		JSONArray out = null;
		try {
			String lastBefore = key.replaceAll("^(.*)\\.([^\\.]+)$", "$1");
			if(lastBefore.length()==key.length()) {
				String strKey = key.replaceAll("\\[[0-9]+\\]", "");
				if(key.length()!=strKey.length()) {
					int arrPoint = Integer.valueOf(key.replaceAll("^.*\\[([0-9]+)\\]$", "$1"));
					out = json.getJSONArray(strKey).getJSONArray(arrPoint);
				} else {
					out = json.getJSONArray(key);
				}
			} else {
				JSONObject parent = getJson(json, lastBefore);
				String last = key.replaceAll("^(.*)\\.([^\\.]+)$", "$2");
				out = parent.getJSONArray(last);
			}
		} catch (JSONException e) {
		}
		return out;
	}

	public static JSONObject getJson(JSONArray jsonArr, String key) {
		try {
			JSONObject out = null;
			if("".equals(key.replaceAll("^\\[([0-9]+)\\]$", ""))) {
				int arrPoint = Integer.valueOf(key.replaceAll("^\\[([0-9]+)\\]$", "$1"));
				out = (JSONObject) jsonArr.get(arrPoint);
			} else {
				int arrPoint = Integer.valueOf(key.replaceAll("^\\[([0-9]+)\\]\\.(.*)$", "$1"));
				out = getJson((JSONObject) jsonArr.get(arrPoint), key.replaceAll("^\\[([0-9]+)\\]\\.(.*)$", "$2"));
			}
			return out;
		} catch (Exception e) {
			return null;
		}
	}
	/**
	 * 将json2的值置入json1中
	 * 
	 * @param json1
	 * @param json2
	 */
	public static void unionArr(JSONArray json1, JSONArray json2) {
		JSONArray json = json1;
		JSONArray body = json2;
		if (json == null)
			json = new JSONArray();
		if (body == null)
			body = new JSONArray();

		// json2's elements are appended to json1 in place; a null json1 sends them to a local
		// array that is then discarded, and a failure mid-loop keeps the elements already added.
		try {
			for (int i = 0; i < body.length(); i++)
				json.put(body.get(i));
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * 通过遍历json，key形式为a.b.字段名的方式获取json对象
	 * 
	 * @param json
	 * @param key
	 * @return
	 */
	public static JSONObject getJson(JSONObject json, String key) {
		JSONObject out = json;
		if (out == null) {
			out = new JSONObject();
		}
		if (key == null || "".equals(key))
			return out;
		try {
			// Each segment is either a name, read with getJSONObject, or "name[n]", read as
			// element n of that array; in "a[1][2]" only the last index, 2, counts. An empty
			// segment, as in "a..b", returns the object reached so far.
			String[] arrKey = key.split("\\.");
			for (int i = 0; i < arrKey.length; i++) {
				String nowKey = arrKey[i];
				if (nowKey == null || "".equals(nowKey))
					return out;
				String strKey = nowKey.replaceAll("\\[[0-9]+\\]", "");
				if(nowKey.length()!=strKey.length()) {
					int arrPoint = Integer.valueOf(nowKey.replaceAll("^.*\\[([0-9]+)\\]$", "$1"));
					out = (JSONObject) out.getJSONArray(strKey).get(arrPoint);
				} else {
					out = out.getJSONObject(strKey);
				}
			}
		} catch (Exception e) {
			// a missing segment: no object, not the one walked to so far
			out = new JSONObject();
		}
		return out;
	}

	public static void main(String[] args) {
	}

}
