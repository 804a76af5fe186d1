package com.solridex.zzf.cacacaca.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * The time in the device's zone, e.g. pattern "yyyy-MM-dd" gives "2021-07-01".
     */
    public static String formatMilliesTimestamp(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }
}
