/*
 * Drives the real app inside Robolectric by standing in for the system. Services that the app
 * starts or stops are collected from the shadow application and run through ServiceControllers
 * kept by class name, so each service has one instance until it is stopped or launch runs again.
 * pump and click step the main looper and its fake clock, while real threads such as socket IO run
 * on wall time, which is why waitFor polls with real sleeps. start combines these to produce the
 * screen dump.
 */
package com.zalletia.eshare;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Robolectric's part as the app's host, not a test: the README's start command runs it by name. It starts the
 * launcher activity (and with -Dreceiver=IP agrees and connects to that receiver), prints what the screen shows
 * and saves target/screen.png. The tests use its static methods to play the device and the user.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    /**
     * Keyed by service class name, so repeated start intents reach the same instance, as on a
     * device.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

    /** Starts MainActivity with WebServer ready to be bound, as the system does. */
    static MainActivity launch() {
        // Drains pending starts and stops, then destroys every kept service, so each launch begins
        // with a fresh set. State held in static fields survives.
        pump();
        services.values().forEach(ServiceController::destroy);
        services.clear();
        Application app = RuntimeEnvironment.getApplication();
        Service webServer = service(new Intent(app, WebServer.class)).get();
        // Registering the created WebServer's binder makes MainActivity's bindService receive it,
        // with the server already started in onCreate.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, WebServer.class), webServer.onBind(null));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static ServiceController<? extends Service> service(Intent intent) {
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        // Only the first intent for a class creates the service; later intents reuse its
        // controller.
        return services.computeIfAbsent(info.serviceInfo.name, name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    static <T extends Service> T running(Class<T> type) {
        // The service must have been started and not stopped since, or the lookup finds no
        // controller.
        return type.cast(services.get(type.getName()).get());
    }

    /** Starts and stops the services as the app asks and lets the main thread run for 20 ms (callers wait as long). */
    static void pump() {
        Application app = RuntimeEnvironment.getApplication();
        // Two passes are made because the idle between them can run main-thread work that starts
        // or stops more services, which the second pass then handles. The second pass does not
        // idle again.
        for (int i = 0; i < 2; i++) {
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                // Each start intent runs onStartCommand on the kept instance, with flags and
                // startId both 0.
                service(intent).withIntent(intent).startCommand(0, 0);
            }
            for (Intent intent; (intent = shadowOf(app).getNextStoppedService()) != null; ) {
                ServiceController<? extends Service> stopped =
                        services.remove(app.getPackageManager().resolveService(intent, 0).serviceInfo.name);
                // A stop for a service never started here is ignored.
                if (stopped != null) stopped.destroy();
            }
            if (i == 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms of wall time for up to ten seconds, pumping each round so that the
        // main thread and services keep up with background threads.
        for (long end = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            pump();
        }
    }

    /** Runs the activity that `from` started last, lets the user act on it and hands its result back. */
    static <T extends Activity> T startForResult(Activity from, Class<T> type, Consumer<T> user) {
        // Consumes the next pending intent that from started for a result.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        T child = Robolectric.buildActivity(type, intent).setup().get();
        user.accept(child);
        // Only a finished child delivers its result, as on a device; otherwise the caller gets
        // back the still-open activity.
        if (child.isFinishing()) {
            shadowOf(from).receiveResult(intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        }
        return child;
    }

    /** Connects through the device list, typing the IP as the user does, and waits for the attempt to end. */
    static void connect(MainActivity activity, String ip) throws InterruptedException {
        // The device list entry opens FindDeviceActivity for a result, and the typed IP comes back
        // through receiveResult.
        click(activity.findViewById(R.id.ll_devicelist));
        startForResult(activity, FindDeviceActivity.class, list -> {
            ((EditText) list.findViewById(R.id.device_ip)).setText(ip);
            list.findViewById(R.id.connect).performClick();
        });
        // Done once the latest dialog is hidden, whichever dialog that is.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    private static long lastClick;

    /** The user taps a view, a second after the last tap (in any test: the clock starts anew in each). */
    static void click(View view) {
        // Each tap lands at least a second after the previous one, so a 500 ms debounce like
        // ClickUtils' lets it through. For example, at clock 100 with the last tap at 1100, the
        // next tap happens at 2100.
        lastClick = Math.max(lastClick, SystemClock.elapsedRealtime()) + 1000;
        // Idling the looper advances the fake clock and runs whatever was due before the tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(lastClick - SystemClock.elapsedRealtime()));
        view.performClick();
        // Runs the work the click posted before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user touches the view at (x, y). */
    static void touch(View view, int action, float x, float y) {
        // Down time, event time and meta state are all 0, and the coordinates are given relative
        // to the view itself.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /** The text of every TextView under the view, one a line. */
    static String screenText(View view) {
        // A TextView's own children are not visited. Buttons and EditTexts are TextViews, so their
        // labels and typed text are included.
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(screenText(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    @Test
    public void start() throws Exception {
        MainActivity activity = launch();
        // Only with -Dreceiver set are the agreement accepted and the connection made; otherwise
        // the first screen is shown as launched.
        String receiver = System.getProperty("receiver");
        if (receiver != null) {
            // Taps agree on the latest dialog, the one shown at launch.
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_service_agreenment_agree).performClick();
            connect(activity, receiver);
        }
        View screen = activity.getWindow().getDecorView();
        System.out.print("Screen:\n" + screenText(screen));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog.isShowing()) System.out.print("Dialog:\n" + screenText(dialog.getWindow().getDecorView()));
        // The window is drawn at its laid-out size, and native graphics mode gives the bitmap real
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        if (dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            // A dialog draws in its own window, so it is composed on top, centered. For example, a
            // 1080-wide screen with a 900-wide dialog shifts it right by 90 pixels.
            canvas.translate((screen.getWidth() - window.getWidth()) / 2f, (screen.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        // The target folder must already exist in the working directory.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/screen.png");
    }
}
