/*
 * Shows the stored test records of one sensor whose end time falls inside a chosen date range,
 * eight at a time in a load-more list, and lets the user multi-select and delete them. onCreate
 * loads the Sensor named by the sensor_id extra. initData then restores the saved range, and
 * asyncRecordLoading runs queryRecords and findPageRecords on a worker thread before
 * updateListView hands the page to MyAdapter on the UI thread. Paging state lives in mStartId, an
 * id cursor that a fresh load resets and each append continues from. Delete mode is spread over
 * the activity flag mDelStatus, the adapter's delStatus and each record's tagBackup selection
 * mark.
 */
package com.fensatra.detector.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fensatra.detector.R;
import com.fensatra.detector.bean.Sensor;
import com.fensatra.detector.bean.ThresholdBean;
import com.fensatra.detector.db.PersistHelper;
import com.fensatra.detector.db.TestRecord;
import com.fensatra.detector.utils.DateUtils;
import com.fensatra.detector.utils.SPUtils;
import com.fensatra.detector.utils.SpUtil;
import com.fensatra.detector.utils.ToastHelper;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.kymjs.kjframe.KJDB;

/**
 * Holds the date range, the id cursor and the adapter; the range fields are epoch milliseconds,
 * and a load only starts when mStartTime is below mEndTime.
 */
public class HistoryDetailActivity extends BaseActivity {
    private final String TAG = "HANDSET-LORA";
    /**
     * Records per page; a page that comes back this full is what keeps the load-more footer shown.
     */
    private static final int PAGE_SIZE = 8;
    private static final int ZERO = 0;
    private static final int REQUEST_START_TIME = 100;
    private static final int REQUEST_END_TIME = 101;
    /**
     * SPUtils keys under which the picked start and end times persist, so the next opening
     * restores the last range.
     */
    private static final String SEARCH_HISTORY_START_TIME = "search_history_start_time";
    private static final String SEARCH_HISTORY_END_TIME = "search_history_end_time";

    private LinearLayout mDeleteContent;
    private AutoLoadMoreListView mRecyclerView;
    private TextView etCurPage;
    private TextView tvStartTime;
    private TextView tvEndTime;
    /**
     * Id cursor for paging: queryRecords resets it to one past PersistHelper.getBottomId() for a
     * fresh load, and findPageRecords moves it upward as it scans.
     */
    private long mStartId = PersistHelper.getBottomId();
    private MyAdapter myAdapter;

    /**
     * Gates the load-more listener; every fresh load resets it to false.
     */
    boolean mLoadAll = false;
    long mStartTime = 0;
    long mEndTime = 0;
    private Sensor mSensor;
    /**
     * True while the delete bar is visible; the long-click handler checks it so a second long
     * press doesn't re-enter delete mode.
     */
    private boolean mDelStatus = false;
    /**
     * Zero-based page index, shown one-based in etCurPage.
     */
    private int curPageIdx = 0;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setWindowBrightness(1);
        setWindowBackLightFlag(true);
        setContentView(R.layout.activity_history_detail);
        // A missing extra gives id 0; if no Sensor is found the activity closes before initView,
        // which reads mSensor.
        int sensorId = getIntent().getIntExtra("sensor_id",0);
        mSensor = KJDB.getDefaultInstance().findById(sensorId, Sensor.class);

