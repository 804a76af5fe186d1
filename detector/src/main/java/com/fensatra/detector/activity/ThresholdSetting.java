/*
 * Reads and writes one humidity threshold on a device over the serial link, and also shows locally
 * stored limits for temperature, humidity and pressures. On creation the fields are filled from
 * defaults or stored JSON, and the shared presenter is bound to this screen. A read command is
 * then sent; its reply, delivered through addData, replaces the lower humidity field, or a 500 ms
 * timer writes "0.0" if no reply cancels it first. Saving sends a write command and shows a
 * waiting dialog with a 3 s timeout. A matching acknowledgement records the new humidity value and
 * closes the screen, while the timeout closes it with an error toast.
 */
package com.fensatra.detector.activity;

import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fensatra.detector.R;
import com.fensatra.detector.bean.OriginMessage;
import com.fensatra.detector.bean.ThresholdBean;
import com.fensatra.detector.presenter.SurfaceContract;
import com.fensatra.detector.presenter.SurfacePresenter;
import com.fensatra.detector.utils.SerialPortUtils;
import com.fensatra.detector.utils.Slog;
import com.fensatra.detector.utils.SpUtil;
import com.fensatra.detector.widget.LoadingProgressDialog;
import com.blankj.utilcode.util.ToastUtils;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.google.gson.Gson;
import com.handset.serialportlib.ByteUtils;
import com.handset.serialportlib.CRCUtils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ThresholdSetting extends BaseActivity implements SurfaceContract.IView {

    private static final String logTag = "HANDSET-LORA";

    private LoadingProgressDialog loading;
    private SurfacePresenter mPresenter;

    /**
     * mReadValueTimer guards the initial read and mTaskTimer guards a pending save; each is
     * cancelled by its matching reply in doReceiveMessage.
     */
    Timer mReadValueTimer, mTaskTimer;

    EditText etHumLow;
    /**
     * Holds the value last sent by a save; it is copied into humidityMax only when the device
     * acknowledges the write, so a save that times out leaves humidityMax unchanged.
     */
    float humidityTmp = 0f;

    private EditText etTempLow;
    private EditText etTempHigh;
    private EditText etHumHigh;
    private EditText etPressureLow1;
    private EditText etPressureHigh1;
    private EditText etPressureLow2;
    private EditText etPressureHigh2;
    private EditText etDiffPressureHigh;
    private EditText etDiffPressureLow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setWindowBrightness(1.0F);
        setContentView(R.layout.activity_threshold);
        Log.i(logTag, "已经跳转到阈值范围界面");
        initView();
        setDefaultValue();
        mPresenter = SerialPortUtils.getPresenter();
        // The view is bound before readInitValue sends, so the read reply can reach addData;
        // setDefaultValue ran first, so that reply or its fallback overwrites the stored humidity
        // floor.
        mPresenter.setView(this);
        readInitValue();
    }

    private void readInitValue() {
        // The CRC of the fixed hex command is computed and appended as hex before sending; the
        // reply is recognised in doReceiveMessage by its leading bytes FA 03 02.
        String humidityThresholdCmd = "fa0300960001";
        humidityThresholdCmd += CRCUtils.genCrc(humidityThresholdCmd);
        Slog.save(logTag, "[humidity threshold value read =>] " + humidityThresholdCmd.toLowerCase());
        mPresenter.sendMsg(humidityThresholdCmd);
        mReadValueTimer = new Timer();
        mReadValueTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Cancelling inside the task makes the timer one-shot and ends its thread; a
                // java.util.Timer task runs on that thread, which is why the text change is posted
                // with runOnUiThread.
                mReadValueTimer.cancel();
                runOnUiThread(() -> {
                    etHumLow.setText("0.0");
                    etHumLow.setSelection(etHumLow.getText().length());
                });
            }
        }, 500);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consuming the back key means the screen is left only through the title back handlers, a
        // successful save or the save timeout.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The activity receives only touches that no view consumed, such as taps on blank space,
        // so tapping outside a field hides the keyboard.
        InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (im != null) {
            View view = getCurrentFocus();
            if (view != null) {
                im.hideSoftInputFromWindow(getCurrentFocus().
                        getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * The contract methods this screen has no use for do nothing, and getEditText returns null.
     */
    @Override
    public void setOpen(boolean isOpen) {

    }

    @Override
    public void setLeftData(ArrayList<MultiItemEntity> list) {

    }

    @Override
    public void addData(OriginMessage originMessage) {
        String message = originMessage.getMessage();
        boolean res;
        // Item type 1 marks an outgoing message, which is only logged; any other type is parsed as
        // a device reply.
        if (originMessage.getItemType() == 1) {
            res = doSendMessage(message);
        } else {
            res = doReceiveMessage(message);
        }
        Log.v(logTag, "res: " + res);
    }

    /**
     * 发送数据
     */
    private boolean doSendMessage(String message) {
        Log.v(logTag, "Activity send message: " + message);
        return true;
    }

    /**
     * 接收到的数据
     */
    private boolean doReceiveMessage(String message) {
        try {
            Log.i(logTag, "ThresholdSetting doReceiveMessage: " + message);
            // A malformed hex string that makes this throw is caught below, and the method then
            // returns false.
            byte[] bytes = ByteUtils.hexStrToBytes(message);
            Log.i(logTag, "ThresholdSetting bytes.length: " + bytes.length);
            Slog.save(logTag, "[humidity threshold <=] " + message.toLowerCase());
            // Read reply: exactly five bytes, FA 03 02, followed by the value's high byte and then
            // its low byte.
            if (bytes.length == 5 && (bytes[0] & 0xFF) == 0xFA
                    && (bytes[1] & 0xFF) == 0x03
                    && (bytes[2] & 0xFF) == 0x02) {
                if (mReadValueTimer != null) {
                    mReadValueTimer.cancel();
                }
                runOnUiThread(() -> {
                    // Masking with 0xff stops sign extension: bytes 00 2D give 45, and 00 C8 give
                    // 200 rather than -56.
                    int value = (bytes[3] & 0xff) << 8 | (bytes[4] & 0xff);
                    etHumLow.setText(String.valueOf(value));
                    etHumLow.setSelection(etHumLow.getText().length());
                });
                return true;
            } else if (bytes.length == 6 && (bytes[0] & 0xFF) == 0xFA
                    && (bytes[1] & 0xFF) == 0x10
                    && (bytes[2] & 0xFF) == 0x00
                    && (bytes[3] & 0xFF) == 0x96
                    && (bytes[4] & 0xFF) == 0x00 && (bytes[5] & 0xFF) == 0x01) {
                // Write acknowledgement: six bytes FA 10 00 96 00 01, the same as the first six
                // bytes of the command built in saveBtnClicked. Clearing resetReceiveData keeps a
                // late timeout task from reporting failure.
                mTaskTimer.cancel();
                loading.dismiss();
                resetReceiveData = false;
                ToastUtils.showShort(R.string.setting_success);
                // humidityMax is assigned only here, from the value kept when the write command
                // was built.
                humidityMax = humidityTmp;
                Log.i(logTag, "ThresholdSetting humidityMax update to: " + humidityMax);
                Slog.save(logTag, "ThresholdSetting humidityMax update to: " + humidityMax);
                finish();
                return true;
            } else {
                // With its timeout cancelled a pending save would hold the screen, so its dialog
                // closes and the screen can be used again.
                if (mTaskTimer != null) {
                    mTaskTimer.cancel();
                    loading.dismiss();
                }
                if (mReadValueTimer != null) {
                    mReadValueTimer.cancel();
                }
                return true;
            }
        } catch (Exception e) {
            // Any exception, including a hex parse failure, is printed and reported as false to
            // addData, which only logs the result.
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void showPermissionDialog() {

    }

    @Override
    public String getEditText() {
        return null;
    }

    private void initView() {
        initTitle();
    }

    public void bucket_number_information_title_back(View v) {
        finish();
    }

    private void initTitle() {
        TextView title_text = (TextView) findViewById(R.id.title_text);
        title_text.setText(R.string.set_threshold_title);
        etTempLow = (EditText) findViewById(R.id.et_temp_low);
        etTempHigh = (EditText) findViewById(R.id.et_temp_high);
        etHumLow = (EditText) findViewById(R.id.et_humidity_low);
        etHumHigh = (EditText) findViewById(R.id.et_humidity_high);
        etPressureLow1 = (EditText) findViewById(R.id.et_pressure1_low);
        etPressureHigh1 = (EditText) findViewById(R.id.et_pressure1_high);
        etPressureLow2 = (EditText) findViewById(R.id.et_pressure2_low);
        etPressureHigh2 = (EditText) findViewById(R.id.et_pressure2_high);
        etDiffPressureHigh = (EditText) findViewById(R.id.et_pressure_yacha_high);
        etDiffPressureLow = (EditText) findViewById(R.id.et_pressure_yacha_low);

        // The save handler reads only the lower humidity field; the other nine fields are neither
        // validated nor sent by it.
        findViewById(R.id.btn_save).setOnClickListener(view -> saveBtnClicked());
    }

    /**
     * While true, a save is still waiting for its acknowledgement; the write acknowledgement sets
     * it to false.
     */
    private boolean resetReceiveData = true;
    private Handler mHandlerResetReadBtn = new Handler();
    private Runnable mRunnableResetReadBtn;

    /**
     * Shows the waiting dialog and arms a single 3000 ms timeout for the write just sent.
     */
    public void taskWaitingDialog() {
        loading = new LoadingProgressDialog(this, R.style.CustomDialog);
        loading.show();
        mTaskTimer = new Timer();
        mTaskTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timeout acts only if no acknowledgement has cleared the flag; it then
                // dismisses the dialog, shows a timeout toast and closes the screen.
                if (resetReceiveData) {
                    loading.dismiss();
                    mTaskTimer.cancel();
                    ToastUtils.showLong("连接超时,请重试");
                    finish();
                }
            }
        }, 3000);
    }

    private void saveBtnClicked() {
        if (etHumLow.getText().toString().isEmpty()) {
            Toast.makeText(ThresholdSetting.this, "值不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        // A non-integer entry such as "0.0" (written by the read fallback) fails to parse and
        // leaves value at -1, so the range check refuses it.
        int value = -1;
        try {
            value = Integer.valueOf(etHumLow.getText().toString());
        } catch (Exception e) {
        }
        // The bounds are inclusive, so 0 and 100 pass; a negative entry such as "-5" parses but is
        // refused here.
        if (value < 0 || value > 100) {
            Toast.makeText(ThresholdSetting.this, "阈值必须在0-100范围内", Toast.LENGTH_SHORT).show();
            return;
        }

        String hexStr = "00";
        try {
            int tmp = Integer.valueOf(etHumLow.getText().toString());
            humidityTmp = tmp;
            // For example, 45 becomes "2d" and 7 becomes "7", which is padded to "07". After the
            // range check the value is at most 100, which is 0x64, so the truncating branch keeps
            // only the last two digits of larger numbers.
            hexStr = Integer.toHexString(tmp).toLowerCase();
            if (hexStr.length() < 2) {
                hexStr = "0" + hexStr;
            } else if (hexStr.length() > 2) {
                hexStr = hexStr.substring(hexStr.length() - 2);
            }
        } catch (Exception e) {
        }

        Log.i(logTag, "ThresholdSetting hexStr: " + hexStr);
        // With 45 the message is "fa10009600010200" + "2d", followed by its CRC in hex; the
        // entered value fills only the last data byte, and the byte before it is always 00.
        String msg = "fa10009600010200" + hexStr;
        msg += CRCUtils.genCrc(msg);
        Slog.save(logTag, "[humidity threshold =>] " + msg.toLowerCase());
        mPresenter.sendMsg(msg);
        taskWaitingDialog();
        // The flag is set after the timer starts, but the timer cannot fire before 3 s, so the
        // flag is true when the timeout checks it.
        resetReceiveData = true;
    }

    /**
     * Validates all ten fields in three passes: each must parse as a float, each must lie in its
     * range, and each upper value must be at least its lower value. The first failure shows a
     * toast and returns false.
     */
    private boolean check() {
        if (!checkDataFormat(etTempLow.getText().toString())) {
            Toast.makeText(ThresholdSetting.this, "温度下限格式不正确", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!checkDataFormat(etTempHigh.getText().toString())) {
            Toast.makeText(ThresholdSetting.this, "温度上限格式不正确", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!checkDataFormat(etHumLow.getText().toString())) {
            Toast.makeText(ThresholdSetting.this, "湿度下限格式不正确", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!checkDataFormat(etHumHigh.getText().toString())) {
            Toast.makeText(ThresholdSetting.this, "湿度上限格式不正确", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!checkDataFormat(etPressureLow1.getText().toString())) {
            Toast.makeText(ThresholdSetting.this, "内压下限格式不正确", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!checkDataFormat(etPressureHigh1.getText().toString())) {
            Toast.makeText(ThresholdSetting.this, "内压上限格式不正确", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!checkDataFormat(etPressureLow2.getText().toString())) {
            Toast.makeText(ThresholdSetting.this, "外压下限格式不正确", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!checkDataFormat(etPressureHigh2.getText().toString())) {
            Toast.makeText(ThresholdSetting.this, "外压上限格式不正确", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!checkDataFormat(etDiffPressureLow.getText().toString())) {
            Toast.makeText(ThresholdSetting.this, "压差下限格式不正确", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!checkDataFormat(etDiffPressureHigh.getText().toString())) {
            Toast.makeText(ThresholdSetting.this, "压差上限格式不正确", Toast.LENGTH_SHORT).show();
            return false;
        }

        // between takes the upper bound before the lower one; a temperature high of "70" gives
        // between(70, 65, -45), which is false.
        if (!between(checkDataFormatF(etTempHigh.getText().toString()),
                65f, -45f)
                || !between(checkDataFormatF(etTempLow.getText().toString()),
                65f, -45f)) {
            Toast.makeText(ThresholdSetting.this, "温度范围只能输入 -45~65", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!between(checkDataFormatF(etHumHigh.getText().toString()),
                100f, 0f)
                || !between(checkDataFormatF(etHumLow.getText().toString()),
                100f, 0f)) {
            Toast.makeText(ThresholdSetting.this, "湿度范围只能输入 0~100", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!between(checkDataFormatF(etPressureHigh1.getText().toString()),
                150f, 0f)
                || !between(checkDataFormatF(etPressureLow1.getText().toString()),
                150f, 0f)
                || !between(checkDataFormatF(etPressureHigh2.getText().toString()),
                150f, 0f)
                || !between(checkDataFormatF(etPressureLow2.getText().toString()),
                150f, 0f)) {
            Toast.makeText(ThresholdSetting.this, "压力范围只能输入 0~150", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!between(checkDataFormatF(etDiffPressureHigh.getText().toString()),
                30f, -20f)
                || !between(checkDataFormatF(etDiffPressureLow.getText().toString()),
                30f, -20f)) {
            Toast.makeText(ThresholdSetting.this, "压差范围只能输入 -20~30", Toast.LENGTH_SHORT).show();
            return false;
        }

        // Equal bounds pass because compareBS uses >=, so high "50" with low "50" is accepted.
        if (!compareBS(etTempHigh.getText().toString(),
                etTempLow.getText().toString())) {
            Toast.makeText(ThresholdSetting.this, "温度上限不能低于下限", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!compareBS(etHumHigh.getText().toString(),
                etHumLow.getText().toString())) {
            Toast.makeText(ThresholdSetting.this, "湿度上限不能低于下限", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!compareBS(etPressureHigh1.getText().toString(),
                etPressureLow1.getText().toString())) {
            Toast.makeText(ThresholdSetting.this, "内压上限不能低于下限", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!compareBS(etPressureHigh2.getText().toString(),
                etPressureLow2.getText().toString())) {
            Toast.makeText(ThresholdSetting.this, "外压上限不能低于下限", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!compareBS(etDiffPressureHigh.getText().toString(),
                etDiffPressureLow.getText().toString())) {
            Toast.makeText(ThresholdSetting.this, "压差上限不能低于下限", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * A null from an unparsable field makes the check false instead of throwing on unboxing.
     */
    private boolean between(Float f, Float up, Float low) {
        if (f == null || up == null || low == null) {
            return false;
        }
        return low <= f && f <= up;
    }

    private boolean checkDataFormat(String text) {
        return checkDataFormatF(text) != null;
    }

    /**
     * Returns null for empty or unparsable text, so checkDataFormat is true only for text that
     * Float.parseFloat accepts, such as "-20" or "1e2".
     */
    private Float checkDataFormatF(String text) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            return Float.parseFloat(text);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Empty or unparsable input returns false instead of throwing, so check reports the ordering
     * message for it.
     */
    private boolean compareBS(String big, String small) {
        if (TextUtils.isEmpty(big) || TextUtils.isEmpty(small)) {
            return false;
        }
        float b, s;
        try {
            b = Float.parseFloat(big);
            s = Float.parseFloat(small);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return false;
        }
        return b >= s;
    }

    public void onClick_setting_back(View v) {
        finish();
    }

    private void setDefaultValue() {
        ThresholdBean bean = new ThresholdBean();
        bean.setTemperatureFloor("-40");
        bean.setTemperatureCeiling("65");
        bean.setHumidityFloor("0");
        bean.setHumidityCeiling("100");
        bean.setInnerPressureFloor("80");
        bean.setInnerPressureCeiling("150");
        bean.setOuterPressureFloor("80");
        bean.setOuterPressureCeiling("150");
        bean.setDiffPressureFloor("-20");
        bean.setDiffPressureCeiling("30");
        // The stored JSON is read under the key "id_key"; when it parses to a bean, that bean
        // replaces all the defaults together rather than field by field.
        String json = (String) SpUtil.get(this, "id_key", "");
        ThresholdBean local = null;
        if (!TextUtils.isEmpty(json)) {
            local = new Gson().fromJson(json, ThresholdBean.class);
        }
        if (local != null) {
            // use local
            bean = local;
        }
        etTempLow.setText(bean.getTemperatureFloor());
        etTempHigh.setText(bean.getTemperatureCeiling());
        // The device read reply or the "0.0" read fallback soon replaces this value.
        etHumLow.setText(bean.getHumidityFloor());
        etHumHigh.setText(bean.getHumidityCeiling());
        etPressureLow1.setText(bean.getInnerPressureFloor());
        etPressureHigh1.setText(bean.getInnerPressureCeiling());
        etPressureLow2.setText(bean.getOuterPressureFloor());
        etPressureHigh2.setText(bean.getOuterPressureCeiling());
        etDiffPressureHigh.setText(bean.getDiffPressureCeiling());
        etDiffPressureLow.setText(bean.getDiffPressureFloor());
    }
}
