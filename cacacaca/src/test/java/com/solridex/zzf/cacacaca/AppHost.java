package com.solridex.zzf.cacacaca;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.function.BooleanSupplier;

/**
 * Test helper playing the Android host under Robolectric: starts the launcher activity, runs the
 * paused main looper in step with real time (the app's worker threads sleep for real) and starts
 * each activity of its own that the app asks for, pausing the one before it; a screen that finishes
 * goes and the one below comes back. The app runs in one task, which the host ends when the app
 * finishes and removes it.
 */
public final class AppHost {
    private static final Deque<ActivityController<? extends Activity>> sStack = new ArrayDeque<>();
    private static ActivityManager.AppTask sTask;
    private static long sLastStep;

    private AppHost() {
    }

    public static Activity launch() {
        sStack.clear();
        Context app = RuntimeEnvironment.getApplication();
        sTask = ShadowAppTask.newInstance();
        shadowOf(app.getSystemService(ActivityManager.class)).setAppTasks(Collections.singletonList(sTask));
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** The screen in front; null once the app's task is gone. */
    public static Activity current() {
        return sStack.isEmpty() ? null : sStack.peek().get();
    }

    /** Runs the main looper for the time that really passed since the last step. */
    public static void step() {
        long now = System.nanoTime() / 1_000_000;
        long passed = Math.max(0, Math.min(now - sLastStep, 100));
        sLastStep = now;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(passed));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Only the app's own screens: a system one (the permission request) is not played.
        if (next != null && next.getComponent() != null) {
            start(next);
        }
        while (sStack.size() > 1 && current().isFinishing()) {
            sStack.pop().pause().stop().destroy();
            sStack.peek().restart().resume();
        }
        if (sTask != null && shadowOf(sTask).isFinishedAndRemoved()) {
            sStack.forEach(c -> c.get().finish());
            close();
        }
    }

    /** Steps until the condition holds; fails after the timeout. */
    public static void await(String what, long timeoutMs, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + timeoutMs;
        step();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            step();
        }
    }

    /** Runs the app for the given time. */
    public static void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        await("time to pass", ms + 1000, () -> System.currentTimeMillis() >= end);
    }

    /** Whether a live thread runs code of the class, its lambdas included. */
    public static boolean running(Class<?> cls) {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(cls.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Ends the app's activities, the one in front first, as the host does when the app goes away. */
    public static void close() {
        if (!sStack.isEmpty()) {
            sStack.pop().pause().stop().destroy();
        }
        while (!sStack.isEmpty()) {
            sStack.pop().destroy();
        }
    }

    public static File screenshot(String name) throws IOException {
        View v = current().getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static Activity start(Intent intent) {
        if (!sStack.isEmpty()) {
            if (current().isFinishing()) {
                sStack.pop().pause().stop().destroy();
            } else {
                sStack.peek().pause().stop();
            }
        }
        try {
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            sStack.push(Robolectric.buildActivity(cls, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        return current();
    }
}
