/*
 * Lets the user edit ten alarm thresholds and stores them: a low and a high bound each for
 * temperature, humidity, inner pressure, outer pressure and pressure difference. onCreate binds
 * the fields in initTitle, and then setDefaultValue fills them from the JSON stored under "id_key"
 * or from built-in defaults. Pressing save runs check, which tests every field in three passes:
 * parseable, inside its range, and high not below low. It stops at the first failure with a toast;
 * only after all passes succeed does save build a ThresholdBean from the field texts, store it
 * under the same key and close the screen.
 */
package com.solridex.zzf.cacacaca.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solridex.zzf.cacacaca.R;
import com.solridex.zzf.cacacaca.account.AccountManager;
import com.solridex.zzf.cacacaca.bean.ThresholdBean;
import com.solridex.zzf.cacacaca.utils.SpUtil;
import com.google.gson.Gson;

/**
 * 设置门限值
 */
public class ThresholdActivity extends BaseActivity {
    private static final String TAG = "HANDSET-EX";
    private EditText etTempLow;
    private EditText etTempHigh;
    private EditText etHumLow;
    private EditText etHumHigh;
    /**
     * Fields with suffix 1 hold the inner-pressure bounds and fields with suffix 2 the
     * outer-pressure bounds, as save and setDefaultValue map them.
     */
    private EditText etPressureLow1;
    private EditText etPressureHigh1;
    private EditText etPressureLow2;
    private EditText etPressureHigh2;
    private EditText etDiffPressureHigh;
    private EditText etDiffPressureLow;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setWindowBrightness(1.0f);
        setWindowBackLightFlag(true);
        setContentView(R.layout.activity_threshold);

        // initView must run before setDefaultValue, because the EditText fields are only assigned
        // inside initTitle and setDefaultValue writes into them.
        initView();
        setDefaultValue();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Activity.onTouchEvent only receives touches that no view consumed, so tapping empty
        // space hides the soft keyboard of whichever view holds focus; the event still goes on to
        // the default handling.
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            //得到InputMethodManager的实例
            if (getCurrentFocus() != null) {
                //如果不为空,得到EditText的token,隐藏软键盘
                imm.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(event);
    }

    private void initView() {
        initTitle();
    }


