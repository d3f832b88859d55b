/*
 * Stand-in for the BuzzAd analytics SDK, which no registry serves: it only logs the calls
 * that MainActivity makes, so that the app builds and starts without the ad service.
 */
package com.buzzvil.buzzad.analytics;

import android.content.Context;
import android.util.Log;

public class BATracker {
    private static final String TAG = "BATracker(stand-in)";

    public static void init(Context context, String appId) {
        Log.d(TAG, "init " + appId);
    }

    public static void actionCompleted(Context context) {
        Log.d(TAG, "actionCompleted");
    }
}
