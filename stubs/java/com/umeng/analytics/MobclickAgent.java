/*
 * Stand-in for the umeng analytics SDK's MobclickAgent: session starts and stops of the app's
 * screens, written to the log since no analytics service exists here.
 */
package com.umeng.analytics;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

public class MobclickAgent {

    private static final String TAG = "MobclickAgent";
    private static long sessionStart;

    public static synchronized void onResume(Context context) {
        sessionStart = SystemClock.elapsedRealtime();
        Log.d(TAG, "session start: " + context.getClass().getName());
    }

    public static synchronized void onPause(Context context) {
        Log.d(TAG, "session end: " + context.getClass().getName() + ", "
                + (SystemClock.elapsedRealtime() - sessionStart) + " ms");
    }
}
