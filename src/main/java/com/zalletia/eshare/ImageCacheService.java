package com.zalletia.eshare;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class ImageCacheService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
