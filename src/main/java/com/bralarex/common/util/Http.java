/*
 * Sends GET, form POST and multipart upload requests with HttpURLConnection and turns every
 * outcome into a JSON object. All three go through request, which writes the body and reads the
 * response. The response is kept only if the status is below 400 and it carries a flag. Everything
 * else, including network errors, becomes a flag 0 object with a msg from fail, so callers check
 * flag instead of catching exceptions.
 */
package com.bralarex.common.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * HTTP calls to the backend. Every answer is a JSON object; a failure gives flag 0 and a msg.
 */
public class Http {
	/**
	 * Used for both connect and read whenever the caller passes 0 or less.
	 */
	private static final int TIMEOUT = 10000;

	public static Map<String, Object> initParams() {
		return new HashMap<String, Object>();
	}

	public static JSONObject GET(String url, int timeout, Map<?, ?> params) {
		String query = query(params);
		if (query.length() > 0)
			url += (url.indexOf('?') < 0 ? "?" : "&") + query;
		return request(url, timeout, null, null);
	}

	public static JSONObject POST(String url, int timeout, Map<?, ?> params) {
		try {
			return request(url, timeout, "application/x-www-form-urlencoded; charset=UTF-8",
					query(params).getBytes("UTF-8"));
		} catch (IOException e) {
			return fail("参数编码失败");
		}
	}

	/** multipart/form-data: File values are sent as file parts. */
	public static JSONObject UPLOAD(String url, Map<?, ?> params) {
		// Millisecond time makes the boundary differ between calls; the boundary text must not
		// occur inside any part's data.
		String boundary = "----FormBoundary" + System.currentTimeMillis();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			if (params != null) {
				for (Map.Entry<?, ?> e : params.entrySet()) {
					String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey() + "\"";
					if (e.getValue() instanceof File) {
						File file = (File) e.getValue();
						body.write((head + "; filename=\"" + file.getName()
								+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
						// File content is copied raw; copy closes the file stream.
						copy(new FileInputStream(file), body);
					} else {
						body.write((head + "\r\n\r\n" + e.getValue()).getBytes("UTF-8"));
					}
					// A line break ends each part before the next boundary; the final boundary
					// adds -- to close the body.
					body.write("\r\n".getBytes("UTF-8"));
				}
			}
			body.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		} catch (IOException e) {
			return fail("文件读取失败");
		}
		// Timeout 0 selects the default.
		return request(url, 0, "multipart/form-data; boundary=" + boundary, body.toByteArray());
	}

	private static String query(Map<?, ?> params) {
		StringBuilder sb = new StringBuilder();
		// Null params give an empty query, so GET leaves the URL as it is and POST sends an empty
		// body.
		if (params == null)
			return "";
		try {
			for (Map.Entry<?, ?> e : params.entrySet()) {
				if (sb.length() > 0)
					sb.append('&');
				// Keys and values go through String.valueOf and then URL encoding, so a space
				// becomes + and a null value is sent as the text null.
				sb.append(URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
			}
		} catch (IOException e) {
		}
		return sb.toString();
	}

	private static JSONObject request(String url, int timeout, String type, byte[] body) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(timeout > 0 ? timeout : TIMEOUT);
			conn.setReadTimeout(timeout > 0 ? timeout : TIMEOUT);
			if (body != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", type);
				// The body length is known in advance, so it is streamed without chunking.
				conn.setFixedLengthStreamingMode(body.length);
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			int code = conn.getResponseCode();
			// Error statuses put the body on the error stream, which may be null; in that case the
			// text stays empty.
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream text = new ByteArrayOutputStream();
			if (in != null)
				copy(in, text);
			JSONObject json = JSON.init(text.toString("UTF-8"));
			// Example: a 404 with an HTML page has no msg, so the answer is 服务器错误(404); a 200
			// without flag gives 服务器返回数据有误.
			if (code < 400 && json.has("flag"))
				return json;
			return fail(json.has("msg") ? json.optString("msg")
					: code < 400 ? "服务器返回数据有误" : "服务器错误(" + code + ")");
		} catch (SocketTimeoutException e) {
			return fail("连接服务器超时");
		} catch (Exception e) {
			return fail("无法连接服务器");
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buf = new byte[4096];
		int n;
		try {
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
		} finally {
			in.close();
		}
	}

	private static JSONObject fail(String msg) {
		JSONObject json = new JSONObject();
		try {
			json.put("flag", 0).put("msg", msg);
		} catch (JSONException e) {
		}
		return json;
	}
}
