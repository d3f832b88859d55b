/*
 * Splits a URL's query into ordered key-value pairs, rebuilds a URL from such a map around its
 * "url" entry, and sends a map as a form-encoded POST on a new thread whose outcome is only
 * logged.
 */
package com.mimeria.util;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * URL 의 파라미터 처리와 Form 형식의 POST 전송
 */
public class URLRequestUtil {
	private static final String TAG = "URLRequestUtil : ";

	/**
	 * URL 의 쿼리 파라미터를 순서대로 반환 (값은 디코딩하지 않음)
	 */
	public static Map<String, String> getParametersFromUrl(String url) {
		// Insertion order keeps the query order for rebuilding; a repeated key keeps its last
		// value but stays at its first position.
		Map<String, String> parameters = new LinkedHashMap<String, String>();
		int queryIdx = url.indexOf('?');
		if (queryIdx < 0) {
			return parameters;
		}
		for (String pair : url.substring(queryIdx + 1).split("&")) {
			int idx = pair.indexOf('=');
			// For "x?a=1&b&&c=" the map is a=1, b="", c=""; the empty piece between && is skipped.
			if (idx > 0) {
				parameters.put(pair.substring(0, idx), pair.substring(idx + 1));
			} else if (!pair.isEmpty()) {
				parameters.put(pair, "");
			}
		}
		return parameters;
	}

	/**
	 * url 파라미터의 주소 뒤에 나머지 파라미터를 쿼리로 붙여 반환
	 */
	public static String getStringFromParameters(Map<String, String> parameters) {
		// Expects a "url" entry; values are appended without encoding. {url=/m/a.jsp, no=5, tab=2}
		// gives "/m/a.jsp?no=5&tab=2", and a map with only url gives "/m/a.jsp?".
		String url = parameters.get("url") + "?";
		for (Map.Entry<String, String> entry : parameters.entrySet()) {
			if (entry.getKey().equals("url"))
				continue;

			// The first pair goes straight after "?", and every later pair is preceded by "&".
			if (!url.endsWith("?"))
				url += "&";

			url += entry.getKey() + "=" + entry.getValue();
		}
		return url;
	}

	/**
	 * Form 형식의 POST 요청을 별도 Thread 에서 전송
	 */
	public static void postRequest(final String url, final Map<String, String> params) {
		// The method returns before the request is sent; nothing reports back except the log.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					StringBuilder body = new StringBuilder();
					for (Map.Entry<String, String> entry : params.entrySet()) {
						if (body.length() > 0)
							body.append('&');
						// Keys and values are percent-encoded as UTF-8, with a space becoming "+",
						// and a null value is sent as an empty string.
						body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
								.append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
					}
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setUseCaches(false);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream os = conn.getOutputStream();
					os.write(body.toString().getBytes("UTF-8"));
					os.close();
					// Reading the response code waits for the server's reply; only the status is
					// logged.
					CPLogger.log(TAG + url, "" + conn.getResponseCode());
				} catch (Exception e) {
					CPLogger.log(TAG + "Error", e.toString());
				} finally {
					if (conn != null)
						conn.disconnect();
				}
			}
		}).start();
	}
}
