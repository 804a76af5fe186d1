/*
 * Timer task for an export pre-command that gets no answer. It clears the reading flag, stops both
 * export timers, and logs and toasts the failure. Then, on the UI thread, it restores the export
 * page texts and asks mExportStartHandler to re-enable the start button. Last, it turns timed
 * command sending back on.
 */
package com.fensatra.detector.activity;

import android.os.Bundle;
import android.os.Message;
import android.widget.TextView;

import com.fensatra.detector.R;
import com.fensatra.detector.utils.Slog;
import com.blankj.utilcode.util.ToastUtils;

import java.util.TimerTask;

class ExportPreTimeoutTask extends TimerTask {
    final Main2Activity activity;

    ExportPreTimeoutTask(Main2Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.mReadingStart = 0;
        // Cancelling and nulling each timer stops its further runs and leaves the field null for
        // later null checks.
        if (activity.mExportPreTimer != null) {
            activity.mExportPreTimer.cancel();
            activity.mExportPreTimer = null;
        }
        if (activity.mExportTimer != null) {
            activity.mExportTimer.cancel();
            activity.mExportTimer = null;
        }
        Slog.save("HANDSET-LORA", "[exportPre cmd timeout]");
        ToastUtils.showShort("导出失败，请重试!");
        activity.runOnUiThread(() -> {
            TextView textView = activity.findViewById(R.id.content1);
            textView.setText("导出需要一段时间，需要耐心等待");
            textView = activity.findViewById(R.id.content2);
            textView.setText(activity.getString(R.string.file_to_this));
            // The message is sent with what = 1 and text, color and enabled extras, which put the
            // start button back in its first state.
            Message message = activity.mExportStartHandler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putString("text", "开始导出");
            bundle.putString("color", "#0099FF");
            bundle.putBoolean("enabled", true);
            message.what = 1;
            message.setData(bundle);
            activity.mExportStartHandler.sendMessage(message);
        });
        Main2Activity.isTimedSendCMD.set(true);
    }
}
