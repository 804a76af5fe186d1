/*
 * Shows a settings menu for a connected sensor, whose entries depend on the logged-in user id, and
 * sends each tap either to another screen or to an action run here. Two actions talk to the sensor
 * over the serial port through SurfacePresenter. A factory reset opens the port, sends a
 * CRC-framed hex command after a delay and reads the reply in onSerialData. A sensor id change is
 * sent when the id screen returns. A third action exports every stored TestRecord to a spreadsheet
 * on background threads and reports progress into a dialog that is created and updated only on the
 * UI thread.
 */
package com.solridex.zzf.cacacaca.activity;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solridex.zzf.cacacaca.R;
import com.solridex.zzf.cacacaca.constant.Constant;
import com.solridex.zzf.cacacaca.constant.Constant.Command;
import com.solridex.zzf.cacacaca.account.AccountManager;
import com.solridex.zzf.cacacaca.adapter.SettingsAdapter;
import com.solridex.zzf.cacacaca.bean.RawData;
import com.solridex.zzf.cacacaca.bean.SettingsItem;
import com.solridex.zzf.cacacaca.bean.TestRecord;
import com.solridex.zzf.cacacaca.presenter.SurfaceContract;
import com.solridex.zzf.cacacaca.presenter.SurfacePresenter;
import com.solridex.zzf.cacacaca.utils.DateUtils;
import com.solridex.zzf.cacacaca.utils.ExcelMa;
import com.solridex.zzf.cacacaca.utils.PersistHelper;
import com.solridex.zzf.cacacaca.utils.ToastHelper;
import com.solridex.zzf.cacacaca.view.ExportProgressDialog;
import com.handset.serialportlib.ByteUtils;
import com.handset.serialportlib.CRCUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.kymjs.kjframe.KJDB;

/**
 * 传感器设置详情
 */
