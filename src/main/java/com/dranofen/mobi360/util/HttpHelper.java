package com.dranofen.mobi360.util;

import com.koushikdutta.async.future.FutureCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Plain HTTP requests between peers. Each request runs on a background thread and its callback is
 * called on that thread, never on the UI thread, so callers may block or sleep in it.
 */
public class HttpHelper {

    private static final int TIMEOUT = 30000;

    private static final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Sends body as text/plain (the form the server hands to its handlers as a string) and passes
     * the response text to callback, or the exception if the request fails.
     */
    public static void sendRequest(final String method, final String url, final String body,
                                   final FutureCallback<String> callback) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                String result = null;
                Exception error = null;
                try {
                    result = execute(method, url, body);
                } catch (Exception e) {
                    Logger.error("Http request " + method + " " + url + " failed: " + e.getMessage());
                    error = e;
                }
                if (callback != null) {
                    callback.onCompleted(error, result);
                }
            }
        });
    }

    private static String execute(String method, String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setUseCaches(false);
            if (body != null) {
                byte[] bytes = body.getBytes("UTF-8");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                connection.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }

            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " from " + url);
            }

            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int read;
                while ((read = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, read);
                }
                return buffer.toString("UTF-8");
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
