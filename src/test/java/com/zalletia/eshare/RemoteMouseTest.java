/*
 * Connects the app through a TestReceiver before each test and closes it afterwards. It checks
 * that remote buttons, pad gestures and a hardware volume key each reach the receiver as messages,
 * in the order they happened.
 */
package com.zalletia.eshare;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteMouseTest {

    private TestReceiver connection;

    @Before
    public void connect() throws Exception {
        connection = new TestReceiver();
        connection.connectApp();
    }

    @After
    public void close() throws Exception {
        connection.close();
    }

    /**
     * Buttons are found by tag inside the content view and get a down and up touch at one point.
     */
    private void tap(String key) {
        View button = connection.activity.findViewById(R.id.id_content).findViewWithTag(key);
        AppHost.touch(button, MotionEvent.ACTION_DOWN, 1, 1);
        AppHost.touch(button, MotionEvent.ACTION_UP, 1, 1);
    }

    @Test
    public void remoteKeysReachTheReceiverInOrder() throws Exception {
        AppHost.click(connection.activity.findViewById(R.id.to_remote));
        tap("UP");
        tap("OK");
        assertEquals("keyevent\r\n" + KeyEvent.KEYCODE_DPAD_UP, connection.next());
        assertEquals("keyevent\r\n" + KeyEvent.KEYCODE_DPAD_CENTER, connection.next());
    }

    @Test
    public void padMovesAndClicks() throws Exception {
        AppHost.click(connection.activity.findViewById(R.id.to_mouse));
        View pad = connection.activity.findViewById(R.id.pad);
        // Down at (10,10) and a move to (40,30) send one move of 30 by 20; the dragged gesture
        // sends nothing more. A second down and up without movement sends click.
        AppHost.touch(pad, MotionEvent.ACTION_DOWN, 10, 10);
        AppHost.touch(pad, MotionEvent.ACTION_MOVE, 40, 30);
        AppHost.touch(pad, MotionEvent.ACTION_UP, 40, 30);
        AppHost.touch(pad, MotionEvent.ACTION_DOWN, 40, 30);
        AppHost.touch(pad, MotionEvent.ACTION_UP, 40, 30);
        assertEquals("mouse\r\nmove 30 20", connection.next());
        assertEquals("mouse\r\nclick", connection.next());
    }

    @Test
    public void hardwareVolumeKeyReachesTheReceiver() throws Exception {
        AppHost.click(connection.activity.findViewById(R.id.to_remote));
        // A hardware key press is forwarded as a keyevent with its own key code.
        connection.activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals("keyevent\r\n" + KeyEvent.KEYCODE_VOLUME_UP, connection.next());
    }
}
