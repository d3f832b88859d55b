/*
 * Fetches the Play Store details page for a package on its own thread, finds the first version
 * string in the HTML and posts it to the given Handler as what 0. No match, or any exception,
 * posts what 1 with a message instead. The Handler decides which thread gets the result, and each
 * run posts exactly one message.
 */
package com.mimeria.util;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 마켓 상세 페이지에서 앱 버전을 읽어 Handler 로 전달.
 * what 0 : 버전 문자열, what 1 : 오류 메시지
 */
public class MarketVersionCheckerThread extends Thread {
	private static final String MARKET_DETAILS_URL = "https://play.google.com/store/apps/details?hl=ko&id=";
	/**
	 * Matches a quoted dotted number of two or more parts inside [[["…"]], e.g. [[["3.2.1"]] gives
	 * group 1 "3.2.1"; a bare "3" does not match.
	 */
	private static final Pattern VERSION_PATTERN = Pattern.compile("\\[\\[\\[\"(\\d+(?:\\.\\d+)+)\"\\]\\]");

	private Handler mHandler;
	private String mPackageName;

	public MarketVersionCheckerThread(Handler handler, String packageName) {
		mHandler = handler;
		mPackageName = packageName;
	}

	@Override
	public void run() {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(MARKET_DETAILS_URL + mPackageName).openConnection();
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(5000);
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder page = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				// Line breaks are dropped while joining; the pattern does not depend on them.
				page.append(line);
			}
			reader.close();

			Matcher matcher = VERSION_PATTERN.matcher(page);
			if (matcher.find()) {
				mHandler.sendMessage(mHandler.obtainMessage(0, matcher.group(1)));
			} else {
				mHandler.sendMessage(mHandler.obtainMessage(1, "마켓 버전 정보를 찾을 수 없습니다."));
			}
		} catch (Exception e) {
			mHandler.sendMessage(mHandler.obtainMessage(1, e.toString()));
		} finally {
			// Runs after success and failure alike, so the connection is always released.
			if (conn != null)
				conn.disconnect();
		}
	}
}
