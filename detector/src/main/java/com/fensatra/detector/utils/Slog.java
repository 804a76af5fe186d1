package com.fensatra.detector.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log: logcat, plus one line a call appended to a daily file under the app's files
 * (log/yyyy-MM-dd.log) while saving is enabled.
 */
public class Slog {
    private static File sLogDir;
    private static boolean sDebug;
    private static boolean sSaveDebug;
    private static boolean sSaveLog;

    public static void init(Context context) {
        sLogDir = new File(context.getFilesDir(), "log");
    }

    /**
     * @param debug     write to logcat
     * @param saveDebug also save lines to the log file
     */
    public static void setDebug(boolean debug, boolean saveDebug) {
        sDebug = debug;
        sSaveDebug = saveDebug;
    }

    public static void enableSaveLog(boolean enable) {
        sSaveLog = enable;
    }

    public static void save(String tag, String msg) {
        if (sDebug) {
            Log.i(tag, msg);
        }
        if (!sSaveLog || !sSaveDebug || sLogDir == null) {
            return;
        }
        Date now = new Date();
        synchronized (Slog.class) {
            if (!sLogDir.exists() && !sLogDir.mkdirs()) {
                return;
            }
            File file = new File(sLogDir, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now) + ".log");
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(now) + " " + tag + ": " + msg + "\n");
            } catch (IOException e) {
                Log.e("Slog", "save failed: " + e.getMessage());
            }
        }
    }
}
