package com.solridex.zzf.cacacaca.utils;

import android.content.Context;

/**
 * Static form of SPUtils, over the same store.
 */
public class SpUtil {

    public static void put(Context context, String key, Object value) {
        SPUtils.getInstance(context).put(key, value);
    }

    public static Object get(Context context, String key, Object defaultValue) {
        return SPUtils.getInstance(context).get(key, defaultValue);
    }
}
