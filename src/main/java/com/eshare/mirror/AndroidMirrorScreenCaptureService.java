/*
 * Captures the screen through a MediaProjection into an ImageReader, then compresses each frame on
 * a background handler thread and writes it to a socket opened on that same thread. It can also
 * record played media and game audio to a second socket. onStartCommand takes the projection
 * either from a fresh permission result in extra "data", going foreground first, or from
 * MirrorManager, and it sets up only once per service instance. The broadcast receiver pauses and
 * resumes sending without stopping capture, and onDestroy undoes the setup only when a projection
 * was obtained.
 */
package com.eshare.mirror;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioPlaybackCaptureConfiguration;
import android.media.AudioRecord;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.DisplayMetrics;

import com.eshare.ContextApp;
import com.zalletia.eshare.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;

import unnamed.LogUtils;

/**
 * Streams the screen to the receiver's mirror port, each frame a 4-byte big-endian length and a JPEG, and with
 * RECORD_AUDIO and the audio setting on, the played sound as 16-bit PCM to the speaker port.
 */
public class AndroidMirrorScreenCaptureService extends Service {

    public static final int MIRROR_PORT = 51040;

    private final HandlerThread thread = new HandlerThread("mirror");
    private MediaProjection projection;
    private ImageReader reader;
    private VirtualDisplay display;
    private AudioRecord audio;
    private Socket video;
    /**
     * Starts true so frames flow at once. The receiver changes it on the main thread while the
     * handler and audio threads read it, which is why it is volatile.
     */
    private volatile boolean sending = true;

    private final BroadcastReceiver control = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action other than startmirror pauses both video and audio sending; with this
            // filter, that means stopmirror.
            sending = "com.eshare.mirror.startmirror".equals(intent.getAction());
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A second start command during capture is ignored, so the projection, receiver and thread
        // are set up once. Calling thread.start twice would throw.
        if (projection != null) return START_NOT_STICKY;
        Intent data = intent.getParcelableExtra("data");
        if (data != null) {
            NotificationManager notifications = getSystemService(NotificationManager.class);
            notifications.createNotificationChannel(
                    new NotificationChannel("mirror", getString(R.string.mirror), NotificationManager.IMPORTANCE_LOW));
            Notification notification = new Notification.Builder(this, "mirror")
                    .setSmallIcon(R.drawable.push_selected).setContentTitle(getString(R.string.mirror)).build();
            // The service must be in the foreground with the media projection type before
            // getMediaProjection is called on recent Android versions. The code and data extras
            // carry the screen-capture permission result.
            startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
            projection = getSystemService(MediaProjectionManager.class).getMediaProjection(intent.getIntExtra("code", 0), data);
        } else {
            // Without a fresh permission result, the projection stored in MirrorManager is reused;
            // if that is null too, the service stops just below.
            projection = MirrorManager.getInstance().getMediaProjection();
        }
        if (projection == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Marked running only once a projection exists; onDestroy clears it.
        MirrorManager.getInstance().setServiceRunning(true);
        IntentFilter filter = new IntentFilter("com.eshare.mirror.startmirror");
        filter.addAction("com.eshare.mirror.stopmirror");
        // From Android 13, a runtime receiver must declare whether it is exported. NOT_EXPORTED
        // limits the start and stop broadcasts to this app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(control, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(control, filter);
        }

