/*
 * Shows and saves four float compensation values for temperature, humidity, inner pressure and
 * outer pressure, kept in the private SharedPreferences file "CompensateSetting". onCreate
 * inflates the layout, binds the four edit fields through initView and initTitle, then fills them
 * from stored values. Saving disables the button, parses each field, writes all four keys, and
 * re-enables the button with a success toast one second later. The hardware back key is swallowed,
 * so the title back handler is how the screen is closed.
 */
package com.fensatra.detector.activity;

import android.content.SharedPreferences;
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
import com.fensatra.detector.widget.LoadingProgressDialog;

import java.util.Timer;
import java.util.TimerTask;

/**
 * @Description: 补偿系数设置
 */
public class CompensateSetting extends BaseActivity {

    private static final String logTag = "HANDSET-LORA";
    private EditText etCompensateTemp;
    private EditText etCompensateHumidity;
    private EditText etCompensateInnerPressure;
    private EditText etCompensateOuterPressure;

    private Runnable mRunnableResetReadBtn;
    private Handler mHandlerResetReadBtn = new Handler();

    private Timer mReadValueTimer;
    private Timer mTaskTimer;
    private LoadingProgressDialog loading;
    private boolean resetReceiveData = true;

    float humidityTmp = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setWindowBrightness(1.0f);
        setContentView(R.layout.activity_compensate);
        Log.i(logTag, "已经跳转到阈值范围界面");

        initView();
        setDefaultValue();

        // Must run after initView, because it writes into the EditText fields that initTitle
        // assigns; called earlier, those fields would still be null.
        readInitValue();
    }

    private void readInitValue() {
        // The file name and the four keys must match those used in saveBtnClicked, or saved values
        // will not be read back.
        SharedPreferences sp = getSharedPreferences("CompensateSetting", MODE_PRIVATE);

        // An absent key yields 0.00f, so a first launch shows "0.0" in every field through
        // String.valueOf.
        float compensateTempValue = sp.getFloat("compensateTemp", 0.00f);
        etCompensateTemp.setText(String.valueOf(compensateTempValue));

        float compensateHumidityValue = sp.getFloat("compensateHumidity", 0.00f);
        etCompensateHumidity.setText(String.valueOf(compensateHumidityValue));

        float compensateInnerPressureValue = sp.getFloat("compensateInnerPressure", 0.00f);
        etCompensateInnerPressure.setText(String.valueOf(compensateInnerPressureValue));

        float compensateOuterPressureValue = sp.getFloat("compensateOuterPressure", 0.00f);
        etCompensateOuterPressure.setText(String.valueOf(compensateOuterPressureValue));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning true consumes the back key, so the hardware button never closes this screen;
        // only bucket_number_information_title_back calls finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches that no child view handles reach the activity here and hide the soft keyboard of
        // the focused view before normal handling continues.
        InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (im != null) {
            View view = getCurrentFocus();
            if (view != null) {
                im.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }

        return super.onTouchEvent(event);
    }

    private void initView() {
        initTitle();
    }

    /**
     * Public with a single View parameter; closes the screen, which is the only exit since the
     * back key is consumed.
     */
    public void bucket_number_information_title_back(View view) {
        finish();
    }

    private void initTitle() {
        TextView title = (TextView) findViewById(R.id.title_text);
        title.setText(R.string.compensate_params_setting);

        etCompensateTemp = findViewById(R.id.et_compensate_temp);
        etCompensateHumidity = findViewById(R.id.et_compensate_humidity);
        etCompensateInnerPressure = findViewById(R.id.et_compensate_inner_pressure);
        etCompensateOuterPressure = findViewById(R.id.et_compensate_outer_pressure);

        // The save listener is attached after the four fields are bound, so saveBtnClicked can
        // always read them.
        findViewById(R.id.btn_save).setOnClickListener(v -> saveBtnClicked());
    }
    
    private void saveBtnClicked() {
        // The button stays disabled until the timer task below re-enables it, which blocks
        // repeated taps for about one second.
        disableSaveButton();
        SharedPreferences sp = getSharedPreferences("CompensateSetting", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();

        // Blank or unparsable text leaves the 0.0f default in place, so "abc" is stored as 0.0
        // while "1.5" is stored as 1.5.
        float compensateTempValue = 0.0f;
        try {
            compensateTempValue = Float.parseFloat(etCompensateTemp.getText().toString());
        } catch (Exception e) {
            // ignored
        }

        editor.putFloat("compensateTemp", compensateTempValue);

        float compensateHumidityValue = 0.0f;
        try {
            compensateHumidityValue = Float.parseFloat(etCompensateHumidity.getText().toString());
        } catch (Exception e) {
            // ignored
        }
        editor.putFloat("compensateHumidity", compensateHumidityValue);

        float compensateInnerPressureValue = 0.0f;
        try {
            compensateInnerPressureValue = Float.parseFloat(etCompensateInnerPressure.getText().toString());
        } catch (Exception e) {
            // ignored
        }
        editor.putFloat("compensateInnerPressure", compensateInnerPressureValue);

        float compensateOuterPressureValue = 0.0f;
        try {
            compensateOuterPressureValue = Float.parseFloat(etCompensateOuterPressure.getText().toString());
        } catch (Exception e) {
            // ignored
        }
        editor.putFloat("compensateOuterPressure", compensateOuterPressureValue);

        Log.i(logTag, String.format("Compensate set values: [%s, %s, %s, %s]",
                compensateTempValue, compensateHumidityValue, compensateInnerPressureValue, compensateOuterPressureValue));
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a later readInitValue sees the new values.
        editor.apply();

        mTaskTimer = new Timer();
        // A one-shot task runs once after 1000 ms, and cancelling the timer inside it ends the
        // timer thread after that single run.
        mTaskTimer.schedule(new TimerTask() {
            public void run() {
                mTaskTimer.cancel();
                // Timer tasks run on a background thread, so the button and the toast must be
                // handled on the UI thread.
                runOnUiThread(() -> {
                    enableSaveButton();
                    Toast.makeText(CompensateSetting.this, "设置成功", Toast.LENGTH_SHORT).show();
                });
            }
        }, 1000);
    }

    private void enableSaveButton() {
        ((TextView) findViewById(R.id.btn_save)).setEnabled(true);
    }

    private void disableSaveButton() {
        ((TextView) findViewById(R.id.btn_save)).setEnabled(false);
    }

    private void setDefaultValue() {
    }
    private Float checkDataFormatF(String valueStr) {
        if (TextUtils.isEmpty(valueStr)) {
            return null;
        }

        Float value = null;
        try {
            value = Float.parseFloat(valueStr);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return value;
    }

}
