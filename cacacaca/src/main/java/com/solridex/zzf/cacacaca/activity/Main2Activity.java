/*
 * Runs a serial-port sensor test screen: the Read button opens the port through SurfacePresenter,
 * and onSerialOpen, onSerialData, onSerialError and onSerialBaudRate carry the results back. Once
 * the port is open, a broadcast request is written. Each short reply is decoded in
 * doCalcBasicData, which stores fields in the shared static metaData and writes the next request,
 * while long replies are cut into 30-character records that MetaData turns into readings. Valid
 * readings are saved through PersistHelper and drawn on five dashboards, each checked against
 * floor and ceiling strings kept as JSON under "id_key" in shared preferences. Delayed runnables
 * on main-thread handlers time the start, watch for a sensor reply and dismiss the saving dialog.
 */
package com.solridex.zzf.cacacaca.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.blankj.utilcode.util.ToastUtils;
import com.solridex.zzf.cacacaca.R;
import com.solridex.zzf.cacacaca.constant.Constant;
import com.solridex.zzf.cacacaca.constant.Constant.Command;
import com.solridex.zzf.cacacaca.bean.MetaData;
import com.solridex.zzf.cacacaca.bean.RawData;
import com.solridex.zzf.cacacaca.bean.ThresholdBean;
import com.solridex.zzf.cacacaca.presenter.SurfaceContract;
import com.solridex.zzf.cacacaca.presenter.SurfacePresenter;
import com.solridex.zzf.cacacaca.utils.PersistHelper;
import com.solridex.zzf.cacacaca.utils.Slog;
import com.solridex.zzf.cacacaca.utils.SpUtil;
import com.solridex.zzf.cacacaca.utils.StatusBarUtils;
import com.solridex.zzf.cacacaca.utils.ToastHelper;
import com.solridex.zzf.cacacaca.widget.DashBoard;
import com.google.common.base.Splitter;
import com.google.gson.Gson;
import com.handset.serialportlib.ByteUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Acts as the presenter's view; onSerialOpen and onSerialError send all view changes through
 * runOnUiThread, so they can be called from any thread.
 */
public class Main2Activity extends BaseActivity implements SurfaceContract.ISerialView {

    private static final String logTag = "HANDSET-EX";

    /**
     * Bound in initView; onResume writes their range labels and setDashBoard writes their readings
     * and in-range flags.
     */
    private DashBoard mDashBoardTemperature;
    private DashBoard mDashBoardHumidity;
    private DashBoard mDashBoardInnerPressure;
    private DashBoard mDashBoardOuterPressure;
    private DashBoard mDashBoardDiffPressure;

    /**
     * Starts at the 38400 constant and is replaced by each onSerialBaudRate call; the value in
     * effect when the sensor-number reply arrives is saved with the new item.
     */
    private Integer baudRate = Constant.BAUD_38400;

    private SurfacePresenter mPresenter;

    /**
     * Mirrors the last onSerialOpen result and decides whether a Read click opens the port or
     * stops the test; being static, it outlives a single activity instance.
     */
    private static boolean readBtnStatusOpen = false;
    /**
     * Shared by every reply handler: the sensor-number reply fills sensorNo and sensorNoRadix,
     * later replies address their requests with sensorNoRadix, and a close resets it. The check
     * after the broadcast reads sensorNo from a background thread.
     */
    private static MetaData metaData = MetaData.builder().build();

    /**
     * Created during construction on the main thread, so each handler is bound to the main looper
     * and runs its runnables on the UI thread, even when they are posted from another thread.
     */
    private Handler mHandlerResetReadBtn = new Handler();
    private Runnable mRunnableResetReadBtn;
    private Handler mHandlerSaveClose = new Handler();
    private Runnable mRunnableSaveClose;
    private Handler mHandlerWatchDog = new Handler();
    /**
     * Armed by onSerialError(0); if the presenter still reports the baud rate as not fixed, it
     * raises error code 1 through the presenter's view, which reaches the closing branch of
     * onSerialError.
     */
    private Runnable mRunnableWatchDog = () -> {
        if (mPresenter.isBaudRateNotFixed()) {
            Log.e(logTag, "watch dog check, no data match!");
            mPresenter.getSerialView().onSerialError(1);
        } else {
            Log.i(logTag, "watch dog check, data report normally");
        }
    };
    /**
     * Used twice: as the delay of the sensor-number check after the broadcast, and multiplied by
     * 10 to give the 10000 ms watchdog delay.
     */
    private static final int WATCHDOG_TIMEOUT = 1000; // in ms
    /**
     * Delay between a successful open and the broadcast request.
     */
    private static final int STARTING_TIMEOUT = 3000; // in ms
    /**
     * How long the saving dialog stays up before it is dismissed.
     */
    private static final int SAVING_TIMEOUT = 2 * 1000; // in ms
    /**
     * DecimalFormat pattern with exactly two decimals, so 26.966 shows as "26.97" and 3 as "3.00".
     */
    private static final String FLOAT_TYPE = "0.00";
    /**
     * Loaded from the "id_key" JSON in onCreate and again on every onResume; setDashBoard parses
     * its floor and ceiling strings as floats.
     */
    private static ThresholdBean thresholdBean;

