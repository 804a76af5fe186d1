/*
 * Timer task whose every run switches to the UI thread, formats the current time as yyyy-MM-dd
 * HH:mm:ss, and, only while the activity's pageNumber is 0, raises both time views to the front
 * and writes the text into the current-time view.
 */
package com.fensatra.detector.activity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimerTask;

class ClockUpdateTask extends TimerTask {
    final Main2Activity activity;

    ClockUpdateTask(Main2Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.runOnUiThread(() -> {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            Date curDate = new Date(System.currentTimeMillis());//获取当前时间
            String str = formatter.format(curDate);
            if (activity.pageNumber == 0) {
                activity.mCurTimeTextView.bringToFront();
                activity.mModTimeTextView.bringToFront();
                activity.mCurTimeTextView.setText(str);
            }
        });
    }
}
