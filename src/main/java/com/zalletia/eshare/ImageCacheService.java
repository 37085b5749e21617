/*
 * Makes small JPEG copies of every image in a folder into the cache directory on a background
 * thread, then stops the service for that start request. Each start gets its own thread, and
 * stopSelf(startId) stops the service only once no later request is pending.
 */
package com.zalletia.eshare;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import unnamed.LogUtils;

/** Writes a copy of each image in extra "dir", scaled to fit 480x320, into the app's cache folder. */
public class ImageCacheService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String dir = intent.getStringExtra("dir");
        new Thread(() -> {
            File[] images = new File(dir).listFiles();
            // listFiles returns null for a missing or unreadable folder, which is treated as
            // empty. Files that do not decode as images are skipped in cache.
            for (File image : images == null ? new File[0] : images) cache(image);
            stopSelf(startId);
        }).start();
        return START_NOT_STICKY;
    }

    private void cache(File image) {
        Bitmap bitmap = BitmapFactory.decodeFile(image.getPath());
        if (bitmap == null) return;
        // The scale never exceeds 1, so small images keep their size. For example, 1920x1080 gives
        // min(0.25, 0.296) = 0.25 and becomes 480x270.
        float scale = Math.min(1f, Math.min(480f / bitmap.getWidth(), 320f / bitmap.getHeight()));
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        // The copy is named after the source file, so a same-named image from another folder
        // replaces it.
        try (OutputStream out = new FileOutputStream(new File(getCacheDir(), image.getName()))) {
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            LogUtils.info("cache failed: " + e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
