package com.zalletia.eshare.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class MsgPassService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
