package com.zalletia.eshare;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A receiver on loopback for the tests: takes connections on port 2012 and queues each command it reads. */
class TestReceiver implements AutoCloseable {

    final ServerSocket server = new ServerSocket();
    final BlockingQueue<String> commands = new LinkedBlockingQueue<>();
    volatile Socket client;

    TestReceiver() throws IOException {
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress("127.0.0.1", 2012));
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
                for (int end; (end = text.indexOf("\r\n\r\n")) >= 0; text.delete(0, end + 4)) {
                    commands.add(text.substring(0, end));
                }
            }
        } catch (IOException e) {
            return;
        }
        commands.add("EOF");
    }

    /** The next command, "name\r\narguments", while the app runs. */
    String next() throws InterruptedException {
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
