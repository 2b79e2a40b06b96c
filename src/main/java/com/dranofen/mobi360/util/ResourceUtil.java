package com.dranofen.mobi360.util;

import android.content.Context;
import android.support.v4.content.ContextCompat;

public class ResourceUtil {

    public static String getString(Context context, int resId) {
        return context.getString(resId);
    }

    /**
     * The string resource formatted with args, as Context.getString(int, Object...) does.
     */
    public static String getStringWithArgs(Context context, int resId, Object... args) {
        return context.getString(resId, args);
    }

    /**
     * The colour value of a colour resource, on every API level.
     */
    public static int getColorCompat(Context context, int colorResId) {
        return ContextCompat.getColor(context, colorResId);
    }
}
