/*
 * Sends each line to logcat. save also appends it, with its HH:mm:ss time, to that day's file.
 * getOperateLogFiles walks that folder through getFiles.
 */
package com.solridex.zzf.cacacaca.utils;

import android.util.Log;

import com.blankj.utilcode.util.Utils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The app's log: logcat, and the operation log, one line a save appended to a daily file under the
 * app's files (operate_log/yyyy-MM-dd.log).
 */
public class Slog {
    private static final String OPERATE_LOG_DIR = "operate_log";

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void save(String tag, String msg) {
        Log.i(tag, msg);
        File dir = new File(Utils.getApp().getFilesDir(), OPERATE_LOG_DIR);
        // One Date feeds both the file name and the line's time, so a line near midnight lands in
        // the file of its own date.
        Date now = new Date();
        // The lock keeps folder creation and appends from different threads of this process from
        // interleaving.
        synchronized (Slog.class) {
            // If the folder can't be made, the line reaches logcat only.
            if (!dir.exists() && !dir.mkdirs()) {
                return;
            }
            // Locale.US keeps the digits of the file name ASCII whatever the device's language.
            File file = new File(dir, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now) + ".log");
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.write(new SimpleDateFormat("HH:mm:ss", Locale.US).format(now) + " " + msg + "\n");
            } catch (IOException e) {
                Log.e("Slog", "save failed: " + e.getMessage());
            }
        }
    }

    /**
     * Adds the files under dir, its folders walked too, in name order, and returns the list.
     */
    public static List<File> getFiles(String dir, List<File> files) {
        // listFiles gives null when dir is missing or not a folder, and files then comes back
        // unchanged.
        File[] entries = new File(dir).listFiles();
        if (entries == null) {
            return files;
        }
        // Sorting by path puts yyyy-MM-dd names oldest first.
        Arrays.sort(entries);
        for (File entry : entries) {
            if (entry.isDirectory()) {
                getFiles(entry.getPath(), files);
            } else {
                files.add(entry);
            }
        }
        return files;
    }

    public static List<File> getOperateLogFiles() {
        return getFiles(new File(Utils.getApp().getFilesDir(), OPERATE_LOG_DIR).getPath(), new ArrayList<>());
    }
}
