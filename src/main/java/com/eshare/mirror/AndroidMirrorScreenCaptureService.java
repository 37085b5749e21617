package com.eshare.mirror;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AndroidMirrorScreenCaptureService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
