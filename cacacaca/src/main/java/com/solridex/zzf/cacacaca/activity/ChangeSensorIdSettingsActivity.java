/*
 * Edits a sensor's id as an eight-digit decimal string and sends a set-id command over the serial
 * port. The current hex id and baud rate come from the intent, and onCreate shows the id converted
 * to decimal. Saving validates the input, shows a progress dialog with a ten-second failure timer,
 * opens the port after 500 ms and writes the framed command from the main handler at 3500 ms. A
 * reply carrying COMMAND_51 closes the port, cancels the timer and opens Main2Activity with the
 * new id in hex.
 */
package com.solridex.zzf.cacacaca.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solridex.zzf.cacacaca.R;
import com.solridex.zzf.cacacaca.constant.Constant;
import com.solridex.zzf.cacacaca.constant.Constant.Command;
import com.solridex.zzf.cacacaca.bean.RawData;
import com.solridex.zzf.cacacaca.presenter.SurfaceContract;
import com.solridex.zzf.cacacaca.presenter.SurfacePresenter;
import com.solridex.zzf.cacacaca.utils.ToastHelper;
import com.handset.serialportlib.ByteUtils;
import com.handset.serialportlib.CRCUtils;

import java.util.Arrays;

/**
 * 传感器 id 设置
 */

public class ChangeSensorIdSettingsActivity extends BaseActivity implements SurfaceContract.ISerialView {

