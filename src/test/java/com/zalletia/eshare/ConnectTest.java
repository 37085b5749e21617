/*
 * Drives the main activity against a local TestReceiver to check connecting, the file web server,
 * reconnecting on a later launch, settings actions, a lost link and leaving. Most tests start with
 * connect(), which creates the receiver, lets it launch and connect the app, and keeps the
 * activity so that opened() and header() can read it. close() after each test frees the receiver
 * so the next test can listen again. The tests share the app's own preferences file, so a test can
 * seed state before launch or check what the app saved.
 */
package com.zalletia.eshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import com.zalletia.remote.key.RemoteKey;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Same preferences file name the app uses, so values written here are what the activity reads
     * on launch.
     */
    private final SharedPreferences sp = app.getSharedPreferences("com.eshare.sharedpreference", Context.MODE_PRIVATE);
    /**
     * Request code the screen-capture intent must be started with; the escreen check compares
     * against it.
     */
    private static final int SCREEN_CAPTURE = 100;
    private TestReceiver receiver;
    private MainActivity activity;

    @After
    public void close() throws Exception {
        // Guard for tests that fail before any receiver was created.
        if (receiver != null) receiver.close();
    }

    /**
     * connectApp both launches and connects the app, so the activity is taken from the receiver
     * afterwards. The returned port is the one the web server test fetches files from.
     */
    private int connect() throws Exception {
        receiver = new TestReceiver();
        int port = receiver.connectApp();
        activity = receiver.activity;
        return port;
    }

    private String opened() {
        // Consumes the next queued activity start, so successive calls see successive starts; with
        // nothing queued the chained call fails with a NullPointerException.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private String header() {
        // The theme text shows the connected device's address or saved name, which the tests
        // compare against.
        return ((TextView) activity.findViewById(R.id.theme)).getText().toString();
    }

    @Test
    public void connectsToTheChosenDevice() throws Exception {
        connect();
        // The device is saved asynchronously, so the test polls device_config before reading the
        // address and the port 2012.
        AppHost.waitFor(() -> sp.getBoolean("device_config", false));
        assertEquals("127.0.0.1", sp.getString("device_ip", ""));
        assertEquals(2012, sp.getInt("device_port", 0));
        // Runs queued main-thread work so the header and push-tab colour are updated before they
        // are read.
        AppHost.pump();
        assertEquals("127.0.0.1", header());
        assertEquals(Color.BLACK, ((TextView) activity.findViewById(R.id.tv_push)).getCurrentTextColor());
    }

    @Test
    public void refusesEmptyIpAndReopensListWhenNothingListens() throws Exception {
        // Storing the agreement first means no agreement dialog covers the device list button.
        sp.edit().putBoolean("eshare_sp_key_agree_service", true).commit();
        activity = AppHost.launch();
        AppHost.click(activity.findViewById(R.id.ll_devicelist));
        // The first click with an empty address must only toast ip_required; the second, with the
        // loopback address and no receiver started, closes the list and attempts the connection.
        FindDeviceActivity list = AppHost.startForResult(activity, FindDeviceActivity.class, l -> {
            l.findViewById(R.id.connect).performClick();
            assertEquals(app.getString(R.string.ip_required), ShadowToast.getTextOfLatestToast());
            ((EditText) l.findViewById(R.id.device_ip)).setText("127.0.0.1");
            l.findViewById(R.id.connect).performClick();
        });
        assertTrue(list.isFinishing());
        // The failure toast comes from background work, so the test polls for it before checking
        // that the device list was opened again.
        AppHost.waitFor(() -> app.getString(R.string.connect_err_try_again).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(FindDeviceActivity.class.getName(), opened());
    }

    @Test
    public void webServerServesStorageFilesAtTheAuthPort() throws Exception {
        int port = connect();
        File file = new File(Environment.getExternalStorageDirectory(), "movie.mp4");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // The URL path is the file's absolute path, so the server maps request paths straight onto
        // storage paths.
        try (InputStream in = new URL("http://127.0.0.1:" + port + file).openStream()) {
            assertArrayEquals(new byte[] {1, 2, 3}, in.readAllBytes());
        }
        // Same path with a suffix that does not exist must answer 404 rather than an empty body.
        URL missing = new URL("http://127.0.0.1:" + port + file + ".missing");
        assertEquals(404, ((HttpURLConnection) missing.openConnection()).getResponseCode());
    }

    @Test
    public void laterLaunchConnectsToTheSavedDeviceOnTheSameWifi() throws Exception {
        // The receiver must listen before launch; here it only checks the hello and auth
        // handshake, since the app itself connects to the saved device.
        receiver = new TestReceiver();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The stored SSID equals the current Wi-Fi's, which is the case where the saved device is
        // reused without asking.
        sp.edit().putBoolean("eshare_sp_key_agree_service", true).putString("device_ip", "127.0.0.1").putString("device_name", "Living room")
                .putString("device_network_ssid", wifi.getConnectionInfo().getSSID())
                .putBoolean("device_config", true).commit();
        activity = AppHost.launch();
        receiver.checkHelloAndAuth();
        AppHost.waitFor(() -> "Living room".equals(header()));
        // No device list is opened when the saved device connects.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void settingsSwitchDeviceAudioAndExit() throws Exception {
        connect();
        AppHost.click(activity.findViewById(R.id.sets));
        AppHost.startForResult(activity, SettingsActivity.class, s -> s.findViewById(R.id.switch_device).performClick());
        assertEquals(FindDeviceActivity.class.getName(), opened());

        AppHost.click(activity.findViewById(R.id.sets));
        AppHost.startForResult(activity, SettingsActivity.class, s -> s.findViewById(R.id.transfer_audio).performClick());
        // The default passed here is true, so the assertion passes only if the app actually wrote
        // false.
        assertFalse(sp.getBoolean("key_eshare_transfer_audio_above_Q", true));
        AppHost.click(activity.findViewById(R.id.escreen));
        // With audio transfer off, no RECORD_AUDIO request comes first; the capture intent is
        // started directly.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(SCREEN_CAPTURE, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        AppHost.click(activity.findViewById(R.id.sets));
        AppHost.startForResult(activity, SettingsActivity.class, s -> s.findViewById(R.id.exit).performClick());
        assertTrue(activity.isFinishing());
        // Exit sends a bye message carrying the device model to the receiver before the activity
        // finishes.
        assertEquals("sayByebye\r\n" + Build.MODEL, receiver.next());
    }

    @Test
    public void lostConnectionOpensTheDeviceList() throws Exception {
        connect();
        // Closing the receiver's side simulates a lost link. The app notices only when it next
        // sends, so each poll presses OK, and peek leaves the start queued for opened().
        receiver.client.close();
        AppHost.waitFor(() -> {
            activity.onKeyCodePressed(RemoteKey.OK);
            return shadowOf(activity).peekNextStartedActivity() != null;
        });
        assertEquals(FindDeviceActivity.class.getName(), opened());
    }

    @Test
    public void leavingSaysByeThenClosesAndReleases() throws Exception {
        int port = connect();
        // Finishing must send bye, close the socket (EOF), stop the web server (connect refused on
        // its port), unbind the one service connection and release the wake lock.
        activity.finish();
        assertEquals("sayByebye\r\n" + Build.MODEL, receiver.next());
        assertEquals("EOF", receiver.next());
        assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }
}
