/*
 * Lets the user write up to four text values to a sensor over the serial link, then reports
 * whether each one was acknowledged. A save click does three things: it sets one flag per field,
 * opens the port from a short-lived background looper after 500 ms, and queues delayed messages on
 * the main handler. Each message builds one frame and writes it through the presenter.
 * onSerialData parses the replies and updates the matching flag. Message 3000 fires at 10 s, reads
 * all four flags and shows a success or failure dialog. The flags are the only state the serial
 * callbacks and the handler share.
 */
package com.solridex.zzf.cacacaca.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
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

public class ConeSettingActivity extends BaseActivity implements SurfaceContract.ISerialView {
    private static final String TAG = "HANDSET-EX";
    /**
     * Filled from the launching intent: baud_rate defaults to Constant.BAUD_38400, and sensor_id
     * starts every frame the handler builds. Both stay null if getIntent() returns null.
     */
    private Integer baudRate;
    private String sensorId;
    private AlertDialog settingsDialog;
    private AlertDialog resultDialog;
    /**
     * Per-field result flags. True means either the field was left empty, so nothing is sent, or
     * the device's reply carried 0xFF. onClickBtnSave resets them and onSerialData overwrites
     * them.
     */
    boolean eggNoRes = false;
    boolean coneNoRes = false;
    boolean coneUsedTimesRes = false;
    boolean eggTypeRes = false;
    /**
     * Built with this activity as its view, so serial events come back through the ISerialView
     * methods below. It is opened on save and closed in onDestroy.
     */
    private SurfacePresenter mPresenter = new SurfacePresenter(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setWindowBrightness(1.0f);
        setWindowBackLightFlag(true);
        setContentView(R.layout.activity_cone_setting);

        Intent intent = getIntent();
        if (intent != null) {
            baudRate = intent.getIntExtra("baud_rate", Constant.BAUD_38400);
            sensorId = intent.getStringExtra("sensor_id");
        }
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        // Drops the pending writes and result, then closes the serial link before the activity is
        // torn down.
        handler.removeCallbacksAndMessages(null);
        mPresenter.close();
        super.onDestroy();
    }

    /**
     * Any touch that reaches the activity itself hides the soft keyboard, but only when some view
     * currently holds focus.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            View view = getCurrentFocus();
            if (view != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
        return super.onTouchEvent(ev);
    }

    private void initView() {
        initTitle();
    }


    /**
     * With all four fields empty, only a toast is shown and nothing is sent. Otherwise the loading
     * dialog appears and the open-then-write schedule starts. Fields are re-read when each message
     * fires, not here.
     */
    public void onClickBtnSave(View view) {
        String eggNo = ((EditText) findViewById(R.id.et_egg_num)).getText().toString();
        String coneNo = ((EditText) findViewById(R.id.et_cone_num)).getText().toString();
        String coneUseNo = ((EditText) findViewById(R.id.et_use_num)).getText().toString();
        String eggType = ((EditText) findViewById(R.id.et_egg_type)).getText().toString();
        // An empty field is not written; each filled one must be acknowledged.
        eggNoRes = TextUtils.isEmpty(eggNo);
        coneNoRes = TextUtils.isEmpty(coneNo);
        coneUsedTimesRes = TextUtils.isEmpty(coneUseNo);
        eggTypeRes = TextUtils.isEmpty(eggType);
        if (TextUtils.isEmpty(eggNo) && TextUtils.isEmpty(coneNo) && TextUtils.isEmpty(coneUseNo) && TextUtils.isEmpty(eggType)) {
            ToastUtils.showShort(getString(R.string.input_empty));
        } else {
            showSettingDialog();
            // A Handler needs a Looper, so this worker prepares one and runs it. The delayed task
            // opens the port after 500 ms and then quits the looper, which lets the thread end.
            // The writes start at 3500 ms, so the port has about 3 s to come up first.
            new Thread(() -> {
                Looper.prepare();
                new Handler().postDelayed(() -> {
                    mPresenter.open(baudRate);
                    Looper.myLooper().quit();
                }, 500);
                Looper.loop();
            }).start();

            // egg no:50, cone no:54, used times: 58, egg type: 64
            handler.sendEmptyMessageDelayed(50, 3500);
            handler.sendEmptyMessageDelayed(54, 3700);
            handler.sendEmptyMessageDelayed(58, 3800);
            handler.sendEmptyMessageDelayed(64, 3900);
            handler.sendEmptyMessageDelayed(3000, 10000);
        }
    }