    private static final String logTag = "HANDSET-EX";
    /**
     * Current id as a hex string from the intent; it still holds the old id after save, because
     * save reads input into a local of the same name, and handleMessage addresses the frame with
     * it.
     */
    private String sensorId;
    private EditText etSensorId;
    private Integer baudRate;
    private AlertDialog settingsDialog;
    /**
     * Kept so that a success reply and onDestroy can cancel the pending failure timeout.
     */
    private Runnable dismissRunnable;
    private SurfacePresenter mPresenter = new SurfacePresenter(this);
    private Handler dismissHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setWindowBrightness(1f);
        setWindowBackLightFlag(true);
        setContentView(R.layout.activity_change_sensor_id_setings);
        Intent intent = getIntent();
        if (intent != null) {
            sensorId = intent.getStringExtra("sensor_id");
            baudRate = intent.getIntExtra("baud_rate", Constant.BAUD_38400);
        }
        etSensorId = (EditText) findViewById(R.id.et_sensor_id);
        findViewById(R.id.btn_save).setOnClickListener(v -> save());
        initTitle();
        etSensorId.setText(sensorIdToInt(sensorId));
    }

    @Override
    protected void onDestroy() {
        // Drops any pending write message and the failure timer so neither runs after the activity
        // is gone.
        handler.removeCallbacksAndMessages(null);
        dismissHandler.removeCallbacks(dismissRunnable);
        mPresenter.close();
        super.onDestroy();
    }

    /**
     * 传感器 id 转为 8 位十进制字符串
     */
    private String sensorIdToInt(String sensorId) {
        byte[] bSensorId = ByteUtils.hexStrToBytes(sensorId);
        Log.i(logTag, "sensorId hexStrToBytes: " + Arrays.toString(bSensorId));
        // Bytes 0 and 1 give two decimal pairs and bytes 2 and 3 form a 16-bit number added below
        // them; e.g. bytes 01 02 03 04 give (1*100+2)*10000 + 3*256 + 4 = 1020772.
        int id = ((bSensorId[0] & 0xff) * 100 + (bSensorId[1] & 0xff)) * 10000 + ((bSensorId[2] & 0xff) << 8) + (bSensorId[3] & 0xff);
        // Left-pads with zeros and keeps the last eight characters, so 1020772 becomes 01020772;
        // longer values keep only their last eight digits.
        String zeroId = "00000000".concat(String.valueOf(id));
        return zeroId.substring(zeroId.length() - 8);
    }

    /**
     * 初始化标题，标题中包含返回键
     */
    private void initTitle() {
        ImageView ivBack = (ImageView) findViewById(R.id.title_back);
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(v -> {
            finish();
        });
        TextView tv = (TextView) findViewById(R.id.title_text);
        tv.setText(R.string.id_setting);
    }

    /**
     * 保存传感器 id
     */
    private void save() {
        // Input must be exactly eight characters, each an ASCII digit; either failure shows the
        // same toast and returns before anything is sent.
        String sensorId = etSensorId.getText().toString();
        if (TextUtils.isEmpty(sensorId) || sensorId.length() != 8) {
            Toast.makeText(this, R.string.id_must_8bits_tip, Toast.LENGTH_SHORT).show();
            return;
        }
        boolean validId = true;
        for (int i = 0; i < 8; i++) {
            char item = sensorId.charAt(i);
            if (!from0to9(item)) {
                Toast.makeText(this, R.string.id_must_8bits_tip, Toast.LENGTH_SHORT).show();
                validId = false;
                break;
            }
        }
        if (!validId) {
            return;
        }
        // The open runs 500 ms later on a looper thread that quits afterwards, and the write is
        // due at 3500 ms, leaving about three seconds for the port to open.
        showSettingDialog();
        new Thread(() -> {
            Looper.prepare();
            new Handler().postDelayed(() -> {
                mPresenter.open(baudRate);
                Looper.myLooper().quit();
            }, 500);
            Looper.loop();
        }).start();
        handler.sendEmptyMessageDelayed(80, 3500);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 80) {
                // Body is the old id hex, then 00, 50, 04 and the new id bytes from getByte4Id as
                // hex; the CRC over the body is appended and DDDD put in front.
                StringBuilder sb = new StringBuilder(sensorId);
                // The new id is read from the text field at send time, 3500 ms after save, not at
                // the moment save validated it.
                byte[] cookedSensorIdBytes = ByteUtils.getByte4Id(etSensorId.getText().toString());
                String cookedSensorId = ByteUtils.bytesToHexStr(cookedSensorIdBytes);
                Log.i(logTag, "sensor no set: sensor prior: " + Arrays.toString(cookedSensorIdBytes));
                Log.i(logTag, "sensor no set: hexString: " + cookedSensorId);
                sb.append("00");
                sb.append("50");
                sb.append("04");
                sb.append(cookedSensorId);
                String body = sb.toString();
                String preFix = "DDDD";
                String suffix = CRCUtils.genCrc(body);
                String cookedMsg = preFix.concat(body.concat(suffix));
                Log.i(logTag, "sensor no set: cooked: " + cookedMsg);
                Log.i(logTag, "sensor no set: cooked 2: " + Arrays.toString(cookedMsg.getBytes()));
                mPresenter.write(cookedMsg);
            }
        }
    };


    /**
     * 显示设置传感器 id 的弹出框
     */
    private void showSettingDialog() {
        // Dialog and timer are set up in the same UI-thread task, so the timer starts only once
        // the dialog exists.
        runOnUiThread(() -> {
            settingsDialog = ToastHelper.showTipDialog(this, R.mipmap.ic_setting, R.string.id_setting_tip);
            dismissSettingDialogDelay();
        });
    }

    /**
     * 延时关闭设置 id 的弹出框并提示失败
     */
    private void dismissSettingDialogDelay() {
        // After ten seconds without a matching reply, dismiss the dialog and show the failure
        // toast; the success path removes this runnable first.
        dismissRunnable = () -> {
            dismissDialogD(settingsDialog);
            runOnUiThread(() -> {
                Toast.makeText(this, R.string.sensor_id_set_fail, Toast.LENGTH_SHORT).show();
            });
        };
        dismissHandler.postDelayed(dismissRunnable, 10 * 1000);
    }

    /**
     * Accepts only the ASCII characters 0 to 9, unlike Character.isDigit, which also accepts
     * digits from other scripts.
     */
    private boolean from0to9(char num) {
        return num == '0' || num == '1' || num == '2' || num == '3' || num == '4'
                || num == '5' || num == '6' || num == '7' || num == '8' || num == '9';
    }

    @Override
    public void onSerialOpen(boolean isOpen) {
    }

    @Override
    public void onSerialBaudRate(Integer baudRate) {
    }

    @Override
    public void onSerialData(RawData rawData) {
        if (rawData.getItemType() == 0) {
            String data = rawData.getMessage();
            Log.i(logTag, "ChangeSensorIdSettingsActivity, onSerialData: " + data);
            byte[] byte2Check = ByteUtils.hexStrToBytes(data);
            Log.i(logTag, "ChangeSensorIdSettingsActivity, onSerialData 2: " + Arrays.toString(byte2Check));
            // Frames shorter than eight bytes cannot hold the index 6 and 7 fields checked next,
            // so they are ignored.
            if (byte2Check.length < 8) {
                return;
            }
            // A 0 at index 6 and COMMAND_51 at index 7 is taken as the acknowledgement of the 50
            // command sent above.
            if ((byte2Check[6] & 0xff) == 0 && (byte2Check[7] & 0xff) == Command.COMMAND_51) {
                Log.i(logTag, "ChangeSensorIdSettingsActivity, onSerialData, 0x51 feedback: " + data);
                mPresenter.close();
                dismissDialog(settingsDialog);
                dismissHandler.removeCallbacks(dismissRunnable);
                runOnUiThread(() -> {
                    Toast.makeText(this, R.string.sensor_id_set_success, Toast.LENGTH_SHORT).show();
                });
                finish();
                Intent intent = new Intent(this, Main2Activity.class);
                intent.putExtra("sensor_id", ByteUtils.bytesToHexStr(ByteUtils.getByte4Id(etSensorId.getText().toString())));
                startActivity(intent);
            } else {
                runOnUiThread(() -> {
                    Toast.makeText(this, R.string.sensor_id_set_fail, Toast.LENGTH_SHORT).show();
                });
            }
        }
    }

    @Override
    public void onSerialError(Integer errorCode) {
    }
}
