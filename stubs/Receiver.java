// Stand-in for the receiving device (a TV or box), which is not rebuilt here: it plays the receiver on loopback.
// It prints each command that the phone sends on the command port, keeps the phone's HTTP port from auth, on
// playFile fetches the file from the phone's web server and prints its byte count, and prints the size of each
// mirror frame (port 51040) and the audio bytes it gets (port 25123).
// Run: java stubs/Receiver.java [command port, 2012 by default]

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public class Receiver {

    static int httpPort;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2012;
        listen(51040, in -> {
            while (true) System.out.println("mirror frame: " + in.readNBytes(in.readInt()).length + " bytes");
        });
        listen(25123, in -> {
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) > 0; ) System.out.println("audio: " + n + " bytes");
        });
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("receiver: commands on port " + port);
            while (true) {
                Socket phone = server.accept();
                new Thread(() -> commands(phone)).start();
            }
        }
    }

    interface Stream {
        void read(DataInputStream in) throws IOException;
    }

    static void listen(int port, Stream stream) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (true) {
                try (Socket phone = server.accept()) {
                    stream.read(new DataInputStream(phone.getInputStream()));
                } catch (IOException e) {
                    System.out.println("receiver: port " + port + ": " + e);
                }
            }
        }).start();
    }

    static void commands(Socket phone) {
        StringBuilder text = new StringBuilder();
        byte[] buffer = new byte[4096];
        try (InputStream in = phone.getInputStream()) {
            for (int n; (n = in.read(buffer)) > 0; ) {
                text.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
                for (int end; (end = text.indexOf("\r\n\r\n")) >= 0; text.delete(0, end + 4)) {
                    String[] command = text.substring(0, end).split("\r\n", 2);
                    String arguments = command.length > 1 ? command[1] : "";
                    System.out.println("command: " + command[0] + " " + arguments);
                    if (command[0].equals("auth")) httpPort = Integer.parseInt(arguments.split(" ")[1]);
                    if (command[0].equals("playFile")) fetch(phone.getInetAddress().getHostAddress(), arguments);
                }
            }
        } catch (IOException e) {
            System.out.println("receiver: " + e);
        }
        System.out.println("receiver: phone disconnected");
    }

    static void fetch(String phone, String path) {
        try (InputStream in = new URI("http", null, phone, httpPort, path, null, null).toURL().openStream()) {
            System.out.println("fetched " + path + ": " + in.readAllBytes().length + " bytes");
        } catch (Exception e) {
            System.out.println("fetch failed: " + e);
        }
    }
}
