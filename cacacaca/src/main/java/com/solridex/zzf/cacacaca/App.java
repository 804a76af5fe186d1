package com.solridex.zzf.cacacaca;

import android.app.Application;

import com.blankj.utilcode.util.Utils;
import com.solridex.zzf.cacacaca.utils.PersistHelper;

import net.danlew.android.joda.JodaTimeAndroid;

import org.kymjs.kjframe.KJDB;

/**
 * Starts what the screens rely on: blankj's utils (toasts, SPUtils), Joda time zones, the KJDB
 * default instance of the test history and PersistHelper's preferences.
 */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.init(this);
        JodaTimeAndroid.init(this);

        KJDB.create(this, "htjc_sensor_history.db", BuildConfig.DEBUG, 1, null);

        PersistHelper.init(this);
    }
}