        ContextApp app = (ContextApp) getApplication();
        thread.start();
        Handler handler = new Handler(thread.getLooper());
        // Network work is not allowed on the main thread, so the socket opens on the handler
        // thread. This task is queued before any frame callback can exist, so sendFrame sees a
        // null socket only if connecting failed, and then every frame is dropped.
        handler.post(() -> {
            try {
                video = new Socket(app.getDeviceIp(), MIRROR_PORT);
            } catch (IOException e) {
                LogUtils.info("mirror connection failed: " + e);
            }
        });
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The reader matches the screen size, and RGBA_8888 matches the ARGB_8888 bitmap copy in
        // sendFrame byte for byte. Two buffers let one frame be read while the next is drawn.
        reader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2);
        reader.setOnImageAvailableListener(this::sendFrame, handler);
        // When the system stops the projection, the service stops itself, and onDestroy releases
        // the rest.
        projection.registerCallback(new MediaProjection.Callback() {
            @Override
            public void onStop() {
                stopSelf();
            }
        }, handler);
        // AUTO_MIRROR makes the virtual display show the device screen's content, drawn into the
        // reader's surface.
        display = projection.createVirtualDisplay("mirror", metrics.widthPixels, metrics.heightPixels,
                metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, reader.getSurface(), null, null);
        // Audio needs all three: Android 10 for playback capture, the record permission, and the
        // stored setting. The setting defaults to on and uses the same key that SettingsActivity
        // toggles.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                && checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
                && getSharedPreferences("com.eshare.sharedpreference", MODE_PRIVATE)
                        .getBoolean("key_eshare_transfer_audio_above_Q", true)) {
            // A failure building or starting the recorder only drops audio; video keeps running.
            try {
                startAudio(app.getDeviceIp(), app.getSpeakerPort());
            } catch (RuntimeException e) {
                LogUtils.info("audio capture unavailable: " + e);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Runs on the handler thread for each new image. Try-with-resources closes the image every
     * time, even when the frame is skipped, so the two-image reader never fills up and stalls.
     */
    private void sendFrame(ImageReader imageReader) {
        try (Image image = imageReader.acquireNextImage()) {
            if (image == null || video == null || !sending) return;
            Image.Plane plane = image.getPlanes()[0];
            // The row stride can be wider than the image because of padding, so the bitmap is made
            // one stride wide. For example, a stride of 4352 bytes with a pixel stride of 4 gives
            // a bitmap 1088 wide for a 1080-pixel image, so copyPixelsFromBuffer matches the
            // buffer exactly.
            Bitmap rows = Bitmap.createBitmap(plane.getRowStride() / plane.getPixelStride(), image.getHeight(),
                    Bitmap.Config.ARGB_8888);
            rows.copyPixelsFromBuffer(plane.getBuffer());
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // Crops the padding back to the real width before compressing at quality 70.
            Bitmap.createBitmap(rows, 0, 0, image.getWidth(), image.getHeight())
                    .compress(Bitmap.CompressFormat.JPEG, 70, jpeg);
            // The length is known only after compressing, which is why the JPEG is buffered in
            // memory before anything is written.
            DataOutputStream out = new DataOutputStream(video.getOutputStream());
            out.writeInt(jpeg.size());
            jpeg.writeTo(out);
            out.flush();
        } catch (IOException e) {
            LogUtils.info("mirror send failed: " + e);
            // Any write failure ends the whole mirror session, not just this frame.
            stopSelf();
        }
    }

    /**
     * Captures only media and game usages at 44100 Hz stereo and streams the raw bytes on its own
     * thread with no framing.
     */
    private void startAudio(String ip, int port) {
        AudioPlaybackCaptureConfiguration config = new AudioPlaybackCaptureConfiguration.Builder(projection)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA).addMatchingUsage(AudioAttributes.USAGE_GAME).build();
        audio = new AudioRecord.Builder().setAudioPlaybackCaptureConfig(config)
                .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setSampleRate(44100).setChannelMask(AudioFormat.CHANNEL_IN_STEREO).build())
                .build();
        // The thread keeps its own reference to this recorder.
        AudioRecord record = audio;
        record.startRecording();
        new Thread(() -> {
            byte[] buffer = new byte[4096];
            // The speaker socket lives only as long as the loop; try-with-resources closes it when
            // recording stops.
            try (Socket speaker = new Socket(ip, port)) {
                OutputStream out = speaker.getOutputStream();
                // Loops until the recorder stops recording, which release in onDestroy brings
                // about. A negative read result is an error code and is skipped.
                while (record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                    int n = record.read(buffer, 0, buffer.length);
                    // While paused, audio is still read and discarded, so resuming sends current
                    // sound rather than a backlog.
                    if (n > 0 && sending) out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                LogUtils.info("audio send failed: " + e);
            }
        }).start();
    }

    @Override
    public void onDestroy() {
        MirrorManager.getInstance().setServiceRunning(false);
        // Only a start that obtained a projection registered the receiver and created the reader
        // and display, so cleanup is limited to that case. Unregistering a receiver that was never
        // registered would throw.
        if (projection != null) {
            unregisterReceiver(control);
            // quitSafely lets frames already due on the queue finish before the thread ends.
            thread.quitSafely();
            display.release();
            reader.close();
            if (audio != null) audio.release();
            projection.stop();
            try {
                if (video != null) video.close();
            } catch (IOException e) {
                LogUtils.info("mirror close failed: " + e);
            }
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
