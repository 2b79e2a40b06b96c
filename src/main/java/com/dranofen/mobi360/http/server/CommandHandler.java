/*
 * Handles POSTs to /api/v1/command.json. It reads the body either as a URL-encoded form, copying
 * each field into a JSONObject, or as JSON. It then dispatches on the "command" value, ignoring
 * case. For sendfile, request_data and data_exchange_from_old_form, it turns the nested "data"
 * object into an Intent sent over AppController.localBroadcastManager, so only receivers inside
 * this app get it. An unknown command gets a 404 JSON reply, and any exception gets a 500 reply.
 */
package com.dranofen.mobi360.http.server;

import android.content.Intent;

import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.async.http.NameValuePair;
import com.koushikdutta.async.http.body.JSONObjectBody;
import com.koushikdutta.async.http.body.UrlEncodedFormBody;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.dranofen.mobi360.AppController;
import com.dranofen.mobi360.util.Logger;

import org.json.JSONObject;

@Deprecated
public class CommandHandler implements HttpServerRequestCallback {

    @Override
    public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
        Logger.info("Receive command request");
        try {
            JSONObject json = new JSONObject();
            // If the body is neither form nor JSON, json stays empty, getString("command") throws,
            // and the catch sends the 500 reply.
            if (request.getBody() instanceof UrlEncodedFormBody) {
                // resolve URLEncodedForm body
                UrlEncodedFormBody body = (UrlEncodedFormBody) request.getBody();

                // get list of requested keys and values
                Multimap fields = body.get();
                for (NameValuePair nvp : fields) {
                    // Form values are stored as strings. A "data" field sent by form is therefore
                    // not a JSONObject, so the later getJSONObject call throws and the request
                    // ends in the 500 reply.
                    json.put(nvp.getName(), nvp.getValue());
                }

            } else if (request.getBody() instanceof JSONObjectBody) {
                json = ((JSONObjectBody) request.getBody()).get();
            }

            // getString throws when "command" is missing, which also leads to the 500 reply.
            final String command = json.getString("command");
            if (command.equalsIgnoreCase("sendfile")) {

                // get send file related data
                JSONObject data = json.getJSONObject("data");
                Logger.info("Receive send file command.");
                // The reply to sendfile is the whole request JSON sent back as it was received.
                // The broadcast goes out after that.
                response.send(json.toString());

                // emit a broadcast
                if (data != null) {
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.dranofen.com.dranofen.mobi360.REQEST_DATA_ACTION");
                    newIntent.putExtra("data", data.toString());
                    AppController.localBroadcastManager.sendBroadcast(newIntent);
                }
            } else if (command.equalsIgnoreCase("sendcontact")) {
                // nothing is sent for send contact
            } else if (command.equalsIgnoreCase("request_data")) { // handle request data
                Logger.info("Receive Request data exchange, send broadcast");
                // get send file related data
                JSONObject data = json.getJSONObject("data");
                // emit a broadcast
                if (data != null) {
                    // The OK reply is sent before the extras are read. device_name and ip must be
                    // strings, while getInt also accepts a numeric string such as "8080".
                    response.send("{\"status\":200, \"message\":\"OK\"}");
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.dranofen.com.dranofen.mobi360.REQEST_DATA_ACTION");
                    newIntent.putExtra("device_name",
                            data.getString("device_name"));
                    newIntent.putExtra("ip", data.getString("ip"));
                    newIntent.putExtra("port", data.getInt("port"));
                    AppController.localBroadcastManager.sendBroadcast(newIntent);
                }
            } else if (command.equalsIgnoreCase("data_exchange_from_old_form")) { // request data from old form
                JSONObject data = json.getJSONObject("data");
                // emit a broadcast
                if (data != null) {
                    response.send("{\"status\":200, \"message\":\"OK\"}");
                    Intent newIntent = new Intent();
                    // This uses a different action from the other two commands and carries only ip
                    // and port.
                    newIntent.setAction("com.dranofen.com.dranofen.mobi360.PHONE_REPLICATE_ACTION");
                    newIntent.putExtra("ip", data.getString("ip"));
                    newIntent.putExtra("port", data.getInt("port"));
                    AppController.localBroadcastManager.sendBroadcast(newIntent);
                } else {
                    response.send("{\"status\":400, \"message\":\"Bad command\"}");
                }
            } else {
                // "sendcontact" sends no body and only reaches end. Any command not listed here
                // gets this 404 JSON.
                response.send("{\"status\":404, \"message\":\"Unsupported command\"}");
            }

            response.end();

        } catch (Exception e) {
            e.printStackTrace();
            // Covers missing keys, a "data" value that is not an object and a body of an unknown
            // type.
            response.send("{\"status\":500,\"message\":\"Internal Server Error\"}");
        }
    }
}
