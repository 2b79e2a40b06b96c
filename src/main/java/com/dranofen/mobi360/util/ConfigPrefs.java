/*
 * Wraps the private "Config" shared-preferences file in one shared object: reads go straight to
 * the preferences, each setValue stores and commits at once, and the device name falls back to a
 * capitalized name from DeviceNames until one is saved.
 */
package com.dranofen.mobi360.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dranofen.mobi360.AppController;

public class ConfigPrefs {
	/**
	 * Created by the first getInstance call and reused afterwards.
	 */
	private static ConfigPrefs instance;
	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;

	private ConfigPrefs(Context context) {
		prefs = context.getSharedPreferences("Config", Context.MODE_PRIVATE);
		// This one editor is reused by every setValue call.
		editor = prefs.edit();
	}

	public static ConfigPrefs getInstance(Context context) {
		if (instance == null) {
			// Later calls ignore their context argument.
			instance = new ConfigPrefs(context);
		}
		return instance;
	}

	public String getString(String settingKey, String defaultValue) {
		return prefs.getString(settingKey, defaultValue);
	}

	public boolean getBoolean(String settingKey, boolean defaultValue) {
		return prefs.getBoolean(settingKey, defaultValue);
	}

	public long getLong(String settingKey, long defaultValue) {
		return prefs.getLong(settingKey, defaultValue);
	}

	/**
	 * Only String, Integer, Float, Boolean and Long are stored; any other type, or null, writes
	 * nothing, though commit still runs.
	 */
	public void setValue(String settingKey, Object value) {
		if (value instanceof String)
			editor.putString(settingKey, value.toString());
		else if (value instanceof Integer) {
			editor.putInt(settingKey, (Integer) value);
		} else if (value instanceof Float) {
			editor.putFloat(settingKey, (Float) value);
		} else if (value instanceof Boolean) {
			editor.putBoolean(settingKey, (Boolean) value);
		} else if (value instanceof Long) {
			editor.putLong(settingKey, (Long) value);
		}

		// commit writes synchronously before returning.
		editor.commit();
	}
	
	public String getDeviceName() {
		return getString("string_device_name",
                StorageUtils.capitalize(DeviceNames.getDeviceName(AppController.instance)));
	}
	
	public void setDeviceName(String name) {
		setValue("string_device_name", name);
	}
}
