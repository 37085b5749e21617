/*
 * Debounces taps with one app-wide timestamp shared by every caller.
 */
package unnamed;

import android.os.SystemClock;

public class ClickUtils {

    private static final long MIN_INTERVAL = 500;
    /**
     * Starting at minus the interval lets the very first click pass even right after boot, when
     * elapsedRealtime is near zero.
     */
    private static long lastClickTime = -MIN_INTERVAL;

    /** True for a click less than MIN_INTERVAL ms after the last one that was let through. */
    public static boolean isFastClick() {
        long now = SystemClock.elapsedRealtime();
        if (now - lastClickTime < MIN_INTERVAL) return true;
        lastClickTime = now;
        return false;
    }
}
