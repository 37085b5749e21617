/*
 * Settings screen whose choices reach other parts in three ways. Result code 1 tells the opener to
 * switch device, and the audio switch writes straight to the shared preferences that the mirror
 * service reads when it starts. Exit posts an EXIT event on EventBus.
 */
package com.zalletia.eshare;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;

import com.zalletia.eshare.model.EventCollections;

import org.greenrobot.eventbus.EventBus;

/** Switch device (result 1), the mirror audio setting and exit. */
public class SettingsActivity extends AppCompatActivity {

    private static final String KEY_TRANSFER_AUDIO = "key_eshare_transfer_audio_above_Q";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        SharedPreferences sp = getSharedPreferences("com.eshare.sharedpreference", Context.MODE_PRIVATE);
        CompoundButton audio = findViewById(R.id.transfer_audio);
        // Defaults to true like the mirror service's read, so a missing key means the same in both
        // places.
        audio.setChecked(sp.getBoolean(KEY_TRANSFER_AUDIO, true));
        // apply writes in the background. The mirror service reads the value only at its next
        // start, so a change does not affect a running mirror.
        audio.setOnCheckedChangeListener((button, checked) -> sp.edit().putBoolean(KEY_TRANSFER_AUDIO, checked).apply());
        findViewById(R.id.switch_device).setOnClickListener(v -> {
            setResult(1);
            finish();
        });
        findViewById(R.id.exit).setOnClickListener(v -> {
            EventBus.getDefault().post(new EventCollections(EventCollections.EXIT));
            finish();
        });
    }
}
