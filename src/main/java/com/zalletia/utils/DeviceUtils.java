/*
 * One version check telling callers whether screen capture needs a foreground service.
 */
package com.zalletia.utils;

import android.os.Build;

public class DeviceUtils {

    /** Screen capture must run in a foreground service from Android 10 (Q) on. */
    public static boolean needsForegroundService() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