    private void initTitle() {
        ImageView ivBack = findViewById(R.id.title_back);
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(view -> finish());
        ((TextView) findViewById(R.id.title_text)).setText(R.string.set_threshold_title);
        etTempLow = findViewById(R.id.et_temp_low);
        etTempHigh = findViewById(R.id.et_temp_high);
        etHumLow = findViewById(R.id.et_humidity_low);
        etHumHigh = findViewById(R.id.et_humidity_high);
        etPressureLow1 = findViewById(R.id.et_pressure1_low);
        etPressureHigh1 = findViewById(R.id.et_pressure1_high);
        etPressureLow2 = findViewById(R.id.et_pressure2_low);
        etPressureHigh2 = findViewById(R.id.et_pressure2_high);
        etDiffPressureHigh = findViewById(R.id.et_pressure_yahcha_high);
        etDiffPressureLow = findViewById(R.id.et_pressure_yacha_low);
        findViewById(R.id.btn_save).setOnClickListener(view -> save());
        // Consumes only the ACTION_DOWN of the Enter key in the low-temperature field, so that
        // press does nothing there; other keys, and the Enter key-up, return false and are handled
        // normally.
        etTempLow.setOnKeyListener((view, keyCode, keyEvent) -> {

            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                // 按下enter是的事件
                return true;
            }
            return false;
        });
    }

    private void save() {
        // Nothing is written unless check passes. The stored values are the exact field texts, not
        // the parsed floats, so "065" is saved as "065" and later shown back unchanged.
        if (!check()) return;
        ThresholdBean bean = new ThresholdBean();
        bean.setTemperatureFloor(etTempLow.getText().toString());
        bean.setTemperatureCeiling(etTempHigh.getText().toString());
        bean.setHumidityFloor(etHumLow.getText().toString());
        bean.setHumidityCeiling(etHumHigh.getText().toString());
        bean.setInnerPressureFloor(etPressureLow1.getText().toString());
        bean.setInnerPressureCeiling(etPressureHigh1.getText().toString());
        bean.setOuterPressureFloor(etPressureLow2.getText().toString());
        bean.setOuterPressureCeiling(etPressureHigh2.getText().toString());
        bean.setDiffPressureFloor(etDiffPressureLow.getText().toString());
        bean.setDiffPressureCeiling(etDiffPressureHigh.getText().toString());
        // setDefaultValue reads this same "id_key" entry, so the two keys must stay in step.
        SpUtil.put(this, "id_key", new Gson().toJson(bean));
        Toast.makeText(this, "保存成功", Toast.LENGTH_SHORT).show();
        // After the local save, a marker entry is written through AccountManager, with the string
        // "ThresholdBean" as both key and value.
        AccountManager.get().putUserData("ThresholdBean", "ThresholdBean");
        finish();
    }

    /**
     * Each failing case shows its own toast and returns false at once, so the user sees one
     * problem at a time. Format checks come first because checkDataFormatF returns null for bad
     * text and between treats null as out of range, which would otherwise show the range message
     * instead of the format one.
     */
    private boolean check() {
        if (!checkDataFormat(etTempLow.getText().toString())) {
            Toast.makeText(this, "温度下限格式不正确", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!checkDataFormat(etTempHigh.getText().toString())) {
            Toast.makeText(this, "温度上限格式不正确", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!checkDataFormat(etHumLow.getText().toString())) {
            Toast.makeText(this, "湿度下限格式不正确", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!checkDataFormat(etHumHigh.getText().toString())) {
            Toast.makeText(this, "湿度上限格式不正确", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!checkDataFormat(etPressureLow1.getText().toString())) {
            Toast.makeText(this, "内压下限格式不正确", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!checkDataFormat(etPressureHigh1.getText().toString())) {
            Toast.makeText(this, "内压上限格式不正确", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!checkDataFormat(etPressureLow2.getText().toString())) {
            Toast.makeText(this, "外压下限格式不正确", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!checkDataFormat(etPressureHigh2.getText().toString())) {
            Toast.makeText(this, "外压上限格式不正确", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!checkDataFormat(etDiffPressureLow.getText().toString())) {
            Toast.makeText(this, "压差下限格式不正确", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!checkDataFormat(etDiffPressureHigh.getText().toString())) {
            Toast.makeText(this, "压差上限格式不正确", Toast.LENGTH_SHORT).show();
            return false;
        }

        // between takes the upper bound before the lower one, so this accepts -45 ≤ value ≤ 85
        // with both ends included: 85 passes and 85.1 fails.
        if (!between(checkDataFormatF(etTempHigh.getText().toString()), 85.0f, -45.0f) || !between(checkDataFormatF(etTempLow.getText().toString()), 85.0f, -45.0f)) {
            Toast.makeText(this, "温度范围只能输入 -45~85", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!between(checkDataFormatF(etHumHigh.getText().toString()), 100.f, 0.0f) || !between(checkDataFormatF(etHumLow.getText().toString()), 100.f, 0.0f)) {
            Toast.makeText(this, "湿度范围只能输入 0~100", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (!between(checkDataFormatF(etPressureHigh1.getText().toString()), 200.f, 0.0f) || !between(checkDataFormatF(etPressureLow1.getText().toString()), 200.f, 0.0f)
                || !between(checkDataFormatF(etPressureHigh2.getText().toString()), 200.f, 0.0f) || !between(checkDataFormatF(etPressureLow2.getText().toString()), 200.f, 0.0f)) {
            Toast.makeText(this, "压力范围只能输入 0~200", Toast.LENGTH_SHORT).show();
            return false;
        }

        // The pressure-difference bounds may be negative: -20 and 30 themselves pass, and -20.5
        // fails.
        if (!between(checkDataFormatF(etDiffPressureHigh.getText().toString()), 30.0f, -20.0f) || !between(checkDataFormatF(etDiffPressureLow.getText().toString()), 30.0f, -20.0f)) {
            Toast.makeText(this, "压差范围只能输入 -20~30", Toast.LENGTH_SHORT).show();
            return false;
        }


        // compareBS allows equal bounds, so low 80 with high 80 passes, while high 70 with low 80
        // fails. By this point both texts have already parsed, so its empty and exception branches
        // do not fire from here.
        if (!compareBS(etTempHigh.getText().toString(), etTempLow.getText().toString())) {
            Toast.makeText(this, "温度上限不能低于下限", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!compareBS(etHumHigh.getText().toString(), etHumLow.getText().toString())) {
            Toast.makeText(this, "湿度上限不能低于下限", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!compareBS(etPressureHigh1.getText().toString(), etPressureLow1.getText().toString())) {
            Toast.makeText(this, "内压上限不能低于下限", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!compareBS(etPressureHigh2.getText().toString(), etPressureLow2.getText().toString())) {
            Toast.makeText(this, "外压上限不能低于下限", Toast.LENGTH_SHORT).show();
            return false;
        }
        if (!compareBS(etDiffPressureHigh.getText().toString(), etDiffPressureLow.getText().toString())) {
            Toast.makeText(this, "压差上限不能低于下限", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Inclusive range test with the upper limit as the second argument; any null argument gives
     * false, and so does NaN, since both comparisons fail for it.
     */
    private boolean between(Float f, Float up, Float low) {
        if (null == f || null == up || null == low) {
            return false;
        }
        return low <= f && f <= up;
    }

    private boolean checkDataFormat(String s) {
        return checkDataFormatF(s) != null;
    }

    /**
     * Returns null for null or empty text, and for text Float.parseFloat rejects, logging the
     * parser message in that case. Float.parseFloat trims surrounding whitespace and accepts forms
     * such as "1e2" or "5f", so those count as valid.
     */
    private Float checkDataFormatF(String s) {
        if (TextUtils.isEmpty(s)) return null;
        try {
            return Float.parseFloat(s);
        } catch (NumberFormatException e) {
            Log.e(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * True when big ≥ small after parsing both; empty or unparseable input gives false.
     */
    private boolean compareBS(String big, String small) {
        if (TextUtils.isEmpty(big) || TextUtils.isEmpty(small)) return false;
        float bigValue;
        float smallValue;
        try {
            bigValue = Float.parseFloat(big);
            smallValue = Float.parseFloat(small);
        } catch (NumberFormatException e) {
            Log.e(TAG, e.getMessage());
            return false;
        }
        return bigValue >= smallValue;
    }

    /**
     * The built-in defaults all lie inside the ranges check enforces, so saving them unchanged
     * passes. When a stored JSON string is present and parses to a non-null bean, that bean
     * replaces the defaults as a whole rather than field by field; when nothing was stored,
     * SpUtil.get gets a default that TextUtils.isEmpty treats as absent.
     */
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
        String json = (String) SpUtil.get(this, "id_key", "");
        ThresholdBean savedBean = null;
        if (!TextUtils.isEmpty(json)) {
            savedBean = new Gson().fromJson(json, ThresholdBean.class);
        }
        if (null != savedBean) {
            bean = savedBean;
        }
        etTempLow.setText(bean.getTemperatureFloor());
        etTempHigh.setText(bean.getTemperatureCeiling());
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
