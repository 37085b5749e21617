package com.zalletia.push;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zalletia.eshare.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PushFragment extends Fragment {

    public static ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_push, container, false);
    }

    public void handleKeyDown(int keyCode, KeyEvent event) {
    }
}
