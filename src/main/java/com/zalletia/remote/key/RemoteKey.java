/*
 * Maps each remote button name, as written in KeyCodeButton tags, to the Android key code that can
 * be sent for it.
 */
package com.zalletia.remote.key;

import android.view.KeyEvent;

/** The remote's keys, each with its Android key code. */
public enum RemoteKey {
    UP(KeyEvent.KEYCODE_DPAD_UP),
    DOWN(KeyEvent.KEYCODE_DPAD_DOWN),
    LEFT(KeyEvent.KEYCODE_DPAD_LEFT),
    RIGHT(KeyEvent.KEYCODE_DPAD_RIGHT),
    OK(KeyEvent.KEYCODE_DPAD_CENTER),
    BACK(KeyEvent.KEYCODE_BACK),
    HOME(KeyEvent.KEYCODE_HOME),
    MENU(KeyEvent.KEYCODE_MENU),
    VOLUME_UP(KeyEvent.KEYCODE_VOLUME_UP),
    VOLUME_DOWN(KeyEvent.KEYCODE_VOLUME_DOWN);

    /**
     * Constants are looked up by name, so renaming one breaks any layout tag that uses it.
     */
    private final int code;

    RemoteKey(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
