/*
 * Holds, for the whole process, the receiver's socket and address that MsgPassService writes
 * commands to and the mirror service connects by, the ports reported by other parts, and the file
 * last pushed. Setters simply overwrite, and setConnection with nulls is how a failed send marks
 * the connection as gone.
 */
package com.eshare;

import android.app.Application;

import java.io.File;
import java.net.Socket;

/** Application-wide state: the receiver's connection, the web server's port and the file being pushed. */
public class ContextApp extends Application {

    private Socket socket;
    private String deviceIp;
    private String deviceName;
    private int devicePort;
    private int speakerPort;
    private int httpPort;
    private File currentFile;

    public Socket getSocket() {
        return socket;
    }

    public String getDeviceIp() {
        return deviceIp;
    }

    public void setConnection(Socket socket, String deviceIp, int devicePort) {
        this.socket = socket;
        this.deviceIp = deviceIp;
        this.devicePort = devicePort;
    }

    /**
     * Stores the connection fields through setConnection, so both paths set them the same way, and
     * then adds the name.
     */
    public void setDevice(Socket socket, String deviceIp, String deviceName, int devicePort) {
        setConnection(socket, deviceIp, devicePort);
        this.deviceName = deviceName;
    }

    public int getSpeakerPort() {
        return speakerPort;
    }

    public void setSpeakerPort(int speakerPort) {
        this.speakerPort = speakerPort;
    }

    public int getHttpPort() {
        return httpPort;
    }

    public void setHttpPort(int httpPort) {
        this.httpPort = httpPort;
    }

    public void setCurrentFile(File currentFile) {
        this.currentFile = currentFile;
    }
}
