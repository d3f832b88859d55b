/*
 * Stand-in for the IGAWorks analytics SDK, which no registry serves: it only logs the session
 * calls that MainActivity makes, so that the app builds and starts without the analytics service.
 */
package com.igaworks;

import android.app.Activity;
import android.util.Log;

public class IgawCommon {
    private static final String TAG = "IgawCommon(stand-in)";

    public static void startSession(Activity activity) {
        Log.d(TAG, "startSession " + activity.getLocalClassName());
    }

    public static void endSession() {
        Log.d(TAG, "endSession");
    }
}
