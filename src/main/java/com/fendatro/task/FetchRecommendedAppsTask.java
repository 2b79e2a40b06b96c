/*
 * Downloads a JSON array of recommended apps over HTTP in the background and builds a
 * RecommendedApp from each element. On the main thread the listener gets the list on success, or
 * the HTTP status code on failure. The code stays -1 when no status was read, for example when the
 * connection itself fails.
 */
package com.fendatro.task;

import android.os.AsyncTask;

import com.fendatro.data.model.RecommendedApp;
import com.fendatro.listener.GetRecommendedAppsListener;
import com.dranofen.mobi360.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class FetchRecommendedAppsTask extends AsyncTask<Void, Void, Boolean> {
    private GetRecommendedAppsListener listener;
    /**
     * -1 means no HTTP status was received; notifyResult passes it to the listener on failure.
     */
    private int responseCode = -1;
    private List<RecommendedApp> apps = new ArrayList<>();

    @Override
    protected Boolean doInBackground(Void... voids) {
        return fetchApps(voids);
    }

    @Override
    protected void onPostExecute(Boolean result) {
        notifyResult(result);
    }

    public FetchRecommendedAppsTask(GetRecommendedAppsListener listener) {
        this.listener = listener;
    }

    protected Boolean fetchApps(Void... voids) {
        Boolean result = false;
        BufferedReader reader = null;
        HttpURLConnection connection = null;
        Logger.debug("Start get recommended apps...");
        try {
            URL url = new URL("http://recommendations.example/partner/apprequest.php");
            connection = (HttpURLConnection) url.openConnection();
            // Connecting and reading are each limited to 10 seconds before an IOException is
            // thrown.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            responseCode = connection.getResponseCode();
            Logger.debug("Get recommended app response code: " + responseCode);
            StringBuilder data = new StringBuilder();
            // Any status other than 200 skips reading the body and leaves result false, so the
            // listener receives that status.
            if (responseCode == HttpURLConnection.HTTP_OK) {
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line;
                while ((line = reader.readLine()) != null) {
                    data.append(line + "\n");
                }
                String response = data.toString();
                try {
                    // If parsing fails partway, apps added so far stay in the list, but result is
                    // false and the listener gets a failure with code 200.
                    JSONArray appArray = new JSONArray(response);
                    for (int i = 0; i < appArray.length(); i++) {
                        RecommendedApp app = new RecommendedApp(appArray.getJSONObject(i));
                        apps.add(app);
                        Logger.debug("Add app data: " + app);
                    }
                    result = true;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The reader and the connection are released on every path, including after
            // exceptions.
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        Logger.debug("Get recommended apps DONE, success? " + result);
        return result;
    }

    protected void notifyResult(Boolean result) {
        if (listener != null) {
            if (result) {
                listener.onGetRecommendedAppsSuccess(apps);
            } else {
                listener.onGetRecommendedAppsFail(responseCode);
            }
        }
    }
}
