package com.zalletia.eshare;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

import unnamed.PermissionRationaleRequest;

/** Runs MainActivity's @PermissionNeeded methods once their permission is granted. */
final class MainActivityPermissionsDispatcher {

    private static final int REQUEST_START_MIRROR = 0;
    private static final int REQUEST_START_CACHE = 1;
    private static final String[] PERMISSION_START_MIRROR = {Manifest.permission.RECORD_AUDIO};
    private static final String[] PERMISSION_START_CACHE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private MainActivityPermissionsDispatcher() {
    }

    static void startMirrorWithPermissionCheck(MainActivity target) {
        if (granted(target, PERMISSION_START_MIRROR[0])) {
            target.startMirrorWithPermission();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(target, PERMISSION_START_MIRROR[0])) {
            target.onAudioPermissionRationale(new PermissionRationaleRequest() {
                @Override
                public void proceed() {
                    ActivityCompat.requestPermissions(target, PERMISSION_START_MIRROR, REQUEST_START_MIRROR);
                }

                @Override
                public void cancel() {
                }
            });
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_START_MIRROR, REQUEST_START_MIRROR);
        }
    }

    static void startCacheServiceWithPermissionCheck(MainActivity target) {
        if (granted(target, PERMISSION_START_CACHE[0])) {
            target.startCacheService();
        } else {
            ActivityCompat.requestPermissions(target, PERMISSION_START_CACHE, REQUEST_START_CACHE);
        }
    }

    static void onRequestPermissionsResult(MainActivity target, int requestCode, int[] grantResults) {
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) return;
        if (requestCode == REQUEST_START_MIRROR) {
            target.startMirrorWithPermission();
        } else if (requestCode == REQUEST_START_CACHE) {
            target.startCacheService();
        }
    }

    private static boolean granted(MainActivity target, String permission) {
        return ActivityCompat.checkSelfPermission(target, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
