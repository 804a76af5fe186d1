/*
 * Shows one switch for the third-party sensor option, reading its state through SPUtils with false
 * as the default. Each toggle writes the new value twice: through SPUtils, and as the text "true"
 * or "false" into the account's user data. The back arrow only closes the screen.
 */
package com.solridex.zzf.cacacaca.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.solridex.zzf.cacacaca.R;
import com.solridex.zzf.cacacaca.account.AccountManager;
import com.solridex.zzf.cacacaca.utils.SPUtils;

public class ThirdSensorSettingsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setWindowBrightness(1.0f);
        setWindowBackLightFlag(true);
        setContentView(R.layout.activity_third_sensor_settings);
        Switch sw_sensor = findViewById(R.id.sw_sensor);
        // false applies when no value has been stored under this key yet.
        boolean sensor_third_enable = SPUtils.getInstance(this).get("sensor_third_enable", false);
        sw_sensor.setChecked(sensor_third_enable);
        sw_sensor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SPUtils.getInstance(ThirdSensorSettingsActivity.this).put("sensor_third_enable", isChecked);
                // String concatenation turns the flag into text, so isChecked true is stored as
                // "true".
                AccountManager.get().putUserData("sensor_third_enable", "" + isChecked);
            }
        });
        TextView tvTitle = findViewById(R.id.title_text);
        ImageView ivBack = findViewById(R.id.title_back);
        tvTitle.setText("第三方传感器弹筒信息开关");
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(v -> {
            finish();
        });
    }
}
