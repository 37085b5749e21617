/*
 * Turns Android key codes into keyevent commands sent through MsgPassService. A static filter
 * passes only the hardware keys meant for the receiver.
 */
package unnamed;

import android.view.KeyEvent;

import com.eshare.ContextApp;
import com.zalletia.eshare.service.MsgPassService;

/** Sends Android key codes to the receiver. */
public class KeyDispatcher {

    private final ContextApp app;

    public KeyDispatcher(ContextApp app) {
        this.app = app;
    }

    public void sendKey(int code) {
        // The code is sent as decimal text; for example, volume up is sent as 24.
        MsgPassService.send(app, "keyevent", String.valueOf(code));
    }

    /** The hardware keys that the remote and mouse tabs pass on: volume up, volume down and back. */
    public static void sendHardwareKey(ContextApp app, int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_BACK) {
            new KeyDispatcher(app).sendKey(keyCode);
        }
    }
}
