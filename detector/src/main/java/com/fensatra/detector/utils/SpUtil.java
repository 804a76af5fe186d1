package com.fensatra.detector.utils;

import android.content.Context;

/**
 * Static reads of the app's preferences, kept in SPUtils' store; the default's type picks how a
 * value is read.
 */
public class SpUtil {

    public static Object get(Context context, String key, Object defaultValue) {
        return SPUtils.getInstance(context).get(key, defaultValue);
    }
}
