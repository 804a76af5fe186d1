/*
 * Installs itself process-wide as the default uncaught-exception handler. It records each crash as
 * a file under the app's files directory, then passes the exception down the chain. Call init once
 * with a Context before any crash, since uncaughtException depends on the directory it sets.
 */
package com.fensatra.detector.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Default handler of uncaught exceptions: writes the stack trace to crash/crash-&lt;time&gt;.log
 * under the app's files, then hands the exception on to the handler that was there before.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * There is a single shared instance, so calling init more than once reconfigures that same
     * handler.
     */
    private static final CrashHandler INSTANCE = new CrashHandler();
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private File mCrashDir;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        mCrashDir = new File(context.getFilesDir(), "crash");
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // This skips itself when init runs twice. Otherwise the handler would save itself as the
        // previous one and call itself forever.
        if (current != this) {
            mDefaultHandler = current;
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (mCrashDir.exists() || mCrashDir.mkdirs()) {
            // Names are second-precision, and FileWriter truncates. Two crashes within the same
            // second write to the same file, and the later one replaces the earlier.
            String time = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
            try (PrintWriter writer = new PrintWriter(new FileWriter(new File(mCrashDir, "crash-" + time + ".log")))) {
                writer.println("thread: " + thread.getName());
                ex.printStackTrace(writer);
            } catch (IOException e) {
                Log.e("CrashHandler", "cannot write crash log: " + e.getMessage());
            }
        }
        // With no earlier handler, nothing else happens after the log is written.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }
}
