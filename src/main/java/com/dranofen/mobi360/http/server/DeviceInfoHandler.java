/*
 * Answers GET /api/v1/device_info.json with a JSON object holding a 200 status, the device name,
 * "android", the OS release, isAP set to false and the app version. The name is the saved
 * "string_device_name" setting, or else the capitalized manufacturer and the model joined by a
 * space.
 */
package com.dranofen.mobi360.http.server;

import android.os.Build;

import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;
import com.dranofen.mobi360.AppController;
import com.dranofen.mobi360.util.Logger;
import com.dranofen.mobi360.util.StorageUtils;

import org.json.JSONObject;

@Deprecated
public class DeviceInfoHandler implements HttpServerRequestCallback {

	@Override
	public void onRequest(AsyncHttpServerRequest request,
			AsyncHttpServerResponse response) {
		response.send(buildInfoJson());
		response.end();
	}
	
	private String buildInfoJson() {
		JSONObject json = new JSONObject();

		String defaultDeviceName = StorageUtils
				.capitalize(Build.MANUFACTURER)
				+ " " + Build.MODEL;
		String name = AppController.deviceSettings.getString("string_device_name",
				defaultDeviceName);
		
		try {
			json.put("status", 200);
			json.put("message", "OK");
			json.put("name", name);
			json.put("os", "android");
			json.put("os_version", Build.VERSION.RELEASE);
			json.put("isAP", false);
			json.put("app_version", AppController.instance.getVersionDisplay());
		} catch (Exception e) {
			Logger.info("Can not get device information");
		}
		return json.toString();
	}

}
