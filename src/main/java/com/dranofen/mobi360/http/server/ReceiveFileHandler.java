/*
 * Accepts an incoming file-transfer offer from a connected peer and queues the downloads. The
 * Base64 body is decoded into a TransferRequest, and the offer is accepted only when it lists at
 * least one file and the socket's remote IP belongs to a known peer. On acceptance it replies 200
 * at once, builds one TransferFile per entry, saves them in a TransferRecord through
 * RecordDatabase and starts DownloadService. Only the record's key travels in that intent. A
 * refused offer gets 403 and a failure gets 500, both as plain JSON rather than Base64.
 */
package com.dranofen.mobi360.http.server;

import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.koushikdutta.async.AsyncNetworkSocket;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.dranofen.mobi360.AppController;
import com.dranofen.mobi360.activity.MainActivity;
import com.dranofen.mobi360.data.RecordDatabase;
import com.dranofen.mobi360.data.TransferFile;
import com.dranofen.mobi360.data.TransferRecord;
import com.dranofen.mobi360.data.TransferStats;
import com.dranofen.mobi360.http.request.TransferRequest;
import com.dranofen.mobi360.peer.PeerManager;
import com.dranofen.mobi360.services.DownloadService;
import com.dranofen.mobi360.util.Logger;
import com.dranofen.mobi360.util.StorageUtils;

import java.util.ArrayList;
import java.util.List;

public class ReceiveFileHandler implements HttpServerRequestCallback{
	@Override
	public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        Logger.info("ReceiveFileHandler called. I will go to download file now.");
        Logger.info("Receive data encode: " + request.getBody().get());
        if (request.getBody().get() != null) {
        	String data = request.getBody().get().toString();
        	data =  StorageUtils.base64Decode(data);
            Logger.info("Receive data decode: " + data);

            // The notification sound has its own try block, so a failure to play it cannot stop
            // the transfer from being handled.
            try {
                if (AppController.deviceSettings.getBoolean("sound_when_received", false)) {
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone ringtone = RingtoneManager.getRingtone(AppController.instance.getApplicationContext(), notification);
                    ringtone.play();
                }
            }catch (Exception e) {
                    e.printStackTrace();
            }
            
        	Gson gson = new Gson();
        	try{
        		TransferRequest transferRequest = gson.fromJson(data, TransferRequest.class);
           
                String requestJson = gson.toJson(transferRequest);
                Logger.info("To string again: " + requestJson);
                // Starts false, so a request with an empty files array is refused with 403 and no
                // address check is made.
                boolean isClientAllowed = false;
                if (transferRequest.files.length > 0) {
                    // The sender is the phone at the other end of this connection, not a host named in the body.
                    String clientIp = ((AsyncNetworkSocket) request.getSocket()).getRemoteAddress().getAddress().getHostAddress();
                    isClientAllowed = PeerManager.getInstance().hasPeerWithAddress(clientIp);
                    Logger.debug("Client IP address: " + clientIp + ", exist in peer list? " + isClientAllowed);
                }
                if (isClientAllowed) {
            	    // The 200 reply goes out before the records are built, so the sender does not
            	    // wait for the database write or the service start.
            	    response.send("{\"status\":200, \"message\":\"OK\"}");

                    if (MainActivity.currentActivity != null) {
                        MainActivity.currentActivity.addBadgeCount(transferRequest.files.length);
                    }
                    Context context = AppController.instance.getApplicationContext();
                    List<TransferFile> transferFiles = new ArrayList<>();
                    // Taken from the total the sender declares, not summed from the individual
                    // files.
                    long totalFileSize = transferRequest.totalSize;
                    for (int i = 0; i < transferRequest.files.length; i++) {
                        TransferStats.incrementTransferCount();
                        String downloadUrl = transferRequest.files[i].filePath;
                        // The name is cut to its last segment twice: once on the raw URL, and
                        // again after URL-decoding turns escaped separators into real ones. For
                        // example, .../a%5Cb%5Cphoto.jpg gives a%5Cb%5Cphoto.jpg, which decodes to
                        // a\b\photo.jpg, becomes a/b/photo.jpg and ends as photo.jpg.
                        String filename = downloadUrl.substring(downloadUrl.lastIndexOf('/') + 1, downloadUrl.length());
                        filename = Uri.decode(filename);
                        // The pattern matches a single literal backslash, so backslash separators
                        // become slashes before the final cut.
                        filename = filename.replaceAll("\\\\", "/");
                        filename = filename.substring(filename.lastIndexOf("/") + 1, filename.length());
                        String category = transferRequest.files[i].type;
                        String album = transferRequest.files[i].album;
                        String prefix = transferRequest.files[i].packageName;

                        // Prepend prefix to filename if this is transferring apps.
                        if (!TextUtils.isEmpty(category) && category.equalsIgnoreCase("app")) {
                            filename = prefix + "_" + filename;
                        }

                        TransferFile transferFile = new TransferFile();
                        // index records the file's position in the request, which is also its
                        // position in transferFiles.
                        transferFile.index = i;
                        transferFile.fileName = filename;
                        transferFile.path = downloadUrl;
                        transferFile.subDir = album;
                        transferFile.category = category;
                        transferFile.prefix = prefix;
                        transferFile.sender = transferRequest.sender;
                        transferFile.timestamp = System.currentTimeMillis();
                        transferFile.status = 3;
                        transferFiles.add(transferFile);
                    }

                    Intent intent = new Intent(context, DownloadService.class);
                    intent.setAction("com.dranofen.com.dranofen.mobi360.DOWNLOAD_FILE");
                    TransferRecord transferRecord = new TransferRecord();
                    transferRecord.type = 1;
                    transferRecord.retryCount = transferRequest.files.length;
                    transferRecord.totalSize = totalFileSize;
                    transferRecord.fileName = transferRequest.sender;
                    transferRecord.items = transferFiles;
                    // Saved before the service starts, because the intent carries only the
                    // record's key and not the file list.
                    RecordDatabase.getInstance().saveRecord(transferRecord);
                    intent.putExtra("record_key", transferRecord.getKey());
                    AppController.instance.startSyncService(intent);
                } else {
                    response.send("{\"status\":403, \"message\":\"Permission denied.\"}");
                }
            }catch(Exception e) {
                response.send("{\"status\":500,\"message\":\"Internal Server Error\"}");
                e.printStackTrace();
            }
        }
    }
}
