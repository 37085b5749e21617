/*
 * Plays the receiving device for the app's tests. A background thread accepts loopback connections
 * on port 2012 and splits each byte stream into commands, each ended by a blank line, then queues
 * them for the test thread. connectApp stores the agreement flag, launches the app and connects
 * it, then checks the first two commands with checkHelloAndAuth. next reads each later command,
 * calling AppHost.pump between short polls of the queue. close ends the accept thread by closing
 * the server socket.
 */
package com.zalletia.eshare;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A receiver on loopback for the tests: takes connections on port 2012 and queues each command it reads. */
class TestReceiver implements AutoCloseable {

    final ServerSocket server = new ServerSocket(2012, 50, InetAddress.getLoopbackAddress());
    final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
    /**
     * Volatile because the accept thread writes it and close reads it on the test thread.
     */
    volatile Socket client;
    MainActivity activity;

    TestReceiver() throws IOException {
        // Connections are served one at a time: read blocks until the current client's stream
        // ends, so a second connection waits in the backlog. Once close shuts the server, accept
        // throws and the loop ends.
        new Thread(() -> {
            try {
                while (true) read(client = server.accept());
            } catch (IOException closed) {
            }
        }).start();
    }

    private void read(Socket socket) {
        StringBuilder text = new StringBuilder();
        byte[] buffer = new byte[4096];
        try (InputStream in = socket.getInputStream()) {
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
                // Each complete command is queued without its four-byte terminator and then
                // removed from the buffer, while a partial tail waits for more bytes. For example,
                // "a\r\n\r\nb" queues "a" and keeps "b".
                for (int end; (end = text.indexOf("\r\n\r\n")) >= 0; text.delete(0, end + 4)) {
                    commands.add(text.substring(0, end));
                }
            }
        } catch (IOException e) {
            return;
        }
        // "EOF" is queued only when the stream ends normally, not after a read error, so a test
        // can see the disconnect as a command.
        commands.add("EOF");
    }

    /** Launches the app with the agreement given and connects it here through the device list. */
    int connectApp() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("com.eshare.sharedpreference", Context.MODE_PRIVATE)
                .edit().putBoolean("eshare_sp_key_agree_service", true).commit();
        activity = AppHost.launch();
        AppHost.connect(activity, "127.0.0.1");
        return checkHelloAndAuth();
    }

    /** Takes hello and auth; returns the HTTP port that auth names. */
    int checkHelloAndAuth() throws Exception {
        assertEquals("sayHello\r\n" + Build.MODEL, next());
        // Splitting on CRLF or a space turns "auth\r\n<dir> <port> onelong" into four parts, so
        // index 2 holds the port.
        String[] auth = next().split("\r\n| ");
        assertEquals("auth", auth[0]);
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), auth[1]);
        assertEquals("onelong", auth[3]);
        return Integer.parseInt(auth[2]);
    }

    /** The next command, "name\r\narguments", while the app runs. */
    String next() throws InterruptedException {
        // The loop makes at most 200 polls of 50 ms each, so the test fails after about ten
        // seconds of waiting plus pump time.
        for (int i = 0; i < 200; i++) {
            AppHost.pump();
            String command = commands.poll(50, TimeUnit.MILLISECONDS);
            if (command != null) return command;
        }
        throw new AssertionError("no command");
    }

    @Override
    public void close() throws IOException {
        server.close();
        if (client != null) client.close();
    }
}
