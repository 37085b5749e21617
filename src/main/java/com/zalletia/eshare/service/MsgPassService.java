/*
 * Queues text commands onto the single socket held in ContextApp. send builds the frame (a name
 * line, an arguments line and a blank line) and delivers it through startService. onStartCommand
 * hands each frame to one shared single-thread executor, so commands leave in the order they were
 * started. A write failure clears the connection and posts DISCONNECTED.
 */
package com.zalletia.eshare.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.eshare.ContextApp;
import com.zalletia.eshare.model.EventCollections;

import org.greenrobot.eventbus.EventBus;

import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.LogUtils;

/** Writes each "command" extra, in order and off the main thread, to the receiver's socket. */
public class MsgPassService extends Service {

    /**
     * Static and single-threaded, so order holds across service instances and no two writes
     * interleave on the socket.
     */
    private static final ExecutorService sender = Executors.newSingleThreadExecutor();

    /** Sends "name\r\narguments\r\n\r\n" to the receiver. */
    public static void send(Context context, String name, String arguments) {
        context.startService(new Intent(context, MsgPassService.class)
                .putExtra("command", name + "\r\n" + arguments + "\r\n\r\n"));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ContextApp app = (ContextApp) getApplication();
        // The socket is read on the main thread when the command arrives, and commands sent while
        // not connected are dropped silently.
        Socket socket = app.getSocket();
        String command = intent.getStringExtra("command");
        if (socket == null) return START_NOT_STICKY;
        sender.execute(() -> {
            try {
                OutputStream out = socket.getOutputStream();
                out.write(command.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (Exception e) {
                LogUtils.info("send failed: " + e);
                // Nulling the stored socket makes later commands drop early. Tasks already queued
                // keep their own socket reference and may each fail and post again.
                app.setConnection(null, null, 0);
                EventBus.getDefault().post(new EventCollections(EventCollections.DISCONNECTED));
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
