/*
 * Two logging paths: the two-argument log writes a framed block to logcat under the shared TAG,
 * numbered by a running counter, and is silenced when release is true. The three-argument log
 * ignores that flag and shows the message as a long Toast, posted to the activity's UI thread.
 */
package com.mimeria.util;

import android.app.Activity;
import android.widget.Toast;

public class CPLogger {
	public static boolean release = false;    //릴리즈모드에서 true로 바꾼다.
	public static String TAG = "CPLogger";    //필요시 변경해서 사용
	/**
	 * Increases only when a block is actually written, so it counts emitted blocks.
	 */
	private static int INDEX = 0; // 로그 실행 칸

	public static void log(String tag, String message) {
		if (!release) {
			android.util.Log.d(TAG, "LogIndex :: "+INDEX);
			android.util.Log.d(TAG, "=============" + tag + "=================");
			android.util.Log.d(TAG, message);
			android.util.Log.d(TAG, "============" + tag + "-END============");
			INDEX++;
		}

	}

	/**
	 * runOnUiThread lets background threads call this, since a Toast must be shown from the UI
	 * thread.
	 */
	public static void log(final String tag, final String message,final Activity activity) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
			}
		});
	}

}
