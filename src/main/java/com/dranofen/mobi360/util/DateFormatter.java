/*
 * Formats epoch milliseconds with a caller's pattern in the device's default time zone, using the
 * US locale so names and digits do not vary with the device language.
 */
package com.dranofen.mobi360.util;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateFormatter {

    public static String formatTimestamp(long timestamp, String dateFormat) {
    	Date value = null;
    	String result = null;
    	// A timestamp of zero or less, or an empty pattern, gives null.
    	if (timestamp > 0 && (!TextUtils.isEmpty(dateFormat))) {
    		value = new Date(timestamp);
    		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat, Locale.US);
    		TimeZone timeZone = TimeZone.getDefault();
            sdf.setTimeZone(timeZone);
            result = sdf.format(value);
    	} else {
    		Logger.info("parseUtcTimestamp invalid input: utcTime: " + result + ", dateFormat: " + dateFormat);
    	}
    	return result;
    }
}
