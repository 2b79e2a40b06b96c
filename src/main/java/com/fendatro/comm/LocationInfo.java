/*
 * Gson target for the geolocation reply, mapping only its country code field.
 */
package com.fendatro.comm;

import com.google.gson.annotations.SerializedName;

public class LocationInfo {
    @SerializedName("geoplugin_countryCode")
    private String countryCode = null;

    public String getCountryCode() {
        return countryCode;
    }
}
