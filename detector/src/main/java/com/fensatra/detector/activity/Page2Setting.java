/*
 * Settings screen that attaches itself as the view of the shared serial presenter and runs a
 * factory reset handshake. A confirmed dialog sends a command with a CRC appended, then shows a
 * loading dialog backed by a 3 second one-shot timer. Incoming messages reach addData. Only an
 * exact 6-byte reply counts as success: it cancels the timer, dismisses the dialog and shows a
 * success toast. The resetReceiveData flag is shared between the timer task and the receive path.
 * It decides whether the timeout toast appears.
 */
package com.fensatra.detector.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.fensatra.detector.R;
import com.fensatra.detector.bean.OriginMessage;
import com.fensatra.detector.presenter.SurfaceContract;
import com.fensatra.detector.presenter.SurfacePresenter;
import com.fensatra.detector.utils.SerialPortUtils;
import com.fensatra.detector.utils.Slog;
import com.fensatra.detector.widget.LoadingProgressDialog;
import com.blankj.utilcode.util.ToastUtils;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.handset.serialportlib.ByteUtils;
import com.handset.serialportlib.CRCUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class Page2Setting extends AppCompatActivity implements SurfaceContract.IView {
    private static final String logTag = "HANDSET-LORA";
    private SurfacePresenter mPresenter;
    private LoadingProgressDialog loading;
    /**
     * Stays true while a reset reply is awaited. Clearing it suppresses the timeout message.
     */
    private boolean resetReceiveData = true;
    private Timer resetTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setWindowBrightness(1F);

        // The presenter instance is obtained from SerialPortUtils, not created here. open() is
        // called only after the view is set and the layout inflated.
        mPresenter = SerialPortUtils.getPresenter();
        mPresenter.setView(this);
        setContentView(R.layout.page2_setting);
        mPresenter.open();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity as the presenter's view again every time it resumes.
        mPresenter.setView(this);
    }

    @Override
    public void setOpen(boolean state) {

    }

    @Override
    public void setLeftData(ArrayList<MultiItemEntity> list) {

    }

    @Override
    public void addData(OriginMessage data) {
        boolean res;

        final String message = data.getMessage();
        // Item type 1 is handled as an outgoing message and only logged. Every other type is
        // parsed as a received hex string.
        if (data.getItemType() == 1) {
            res = doSendMessage(message);
        } else {
            res = doReceiveMessage(message);
        }
        Log.v(logTag, "res: " + res);
    }

    private boolean doSendMessage(String message) {
        Log.v(logTag, "Activity send message: " + message);
        return true;
    }

    private boolean doReceiveMessage(String data) {
        try {
            Log.i(logTag, "doReceiveMessage: " + data);

            // A malformed hex string or any other exception is caught below and makes the method
            // return false.
            byte[] mBuffer = ByteUtils.hexStrToBytes(data);
            int mlen = mBuffer.length;
            Log.i(logTag, "bytes.length: " + mlen);

            Slog.save("HANDSET-LORA", "[reset factory <=] " + data.toLowerCase());
            // Frames of any other length are logged and ignored, yet still return true.
            if (mlen == 6) {
                if (((mBuffer[0] & 0xFF) == 0xFA) && ((mBuffer[1] & 0xFF) == 0x10) &&
                        ((mBuffer[2] & 0xFF) == 0x00) && ((mBuffer[3] & 0xFF) == 0x97) && ((mBuffer[4] & 0xFF) == 0x00) &&
                        ((mBuffer[5] & 0xFF) == 0x01)) {
                    // Order matters: the timer is cancelled and the flag cleared, so a timer task
                    // that is already due finds resetReceiveData false and shows no timeout.
                    resetTimer.cancel();
                    loading.dismiss();
                    resetReceiveData = false;
                    ToastUtils.showLong(R.string.restore_sensor_success);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public void showPermissionDialog() {

    }

    @Override
    public String getEditText() {
        return null;
    }

    public void page2SettingBack(View v) {
        Log.i(logTag, "断电成功");
        finish();
    }

    public void onclick_threshold_range(View v) {
        Log.i(logTag, "跳转到阈值范围界面");
        Intent intent = new Intent(Page2Setting.this, ThresholdSetting.class);
        startActivity(intent);
    }

    public void resetWaitingDialog() {
        // Each call creates a new dialog and Timer and overwrites the fields, so only the latest
        // pair is reachable from doReceiveMessage.
        loading = new LoadingProgressDialog(this, R.style.CustomDialog);
        loading.show();
        resetTimer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread 3000 ms after scheduling. If the success frame arrived
                // first, the flag is false and nothing happens.
                if (resetReceiveData) {
                    loading.dismiss();
                    resetTimer.cancel();
                    ToastUtils.showLong("连接超时,请重试");
                }

            }
        };

        resetTimer.schedule(timerTask, 3000);
    }

    public void sensorSettingResetOnClick(View v) {
        Log.i(logTag, "跳转到恢复出厂设置界面");
        new AlertDialog.Builder(this).setTitle("您确定要恢复出厂设置吗?").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                //send command to restore factory setting
                String cmd = "fa100097000102cc01";
                // The CRC is computed over the hex command string and appended to it as hex before
                // sending.
                String cmdCrc = CRCUtils.genCrc(cmd);
                cmd += cmdCrc;
                Slog.save("HANDSET-LORA", "[reset factory =>] " + cmd.toLowerCase());
                mPresenter.sendMsg(cmd);
                resetWaitingDialog();
                // The flag is set after the timer is scheduled. This is still in time, because the
                // task fires 3000 ms later.
                resetReceiveData = true;
            }
        }).setNegativeButton("关闭", (dialog, which) -> {
        }).show();
    }

    private void setWindowBrightness(float brightness) {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.screenBrightness = brightness; // 0 -- 1.0
        window.setAttributes(lp);
    }
}