        if (mSensor == null) {
            finish();
            return;
        }
        initView();
        initData();
    }

    void initView(){
        tvStartTime  = findViewById(R.id.tv_his_detail_start_time);
        tvStartTime.setOnClickListener(v -> pickData(REQUEST_START_TIME));
        tvStartTime.setEnabled(true);

        tvEndTime = findViewById(R.id.tv_his_detail_end_time);
        tvEndTime.setOnClickListener(v -> pickData(REQUEST_END_TIME));
        etCurPage = findViewById(R.id.et_curr_page);
        TextView titleText = findViewById(R.id.title_text);
        ImageView backIv = findViewById(R.id.title_back);
        titleText.setText(String.valueOf(mSensor.sensor_id));
        backIv.setVisibility(View.VISIBLE);
        backIv.setOnClickListener(v -> finish());
        mRecyclerView = findViewById(R.id.recycle_view);
        // Appending continues from mStartId rather than restarting, and an empty or reversed range
        // never queries.
        mRecyclerView.setLoadMoreListener(listView -> {
            if (!mLoadAll && mStartTime < mEndTime) {
                asyncRecordLoading(true);
            }
        });

        // These buttons act on myAdapter, which updateListView creates only after the first load
        // finishes.
        findViewById(R.id.btn_select_all).setOnClickListener(v -> {
            myAdapter.selAll();
        });
        // Leaves delete mode in the activity; delSelected clears the adapter's own flag and
        // removes the tagged rows from both the database and the list.
        findViewById(R.id.btn_delete).setOnClickListener(v -> {
            mDelStatus = false;
            mDeleteContent.setVisibility(View.GONE);
            myAdapter.delSelected();
        });

        // Cancel clears every selection mark, so a later delete mode starts with nothing ticked.
        findViewById(R.id.btn_cancel).setOnClickListener(v -> {
            mDeleteContent.setVisibility(View.GONE);
            myAdapter.setDeleteStatus(false);
            myAdapter.deSelAll();
            mDelStatus = false;
        });

        // Looked up after the listeners above are set; that works because they only read it when
        // clicked.
        mDeleteContent = findViewById(R.id.ll_delete_content);
        mDeleteContent.setVisibility(View.GONE);

    }

    void initData(){
        // Default range: midnight today minus 365 days up to 23:59:59 today, used only when no
        // saved value exists.
        Calendar cal = Calendar.getInstance();
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 0, 0, 0);
        // The trailing L makes the product long: 365*24*60*60*1000 is 31,536,000,000, more than an
        // int can hold.
        mStartTime = SPUtils.getInstance(this).get(SEARCH_HISTORY_START_TIME, cal.getTimeInMillis() - 365 * 24 * 60 * 60 * 1000L);
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 23, 59, 59);
        mEndTime = SPUtils.getInstance(this).get(SEARCH_HISTORY_END_TIME, cal.getTimeInMillis());

        mLoadAll = false;
        Log.i(TAG, "init mStartTime: " + mStartTime + ", mEndTime: " + mEndTime);
        // A saved start that is not before the saved end shows an empty screen with no query.
        if (mStartTime < mEndTime) {
            asyncRecordLoading(false);
        }
    }

    /**
     * Opens a date picker preset to the current start or end, chosen by requestType, and reloads
     * from the first page after a choice.
     */
    private void pickData(int requestType) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(requestType == REQUEST_START_TIME ? mStartTime : mEndTime);
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, (view, year, month, dayOfMonth) -> {
            Calendar c = Calendar.getInstance();
            long time = c.getTimeInMillis();
            // The end snaps to 23:59:59 of the picked day and the start to 00:00:00, so picking
            // the same day for both covers that whole day.
            if (requestType == REQUEST_END_TIME) {
                c.set(year, month, dayOfMonth, 23, 59, 59);
                if (time == 0) {
                    Toast.makeText(this, "请选择结束时间", Toast.LENGTH_SHORT).show();
                } else {
                    this.mEndTime = c.getTimeInMillis();
                    SPUtils.getInstance(this).put(SEARCH_HISTORY_END_TIME, mEndTime);
                }
                // Each pick restarts paging with append false; if the new end is not after the
                // start, no reload runs and the old list stays on screen.
                mLoadAll = false;
                if (mStartTime < mEndTime) {
                    Log.i(TAG, "picker mStartTime: " + mStartTime + ", mEndTime: " + mEndTime);
                    asyncRecordLoading(false);
                }
            } else if (requestType == REQUEST_START_TIME) {
                c.set(year, month, dayOfMonth, 0, 0, 0);
                if (time == 0) {
                    Toast.makeText(this, "请选择开始时间", Toast.LENGTH_SHORT).show();
                } else {
                    this.mStartTime = c.getTimeInMillis();
                    SPUtils.getInstance(this).put(SEARCH_HISTORY_START_TIME, mStartTime);
                }
                mLoadAll = false;
                if (mStartTime < mEndTime) {
                    asyncRecordLoading(false);
                }
            }
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    /**
     * Created while the activity is constructed on the main thread, so it posts to the main
     * looper; asyncRecordLoading uses it to delay starting the worker.
     */
    private Handler mHandler = new Handler();

    /**
     * Only logs a successful result; no state changes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            Log.d(TAG, "result ok");
        }
    }

    /**
     * 通过开始时间，结束时间，序列号，获取记录id
     */
    public long findStartId(long startTimer, long endTimer) {
        // Queries every record of this sensor whose end_time lies in the range, newest end time
        // first, then returns the highest id among them; a reversed range or an empty result gives
        // PersistHelper.getBottomId().
        long id;
        if (startTimer > endTimer) {
            return PersistHelper.getBottomId();
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(endTimer);
        List<TestRecord> allLastCmdRecord = KJDB.getDefaultInstance().findAllByWhere(TestRecord.class, " CAST(end_time AS long)<=" + endTimer + " and " + "CAST(end_time AS long)>=" + startTimer + " and " + "sensor_id='" + mSensor.sensor_id + "'", "CAST(end_time AS long) desc");

        if (allLastCmdRecord == null || allLastCmdRecord.size() == 0) {
            Log.i(TAG, "findStartId, total records.size: 0 ");
            return PersistHelper.getBottomId();
        }
        Log.i(TAG, "findStartId, total records.size: " + allLastCmdRecord.size() + ", startTimer: " + startTimer + ", endTimer: " + endTimer);
        id = allLastCmdRecord.get(0).id;
        // The highest id need not be the first row, since rows are sorted by end time, not id; end
        // times 9 and 8 with ids 40 and 52 yield 52.
        for (int i = 1; i < allLastCmdRecord.size(); i++) {
            long tmp = allLastCmdRecord.get(i).id;
            if (id < tmp) {
                id = tmp;
            }
        }
        return id;
    }

    /**
     * 根据序列号，开始时间结束时间获取记录
     */
    public TestRecord findNextItem(long startTimer, long endTimer) {
        // Walks mStartId downward one id per call: a missing id or another sensor's record
        // recurses to the next lower id, the first in-range record of this sensor is returned, and
        // an out-of-range record or reaching id 0 ends the walk with null.
        if (mStartId <= 0) {
            return null;
        }
        TestRecord record = KJDB.getDefaultInstance().findById(mStartId, TestRecord.class);
        // Decremented before returning, so the next call continues below the record just returned.
        mStartId--;
        if (record != null) {
            if (record.end_time >= startTimer && record.end_time <= endTimer) {
                if (!TextUtils.equals(record.sensor_id, mSensor.sensor_id)) {
                    return findNextItem(startTimer, endTimer);
                }
                return record;
            } else {
                return null;
            }
        } else {
            return findNextItem(startTimer, endTimer);
        }
    }

    /**
     * 获取单页数据
     */
    public List<TestRecord> findPageRecords(long startTimer, long endTimer) {
        // Builds one page scanning upward by id from mStartId. Until the first match it steps one
        // id at a time past missing ids, out-of-range records and other sensors' records; after
        // each match a query jumps straight to the next higher id of this sensor in range. The
        // loop ends at a full page or when mStartId reaches PersistHelper.mCount, leaving mStartId
        // where the next page begins.
        List<TestRecord> groupRecords = new ArrayList<>();
        // As a do-while, the record at the starting id is read once even when mStartId is already
        // at or past mCount.
        do {
            TestRecord record = KJDB.getDefaultInstance().findById(mStartId, TestRecord.class);
            if (record != null) {
                Log.i(TAG, "bottom id:" + PersistHelper.getBottomId() + ", recordId:" + record.id
                        + ", record.endTime: " + record.end_time
                        + ", startTime:" + startTimer + ", endTime:" + endTimer);
                if (record.end_time >= startTimer && record.end_time <= endTimer) {

                    // Inside a do-while, continue jumps to the loop condition, so this path still
                    // stops at mCount or a full page.
                    if (record.sensor_id == null || !record.sensor_id.equals(mSensor.sensor_id)) {
                        mStartId++;
                        continue;
                    }

                    groupRecords.add(record);

                    // With this sensor's in-range records at ids 12, 15 and 18, after adding 12
                    // this returns 15, so ids 13 and 14 are never read.
                    List<TestRecord> nextRecords = KJDB.getDefaultInstance().findAllByWhere(TestRecord.class, " CAST(id AS long)>" + record.id + " and " + "sensor_id='" + mSensor.sensor_id + "'" + " and " + "end_time<=" + endTimer + " and " + "end_time>=" + startTimer
                            , " CAST(id AS long) ASC limit 1");

                    if (nextRecords == null || nextRecords.size() == 0) {
                        Log.i(TAG, "no more record");
                        // No later match sets the cursor to mCount, which ends the loop and makes
                        // the next page start at the end.
                        mStartId = PersistHelper.mCount;
                    }else {
                        mStartId = nextRecords.get(0).id;
                        Log.i(TAG, "next record id: "+ mStartId);
                    }
                } else {
                    mStartId++;
                }
            } else {
                mStartId++;
            }
        } while (mStartId < PersistHelper.mCount && groupRecords.size() < PAGE_SIZE);

        // the loop stops before the record at mCount, so that one is checked here
        if (mStartId != 1L && mStartId == PersistHelper.mCount) {
            TestRecord lastRecord = KJDB.getDefaultInstance().findById(mStartId, TestRecord.class);
            // A missing record, one outside the range or one of another sensor leaves the page as
            // built.
            if (lastRecord == null || lastRecord.end_time < startTimer || lastRecord.end_time > endTimer) {
                return groupRecords;
            }
            if (lastRecord.sensor_id == null || !lastRecord.sensor_id.equals(mSensor.sensor_id)) {
                return groupRecords;
            }
            groupRecords.add(lastRecord);
        }
        return groupRecords;
    }

    /**
     * A fresh load rewinds the cursor to one past the bottom id; an append keeps the cursor
     * findPageRecords left last time, so the next page continues from where the last stopped.
     */
    private List<TestRecord> queryRecords(boolean append) {
        long tCurrent = System.currentTimeMillis();
        if (!append) {
            mStartId = PersistHelper.getBottomId()+1;
        }
        Log.d(TAG, "queryRecords， append: " + append + ", startId: " + mStartId + ", mCount: " + PersistHelper.mCount);

        Log.d(TAG, "after startId: " + mStartId);
        List<TestRecord> testRecords = new ArrayList<>();
        testRecords = findPageRecords( mStartTime, mEndTime);

        Log.i(TAG, "queryRecords cost: " + (System.currentTimeMillis() - tCurrent));
        return testRecords;
    }

    /**
     * Shows a loading dialog; after 100 ms the main handler starts a worker thread in its own
     * ThreadGroup with a requested stack size of 8,000,000 bytes. The worker runs queryRecords,
     * which reads and moves mStartId, then posts the result back to the UI thread, where the
     * dialog is dismissed.
     */
    private void asyncRecordLoading(boolean append) {
        AlertDialog dialog = ToastHelper.showTipDialog(this,  R.mipmap.img_loading, R.string.error_view_loading);
        Runnable mRunnable = () -> new Thread(new ThreadGroup("threadGroup"), () -> {
            // Each load runs on a new thread, so this is the first prepare for that thread and
            // does not throw.
            Looper.prepare();
            List<TestRecord> records = queryRecords( append);
            runOnUiThread(() -> {
                tvStartTime.setText(DateUtils.formatMilliesTimestamp(mStartTime, "yyyy-MM-dd"));
                 tvEndTime.setText(DateUtils.formatMilliesTimestamp(mEndTime, "yyyy-MM-dd"));
                etCurPage.setText(String.valueOf(curPageIdx + 1));

                // The footer stays only when the page came back full and the cursor is still below
                // mCount; 8 records with mStartId 40 and mCount 60 keep it, while 5 records hide
                // it.
                mRecyclerView.setShowLoadMore(records.size() == PAGE_SIZE && mStartId < PersistHelper.mCount);

                updateListView(records, append);
                mRecyclerView.loadMoreComplete();
                dialog.dismiss();
            });
            // Nothing is posted to this thread's own looper, so it ends once the query is done.
            Looper.myLooper().quitSafely();
            Looper.loop();
        }, "threadGroup", 8000000).start();
        mHandler.postDelayed(mRunnable, 100L);
    }

    /**
     * The first result creates the adapter and attaches it; later fresh loads replace its list,
     * and appends add to its end.
     */
    void updateListView(List<TestRecord> list, boolean append){
        if (myAdapter == null) {
            // A long press enters delete mode once, showing the delete bar and the adapter's
            // selection marks; while already in delete mode it does nothing. The adapter's own
            // long-click wrapper ignores this return value.
            myAdapter = new MyAdapter(this, list, v -> {
                if(mDelStatus){
                    return true;
                }
                mDelStatus = true;
                myAdapter.setDeleteStatus(true);
                mDeleteContent.setVisibility(View.VISIBLE);
                return false;
            });
            mRecyclerView.setAdapter(myAdapter);
        }else{
            if(append) {
                myAdapter.appendDataList(list);
            }else {
                myAdapter.setDataList(list);
            }
        }
    }

    /**
     * List adapter over its own list of the loaded records. It also holds delete mode and the
     * thresholds used to color readings; a record's tagBackup of 1 marks it selected for deletion.
     */
    public static class MyAdapter extends BaseAdapter {
        private Context mContext;
        private List<TestRecord> mDataList = new ArrayList<>();
        private boolean delStatus = false;
        private ThresholdBean thresholdBean;
        private View.OnLongClickListener mOnLongClickListener;

        private MyAdapter(Context context,List<TestRecord> mList, View.OnLongClickListener listener){
            // Copies the items into its own list, so later changes to the caller's list don't
            // reach the adapter.
            mDataList.addAll(mList);
            mContext = context;
            // Default bounds, used when nothing is stored under id_key.
            thresholdBean = ThresholdBean.builder()
                    .temperatureFloor("-40").temperatureCeiling("65")
                    .humidityFloor("0").humidityCeiling("100")
                    .innerPressureFloor("80").innerPressureCeiling("150")
                    .outerPressureFloor("80").outerPressureCeiling("150")
                    .diffPressureFloor("-20").diffPressureCeiling("30")
                    .build();
            // A non-empty JSON string under id_key replaces the whole default bean; malformed JSON
            // makes Gson throw from this constructor.
            String  json = (String) SpUtil.get(context, "id_key", "");
            if (!TextUtils.isEmpty(json)) {
                thresholdBean = new Gson().fromJson(json, ThresholdBean.class);
            }
            mOnLongClickListener = listener;
        }

        private void setDataList(List<TestRecord> mList){
            if(mDataList == null) {
                mDataList = new ArrayList<>();
            }
            mDataList.clear();
            mDataList.addAll(mList);
            notifyDataSetChanged();
        }

        /**
         * Walks backwards so removing index i leaves the indexes still to visit unchanged; with
         * items 0, 1 and 2 all tagged, removing 2 first keeps 1 and 0 in place. Each tagged record
         * is deleted from the database by id before leaving the list, and delete mode ends.
         */
        private void delSelected(){
            for(int i = mDataList.size() -1; i >= 0; i--){
                TestRecord item = mDataList.get(i);
                if(item.tagBackup == 1){
                    KJDB.getDefaultInstance().deleteById(TestRecord.class, item.id);
                    mDataList.remove(i);
                }
            }
            delStatus = false;
            notifyDataSetChanged();
        }

        /**
         * Marks every record loaded so far, including rows scrolled out of view.
         */
        private void selAll(){
            for(TestRecord record: mDataList){
                record.tagBackup = 1;
            }
            notifyDataSetChanged();
        }

        private void deSelAll(){
            for(TestRecord record: mDataList){
                record.tagBackup = 0;
            }
            notifyDataSetChanged();
        }

        /**
         * Switches whether rows show selection marks and respond to taps; no tagBackup changes.
         */
        private void setDeleteStatus(boolean status){
            this.delStatus = status;
            notifyDataSetChanged();
        }

        private void appendDataList(List<TestRecord> mList){
            if(mDataList == null) {
                mDataList = new ArrayList<>();
            }
            mDataList.addAll(mList);
            notifyDataSetChanged();
        }

        /**
         * Fills one row. Numbers use two decimals, so 23.456 shows as 23.46.
         */
        private void onBindViewHolder(@NonNull  ViewHolder holder, int position) {      //填充数据
            TestRecord testRecord = mDataList.get(position);
            DecimalFormat f = new DecimalFormat("0.00");
            holder.tvHumidity20.setText(f.format(testRecord.Hum20));
            holder.tvPreIn20.setText(f.format(testRecord.pressurein20));
            holder.tvTemperature.setText(f.format(testRecord.temp));
            holder.tvHumidity.setText(f.format(testRecord.Hum));
            holder.tvPreIn.setText(f.format(testRecord.pressurein));
            holder.tvPreOut.setText(f.format(testRecord.pressureout));
            holder.tvPressureDiff.setText(f.format(testRecord.pressure_yacha));
            holder.tvAccX.setText(f.format(testRecord.accX));
            holder.tvAccY.setText(f.format(testRecord.accY));
            holder.tvAccZ.setText(f.format(testRecord.accZ));
            String sensorId = String.valueOf(testRecord.sensor_id);
            // Shows the fifth character of the sensor id, so ABCD7X gives 7; an id shorter than
            // five characters, including a null id that becomes the four-character text null,
            // shows nothing.
            holder.tvProId.setText(sensorId.length() < 5 ? "" : sensorId.substring(4, 5));
            holder.tvBotLv.setText((testRecord.botelv));
            holder.tvStartTime.setVisibility(View.GONE);
            holder.tvEndTime.setText(DateUtils.formatMilliesTimestamp(testRecord.end_time, "yyyy-MM-dd HH:mm:ss"));

            // A reading is dark gray only when strictly between its floor and ceiling, else red;
            // with the default temperature bounds -40 and 65, 64.9 is gray and 65 is red. A
            // threshold string that is null or not a number makes Float.parseFloat throw.
            if (thresholdBean != null) {
                holder.tvTemperature.setTextColor(Color.parseColor(testRecord.temp > Float.parseFloat(thresholdBean.getTemperatureFloor()) && testRecord.temp < Float.parseFloat( thresholdBean.getTemperatureCeiling()) ? "#333333" : "#F02323"));

                holder.tvHumidity.setTextColor(Color.parseColor(testRecord.Hum > Float.parseFloat(thresholdBean.getHumidityFloor()) && testRecord.Hum < Float.parseFloat(thresholdBean.getHumidityCeiling()) ? "#333333" : "#F02323"));

                holder.tvPreIn.setTextColor(Color.parseColor(testRecord.pressurein > Float.parseFloat(thresholdBean.getInnerPressureFloor()) && testRecord.pressurein < Float.parseFloat(thresholdBean.getInnerPressureCeiling()) ? "#333333" : "#F02323"));

                holder.tvPreOut.setTextColor(Color.parseColor(testRecord.pressureout > Float.parseFloat(thresholdBean.getOuterPressureFloor()) && testRecord.pressureout < Float.parseFloat(thresholdBean.getOuterPressureCeiling()) ? "#333333" : "#F02323"));

                holder.tvPressureDiff.setTextColor(Color.parseColor(testRecord.pressure_yacha > Float.parseFloat(thresholdBean.getDiffPressureFloor()) && testRecord.pressure_yacha < Float.parseFloat(thresholdBean.getDiffPressureCeiling()) ? "#333333" : "#F02323"));
            }
            // The long press is consumed, so releasing it does not also tap the row.
            holder.llItem.setOnLongClickListener(v -> {
                if (mOnLongClickListener != null) {
                    mOnLongClickListener.onLongClick(v);
                }
                return true;
            });
            // Marks show only in delete mode, and the icon follows tagBackup.
            holder.ivSelectStatus.setVisibility(delStatus ? View.VISIBLE: View.GONE);
            if (delStatus) {
                holder.ivSelectStatus.setImageResource(testRecord.tagBackup == 1 ? R.mipmap.ic_selected: R.mipmap.ic_default);
                // A tap flips the record's mark and redraws the list.
                holder.llItem.setOnClickListener(v -> {
                    testRecord.tagBackup = testRecord.tagBackup == 0 ? 1: 0 ;
                    this.notifyDataSetChanged();
                });
            }else{
                // Recycled rows keep their old listener, so it is cleared here; otherwise a tap
                // outside delete mode would still toggle the mark.
                holder.llItem.setOnClickListener(null);
            }
        }


        private int getItemCount() {
            return mDataList == null ? 0: mDataList.size();
        }

        @Override
        public int getCount() {
            return getItemCount();
        }

        @Override
        public Object getItem(int i) {
            return mDataList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // Reuses a row view when the list offers one, keeping its ViewHolder in the view's tag
            // so child lookups happen only when a row is first inflated.
            ViewHolder holder = null;

            if (view == null) {
                view = LayoutInflater.from(mContext).inflate(R.layout.activity_history_detail_item, viewGroup, false);
                holder = new ViewHolder(view);
                view.setTag(holder);
            }
            else {
                holder = (ViewHolder) view.getTag();
            }
            onBindViewHolder(holder, i);

            return view;
        }
    }

    /**
     * Holds a row's child views, looked up once in the constructor and reused by MyAdapter.getView
     * on every bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvPreIn20;
        private TextView tvHumidity20;
        private TextView tvTemperature;
        private TextView tvHumidity;
        private TextView tvPreIn;
        private TextView tvPreOut;

        LinearLayout llTemperature;
        LinearLayout llHumidity;
        LinearLayout llPreIn;
        LinearLayout llPreOut;
        TextView tvPressureDiff;
        TextView tvAccX;
        TextView tvAccY;
        TextView tvAccZ;
        TextView tvStartTime;
        TextView tvEndTime;
        TextView tvItemIndex;
        private TextView tvProId;
        private TextView tvBotLv;
        LinearLayout llItem;
        ImageView ivSelectStatus;

        private ViewHolder(@NonNull  View itemView) {
            super(itemView);
            tvPreIn20 = itemView.findViewById(R.id.tv_in_pre_20);
            tvHumidity20 = itemView.findViewById(R.id.tv_shidu20);
            tvTemperature = itemView.findViewById(R.id.tv_temp);
            tvHumidity = itemView.findViewById(R.id.tv_shidu);
            tvPreIn = itemView.findViewById(R.id.tv_pre_in);
            tvPreOut = itemView.findViewById(R.id.tv_pre_out);
            llTemperature = itemView.findViewById(R.id.ll_temp);
            llHumidity = itemView.findViewById(R.id.ll_shidu);
            llPreIn = itemView.findViewById(R.id.ll_pre_in);
            llPreOut = itemView.findViewById(R.id.ll_pre_out);
            tvPressureDiff = itemView.findViewById(R.id.tv_yacha);
            tvAccX = itemView.findViewById(R.id.tv_acc_x);
            tvAccY = itemView.findViewById(R.id.tv_acc_y);
            tvAccZ = itemView.findViewById(R.id.tv_acc_z);
            tvStartTime = itemView.findViewById(R.id.tv_start_time);
            tvEndTime = itemView.findViewById(R.id.tv_end_time);
            tvItemIndex = itemView.findViewById(R.id.tv_item_index);
            tvProId = itemView.findViewById(R.id.tv_pro_id);
            tvBotLv = itemView.findViewById(R.id.tv_botelv);
            llItem = itemView.findViewById(R.id.ll_item);
            ivSelectStatus = itemView.findViewById(R.id.iv_select_status);


        }
    }
}