    /**
     * The back arrow finishes the activity. The key listener on the egg-number field only logs key
     * codes and returns false, so every key still reaches the field as usual.
     */
    private void initTitle() {
        ImageView ivBack = findViewById(R.id.title_back);
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(view -> finish());
        TextView title = (TextView) findViewById(R.id.title_text);
        title.setText(R.string.cone_info_title);

        EditText editText = findViewById(R.id.et_egg_num);
        editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                Log.i(TAG, "onKey!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!: " + keyCode);
                return false;
            }
        });
    }

    /**
     * Created without an explicit Looper, so it runs on the thread that builds the activity,
     * normally the main thread. Each message code equals its register byte in decimal: 50 is 0x32,
     * 54 is 0x36, 58 is 0x3A and 64 is 0x40.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 50) {
                // egg no
                String eggNo = ((EditText) findViewById(R.id.et_egg_num)).getText().toString();
                if (!TextUtils.isEmpty(eggNo)) {
                    Log.i(TAG, "egg no set: sensorId: " + sensorId);
                    StringBuilder builder = new StringBuilder(sensorId);
                    // The length byte is the text length as two hex digits. "12345" gives "05" and
                    // "05"; a 26-character text gives "01a" and keeps "1a". A length of 256 or
                    // more has three hex digits and is cut to the last two: 256 gives "0100" and
                    // then "00".
                    final String reg = "0" + Integer.toHexString(eggNo.length());
                    String offsetItemLen = reg.substring(reg.length() - 2);
                    builder.append("00").append("32").append(offsetItemLen);
                    builder.append(ByteUtils.strToHexStr(eggNo));
                    // The frame is "DDDD", then sensorId, "00", the register, the length, the
                    // text's hex bytes, and finally a CRC computed over everything after the
                    // "DDDD" prefix.
                    String cooked = "DDDD" + builder.toString() + CRCUtils.genCrc(builder.toString());
                    Log.i(TAG, "egg no set: cooked: " + cooked);
                    Log.i(TAG, "egg no set: cooked 2: " + Arrays.toString(cooked.getBytes()));
                    mPresenter.write(cooked);
                }
            } else if (msg.what == 54) {
                // cone no
                String coneNo = ((EditText) findViewById(R.id.et_cone_num)).getText().toString();
                if (!TextUtils.isEmpty(coneNo)) {
                    StringBuilder builder = new StringBuilder(sensorId);
                    final String reg = "0" + Integer.toHexString(coneNo.length());
                    String offsetItemLen = reg.substring(reg.length() - 2);
                    builder.append("00").append("36").append(offsetItemLen);
                    builder.append(ByteUtils.strToHexStr(coneNo));
                    String cooked = "DDDD" + builder.toString() + CRCUtils.genCrc(builder.toString());
                    Log.i(TAG, "cone no set: cooked: " + cooked);
                    mPresenter.write(cooked);
                }
            } else if (msg.what == 58) {
                // used times
                String usedTimes = ((EditText) findViewById(R.id.et_use_num)).getText().toString();
                if (!TextUtils.isEmpty(usedTimes)) {
                    StringBuilder builder = new StringBuilder(sensorId);
                    final String reg = "0" + Integer.toHexString(usedTimes.length());
                    String offsetItemLen = reg.substring(reg.length() - 2);
                    builder.append("00").append("3A").append(offsetItemLen);
                    builder.append(ByteUtils.strToHexStr(usedTimes));
                    String cooked = "DDDD" + builder.toString() + CRCUtils.genCrc(builder.toString());
                    Log.i(TAG, "cone used times set: cooked: " + cooked);
                    mPresenter.write(cooked);
                }
            } else if (msg.what == 64) {
                // egg type
                String eggType = ((EditText) findViewById(R.id.et_egg_type)).getText().toString();
                if (!TextUtils.isEmpty(eggType)) {
                    StringBuilder builder = new StringBuilder(sensorId);
                    final String reg = "0" + Integer.toHexString(eggType.length());
                    String offsetItemLen = reg.substring(reg.length() - 2);
                    builder.append("00").append("40").append(offsetItemLen);
                    builder.append(ByteUtils.strToHexStr(eggType));
                    String cooked = "DDDD" + builder.toString() + CRCUtils.genCrc(builder.toString());
                    Log.i(TAG, "egg type set: cooked: " + cooked);
                    mPresenter.write(cooked);
                }
            } else if (msg.what == 3000) {

                // show result
                if ((eggNoRes && coneNoRes && coneUsedTimesRes && eggTypeRes)) {
                    runOnUiThread(() -> {
                        disMissLoadingDialog(settingsDialog);
                        if (null == resultDialog || !resultDialog.isShowing()) {
                            resultDialog = ToastHelper.showSubmitDialog(getString(R.string.set_cone_info_success), R.mipmap.img_right, getString(R.string.go_back_init_screen_content), getResources().getColor(R.color.blue_button_bg), getString(R.string.btn_ensure), ConeSettingActivity.this, view -> {
                                finish();
                            });
                        }
                    });
                } else {
                    runOnUiThread(() -> {
                        disMissLoadingDialog(settingsDialog);
                        if (null == resultDialog || !resultDialog.isShowing()) {
                            resultDialog = ToastHelper.showSubmitDialog(getString(R.string.set_cone_info_failed), R.mipmap.img_cross, getString(R.string.go_back_init_screen_content), getResources().getColor(R.color.blue_button_bg), getString(R.string.btn_ensure), ConeSettingActivity.this, view -> {
                                finish();
                            });
                        }
                    });
                }
            }
        }
    };

    ///////////////////////////
    // serial protocol start
    @Override
    public void onSerialOpen(boolean open) {
    }

    @Override
    public void onSerialBaudRate(Integer baudRate) {
    }

    @Override
    public void onSerialData(RawData data) {
        // Only item type 0 is parsed. The message is a hex string decoded to bytes. Byte 6 must be
        // 0, byte 7 picks the field, and byte 9 decides the result: 0xFF sets that field's flag
        // true, and any other value sets it false. Replies matching no command leave every flag as
        // it was.
        if (data.getItemType() == 0) {
            String message = data.getMessage();
            Log.i(TAG, "ConeSettingActivity, onSerialData: " + message);

            byte[] msgBytes = ByteUtils.hexStrToBytes(message);
            if ((msgBytes[6] & 0xFF) == 0 && (msgBytes[7] & 0xFF) == Command.COMMAND_33) {
                eggNoRes = (msgBytes[9] & 0xFF) == 0xFF;
            } else if ((msgBytes[6] & 0xFF) == 0 && (msgBytes[7] & 0xFF) == Command.COMMAND_37) {
                coneNoRes = (msgBytes[9] & 0xFF) == 0xFF;
            } else if ((msgBytes[6] & 0xFF) == 0 && (msgBytes[7] & 0xFF) == Command.COMMAND_3B) {
                coneUsedTimesRes = (msgBytes[9] & 0xFF) == 0xFF;
            } else if ((msgBytes[6] & 0xFF) == 0 && (msgBytes[7] & 0xFF) == Command.COMMAND_41) {
                eggTypeRes = (msgBytes[9] & 0xFF) == 0xFF;
            }
        }
    }

    @Override
    public void onSerialError(Integer err) {

    }

    // serial protocol end
    ///////////////////////////

    private void showSettingDialog() {
        // The dialog is kept in settingsDialog so that message 3000 can dismiss it.
        runOnUiThread(() -> settingsDialog = ToastHelper.showTipDialog(ConeSettingActivity.this, R.mipmap.ic_setting, R.string.write_info_now_tips));
    }
}
