/*
 * Base for the Main2Activity tests. Each test gets a SerialSensor through a JUnit rule, calls
 * start itself, and has the app finished after it.
 */
package com.fensatra.detector.activity;

import android.app.Activity;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;

/** What tests of Main2Activity share: the sensor on its pseudo-terminal and the app started as the host does. */
abstract class AppOnSensor {
    @Rule
    public final SerialSensor sensor = new SerialSensor();
    ActivityController<? extends Activity> controller;
    Main2Activity activity;

    /**
     * The launcher activity must be Main2Activity, or the cast fails.
     */
    void start() throws Exception {
        controller = AppStart.launch();
        activity = (Main2Activity) controller.get();
    }

    @After
    public void tearDown() throws Exception {
        // A test that fails before start leaves controller null, so there is nothing to finish.
        if (controller != null) {
            AppStart.finish(controller);
        }
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * This looks only in the owner's own class, so a field declared in a superclass throws
     * NoSuchFieldException.
     */
    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
