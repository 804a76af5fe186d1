/*
 * Base activity that tracks whether it is resumed, so that loading-dialog show and dismiss
 * requests made while paused are recorded in flags and carried out by checkProgress on the next
 * resume. It also builds hex command strings closed by a CRC, and adjusts window brightness,
 * keep-screen-on and font scale.
 */
package com.fensatra.detector.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.handset.serialportlib.CRCUtils;

public abstract class BaseActivity extends AppCompatActivity {
    private static final String logTag = "HANDSET-EX";

    /**
     * True only between onResume and onPause; every dialog method checks it to decide whether to
     * act now or defer.
     */
    private boolean mResume = false;
    AlertDialog mLoadingDialog;
    /**
     * Pending flags set while paused and cleared by checkProgress or by an immediate show or
     * dismiss.
     */
    boolean mNeedToDismissProgressDlg = false;
    boolean mNeedToShowProgressDlg = false;

    static float humidityMax = 0f;

    @Override
    protected void onResume() {
        super.onResume();
        mResume = true;
        // Must run after mResume is set, or checkProgress's guard would return early and deferred
        // dialog actions would wait for a later resume.
        checkProgress();

    }

    @Override
    protected void onPause() {
        mResume = false;
        super.onPause();
    }

    /**
     * Builds "DDDD" + id + "00" + hex(cmd) + "00" + CRCUtils.genCrc of that middle part. For
     * example, id "01" and cmd 10 give the middle part "0100a00", since toHexString yields
     * lowercase digits with no padding. Any exception, such as a null id, is logged and returns
     * null.
     */
    protected String genCmd(String id, int cmd) {
        String result = null;
        try {
            String cmds = "DDDD";
            result = id.concat("00" + Integer.toHexString(cmd) + "00");
            return cmds.concat(result + CRCUtils.genCrc(result));
        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
            return null;
        }
    }

    /**
     * 显示等待对话框
     */
    public void showDialog(AlertDialog loadingDialog) {
        if (loadingDialog == null) {
            return;
        }
        // Stored before the resume check so that checkProgress can show this dialog later if the
        // activity is paused.
        mLoadingDialog = loadingDialog;
        if (mResume) {
            mLoadingDialog.show();
            mNeedToShowProgressDlg = false;
        } else {
            mNeedToShowProgressDlg = true;
        }
    }

    /**
     * Show runs before dismiss. If both were requested while paused, the dialog is shown and then
     * dismissed at once, and the tracked reference is dropped.
     */
    private void checkProgress() {
        if (mLoadingDialog == null || !mResume) {
            return;
        }
        if (mNeedToShowProgressDlg) {
            mLoadingDialog.show();
            mNeedToShowProgressDlg = false;
        }
        if (mNeedToDismissProgressDlg) {
            mLoadingDialog.dismiss();
            mNeedToDismissProgressDlg = false;
            mLoadingDialog = null;
        }
    }

    public void dismissDialog(AlertDialog loadingDialog) {
        if (loadingDialog == null && mLoadingDialog == null) {
            return;
        }
        // When resumed, the argument is dismissed if it is showing; otherwise the tracked dialog
        // is. Tracking is cleared either way.
        if (mResume) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            } else if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }

            mNeedToDismissProgressDlg = false;
            mLoadingDialog = null;
        } else {
            // A null argument leaves the tracked dialog to be dismissed on resume.
            if (loadingDialog != null) {
                mLoadingDialog = loadingDialog;
            }
            mNeedToDismissProgressDlg = true;
        }
    }

    public void disMissDialogDelay(final AlertDialog alertDialog, final int delayMillis) {
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one.
        new Handler().postDelayed(() -> dismissDialogD(alertDialog), delayMillis);
    }

    protected void dismissDialogD(AlertDialog alertDialog) {
        if (mLoadingDialog == null && alertDialog == null) {
            return;
        }
        // Goes through dismissDialog only for the tracked dialog. An untracked dialog is closed
        // directly only when nothing is tracked and the activity is resumed; any other case does
        // nothing.
        if (mLoadingDialog != null && alertDialog != null && mLoadingDialog == alertDialog) {
            dismissDialog(alertDialog);
        } else if (mLoadingDialog == null && mResume) {
            if (alertDialog.isShowing())
                alertDialog.dismiss();
        }
    }

    public void disMissLoadingDialog(final AlertDialog alertDialog) {
        // Posts to the UI thread so that background threads can close the dialog.
        runOnUiThread(() -> dismissDialog(alertDialog));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 设置屏幕的亮度
     */
    public void setWindowBrightness(float brightness) {
        final Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Values from 0 to 1 set a fixed window brightness; a negative value makes the window
        // follow the system setting.
        lp.screenBrightness = brightness;
        window.setAttributes(lp);
    }

    public void setWindowBackLightFlag(boolean screenBrightnessFlag) {
        Window window = getWindow();
        if (screenBrightnessFlag) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void setWindowFontScale(float fontSize) {
        Configuration c = getResources().getConfiguration();
        c.fontScale = fontSize;
        Log.i(logTag, "configuration.fontScale: " + c.fontScale);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        // Scaled density follows the new scale; for example, a fontScale of 1.2 at a density of
        // 2.0 gives 2.4.
        dm.scaledDensity = c.fontScale * dm.density;
        getBaseContext().getResources().updateConfiguration(c, dm);
    }
}