    /**
     * Placeholder written into every value field by clearDashBoard.
     */
    private static final String DEFAULT_VALUE = "- - -";

    /**
     * Sets brightness, the backlight flag and the font scale before inflating the layout, then
     * makes sure thresholds exist: Gson returns null for the empty-string default, so on the first
     * run the default ranges are built here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setWindowBrightness(1f);
        setWindowBackLightFlag(true);

        setWindowFontScale(1.3f);
        StatusBarUtils.setTranslucentStatus(this);
        StatusBarUtils.setStatusColor(this, false, true, R.color.white);
        setContentView(R.layout.activity_main2);

        initView();

        thresholdBean = new Gson().fromJson((String) SpUtil.get(this, "id_key", ""), ThresholdBean.class);
        if (thresholdBean == null) {
            Log.i(logTag, "onCreate: thresholdBean null");
            thresholdBean = ThresholdBean.builder()
                    .temperatureFloor("-40")
                    .temperatureCeiling("65")
                    .humidityFloor("0")
                    .humidityCeiling("100")
                    .innerPressureFloor("80")
                    .innerPressureCeiling("150")
                    .outerPressureFloor("80")
                    .outerPressureCeiling("150")
                    .diffPressureFloor("-20")
                    .diffPressureCeiling("30")
                    .build();
        }
        // Writing the value back, whether it was loaded or built, leaves an entry under "id_key"
        // for onResume to read.
        SpUtil.put(this, "id_key", (new Gson()).toJson(thresholdBean));
        Slog.i(logTag, "onCreate, thresholdBean value: " + thresholdBean);

        // The presenter gets this activity as its view; every serial callback below comes from it.
        mPresenter = new SurfacePresenter(this);
        mPresenter.initBLNStatus('0');

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                //申请WRITE_EXTERNAL_STORAGE权限
                ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE,
                        1);
            }
        }
    }

    /**
     * Both storage permissions are requested together, with request code 1, when write access is
     * missing.
     */
    private static String[] PERMISSIONS_STORAGE = {
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Seeds test data on its own looper thread: it resets the database, then, unless PersistHelper
     * already reports 100,000 entries, creates sensor 99999999 and adds one fake record for each
     * index from 0 to 99,999, starting from a fixed time.
     */
    private void makeFakeData() {
        new Thread(() -> {
            Looper.prepare();

            long start = 0;
            try {
                start = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA))
                        .parse("2017-01-01 00:00:00")
                        .getTime();
            } catch (Exception e) {
                // If parsing fails, start stays 0 and is passed to fakeData as it is.
                e.printStackTrace();
            }

            PersistHelper.resetDB();

            long sensorNo = 99999999;

            if (!PersistHelper.isTestFull(100_000)) {
                PersistHelper.genSensor(sensorNo);

                for (long i = 0 ; i < 100_000 ; i++) {
                    PersistHelper.fakeData(i, start, sensorNo);
                }
            }

            // Nothing quits this looper, so the thread stays alive after the seeding finishes.
            Looper.loop();
        }).start();
    }

    /**
     * Unlike makeFakeData, this runs on the calling thread: it creates the item for sensor
     * 99999999 with the baud rate text "38400" and then calls fakeData once with 1200.
     */
    private void makeFakeDataSingle() {
        long start = 0;
        try {
            start = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA))
                    .parse("2021-07-01 00:00:00")
                    .getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }

        long sensorNo = 99999999;

        PersistHelper.genItemEx(sensorNo, "38400");

        PersistHelper.fakeData(1200, start, sensorNo);
    }

    /**
     * Only the watchdog is cancelled here; a pending broadcast runnable stays queued.
     */
    @Override
    protected  void onPause() {
        super.onPause();
        Log.i(logTag, "onPause, close bln");
        removeHandlerWatchDog();
    }

    /**
     * Re-reads the thresholds each time the screen comes to the front, so a newer value saved
     * under "id_key" shows up without recreating the activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Slog.i(logTag, "onResume, open bln");

        thresholdBean = new Gson().fromJson((String) SpUtil.get(this, "id_key", ""), ThresholdBean.class);
        if (thresholdBean == null) {
            Log.i(logTag, "onResume: thresholdBean null");
        }
        if (thresholdBean != null) {
            // Each range label is replaced only when the dashboard and its current label are both
            // non-null.
            if (mDashBoardTemperature != null && mDashBoardTemperature.textStart != null) {
                mDashBoardTemperature.textStart = thresholdBean.temperatureFloor;
            }
            if (mDashBoardTemperature != null && mDashBoardTemperature.textEnd != null) {
                mDashBoardTemperature.textEnd = thresholdBean.temperatureCeiling;
            }

            if (mDashBoardHumidity != null && mDashBoardHumidity.textStart != null) {
                mDashBoardHumidity.textStart = thresholdBean.humidityFloor;
            }
            if (mDashBoardHumidity != null && mDashBoardHumidity.textEnd != null) {
                mDashBoardHumidity.textEnd = thresholdBean.humidityCeiling;
            }

            if (mDashBoardInnerPressure != null && mDashBoardInnerPressure.textStart != null) {
                mDashBoardInnerPressure.textStart = thresholdBean.innerPressureFloor;
            }
            if (mDashBoardInnerPressure != null && mDashBoardInnerPressure.textEnd != null) {
                mDashBoardInnerPressure.textEnd = thresholdBean.innerPressureCeiling;
            }

            if (mDashBoardOuterPressure != null && mDashBoardOuterPressure.textStart != null) {
                mDashBoardOuterPressure.textStart = thresholdBean.outerPressureFloor;
            }
            if (mDashBoardOuterPressure != null && mDashBoardOuterPressure.textEnd != null) {
                mDashBoardOuterPressure.textEnd = thresholdBean.outerPressureCeiling;
            }

            if (mDashBoardDiffPressure != null && mDashBoardDiffPressure.textStart != null) {
                mDashBoardDiffPressure.textStart = thresholdBean.diffPressureFloor;
            }
            if (mDashBoardDiffPressure != null && mDashBoardDiffPressure.textEnd != null) {
                mDashBoardDiffPressure.textEnd = thresholdBean.diffPressureCeiling;
            }
        }
    }

    /**
     * Cancels the watchdog and the pending broadcast, closes the port before destroying the
     * presenter, and clears the backlight flag that onCreate set.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(logTag, "main activity destroy");
        removeHandlerWatchDog();
        removeHandlerReadBtn();
        mPresenter.close();
        mPresenter.onDestroy();
        setWindowBackLightFlag(false);
    }

    /**
     * Must run after setContentView; every later dashboard call dereferences these fields.
     */
    private void initView() {
        mDashBoardTemperature = findViewById(R.id.dashboard_temperature);
        mDashBoardHumidity = findViewById(R.id.dashboard_humidity);
        mDashBoardInnerPressure = findViewById(R.id.dashboard_inner_pressure);
        mDashBoardOuterPressure = findViewById(R.id.dashboard_outer_pressure);
        mDashBoardDiffPressure = findViewById(R.id.dashboard_diff_pressure);
    }

    /**
     * Fills in fixed sample readings without any serial traffic.
     */
    private void initEmulator() {
        mDashBoardTemperature.setSecondText("26.97");
        mDashBoardHumidity.setSecondText("31.61");
        mDashBoardInnerPressure.setSecondText("102.55");
        mDashBoardDiffPressure.setSecondText("-0.76");
        mDashBoardOuterPressure.setSecondText("103.32");
    }

    /**
     * The four enable and disable helpers swap the icon and the clickable state together, so the
     * picture always matches whether the button responds.
     */
    private void disableSettingBtn() {
        ImageView ivSettings = findViewById(R.id.title_back);
        ivSettings.setImageResource(R.mipmap.settings_disable);
        ivSettings.setEnabled(false);
    }

    private void enableSettingBtn() {
        ImageView ivSettings = findViewById(R.id.title_back);
        ivSettings.setImageResource(R.mipmap.settings);
        ivSettings.setEnabled(true);
    }

    private void disableHistoryBtn() {
        ImageView ivSettings = findViewById(R.id.iv_start);
        ivSettings.setImageResource(R.mipmap.history_disable);
        ivSettings.setEnabled(false);
    }

    private void enableHistoryBtn() {
        ImageView ivSettings = findViewById(R.id.iv_start);
        ivSettings.setImageResource(R.mipmap.history);
        ivSettings.setEnabled(true);
    }

    /**
     * Each click first clears every shown value. When the port is closed, Settings and History are
     * locked and the button is disabled in its starting state until a later callback restores it;
     * when it is open, the port is closed, the status lights turn grey and the save prompt
     * appears.
     */
    public void onClickBtnRead(View view) {
        clearDashBoard();
        if (readBtnStatusOpen == false) {

            disableSettingBtn();

            disableHistoryBtn();

            readBtnToStartingState();

            // Opens the port on a short-lived thread: its looper runs just long enough to execute
            // the posted open, then quits so the thread ends, and the outcome comes back through
            // onSerialOpen.
            new Thread(() -> {
                Looper.prepare();
                new Handler().post(() -> {
                    mPresenter.open();
                    Looper.myLooper().quit();
                });
                Looper.loop();
            }).start();
        } else {
            mPresenter.close();
            resetStatus();
            showStopTestDialog();
        }
    }

    /**
     * Both buttons end the test: OK calls endTest() and then shows the saving dialog, while Cancel
     * calls endTest(false).
     */
    private void showStopTestDialog() {
        ToastHelper.showSaveSensorDialog(Main2Activity.this, new ToastHelper.OnDialogClickListener() {
            @Override
            public void onOKClickListener(View view) {
                PersistHelper.endTest();
                showSavingDataDialog();
            }
            @Override
            public void onCancelClickListener(View view) { PersistHelper.endTest(false); }
        });
    }

    /**
     * The dialog is built on the UI thread; its dismiss runnable is kept in a field and runs
     * SAVING_TIMEOUT, 2000 ms, later.
     */
    private void showSavingDataDialog() {
        runOnUiThread(() -> {
            final AlertDialog alertDialog = ToastHelper.showTipDialog(Main2Activity.this, R.mipmap.img_loading,
                    R.string.saving);
            mRunnableSaveClose = alertDialog::dismiss;
            mHandlerSaveClose.postDelayed(mRunnableSaveClose, SAVING_TIMEOUT);
        });
    }

    public void onClickSettingBtn(View view) {
        startActivity(new Intent(this, LoginActivity.class));
    }

    public void onClickHistoryBtn(View view) {
        startActivity(new Intent(this, HistoryActivity.class));
    }

    /**
     * Runs entirely on the UI thread. On open it schedules the broadcast and the sensor-number
     * check; on close it resets metaData, which the next start's check relies on, and returns the
     * buttons to their idle state.
     */
    @Override
    public void onSerialOpen(boolean isOpen) {

        runOnUiThread(() -> {
            readBtnStatusOpen = isOpen;

            if (isOpen) {
                // 3000 ms after the port opens, the broadcast request goes out. 1000 ms after
                // that, a sensor number must have come in through reply type 0x26, or the port is
                // closed again.
                mRunnableResetReadBtn = () -> {
                    // Uses the fixed FFFFFFFF address because sensorNoRadix is only filled in by
                    // the later reply.
                    final String cmdForAll = genCmd("FFFFFFFF", Command.COMMAND_25);
                    mPresenter.write(cmdForAll);

                    // The check runs on its own looper thread so the 1000 ms wait does not block
                    // the UI; any view work inside it goes back through runOnUiThread.
                    new Thread(() -> {
                        Looper.prepare();
                        new Handler().postDelayed(() -> {

                            Log.i(logTag, "metaData sensorNo: " + metaData.getSensorNo());
                            // An empty sensor number means no type 0x26 reply has set it since
                            // metaData was last reset.
                            if (TextUtils.isEmpty(metaData.getSensorNo())) {
                                Log.e(logTag, "watch dog check, no data report!");
                                removeHandlerWatchDog();
                                runOnUiThread(() -> {
                                    ToastUtils.showShort(R.string.test_id_error);
                                    // The close is done on another throwaway looper thread,
                                    // keeping it off the UI thread.
                                    new Thread(() -> {
                                        Looper.prepare();
                                        new Handler().post(() -> {
                                            mPresenter.close();
                                            Looper.myLooper().quit();
                                        });
                                        Looper.loop();
                                    }).start();
                                });
                            } else {
                                Log.i(logTag, "watch dog check, data report normally");
                                // A sensor number that has arrived turns the disabled starting
                                // button into an enabled Stop button.
                                runOnUiThread(this::readBtnToStopState);
                            }
                            // Quits the looper after the check so the thread ends.
                            Looper.myLooper().quit();
                        }, WATCHDOG_TIMEOUT);
                        Looper.loop();
                    }).start();
                };
                mHandlerResetReadBtn.postDelayed(mRunnableResetReadBtn, STARTING_TIMEOUT);
            } else {
                Log.i(logTag, "Testing closing");

                // reset data
                metaData.resetData();

                // With false this enables the button with the Start text and background.
                readBtnToState(false);

                enableSettingBtn();

                enableHistoryBtn();
            }
        });
    }

    @Override
    public void onSerialBaudRate(Integer baudRate) {
        // Kept so the current baud rate is stored with the sensor item when reply type 0x26
        // arrives.
        this.baudRate = baudRate;
    }

    /**
     * Item type 1 is an outgoing frame and is only logged; anything else is parsed as a reply. The
     * boolean result is only logged, so a failed parse does not stop the session.
     */
    @Override
    public void onSerialData(RawData rawData) {
        String message = rawData.getMessage();

        boolean res;
        if (rawData.getItemType() == 1) {
            res = doSendMessage(message);
        } else {
            res = doReceiveMessage(message);
        }

        Log.v(logTag, "res: " + res);
    }

    /**
     * Code 0 arms the watchdog. Any other code, including the 1 that the watchdog raises, calls
     * closeIs and close, cancels the watchdog and returns the buttons to idle with an error toast.
     */
    @Override
    public void onSerialError(Integer errorCode) {
        Log.i(logTag, "Main2Activity onSerialError, errorCode: " + errorCode);
        if (errorCode == 0) {
            // turn on watch dog
            new Thread(() -> {
                Looper.prepare();
                // mHandlerWatchDog belongs to the main looper, so the runnable fires on the UI
                // thread 10000 ms later; the looper prepared here is quit before loop, so loop
                // returns at once and the thread ends.
                mHandlerWatchDog.postDelayed(mRunnableWatchDog, WATCHDOG_TIMEOUT * 10);
                Looper.myLooper().quit();
                Looper.loop();
            }).start();
        } else {
            // close port
            mPresenter.closeIs();
            mPresenter.close();
            removeHandlerWatchDog();
            runOnUiThread(() -> {
                ToastUtils.showShort(R.string.test_btl_error);
                readBtnToOriginState();

                enableSettingBtn();

                enableHistoryBtn();
            });
        }
    }

    /**
     * Shows the maker digit as text, so 2 becomes "2".
     */
    private void setMakerNoView(int text) {
        ((TextView) (findViewById(R.id.tv_maker))).setText(String.valueOf(text));
    }

    private void setSensorNoView(String text) {
        ((TextView) (findViewById(R.id.tv_sensor_no))).setText(text);
    }

    private void setEggNoView(String text) {
        ((TextView) (findViewById(R.id.tv_egg_no))).setText(text);
    }

    private void setEggTypeView(String text) {
        ((TextView) (findViewById(R.id.tv_egg_type))).setText(text);
    }

    private void setConeNoView(String text) {
        ((TextView) (findViewById(R.id.tv_cone_no))).setText(text);
    }

    private void setConeUsedTimesView(String text) {
        ((TextView) (findViewById(R.id.tv_cone_used_times))).setText(text);
    }

    /**
     * Messages under 100 characters are single command replies; longer ones are batches of
     * 30-character records, so a 120-character message gives four records and a 125-character one
     * gives a fifth record of 5 characters. Any exception is caught and reported as false.
     */
    private boolean doReceiveMessage(String message) {
        // recv protocol
        try {
            Log.i(logTag, "doReceiveMessage: " + message);
            if (message.length() < 100) {
                doCalcBasicData(message);
            } else {
                metaData.resetData20Degree();
                Iterable<String> splitIterator = Splitter.fixedLength(30).split(message);
                for (String data : splitIterator) {
                    metaData.doCalcMeta(data);
                }
                // doCalcMetaEx runs once, after all records are fed in, and an invalid result
                // returns false before anything is saved or drawn.
                metaData.doCalcMetaEx();

                if (!metaData.isValid()) return false;

                // Saving comes before drawing, so a threshold that fails to parse in setDashBoard
                // is caught below after the values are already stored.
                doPersist(metaData);

                // 更新仪表盘
                setDashBoard(metaData);
            }
            return true;
        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
            return false;
        }
    }

    /**
     * Outgoing frames are only logged, and the result is always true.
     */
    private boolean doSendMessage(String message) {
        Log.v(logTag, "Activity send message: " + message);
        return true;
    }

    /**
     * Expects a hex string whose last 4 characters are the checksum; a 28-character reply keeps 24
     * characters, which is 12 bytes, with the type at index 7. The TextViews are updated directly,
     * without runOnUiThread.
     */
    private void doCalcBasicData(String data) {
        // drop the 4-char checksum; byte 7 holds the data type
        byte[] bytes = ByteUtils.hexStrToBytes(
                data.substring(0, data.length() - 4)
        );
        // Each reply handler writes the next request, addressed by sensorNoRadix, so the sequence
        // moves on only as replies arrive. Type 0x39 and any unlisted type send nothing, which ends
        // the chain.
        switch (bytes[7] & 0xFF) {
            case Command.COMMAND_26:
                // basic data: maker id and sensor no
                removeHandlerWatchDog();
                // With the watchdog cancelled just before, it cannot close a port that has
                // answered; these fields must be set before the COMMAND_27 request, which is
                // addressed by sensorNoRadix.
                metaData.setMakerId(getMakerId(bytes));
                metaData.setSensorNo(getSensorNo(bytes));
                metaData.setSensorNoRadix(getSensorNoRadix(bytes));
                setMakerNoView(metaData.getMakerId());
                setSensorNoView(metaData.getSensorNo());
                Log.e(logTag, "sensorNo: " + metaData.getSensorNo());
                // parseInt drops leading zeros, so "00001234" is stored as item 1234, together
                // with the current baud rate as text.
                PersistHelper.genItem(Integer.parseInt(metaData.getSensorNo()),
                        String.valueOf(baudRate));
                mPresenter.write(genCmd(metaData.getSensorNoRadix(),
                        Command.COMMAND_27));
                break;
            case Command.COMMAND_31:
                metaData.setEggNo(getEggNo(bytes));
                setEggNoView(metaData.getEggNo());
                // Save to persisted memory
                PersistHelper.saveEggID(metaData.getEggNo());
                mPresenter.write(genCmd(metaData.getSensorNoRadix(),
                        Command.COMMAND_3E));
                break;
            case Command.COMMAND_35:

                metaData.setConeNo(getConeNo(bytes));
                setConeNoView(metaData.getConeNo());
                // Save to persisted memory
                PersistHelper.saveConeNo(metaData.getConeNo());

                Log.i(logTag, "sensorNoRadix: " + metaData.getSensorNoRadix());

                mPresenter.write(genCmd(metaData.getSensorNoRadix(),
                        Command.COMMAND_38));
                break;
            case Command.COMMAND_39:


                // This reply writes no request, so the chain stops after the used-times text is
                // stored.
                metaData.setConeUsedTimes(getConeUsedTimes(bytes));
                setConeUsedTimesView(metaData.getConeUsedTimes());
                // Save to persisted memory
                PersistHelper.saveConeUsedTimes(metaData.getConeUsedTimes());
                break;
            // COMMAND_28 stores nothing and only writes COMMAND_30 to keep the chain going.
            case Command.COMMAND_28:
                mPresenter.write(genCmd(metaData.getSensorNoRadix(),
                        Command.COMMAND_30));
                break;
            case Command.COMMAND_3F:
                metaData.setEggType(getEggType(bytes));
                setEggTypeView(metaData.getEggType());
                Log.i(logTag, "eggType: " + metaData.getEggType());
                // Save to persisted memory
                PersistHelper.saveEggType(metaData.getEggType());

                mPresenter.write(genCmd(metaData.getSensorNoRadix(),
                        Command.COMMAND_34));
                break;
        }
    }

    private void removeHandlerWatchDog() {
        mHandlerWatchDog.removeCallbacks(mRunnableWatchDog);
    }

    private void removeHandlerReadBtn() {
        mHandlerResetReadBtn.removeCallbacks(mRunnableResetReadBtn);
    }

    /**
     * For example, bytes 4..5 = 0x30 0x39 give 12345, which pads to "000012345", keeps the last
     * four characters "2345" and returns the digit 2; a value under 1000, such as 5, gives "0005"
     * and maker 0.
     */
    private int getMakerId(byte[] bytes) {
        // maker id: first of the last four digits of the 16-bit value in bytes 4..5

        int makerBase = 4;
        // ++makerBase reads index 5 after index 4, and & 0xFF keeps each byte unsigned.
        int value = ((bytes[makerBase] & 0xFF) << 8) | (bytes[++makerBase] & 0xFF);
        String make_no = "0000".concat(String.valueOf(value));

        return Integer.parseInt(
                "0000".concat(String.valueOf(value))
                .substring(
                        make_no.length() - 4
                ).substring(0, 1)
        );
    }

    /**
     * For example, bytes 2..5 = 12, 34, 0x00, 0x2A give (12*100+34)*10000 + 42 = 12340042,
     * returned as "12340042"; a shorter number is left-padded with zeros, and one with more than
     * eight digits keeps only its last eight.
     */
    private String getSensorNo(byte[] bytes) {
        // sensor no from bytes 2..5, zero-padded to 8 digits
        int sensorNumBase = 2;
        int number = ((bytes[sensorNumBase] & 0xFF) * 100 + (bytes[++sensorNumBase] & 0xFF)) * 10000 +
                ((bytes[++sensorNumBase] & 0xFF) << 8) + (bytes[++sensorNumBase] & 0xFF);
        String sensor_no = "00000000".concat(String.valueOf(number));
        return sensor_no.substring(sensor_no.length() - 8);
    }

    /**
     * These four bytes address every request after the sensor-number reply; for example, 0x0C 0x22
     * 0x00 0x2A give the hex text of 0C22002A.
     */
    private String getSensorNoRadix(byte[] bytes) {
        // bytes 2..5 as hex
        byte[] dest = new byte[4];
        System.arraycopy(bytes, 2, dest, 0, dest.length);
        return ByteUtils.bytesToHexStr(dest);
    }

    /**
     * For example, byte 8 = 3 copies bytes 9, 10 and 11 and converts them with
     * ByteUtils.bytesToAscii.
     */
    private String getEggNo(byte[] bytes) {
        // byte 8 holds the length, the ascii text follows
        int eggNoBase = 8;

        byte[] dest = new byte[bytes[eggNoBase]];

        System.arraycopy(bytes, ++eggNoBase, dest, 0, dest.length);

        ByteUtils.bytesToAscii(dest);
        return ByteUtils.bytesToAscii(dest);
    }

    private String getEggType(byte[] bytes) {
        // byte 8 holds the length, the ascii text follows
        int eggTypeBase = 8;

        byte[] dest = new byte[bytes[eggTypeBase]];

        System.arraycopy(bytes, ++eggTypeBase, dest, 0, dest.length);

        ByteUtils.bytesToAscii(dest);
        return ByteUtils.bytesToAscii(dest);
    }

    /**
     * Same layout as getEggNo: byte 8 holds the length and the text bytes start at index 9.
     */
    private String getConeNo(byte[] bytes) {
        int coneNoBase = 8;

        byte[] dest = new byte[bytes[coneNoBase]];
        System.arraycopy(bytes, ++coneNoBase, dest, 0, dest.length);

        ByteUtils.bytesToAscii(dest);
        return ByteUtils.bytesToAscii(dest);
    }

    /**
     * Same layout as getEggNo, with the used-times count returned as text rather than as a number.
     */
    private String getConeUsedTimes(byte[] bytes) {
        int coneUsedTimesBase = 8;

        byte[] dest = new byte[bytes[coneUsedTimesBase]];
        System.arraycopy(bytes, ++coneUsedTimesBase, dest, 0, dest.length);

        ByteUtils.bytesToAscii(dest);
        return ByteUtils.bytesToAscii(dest);
    }

    /**
     * Resets all five dashboards, both 20-degree fields, the maker field and the four identity
     * fields to the placeholder at the start of every Read click.
     */
    private void clearDashBoard() {
        mDashBoardTemperature.setSecondText(DEFAULT_VALUE);
        mDashBoardHumidity.setSecondText(DEFAULT_VALUE);
        mDashBoardInnerPressure.setSecondText(DEFAULT_VALUE);
        mDashBoardOuterPressure.setSecondText(DEFAULT_VALUE);
        mDashBoardDiffPressure.setSecondText(DEFAULT_VALUE);
        ((TextView) (findViewById(R.id.tv_20degree_humidity))).setText(DEFAULT_VALUE);
        ((TextView) (findViewById(R.id.tv_20degree_inner_press))).setText(DEFAULT_VALUE);
        ((TextView) (findViewById(R.id.tv_maker))).setText(DEFAULT_VALUE);
        setSensorNoView(DEFAULT_VALUE);
        setEggNoView(DEFAULT_VALUE);
        setEggTypeView(DEFAULT_VALUE);
        setConeNoView(DEFAULT_VALUE);
        setConeUsedTimesView(DEFAULT_VALUE);
    }

    /**
     * Compares each reading with its range, with both bounds included: for the default temperature
     * range of -40 to 65, a reading of 65 is normal and 65.1 is flagged. One flagged reading is
     * enough for the red light; the 20-degree values are only formatted, never checked.
     */
    private void setDashBoard(MetaData metaData) {
        boolean isNormal = true;
        if (thresholdBean == null) {
            Log.i(logTag, "thresholdBean is null");
        }

        //温度
        if (metaData.getTemperature() < Float.parseFloat(thresholdBean.getTemperatureFloor())
                || metaData.getTemperature() > Float.parseFloat(thresholdBean.getTemperatureCeiling())) {
            isNormal = false;
            mDashBoardTemperature.setSecondText(metaData.getTemperature(), false);
        } else {
            mDashBoardTemperature.setSecondText(metaData.getTemperature(), true);
        }

        //湿度

        if (metaData.getHumidity() < Float.parseFloat(thresholdBean.getHumidityFloor())
                || metaData.getHumidity() > Float.parseFloat(thresholdBean.getHumidityCeiling())) {
            isNormal = false;
            mDashBoardHumidity.setSecondText(metaData.getHumidity(), false);
        } else {
            mDashBoardHumidity.setSecondText(metaData.getHumidity(), true);
        }

        //内压
        if (metaData.getInnerPressure() < Float.parseFloat(thresholdBean.getInnerPressureFloor())
                || metaData.getInnerPressure() > Float.parseFloat(thresholdBean.getInnerPressureCeiling())) {
            isNormal = false;
            mDashBoardInnerPressure.setSecondText(metaData.getInnerPressure(), false);
        } else {
            mDashBoardInnerPressure.setSecondText(metaData.getInnerPressure(), true);
        }

        //外压

        if (metaData.getOuterPressure() < Float.parseFloat(thresholdBean.getOuterPressureFloor())
                || metaData.getOuterPressure() > Float.parseFloat(thresholdBean.getOuterPressureCeiling())) {
            isNormal = false;
            mDashBoardOuterPressure.setSecondText(metaData.getOuterPressure(), false);
        } else {
            mDashBoardOuterPressure.setSecondText(metaData.getOuterPressure(), true);
        }

        //差压

        if (metaData.getDiffPressure() < Float.parseFloat(thresholdBean.getDiffPressureFloor())
                || metaData.getDiffPressure() > Float.parseFloat(thresholdBean.getDiffPressureCeiling())) {
            isNormal = false;
            mDashBoardDiffPressure.setSecondText(metaData.getDiffPressure(), false);
        } else {
            mDashBoardDiffPressure.setSecondText(metaData.getDiffPressure(), true);
        }

        ((TextView) (findViewById(R.id.tv_20degree_humidity)))
                .setText(new DecimalFormat(FLOAT_TYPE).format(metaData.getDegree20Humidity()));

        ((TextView) (findViewById(R.id.tv_20degree_inner_press)))
                .setText(new DecimalFormat(FLOAT_TYPE).format(metaData.getDegree20Pressure()));


        if (isNormal) {
            // status_normal
            setStatusNormal();
        } else {
            // status_err
            setStatusAbnormal();
        }
    }

    /**
     * The three status helpers each set both text colors and both round indicators; resetStatus
     * turns both lights grey when a test is stopped.
     */
    private void setStatusNormal() {
        // 蛋数据是否正常
        ((TextView) (findViewById(R.id.tv_main_status_normal)))
                .setTextColor(getResources().getColor(R.color.param_black_color));
        findViewById(R.id.tv_main_status_normal_round)
                .setBackgroundResource(R.drawable.shape_status_green_round);
        ((TextView) (findViewById(R.id.tv_main_status_err)))
                .setTextColor(getResources().getColor(R.color.status_grey));
        findViewById(R.id.tv_main_status_err_round)
                .setBackgroundResource(R.drawable.shape_status_grey_round);
    }

    private void setStatusAbnormal() {
        // 蛋数据是否正常
        ((TextView) (findViewById(R.id.tv_main_status_normal)))
                .setTextColor(getResources().getColor(R.color.status_grey));
        findViewById(R.id.tv_main_status_normal_round)
                .setBackgroundResource(R.drawable.shape_status_grey_round);
        ((TextView) (findViewById(R.id.tv_main_status_err)))
                .setTextColor(getResources().getColor(R.color.param_black_color));
        findViewById(R.id.tv_main_status_err_round)
                .setBackgroundResource(R.drawable.shape_status_red_round);
    }

    private void resetStatus() {
        ((TextView) (findViewById(R.id.tv_main_status_normal)))
                .setTextColor(getResources().getColor(R.color.param_grey_color));
        findViewById(R.id.tv_main_status_normal_round)
                .setBackgroundResource(R.drawable.shape_status_grey_round);
        ((TextView) (findViewById(R.id.tv_main_status_err)))
                .setTextColor(getResources().getColor(R.color.status_grey));
        findViewById(R.id.tv_main_status_err_round)
                .setBackgroundResource(R.drawable.shape_status_grey_round);
    }

    /**
     * Used after a serial error; it looks the same as readBtnToState(false).
     */
    private void readBtnToOriginState() {
        findViewById(R.id.btn_read).setEnabled(true);
        findViewById(R.id.btn_read).setBackgroundResource(R.drawable.bg_start_btn_new);
        ((Button) findViewById(R.id.btn_read)).setText(R.string.start_test);
    }

    private void readBtnToStopState() {
        findViewById(R.id.btn_read).setEnabled(true);
        findViewById(R.id.btn_read).setBackgroundResource(R.drawable.bg_stop_btn_new);
        ((Button) findViewById(R.id.btn_read)).setText(R.string.stop_test);
    }

    /**
     * Disabling the button last leaves it unclickable while the port opens, so a second click
     * cannot start a second open.
     */
    private void readBtnToStartingState() {
        findViewById(R.id.btn_read).setBackgroundResource(R.drawable.bg_read_btn_starting);
        ((Button) findViewById(R.id.btn_read)).setText(R.string.read_btn_starting);
        findViewById(R.id.btn_read).setEnabled(false);
    }

    /**
     * readBtnToState(true) gives the same result as readBtnToStopState.
     */
    private void readBtnToState(boolean isOpen) {
        findViewById(R.id.btn_read).setEnabled(true);
        findViewById(R.id.btn_read).setBackgroundResource(isOpen ? R.drawable.bg_stop_btn_new :
                R.drawable.bg_start_btn_new);
        ((Button) findViewById(R.id.btn_read)).setText(isOpen ? R.string.stop_test :
                R.string.start_test);
    }

    /**
     * Each reading is saved with its own fixed integer code from 41 to 47; keep each code with its
     * value when changing this list.
     */
    private void doPersist(MetaData metaData) {
        PersistHelper.save(metaData.getTemperature(), 41);
        PersistHelper.save(metaData.getInnerPressure(), 42);
        PersistHelper.save(metaData.getHumidity(), 43);
        PersistHelper.save(metaData.getOuterPressure(), 44);
        PersistHelper.save(metaData.getDiffPressure(), 45);
        PersistHelper.save(metaData.getDegree20Humidity(), 46);
        PersistHelper.save(metaData.getDegree20Pressure(), 47);
    }
}
