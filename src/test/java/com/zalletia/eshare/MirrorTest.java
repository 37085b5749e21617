/*
 * Runs screen mirroring end to end with native graphics. A loopback ServerSocket on the mirror
 * port plays the receiving side, and consent() answers the system capture request with a fake
 * projection token. nextFrameWidth() then draws on the capture surface and reads one
 * length-prefixed JPEG from the accepted socket. connect() opens that socket before connecting the
 * app so the capture service finds it listening. close() finishes the activity and runs pending
 * work before closing both sockets.
 */
package com.zalletia.eshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.BitmapFactory;
import android.media.ImageReader;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IInterface;
import android.view.Surface;

import androidx.test.platform.app.InstrumentationRegistry;

import com.eshare.mirror.AndroidMirrorScreenCaptureService;
import com.eshare.mirror.MirrorManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MirrorTest {

    private TestReceiver receiver;
    private ServerSocket mirror;
    private MainActivity activity;
    private Surface screen;
    private DataInputStream frames;

    @Before
    public void connect() throws Exception {
        mirror = new ServerSocket(AndroidMirrorScreenCaptureService.MIRROR_PORT, 50, InetAddress.getLoopbackAddress());
        // Bounds accept() at ten seconds so a service that never connects fails the test instead
        // of hanging it.
        mirror.setSoTimeout(10_000);
        receiver = new TestReceiver();
        receiver.connectApp();
        activity = receiver.activity;
        // Makes the escreen click show the audio rationale AlertDialog that answerRationale()
        // answers.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO, true);
    }

    @After
    public void close() throws Exception {
        activity.finish();
        AppHost.pump();
        receiver.close();
        mirror.close();
    }

    /** The system's consent screen says yes with a token that allows video; the screen is then captured. */
    private void consent() throws Exception {
        // The Binder hands out a dynamic IMediaProjection proxy: valid, video allowed, audio and
        // secure video refused, flags returned unchanged, task id -1, and null for any other call;
        // asBinder returns this same Binder.
        Binder token = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return (IInterface) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                        new Class<?>[] {IMediaProjection.class}, (proxy, method, args) -> {
                            switch (method.getName()) {
                                case "asBinder": return this;
                                case "isValid": case "canProjectVideo": return true;
                                case "canProjectAudio": case "canProjectSecureVideo": return false;
                                case "applyVirtualDisplayFlags": return args[0];
                                case "getTaskId": return -1;
                                default: return null;
                            }
                        });
            }
        };
        // The capture intent was started for result by the escreen click; an OK result carrying
        // the token is delivered back to it.
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK,
                new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token));
        AppHost.pump();
        // Reads the running service's private reader field; drawing on its surface stands in for a
        // screen change.
        screen = ReflectionHelpers.<ImageReader>getField(AppHost.running(AndroidMirrorScreenCaptureService.class), "reader").getSurface();
        Socket socket = mirror.accept();
        // Two-second reads let the resume test detect that frames stopped, via
        // SocketTimeoutException.
        socket.setSoTimeout(2000);
        frames = new DataInputStream(socket.getInputStream());
    }

    /** Plays a screen change; returns the width of the frame that the receiver gets. */
    private int nextFrameWidth() throws IOException {
        Canvas canvas = screen.lockHardwareCanvas();
        canvas.drawColor(Color.GRAY);
        screen.unlockCanvasAndPost(canvas);
        // Each frame is a four-byte big-endian length followed by that many JPEG bytes; the
        // decoded width is returned.
        byte[] jpeg = frames.readNBytes(frames.readInt());
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth();
    }

    private void answerRationale(int button) {
        AppHost.click(activity.findViewById(R.id.escreen));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        AppHost.pump();
    }

    @Test
    public void asksForAudioThenStreamsFramesAndGoesHome() throws Exception {
        // Declining the rationale must not request the permission; accepting it does, and the
        // grant is then delivered with the recorded request code.
        answerRationale(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        answerRationale(AlertDialog.BUTTON_POSITIVE);
        int request = shadowOf(activity).getLastRequestedPermission().requestCode;
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        activity.onRequestPermissionsResult(request, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        consent();
        // Frames are full display width, and the app goes to the home screen after mirroring
        // starts.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, nextFrameWidth());
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void onResumeStopsFramesButtonResumesFinishStops() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        AppHost.click(activity.findViewById(R.id.escreen));
        consent();
        nextFrameWidth();
        // Resuming the activity pauses capture, so the next read times out; clicking escreen again
        // restarts frames without a new consent, and finishing stops the service.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        AppHost.pump();
        assertThrows(SocketTimeoutException.class, this::nextFrameWidth);
        AppHost.click(activity.findViewById(R.id.escreen));
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, nextFrameWidth());
        activity.finish();
        AppHost.pump();
        assertFalse(MirrorManager.getInstance().isServiceRunning());
    }
}
