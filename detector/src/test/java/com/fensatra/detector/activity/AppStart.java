package com.fensatra.detector.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts the app as the host does: App first (the test runner makes it), then the activity the
 * manifest's launcher intent names. The data partition that Main2Activity measures is given the
 * sizes of the disk that really holds the app's files.
 */
public class AppStart {

    public static ActivityController<? extends Activity> launch() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        File files = app.getFilesDir();
        ShadowStatFs.registerStats(Environment.getDataDirectory(),
                (int) (files.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (files.getFreeSpace() / ShadowStatFs.BLOCK_SIZE),
                (int) (files.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, launch).setup();
    }

    /**
     * Ends the activity, then what ends only with the app's process in real use: Main2Activity's
     * timers and its static watchdog counter, which later tests in this JVM would otherwise meet.
     */
    public static void finish(ActivityController<? extends Activity> controller) throws Exception {
        Activity activity = controller.get();
        controller.pause().stop().destroy();
        for (Field f : Main2Activity.class.getDeclaredFields()) {
            f.setAccessible(true);
            if (f.getType() == Timer.class && f.get(activity) != null) {
                ((Timer) f.get(activity)).cancel();
            } else if (f.getType() == AtomicInteger.class && f.getName().equals("iCommandCounter")) {
                ((AtomicInteger) f.get(null)).set(0);
            }
        }
        SerialSensor.pump(50);
    }
}
