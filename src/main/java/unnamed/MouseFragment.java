/*
 * Turns touches on a pad into mouse commands. Each move sends the change since the last sent
 * position, and a touch that ends without any move sends a click.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.eshare.ContextApp;
import com.zalletia.eshare.R;
import com.zalletia.eshare.service.MsgPassService;

/** The mouse tab: a touch pad whose moves and taps go to the receiver. */
public class MouseFragment extends Fragment {

    /**
     * Position of the last event that was sent or that began the touch, in pixels relative to the
     * pad.
     */
    private float lastX, lastY;
    private boolean moved;

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View pad = inflater.inflate(R.layout.fragment_mouse, container, false);
        pad.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    moved = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    int dx = Math.round(event.getX() - lastX), dy = Math.round(event.getY() - lastY);
                    // Returning here skips the position update, so sub-pixel moves add up until
                    // they round to a pixel. For example, from 0, a move to 0.4 sends nothing, and
                    // a move to 0.8 then sends 1.
                    if (dx == 0 && dy == 0) return true;
                    // Sent as signed whole pixels, such as "move -3 5".
                    MsgPassService.send(requireContext(), "mouse", "move " + dx + " " + dy);
                    moved = true;
                    break;
                // Up returns early, so its position is not stored; the next down sets a fresh
                // start point.
                case MotionEvent.ACTION_UP:
                    if (!moved) MsgPassService.send(requireContext(), "mouse", "click");
                    return true;
            }
            lastX = event.getX();
            lastY = event.getY();
            return true;
        });
        return pad;
    }

    /** Sends the hardware volume and back keys to the receiver. */
    public void handleKeyDown(int keyCode, KeyEvent event) {
        KeyDispatcher.sendHardwareKey((ContextApp) requireActivity().getApplication(), keyCode);
    }
}
