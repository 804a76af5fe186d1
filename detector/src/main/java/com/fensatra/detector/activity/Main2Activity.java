/*
 * Runs a handheld reader that exchanges hex commands with a sensor device through the
 * SurfacePresenter. It probes and handshakes until the device answers, then reads a humidity
 * threshold and the device id, then polls live readings once a second for the dashboard page.
 * Every reply arrives through addData, and doReceiveMessage routes it by length and header bytes
 * to a handler that usually sends the next command. One-shot java.util.Timer tasks act as reply
 * timeouts that restart probing or restore the UI, and the static flag isTimedSendCMD pauses or
 * resumes polling. A five-page pager also shows equipment history, history records and an export
 * page that pulls stored records block by block into an Excel file and a database.
 */
package com.fensatra.detector.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StatFs;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fensatra.detector.R;
import com.fensatra.detector.bean.OriginMessage;
import com.fensatra.detector.bean.Sensor;
import com.fensatra.detector.bean.SensorMetaData;
import com.fensatra.detector.db.PersistHelper;
import com.fensatra.detector.presenter.SurfaceContract;
import com.fensatra.detector.presenter.SurfacePresenter;
import com.fensatra.detector.utils.AppAliveUtils;
import com.fensatra.detector.utils.ExcelBatchUtils;
import com.fensatra.detector.utils.ExcelUtils;
import com.fensatra.detector.utils.MediaScanner;
import com.fensatra.detector.utils.SerialPortUtils;
import com.fensatra.detector.utils.Slog;
import com.fensatra.detector.utils.StatusBarUtils;
import com.fensatra.detector.utils.ToastHelper;
import com.fensatra.detector.utils.WheelView;
import com.fensatra.detector.widget.CustomProgressBar;
import com.fensatra.detector.widget.CustomViewPager;
import com.fensatra.detector.widget.DashBoard;
import com.fensatra.detector.widget.LoadingProgressDialog;
import com.blankj.utilcode.util.ToastUtils;
import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.handset.serialportlib.ByteUtils;
import com.handset.serialportlib.CRCUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.kymjs.kjframe.KJDB;

/**
 * Implements SurfaceContract.IView so the presenter can hand every sent and received message to
 * addData. It also implements SwipeRefreshLayout.OnRefreshListener, which initRecyclerView
 * registers for pull-to-refresh on the history list.
 */
