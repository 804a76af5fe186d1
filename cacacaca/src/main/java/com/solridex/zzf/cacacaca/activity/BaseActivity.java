/*
 * Gives the app's screens a shared base. It swallows the back and volume keys, builds framed
 * sensor command strings, and adjusts window brightness, keep-screen-on and font scale. It also
 * tracks one dialog whose show and dismiss requests wait while the activity is paused. mResume
 * tells whether the activity sits between onResume and onPause. showDialog and dismissDialog
 * either act at once or set a pending flag, and checkProgress replays those flags on resume.
 * dismissDialogD, disMissDialogDelay and disMissLoadingDialog send later or off-thread dismissals
 * into the same logic.
 */
package com.solridex.zzf.cacacaca.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import com.handset.serialportlib.CRCUtils;

import java.util.Locale;

public  abstract class BaseActivity extends AppCompatActivity {
    /**
     * Gate for every show or dismiss request: while false, requests are only recorded in the
     * pending flags below.
     */
    private boolean mResume = false;
    AlertDialog mLoadingDialog;
    /**
     * Pending requests made while paused, consumed and cleared by checkProgress on the next
     * resume.
     */
    boolean mNeedToDismissProgressDlg = false;
    boolean mNeedToShowProgressDlg = false;
    private static final String  logTag="HANDSET-EX";

    @Override
    protected void onResume() {
        super.onResume();
        mResume = true;
        // Runs after mResume is set, since checkProgress returns early while it is false and
        // pending requests would stay queued.
        checkProgress();
    }
    @Override
    protected void onPause() {
        mResume = false;
        super.onPause();
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Volume key releases are consumed here so they never reach the default key handling.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return true;
        }
        return super.onKeyUp(keyCode,event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.i(logTag, String.format(Locale.CHINA, "physical key code is %d", keyCode));
        // Every key code is logged first; consuming the down events for back and both volume keys
        // keeps them from acting on these screens.
        if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    protected String genCmd(String sensorNo, int cmdIndex) {
        try {
            String sensorHHead = "DDDD";
            // Integer.toHexString gives lowercase and no padding: sensorNo "0A0B0C0D" with
            // cmdIndex 60 gives "0A0B0C0D003c00", and cmdIndex 5 gives "0A0B0C0D00500"; "DDDD"
            // goes in front and the CRC at the end.
            String rawCmd = sensorNo.concat("00" + Integer.toHexString(cmdIndex) + "00");
            String crc = CRCUtils.genCrc(rawCmd);
            return sensorHHead.concat(rawCmd).concat(crc);
        } catch (Exception ce) {
            Log.e(logTag, ce.getMessage());
            return null;
        }
    }


    public void showDialog(AlertDialog dlg) {
        if (dlg == null) {
            return;
        }
        mLoadingDialog = dlg;
        if (mResume) {
            mLoadingDialog.show();
            mNeedToShowProgressDlg = false;
        } else {
            mNeedToShowProgressDlg = true;
        }
    }

    private void checkProgress() {
        if (null == mLoadingDialog || !mResume) {
            return;
        }
        // Show runs before dismiss, so a dialog that was both shown and dismissed while paused
        // ends up closed.
        if (mNeedToShowProgressDlg) {
            mLoadingDialog.show();
            mNeedToShowProgressDlg = false;
        }
        if (mNeedToDismissProgressDlg) {
            mLoadingDialog.dismiss();
            mNeedToDismissProgressDlg = false;
            // Clearing the reference ends tracking, so a later resume does nothing more.
            mLoadingDialog = null;
        }
    }

    public void dismissDialog(AlertDialog dlg) {
        if (dlg == null && mLoadingDialog == null) {
            return;
        }
        // When resumed, the passed dialog is closed if showing, otherwise the tracked one; either
        // way tracking ends.
        if (mResume) {
            if (dlg != null && dlg.isShowing()) {
                dlg.dismiss();
            } else if (mLoadingDialog != null && mLoadingDialog.isShowing()) {
                mLoadingDialog.dismiss();
            }
            mNeedToDismissProgressDlg = false;
            mLoadingDialog = null;
        } else {
            // While paused, the dialog to close replaces the tracked one and is closed by
            // checkProgress on resume.
            mLoadingDialog = dlg;
            mNeedToDismissProgressDlg = true;
        }
    }
    public void disMissDialogDelay(AlertDialog dialog, int delay){
        // The Handler binds to the calling thread's looper, so this must be called on a thread
        // that has one; delay is in milliseconds.
        new Handler().postDelayed(() -> {
            dismissDialogD(dialog);
        }, delay);
    }
    protected void dismissDialogD(AlertDialog dialog) {
        if (mLoadingDialog == null && dialog == null) {
            return;
        }
        // Only the tracked dialog goes through dismissDialog; with nothing tracked, the dialog is
        // closed only when resumed and showing; with a different tracked dialog the call does
        // nothing.
        if (mLoadingDialog != null && dialog != null && mLoadingDialog == dialog) {
            dismissDialog(dialog);
        } else if (mLoadingDialog == null && mResume && dialog.isShowing()) {
            dialog.dismiss();
        }
        return;
    }
    public void disMissLoadingDialog(AlertDialog dialog){
        // Lets background threads close the dialog, since dismissDialog touches views.
        runOnUiThread(() -> {
            dismissDialog(dialog);
        });
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    public void setWindowBrightness(float brightness) {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Values from 0 to 1 set the window's brightness, where 1f is full; a negative value hands
        // control back to the system setting.
        lp.screenBrightness = brightness;
        window.setAttributes(lp);
    }

    public void setWindowBackLightFlag(boolean flag) {  // true，禁止熄灭；false 允许熄灭
        Window window = getWindow();
        if (flag) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public void setWindowFontScale(float fontScale) {
        Configuration configuration = getResources().getConfiguration();
        configuration.fontScale = fontScale;
        Log.i(logTag, "configuration.fontScale: " + configuration.fontScale);
        // dm is refilled from the default display before scaling; with fontScale 1.2 at density
        // 2.0, scaledDensity becomes 2.4, so sp text grows by the font scale.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        dm.scaledDensity = configuration.fontScale * dm.density;
        getBaseContext().getResources().updateConfiguration(configuration, dm);
    }
}
