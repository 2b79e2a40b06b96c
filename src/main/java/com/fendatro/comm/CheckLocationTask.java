/*
 * Looks up the device's country over HTTP and reports it to a callback. doInBackground issues a
 * GET to a public geolocation JSON endpoint, keeps the status code and body, and succeeds only
 * when the status is 200 and Gson yields a LocationInfo with a non-empty country code.
 * onPostExecute then calls the success or failure method of the callback on the UI thread, so
 * setCallback must run before the task finishes for anything to be delivered.
 */
package com.fendatro.comm;

import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dranofen.mobi360.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

public class CheckLocationTask extends AsyncTask<Void, Void, Boolean> {
    private CheckLocationCallback callback = null;

    private static final Gson gson = new Gson();
    /**
     * Stays -1 if no response arrived, and that -1 is what onCheckLocationFail receives.
     */
    private int responseCode = -1;

    /**
     * Set whenever parsing succeeds, so it can be non-null even when the result is a failure
     * because the country code is empty.
     */
    private LocationInfo locationInfo = null;

    public void setCallback(final CheckLocationCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        return checkLocation(voids);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        notifyResult(success);
    }

    protected Boolean checkLocation(Void... voids) {
        Boolean success = false;
        Logger.info("Checking location...");

        String resMsg = null;
        try {
            HttpURLConnection conn = null;
            URL url = new URL("http://www.geoplugin.net/json.gp");
            conn = (HttpURLConnection)url.openConnection();
            conn.setUseCaches(false);

            conn.addRequestProperty("Content-Type", "text/plain");
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);

            // getResponseCode sends the request; if it throws, the body is never read and
            // responseCode stays -1.
            responseCode = conn.getResponseCode();
            Logger.info("Check location res code: " + responseCode);

            BufferedReader reader = null;
            StringBuilder builder = new StringBuilder();
            String line = "";
            // Codes 1 to 399 are read from the normal stream and anything else from the error
            // stream, so error bodies get logged too.
            if ((0 < responseCode) && (responseCode < 400)) {
                reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(conn.getInputStream())));
            } else {
                reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(conn.getErrorStream())));
            }

            while ((line = reader.readLine()) != null) {
                builder.append(line + "\n");
            }

            resMsg = builder.toString();
            Logger.info("Check location response: " + resMsg);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (ProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // parse result
        if(responseCode == 200 && !TextUtils.isEmpty(resMsg)) {
            try {
                locationInfo = gson.fromJson(resMsg, LocationInfo.class);
                // JSON without geoplugin_countryCode, or with an empty one, counts as failure.
                if (locationInfo == null || TextUtils.isEmpty(locationInfo.getCountryCode())) {
                    success = false;
                } else {
                    success = true;
                }
            } catch (JsonSyntaxException e) {
                // Malformed JSON leaves success false.
                e.printStackTrace();
            }
        }

        return success;
    }

    protected void notifyResult(final Boolean success) {
        if(callback != null) {
            if (success) {
                callback.onCheckLocationSuccess(locationInfo);
            } else {
                callback.onCheckLocationFail(responseCode);
            }
        }
    }

    public interface CheckLocationCallback {
        public void onCheckLocationSuccess(final LocationInfo result);
        public void onCheckLocationFail(final int responseCode);
    }
}
