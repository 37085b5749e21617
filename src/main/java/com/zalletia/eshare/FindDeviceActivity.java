/*
 * Collects the receiver's IP typed by the user and returns it as the activity result, using the IP
 * as the device name too. An empty entry shows a toast and keeps the screen open.
 */
package com.zalletia.eshare;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import unnamed.ToastUtils;

/** Takes the receiver's IP and hands it back to MainActivity as deviceIp and deviceName. */
public class FindDeviceActivity extends AppCompatActivity {

    /**
     * Static flag that is true from onCreate to onDestroy, so other code can tell whether this
     * screen is open.
     */
    public static boolean isShowing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isShowing = true;
        setContentView(R.layout.activity_find_device);
        EditText ipInput = findViewById(R.id.device_ip);
        findViewById(R.id.connect).setOnClickListener(v -> {
            // Trimmed so that stray spaces neither count as input nor end up in the address.
            String ip = ipInput.getText().toString().trim();
            if (TextUtils.isEmpty(ip)) {
                ToastUtils.makeText(this, getString(R.string.ip_required), Toast.LENGTH_SHORT).show();
                return;
            }
            setResult(RESULT_OK, new Intent().putExtra("deviceIp", ip).putExtra("deviceName", ip));
            finish();
        });
    }

    @Override
    protected void onDestroy() {
        isShowing = false;
        super.onDestroy();
    }
}
