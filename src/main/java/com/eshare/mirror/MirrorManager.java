package com.eshare.mirror;

import android.media.projection.MediaProjection;

public class MirrorManager {

    private static final MirrorManager INSTANCE = new MirrorManager();

    public static MirrorManager getInstance() {
        return INSTANCE;
    }

    public void setMediaProjection(MediaProjection mediaProjection) {
    }

    public boolean isServiceRunning() {
        return false;
    }
}
