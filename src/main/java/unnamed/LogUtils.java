/*
 * Writes info and debug messages to Android's log under one shared tag.
 */
package unnamed;

import android.util.Log;

public class LogUtils {

    private static final String TAG = "eshare";

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }
}
