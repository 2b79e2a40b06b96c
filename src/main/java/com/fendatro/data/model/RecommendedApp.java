package com.fendatro.data.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One app of the recommended-apps feed: its name, package, icon address and the page to open.
 */
public class RecommendedApp {
    public String name;
    public String packageName;
    public String imageUrl;
    public String url;

    /**
     * Reads one element of the feed's array. A missing key throws, so the feed is taken as failed.
     */
    public RecommendedApp(JSONObject object) throws JSONException {
        name = object.getString("name");
        packageName = object.getString("packageName");
        imageUrl = object.getString("imageUrl");
        url = object.getString("url");
    }

    @Override
    public String toString() {
        return "RecommendedApp{name=" + name + ", packageName=" + packageName
                + ", imageUrl=" + imageUrl + ", url=" + url + "}";
    }
}