public class SensorSettingsActivity extends BaseActivity implements
        SettingsAdapter.OnItemClickListener, SurfaceContract.ISerialView {

    /**
     * Main-thread handler, used only to start the export 100 ms after it is confirmed.
     */
    private Handler mHandlerLoading = new Handler();
    /**
     * Export engine: writeTask runs on the writer thread, while stopExport is called from the
     * progress dialog's cancel button on the UI thread.
     */
    private ExcelMa mExcelMa = new ExcelMa();
    /**
     * Read from the intent in initView, forwarded to child screens and passed to the presenter
     * when the port opens.
     */
    private Integer baudRate;
    /**
     * Hex string that starts the body of every frame built here: the reset command and the id
     * change.
     */
    private String sensorId;
    /**
     * This activity is the presenter's view, so serial replies arrive in onSerialData. The port is
     * opened in reset and closed by the reply handler, the dialog timeout or onDestroy.
     */
    private SurfacePresenter mPresenter = new SurfacePresenter(this);
    /**
     * The "resetting" tip dialog; the reply handler and the result dialogs dismiss it.
     */
    private AlertDialog resetDialog;
    /**
     * Holds the most recent timeout posted by disMissDialogDelay. Each call replaces it, so
     * removeCallbacks(mRunnable) cancels only the latest one.
     */
    private Runnable mRunnable;
    /**
     * Null means no progress dialog is showing. It is set to null before each export and after
     * each dismissal, so the next progress call builds a fresh dialog.
     */
    ExportProgressDialog mExportProgressDialog;

    /**
     * Starts this screen with the three extras under the keys that initView reads back.
     */
    public static void open(Integer baudRate, Integer role, String sensorId, Context context) {
        Intent intent = new Intent(context, SensorSettingsActivity.class);
        intent.putExtra("role_key", role);

        Log.e(logTag, "sensorId 444: " + sensorId);
        intent.putExtra("baud_rate", baudRate);
        intent.putExtra("sensor_id", sensorId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setWindowBrightness(1.0f);
        setWindowBackLightFlag(true);
        setContentView(R.layout.activity_sensor_settings);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Drops a pending reset command and timeout; the port they would have closed closes here.
        handler.removeCallbacksAndMessages(null);
        mHandler.removeCallbacksAndMessages(null);
        mPresenter.close();
        super.onDestroy();
    }


    private void initView() {
        initTitle();
        RecyclerView recyclerView = findViewById(R.id.recycle_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // With no intent, role stays 0; a missing baud extra falls back to BAUD_38400, and a
        // missing sensor id stays null.
        int role = 0;
        Intent intent = getIntent();
        if (intent != null) {
            role = intent.getIntExtra("role_key", 0);
            baudRate = intent.getIntExtra("baud_rate", Constant.BAUD_38400);
            sensorId = intent.getStringExtra("sensor_id");
            Log.i(logTag, "hex string sensorId: " + sensorId);
        }
        ArrayList<SettingsItem> items = new ArrayList<>();
        Log.i(logTag, "accountId: " + AccountManager.get().getUserId());
        // Only the exact id "admin" gets the admin tables; every other id, "root" included, gets
        // the root tables. The list length comes from the names array, so admin sees seven entries
        // (ids 0 to 6) and root sees six (ids 6 to 11).
        if (AccountManager.get().getUserId().equals("admin")) {
            for (int i = 0; i < namesAdmin.length; i++) {
                items.add(new SettingsItem(namesAdmin[i], iconsAdmin[i], mPositionAdmin[i]));
            }
        } else {
            for (int i = 0; i < namesRoot.length; i++) {
                items.add(new SettingsItem(namesRoot[i], iconsRoot[i], mPositionRoot[i]));
            }
        }
        // The role is handed to the adapter together with the items.
        SettingsAdapter adapter = new SettingsAdapter(items, role);
        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);
        // Logging out ends this screen before the login screen starts, so back from login does not
        // return here.
        findViewById(R.id.btn_logout).setOnClickListener(v -> {
            AccountManager.get().logout();
            finish();
            startActivity(new Intent(this, LoginActivity.class));
        });
    }

    private void initTitle() {
        ImageView ivBack = findViewById(R.id.title_back);
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(view -> {
            finish();
        });
        TextView tvTitle = findViewById(R.id.title_text);
        tvTitle.setText(R.string.sensor_settings_title);
    }

    @Override
    public void onItemClick(View view, int position) {
        // The position indexes the same table the list was built from, and the id taken from it is
        // a case label below. As there, every user id but "admin" uses the root table.
        int id = mPositionAdmin[position];
        if (!AccountManager.get().getUserId().equals("admin")) {
            id = mPositionRoot[position];
        }
        // Example: root taps position 1, mPositionRoot[1] is 7, and case 7 shows the reset prompt.
        // Admin tapping position 1 gets id 1 and opens the threshold screen.
        switch (id) {
            case 0:
                // The baud rate and sensor id go on to the child screen under the same keys this
                // screen uses.
                Intent baudRateIntent = new Intent(this, BaudRateSettingActivity.class);
                baudRateIntent.putExtra("baud_rate", baudRate);
                baudRateIntent.putExtra("sensor_id", sensorId);
                startActivity(baudRateIntent);
                break;
            case 1:
                startActivity(new Intent(this, ThresholdActivity.class));
                break;
            case 2:
                Intent coneIntent = new Intent(this, ConeSettingActivity.class);
                Log.e(logTag, "sensorId 222: " + sensorId);
                coneIntent.putExtra("baud_rate", baudRate);
                coneIntent.putExtra("sensor_id", sensorId);
                startActivity(coneIntent);
                break;
            case 3:
                //create xlxs
                confirmExport();
                break;
            case 4:
                //recover data
                startActivity(new Intent(this, DataRecoverActivity.class));
                break;
            case 5:
                //调节系统时间
                ToastHelper.showDatePickerDialog(this, new ToastHelper.OnDialogClickUserDataListener() {
                    @Override
                    public void onOKClickListener(View view, Object userData) {
                        if (userData instanceof Calendar) {
                            Calendar calendar = (Calendar) userData;
                            Log.i(logTag, "millis: " + calendar.getTimeInMillis());
                            try {
                                SystemClock.setCurrentTimeMillis(calendar.getTimeInMillis());

                            } catch (Exception e) {
                                Log.e(logTag, e.getMessage());
                            }
                        }
                    }

                    @Override
                    public void onCancelClickListener(View view) {
                        Log.i(logTag, "cancel");
                    }
                });
                break;
            case 6:
                startActivity(new Intent(this, PasswordResetActivity.class));
                break;
            case 7:
                // The reset starts only after the user confirms the prompt.
                ToastHelper.showResetSensorDialog(this, new ToastHelper.OnDialogClickListener() {
                    @Override
                    public void onOKClickListener(View view) {
                        reset();
                    }

                    @Override
                    public void onCancelClickListener(View view) {

                    }
                });
                break;
            case 8:
                // Ids 8 to 10 check for "root" again at tap time; any other user gets a toast
                // instead of the screen.
                if (AccountManager.get().getUserId().equals("root")) {
                    startActivity(new Intent(this, ThirdSensorSettingsActivity.class));
                } else {
                    Toast.makeText(this, "请登录root 后在操作", Toast.LENGTH_SHORT).show();
                }
                break;
            case 9:
                if (AccountManager.get().getUserId().equals("root")) {
                    Intent sensorIdIntent = new Intent(this, ChangeSensorIdSettingsActivity.class);
                    sensorIdIntent.putExtra("baud_rate", baudRate);
                    sensorIdIntent.putExtra("sensor_id", sensorId);
                    // The result comes back in onActivityResult under request code 10001, which
                    // then sends the new id to the sensor.
                    startActivityForResult(sensorIdIntent, 10001);
                } else {
                    Toast.makeText(this, "请登录root 后在操作", Toast.LENGTH_SHORT).show();
                }
                break;
            case 10:
                if (AccountManager.get().getUserId().equals("root")) {
                    startActivityForResult(new Intent(this, ViewOperateLogListActivity.class), 10001);
                } else {
                    Toast.makeText(this, "请登录root 后在操作", Toast.LENGTH_SHORT).show();
                }
                break;
            case 11:
                // Finishing and removing each of the app's tasks closes all of its activities. If
                // the service is null, nothing happens.
                ActivityManager activityManager = ((ActivityManager) getSystemService(ACTIVITY_SERVICE));
                if (activityManager != null) {
                    List<ActivityManager.AppTask> appTaskList = activityManager.getAppTasks();
                    for (ActivityManager.AppTask appTask : appTaskList) {
                        appTask.finishAndRemoveTask();
                    }
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 10001 with RESULT_OK and non-null data sends anything. Both the id screen
        // and the log screen use this request code.
        if (requestCode == 10001 && resultCode == RESULT_OK) {
            if (data != null) {
                String sensorId = data.getStringExtra("sensor_id");
                //发送传感器新ID
                sendSensorId(sensorId);
            }
        }
    }

    /**
     * 发送传感器新ID
     */
    private void sendSensorId(String sensorId) {
        //尾部追加
        StringBuilder builder = new StringBuilder(this.sensorId);
        // The frame is "DDDD", then the current id, "00", "80", "04", the new id, and finally
        // genCrc over everything after "DDDD". Example: current id "01" and new id "02" give the
        // body "0100800402" and the frame "DDDD0100800402" followed by that body's CRC.
        builder.append("00");
        builder.append("80");
        builder.append("04");
        builder.append(sensorId);
        String content = "DDDD".concat(builder.toString()
                .concat(CRCUtils.genCrc(builder.toString())));
        Log.i(logTag, "sensor no set: cooked: " + content);
        Log.i(logTag, "sensor no set: cooked 2: " + Arrays.toString(content.getBytes()));
        mPresenter.write(content);
    }

    /**
     * 一键导出所有检测数据到xls
     */
    final void openAssignFolder(String times) {
        // Cleared so the first progress callback creates a new dialog instead of updating one left
        // from an earlier export.
        mExportProgressDialog = null;
        // The loading tip stays up while records are read, and the reader thread dismisses it once
        // they are loaded.
        AlertDialog alertDialog = ToastHelper.showTipDialog(SensorSettingsActivity.this,
                R.mipmap.img_loading, R.string.error_view_loading);
        //使用较大的线程栈
        Runnable exportRunnable = () -> new Thread(new ThreadGroup("threadGroup"),
                () -> {
                    // Gives this thread a Looper. Because quit is called before loop, loop returns
                    // at once and the thread ends right after starting the writer thread.
                    Looper.prepare();
                    //导出所有检测数据
                    List<TestRecord> testRecords = KJDB.getDefaultInstance().findAll(TestRecord.class);
                    Log.i(logTag, "export total counts: " + testRecords.size());

                    //关闭读取数据提示框
                    runOnUiThread(alertDialog::dismiss);

                    // The writer runs on its own thread, so its callbacks arrive off the UI
                    // thread. That is why every dialog change below goes through runOnUiThread.
                    new Thread(new ThreadGroup("threadGroup2"), () ->
                            mExcelMa.writeTask(testRecords, new PersistHelper.ExportCallback() {
                                @Override
                                public void exportProgress(int counts, int remain) {
                                    Log.d(logTag, "exportProgress  " + "[counts, remain]:" + counts + "  " + remain);
                                    showExportProgress(counts, remain);
                                }

                                @Override
                                public void mtpSync(File imageFile) {
                                    try {
                                        Log.i(logTag, "mtpSync, enter");
                                        Cursor cursor;
                                        String device_dir = imageFile.getAbsolutePath();
                                        // Looks up a MediaStore image row whose DATA column equals
                                        // the file's absolute path.
                                        cursor = SensorSettingsActivity.this.getContentResolver().query(
                                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                                new String[]{MediaStore.Images.Media._ID},
                                                MediaStore.Images.Media.DATA + "=? ",
                                                new String[]{device_dir}, null);

                                        // When a row exists, only the base URI is logged.
                                        // Otherwise a row holding the path is inserted, but only
                                        // if the file is on disk.
                                        if (null != cursor && cursor.moveToFirst()) {
                                            Uri baseUri = Uri.parse("content://media/external/images/media");
                                            Log.i(logTag, "mtpSync, baseUri.getPath: " + baseUri.getPath());
                                        } else {
                                            if (imageFile.exists()) {
                                                Log.i(logTag, "mtpSync, baseUri: imageFile.exists");

                                                ContentValues value = new ContentValues();
                                                value.put(MediaStore.Images.Media.DATA, device_dir);
                                                SensorSettingsActivity.this.getContentResolver().insert(
                                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, value);
                                            } else {
                                                Log.i(logTag, "mtpSync, baseUri: imageFile.exists not");
                                            }
                                        }
                                        // The cursor is closed whichever branch ran; any exception
                                        // in the lookup or insert is only logged.
                                        if (cursor != null) {
                                            cursor.close();
                                        }
                                    } catch (Exception ex) {
                                        Log.e(logTag, "mtpSync, exception: " + ex.getMessage());
                                    }
                                }

                                @Override
                                public void finish(int counts, int remain) {
                                    Log.d(logTag, "finish  " + "[counts, remain]:" + counts + "  " + remain);
                                    // Through runOnUiThread, so it runs after the last queued progress update.
                                    runOnUiThread(() -> {
                                        // The cancel button may already have dismissed the dialog
                                        // and set it to null, so both references are checked.
                                        if (mExportProgressDialog != null && mExportProgressDialog.mAlertDialog != null) {
                                            mExportProgressDialog.mAlertDialog.dismiss();
                                            mExportProgressDialog = null;
                                        }
                                    });
                                }

                                @Override
                                public void error(String err) {

                                }
                            }, times), "threadGroup2", 8000000).start();
                    Looper.myLooper().quit();
                    Looper.loop();
                }, "threadGroup", 8000000).start();
        // exportRunnable is local, so the dialog timeout held in mRunnable is not affected.
        mHandlerLoading.postDelayed(exportRunnable, 100);
    }

    /**
     * 一键导出前提示
     */
    private void confirmExport() {
        runOnUiThread(() -> {
            dismissDialog(null);
            // Time stamp to the minute, 12 digits. The same string appears in the prompt's file
            // name and is passed to writeTask as times, so both agree even if confirm is tapped a
            // minute later.
            String now = DateUtils.formatMilliesTimestamp(System.currentTimeMillis(),
                    "yyyyMMddHHmm");
            String name = "检测结果-" + now + "-0.xls";
            String alarm = "导出数据到/sdcard/htjc/sensor/export/" + name;
            AlertDialog dialog = ToastHelper.showChooseDialogNoShow(getString(R.string.import_out_confirm),
                    R.mipmap.ic_exclamation_mark, alarm, getResources().getColor(R.color.button),
                    getString(R.string.confirm),
                    getString(R.string.cancel), this, new ToastHelper.OnDialogClickListener() {
                        @Override
                        public void onOKClickListener(View view) {
                            //开始一键导出xls文件
                            openAssignFolder(now);
                        }

                        @Override
                        public void onCancelClickListener(View view) {

                        }
                    });
            showDialog(dialog);
        });
    }

    private void showCancelTip() {
        runOnUiThread(() -> {
            // The tip closes after 3 s through disMissDialogDelay, which also closes the serial
            // port and replaces mRunnable.
            AlertDialog alertDialog = ToastHelper.showTipDialogNoShow(this,
                    R.mipmap.chuchang_gray, R.string.cancel);
            showDialog(alertDialog);
            disMissDialogDelay(alertDialog, 3000);
        });
    }

    /**
     * 显示或更新导出进度提示框
     */
    final void showExportProgress(int count, int remain) {
        runOnUiThread(() -> {
            // Creation and updates both run on the UI thread, so they happen in order. The first
            // call builds the dialog with its cancel action, and later calls only refresh the
            // counts.
            if (mExportProgressDialog == null) {
                mExportProgressDialog = new ExportProgressDialog();

                // Cancel stops the export and then sets the field to null, so a later finish
                // callback finds no dialog and skips the dismiss.
                mExportProgressDialog.showExportDialogNoShow(this, view -> {
                    //stop task
                    mExcelMa.stopExport();
                    //关闭进度提示框
                    if (mExportProgressDialog != null && mExportProgressDialog.mAlertDialog != null) {
                        mExportProgressDialog.mAlertDialog.dismiss();
                        mExportProgressDialog = null;
                    }
                }, count, remain, getString(R.string.importing_to_excel_file),
                        getString(R.string.import_out));
                showDialog(mExportProgressDialog.mAlertDialog);
            } else {
                Log.i(logTag, "showExportProgress, update: count: " + count + ", remain: " + remain);
                mExportProgressDialog.update(this, count, remain, getString(R.string.importing_to_excel_file));
            }
        });
    }

    /**
     * 显示正在设置传感器提示，10秒后自动关闭
     */
    private void showSettingDialog() {
        runOnUiThread(() -> {
            // The 10 s timeout covers the reset timeline: the port opens at 500 ms and the command
            // goes out at 3000 ms. A reply before 10 000 ms cancels the timeout in onSerialData;
            // otherwise the port is closed and the tip dismissed with no result dialog.
            resetDialog = ToastHelper.showTipDialog(SensorSettingsActivity.this, R.mipmap.ic_setting, R.string.reset_tip);
            disMissDialogDelay(resetDialog, 10 * 1000);
        });
    }

    /**
     * Main-thread handler for dialog timeouts, kept apart from handler, which sends the reset
     * command.
     */
    private Handler mHandler = new Handler();

    /**
     * 延时x秒后关闭提示框
     */
    @Override
    public void disMissDialogDelay(AlertDialog alertDialog, int delayMillis) {
        // The timeout also closes the port, which ends the reset's wait for a reply.
        mRunnable = () -> {
            Log.i(logTag, "SensorSettingsActivity, disMissDialogDelay");
            mPresenter.close();
            dismissDialogD(alertDialog);
        };
        mHandler.postDelayed(mRunnable, delayMillis);
    }

    // 恢复出厂设置
    private void reset() {
        // 显示提示信息
        showSettingDialog();
        //500毫秒后打开串口，以读取串口数据
        new Thread(() -> {
            // The port opens on a new thread with its own Looper. The Handler made there is bound
            // to that Looper, and after 500 ms it opens the port and quits the Looper so loop
            // returns and the thread ends.
            Looper.prepare();

            new Handler().postDelayed(() -> {
                mPresenter.open(baudRate);
                Looper.myLooper().quit();
            }, 500);

            Looper.loop();
        }).start();
        //第3秒发送命令
        handler.sendEmptyMessageDelayed(73, 3000);
    }

    /**
     * Tag shared by every log line of this screen.
     */
    private static final String logTag = "HANDSET-EX";

    @Override
    public void onSerialOpen(boolean isOpen) {

    }

    @Override
    public void onSerialBaudRate(Integer baudRate) {

    }

    @Override
    public void onSerialData(RawData rawData) {
        // Only item type 0, logged as a received message, is examined.
        if (rawData.getItemType() == 0) {
            //接收到的消息
            Log.i(logTag, "SensorSettingsActivity, onSerialData: " + rawData.getMessage());
            byte[] bytes = ByteUtils.hexStrToBytes(rawData.getMessage());
            Log.i(logTag, "SensorSettingsActivity, onSerialData 2: " + Arrays.toString(bytes));
            // Replies of 8 bytes or fewer are ignored, which leaves the tip to its timeout. Any
            // longer reply ends the reset wait one way or the other.
            if (bytes.length > 8) {
                //收到数据 如果恢复出产设置成功
                if ((0 ^ bytes[6] & 0xff) == 0X00
                        && (0 ^ bytes[7] & 0xff) == Command.COMMAND_4A) {
                    Log.i(logTag, "SensorSettingsActivity, onSerialData, 0x49 feedback: " + rawData.getMessage());
                    //回复关闭串口
                    mPresenter.close();
                    //关闭提示框
                    dismissDialog(resetDialog);
                    //删除超超时自关闭
                    mHandler.removeCallbacks(mRunnable);
                    //显示成功信息
                    restoreToFactorySuccess();
                } else {
                    //回复关闭串口
                    mPresenter.close();
                    //关闭提示框
                    dismissDialog(resetDialog);
                    //删除超超时自关闭
                    mHandler.removeCallbacks(mRunnable);
                    //显示失败消息
                    restoreToFactoryFail();
                }
            }
        }
    }

    @Override
    public void onSerialError(Integer errorCode) {

    }

    /**
     * 恢复出厂，成功提示，点击确认，退回到首页
     */
    private void restoreToFactorySuccess() {
        // Posted to the UI thread so it works whichever thread delivers the serial reply.
        runOnUiThread(() -> {
            disMissLoadingDialog(resetDialog);
            //显示成功信息
            ToastHelper.showSubmitDialog(getString(R.string.restore_factory_success),
                    R.mipmap.img_right,
                    getString(R.string.go_back_init_screen_content),
                    getResources().getColor(R.color.blue_button_bg),
                    getString(R.string.btn_ensure), this, view -> finish());
        });
    }

    private void restoreToFactoryFail() {
        runOnUiThread(() -> {
            disMissLoadingDialog(resetDialog);
            //显示失败信息
            ToastHelper.showSubmitDialog(getString(R.string.restore_factory_failed),
                    R.mipmap.img_cross,
                    getString(R.string.go_back_init_screen_content),
                    getResources().getColor(R.color.button),
                    getString(R.string.btn_ensure), this, view -> {

                    });
        });
    }

    /**
     * Made during field setup, when the activity is built on the main thread, so messages are
     * handled there. Only 0x49 is handled.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0x49:
                    //发送恢复出厂设置指令
                    StringBuilder sb = new StringBuilder(sensorId);
                    sb.append("00");
                    sb.append("49");
                    sb.append("00");
                    String content = "DDDD".concat(sb.toString().concat(CRCUtils.genCrc(sb.toString())));
                    Log.i(logTag, "SensorSettingsActivity, cooked: " + content);
                    mPresenter.write(content);
                    break;
            }
        }
    };

    // 系统管理员 登录显示 和用户 的不一样
    private int[] iconsAdmin = new int[]{
            R.mipmap.ic_settings1, R.mipmap.ic_settings2,
            R.mipmap.ic_settings3, R.mipmap.ic_settings4,
            R.mipmap.ic_settings5, R.mipmap.ic_settings6,
            R.mipmap.ic_settings7, R.mipmap.ic_settings8,
            R.mipmap.ic_settings9, R.mipmap.ic_settings9,
            R.mipmap.ic_settings9,
    };
    /**
     * Its length sets the size of the admin list (seven), so only the first seven icons and
     * positions are read.
     */
    private String[] namesAdmin = new String[]{
            "波特率设置",
            "阈值设置",
            "弹筒信息",
            "数据导出",
            "数据恢复",
            "设置系统时间",
            "重置密码",
    };

    /**
     * Maps each admin position to the same id. onItemClick reads it for every user before the root
     * override, so it must be at least as long as the root list (11 against 6).
     */
    private int[] mPositionAdmin = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10};

    // 用户可见界面（隐藏系统设置功能）
    private int[] iconsRoot = new int[]{
            R.mipmap.ic_settings7, R.mipmap.ic_settings8,
            R.mipmap.img_right, R.mipmap.ic_settings2,
            R.mipmap.ic_settings9, R.mipmap.ic_settings9
    };

    /**
     * Pairs by index with iconsRoot and mPositionRoot; each has six entries.
     */
    private String[] namesRoot = new String[]{
            "重置密码",
            "恢复传感器出厂设置",
            "第三方传感器弹筒信息开关",
            "传感器ID设置",
            "查看操作日志",
            "退出应用",
    };

    /**
     * Maps root list positions to case ids 6 to 11, reusing the admin case labels for shared
     * entries: password reset is 6 in both tables.
     */
    private int[] mPositionRoot = new int[]{6, 7, 8, 9, 10, 11};
}
