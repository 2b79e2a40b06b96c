package com.dranofen.mobi360.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import freemarker.template.utility.StringUtil;

/**
 * Device name detection
 */
public class DeviceNames {

    /**
     * Returns user-defined device name.
     *
     * @param context a context
     * @return device name defined by user, or a default one built from the build info
     */
    public static String getDeviceName(Context context) {
        // A null or empty setting falls back to the build-derived name.
        String name = readDeviceSetting(context);
        return TextUtils.isEmpty(name) ? buildDefaultDeviceName() : name;
    }

    /**
     * Returns the user-defined device name from the settings.
     *
     * @param context any context
     * @return device name, or null if none is set
     */
    private static String readDeviceSetting(Context context) {
        return Settings.System.getString(context.getContentResolver(), "device_name");
    }

    /**
     * Builds default device name.
     *
     * @return default device name
     */
    private static String buildDefaultDeviceName() {
        final String manufacturer = Build.MANUFACTURER;

        final String model = Build.MODEL;
        // When MODEL already begins with MANUFACTURER (a case-sensitive check), MODEL alone is
        // capitalized. Otherwise the two are joined with "_". For example, "maker" and "M1" give
        // "Maker_M1".
        return model.startsWith(manufacturer) ? StringUtil.capitalize(model)
                : (StringUtil.capitalize(manufacturer) + '_' + model);
    }
}
