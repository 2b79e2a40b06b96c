/*
 * Serves GET /api/v1/download.json by streaming the file named in the "filepath" query parameter
 * as an attachment, and adds its length to TransferStats. A missing file gets a 404 JSON body, and
 * a missing parameter gets a 400.
 */
package com.dranofen.mobi360.http.server;

import android.net.Uri;

import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.dranofen.mobi360.data.TransferStats;
import com.dranofen.mobi360.util.Logger;

import java.io.File;
import java.util.List;

public class DownloadHandler implements HttpServerRequestCallback {
    private String key;

    public DownloadHandler(String key) {
        this.key = key;
    }

    @Override
    public void onRequest(AsyncHttpServerRequest req, AsyncHttpServerResponse res) {
        // Only the first "filepath" value is used.
        List<String> fileList = req.getQuery().get("filepath");
        if (fileList != null && fileList.size() > 0) {
            String requestPath = fileList.get(0);
            // Reverses the Uri.encode done in HttpServer.buildDownloadUrl, so
            // %2Fsdcard%2Fa%20b.mp4 becomes /sdcard/a b.mp4.
            String decodedPath = Uri.decode(requestPath);
            File requestFile = new File(decodedPath);
            Logger.info("Sending file: " + decodedPath + ", requestFile: " + requestFile);

            if (requestFile.exists()) {
                // The full file length is counted as sent before sending starts.
                TransferStats.addSentBytes(requestFile.length());
                res.getHeaders().add("Content-Disposition", "attachment; filename=" + requestFile.getName());
                res.sendFile(new File(decodedPath));
            } else {
                Logger.info("Download handler: " + requestFile.getAbsolutePath()
                        + " does not exist");
                res.send("{\"status\":404, \"message\":\"Not found\"}");
            }
        } else {
            Logger.info("Download handler file list is null");
            res.send("{\"status\":400, \"message\":\"Bad command\"}");
        }

        // Every branch reaches this end call.
        res.end();
    }
}
