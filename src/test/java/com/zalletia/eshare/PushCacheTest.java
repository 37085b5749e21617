/*
 * Two flows around local storage. The first browses a folder in the push file list, plays a file
 * on the receiver and fetches the same path from the app's web server, then walks back up and out.
 * The second agrees on first launch and waits for camera images to be cached in the app's cache
 * folder, scaled to fit 480x320.
 */
package com.zalletia.eshare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PushCacheTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void tappedFileIsPlayedAndServedAndBackGoesUp() throws Exception {
        File folder = new File(Environment.getExternalStorageDirectory(), "videos");
        folder.mkdirs();
        Files.write(new File(folder, "a.mp4").toPath(), new byte[] {1});
        Files.write(new File(folder, "b.mp4").toPath(), new byte[] {2, 3});
        AppHost.launch().finish();
        // Closing the receiver at the end of the block frees its sockets even when an assertion
        // fails.
        try (TestReceiver receiver = new TestReceiver()) {
            int port = receiver.connectApp();
            ListView list = receiver.activity.findViewById(R.id.files);
            // Folder entries end in a slash, so videos/ opens the folder and b.mp4 is then a file
            // inside it.
            tap(list, "videos/");
            tap(list, "b.mp4");
            String path = new File(folder, "b.mp4").getAbsolutePath();
            // Tapping a file sends playFile with its absolute path, and that same path is what the
            // web server serves.
            assertEquals("playFile\r\n" + path, receiver.next());
            try (InputStream in = new URL("http://127.0.0.1:" + port + path).openStream()) {
                assertArrayEquals(new byte[] {2, 3}, in.readAllBytes());
            }
            // Back inside a folder goes up, so the root list shows videos/ again; back at the root
            // finishes the activity.
            receiver.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            AppHost.waitFor(() -> list.getCount() > 0 && list.getItemAtPosition(0).equals("videos/"));
            receiver.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertTrue(receiver.activity.isFinishing());
        }
    }

    /**
     * The list fills asynchronously, so it is polled until the named item exists; performItemClick
     * returns false when no listener handled the click, which keeps the poll going.
     */
    private void tap(ListView list, String name) throws InterruptedException {
        AppHost.waitFor(() -> {
            for (int i = 0; i < list.getCount(); i++) {
                if (list.getItemAtPosition(i).equals(name)) return list.performItemClick(null, i, i);
            }
            return false;
        });
    }

    /**
     * Decodes only the dimensions of the cached copy; a missing or unreadable file leaves the
     * width at zero or below, which the wait keeps polling through.
     */
    private BitmapFactory.Options bounds(String name) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(app.getCacheDir(), name).getPath(), options);
        return options;
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void agreementCachesCameraImagesWithin480x320() throws Exception {
        File storage = Files.createTempDirectory("storage").toFile();
        // The temporary storage root and the lowercase dcim/camera folder match the lowercased
        // directory the app passes to the cache service.
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        File camera = new File(storage, "dcim/camera");
        camera.mkdirs();
        for (int size : new int[] {960, 300}) {
            try (FileOutputStream out = new FileOutputStream(new File(camera, size + ".jpg"))) {
                // Makes 960x640 and 300x200 JPEGs, since the height is two thirds of the width.
                Bitmap.createBitmap(size, size * 2 / 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppHost.launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_service_agreenment_agree).performClick();
        AppHost.waitFor(() -> bounds("960.jpg").outWidth > 0 && bounds("300.jpg").outWidth > 0);
        // 960x640 is halved to 480x320 to fit the limit; 300x200 already fits and keeps its width
        // of 300.
        assertEquals(480, bounds("960.jpg").outWidth);
        assertEquals(320, bounds("960.jpg").outHeight);
        assertEquals(300, bounds("300.jpg").outWidth);
    }
}
