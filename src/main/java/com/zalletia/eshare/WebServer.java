/*
 * Runs an embedded NanoHTTPD server on a port chosen by the system for the life of the service. It
 * records that port in ContextApp and returns it to binders through IHttpServer. The request path
 * is read as an absolute file path, so /storage/... in the URL names that file directly.
 */
package com.zalletia.eshare;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;

import com.eshare.ContextApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;
import unnamed.LogUtils;

/** Serves the files under external storage over HTTP, by absolute path, on a free port. */
public class WebServer extends Service {

    /**
     * Port 0 asks the system for any free port; getListeningPort reads back which one was chosen.
     */
    private final NanoHTTPD server = new NanoHTTPD(0) {
        @Override
        public Response serve(IHTTPSession session) {
            try {
                // Canonicalizing resolves .. segments and links before the prefix check, so the
                // check compares the real location.
                File file = new File(session.getUri()).getCanonicalFile();
                // The trailing separator means only paths inside the root match, not a sibling
                // folder whose name begins with the root's name.
                String root = Environment.getExternalStorageDirectory().getCanonicalPath() + File.separator;
                if (file.isFile() && file.getPath().startsWith(root)) {
                    return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(file.getName()),
                            new FileInputStream(file), file.length());
                }
            } catch (IOException e) {
                LogUtils.info("serve failed: " + e);
            }
            // Missing files, folders, paths outside storage and IO errors all get the same 404.
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            server.start();
        } catch (IOException e) {
            LogUtils.info("web server failed: " + e);
        }
        ((ContextApp) getApplication()).setHttpPort(server.getListeningPort());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new IHttpServer.Stub() {
            @Override
            public int getPort() {
                return server.getListeningPort();
            }
        };
    }

    @Override
    public void onDestroy() {
        server.stop();
        super.onDestroy();
    }
}
