package com.zalletia.eshare;

import androidx.appcompat.app.AppCompatActivity;

public class FindDeviceActivity extends AppCompatActivity {

    public static boolean isShowing;
}
