/*
 * Lets the user pick one of three serial baud rates for a sensor and sends a baud-change command
 * to it over the serial port. The current rate and the sensor id arrive in the launching intent,
 * and onCreate preselects the row that matches the incoming rate. Confirm maps the checked row to
 * a one-byte code, shows a progress dialog, opens the port through the presenter, and some seconds
 * later writes a framed command from the main-thread handler. A reply carrying COMMAND_3D reports
 * success and moves to Main2Activity, while a ten-second timer reports failure if the dialog is
 * still showing.
 */
package com.solridex.zzf.cacacaca.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solridex.zzf.cacacaca.R;
import com.solridex.zzf.cacacaca.constant.Constant;
import com.solridex.zzf.cacacaca.constant.Constant.Command;
import com.solridex.zzf.cacacaca.bean.RawData;
import com.solridex.zzf.cacacaca.presenter.SurfaceContract;
import com.solridex.zzf.cacacaca.presenter.SurfacePresenter;
import com.solridex.zzf.cacacaca.utils.Slog;
import com.solridex.zzf.cacacaca.utils.ToastHelper;
import com.handset.serialportlib.ByteUtils;
import com.handset.serialportlib.CRCUtils;

import java.util.Arrays;

public class BaudRateSettingActivity extends BaseActivity implements View.OnClickListener, SurfaceContract.ISerialView {
    private final String logTag = "HANDSET-EX";
    private TextView tvBr9600;
    private TextView tvBr19200;
    private TextView tvBr38400;
    /**
     * Code written into the command frame: the confirm branch sets 1 for the 9600 row, 2 for 19200
     * and 3 for anything else.
     */
    private byte baudByte = 0x01;
    private ImageView ivBr9600;
    private ImageView ivBr19200;
    private ImageView ivBr38400;
    /**
     * Rate from the launching intent, defaulting to Constant.BAUD_38400; it picks the initial row
     * and is also the rate the port is opened at, so the port talks at the current rate while the
     * frame carries the new code.
     */
    private Integer baudRate;
    private String sensorId;
    /**
     * Created with this activity as its view, so serial callbacks come back to the ISerialView
     * methods below; onDestroy closes it.
     */
    private SurfacePresenter mPresenter = new SurfacePresenter(this);
    /**
     * Progress dialog shown while the change is pending; the timeout and success paths both test
     * whether it is still showing.
     */
    private AlertDialog baudSettingsDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setWindowBrightness(1f);
        setWindowBackLightFlag(true);
        setContentView(R.layout.activity_baudrate_setting);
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
        mPresenter.close();
        super.onDestroy();
    }

    private void initView() {
        TextView tvTitle = (TextView) findViewById(R.id.title_text);
        ImageView ivBack = (ImageView) findViewById(R.id.title_back);
        TextView tvRight = (TextView) findViewById(R.id.tv_confirm);
        RelativeLayout rl9600 = (RelativeLayout) findViewById(R.id.rl_br_9600);
        RelativeLayout rl19200 = (RelativeLayout) findViewById(R.id.rl_br_19200);
        RelativeLayout rl38400 = (RelativeLayout) findViewById(R.id.rl_br_38400);
        tvBr9600 = (TextView) findViewById(R.id.tv_br_9600);
        tvBr19200 = (TextView) findViewById(R.id.tv_br_19200);
        tvBr38400 = (TextView) findViewById(R.id.tv_br_38400);
        ivBr9600 = (ImageView) findViewById(R.id.iv_br_9600);
        ivBr19200 = (ImageView) findViewById(R.id.iv_br_19200);
        ivBr38400 = (ImageView) findViewById(R.id.iv_br_38400);
        tvTitle.setText(R.string.baud_rate_setting);
        ivBack.setVisibility(View.VISIBLE);
        tvRight.setVisibility(View.VISIBLE);
        tvRight.setText(R.string.confirm);
        // Start with the 9600 row highlighted; the clickId call below moves the highlight when the
        // incoming rate is 38400 or 19200, and any other rate leaves 9600 selected.
        tvBr9600.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
        ivBr9600.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(this);
        tvRight.setOnClickListener(this);
        rl9600.setOnClickListener(this);
        rl19200.setOnClickListener(this);
        rl38400.setOnClickListener(this);
        // Reuses the click logic to preselect, e.g. a baudRate of 19200 runs the rl_br_19200 case,
        // which leaves only ivBr19200 visible.
        if (baudRate == Constant.BAUD_38400) {
            clickId(R.id.rl_br_38400);
        } else if (baudRate == Constant.BAUD_19200) {
            clickId(R.id.rl_br_19200);
        } else if (baudRate == Constant.BAUD_9600) {
            clickId(R.id.rl_br_9600);
        }
    }

    @Override
    public void onClick(View v) {
        clickId(v.getId());
    }

    /**
     * Serves both real taps and the preselect from initView; the visible check mark is the only
     * record of which rate is selected.
     */
    private void clickId(int id) {
        switch (id) {
            case R.id.title_back:
                finish();
                break;
            case R.id.tv_confirm:
                // Reads the selection back from the check marks; after any row case exactly one is
                // visible, and the else branch covers the 38400 row.
                if (ivBr9600.getVisibility() == View.VISIBLE) {
                    baudByte = 0x01;
                    Slog.save(logTag, "波特率设置为9600");
                } else if (ivBr19200.getVisibility() == View.VISIBLE) {
                    baudByte = 0x02;
                    Slog.save(logTag, "波特率设置为19200");
                } else {
                    baudByte = 0x03;
                    Slog.save(logTag, "波特率设置为38400");
                }
                setBaudRate();
                break;
            case R.id.rl_br_9600:
                tvBr9600.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                tvBr19200.setTextColor(getResources().getColor(R.color.text_general_color));
                tvBr38400.setTextColor(getResources().getColor(R.color.text_general_color));
                ivBr9600.setVisibility(View.VISIBLE);
                ivBr19200.setVisibility(View.GONE);
                ivBr38400.setVisibility(View.GONE);
                break;
            case R.id.rl_br_19200:
                tvBr9600.setTextColor(getResources().getColor(R.color.text_general_color));
                tvBr19200.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                tvBr38400.setTextColor(getResources().getColor(R.color.text_general_color));
                ivBr9600.setVisibility(View.GONE);
                ivBr19200.setVisibility(View.VISIBLE);
                ivBr38400.setVisibility(View.GONE);
                break;
            case R.id.rl_br_38400:
                tvBr9600.setTextColor(getResources().getColor(R.color.text_general_color));
                tvBr19200.setTextColor(getResources().getColor(R.color.text_general_color));
                tvBr38400.setTextColor(getResources().getColor(R.color.colorPrimaryDark));
                ivBr9600.setVisibility(View.GONE);
                ivBr19200.setVisibility(View.GONE);
                ivBr38400.setVisibility(View.VISIBLE);
                break;
        }
    }
    /**
     * Created on the main thread while the activity is constructed, so the delayed message from
     * setBaudRate builds and writes the frame there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 60 is posted by setBaudRate for 3300 ms, giving the open scheduled at 300 ms
            // time to finish first.
            if (msg.what == 60) {
                Log.i(logTag, "baud rate set: sensorId: " + sensorId);
                // Body is the sensor id hex, then 00, 3C, 01 and the rate code; "0" + baudByte
                // turns code 2 into "02", keeping two hex characters per byte.
                StringBuilder sb = new StringBuilder(sensorId);
                sb.append("00");
                sb.append("3C");
                sb.append("01");
                sb.append("0" + baudByte);
                String preFix = "DDDD";
                String body = sb.toString();
                // The CRC covers only the body and is appended after it; the DDDD prefix goes in
                // front of both.
                String suffix = CRCUtils.genCrc(body);
                String cookedMsg = preFix.concat(body.concat(suffix));
                Log.i(logTag, "baud rate set: cooked: " + cookedMsg);
                Log.i(logTag, "baud rate set: cooked 2: " + Arrays.toString(cookedMsg.getBytes()));
                mPresenter.write(cookedMsg);
            }
        }
    };

    /**
     * Runs the steps in timed order: dialog now, port open at 300 ms on a helper thread, command
     * write at 3300 ms on the main handler, failure check at 10000 ms.
     */
    private void setBaudRate() {
        Log.i(logTag, "Setting BaudRate：" + baudRate);
        showSettingDialog();
        // This looper thread only exists to run the delayed open and quits after it.
        new Thread(() -> {
            Looper.prepare();
            new Handler().postDelayed(() -> {
                mPresenter.open(baudRate);
                Looper.myLooper().quit();
            }, 300);
            Looper.loop();
        }).start();
        handler.sendEmptyMessageDelayed(60, 3300);
        // If no matching reply has dismissed the dialog within ten seconds, the change counts as
        // failed; after success the dialog is no longer showing, so this does nothing.
        new Handler().postDelayed(() -> {
            if (baudSettingsDialog != null && baudSettingsDialog.isShowing()) {
                baudSettingsDialog.dismiss();
                setBaudFailed();
            }
        }, 10000);
    }

    private void showSettingDialog() {
        runOnUiThread(() -> {
            baudSettingsDialog = ToastHelper.showTipDialog(this, R.mipmap.ic_setting,
                    R.string.set_baud_rate_now_tips);
        });

    }

    /**
     * Confirming the success dialog finishes this screen and opens Main2Activity with the same
     * sensor id.
     */
    private void setBaudSuccess() {
        runOnUiThread(() -> {
            disMissLoadingDialog(baudSettingsDialog);
            ToastHelper.showSubmitDialog(getString(R.string.set_baud_rate_success), R.mipmap.img_right,
                    getString(R.string.go_back_init_screen_content),
                    getResources().getColor(R.color.blue_button_bg),
                    getString(R.string.btn_ensure),
                    BaudRateSettingActivity.this, (view) -> {
                        finish();
                        Intent intent = new Intent(BaudRateSettingActivity.this, Main2Activity.class);
                        intent.putExtra("sensor_id", sensorId);
                        startActivity(intent);
                    });
        });

    }

    /**
     * Confirming the failure dialog only finishes this screen.
     */
    private void setBaudFailed() {
        runOnUiThread(() -> {
            disMissLoadingDialog(baudSettingsDialog);
            ToastHelper.showSubmitDialog(getString(R.string.set_baud_rate_failed), R.mipmap.img_cross,
                    getString(R.string.go_back_init_screen_content),
                    getResources().getColor(R.color.button),
                    getString(R.string.btn_ensure),
                    BaudRateSettingActivity.this, (view) -> finish());
        });
    }

    @Override
    public void onSerialOpen(boolean isOpened) {

    }

    @Override
    public void onSerialBaudRate(Integer baudRate) {

    }

    @Override
    public void onSerialData(RawData rawData) {
        // Only item type 0 messages are parsed as hex frames; other types are ignored.
        if (rawData.getItemType() == 0) {
            String rawMsg = rawData.getMessage();
            Log.i(logTag, "BaudRateSettingActivity, onSerialData: " + rawMsg);
            byte[] byte2Check = ByteUtils.hexStrToBytes(rawMsg);
            // With the two DDDD bytes and a four-byte id in front, indexes 6 and 7 hold the 00
            // byte and the command code in frames shaped like the ones this class writes; 0
            // followed by COMMAND_3D is taken as the acknowledgement.
            if ((byte2Check[6] & 0xff) == 0 && (byte2Check[7] & 0xff) == Command.COMMAND_3D) {
                // Closing the port and dropping the dialog before reporting success means the
                // ten-second check finds no showing dialog.
                mPresenter.close();
                if (baudSettingsDialog != null && baudSettingsDialog.isShowing()) {
                    baudSettingsDialog.dismiss();
                }
                setBaudSuccess();
            }
        }
    }

    @Override
    public void onSerialError(Integer errorCode) {

    }
}
