/*
 * Lets the user read and write device compensation parameters over a serial link, with one read
 * and one write button per field. onCreate binds this activity as the view of the shared
 * SerialPortUtils presenter. Outgoing frames go through mPresenter.sendMsg, and every sent or
 * received frame comes back through addData. A read disables every button and arms a 500 ms
 * mReadValueTimer that a matching reply cancels. A write in saveBtnClicked shows a loading dialog
 * and arms a 3 s mTaskTimer, guarded by resetReceiveData. doReceiveMessage sends each hex reply to
 * the read, write-acknowledge or fallback branch, chosen by its length and leading bytes.
 */
package com.fensatra.detector.activity;

import android.content.Context;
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

public class CompensateParamsSetting extends BaseActivity implements SurfaceContract.IView {

    /**
     * Used as the tag for Log calls and for Slog.save.
     */
    private static final String logTag = "HANDSET-LORA";
    /**
     * Holds the value last sent by saveBtnClicked. It is copied into humidityMax only when the
     * write acknowledgement arrives, so a write that times out leaves humidityMax as it was.
     */
    float humidityTmp = 0.0f;
    private Handler mHandlerResetReadBtn = new Handler();
    private Runnable mRunnableResetReadBtn;
    private LoadingProgressDialog loading;
    private EditText etInnerPressure;
    private EditText etOuterPressure;
    private EditText etTempD1;
    private EditText etTempD2;
    private EditText etHumidityH0;
    private EditText etHumidityH10;
    private EditText etHumidityH20;
    private EditText etHumidityH30;
    private EditText etHumidityH40;
    private EditText etHumidityH50;
    private EditText etHumidityH60;
    /**
     * true 表示仍在等待写入应答,收到写入应答后置为 false
     */
    private boolean resetReceiveData = true;
    /**
     * Three-second timeout for a write, created fresh by each taskWaitingDialog call. The
     * acknowledgement or an unrecognised reply cancels it.
     */
    private Timer mTaskTimer;
    /**
     * 500 ms timeout for a read. The field is not cleared after cancel, so later replies still
     * find the last read's timer object.
     */
    private Timer mReadValueTimer;
    /**
     * Shared presenter from SerialPortUtils. It must be bound in onCreate before any button sends
     * a frame.
     */
    private SurfacePresenter mPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setWindowBrightness(1.0f);
        setContentView(R.layout.activity_compensate_params_setting);
        Log.i(logTag, "已经跳转到补偿参数设置界面");

        initView();
        //reset to default value
        setDefaultValue();

