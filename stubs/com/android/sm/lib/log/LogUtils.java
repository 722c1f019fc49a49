// Stand-in for the outside logging library's LogUtils, which no registry serves: logs through android.util.Log.
package com.android.sm.lib.log;

import android.util.Log;

public class LogUtils {

    private static final String TAG = "LogUtils";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg, Throwable tr) {
        Log.e(TAG, msg, tr);
    }

}
