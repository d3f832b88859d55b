/*
 * Turns the first back press into a warning toast and finishes the activity only if the next press
 * comes within two seconds.
 */
package com.mimeria.util;

import android.app.Activity;
import android.os.SystemClock;
import android.widget.Toast;

/**
 * 뒤로가기를 2초 안에 두 번 누르면 Activity 를 종료
 */
public class BackPressCloseHandler {
	private static final long CLOSE_INTERVAL = 2000;

	private long backKeyPressedTime = 0;
	private Toast toast;
	private Activity activity;

	public BackPressCloseHandler(Activity activity) {
		this.activity = activity;
	}

	public void onBackPressed() {
		long now = SystemClock.elapsedRealtime();
		// A null toast means no earlier press; presses at 1000 and 3500 ms both warn, since 3500
		// is past 1000 + 2000.
		if (toast == null || now > backKeyPressedTime + CLOSE_INTERVAL) {
			backKeyPressedTime = now;
			toast = Toast.makeText(activity, "'뒤로' 버튼을 한번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT);
			toast.show();
			return;
		}
		toast.cancel();
		activity.finish();
	}
}