        //bind serial port presenter
        mPresenter = SerialPortUtils.getPresenter();
        // Registers this activity as the IView, so frames the presenter sends or receives are
        // passed to addData.
        mPresenter.setView(this);
    }

    private void readInitValue() {
        // Request frame in hex: 0xfa, function 0x03, register bytes 0x0096 and count 0x0001. The
        // CRC from CRCUtils is appended as hex text before sending. The register is the same one
        // the write frame in saveBtnClicked targets.
        String hexStr = "fa0300960001";
        String crc = CRCUtils.genCrc(hexStr);
        String cmd = hexStr.concat(crc);
        Slog.save(logTag, "[humidity threshold value read =>] " + cmd.toLowerCase());
        mPresenter.sendMsg(cmd);

        // This timer only cancels itself after 500 ms and drives no UI reset. A matching reply can
        // also cancel it through mReadValueTimer.
        mReadValueTimer = new Timer();
        mReadValueTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mReadValueTimer.cancel();
            }
        }, 500);
    }

    /**
     * 读数值前所有按钮恢复不可按
     */
    private void readInnerPressureValue() {
        // Buttons stay disabled until doReceiveMessage gets any reply or the read times out below.
        disableAllButtons();
        etInnerPressure.setText("");
        // Same layout as the frame in readInitValue, but with register 0x009a. The field is
        // cleared first, so a stale value is not mistaken for the new reply.
        String hexStr = "fa03009a0001";
        String crc = CRCUtils.genCrc(hexStr);
        String cmd = hexStr.concat(crc);
        Slog.save(logTag, "inner pressure value read => " + cmd.toLowerCase());
        mPresenter.sendMsg(cmd);

        // If no read reply arrives within 500 ms, the field shows "0.0" and the buttons work again.
        // A matching reply cancels this timer first. The UI update is posted with runOnUiThread
        // because TimerTask runs off the main thread.
        mReadValueTimer = new Timer();
        mReadValueTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                mReadValueTimer.cancel();
                runOnUiThread(() -> {
                    etInnerPressure.setText("0.0");
                    etInnerPressure.setSelection(etInnerPressure.getText().length());
                    enableAllButtons();
                });
            }
        }, 500);
    }


    /**
     * Mirror of disableAllButtons. Both methods must cover the same 22 button ids, 11 read and 11
     * write, or a button stays disabled after a read.
     */
    private void enableAllButtons() {
        findViewById(R.id.btn_inner_pressure_read).setEnabled(true);
        findViewById(R.id.btn_outer_pressure_read).setEnabled(true);
        findViewById(R.id.btn_temp_d1_read).setEnabled(true);
        findViewById(R.id.btn_temp_d2_read).setEnabled(true);
        findViewById(R.id.btn_humidity_h0_read).setEnabled(true);
        findViewById(R.id.btn_humidity_h10_read).setEnabled(true);
        findViewById(R.id.btn_humidity_h20_read).setEnabled(true);
        findViewById(R.id.btn_humidity_h30_read).setEnabled(true);
        findViewById(R.id.btn_humidity_h40_read).setEnabled(true);
        findViewById(R.id.btn_humidity_h50_read).setEnabled(true);
        findViewById(R.id.btn_humidity_h60_read).setEnabled(true);
        findViewById(R.id.btn_inner_pressure_write).setEnabled(true);
        findViewById(R.id.btn_outer_pressure_write).setEnabled(true);
        findViewById(R.id.btn_temp_d1_write).setEnabled(true);
        findViewById(R.id.btn_temp_d2_write).setEnabled(true);
        findViewById(R.id.btn_humidity_h0_write).setEnabled(true);
        findViewById(R.id.btn_humidity_h10_write).setEnabled(true);
        findViewById(R.id.btn_humidity_h20_write).setEnabled(true);
        findViewById(R.id.btn_humidity_h30_write).setEnabled(true);
        findViewById(R.id.btn_humidity_h40_write).setEnabled(true);
        findViewById(R.id.btn_humidity_h50_write).setEnabled(true);
        findViewById(R.id.btn_humidity_h60_write).setEnabled(true);
    }


    private void disableAllButtons() {
        findViewById(R.id.btn_inner_pressure_read).setEnabled(false);
        findViewById(R.id.btn_outer_pressure_read).setEnabled(false);
        findViewById(R.id.btn_temp_d1_read).setEnabled(false);
        findViewById(R.id.btn_temp_d2_read).setEnabled(false);
        findViewById(R.id.btn_humidity_h0_read).setEnabled(false);
        findViewById(R.id.btn_humidity_h10_read).setEnabled(false);
        findViewById(R.id.btn_humidity_h20_read).setEnabled(false);
        findViewById(R.id.btn_humidity_h30_read).setEnabled(false);
        findViewById(R.id.btn_humidity_h40_read).setEnabled(false);
        findViewById(R.id.btn_humidity_h50_read).setEnabled(false);
        findViewById(R.id.btn_humidity_h60_read).setEnabled(false);
        findViewById(R.id.btn_inner_pressure_write).setEnabled(false);
        findViewById(R.id.btn_outer_pressure_write).setEnabled(false);
        findViewById(R.id.btn_temp_d1_write).setEnabled(false);
        findViewById(R.id.btn_temp_d2_write).setEnabled(false);
        findViewById(R.id.btn_humidity_h0_write).setEnabled(false);
        findViewById(R.id.btn_humidity_h10_write).setEnabled(false);
        findViewById(R.id.btn_humidity_h20_write).setEnabled(false);
        findViewById(R.id.btn_humidity_h30_write).setEnabled(false);
        findViewById(R.id.btn_humidity_h40_write).setEnabled(false);
        findViewById(R.id.btn_humidity_h50_write).setEnabled(false);
        findViewById(R.id.btn_humidity_h60_write).setEnabled(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {//直接处理不做任何操作
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touches that no child view consumed reach here. Hiding the keyboard with the
        // focused view's window token closes it when the user taps empty space.
        InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (im != null) {
            View view = getCurrentFocus();
            if (view != null)
                im.hideSoftInputFromWindow(CompensateParamsSetting.this.getCurrentFocus().getApplicationWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void setOpen(boolean isOpen) {

    }

    @Override
    public void setLeftData(ArrayList<MultiItemEntity> list) {

    }

    @Override
    public void addData(OriginMessage data) {
        // Item type 1 marks a frame this side sent, and any other type is treated as a device
        // reply. The boolean result is only logged, so a handling failure has no effect beyond the
        // log.
        String message = data.getMessage();
        boolean res = false;
        if (data.getItemType() == 1) {
            res = doSendMessage(message);
        } else {
            res = doReceiveMessage(message);
        }
        Log.v(CompensateParamsSetting.logTag, "res: " + res);
    }

    /**
     * 发送数据业务
     */
    private boolean doSendMessage(String message) {
        // Sent frames are only logged and reported as handled.
        Log.v(CompensateParamsSetting.logTag, "Activity send message: " + message);
        return true;
    }

    /**
     * 接收数据业务
     */
    private boolean doReceiveMessage(String message) {
        try {
            Log.i(CompensateParamsSetting.logTag, "ThresholdSetting doReceiveMessage: " + message);
            // The reply arrives as hex text. hexStrToBytes turns it into raw bytes, so each check
            // below compares one unsigned byte via & 0xff.
            byte[] msg = ByteUtils.hexStrToBytes(message);
            Log.i(CompensateParamsSetting.logTag, "ThresholdSetting bytes.length: " + msg.length);
            Slog.save(logTag, "[humidity threshold <=] " + message.toLowerCase());
            // Read reply: exactly 5 bytes, 0xfa, function 0x03 and byte count 2, followed by the
            // two data bytes. No register is checked, so any such reply is written into
            // etInnerPressure.
            if (msg.length == 5 && (msg[0] & 0xff) == 0xfa && (msg[1] & 0xff) == 3 && (msg[2] & 0xff) == 2) { //read
                if (mReadValueTimer != null) {
                    mReadValueTimer.cancel();
                }
                runOnUiThread(() -> {
                    // Big-endian unsigned 16-bit value. For example, bytes 0x01 0x2c give (1 << 8)
                    // | 44 = 300, shown as the text "300". The range is 0 to 65535.
                    int value = ((msg[3] & 0xff) << 8) | (msg[4] & 0xff);
                    etInnerPressure.setText(String.valueOf(value));
                    etInnerPressure.setSelection(etInnerPressure.getText().length());
                    enableAllButtons();
                });
                return true;
            } else if (msg.length == 6 && (msg[0] & 0xff) == 0xfa && (msg[1] & 0xff) == 0x10 && (msg[2] & 0xff) == 0 && ((msg[3] & 0xff) == 0x96) && (msg[4] & 0xff) == 0 && (msg[5] & 0xff) == 1) {//write
                mTaskTimer.cancel();
                loading.dismiss();
                // With this cleared, a mTaskTimer callback that has already started skips the
                // timeout toast and its own finish.
                resetReceiveData = false;
                ToastUtils.showShort(R.string.setting_success);
                // The pending value from saveBtnClicked becomes the accepted one only here.
                humidityMax = humidityTmp;
                Log.i(CompensateParamsSetting.logTag, "ThresholdSetting humidityMax update to: " + humidityMax);
                Slog.save(logTag, "ThresholdSetting humidityMax update to: " + humidityMax);
                // The screen closes straight after a successful write, leaving only the success
                // toast.
                finish();
                return true;
            } else {
                //失败
                if (mTaskTimer != null) {
                    // Any other frame, including a device error reply, cancels whichever timeouts
                    // are pending, so neither fires later.
                    mTaskTimer.cancel();
                }
                if (mReadValueTimer != null) {
                    mReadValueTimer.cancel();
                    // the read is over, so the buttons it disabled work again
                    runOnUiThread(this::enableAllButtons);
                }

                return true;
            }
        } catch (Exception e) {
            // Any exception thrown while parsing or handling the reply is printed and reported as
            // false, which addData only logs.
            e.printStackTrace();
            return false;
        }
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

    /**
     * Public with a single View parameter, the signature an android:onClick layout attribute
     * requires. onKeyDown swallows the hardware back key, so leaving goes through finish calls
     * like this one.
     */
    public void bucket_number_information_title_back(View view) {
        finish();
    }

    private void initTitle() {
        ((TextView) findViewById(R.id.title_text)).setText(R.string.compensate_params_setting);
        // Edit fields are looked up here, during onCreate, so they are set before any button can
        // start a read that writes to them.
        etInnerPressure = findViewById(R.id.et_inner_pressure);
        etOuterPressure = findViewById(R.id.et_outer_pressure);
        etTempD1 = findViewById(R.id.et_temp_d1);
        etTempD2 = findViewById(R.id.et_temp_d2);
        etHumidityH0 = findViewById(R.id.et_humidity_h0);
        etHumidityH10 = findViewById(R.id.et_humidity_h10);
        etHumidityH20 = findViewById(R.id.et_humidity_h20);
        etHumidityH30 = findViewById(R.id.et_humidity_h30);
        etHumidityH40 = findViewById(R.id.et_humidity_h40);
        etHumidityH50 = findViewById(R.id.et_humidity_h50);
        etHumidityH60 = findViewById(R.id.et_humidity_h60);
        // Each button is wired to its own handler method below, so a field's behaviour is changed
        // in that handler alone.
        findViewById(R.id.btn_inner_pressure_read).setOnClickListener(view -> innerPressureReadBtnClicked());
        findViewById(R.id.btn_outer_pressure_read).setOnClickListener(view -> outerPressureReadBtnClicked());
        findViewById(R.id.btn_temp_d1_read).setOnClickListener(view -> tempD1ReadBtnClicked());
        findViewById(R.id.btn_temp_d2_read).setOnClickListener(view -> tempD2ReadBtnClicked());
        findViewById(R.id.btn_humidity_h0_read).setOnClickListener(view -> humidityH0ReadBtnClicked());
        findViewById(R.id.btn_humidity_h10_read).setOnClickListener(view -> humidityH10ReadBtnClicked());
        findViewById(R.id.btn_humidity_h20_read).setOnClickListener(view -> humidityH20ReadBtnClicked());
        findViewById(R.id.btn_humidity_h30_read).setOnClickListener(view -> humidityH30ReadBtnClicked());
        findViewById(R.id.btn_humidity_h40_read).setOnClickListener(view -> humidityH40ReadBtnClicked());
        findViewById(R.id.btn_humidity_h50_read).setOnClickListener(view -> humidityH50ReadBtnClicked());
        findViewById(R.id.btn_humidity_h60_read).setOnClickListener(view -> humidityH60ReadBtnClicked());
        findViewById(R.id.btn_inner_pressure_write).setOnClickListener(view -> innerPressureWriteBtnClicked());
        findViewById(R.id.btn_outer_pressure_write).setOnClickListener(view -> outerPressureWriteBtnClicked());
        findViewById(R.id.btn_temp_d1_write).setOnClickListener(view -> tempD1WriteBtnClicked());
        findViewById(R.id.btn_temp_d2_write).setOnClickListener(view -> tempD2WriteBtnClicked());
        findViewById(R.id.btn_humidity_h0_write).setOnClickListener(view -> humidityH0WriteBtnClicked());
        findViewById(R.id.btn_humidity_h10_write).setOnClickListener(view -> humidityH10WriteBtnClicked());
        findViewById(R.id.btn_humidity_h20_write).setOnClickListener(view -> humidityH20WriteBtnClicked());
        findViewById(R.id.btn_humidity_h30_write).setOnClickListener(view -> humidityH30WriteBtnClicked());
        findViewById(R.id.btn_humidity_h40_write).setOnClickListener(view -> humidityH40WriteBtnClicked());
        findViewById(R.id.btn_humidity_h50_write).setOnClickListener(view -> humidityH50WriteBtnClicked());
        findViewById(R.id.btn_humidity_h60_write).setOnClickListener(view -> humidityH60WriteBtnClicked());
    }

    public void taskWaitingDialog() {
        // A new dialog and timer are made for each write. The timeout runs off the main thread and
        // acts only while resetReceiveData is still true, that is, when no acknowledgement arrived
        // within 3000 ms.
        loading = new LoadingProgressDialog(this, R.style.CustomDialog);
        loading.show();
        mTaskTimer = new Timer();
        mTaskTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (resetReceiveData) {
                    loading.dismiss();
                    mTaskTimer.cancel();
                    ToastUtils.showLong("连接超时,请重试");
                    finish();
                }
            }
        }, 3000);
    }

    /**
     * Goes through readInnerPressureValue, which keeps every button disabled until a reply arrives
     * or 500 ms pass.
     */
    public void innerPressureReadBtnClicked() {
        readInnerPressureValue();
    }

    public void outerPressureReadBtnClicked() {

    }

    public void tempD1ReadBtnClicked() {

    }

    public void tempD2ReadBtnClicked() {

    }

    public void humidityH0ReadBtnClicked() {

    }

    public void humidityH10ReadBtnClicked() {

    }

    public void humidityH20ReadBtnClicked() {

    }

    public void humidityH30ReadBtnClicked() {

    }

    public void humidityH40ReadBtnClicked() {

    }

    public void humidityH50ReadBtnClicked() {

    }

    public void humidityH60ReadBtnClicked() {

    }

    public void innerPressureWriteBtnClicked() {

    }

    public void outerPressureWriteBtnClicked() {

    }

    public void tempD1WriteBtnClicked() {

    }

    public void tempD2WriteBtnClicked() {

    }

    public void humidityH0WriteBtnClicked() {

    }

    public void humidityH10WriteBtnClicked() {

    }

    public void humidityH20WriteBtnClicked() {

    }

    public void humidityH30WriteBtnClicked() {

    }

    public void humidityH40WriteBtnClicked() {

    }

    public void humidityH50WriteBtnClicked() {

    }

    public void humidityH60WriteBtnClicked() {

    }

    private void saveBtnClicked() {
        // Empty input stops here with a toast. Without this, the range check below would see the
        // default 0 and pass.
        if (etInnerPressure.getText().toString().isEmpty()) {
            Toast.makeText(this, "值不能为空", Toast.LENGTH_SHORT).show();
            return;
        }

        // Unparsable text leaves value at 0, which passes the 0-100 check. The later parse then
        // fails too, so the frame carries "00". For example, "12.5" fails Integer.valueOf, sends
        // 0x00 and leaves humidityTmp unchanged.
        int value = 0;
        try {
            value = Integer.valueOf(etInnerPressure.getText().toString());
        } catch (Exception e) {
            //ignore
        }

        // The 0-100 limit keeps the value within one byte, so the hex text below has at most two
        // digits; 100 becomes "64".
        if (value < 0 || value > 100) {
            Toast.makeText(this, "阈值必须在0-100范围内", Toast.LENGTH_SHORT).show();
            return;
        }
        String hexStr;
        try {
            int iValue = Integer.valueOf(etInnerPressure.getText().toString());
            humidityTmp = iValue;
            // Pads to exactly two hex digits: 5 gives "5", then "05". A longer string keeps only
            // its last two digits, so "12c" would become "2c".
            hexStr = Integer.toHexString(iValue).toLowerCase();
            if (hexStr.length() < 2) {
                hexStr = "0".concat(hexStr);
            } else if (hexStr.length() > 2) {
                hexStr = hexStr.substring(hexStr.length() - 2);
            }
        } catch (Exception e) {
            hexStr = "00";
        }

        Log.i(logTag, "ThresholdSetting hexStr: " + hexStr);
        // Write frame: 0xfa, function 0x10, register 0x0096, count 0x0001, byte count 0x02, high
        // byte 0x00, then the value byte. For example, 50 gives "fa10009600010200" + "32" before
        // the CRC is appended.
        hexStr = "fa10009600010200".concat(hexStr);
        String crc = CRCUtils.genCrc(hexStr);
        String cmdHex = hexStr.concat(crc);
        Slog.save(logTag, "[humidity threshold =>] " + cmdHex.toLowerCase());
        mPresenter.sendMsg(cmdHex);
        // The dialog and 3 s timer start only after the frame is handed to the presenter.
        // resetReceiveData is set right after, well before the timer can fire, which re-arms the
        // wait after an earlier acknowledged write cleared it.
        taskWaitingDialog();
        resetReceiveData = true;
    }

    /**
     * 格式校验
     */
    private boolean check() {
        // Fields are checked in screen order. The first one that does not parse as a float stops
        // the check with a toast naming that field.
        if (!checkDataFormat(etInnerPressure.getText().toString())) {
            Toast.makeText(this, "内压格式不正确", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!checkDataFormat(etOuterPressure.getText().toString())) {
            Toast.makeText(this, "外压格式不正确", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!checkDataFormat(etTempD1.getText().toString())) {
            Toast.makeText(this, "温度D1格式不正确", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!checkDataFormat(etTempD2.getText().toString())) {
            Toast.makeText(this, "温度D2格式不正确", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!checkDataFormat(etHumidityH0.getText().toString())) {
            Toast.makeText(this, "湿度H0格式不正确", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!checkDataFormat(etHumidityH10.getText().toString())) {
            Toast.makeText(this, "湿度H10格式不正确", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!checkDataFormat(etHumidityH20.getText().toString())) {
            Toast.makeText(this, "湿度H20格式不正确", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!checkDataFormat(etHumidityH30.getText().toString())) {
            Toast.makeText(this, "湿度H30格式不正确", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!checkDataFormat(etHumidityH40.getText().toString())) {
            Toast.makeText(this, "湿度H40格式不正确", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!checkDataFormat(etHumidityH50.getText().toString())) {
            Toast.makeText(this, "湿度H50格式不正确", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!checkDataFormat(etHumidityH60.getText().toString())) {
            Toast.makeText(this, "湿度H60格式不正确", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Inclusive range test, with the maximum passed before the minimum. For example, between(5f,
     * 10f, 0f) is true, both end points pass, and any null argument gives false.
     */
    private boolean between(Float f, Float fMax, Float fMin) {
        boolean result = false;

        if (f == null || fMax == null || fMin == null) {
            return false;
        }

        if (fMin <= f && f <= fMax) {
            result = true;
        }

        return result;
    }

    private boolean checkDataFormat(String s) {
        return checkDataFormatF(s) != null;
    }

    /**
     * Returns null for empty text or on NumberFormatException. Float.parseFloat trims surrounding
     * whitespace and accepts forms such as "NaN" or "1e2", so these count as a valid format.
     */
    private Float checkDataFormatF(String s) {
        Float f = null;
        if (TextUtils.isEmpty(s))
            return f;

        try {
            f = Float.parseFloat(s);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return f;
    }

    private boolean compareBS(String b, String s) {
        // Empty text on either side gives false rather than an exception.
        if (TextUtils.isEmpty(b) || TextUtils.isEmpty(s)) {
            return false;
        }

        Float fb, fs;
        try {
            fb = Float.parseFloat(b);
            fs = Float.parseFloat(s);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return false;
        }
        // True when b is at least s; for example, ("65", "-40") is true. A NaN operand makes the
        // comparison false.
        return fb >= fs;
    }


    public void onClick_setting_back(View view) {
        finish();
    }

    private void setDefaultValue() {
        // Built-in limits, as strings: temperature -40 to 65, humidity 0 to 100, inner and outer
        // pressure 80 to 150, pressure difference -20 to 30.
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
        // Reads the JSON stored under "id_key", with "" as the default. Gson parses only non-empty
        // text, and malformed JSON makes it throw JsonSyntaxException.
        String json = (String) SpUtil.get(this, "id_key", "");
        ThresholdBean tb = null;
        if (!TextUtils.isEmpty(json)) {
            tb = new Gson().fromJson(json, ThresholdBean.class);
        }
    }
}
