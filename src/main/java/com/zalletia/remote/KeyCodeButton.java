/*
 * Button that turns its android:tag into a RemoteKey and reports touch down and touch up to a
 * listener, so holding a key can be told apart from tapping it; normal button handling still runs
 * afterwards.
 */
package com.zalletia.remote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatButton;

import com.zalletia.remote.key.RemoteKey;

/** A button for one RemoteKey, named by its android:tag; pressing and releasing it calls the listener. */
public class KeyCodeButton extends AppCompatButton {

    public interface OnKeyCodeListener {
        void onKeyCodePressed(RemoteKey key);

        void onKeyCodeReleased(RemoteKey key);
    }

    private OnKeyCodeListener listener;

    public KeyCodeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnKeyCodeListener(OnKeyCodeListener listener) {
        this.listener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The tag must be exactly a RemoteKey constant name. A missing tag or any other text makes
        // valueOf throw on the first touch.
        RemoteKey key = RemoteKey.valueOf((String) getTag());
        if (listener != null && event.getAction() == MotionEvent.ACTION_DOWN) listener.onKeyCodePressed(key);
        if (listener != null && event.getAction() == MotionEvent.ACTION_UP) listener.onKeyCodeReleased(key);
        // Passing the event to the superclass keeps the pressed state and click handling.
        return super.onTouchEvent(event);
    }
}
