/*
 * Wraps one private SharedPreferences file. put picks the typed setter from the runtime class of
 * the value. get picks the typed getter from the runtime class of the default. A value should
 * therefore be read back with a default of the same boxed type it was written with.
 */
package com.fensatra.detector.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's own SharedPreferences store: the value's type picks how it is read and written.
 */
public class SPUtils {
    private static final String FILE_NAME = "detector_sp";
    private final SharedPreferences mSp;

    private SPUtils(Context context) {
        // The application context is used, so a wrapper made from an Activity does not keep that
        // Activity alive.
        mSp = context.getApplicationContext().getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The context keeps the preferences object, so this is cheap to call each time.
     */
    public static SPUtils getInstance(Context context) {
        return new SPUtils(context);
    }

    /**
     * A null value, or any type not checked here (a Double, for example), is stored as its
     * String.valueOf text. null becomes "null", and 1.5d becomes "1.5".
     */
    public void put(String key, Object value) {
        SharedPreferences.Editor editor = mSp.edit();
        if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            editor.putString(key, String.valueOf(value));
        }
        // apply commits to memory at once and writes to disk in the background.
        editor.apply();
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key, T defaultValue) {
        Object value;
        if (defaultValue instanceof Long) {
            value = mSp.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Integer) {
            value = mSp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            value = mSp.getBoolean(key, (Boolean) defaultValue);
        } else if (defaultValue instanceof Float) {
            value = mSp.getFloat(key, (Float) defaultValue);
        } else {
            value = mSp.getString(key, (String) defaultValue);
        }
        return (T) value;
    }
}
