/*
 * A status code and message that toString turns into JSON through Gson, for example
 * {"status":200,"message":"OK"}. BAD_REQUEST, OK and NOT_FOUND are single shared instances, not
 * fresh objects.
 */
package com.dranofen.mobi360.http.response;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class ApiResponse {
    public static ApiResponse BAD_REQUEST = new ApiResponse(400, "400: Bad Request");
    public static ApiResponse OK = new ApiResponse(200, "OK");
    public static ApiResponse NOT_FOUND = new ApiResponse(404, "404: Not found");
    @SerializedName("status")
    public int status;
    @SerializedName("message")
    public String message;

    public ApiResponse(int status, String message) {
        this.status = status;
        this.message = message;
    }

    /**
     * The JSON form, which is what the handlers send and what Peer's requests parse.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
