/*
 * Keeps one AsyncHttpServer for the process. The constructor makes a random hex key and registers
 * every route, so the server exists before start is called. start listens on port 8080 and records
 * the address. start, stop and the server's error callback all go through notifyStatus, which
 * updates the running flag and tells the optional listener. buildDownloadUrl builds links for the
 * download.json route that DownloadHandler serves.
 */
package com.dranofen.mobi360.http.server;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.http.body.MultipartFormDataBody;
import com.koushikdutta.async.http.body.Part;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.dranofen.mobi360.util.HexUtil;
import com.dranofen.mobi360.util.IpAddressUtil;
import com.dranofen.mobi360.util.Logger;
import com.dranofen.mobi360.util.NetworkUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class HttpServer {

    private Context context;
    private boolean running = false;
    private String address = null;
    private IOnHttpServerStatusChange statusListener;

    private String key = null;

    private AsyncHttpServer server;
    private HashMap<WebSocket, String> sessions = new HashMap<WebSocket, String>();

    private static HttpServer instance;

    private HttpServer(Context context) {
        // Init server
        this.context = context;
        // The key is handed to DownloadHandler when the routes are registered.
        key = HexUtil.randomHex(128);
        Logger.info("Key generated");

        // Register route
        registerRoutes();
    }

    /**
     * Only the context from the first call is kept, and later calls return the same instance.
     */
    public static HttpServer getInstance(Context context) {
        if (instance == null) {
            instance = new HttpServer(context);
        }
        return instance;
    }

    public void setStatusListener(IOnHttpServerStatusChange listener) {
        this.statusListener = listener;
    }

    public void start() {
        // The port is fixed and must match getPort and the port built into buildDownloadUrl.
        server.listen(8080);
        // The address reported here comes from the hotspot IP, while getIpAddress and
        // buildDownloadUrl use IpAddressUtil's local address.
        address = NetworkUtil.getHotspotIpAddress() + ":8080";
        Logger.info("Http server is started at: " + address);
        notifyStatus(true);
    }

    public int getPort() {
        return 8080;
    }

    public String getIpAddress() {
        return IpAddressUtil.getLocalIpAddress(true);
    }

    /**
     * For example, /sdcard/a b.mp4 is encoded to filepath=%2Fsdcard%2Fa%20b.mp4, with the local IP
     * and port 8080 in front. Uri.encode also escapes '/', and DownloadHandler decodes it.
     */
    public String buildDownloadUrl(String filePath) {
        return String.format("http://%s:%d/api/v1/download.json?filepath=%s", getIpAddress(), getPort(),
                Uri.encode(filePath));
    }

    public String getAddress() {
        return address;
    }

    public void stop() {
        server.stop();
        // After stop, getAddress returns this text instead of host:port.
        address = "Server is stopped";
        notifyStatus(false);
    }

    public boolean isRunning() {
        return running;
    }

    private void notifyStatus(boolean isRunning) {
        // The flag is set before the listener runs, so isRunning already shows the new state
        // inside onStart and onStop.
        this.running = isRunning;
        if (statusListener != null) {
            if (this.running) {
                statusListener.onStart();
            } else {
                statusListener.onStop();
            }
        }
    }

    private void registerRoutes() {
        server = new AsyncHttpServer();

        server.get("/", new HttpServerRequestCallback() {

            @Override
            public void onRequest(AsyncHttpServerRequest request,
                                  AsyncHttpServerResponse response) {
                response.send("Hello from Android HTTP server");
                response.end();
            }
        });

        server.post("/api/v1/peer/add.json", new PeerAddHandler());

        server.get("/api/v1/peer/remove.json", new PeerRemoveHandler());

        server.get("/api/v1/device_info.json", new DeviceInfoHandler());

        server.post("/api/v1/command.json", new CommandHandler());

        server.get("/api/v1/download.json", new DownloadHandler(key));

        server.post("/api/v1/sendfile.json", new ReceiveFileHandler());

        server.post("/api/v1/update.json", new PeerInfoHandler());

        // Writes the bytes of each multipart file part into temp.tmp in the external storage root,
        // then replies with the byte count. The stream opens without append, so each upload
        // replaces the previous file. fileSize is reset at the start of each request.
        server.post("/api/v1/upload.json", new HttpServerRequestCallback() {
            private int fileSize = 0;

            @Override
            public void onRequest(AsyncHttpServerRequest request,
                                  final AsyncHttpServerResponse response) {
                fileSize = 0;
                try {
                    final MultipartFormDataBody body = (MultipartFormDataBody) request
                            .getBody();
                    final FileOutputStream stream = new FileOutputStream(new File(
                            Environment.getExternalStorageDirectory(), "temp.tmp"));
                    body.setMultipartCallback(new MultipartFormDataBody.MultipartCallback() {
                        @Override
                        public void onPart(Part part) {
                            if (part.isFile()) {
                                Logger.info("Upload file: "
                                        + part.getFilename());
                                body.setDataCallback(new DataCallback() {
                                    @Override
                                    public void onDataAvailable(DataEmitter emitter,
                                                                ByteBufferList byteBufferList) {
                                        // The size is taken before getAllByteArray drains the
                                        // buffer list.
                                        fileSize += byteBufferList
                                                .remaining();
                                        if (stream != null) {
                                            try {
                                                stream.write(byteBufferList
                                                        .getAllByteArray());
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // Recycling hands the emptied buffers back to the
                                        // library's pool.
                                        byteBufferList.recycle();
                                    }
                                });
                            }
                        }
                    });
                    // When the request ends, the reply reports the total byte count and the stream
                    // is flushed and closed.
                    request.setEndCallback(new CompletedCallback() {
                        @Override
                        public void onCompleted(Exception ex) {
                            response.send("File size: " + fileSize
                                    + " uploaded.");
                            try {
                                stream.flush();
                                stream.close();
                            } catch (Exception e) {
                            }
                        }
                    });
                } catch (Exception e) {
                    // Reached when the body is not multipart, which makes the cast fail, or when
                    // temp.tmp cannot be opened.
                    response.send("Error when upload file.");
                    e.printStackTrace();
                }
            }
        });

        // A server error marks it as stopped and tells the listener through onStop.
        server.setErrorCallback(new CompletedCallback() {
            @Override
            public void onCompleted(Exception e) {
                Logger.error("Http server get error");
                notifyStatus(false);
                e.printStackTrace();
            }
        });
    }

    /**
     * notifyStatus calls onStart after start, and calls onStop after stop or a server error.
     */
    public interface IOnHttpServerStatusChange {
        public void onStart();

        public void onStop();
    }
}
