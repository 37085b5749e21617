/*
 * Process-wide singleton that lets the capture service reuse a MediaProjection stored by other
 * code, and lets other code see whether that service is running.
 */
package com.eshare.mirror;

import android.media.projection.MediaProjection;

/** Holds the screen-capture permission's MediaProjection and whether the capture service runs. */
public class MirrorManager {

    private static final MirrorManager INSTANCE = new MirrorManager();

    private MediaProjection mediaProjection;
    /**
     * Volatile because the service sets it and other threads may read it; only this package can
     * change it.
     */
    private volatile boolean serviceRunning;

    public static MirrorManager getInstance() {
        return INSTANCE;
    }

    public MediaProjection getMediaProjection() {
        return mediaProjection;
    }

    public void setMediaProjection(MediaProjection mediaProjection) {
        this.mediaProjection = mediaProjection;
    }

    public boolean isServiceRunning() {
        return serviceRunning;
    }

    void setServiceRunning(boolean serviceRunning) {
        this.serviceRunning = serviceRunning;
    }
}