public class Main2Activity extends BaseActivity implements SurfaceContract.IView, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Obtained from SerialPortUtils in onCreate. Every outgoing command is passed to its sendMsg
     * as a hex string with CRCUtils.genCrc of that same string appended.
     */
    public SurfacePresenter mPresenter;
    /**
     * Bound to the main looper, so work posted through it (the refresh spinner reset in onRefresh)
     * runs on the UI thread whichever thread posts it.
     */
    Handler mHandler = new Handler(Looper.getMainLooper());
    Handler mHandler2 = new Handler();
    private final static String logTag = "HANDSET-LORA";
    /**
     * Handed to CustomProgressBar.setState after each export block is written.
     */
    private static final int STATE_PAUSE = 103;

    TextView mCurTimeTextView, mModTimeTextView;
    /**
     * The command timer is created at field initialisation because initCmdSendTask schedules on it
     * during onCreate; onDestroy cancels and nulls it. mSystemTimer stays null until
     * systemTimerStart creates it.
     */
    private Timer mSystemTimer = null, mCommandSendTimer = new Timer();
    private List<View> mViewList;
    private LoadingProgressDialog mLoadingDialog;
    private LoadingProgressDialog mReadingHistoryDialog;
    CustomViewPager mViewPager;
    /**
     * index is the history block number, and its start value of -1 lets the first increment in
     * readHistoryRecord request block 0. pageNumber is compared with pager positions 0 to 4 to
     * pick how a reply is handled, and count grows by one for every export block that is written.
     */
    int index = -1, frequency = 0, pageNumber = 0, count = 0;
    /**
     * Set true whenever a reply passes the bInitOk check and false when the polling watchdog
     * declares the device offline.
     */
    boolean homeStopSlide = false;
    /**
     * 1024 * 1024 * 1024 = 1,073,741,824 bytes. onCreate compares getFreeDiskSize against it and
     * shows a warning dialog when the free space is below it.
     */
    private final static long DISK_THRESH = 1024 * 1024 * 1024;
    /**
     * Epoch milliseconds; checkTimeSetting treats any clock reading below this value as a clock
     * that still needs to be set.
     */
    private static final long VER_TIME = 1622476800000L;

    /**
     * Export state: 1 while an export runs, 0 otherwise. exportData reads it to decide between
     * start and stop, readHistoryRecord sends only while it is 1, and the count reply is dropped
     * while it is 0.
     */
    int mReadingStart = 0;
    /**
     * Static; filled by doParseDevId from the id reply. It becomes the main_id label, the
     * sensor_id saved by initDatabase, the name passed to openFile and the id used by
     * batchDbWrite.
     */
    private static String idString;
    /**
     * Cleared and refilled on every interval button press, so the wheel always holds exactly the
     * five entries of initTimeData.
     */
    private ArrayList<String> timeIntervalList = new ArrayList<>();

    private DashBoard mDashBoardTemperature, mDashBoardHumidity, mDashBoardInnerPressure,
            mDashBoardOuterPressure, mDashBoardDiffPressure, mDashBoardAccelerateX,
            mDashBoardAccelerateY, mDashBoardAccelerateZ;
    /**
     * Requested together with request code 1 in onCreate when write access to external storage has
     * not been granted.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * One-shot 2 s reply timeouts for the id and threshold reads. The reply branches in
     * doReceiveMessage cancel them, and on expiry they raise bIdTimeOut or bThreshTimeOut so that
     * a reply arriving late is discarded.
     */
    private Timer mReadDevIdTimer, mReadThreshTimer;
    /**
     * Armed by loadingData for 4 s; doParseHistoryData cancels it whenever an export block arrives
     * first.
     */
    Timer mExportTimer;
    /**
     * Export watchdog (3 s per block request), history reading timeout (3 s) and interval setting
     * timeout (2 s), each a one-shot that its matching reply cancels.
     */
    private Timer mExportWatchdogTimer, mReadingHistoryTimer, mGatherIntervalConfigTimer;

    LinearLayoutManager mLayoutManager;
    RecyclerView mRecyclerView;
    /**
     * Waits 2 s for the record count reply after an export starts; the count branch of
     * doReceiveMessage cancels it.
     */
    Timer mExportPreTimer;
    /**
     * Until this is true, doReceiveMessage drops every reply without looking at it.
     * checkTimeSetting sets it once the clock is at or past VER_TIME, or after the user sets the
     * clock without an exception.
     */
    private boolean bInitOk = false;
    /**
     * Set by initDatabase when an export starts. On page 4, doParseHistoryData writes blocks only
     * while this is true and otherwise just logs the block.
     */
    boolean bInitDbOk = false;
    /**
     * timeOutCount counts the ticks of deviceAntecedentsLoading and historyTimeOutCount the ticks
     * of historyRecordsLoading; each loop stops when its counter reaches three.
     */
    int timeOutCount = 0 , historyTimeOutCount = 0;
    /**
     * The last wheel item reported by onSelected. showSampleIntervalSettingDialog resets it to
     * empty, so confirming before any selection arrives falls to the default case of the switch.
     */
    private String selectText = "";
    /**
     * Total record count from the count reply, bytes 3 and 4 with the high byte first. It sets the
     * progress bar maximum and the point at which write closes the Excel file.
     */
    private int mHistoryCount = 0;
    /**
     * The same list instance that mAdapter displays. doParseHistoryData appends parsed records to
     * it, and write clears it after each export block is stored.
     */
    List<SensorMetaData> mList = new ArrayList<>();
    List<SensorMetaData> mListFull = new ArrayList<>();
    /**
     * Static counter of polling commands sent since the last reply. Each processed reply sets it
     * back to 0, and a value above 1 when the next command is due makes the polling task declare
     * the device offline.
     */
    private static AtomicInteger iCommandCounter = new AtomicInteger(0);
    /**
     * Static scroll positions recorded by the history list's scroll listener; doParseHistoryData
     * uses curPosition to scroll back near where the user was after the list is reloaded.
     */
    static int lastVisibleItem = 0, curPosition = 0;
    /**
     * Built around mList itself, not a copy, so records added to or cleared from mList are what
     * the list shows once the adapter is set again.
     */
    MyAdapter mAdapter = new MyAdapter(mList);
    private Timer mHistoryRecordsTimer = null;
    private Timer mDeviceAntecedentsTimer = null;
    /**
     * Drives the handshake loop; startProbeTaskTimer replaces it, and the handshake and probe
     * replies cancel it.
     */
    private Timer mOnlineProbeTimer = null;
    /**
     * Both flags are cleared just before their command is sent and raised by the matching 2 s
     * timeout. A reply that arrives while its flag is raised is logged and discarded, and the flag
     * is cleared again.
     */
    private boolean bIdTimeOut = false;
    private boolean bThreshTimeOut = false;
    static AtomicInteger loadMoreGate = new AtomicInteger(0);
    /**
     * Raw 12-character time fields kept from the circulation stream replies; onClickSettingPage3
     * passes them unchanged as the extras time1 to time10.
     */
    String time1s, time2s, time3s, time4s, time5s, time6s, time7s, time8s, time9s, time10s;
    /**
     * Static gate for the once-a-second polling command. It is cleared before settings pages,
     * handshakes, exports and interval changes, and set again when one of those flows finishes or
     * its timeout fires.
     */
    static AtomicBoolean isTimedSendCMD = new AtomicBoolean(false);

    @SuppressLint("HandlerLeak")
    private Handler portalHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            mViewPager.setCurrentItem(msg.what);
        }
    };

    /**
     * timeInterval is the raw sample interval value, taken from bytes 31 and 32 of live data or
     * set by the interval dialog; timeIntervalIndex, from 0 to 4, preselects the matching wheel
     * item.
     */
    int timeInterval, timeIntervalIndex;

    @SuppressLint("HandlerLeak")
    Handler mExportStartHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Button button = (Button) findViewById(R.id.start_export_btn);
                // Each sender in this class sets "enabled" explicitly: false when an export starts
                // or finishes and true while blocks are being read, so the button can act as a
                // stop button.
                button.setEnabled(msg.getData().getBoolean("enabled"));
                String text = msg.getData().getString("text", null);
                if (text != null) {
                    button.setText(text);
                }
                String color = msg.getData().getString("color", null);
                if (color != null) {
                    ((GradientDrawable) button.getBackground()).setColor(Color.parseColor(color));
                }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setWindowBrightness(1.0f);
        delay(1L);

        StatusBarUtils.setTranslucentStatus(this);
        StatusBarUtils.setStatusColor(this, false, true, R.color.white);
        setContentView(R.layout.activity_main2);

        mCurTimeTextView = this.findViewById(R.id.tv_cur_time);
        mModTimeTextView = this.findViewById(R.id.tv_mod_time);
        mModTimeTextView.setOnClickListener(view -> {
            onTimeChangeClickListener();
        });
        // These view lookups need setContentView to have run first. The polling task is scheduled
        // here but sends nothing until isTimedSendCMD becomes true, which happens only after the
        // id reply.
        initDashBoard();
        initPage();
        initCmdSendTask();
        systemTimerStart();
        mViewPager.setPagingEnabled(false);
        Log.i(logTag, "onCreate");

        // setView is called before open so that replies produced once the port is open already
        // reach this activity's addData.
        this.mPresenter = SerialPortUtils.getPresenter();
        this.mPresenter.setView(this);

        // Sets the BLN status to '0' and then to '1', with a 100 ms sleep between them on the UI
        // thread; onDestroy and the time-change restart set it back to '0'.
        this.mPresenter.initBLNStatus('0');
        delay(100L);
        this.mPresenter.initBLNStatus('1');
        this.mPresenter.open();

        // Handshakes start going out at once, but their replies are ignored by doReceiveMessage
        // until the disk and time checks below have set bInitOk.
        startProbeTaskTimer();

        int permission = ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, PERMISSIONS_STORAGE, 1);
        }

        if (!AppAliveUtils.isIgnoringBatteryOptimizations(this)) {
            AppAliveUtils.requestIgnoreBatteryOptimizations(this);
        }

        // Low free space shows a confirm dialog before the time check runs; with enough space the
        // time check runs directly.
        long size = getFreeDiskSize();
        Log.i(logTag, "available size: " + size);
        if (size < DISK_THRESH) {
            AlertDialog alertDialog = ToastHelper.showChooseDialog(getString(R.string.sys_time_alarm), R.mipmap.ic_exclamation_mark,
                    getString(R.string.disk_capacity_short_content),
                    ContextCompat.getColor(getApplicationContext(), R.color.button),
                    getString(R.string.confirm), getString(R.string.cancel), this, new ToastHelper.OnDialogClickListener() {
                        @Override
                        public void onOKClickListener(View view) {
                            checkTimeSetting();
                        }

                        // Cancel closes the dialog without calling checkTimeSetting, so bInitOk
                        // keeps its false value and doReceiveMessage keeps discarding replies.
                        @Override
                        public void onCancelClickListener(View view) {
                        }
                    });
            ToastHelper.showDialog(alertDialog);
        } else {
            checkTimeSetting();
        }
    }

    /**
     * Free bytes on the data partition, equal to block size times available blocks less a fixed
     * byte count. For example, 4096 * 500,000 = 2,048,000,000 minus 511,602,688 gives
     * 1,536,397,312, which is not below DISK_THRESH, so onCreate shows no warning.
     */
    private long getFreeDiskSize() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        // The result goes negative when fewer bytes than the subtracted amount are free; a
        // negative value is still below DISK_THRESH and triggers the warning.
        return blockSize * availableBlocks - 511602688;
    }


    // asks the user to set the system time when the clock is earlier than VER_TIME
    private void checkTimeSetting(){
        if (System.currentTimeMillis() < VER_TIME) {
            Log.i(logTag, "need to set system time");
            // Any dialog still showing, such as the disk warning, is dismissed before the time
            // dialog replaces it.
            ToastHelper.dismissDialog(null);
            AlertDialog alertDialog = ToastHelper.showChooseDialog(getString(R.string.sys_time_alarm), R.mipmap.ic_exclamation_mark,
                    getString(R.string.setting_system_time),
                    ContextCompat.getColor(getApplicationContext(), R.color.button),
                    getString(R.string.confirm), getString(R.string.cancel), this, new ToastHelper.OnDialogClickListener() {
                        @Override
                        public void onOKClickListener(View view) {
                            ToastHelper.dismissDialog(null);
                            ToastHelper.showDatePickerDialog(Main2Activity.this, new ToastHelper.OnDialogClickUserDataListener() {

                                @Override
                                public void onOKClickListener(View view, Object userData) {
                                    if (userData instanceof Calendar) {
                                        Calendar cal = (Calendar) userData;
                                        Log.i(logTag, "millis: " + cal.getTimeInMillis());

                                        try {
                                            // bInitOk becomes true only when this call returns
                                            // without throwing; after an exception, which is only
                                            // logged, replies keep being discarded.
                                            SystemClock.setCurrentTimeMillis(cal.getTimeInMillis());
                                            bInitOk = true;
                                        } catch (Exception e) {
                                            Log.e(logTag, e.getMessage());
                                        }
                                    }
                                }

                                @Override
                                public void onCancelClickListener(View view) {
                                    Log.i(logTag, "time change dialog cancel button click");
                                    // Restarts the clock label timer; bInitOk remains false on
                                    // this path.
                                    systemTimerStart();
                                }
                            }, false);
                        }

                        @Override
                        public void onCancelClickListener(View view) {
                        }
                    });
            ToastHelper.showDialog(alertDialog);
        } else {
            bInitOk = true;
        }
    }

    // five pages: main, dashboard, equipment history, history records, export
    private void initPage() {
        mViewPager = (CustomViewPager) findViewById(R.id.vp);
        LayoutInflater inflater = getLayoutInflater();
        View page1 = inflater.inflate(R.layout.activity_main2, null);
        page1.setId(R.id.my_view0);
        View page2 = inflater.inflate(R.layout.support_main, null);
        page2.setId(R.id.my_view1);
        View page3 = inflater.inflate(R.layout.equipment_history, null);
        page3.setId(R.id.my_view2);
        View page4 = inflater.inflate(R.layout.history_record, null);
        page4.setId(R.id.my_view3);
        View page5 = inflater.inflate(R.layout.export_data, null);
        page5.setId(R.id.my_view4);
        mViewList = new ArrayList<>();
        mViewList.add(page1);
        mViewList.add(page2);
        mViewList.add(page3);
        mViewList.add(page4);
        mViewList.add(page5);

        // Serves the five prebuilt views. instantiateItem adds the view to the container and
        // returns the view itself as the page key, which is what the identity check in
        // isViewFromObject relies on; destroyItem removes the same view again.
        mViewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mViewList.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
                return view == o;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView(mViewList.get(position));
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                container.addView(mViewList.get(position));
                return mViewList.get(position);
            }
        });

        // Views of every page are looked up through the activity, so all five stay attached.
        mViewPager.setOffscreenPageLimit(mViewList.size() - 1);
        mViewPager.addOnPageChangeListener(new PageChangeListener(this));
    }

    // refreshes the current time label every second
    final void systemTimerStart() {
        // Timer(false) runs on a non-daemon thread. ClockUpdateTask runs at once and then every
        // 1000 ms.
        mSystemTimer = new Timer(false);
        mSystemTimer.schedule(new ClockUpdateTask(this), 0, 1000);
    }

    final void systemTimerCancel() {
        // After the first call mSystemTimer is null, so a second call does nothing. Nulling it
        // also makes systemTimerStart build a fresh Timer, since a cancelled java.util.Timer
        // refuses any new schedule.
        if (mSystemTimer != null) {
            mSystemTimer.purge();
            mSystemTimer.cancel();
            mSystemTimer = null;
        }
    }

    // periodic data command; after two unanswered commands the device is treated as offline and probing restarts
    private void initCmdSendTask() {
        mCommandSendTimer.schedule(new TimerTask() {
                                       @Override
                                       public void run() {
                                           Log.v(logTag, "current counter: " + iCommandCounter.get() + ",sendCmd flag: " + isTimedSendCMD.get());
                                           if (isTimedSendCMD.get()) {
                                               // Trace with no replies: the counter is 0 at the
                                               // first tick, which sends and raises it to 1; the
                                               // next tick sends and raises it to 2; the third tick
                                               // sees 2 and takes the offline branch. Any processed
                                               // reply between ticks puts it back to 0.
                                               if (iCommandCounter.get() <= 1) {
                                                   iCommandCounter.getAndIncrement(); // command auto increase
                                                   String cmdHexString = "0a03000D000F";
                                                   mPresenter.sendMsg(cmdHexString.concat(CRCUtils.genCrc(cmdHexString)));
                                                   // Paging stays locked while polling; a 33-byte live
                                                   // data reply unlocks it again in doReceiveMessage.
                                                   mViewPager.setPagingEnabled(false);
                                               } else {
                                                   isTimedSendCMD.set(false);
                                                   iCommandCounter.set(0);
                                                   homeStopSlide = false;
                                                   // The flag and counter are cleared before probing
                                                   // restarts, so polling stays silent until a new id
                                                   // reply sets isTimedSendCMD again.
                                                   portalHandler.sendEmptyMessage(0);
                                                   Slog.save(logTag, "[watchdog catching device offline event, start probing process]");
                                                   startProbeTaskTimer();
                                               }
                                           }
                                       }
                                   }
                , 0, 1000);
    }

    /**
     * Replaces any running probe timer so that only one handshake loop exists. The new loop sends
     * a handshake at once and then every second until a handshake or probe reply cancels it.
     */
    private void startProbeTaskTimer() {
        if (mOnlineProbeTimer != null) {
            mOnlineProbeTimer.cancel();
            mOnlineProbeTimer = null;
        }

        mOnlineProbeTimer = new Timer();
        mOnlineProbeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.i(logTag, "send probe command");
                doHandShake();
            }
        }, 0, 1000);
    }

    // onClick settings
    final void onTimeChangeClickListener() {
        // The clock can be changed only from the first page; on any other page the click is logged
        // and ignored.
        if (pageNumber != 0) {
            Log.w(logTag, "onTimeChangeClickListener not in main page");
            Slog.save(logTag, "onTimeChangeClickListener not in main page");
            return;
        }

        // The clock label timer is stopped while the picker is open. Cancel restarts it, and OK
        // ends the process, so the timer is not needed after that.
        systemTimerCancel();
        ToastHelper.showDatePickerDialog(Main2Activity.this, new ToastHelper.OnDialogClickUserDataListener() {

            @Override
            public void onOKClickListener(View view, Object userData) {
                if (userData instanceof Calendar) {
                    Calendar cal = (Calendar) userData;
                    Log.i(logTag, "millis: " + cal.getTimeInMillis());

                    try {
                        SystemClock.setCurrentTimeMillis(cal.getTimeInMillis());
                    } catch (Exception e) {
                        Log.e(logTag, e.getMessage());
                    } finally {
                        Intent i = getBaseContext().getPackageManager()
                                .getLaunchIntentForPackage(getBaseContext().getPackageName());
                        if (i != null) {
                            // Sets the BLN status to '0', sleeps 2 s on the UI thread, starts the
                            // launch activity in a fresh task through makeRestartActivityTask and
                            // then ends this process with exit(0).
                            mPresenter.initBLNStatus('0');
                            delay(2000L);
                            ComponentName componentName = i.getComponent();
                            Intent mainIntent = Intent.makeRestartActivityTask(componentName);
                            getBaseContext().startActivity(mainIntent);
                            Runtime.getRuntime().exit(0);
                        }
                    }
                }
            }

            @Override
            public void onCancelClickListener(View view) {
                Log.i(logTag, "time change dialog cancel button click");
                systemTimerStart(); // kick off system timer
            }
        }, true);
    }

    /**
     * Blanks every equipment, location and time label on the equipment history page; the raw
     * time1s to time10s fields keep their values.
     */
    public void clearDeviceAntecedents()
    {
        ((TextView) findViewById(R.id.equipment_type)).setText("");
        ((TextView) findViewById(R.id.equipment_date)).setText("");
        ((TextView) findViewById(R.id.equipment_unit)).setText("");
        ((TextView) findViewById(R.id.equipment_location)).setText("");
        ((TextView) findViewById(R.id.equipment_serial_number)).setText("");
        ((TextView) findViewById(R.id.equipment_name)).setText("");
        ((TextView) findViewById(R.id.equipment_length)).setText("");
        ((TextView) findViewById(R.id.equipment_diameter)).setText("");
        ((TextView) findViewById(R.id.equipment_rudder_size)).setText("");
        ((TextView) findViewById(R.id.equipment_wingspan_size)).setText("");
        ((TextView) findViewById(R.id.equipment_weight)).setText("");
        ((TextView) findViewById(R.id.equipment_centroid)).setText("");
        ((TextView) findViewById(R.id.location1)).setText("");
        ((TextView) findViewById(R.id.location2)).setText("");
        ((TextView) findViewById(R.id.location3)).setText("");
        ((TextView) findViewById(R.id.location4)).setText("");
        ((TextView) findViewById(R.id.location5)).setText("");
        ((TextView) findViewById(R.id.location6)).setText("");
        ((TextView) findViewById(R.id.location7)).setText("");
        ((TextView) findViewById(R.id.location8)).setText("");
        ((TextView) findViewById(R.id.location9)).setText("");
        ((TextView) findViewById(R.id.location10)).setText("");
        ((TextView) findViewById(R.id.time1)).setText("");
        ((TextView) findViewById(R.id.time2)).setText("");
        ((TextView) findViewById(R.id.time3)).setText("");
        ((TextView) findViewById(R.id.time4)).setText("");
        ((TextView) findViewById(R.id.time5)).setText("");
        ((TextView) findViewById(R.id.time6)).setText("");
        ((TextView) findViewById(R.id.time7)).setText("");
        ((TextView) findViewById(R.id.time8)).setText("");
        ((TextView) findViewById(R.id.time9)).setText("");
        ((TextView) findViewById(R.id.time10)).setText("");
    }

    /**
     * Retries the history read on a 1.5 s timer behind a loading dialog. Starting from a counter
     * of 0, the first tick makes it 1 and sends, the second makes it 2 and sends again, and the
     * third reaches 3, stops the timer, dismisses the dialog and resumes polling, so at most two
     * requests go out. doParseHistoryData cancels the loop when data arrives.
     */
    public void historyRecordsLoading() {
        mLoadingDialog = new LoadingProgressDialog(this, R.style.CustomDialog);
        mLoadingDialog.show();
        mHistoryRecordsTimer = new Timer();
        mHistoryRecordsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                historyTimeOutCount++;
                if(historyTimeOutCount >= 3)
                {
                    Log.i(logTag, "send history timeout count match, open fixed cmd timer");
                    if (mHistoryRecordsTimer != null) {
                        mHistoryRecordsTimer.cancel();
                        mHistoryRecordsTimer = null;
                    }
                    isTimedSendCMD.set(true);
                    mLoadingDialog.dismiss();
                }
                else
                {
                    Log.i(logTag, "send history read command again");
                    sendHistoryReadCommand();
                }
            }
        }, 0, 1500);
    }

    /**
     * The same start command that doParseDevId and onRefresh send. doReceiveMessage answers a
     * 7-byte reply beginning 0a 03 fd e8 by calling readHistoryRecord.
     */
    public void sendHistoryReadCommand() {
        String cmdHexString = "0a03FDE80000";
        mPresenter.sendMsg(cmdHexString.concat(CRCUtils.genCrc(cmdHexString)));
    }

    /**
     * Re-sends the equipment history request every 1.5 s. From a counter of 0, the ticks at 0, 1.5
     * and 3 s each send; the third also resumes polling, dismisses the dialog and cancels the
     * timer. doParseRearFourStreams cancels the loop when the chain completes first.
     */
    public void deviceAntecedentsLoading() {
        mLoadingDialog = new LoadingProgressDialog(this, R.style.CustomDialog);
        mLoadingDialog.show();
        mDeviceAntecedentsTimer = new Timer();
        mDeviceAntecedentsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                timeOutCount++;
                if(timeOutCount == 3)
                {
                    isTimedSendCMD.set(true);
                    mLoadingDialog.dismiss();
                    if (mDeviceAntecedentsTimer != null) {
                        mDeviceAntecedentsTimer.cancel();
                        mDeviceAntecedentsTimer = null;
                    }
                }
                readDeviceAntecedents();
            }
        }, 0, 1500);
    }

    /**
     * A 3 s timeout armed by readHistoryRecord on page 3; doParseHistoryData cancels it when the
     * block arrives. On expiry it resets frequency and dismisses both loading dialogs.
     */
    public void readingHistoryLoading() {
        mReadingHistoryDialog = new LoadingProgressDialog(this, R.style.CustomDialog);
        mReadingHistoryDialog.show();
        mReadingHistoryTimer = new Timer();
        mReadingHistoryTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.i(logTag, "Read antecedents 2");
                Slog.save(logTag, "[readingHistoryLoading =>] mReadingHistoryTimer Timeout");
                frequency = 0;
                mLoadingDialog.dismiss();
                mReadingHistoryDialog.dismiss();
                if (mReadingHistoryTimer != null) {
                    mReadingHistoryTimer.cancel();
                    mReadingHistoryTimer = null;
                }
            }
        }, 3000);
    }

    /**
     * One-shot 3 s watchdog per block request during export, cancelled by doParseHistoryData. On
     * expiry the export ends with the rows read so far in its file, the pager returns to page 0
     * and probing restarts.
     */
    public void exportWatchdogLoading() {
        mExportWatchdogTimer = new Timer();
        mExportWatchdogTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                ToastUtils.showShort("\u4f20\u611f\u5668\u6389\u7ebf");
                Slog.save(logTag, "[export] watch dog catch history reading timeout");
                if (mExportWatchdogTimer != null) {
                    mExportWatchdogTimer.cancel();
                    mExportWatchdogTimer = null;
                }
                // mReadingStart goes back to 0 as well, so readHistoryRecord sends nothing more
                // and the next press of the export button starts a new export.
                ExcelBatchUtils.getExcelUtils().closeFile();
                mReadingStart = 0;

                portalHandler.sendEmptyMessage(0);
                Log.w(logTag, "exportWatchdogLoading sensor offline?????????");
                startProbeTaskTimer();
            }

        }, 3000);
    }
    /**
     * A 2 s timeout armed when the interval dialog is confirmed. The 6-byte acknowledgement
     * starting FA 10 00 1B cancels it; on expiry it shows a toast, dismisses the dialog and
     * resumes polling.
     */
    public void gatherIntervalConfigLoading() {
        mReadingHistoryDialog = new LoadingProgressDialog(this, R.style.CustomDialog);
        mReadingHistoryDialog.show();
        mGatherIntervalConfigTimer = new Timer();
        mGatherIntervalConfigTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                ToastUtils.showLong("\u8bbe\u7f6e\u8d85\u65f6");
                mReadingHistoryDialog.dismiss();
                isTimedSendCMD.set(true);
                if (mGatherIntervalConfigTimer != null) {
                    mGatherIntervalConfigTimer.cancel();
                    mGatherIntervalConfigTimer = null;
                }
            }
        },2000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i(logTag, "onPause, close bln");
    }

    /**
     * Polling stops before the settings activity opens; onActivityResult starts it again. Every
     * settings page uses request code 1.
     */
    public void onClickSettingPage2(View v) {
        isTimedSendCMD.set(false);
        Intent setting2 = new Intent();
        setting2.setClass(this, Page2Setting.class);
        startActivityForResult(setting2, 1);
    }

    /**
     * Hands the current label texts to the editor as text1 to text22, and the raw 12-character
     * time fields, not the formatted labels, as time1 to time10.
     */
    public void onClickSettingPage3(View v) {
        isTimedSendCMD.set(false);
        Intent page3 = new Intent();
        page3.putExtra("text1", ((TextView) findViewById(R.id.equipment_type)).getText().toString());
        page3.putExtra("text2", ((TextView) findViewById(R.id.equipment_date)).getText().toString());
        page3.putExtra("text3", ((TextView) findViewById(R.id.equipment_unit)).getText().toString());
        page3.putExtra("text4", ((TextView) findViewById(R.id.equipment_location)).getText().toString());
        page3.putExtra("text5", ((TextView) findViewById(R.id.equipment_serial_number)).getText().toString());
        page3.putExtra("text6", ((TextView) findViewById(R.id.equipment_name)).getText().toString());
        page3.putExtra("text7", ((TextView) findViewById(R.id.equipment_length)).getText().toString());
        page3.putExtra("text8", ((TextView) findViewById(R.id.equipment_diameter)).getText().toString());
        page3.putExtra("text9", ((TextView) findViewById(R.id.equipment_rudder_size)).getText().toString());
        page3.putExtra("text10", ((TextView) findViewById(R.id.equipment_wingspan_size)).getText().toString());
        page3.putExtra("text11", ((TextView) findViewById(R.id.equipment_weight)).getText().toString());
        page3.putExtra("text12", ((TextView) findViewById(R.id.equipment_centroid)).getText().toString());
        page3.putExtra("text13", ((TextView) findViewById(R.id.location1)).getText().toString());
        page3.putExtra("text14", ((TextView) findViewById(R.id.location2)).getText().toString());
        page3.putExtra("text15", ((TextView) findViewById(R.id.location3)).getText().toString());
        page3.putExtra("text16", ((TextView) findViewById(R.id.location4)).getText().toString());
        page3.putExtra("text17", ((TextView) findViewById(R.id.location5)).getText().toString());
        page3.putExtra("text18", ((TextView) findViewById(R.id.location6)).getText().toString());
        page3.putExtra("text19", ((TextView) findViewById(R.id.location7)).getText().toString());
        page3.putExtra("text20", ((TextView) findViewById(R.id.location8)).getText().toString());
        page3.putExtra("text21", ((TextView) findViewById(R.id.location9)).getText().toString());
        page3.putExtra("text22", ((TextView) findViewById(R.id.location10)).getText().toString());
        page3.putExtra("time1", time1s);
        page3.putExtra("time2", time2s);
        page3.putExtra("time3", time3s);
        page3.putExtra("time4", time4s);
        page3.putExtra("time5", time5s);
        page3.putExtra("time6", time6s);
        page3.putExtra("time7", time7s);
        page3.putExtra("time8", time8s);
        page3.putExtra("time9", time9s);
        page3.putExtra("time10", time10s);
        page3.setClass(this, EquipmentHistorySetting.class);
        startActivityForResult(page3, 1);
    }

    /**
     * Polling is paused while HistoryActivity is open, and onActivityResult resumes it.
     */
    public void onClickSettingPage4(View v) {
        isTimedSendCMD.set(false);
        Intent history = new Intent();
        history.setClass(this, HistoryActivity.class);
        startActivityForResult(history, 1);
    }

    // back from a settings page: disable its button briefly and resume reading
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(logTag, "onActivityResult: " + mPresenter.isOpen() + ", pageNumber: " + pageNumber);
        // settings page2
        if (pageNumber == 1) {
            ImageView secondSetting = (ImageView) findViewById(R.id.title_onClickSetting2);
            if (secondSetting == null) {
                Log.i(logTag, "title_onClickSetting2 null");
            } else {
                Log.i(logTag, "title_onClickSetting2 not null");
                secondSetting.setImageResource(R.mipmap.ic_settings2_disable);
                secondSetting.setEnabled(false);
            }

            // After 100 ms the threshold read restarts the threshold and id chain, and the id
            // reply then resumes polling. The settings button is restored 1 s after that, so it
            // stays disabled for about 1.1 s.
            new Handler().postDelayed(() -> {
                Log.v(logTag, "delay 100ms to set isTimedSendCMD to true");
                doReadThresh();

                new Handler().postDelayed(() -> {
                    Log.v(logTag, "delay 100ms to reset setting button 2");
                    ImageView secondSetting2 = (ImageView) findViewById(R.id.title_onClickSetting2);
                    if (secondSetting2 == null) {
                        Log.i(logTag, "title_onClickSetting2 null");
                    } else {
                        Log.i(logTag, "title_onClickSetting2 not null");
                        secondSetting2.setImageResource(R.mipmap.ic_settings2);
                        secondSetting2.setEnabled(true);
                    }
                }, 1000L);
            }, 100L);
        } else if (pageNumber == 2) { // settings page3
            ImageView thirdSetting = (ImageView) findViewById(R.id.title_onClickSetting);
            if (thirdSetting == null) {
                Log.i(logTag, "title_onClickSetting null");
            } else {
                Log.i(logTag, "title_onClickSetting not null");
                thirdSetting.setImageResource(R.mipmap.ic_settings2_disable);
                thirdSetting.setEnabled(false);
            }

            // The same chain as on page 1. Because the pager is on page 2, doParseDevId answers
            // the id reply by reading the equipment history again instead of resuming polling.
            new Handler().postDelayed(() -> {
                Log.v(logTag, "delay 100ms to set isTimedSendCMD to true");
                doReadThresh();

                new Handler().postDelayed(() -> {
                    Log.v(logTag, "delay 100ms to reset setting button 1");
                    ImageView thirdSetting2 = (ImageView) findViewById(R.id.title_onClickSetting);
                    if (thirdSetting2 == null) {
                        Log.i(logTag, "title_onClickSetting null");
                    } else {
                        Log.i(logTag, "title_onClickSetting not null");
                        thirdSetting2.setImageResource(R.mipmap.ic_settings2);
                        thirdSetting2.setEnabled(true);
                    }
                }, 1000L);
            }, 100L);
        } else if (pageNumber == 4) { // settings page4
            ImageView fourthSetting = (ImageView) findViewById(R.id.title_onClickSetting4);
            if (fourthSetting == null) {
                Log.i(logTag, "title_onClickSetting4 null");
            } else {
                Log.i(logTag, "title_onClickSetting4 not null");
                fourthSetting.setImageResource(R.mipmap.ic_settings2_disable);
                fourthSetting.setEnabled(false);
            }

            // On the export page polling resumes directly without a threshold or id read; only the
            // button is disabled and then restored.
            isTimedSendCMD.set(true);
            new Handler().postDelayed(() -> {
                Log.v(logTag, "delay 100ms to set isTimedSendCMD to true");
                new Handler().postDelayed(() -> {
                    Log.v(logTag, "delay 100ms to reset setting button 4");
                    ImageView fourthSetting2 = (ImageView) findViewById(R.id.title_onClickSetting4);
                    if (fourthSetting2 == null) {
                        Log.i(logTag, "title_onClickSetting4 null");
                    } else {
                        Log.i(logTag, "title_onClickSetting4 not null");
                        fourthSetting2.setImageResource(R.mipmap.ic_settings2);
                        fourthSetting2.setEnabled(true);
                    }
                }, 1000L);
            }, 100L);
        } else {
            // Any other page restarts the threshold and id chain at once, without touching a
            // button.
            doReadThresh();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-binds this activity as the presenter's view on every resume, so replies are routed to
        // addData here after another activity has been in front.
        Log.i(logTag, "onPostResume, open bln" + mPresenter.isOpen() + ", pageNumber: " + pageNumber);
        this.mPresenter.setView(this);
        if (pageNumber == 2) {
            Log.i(logTag, "Read antecedents 3");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.i(logTag, "main activity destroy");
        // Polling is gated off before the timers are cancelled; the presenter is closed and the
        // BLN status set to '0' before the presenter itself is destroyed.
        isTimedSendCMD.set(false);
        if (mCommandSendTimer != null) {
            mCommandSendTimer.cancel();
            mCommandSendTimer = null;
        }
        systemTimerCancel();
        if (mOnlineProbeTimer != null) {
            mOnlineProbeTimer.cancel();
            mOnlineProbeTimer = null;
        }

        this.mPresenter.close();
        this.mPresenter.initBLNStatus('0');
        this.mPresenter.onDestroy();
    }

    /**
     * Called in onCreate and again at the start of every processed reply, so the dashboard fields
     * always refer to views of the current layout.
     */
    private void initDashBoard() {
        mDashBoardTemperature = (DashBoard) findViewById(R.id.dashboard_temperature);
        mDashBoardHumidity = (DashBoard) findViewById(R.id.dashboard_humidity);
        mDashBoardInnerPressure = (DashBoard) findViewById(R.id.dashboard_inner_pressure);
        mDashBoardOuterPressure = (DashBoard) findViewById(R.id.dashboard_outer_pressure);
        mDashBoardDiffPressure = (DashBoard) findViewById(R.id.dashboard_diff_pressure);
        mDashBoardAccelerateX = (DashBoard) findViewById(R.id.dashboard_accelerate_x);
        mDashBoardAccelerateY = (DashBoard) findViewById(R.id.dashboard_accelerate_y);
        mDashBoardAccelerateZ = (DashBoard) findViewById(R.id.dashboard_accelerate_z);
    }

    public void onClickBtnPowerOff(View v) {
        // Assembles the command from fixed hex fields with String.format; the CRC of the whole
        // string is appended before sending.
        String cmdHexString = String.format("%s%s%s%s%s%s",
                "7E",
                getDeviceIdSelected(),
                "10",
                "05",
                "01",
                "01");
        mPresenter.sendMsg(cmdHexString.concat(CRCUtils.genCrc(cmdHexString)));
    }

    public void onClickBtnHighSpeed(View v) {
        String cmdHexString = String.format("%s%s%s%s%s%s",
                "7E",
                getDeviceIdSelected(),
                "10",
                "05",
                "01",
                "02");
        mPresenter.sendMsg(cmdHexString.concat(CRCUtils.genCrc(cmdHexString)));
    }

    /**
     * Requests the equipment data; a 133-byte reply whose second byte is 0x03 is routed to
     * doReadAntecedents.
     */
    public void readDeviceAntecedents() {
        Log.i(logTag, "readEquipmentHistory");
        String cmdHexString = "0a0301000041";
        mPresenter.sendMsg(cmdHexString.concat(CRCUtils.genCrc(cmdHexString)));
    }

    public void readHistoryRecord() {
        // While no export runs, nothing is sent and index keeps its value.
        if (mReadingStart == 1) { // only while an export is running
            index++;
            String indexString = transform(index);
            Log.d(logTag, "readHistoryRecord!!!!!!!!!!!!!!!!!!!!!!!!, pageNumber: " + pageNumber);
            Log.d(logTag, "indexString:" + indexString);

            // transform pads to two digits and index wraps after ff. For example, 255 gives "ff",
            // and the next call raises index to 256, whose hex "100" is replaced by block "00"
            // with index reset to 0.
            if (indexString.equals("100")) {
                indexString = "00";
                index = 0;
            }

            // Page 3 gets the 3 s reading timeout with dialogs and page 4 the export watchdog;
            // both are armed before the request is sent.
            if (pageNumber == 3) {
                readingHistoryLoading();
            }
            if (pageNumber == 4) {
                exportWatchdogLoading();
            }

            // The block number sits between a fixed prefix and "0C"; index 18 gives "12", so
            // "0a03FDE8120C" plus its CRC is sent. doReceiveMessage recognises the block reply by
            // 0x0C in the sixth byte.
            String cmdHexString = "0a03FDE8" + indexString + "0C";
            mPresenter.sendMsg(cmdHexString.concat(CRCUtils.genCrc(cmdHexString)));
        }
    }

    public void exportData(View v) {
        // The same button starts an export while mReadingStart is 0 and stops it, through
        // exportFinishStatus, while it is 1.
        if (mReadingStart == 0) {
            isTimedSendCMD.set(false);
            // Polling stops first so that polling replies do not interleave with the export
            // exchange; initDatabase then allows blocks on page 4 to be written.
            initDatabase();

            mViewPager.setPagingEnabled(false);
            this.exportStartButtonStatusChange();

            Message message = mExportStartHandler.obtainMessage();
            Bundle bundle = new Bundle();
            bundle.putString("color", "#cccccc");
            bundle.putBoolean("enabled", false);
            message.what = 1;
            message.setData(bundle);
            mExportStartHandler.sendMessage(message);

            // Asks for the record count. The 5-byte reply with third byte 0x02 sets mHistoryCount
            // and continues with doReadDevId, and the id reply on page 4 opens the Excel file and
            // starts the block reads.
            String cmdHexString = "0a0300140001";
            Slog.save(logTag, "[exportPre =>]" + cmdHexString);
            mPresenter.sendMsg(cmdHexString.concat(CRCUtils.genCrc(cmdHexString)));

            // If no count reply arrives within 2 s, the page goes back to idle and the periodic
            // command resumes.
            mExportPreTimer = new Timer();
            mExportPreTimer.schedule(new ExportPreTimeoutTask(this), 2000);
        } else if (mReadingStart == 1) {
            exportFinishStatus();
        }
    }

    private void initDatabase() {
        bInitDbOk = true;
        Slog.save(logTag, "initDatabase bInitDbOk to true");
        // Runs once per export start, before any block is written: the database is reset, then one
        // Sensor row tagged with the current idString is saved.
        PersistHelper.resetDB();
        Sensor sensor = new Sensor();
        sensor.sensor_id = idString;
        sensor.egg_type = "AT-LS01";
        KJDB.getDefaultInstance().save(sensor);
    }

    private void exportStartButtonStatusChange() {
        // Set before anything else, so a second press of the button reaches the stop branch of
        // exportData even before the first block arrives.
        mReadingStart = 1;
        loadingData();
        ((CustomProgressBar) findViewById(R.id.progress_bar_healthy)).setProgress(0);
    }

    // re-enables paging after 4 seconds
    public void loadingData() {
        mExportTimer = new Timer();
        mExportTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Paging comes back only if no export block arrives within 4 s, because
                // doParseHistoryData cancels this timer on every block.
                mViewPager.setPagingEnabled(true);
                if (mExportTimer != null) {
                    mExportTimer.cancel();
                    mExportTimer = null;
                }
            }
        }, 4000);
    }

    public void doReadDevId() {
        Log.i(logTag, "readDeviceId");
        // Cleared before sending so that a reply arriving in time is accepted; the 2 s timeout
        // sets it again.
        bIdTimeOut = false;
        String cmdHexString = "0a0300000005";
        String readDevIdStr = cmdHexString.concat(CRCUtils.genCrc(cmdHexString));
        Slog.save(logTag, "[doReadDevId =>] " + readDevIdStr.toLowerCase());
        mPresenter.sendMsg(readDevIdStr);

        mReadDevIdTimer = new Timer();
        mReadDevIdTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Slog.save(logTag, "[readDevId cmd timeout, restart probe process]");
                Log.i(logTag, "readDevId cmd timeout, restart probe process");

                bIdTimeOut = true;
                if (mReadDevIdTimer != null) {
                    mReadDevIdTimer.cancel();
                    mReadDevIdTimer = null;
                }
                // On timeout the pager returns to the first page with paging locked, unless it is
                // already there, and probing starts over.
                if (pageNumber != 0) {
                    portalHandler.sendEmptyMessage(0);
                    mViewPager.setPagingEnabled(false);
                }
                startProbeTaskTimer();
            }

        }, 2000);
    }

    /**
     * The timeout timer is created before the command is sent, so even an immediate reply finds
     * mReadThreshTimer set and cancels it.
     */
    public void doReadThresh() {
        Log.i(logTag, "doReadThresh");
        bThreshTimeOut = false;
        String cmdHexString = "fa0300960001";
        String readThreshStr = cmdHexString.concat(CRCUtils.genCrc(cmdHexString));
        Slog.save(logTag, "[doReadThresh =>] " + readThreshStr.toLowerCase());

        mReadThreshTimer = new Timer();
        mReadThreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mReadThreshTimer != null) {
                    mReadThreshTimer.cancel();
                    mReadThreshTimer = null;
                }

                bThreshTimeOut = true;
                Slog.save(logTag, "[doReadThresh cmd timeout, restart probe process]");
                Log.i(logTag, "doReadThresh cmd timeout, restart probe process");
                // A threshold timeout does not restart probing; the chain moves on to the id read
                // and humidityMax keeps its previous value.
                doReadDevId();
            }
        }, 2000);

        mPresenter.sendMsg(readThreshStr);
    }


    // sample interval button
    public void onSampleIntervalButtonClicked(View view) {
        // Polling stops while the dialog is open. Confirm restarts it through the acknowledgement
        // or the 2 s timeout, and Cancel through the threshold and id chain.
        timeIntervalList.clear();
        initTimeData();
        Log.i(logTag, "\u8bbe\u7f6e\u65f6\u95f4\u95f4\u9694");

        isTimedSendCMD.set(false);
        showSampleIntervalSettingDialog(timeIntervalList,timeIntervalIndex,new WheelView.OnWheelViewListener() {
            @Override
            public void onSelected(int selectedIndex, String item) {
                selectText = item;
            }
        });
    }

    private void showSampleIntervalSettingDialog(ArrayList<String> dataList, int selected, WheelView.OnWheelViewListener onWheelViewListener) {
        selectText = "";
        View outerView = LayoutInflater.from(this).inflate(R.layout.dialog_wheelview, null);
        WheelView wheelView = (WheelView) outerView.findViewById(R.id.wheel_view);
        // The wheel opens on timeIntervalIndex, the value last derived from live data or from an
        // earlier confirmed choice.
        wheelView.setOffset(2);
        wheelView.setItems(dataList);
        wheelView.setSeletion(selected);
        wheelView.setOnWheelViewListener(onWheelViewListener);

        final Main2Activity activity = this;
        AlertDialog alertDialog = new AlertDialog.Builder(this).setView(outerView).setTitle("\u8bbe\u7f6e\u91c7\u96c6\u65f6\u95f4\u95f4\u9694")
                .setPositiveButton("\u786e\u8ba4", (dialogInterface, i) ->
                {
                    Log.i(logTag, "\u70b9\u51fb\u786e\u5b9a:");
                    // The timeout is armed before the command goes out, so an acknowledgement that
                    // arrives immediately still finds the timer to cancel.
                    activity.gatherIntervalConfigLoading();
                    Button timeButton = (Button) activity.findViewById(R.id.sample_interval_button);
                    Log.i(logTag,"\u9009\u62e9\u4e2d:"+this.selectText);
                    switch (this.selectText){
                        case "30\u79d2":
                            // Each case sends one write command whose last two bytes equal the
                            // timeInterval it stores: 0x0001 = 1, 0x000A = 10, 0x0078 = 120,
                            // 0x05A0 = 1440 and 0x0B40 = 2880. These are the same values
                            // doRefreshDashBoardPage reads from bytes 31 and 32.
                            String cmdHexString = "FA10001B0001020001";
                            mPresenter.sendMsg(cmdHexString.concat(CRCUtils.genCrc(cmdHexString)));
                            this.timeIntervalIndex =0;
                            this.timeInterval=1;
                            timeButton.setText(this.getString(R.string.sec30));
                            break;
                        case "5\u5206\u949f":
                            String cmdHexString1 = "FA10001B000102000A";
                            mPresenter.sendMsg(cmdHexString1.concat(CRCUtils.genCrc(cmdHexString1)));
                            this.timeIntervalIndex =1;
                            this.timeInterval=10;
                            timeButton.setText(this.getString(R.string.min5));
                            break;
                        case "1\u5c0f\u65f6":
                            String cmdHexString2 = "FA10001B0001020078";
                            mPresenter.sendMsg(cmdHexString2.concat(CRCUtils.genCrc(cmdHexString2)));
                            this.timeIntervalIndex =2;
                            this.timeInterval=120;
                            timeButton.setText(this.getString(R.string.hour1));
                            break;
                        case "12\u5c0f\u65f6":
                            String cmdHexString3 = "FA10001B00010205A0";
                            mPresenter.sendMsg(cmdHexString3.concat(CRCUtils.genCrc(cmdHexString3)));
                            this.timeIntervalIndex =3;
                            this.timeInterval=1440;
                            timeButton.setText(this.getString(R.string.hour12));
                            break;
                        case "24\u5c0f\u65f6":
                            String cmdHexString4 = "FA10001B0001020B40";
                            mPresenter.sendMsg(cmdHexString4.concat(CRCUtils.genCrc(cmdHexString4)));
                            this.timeIntervalIndex =4;
                            this.timeInterval=2880;
                            timeButton.setText(this.getString(R.string.hour24));
                            break;
                        default:
                            // When selectText matches no case, for example while it is still
                            // empty, no command is sent, the button shows "0" and the 2 s timeout
                            // later resumes polling.
                            timeButton.setText("0");
                    }
                })
                .setNegativeButton("\u53d6\u6d88", (dialogInterface, i) ->{
                    Log.i(logTag, "\u70b9\u51fb\u53d6\u6d88:");
                    // Cancel sends no write command; it restarts the threshold and id chain so
                    // that polling resumes.
                    activity.doReadThresh();
                })
                .setCancelable(false).create();
        alertDialog.show();
        // AlertDialog.getButton returns the buttons only after show(), which is why the colours
        // are set after it.
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black));
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.black));
    }


    /**
     * The order of the five items is the index order 0 to 4 used by the switch in the dialog and
     * by doRefreshDashBoardPage.
     */
    private void initTimeData(){
        timeIntervalList.add("30\u79d2");
        timeIntervalList.add("5\u5206\u949f");
        timeIntervalList.add("1\u5c0f\u65f6");
        timeIntervalList.add("12\u5c0f\u65f6");
        timeIntervalList.add("24\u5c0f\u65f6");
    }

    @Override
    public void setOpen(boolean b) {
    }

    @Override
    public void setLeftData(ArrayList<MultiItemEntity> arrayList) {
    }

    @Override
    public void addData(OriginMessage data) {
        boolean result;
        String msg = data.getMessage();
        // Item type 1 marks a message this side sent, which is only logged; every other type is a
        // device reply. The result is only logged.
        if (data.getItemType() == 1) {
            result = doSendMessage(msg);
        } else {
            result = doReceiveMessage(msg);
        }
        Log.v(logTag, "res: " + result);
    }

    @Override
    public void showPermissionDialog() {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed, so pressing it never finishes this activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public String getEditText() {
        return null;
    }

    /**
     * Record i occupies the 20 bytes starting at byte 7 + 20i, and each value is stored low byte
     * first. For example, bytes 7 and 8 holding 0x2C and 0x01 give 0x012C = 300, so accX = 3.00.
     * The short cast keeps acceleration and temperature signed: 0xFF38 gives -200, or -2.00.
     * Humidity and the pressures are unsigned.
     */
    private SensorMetaData parseMetaData(int i, byte[] bytes, String message) {
        // diffPress rounds inner minus outer pressure to two decimals with Math.round(x * 100) /
        // 100, so a difference of 1.234 becomes 1.23.
        SensorMetaData metaData = SensorMetaData.builder()
                .accX((float) (short) (((bytes[8 + 20 * i] & 0xFF) << 8) | (bytes[7 + 20 * i] & 0xFF)) / 100)
                .accY((float) (short) (((bytes[10 + 20 * i] & 0xFF) << 8) | (bytes[9 + 20 * i] & 0xFF)) / 100)
                .accZ((float) (short) (((bytes[12 + 20 * i] & 0xFF) << 8) | (bytes[11 + 20 * i] & 0xFF)) / 100)
                .temperature((float) (short) (((bytes[14 + 20 * i] & 0xFF) << 8) | (bytes[13 + 20 * i] & 0xFF)) / 100)
                .humidity((float) ((bytes[16 + 20 * i] & 0xFF) << 8 | (bytes[15 + 20 * i] & 0xFF)) / 100)
                .innerPress((float) ((bytes[18 + 20 * i] & 0xFF) << 8 | (bytes[17 + 20 * i] & 0xFF)) / 100)
                .outerPress((float) ((bytes[20 + 20 * i] & 0xFF) << 8 | (bytes[19 + 20 * i] & 0xFF)) / 100)
                .diffPress((float) Math.round(((float) ((bytes[18 + 20 * i] & 0xFF) << 8 | (bytes[17 + 20 * i] & 0xFF)) / 100
                        - (float) ((bytes[20 + 20 * i] & 0xFF) << 8 | (bytes[19 + 20 * i] & 0xFF)) / 100) * 100) / 100)
                .date(hexToDecimal(message.substring(42 + 40 * i, 42 + 40 * i + 2)) + "-"
                        + hexToDecimal(message.substring(44 + 40 * i, 44 + 40 * i + 2)) + "-"
                        + hexToDecimal(message.substring(46 + 40 * i, 46 + 40 * i + 2)) + " "
                        + hexToDecimal(message.substring(48 + 40 * i, 48 + 40 * i + 2)) + ":"
                        + hexToDecimal(message.substring(50 + 40 * i, 50 + 40 * i + 2)))
                .build();
        metaData.doCalcMetaEx();
        return metaData;
    }

    /**
     * Live data is read high byte first from byte 3 on: acceleration in bytes 3 to 8, temperature
     * 9 to 10, humidity 11 to 12, pressures 13 to 16, battery 27 to 28 and interval 31 to 32.
     * History records use the opposite byte order.
     */
    private void doRefreshDashBoardPage(byte[] bytes) {
        SensorMetaData metaData = SensorMetaData.builder()
                .accX((float) (short) (((bytes[3] & 0xFF) << 8) | (bytes[4] & 0xFF)) / 100)
                .accY((float) (short) (((bytes[5] & 0xFF) << 8) | (bytes[6] & 0xFF)) / 100)
                .accZ((float) (short) (((bytes[7] & 0xFF) << 8) | (bytes[8] & 0xFF)) / 100)
                .temperature((float) (short) (((bytes[9] & 0xFF) << 8) | (bytes[10] & 0xFF)) / 100)
                .humidity((float) ((bytes[11] & 0xFF) << 8 | (bytes[12] & 0xFF)) / 100)
                .innerPress((float) ((bytes[13] & 0xFF) << 8 | (bytes[14] & 0xFF)) / 100)
                .outerPress((float) ((bytes[15] & 0xFF) << 8 | (bytes[16] & 0xFF)) / 100)
                .battery((bytes[27] & 0xFF) << 8 | (bytes[28] & 0xFF))
                .build();
        metaData.doCalcMetaEx();

        Log.i(logTag,
                "accX:" + metaData.getAccX() + ",accY:" + metaData.getAccY() + ",accZ:" + metaData.getAccZ() + ",temperature:" + metaData.getTemperature() + "###" + ((short) (((bytes[9] & 0xFF) << 8) | (bytes[10] & 0xFF))) +
                        ",humidity:" + metaData.getHumidity() + ",innerPress:" + metaData.getInnerPress() +
                        ",outerPress:" + metaData.getOuterPress() + ",battery:" + metaData.getBattery());

        mDashBoardTemperature.setSecondText(metaData.getTemperature());
        // Humidity is marked normal only when it is strictly below humidityMax, the threshold read
        // from the device.
        boolean isNormal = metaData.getHumidity() < humidityMax;
        mDashBoardHumidity.setSecondText(metaData.getHumidity(), isNormal);

        mDashBoardInnerPressure.setSecondText(metaData.getInnerPress());
        mDashBoardOuterPressure.setSecondText(metaData.getOuterPress());
        // The difference is computed here from the two shown pressures, without the rounding
        // parseMetaData applies.
        mDashBoardDiffPressure.setSecondText(metaData.getInnerPress() - metaData.getOuterPress());

        mDashBoardAccelerateX.setSecondText(metaData.getAccX());
        mDashBoardAccelerateY.setSecondText(metaData.getAccY());
        mDashBoardAccelerateZ.setSecondText(metaData.getAccZ());
        mDashBoardAccelerateZ.setSecondText(metaData.getAccZ());

        TextView humidity = (TextView) findViewById(R.id.main_humidity);
        humidity.setText(String.valueOf(metaData.getDegree20Humidity()));

        TextView innerPressure = (TextView) findViewById(R.id.main_internal_pressure);
        innerPressure.setText(String.valueOf(metaData.getDegree20Pressure()));

        TextView textView = (TextView) findViewById(R.id.main_id);
        textView.setText(idString);

        // battery level
        TextView battery = (TextView) findViewById(R.id.battery);
        // Integer arithmetic on the raw battery value: 2165 gives 65 * 100 / 130 = 50, which falls
        // in the up-to-50 band; 2102 gives 200 / 130 = 1, shown as "1%" in red.
        int bat = (metaData.getBattery() - 2100) * 100 / 130;
        Log.v(logTag, "battery: " + bat);
        String batteries = String.valueOf(bat) + "%";
        ImageView img = (ImageView) findViewById(R.id.battery_img);
        // Bands: 0 or below shows "0%" in red, 1 to 10 red, 11 to 50 battery3, 51 to 80 battery2,
        // 81 to 100 battery1, and anything above 100 shows battery1 with the per100 string.
        if (bat <= 0) {
            img.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.battery4));
            battery.setText("0%");
            battery.setTextColor(Color.parseColor("#ff0000"));
        } else if (bat <= 10) {
            img.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.battery4));
            battery.setText(batteries);
            battery.setTextColor(Color.parseColor("#ff0000"));
        } else if (bat <= 50) {
            img.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.battery3));
            battery.setText(batteries);
            battery.setTextColor(Color.parseColor("#000000"));
        } else if (bat <= 80) {
            img.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.battery2));
            battery.setText(batteries);
            battery.setTextColor(Color.parseColor("#000000"));
        } else if (bat <= 100) {
            img.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.battery1));
            battery.setText(batteries);
            battery.setTextColor(Color.parseColor("#000000"));
        } else {
            img.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.mipmap.battery1));
            battery.setText(this.getString(R.string.per100));
            battery.setTextColor(Color.parseColor("#000000"));
        }

        // sample interval shown on the main page
        timeInterval = (bytes[31] & 0xFF) << 8 | (bytes[32] & 0xFF);
        Log.v(logTag, "timeInterval: " + timeInterval);
        TextView timeIntervalView = (TextView) findViewById(R.id.main_time_interval);
        // Raw bytes 0x00 0x78 give 120, which shows the hour1 label and makes index 2 the wheel's
        // preselection.
        if(timeInterval == 1){
            timeIntervalView.setText(this.getString(R.string.sec30));
            this.timeIntervalIndex =0;
        }else if(timeInterval == 10){
            timeIntervalView.setText(this.getString(R.string.min5));
            this.timeIntervalIndex =1;
        }else if(timeInterval == 120){
            timeIntervalView.setText(this.getString(R.string.hour1));
            this.timeIntervalIndex =2;
        }else if(timeInterval == 1440){
            timeIntervalView.setText(this.getString(R.string.hour12));
            this.timeIntervalIndex =3;
        }else if(timeInterval == 2880){
            timeIntervalView.setText(this.getString(R.string.hour24));
            this.timeIntervalIndex =4;
        }else{
            // Any value outside the five known ones blanks the label and preselects index 0.
            timeIntervalView.setText("");
            this.timeIntervalIndex =0;
        }
    }

    /**
     * The reply's hex text is cut at fixed character ranges; two characters make one byte, and the
     * fields start at character 6, after the first three bytes. A field made entirely of F
     * characters counts as unset and stays null, except the length field, which stays an empty
     * string.
     */
    private void doReadAntecedents(byte[] bytes, String message) {
        if ((bytes[1] & 0xFF) == 0x03) {

            String data1s = null;
            String data2s = null;
            String data3s = null;
            String data4s = null;
            String data5s = null;
            String data6s = null;
            String data7s = "";
            String data8s = null;
            String data9s = null;
            String data10s = null;
            String data11s = null;
            String data12s = null;

            // removeBeforeZero drops leading '0' characters and decodes the remaining hex pairs as
            // text bytes, so "00004142" becomes the two bytes 0x41 0x42, giving "AB".
            String data1 = message.substring(6, 20);
            if (data1.equals("FFFFFFFFFFFFFF")) {
                data1 = null;
            } else {
                data1s = removeBeforeZero(data1);
            }
            Log.i(logTag, "data1  " + data1);

            String data2 = message.substring(20, 36);
            if (data2.equals("FFFFFFFFFFFFFFFF")) {
                data2 = null;
            } else {
                data2s = removeBeforeZero(data2);
            }
            Log.i(logTag, "data2  " + data2);

            String data3 = message.substring(36, 72);
            if (data3.equals("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF")) {
                data3 = null;
            } else {
                data3s = removeBeforeZero(data3);
            }
            Log.i(logTag, "data3  " + data3);

            String data4 = message.substring(72, 108);
            if (data4.equals("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF")) {
                data4 = null;
            } else {
                data4s = removeBeforeZero(data4);
            }
            Log.i(logTag, "data4  " + data4);

            String data5 = message.substring(108, 126);
            if (data5.equals("FFFFFFFFFFFFFFFFFF")) {
                data5 = null;
            } else {
                data5s = removeBeforeZero(data5);
            }
            Log.i(logTag, "data5  " + data5);

            String data6 = message.substring(126, 162);
            if (data6.equals("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF")) {
                data6 = null;
            } else {
                data6s = removeBeforeZero(data6);
            }
            Log.i(logTag, "data6  " + data6);

            String data7 = message.substring(162, 184);
            if (data7.equals("FFFFFFFFFFFFFFFFFFFFFF")) {
                data7 = "";
            } else {
                data7s = removeBeforeZero(data7);
            }
            Log.i(logTag, "data7  " + data7);

            String data8 = message.substring(184, 206);
            if (data8.equals("FFFFFFFFFFFFFFFFFFFFFF")) {
                data8 = null;
            } else {
                data8s = removeBeforeZero(data8);
            }
            Log.i(logTag, "data8  " + data8);

            String data9 = message.substring(206, 222);
            if (data9.equals("FFFFFFFFFFFFFFFF")) {
                data9 = null;
            } else {
                data9s = removeBeforeZero(data9);
            }
            Log.i(logTag, "data9  " + data9);

            String data10 = message.substring(222, 238);
            if (data10.equals("FFFFFFFFFFFFFFFF")) {
                data10 = null;
            } else {
                data10s = removeBeforeZero(data10);
            }
            Log.i(logTag, "data10  " + data10);

            String data11 = message.substring(238, 252);
            if (data11.equals("FFFFFFFFFFFFFF")) {
                data11 = null;
            } else {
                data11s = removeBeforeZero(data11);
            }
            Log.i(logTag, "data11  " + data11);

            String data12 = message.substring(252, 266);
            if (data12.equals("FFFFFFFFFFFFFF")) {
                data12 = null;
            } else {
                data12s = removeBeforeZero(data12);
            }
            Log.i(logTag, "data12  " + data12);

            SensorMetaData metaData = SensorMetaData.builder()
                    .type(data1s)
                    .date(data2s)
                    .productionUnit(data3s)
                    .location(data4s)
                    .number(data5s)
                    .name(data6s)
                    .length(data7s)
                    .diameter(data8s)
                    .rudderShow(data9s)
                    .span(data10s)
                    .weight(data11s)
                    .centroid(data12s)
                    .circulationTime(data1s)
                    .circulationLocation(data1s)
                    .build();

            Log.i(logTag,
                    "type: " + metaData.getType() + ", date: " + metaData.getDate() +
                            ", productUnit: " + metaData.getProductionUnit() +
                            ", location: " + metaData.getLocation() + ", number: " +
                            metaData.getNumber() + ", name: " + metaData.getName() + ", length: " +
                            metaData.getLength() + ", diameter: " + metaData.getDiameter() +
                            ", rudderShow: " + metaData.getRudderShow() + ", span: " + metaData.getSpan() +
                            ", weight: " + metaData.getWeight() + ", centroid: " + metaData.getCentroid());

            ((TextView) findViewById(R.id.equipment_type)).setText(metaData.getType());
            ((TextView) findViewById(R.id.equipment_date)).setText(metaData.getDate());
            ((TextView) findViewById(R.id.equipment_unit)).setText(metaData.getProductionUnit());
            ((TextView) findViewById(R.id.equipment_location)).setText(metaData.getLocation());
            ((TextView) findViewById(R.id.equipment_serial_number)).setText(metaData.getNumber());
            ((TextView) findViewById(R.id.equipment_name)).setText(metaData.getName());
            ((TextView) findViewById(R.id.equipment_length)).setText(String.valueOf(metaData.getLength()));
            ((TextView) findViewById(R.id.equipment_diameter)).setText(metaData.getDiameter());
            ((TextView) findViewById(R.id.equipment_rudder_size)).setText(metaData.getRudderShow());
            ((TextView) findViewById(R.id.equipment_wingspan_size)).setText(metaData.getSpan());
            ((TextView) findViewById(R.id.equipment_weight)).setText(metaData.getWeight());
            ((TextView) findViewById(R.id.equipment_centroid)).setText(metaData.getCentroid());

            // Continues the chain by requesting the first six circulation streams; the 255-byte
            // reply with third byte 0xfc goes to doParseFrontSixStreams.
            String header = "0a030142007E";
            Log.i(logTag, "\u53d1\u9001\u8bfb\u53d6\u524d\u516d\u6d41\u8f6c\u65f6\u95f4: ");
            mPresenter.sendMsg(header.concat(CRCUtils.genCrc(header)));
        }
    }

    /**
     * Reads six location and time pairs from hex character 6 onward. Each pair is 84 characters
     * (42 bytes): 72 characters of location text, then 12 characters of time.
     */
    private void doParseFrontSixStreams(String message) {
        String data1s = null, date1 = null, data3s = null, data4s = null, data5s = null, data6s = null;
        String data7s = null, data8s = null, data9s = null, data10s = null, data11s = null, data12s = null;

        String data1 = message.substring(6, 78);
        if (data1.equals("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF")) {
            data1 = null;
        } else {
            data1s = removeBeforeZero(data1);
        }
        // The 12 time characters are kept raw and then parsed as decimal digits meaning seconds.
        // All zeros or all F leaves the label empty; any other hex letter makes parseLong throw,
        // and doReceiveMessage's catch stops the parse with only some labels set.
        time1s = message.substring(78, 90);
        if (time1s.equals("000000000000") || time1s.equals("FFFFFFFFFFFF")) {
            date1 = null;
        } else {
            date1 = TimeStamp2Date(time1s, "yyyy-MM-dd HH:mm");
        }
        Log.i(logTag, "date2  " + date1);

        String data3 = message.substring(90, 162);
        if (data3.equals("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF")) {
            data3 = null;
        } else {
            data3s = removeBeforeZero(data3);
        }
        Log.i(logTag, "data3  " + data3);

        time2s = message.substring(162, 174);
        if (time2s.equals("000000000000") || time2s.equals("FFFFFFFFFFFF")) {
            data4s = null;
        } else {
            data4s = TimeStamp2Date(time2s, "yyyy-MM-dd HH:mm");
        }
        Log.i(logTag, "data4s  " + data4s);

        String data5 = message.substring(174, 246);
        if (data5.equals("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF")) {
            data5 = null;
        } else {
            data5s = removeBeforeZero(data5);
        }
        Log.i(logTag, "data5  " + data5);

        time3s = message.substring(246, 258);
        if (time3s.equals("000000000000") || time3s.equals("FFFFFFFFFFFF")) {
            data6s = null;
        } else {
            data6s = TimeStamp2Date(time3s, "yyyy-MM-dd HH:mm");
        }
        Log.i(logTag, "data6  " + time3s);

        String data7 = message.substring(258, 330);
        if (data7.equals("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF")) {
            data7 = null;
        } else {
            data7s = removeBeforeZero(data7);
        }
        Log.i(logTag, "data7  " + data7);

        time4s = message.substring(330, 342);
        if (time4s.equals("000000000000") || time4s.equals("FFFFFFFFFFFF")) {
            data8s = null;
        } else {
            data8s = TimeStamp2Date(time4s, "yyyy-MM-dd HH:mm");
        }
        Log.i(logTag, "data8  " + time4s);

        String data9 = message.substring(342, 414);
        if (data9.equals("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF")) {
            data9 = null;
        } else {
            data9s = removeBeforeZero(data9);
        }
        Log.i(logTag, "data9  " + data9);

        time5s = message.substring(414, 426);
        if (time5s.equals("000000000000") || time5s.equals("FFFFFFFFFFFF")) {
            data10s = null;
        } else {
            data10s = TimeStamp2Date(time5s, "yyyy-MM-dd HH:mm");
        }
        Log.i(logTag, "data10  " + time5s);

        String data11 = message.substring(426, 498);
        if (data11.equals("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF")) {
            data11 = null;
        } else {
            data11s = removeBeforeZero(data11);
        }
        Log.i(logTag, "data11  " + data11);

        time6s = message.substring(498, 510);
        if (time6s.equals("000000000000") || time6s.equals("FFFFFFFFFFFF")) {
            data12s = null;
        } else {
            data12s = TimeStamp2Date(time6s, "yyyy-MM-dd HH:mm");
        }
        Log.i(logTag, "data12  " + time6s);

        ((TextView) findViewById(R.id.location1)).setText(data1s);
        ((TextView) findViewById(R.id.time1)).setText(date1);
        ((TextView) findViewById(R.id.location2)).setText(data3s);
        ((TextView) findViewById(R.id.time2)).setText(data4s);
        ((TextView) findViewById(R.id.location3)).setText(data5s);
        ((TextView) findViewById(R.id.time3)).setText(data6s);
        ((TextView) findViewById(R.id.location4)).setText(data7s);
        ((TextView) findViewById(R.id.time4)).setText(data8s);
        ((TextView) findViewById(R.id.location5)).setText(data9s);
        ((TextView) findViewById(R.id.time5)).setText(data10s);
        ((TextView) findViewById(R.id.location6)).setText(data11s);
        ((TextView) findViewById(R.id.time6)).setText(data12s);

        // request the remaining four streams
        String header = "0a0301C00054";
        Log.i(logTag, "\u53d1\u9001\u8bfb\u53d6\u540e\u56db\u6d41\u8f6c\u65f6\u95f4: ");
        // The reply with third byte 0xa8 goes to doParseRearFourStreams, which completes the
        // chain.
        mPresenter.sendMsg(header.concat(CRCUtils.genCrc(header)));
    }

    /**
     * Same 84-character pair layout as the first six, for four pairs. Here an unset field leaves
     * its label as it was instead of setting it to null.
     */
    private void doParseRearFourStreams(String message) {
        String tmpString = message.substring(6, 78);
        Log.d(logTag, "tmpString[6,78]: " + tmpString);
        if (!tmpString.equals("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF")) {
            ((TextView) findViewById(R.id.location7)).setText(removeBeforeZero(tmpString));
        }

        tmpString = message.substring(78, 90);
        Log.d(logTag, "tmpString[78,90]: " + tmpString);
        // The raw field is stored even when it is unset, so onClickSettingPage3 passes it along as
        // it arrived.
        time7s = tmpString;
        if (!tmpString.equals("000000000000") && !tmpString.equals("FFFFFFFFFFFF")) {
            ((TextView) findViewById(R.id.time7)).setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(Long.parseLong(tmpString) * 1000)));
        }

        tmpString = message.substring(90, 162);
        Log.d(logTag, "tmpString[90,162]: " + tmpString);
        if (!tmpString.equals("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF")) {
            ((TextView) findViewById(R.id.location8)).setText(removeBeforeZero(tmpString));
        }

        tmpString = message.substring(162, 174);
        time8s = tmpString;
        Log.d(logTag, "tmpString[162,174]: " + tmpString);
        if (!tmpString.equals("000000000000") && !tmpString.equals("FFFFFFFFFFFF")) {
            ((TextView) findViewById(R.id.time8)).setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(Long.parseLong(tmpString) * 1000)));
        }

        tmpString = message.substring(174, 246);
        Log.d(logTag, "tmpString[174,246]: " + tmpString);
        if (!tmpString.equals("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF")) {
            ((TextView) findViewById(R.id.location9)).setText(removeBeforeZero(tmpString));
        }

        tmpString = message.substring(246, 258);
        time9s = tmpString;
        Log.d(logTag, "tmpString[246,258]: " + tmpString);
        if (!tmpString.equals("000000000000") && !tmpString.equals("FFFFFFFFFFFF")) {
            ((TextView) findViewById(R.id.time9)).setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(Long.parseLong(tmpString) * 1000)));
        }

        tmpString = message.substring(258, 330);
        Log.d(logTag, "tmpString[258,330]: " + tmpString);
        if (!tmpString.equals("FFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFFF")) {
            ((TextView) findViewById(R.id.location10)).setText(removeBeforeZero(tmpString));
        }

        tmpString = message.substring(330, 342);
        Log.d(logTag, "tmpString[330,342]: " + tmpString);
        time10s = tmpString;
        if (!tmpString.equals("000000000000") && !tmpString.equals("FFFFFFFFFFFF")) {
            ((TextView) findViewById(R.id.time10)).setText(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(Long.parseLong(tmpString) * 1000)));
        }

        // Last step of the equipment history chain: the retry loop stops, the dialog closes, the
        // page's settings button and paging are enabled, and polling resumes.
        if (mDeviceAntecedentsTimer != null) {
            mDeviceAntecedentsTimer.cancel();
            mDeviceAntecedentsTimer = null;
        }
        mLoadingDialog.dismiss();
        ((ImageView) findViewById(R.id.title_onClickSetting)).setEnabled(true);
        mViewPager.setPagingEnabled(true);
        isTimedSendCMD.set(true);
    }

    // parses the device id reply and continues with the step for the current page
    private void doParseDevId(byte[] bytes) {
        String id = "";
        // Bytes 3 to 12 of the id reply are scanned; zero bytes are skipped and the others are
        // joined as decimal numbers. Bytes 0x41, 0x00, 0x42 give "65,66", which asciiToString
        // turns into "AB".
        for (int i = 3; i < 13; i++) {
            if ((bytes[i] & 0xFF) != 0) { // skip zero bytes
                id = (id.equals("")) ? String.valueOf(bytes[i] & 0xFF) : id.concat(",").concat(String.valueOf(bytes[i] & 0xFF));
            }
        }
        Log.d(logTag, "id:" + id);

        // The isEmpty check keeps asciiToString from being called with an empty string, which it
        // could not parse.
        idString = (!id.isEmpty()) ? asciiToString(id) : "";
        Log.d(logTag, "viewPager.getCurrentItem:" + mViewPager.getCurrentItem());

        // Away from the export page, the id reply moves the pager from page 0 to the dashboard and
        // ends the connect chain; on the export page it starts the block reads instead.
        if (mViewPager.getCurrentItem() != 4) { // not on the export page
            if (mViewPager.getCurrentItem() == 0) {
                mViewPager.setCurrentItem(1);
            }

            Log.i(logTag, "idString: " + idString);
            TextView textView = (TextView) findViewById(R.id.main_id);
            textView.setText(idString);
            // On the equipment page the id reply starts the equipment history read rather than
            // polling; polling resumes at the end of that chain.
            if (mViewPager.getCurrentItem() == 2) {
                readDeviceAntecedents();
            } else { // auto refresh periodically
                isTimedSendCMD.set(true);
            }
        } else {
            final String cmdHexString = "0a03FDE80000";
            Log.i(logTag, "send export cmd idString: " + idString);
            runOnUiThread(() -> {
                // The Excel file is opened on the UI thread, named with the id just parsed, before
                // the start command that leads to the first block request is sent.
                ExcelBatchUtils.getExcelUtils().openFile(idString);
            });
            Log.i(logTag, "send export cmd " + cmdHexString);
            mPresenter.sendMsg(cmdHexString.concat(CRCUtils.genCrc(cmdHexString)));
        }
    }

    /**
     * Sends the fixed prefix followed by the current local time, each field as two lowercase hex
     * digits from transform; minute 45 becomes "2d". The year keeps only the digits after its
     * first two, so a year ending in 30 is sent as "1e".
     */
    private void doHandShake() {
        String cmdHexString = "0a100044000306";
        Calendar calendar = Calendar.getInstance();

        int second = calendar.get(Calendar.SECOND);
        String temp1 = transform(second);
        Log.i(logTag, "temp1: " + temp1);

        int minute = calendar.get(Calendar.MINUTE);
        String temp2 = transform(minute);
        Log.i(logTag, "temp2: " + temp2);

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        String temp3 = transform(hour);
        Log.i(logTag, "temp3: " + temp3);

        int day = calendar.get(Calendar.DAY_OF_MONTH);
        String temp4 = transform(day);
        Log.i(logTag, "temp4: " + temp4);

        // Calendar.MONTH counts from 0, so 1 is added before encoding.
        int month = calendar.get(Calendar.MONTH) + 1;
        String temp5 = transform(month);
        Log.i(logTag, "temp5: " + temp5);

        int year = calendar.get(Calendar.YEAR);
        int year1 = Integer.parseInt(String.valueOf(year).substring(2));
        String temp6 = transform(year1);
        Log.i(logTag, "temp6: " + temp6);

        Log.i(logTag, year + "\u5e74:" + month + "\u6708:" + day + "\u65e5:" + hour + "\u65f6:" + minute + "\u5206:" + second + "\u79d2:");
        // order: minute, second, day, hour, year, month
        String sum = cmdHexString + temp2 + temp1 + temp4 + temp3 + temp6 + temp5;
        Log.i(logTag, "sum: " + sum);

        // stop the periodic command while handshaking
        if (isTimedSendCMD.get()) {
            Log.i(logTag, "\u8ba1\u65f6\u5668\u4e3atrue,OOOOOOOOOOOOOOOOOOOOOOOOO\u65ad\u5f00\u5b9a\u65f6\u5668: ");
            isTimedSendCMD.set(false);
        }

        // Every handshake returns the pager to the first page, so a reconnect always starts from
        // there.
        portalHandler.sendEmptyMessage(0);
        String handshakeStr = sum.concat(CRCUtils.genCrc(sum));
        Slog.save(logTag, "[handshake =>] " + handshakeStr.toLowerCase());
        mPresenter.sendMsg(handshakeStr);
    }

    /**
     * The seventh byte is the data length; 0xf0 = 240 = 12 records of 20 bytes marks a full block.
     * Any other length gives length / 20 records, so 0x78 = 120 gives 6 and 0 gives none, which
     * ends an export.
     */
    private void doParseHistoryData(byte[] bytes, String message) {
        frequency = 0;
        if (((bytes[6] & 0xFF)) == 0xf0) { // full block of 12 records
            Log.v(logTag, "Total count is 12");
            for (int i = 0; i < 12; i++) {
                mList.add(parseMetaData(i, bytes, message));
            }
            if (pageNumber == 3) {
                isTimedSendCMD.set(true);
                // initRecyclerView sets up the list only on its first call, after which the
                // adapter is set again and the list scrolls three rows above the last recorded
                // first visible row.
                initRecyclerView();
                if (mHistoryRecordsTimer != null) {
                    mHistoryRecordsTimer.cancel();
                    mHistoryRecordsTimer = null;
                }
                if (mReadingHistoryTimer != null) {
                    mReadingHistoryTimer.cancel();
                    mReadingHistoryTimer = null;
                }

                Log.i(logTag, "mList: " + mList);
                mRecyclerView.setAdapter(mAdapter);
                mRecyclerView.scrollToPosition(curPosition - 3);
                Log.v(logTag, "\u5f53\u524d\u4f4d\u7f6e1###########: " + curPosition);
            }
            if (pageNumber == 4 && !bInitDbOk) {
                Slog.save(logTag, "abnormal full pageNumber: " + pageNumber + ", bInitDbOk: " + bInitDbOk);
            }
            if (pageNumber == 4 && bInitDbOk) {
                // A full block on the export page cancels the paging and watchdog timers, writes
                // the block, which clears mList, and requests the next block while the export is
                // still running.
                count++;
                isTimedSendCMD.set(false);
                if (count != 0) {
                    if (mExportTimer != null) {
                        mExportTimer.cancel();
                        mExportTimer = null;
                    }

                    Log.i(logTag, "full Kick out meanless dog!!!");
                    if (mExportWatchdogTimer != null) {
                        mExportWatchdogTimer.cancel();
                        mExportWatchdogTimer = null;
                    }
                    write(mList);

                    if (mReadingStart == 1) {
                        ((TextView) findViewById(R.id.content1)).setText("\u6b63\u5728\u5bfc\u51fa\u6570\u636e...");
                        ((TextView) findViewById(R.id.content2)).setText(this.getString(R.string.file_to_this));

                        Message messageHandler = mExportStartHandler.obtainMessage();
                        Bundle bundle = new Bundle();
                        bundle.putString("text", "\u505c\u6b62\u5bfc\u51fa");
                        bundle.putString("color", "#ff0000");
                        bundle.putBoolean("enabled", true);
                        messageHandler.what = 1;
                        messageHandler.setData(bundle);
                        mExportStartHandler.sendMessage(messageHandler);

                        mViewPager.setPagingEnabled(false);
                        readHistoryRecord();
                    } else {
                        isTimedSendCMD.set(true);
                    }
                }
            }
        } else {
            for (int i = 0; i < (bytes[6] & 0xFF) / 20; i++) {
                mList.add(parseMetaData(i, bytes, message));
            }
            if (pageNumber == 3) {
                initRecyclerView();
                isTimedSendCMD.set(true);
                if (mHistoryRecordsTimer != null) {
                    mHistoryRecordsTimer.cancel();
                    mHistoryRecordsTimer = null;
                }
                if (mReadingHistoryTimer != null) {
                    mReadingHistoryTimer.cancel();
                    mReadingHistoryTimer = null;
                }
                mLoadingDialog.dismiss();
                mReadingHistoryDialog.dismiss();
                Log.i(logTag, "mList 2: " + mList + ", curPosition: " + curPosition);
                Slog.save(logTag, "[history record size] " + mList.size());
                // An empty result unlocks paging here, since no row is bound to do it.
                if(mList.size()==0){
                    mViewPager.setPagingEnabled(true);
                }
                mRecyclerView.setAdapter(mAdapter);
                if (curPosition == 4) {
                    mRecyclerView.scrollToPosition(0);
                } else {
                    mRecyclerView.scrollToPosition(curPosition - 3);
                }
            }

            if (pageNumber == 4 && !bInitDbOk) {
                Slog.save(logTag, "abnormal not full pageNumber: " + pageNumber + ", bInitDbOk: " + bInitDbOk);
            }
            // A partial block is treated as the last one on the export page. An empty block fills
            // the progress bar to mHistoryCount; the block is written and the export is finished.
            if (pageNumber == 4 && bInitDbOk) {
                isTimedSendCMD.set(false);
                Log.i(logTag, "not full Kick out meanless dog!!!");
                if (mExportWatchdogTimer != null) {
                    mExportWatchdogTimer.cancel();
                    mExportWatchdogTimer = null;
                }
                if (mExportTimer != null) {
                    mExportTimer.cancel();
                    mExportTimer = null;
                }
                if ((bytes[6] & 0xFF) == 0) {
                    Log.i(logTag, "\u4e3a0: ");
                    CustomProgressBar pb = (CustomProgressBar) findViewById(R.id.progress_bar_healthy);
                    pb.setProgress(mHistoryCount);
                }
                count++;
                if (count != 0) {
                    this.write(mList);
                    exportFinishStatus();
                }
            }
        }
    }

    /**
     * Branch order matters because several branches check only header bytes and not the length.
     * Each handled reply returns true; false means the bInitOk gate, a rejected live frame or an
     * exception.
     */
    private boolean doReceiveMessage(String messageOfReceived) {
        try {
            if (!bInitOk) {
                Log.w(logTag, "Not init ok");
                return false;
            }

            // any reply resets the offline watchdog counter
            iCommandCounter.set(0);
            Log.i(logTag, "doReceiveMessage: "+messageOfReceived);
            homeStopSlide = true;
            initDashBoard();
            byte[] bytes = ByteUtils.hexStrToBytes(messageOfReceived);
            Log.d(logTag, "bytes.length: " + bytes.length);
            // Live data is 33 bytes, that is 3 header bytes plus the 0x1E = 30 data bytes
            // announced in the third byte. Only the dashboard page, page 1, is redrawn, but paging
            // unlocks on any page.
            if (bytes.length == 33 && (bytes[0] & 0xFF) == 0x0a && (bytes[1] & 0xFF) == 0x03 && (bytes[2] & 0xFF) == 0x1e) { // live sensor data
                mViewPager.setPagingEnabled(true);
                if (bytes.length - 3 != bytes[2]) {
                    Log.w(logTag, "wrong message, cannot be parsed!");
                    return false;
                }
                if (pageNumber == 1) {
                    doRefreshDashBoardPage(bytes);
                }
                return true;
            } else if (bytes.length == 133 && (bytes[1] & 0xFF) == 0x03) {
                doReadAntecedents(bytes, messageOfReceived);
                return true;
            } else if (bytes.length == 255 && (bytes[1] & 0xFF) == 0x03 && (bytes[2] & 0xFF) == 0xfc) { // first six circulation streams
                doParseFrontSixStreams(messageOfReceived);
                return true;
            } else if ((bytes[1] & 0xFF) == 0x03 && (bytes[2] & 0xFF) == 0xa8) { // last four circulation streams
                doParseRearFourStreams(messageOfReceived);
                return true;
            } else if (bytes.length == 6 && (bytes[1] & 0xFF) == 0x10 && (bytes[2] & 0xFF) == 0x01) {

                Log.i(logTag, "\u5df2\u6210\u529f\u5199\u5165\u5bc4\u5b58\u5668: ");
                return true;
            } else if (bytes.length == 6 && (bytes[1] & 0xFF) == 0x10 && (bytes[2] & 0xFF) == 0x00 && (bytes[3] & 0xFF) == 0x44) {
                Log.i(logTag, "handshake successfully");
                Slog.save(logTag, "[handshake <=] " + messageOfReceived.toLowerCase());
                if (mOnlineProbeTimer != null) {
                    mOnlineProbeTimer.cancel();
                    mOnlineProbeTimer = null;
                }
                doReadThresh();
                return true;
            } else if (bytes.length == 13 && (bytes[0] & 0xFF) == 0x0a && (bytes[1] & 0xFF) == 0x03 && (bytes[2] & 0xFF) == 0x0a) {
                if (bIdTimeOut) {
                    bIdTimeOut = false;
                    Slog.save(logTag, "[doReadDevId <=] this message comes after thresh reading timeout, must discard it: " + messageOfReceived.toLowerCase());
                } else {
                    if (mReadDevIdTimer != null) {
                        mReadDevIdTimer.cancel();
                        mReadDevIdTimer = null;
                    }

                    Slog.save(logTag, "[doReadDevId <=] " + messageOfReceived.toLowerCase());
                    doParseDevId(bytes);
                }
                return true;
            } else if ((bytes[0] & 0xFF) == 0xaa) {
                doHandShake();
                return true;
            } else if ((bytes[0] & 0xFF) == 0x0a && (bytes[1] & 0xFF) == 0x03 && (bytes[2] & 0xFF) == 0xfd && (bytes[3] & 0xFF) == 0xe8 && (bytes[5] & 0xFF) == 0xc) {
                doParseHistoryData(bytes, messageOfReceived);
                return true;
            } else if (bytes.length == 7 && (bytes[0] & 0xFF) == 0x0a && (bytes[1] & 0xFF) == 0x03 && (bytes[2] & 0xFF) == 0xfd && (bytes[3] & 0xFF) == 0xe8) {
                Log.i(logTag, "reading history!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!: ");
                readHistoryRecord();
                return true;
            } else if (bytes.length == 5 && (bytes[0] & 0xFF) == 0x0a && (bytes[1] & 0xFF) == 0x03 && (bytes[2] & 0xFF) == 0x02) { //history count
                if(mReadingStart == 0)
                {
                    Slog.save(logTag, "[exportPre <=] pre export has been timeout, discard: " + messageOfReceived.toLowerCase());
                    return true;
                }

                mHistoryCount = (bytes[3] & 0xFF) << 8 | (bytes[4] & 0xFF);
                Log.i(logTag, "historyCount: " + mHistoryCount);
                Slog.save(logTag, "[exportPre <=]" + messageOfReceived.toLowerCase());
                if (mExportPreTimer != null) {
                    mExportPreTimer.cancel();
                    mExportPreTimer = null;
                }
                doReadDevId();
                return true;
            } else if (bytes.length == 5 && (bytes[0] & 0xFF) == 0xfa && (bytes[1] & 0xFF) == 0x03 && (bytes[2] & 0xFF) == 0x02) { // humidity threshold
                if (bThreshTimeOut) {
                    Slog.save(logTag, "[doReadThresh <=] this message comes after thresh reading timeout, must discard it: " + messageOfReceived.toLowerCase());
                    bThreshTimeOut = false;
                } else {
                    if (mReadThreshTimer != null) {
                        mReadThreshTimer.cancel();
                        mReadThreshTimer = null;
                    }

                    // The threshold is bytes 3 and 4, high byte first; it decides the normal or
                    // red display of humidity on the dashboard and in the history list.
                    humidityMax = (bytes[3] & 0xFF) << 8 | (bytes[4] & 0xFF);
                    Log.i(logTag, "thresh reading feedback humidity thresh: " + humidityMax);
                    Slog.save(logTag, "[readThresh <=] " + messageOfReceived.toLowerCase() + ", humidity thresh: " + humidityMax);
                    doReadDevId();
                }

                return true;
            } else if (bytes.length == 7 && (bytes[0] & 0xFF) == 0x0a && (bytes[1] & 0xFF) == 0x03 && (bytes[2] & 0xFF) == 0x04) {
                Log.i(logTag, "probe feedback");
                Slog.save(logTag, "[probe <=] " + messageOfReceived.toLowerCase());
                if (mOnlineProbeTimer != null) {
                    mOnlineProbeTimer.cancel();
                    mOnlineProbeTimer = null;
                }
                doHandShake();
                return true;
            } else if (bytes.length == 6 && (bytes[0] & 0xFF) == 0xFA && (bytes[1] & 0xFF) == 0x10 && (bytes[2] & 0xFF) == 0x00 && (bytes[3] & 0xFF) == 0x1b) {

                ToastUtils.showLong("\u8bbe\u7f6e\u6210\u529f");
                mReadingHistoryDialog.dismiss();
                if (mGatherIntervalConfigTimer != null) {
                    mGatherIntervalConfigTimer.cancel();
                    mGatherIntervalConfigTimer = null;
                }
                isTimedSendCMD.set(true);
                return true;
            } else if ((bytes[1] & 0xFF) == 0x90) {
                doException(bytes);
                return true;
            } else {
                doError(bytes);
                return true;
            }
        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
        }
        return false;
    }


    private void doException(byte[] bytes) {
        // Only frames whose third byte is 0x00 are logged.
        if ((bytes[2] & 0xFF) == 0x00) {
            Log.v(logTag, Arrays.toString(bytes));
        }
    }

    private void doError(byte[] bytes) {
        // Only frames whose second byte is 0x83 are logged.
        if ((bytes[1] & 0xFF) == 0x83) {
            Log.i(logTag, "ERROR: " + Arrays.toString(bytes));
        }
    }

    /**
     * Runs when the last block arrives or the user stops the export. It has the media scanner
     * index the file at ExcelUtils.path, closes the Excel file, greys out and disables the button
     * with the finished text, then resets the export state, unlocks paging and resumes polling.
     */
    private void exportFinishStatus() {
        Log.i(logTag, "exportFinishStatus ");
        File file = new File(ExcelUtils.path);
        MediaScanner mediaScanner = new MediaScanner(this);
        mediaScanner.scanFile(file, null);
        ExcelBatchUtils.getExcelUtils().closeFile();

        Message message = mExportStartHandler.obtainMessage();
        Bundle bundle = new Bundle();
        bundle.putString("text", "\u5bfc\u51fa\u5b8c\u6210");
        bundle.putString("color", "#cccccc");
        bundle.putBoolean("enabled", false);
        message.what = 1;
        message.setData(bundle);
        mExportStartHandler.sendMessage(message);

        // Without a file path the status line is blanked and the settings button is left as it
        // was.
        if (ExcelUtils.filePathName == null) {
            ((TextView) findViewById(R.id.content1)).setText(" ");
        } else {
            ((TextView) findViewById(R.id.content1)).setText("\u6570\u636e\u5df2\u5b8c\u6210\u5bfc\u51fa, \u53ef\u4ee5\u70b9\u51fb\u5de6\u4e0a\u89d2\u6309\u94ae\u8fdb\u5165\u68c0\u7d22\u754c\u9762\uff01");
            ((TextView) findViewById(R.id.content2)).setText("\u6587\u4ef6\u4fdd\u5b58\u4e3a\u3010" + ExcelUtils.filePathName + "\u3011");

            ImageView fourth_setting = (ImageView) findViewById(R.id.title_onClickSetting4);
            if (fourth_setting == null) {
                Log.i(logTag, "title_onClickSetting4 null");
            } else {
                Log.i(logTag, "title_onClickSetting4 not null");
                fourth_setting.setImageResource(R.mipmap.ic_settings2);
                fourth_setting.setEnabled(true);
            }
        }
        mReadingStart = 0;
        mViewPager.setPagingEnabled(true);
        isTimedSendCMD.set(true);
    }

    /**
     * Sent messages are only logged; the result is always true.
     */
    private boolean doSendMessage(String msg) {
        Log.v(logTag, "Activity send message: " + msg);
        return true;
    }

    private String getDeviceIdSelected() {
        return "";
    }

    /**
     * Returns null when the string is empty or holds only '0' characters. Otherwise the rest of
     * the string, from its first non-'0' character, is decoded as hex bytes into text.
     */
    public String removeBeforeZero(String temp) {
        for (int i = 0; i < temp.length(); i++) {
            if (!String.valueOf(temp.charAt(i)).equals("0")) {
                return new String(ByteUtils.hexStrToBytes(temp.substring(i)));
            }
        }
        return null;
    }

    /**
     * The string is parsed as a decimal number of seconds and multiplied by 1000; SimpleDateFormat
     * then formats it in the device's default time zone. Non-digit characters make parseLong
     * throw.
     */
    public String TimeStamp2Date(String timestampString, String formats) {
        Long timestamp = Long.parseLong(timestampString) * 1000;
        return new SimpleDateFormat(formats, Locale.CHINA).format(new Date(timestamp));
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh restarts history from block 0. mList is cleared, curPosition reset and
        // index set to -1, so readHistoryRecord asks for block 0 after the start reply. The
        // spinner stops after a second, so that the list can be pulled again.
        Log.v(logTag, "\u5237\u65b0\u6210\u529f  \u6267\u884c\u5230onRefresh: ");

        mHandler.postDelayed(() -> {
            ((SwipeRefreshLayout) findViewById(R.id.history_refresh)).setRefreshing(false);
        }, 1000);
        if (mList != null) {
            mList.clear();
        }
        curPosition = 0;
        index = -1;
        String cmdHexString = "0a03FDE80000";
        mPresenter.sendMsg(cmdHexString.concat(CRCUtils.genCrc(cmdHexString)));
    }

    private void initRecyclerView() {
        // Builds the list only once. A GridLayoutManager with one column is a LinearLayoutManager
        // subclass, so the instanceof checks in the scroll listener pass.
        if (mRecyclerView == null) {
            mRecyclerView = (RecyclerView) findViewById(R.id.card_list);
            mRecyclerView.setHasFixedSize(true);
            mLayoutManager = new GridLayoutManager(this, 1);
            mRecyclerView.setLayoutManager(mLayoutManager);
            mRecyclerView.setAdapter(mAdapter);
            mRecyclerView.setItemAnimator(new DefaultItemAnimator());
            Log.v(logTag, "Current position of recyclerView: " + lastVisibleItem);
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

                    // Current position of recyclerview
                    if (newState == recyclerView.SCROLL_STATE_IDLE) {
                        if (layoutManager instanceof LinearLayoutManager) {
                            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                            curPosition = linearLayoutManager.findFirstVisibleItemPosition();
                            lastVisibleItem = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                            Log.v(logTag, "??????????????????+1?????????####: " + lastVisibleItem);
                            Log.v(logTag, "??????curPosition: " + curPosition);
                        }
                    } else if (newState == recyclerView.SCROLL_STATE_DRAGGING) {
                        if (layoutManager instanceof LinearLayoutManager) {
                            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;
                            lastVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                        }
                    }
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                }
            });
            mRecyclerView.addOnScrollListener(new HistoryScrollListener(this));
            ((SwipeRefreshLayout) findViewById(R.id.history_refresh)).setOnRefreshListener(this);
        }
    }

    // hex string of the value, padded to at least two digits
    private static String transform(int value) {
        // Examples: 5 gives "05", 255 gives "ff" and 256 gives "100". readHistoryRecord watches
        // for the three-digit "100" to wrap its block index.
        String hex = Integer.toHexString(value);
        if (hex.length() < 2) {
            hex = "0" + hex;
        }
        return hex;
    }


    /**
     * Turns a hex string into decimal text padded to two digits: "05" gives "05", "0C" gives "12"
     * and "7F" gives "127". A non-hex character makes parseInt throw.
     */
    public String hexToDecimal(String hex) {
        String dec;
        dec = String.valueOf(Integer.parseInt(hex, 16));
        if (dec.length() == 1) {
            dec = "0" + dec;
        }
        return dec;
    }


    /**
     * Appends the block to the Excel sheet and the database and adds its size to
     * PersistHelper.mCount. The progress maximum is mHistoryCount, or 1 when the count is 0. With
     * mHistoryCount 30, blocks of 12, 12 and 6 bring ExcelUtils.rows to 30, and the file is
     * closed.
     */
    public void write(List<SensorMetaData> sensorMetaDataList) {
        ExcelBatchUtils.getExcelUtils().batchWrite(sensorMetaDataList);
        ExcelBatchUtils.getExcelUtils().batchDbWrite(idString, sensorMetaDataList);
        PersistHelper.mCount += sensorMetaDataList.size();

        CustomProgressBar pb = (CustomProgressBar) findViewById(R.id.progress_bar_healthy);
        pb.setMax(mHistoryCount > 0 ? mHistoryCount : 1);
        Log.d(logTag, "\u5199\u8fdb\u5ea6:" + sensorMetaDataList.size() + ", mHistoryCount: " + mHistoryCount);

        // An empty block fills the bar to mHistoryCount and closes the file directly.
        if (sensorMetaDataList.size() == 0) {
            Log.d(logTag, "\u6761\u6570\u4e3a0  \u5199\u6ee1\u8fdb\u5ea6:");
            pb.setProgress(mHistoryCount);
            ExcelBatchUtils.getExcelUtils().closeFile();
        } else {
            Log.d(logTag, "\u6761\u6570\u4e0d\u4e3a0:");
            pb.setProgress(ExcelUtils.rows);
        }

        pb.setState(STATE_PAUSE);
        if (ExcelUtils.rows >= mHistoryCount) {
            ExcelBatchUtils.getExcelUtils().closeFile();
        }
        // Clearing mList here keeps each written block separate; without it, the next block would
        // be appended after rows already written.
        mList.clear();
    }

    /**
     * Displays the records list it was given, which is mList itself, so it always reflects that
     * list's current contents.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.RecordViewHolder> {
        public List<SensorMetaData> records;

        public MyAdapter(List<SensorMetaData> records) {
            this.records = records;
        }

        @NonNull
        @Override
        public RecordViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            View itemView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.history_item, viewGroup, false);
            return new RecordViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecordViewHolder viewHolder, final int i) {
            SensorMetaData record = records.get(i);
            viewHolder.X.setText(String.valueOf(record.getAccX()));
            viewHolder.Y.setText(String.valueOf(record.getAccY()));
            viewHolder.Z.setText(String.valueOf(record.getAccZ()));
            viewHolder.temperature.setText(String.format(Locale.CHINA, "%.2f", record.getTemperature()));
            viewHolder.humidity.setText(String.valueOf(record.getHumidity()));
            // Humidity and the converted humidity turn red when they reach humidityMax and stay
            // black below it.
            viewHolder.humidity.setTextColor(record.getHumidity() < humidityMax ? Color.BLACK : Color.RED);
            viewHolder.innerPressure.setText(String.valueOf(record.getInnerPress()));
            viewHolder.outerPressure.setText(String.valueOf(record.getOuterPress()));
            viewHolder.differentialPressure.setText(String.valueOf(record.getDiffPress()));
            viewHolder.degree20Humidity.setText(String.valueOf(record.getDegree20Humidity()));
            viewHolder.degree20Humidity.setTextColor(record.getDegree20Humidity() < humidityMax ? Color.BLACK : Color.RED);
            viewHolder.degree20Pressure.setText(String.valueOf(record.getDegree20Pressure()));
            viewHolder.date.setText(record.getDate());

            mLoadingDialog.dismiss();
            mReadingHistoryDialog.dismiss();
            Log.i(logTag, "history viewHolder inflate");
            mViewPager.setPagingEnabled(true);
        }

        @Override
        public int getItemCount() {
            return this.records.size();
        }


        @Override
        public int getItemViewType(int position) {
            if (position != getItemCount() - 1) {
                return 0;
            } else {
                return 1;
            }
        }

        public boolean isFadeTips() {
            return true;
        }

        /**
         * Holds the eleven TextViews of one history_item row, looked up once when the holder is
         * created.
         */
        class RecordViewHolder extends RecyclerView.ViewHolder {
            protected TextView X;
            protected TextView Y;
            protected TextView Z;
            protected TextView temperature;
            protected TextView humidity;
            protected TextView innerPressure;
            protected TextView outerPressure;
            protected TextView differentialPressure;
            protected TextView degree20Humidity;
            protected TextView degree20Pressure;
            protected TextView date;

            public RecordViewHolder(@NonNull View itemView) {
                super(itemView);

                X = (TextView) itemView.findViewById(R.id.x_axis1);
                Y = (TextView) itemView.findViewById(R.id.y_axis1);
                Z = (TextView) itemView.findViewById(R.id.z_axis1);
                temperature = (TextView) itemView.findViewById(R.id.temperature1);
                humidity = (TextView) itemView.findViewById(R.id.humidity1);
                innerPressure = (TextView) itemView.findViewById(R.id.internal_pressure1);
                outerPressure = (TextView) itemView.findViewById(R.id.external_pressure1);
                differentialPressure = (TextView) itemView.findViewById(R.id.differential_pressure1);
                degree20Humidity = (TextView) itemView.findViewById(R.id.humiditys1);
                degree20Pressure = (TextView) itemView.findViewById(R.id.internal_pressures1);
                date = (TextView) itemView.findViewById(R.id.date);
            }
        }

    }

    /**
     * Splits on commas and turns each decimal number into one character: "65,66" gives "AB". An
     * empty string fails at parseInt, which is why doParseDevId checks for an empty id first.
     */
    public static String asciiToString(String value) {
        StringBuilder sbu = new StringBuilder();
        String[] chars = value.split(",");
        for (String aChar : chars) {
            sbu.append((char) Integer.parseInt(aChar));
        }
        return sbu.toString();
    }

    /**
     * Blocks the calling thread, the UI thread in onCreate and in the time-change restart. An
     * interruption is logged and the sleep simply ends early.
     */
    private void delay(long timeMs) {
        try {
            Thread.sleep(timeMs);
        } catch (InterruptedException e) {
            Log.e(logTag, "delay exception: " + e.getMessage());
        }
    }
}
