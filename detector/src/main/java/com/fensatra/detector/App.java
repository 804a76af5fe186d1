/*
 * Application entry point that sets up utility libraries, logging with saved logs, the sensor
 * history database, persistence and a crash handler, in that order, when the process starts.
 */
package com.fensatra.detector;

import android.app.Application;

import com.fensatra.detector.db.DBUpdateHelperMY;
import com.fensatra.detector.db.PersistHelper;
import com.fensatra.detector.utils.CrashHandler;
import com.fensatra.detector.utils.Slog;
import com.blankj.utilcode.util.Utils;

import net.danlew.android.joda.JodaTimeAndroid;

import org.kymjs.kjframe.KJDB;

public class App extends Application {
    static boolean debug = BuildConfig.DEBUG;

    @Override
    public void onCreate() {
        super.onCreate();
        Utils.init(this);
        JodaTimeAndroid.init(this);

        Slog.init(this);
        Slog.setDebug(true, true);
        Slog.enableSaveLog(true);

        // The debug flag is inverted here, so a debug build passes false and a release build true.
        KJDB.create(this, "htjc_sensor_history.db", !debug, 2, new DBUpdateHelperMY());

        PersistHelper.init(this);

        // Registered last, so any crash during the setup steps above happens before this handler
        // is installed.
        CrashHandler catchExcep = CrashHandler.getInstance();
        // 注册crashHandler
        catchExcep.init(getApplicationContext());
    }
}
