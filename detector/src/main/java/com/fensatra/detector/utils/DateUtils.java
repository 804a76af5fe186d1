package com.fensatra.detector.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /** Milliseconds since 1970 in the given pattern, in the default time zone. */
    public static String formatMilliesTimestamp(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(millis));
    }
}
