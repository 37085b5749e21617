package com.zalletia.remote;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

import com.zalletia.remote.key.RemoteKey;

public class KeyCodeButton extends AppCompatButton {

    public interface OnKeyCodeListener {
        void onKeyCodePressed(RemoteKey key);

        void onKeyCodeReleased(RemoteKey key);
    }

    public KeyCodeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
