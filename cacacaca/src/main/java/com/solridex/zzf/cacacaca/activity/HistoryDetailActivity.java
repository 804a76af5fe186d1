/*
 * Shows the stored test records of one sensor, chosen by the intent extra "sensor_id", as a paged
 * list filtered by an end-time date range, and lets the user select and delete rows. Start and end
 * dates come from a date picker and are saved in SPUtils, so the next start restores them. When
 * start is still before end, a date change resets the cursor and reloads. Loading runs on a
 * background thread: queryRecords finds the highest matching record id with findStartId, then
 * findPageRecords walks ids downward from the shared cursor mStartId, collecting up to eight rows
 * per page. The UI thread then fills MyAdapter, which colours values against threshold limits and
 * keeps each row's checked state in the record's tagBackup field.
 */
package com.solridex.zzf.cacacaca.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solridex.zzf.cacacaca.R;
import com.solridex.zzf.cacacaca.bean.Sensor;
import com.solridex.zzf.cacacaca.bean.TestRecord;
import com.solridex.zzf.cacacaca.bean.ThresholdBean;
import com.solridex.zzf.cacacaca.utils.DateUtils;
import com.solridex.zzf.cacacaca.utils.PersistHelper;
import com.solridex.zzf.cacacaca.utils.SPUtils;
import com.solridex.zzf.cacacaca.utils.SpUtil;
import com.solridex.zzf.cacacaca.utils.ToastHelper;
import com.solridex.zzf.cacacaca.view.AutoLoadMoreListView;
import com.google.gson.Gson;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.kymjs.kjframe.KJDB;

public class HistoryDetailActivity extends BaseActivity {
    private final String TAG = getClass().getSimpleName();
    private TextView tvStartTime, tvEndTime;//起始时间,终止时间
    private AutoLoadMoreListView mListView; //列表
    private LinearLayout mDeleteContent;
    private MyAdapter myAdapter;
    private static final int REQUEST_START_TIME = 100;
    private static final int REQUEST_END_TIME = 101;
    private static final String SEARCH_HISTORY_END_TIME = "search_history_end_time"; //搜索结束时间
    private static final String SEARCH_HISTORY_START_TIME = "search_history_start_time";//搜索开始时间
    /**
     * Rows per page. findPageRecords stops collecting at this count, and the load-more footer is
     * shown only when a page comes back exactly this full.
     */
    private static final int PAGE_SIZE = 8;

    private static final int ZERO = 0;
    private TextView etCurPage;
    private Sensor mSensor;
    /**
     * Paging cursor: the next record id findPageRecords will examine, moving downward. A value at
     * or below PersistHelper.getBottomId() means nothing is left, and queryRecords treats a value
     * equal to it as the cue to recompute the start with findStartId.
     */
    private long mStartId = PersistHelper.getBottomId(); //记录起始id

    /**
     * Gates load-more; every change of the date range resets it to false.
     */
    boolean mLoadAll  = false;
    /**
     * Inclusive bounds on a record's end_time in epoch milliseconds. Each load is skipped unless
     * mStartTime is below mEndTime.
     */
    long mStartTime = 0;
    long mEndTime = 0;

    /**
     * Mirrors the adapter's delete mode, so a long press while rows are already being selected
     * changes nothing.
     */
    private boolean mDelStatus = false;
    private int curPageIdx = ZERO; //当前页索引
    private Handler mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setWindowBrightness(1);
        setWindowBackLightFlag(true);
        setContentView(R.layout.activity_history_detail);
        mSensor = KJDB.getDefaultInstance()
                .findById(getIntent().getIntExtra("sensor_id", 0), Sensor.class);
        // Without the sensor nothing can be queried or titled. Returning here keeps initView from
        // dereferencing a null mSensor.
        if (null == mSensor) {
            finish();
            return;
        }
        initView();
        initData();
    }

    void initView(){
        tvStartTime = (TextView) findViewById(R.id.tv_his_detail_start_time);
        tvStartTime.setOnClickListener(v -> {
            pickData(REQUEST_START_TIME);
        });
        tvStartTime.setEnabled(true);
        tvEndTime = (TextView) findViewById(R.id.tv_his_detail_end_time);
        tvEndTime.setOnClickListener(v -> {
            pickData(REQUEST_END_TIME);
        });
        //当前页码
        etCurPage = (TextView) findViewById(R.id.et_curr_page);
        //标题
        TextView tvTitle = (TextView)findViewById(R.id.title_text);
        ImageView ivBack = (ImageView)findViewById(R.id.title_back);

        tvTitle.setText(String.valueOf(mSensor.sensor_id));
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(v -> finish());

        //列表
        mListView = (AutoLoadMoreListView) findViewById(R.id.recycle_view);

        //自动加载更多
        mListView.setLoadMoreListener((listView) -> {
            // Load-more appends the next page from the current cursor instead of restarting, and
            // only when the range is valid.
            if (!mLoadAll && mStartTime < mEndTime) {
                asyncRecordLoading(true);
            }
        });
        //全选
        findViewById(R.id.btn_select_all).setOnClickListener(v->myAdapter.selAll());
        //确认删除
        findViewById(R.id.btn_delete).setOnClickListener(v->{
            // Confirm leaves delete mode. delSelected removes checked rows from the database and
            // from the list, and it also clears the adapter's own delete flag.
            mDelStatus = false;
            mDeleteContent.setVisibility(View.GONE);
            myAdapter.delSelected();
        });
        //取消
        findViewById(R.id.btn_cancel).setOnClickListener(v->{
            // Cancel only hides the panel and unchecks every row; nothing is deleted.
            mDeleteContent.setVisibility(View.GONE);
            myAdapter.setDeleteStatus(false);
            myAdapter.deSelAll();
            mDelStatus = false;
        });
        // The button listeners above read this field only when clicked, which happens after this
        // assignment has run.
        mDeleteContent = (LinearLayout)findViewById(R.id.ll_delete_content);
        mDeleteContent.setVisibility(View.GONE);
    }
    /**
     * Builds the default range and loads the first page. The start is today's midnight minus
     * 31536000000 ms (365 × 86400000). The end is today at 23:59:59. Values saved earlier by the
     * picker are passed to SPUtils with these defaults as fallbacks.
     */
    void initData(){
        Calendar calendar = Calendar.getInstance();
        // Calendar.set with hour, minute and second leaves the millisecond field untouched, so
        // both defaults keep the current millisecond.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0, 0);
        // 默认查询最近365天
        mStartTime = SPUtils.getInstance(this).get(SEARCH_HISTORY_START_TIME, calendar.getTimeInMillis() - 31536000000L);

        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 23, 59, 59);
        mEndTime = SPUtils.getInstance(this).get(SEARCH_HISTORY_END_TIME, calendar.getTimeInMillis());
        mLoadAll = false;
        Log.i(TAG, "init mStartTime: " + mStartTime + ", mEndTime: " + mEndTime);
        if (mStartTime < mEndTime) {
            asyncRecordLoading(false);
        }
    }

    /**
     * Opens a date picker preset to the current start or end date. The chosen day becomes 00:00:00
     * for the start or 23:59:59 for the end and is stored in SPUtils. Then a fresh, non-appending
     * load runs if start is still before end. Example: picking a start day after the end day saves
     * it but loads nothing, so the previous list stays on screen.
     */
    private void pickData(int requestCode) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(requestCode == REQUEST_START_TIME ? mStartTime : mEndTime);
        DatePickerDialog datePickerDialog = new DatePickerDialog(this, (view, year, monthOfYear, dayOfMonth)->{
            Calendar pickedCalendar = Calendar.getInstance();
            long t = pickedCalendar.getTimeInMillis();
            if (requestCode == REQUEST_END_TIME) {
                pickedCalendar.set(year, monthOfYear, dayOfMonth, 23, 59, 59);
                if (0 == t) {
                    Toast.makeText(this, "请选择结束时间", Toast.LENGTH_SHORT).show();
                } else {
                    t = pickedCalendar.getTimeInMillis();
                    mEndTime = t;
                    SPUtils.getInstance(this).put(SEARCH_HISTORY_END_TIME, mEndTime);
                }

                mLoadAll = false;
                if (mStartTime < mEndTime) {
                    Log.i(TAG, "picker mStartTime: " + mStartTime + ", mEndTime: " + mEndTime);
                    asyncRecordLoading(false);
                }
            } else if (requestCode == REQUEST_START_TIME) {
                pickedCalendar.set(year, monthOfYear, dayOfMonth, 0, 0, 0);
                if (0 == t) {
                    Toast.makeText(this, "请选择开始时间", Toast.LENGTH_SHORT).show();
                } else {
                    t = pickedCalendar.getTimeInMillis();
                    mStartTime = t;
                    SPUtils.getInstance(this).put(SEARCH_HISTORY_START_TIME, mStartTime);
                }
                mLoadAll = false;
                if (mStartTime < mEndTime) {
                    asyncRecordLoading(false);
                }
            }
        }, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
        // Returning true for the volume keys consumes them while the dialog is open. Every other
        // key passes through to the dialog's normal handling.
        datePickerDialog.setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN);
        datePickerDialog.show();
    }

    /**
     * Only logs when a result comes back OK; the returned data is not read.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            Log.d(TAG, "result ok");
        }
    }

    /**
     * Returns the largest id among this sensor's records whose end_time lies in [startTime,
     * endTime]. When the range is inverted or no row matches, it returns the bottom id, which
     * queryRecords reads as "nothing to load". The query orders rows by end_time descending, but
     * the loop scans every row for the highest id regardless of that order. Example: rows (id 40,
     * end 900) and (id 42, end 800) yield 42.
     */
    public long findStartId(long startTime, long endTime) {
        if (startTime > endTime) {
            return PersistHelper.getBottomId();
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(endTime);
        KJDB kjdb = KJDB.getDefaultInstance();
        long sensorId = mSensor.sensor_id;
        List<TestRecord> tempList = kjdb.findAllByWhere(TestRecord.class,  " CAST(end_time AS long)<=" + endTime + " and CAST(end_time AS long)>=" + startTime+ " and sensor_id="+sensorId, "CAST(end_time AS long) desc");
        if (tempList != null && tempList.size() != 0) {
            Log.i(TAG, "findStartId, total records.size: " + tempList.size() + ", startTimer: " + startTime + ", endTimer: " + endTime);
            long id = tempList.get(0).id;
            for (int i = 1; i < tempList.size(); i++) {
                long tempId = tempList.get(i).id;
                if (id < tempId) {
                    id = tempId;
                }
            }
            return id;
        }
        Log.i(TAG, "findStartId, total records.size: 0 ");
        return PersistHelper.getBottomId();
    }

    /**
     * Reads the row at mStartId and moves the cursor down by one. It recurses past ids with no row
     * and past other sensors' rows. It returns null once the cursor is at or below 0 or a row's
     * end_time falls outside the range.
     */
    public TestRecord findNextItem(long startTime, long endTime) {
        if (0 >= mStartId) {
            return null;
        }
        KJDB kjdb = KJDB.getDefaultInstance();
        TestRecord tempRecord = kjdb.findById(mStartId, TestRecord.class);
        mStartId--;
        if (tempRecord != null) {
            if (tempRecord.end_time >= startTime && tempRecord.end_time <= endTime) {
                if (tempRecord.sensor_id != mSensor.sensor_id) {
                    return findNextItem(startTime, endTime);
                }

                return tempRecord;
            } else {
                return null;
            }
        }
        return findNextItem(startTime, endTime);
    }

    /**
     * Collects one page, walking ids downward from mStartId until PAGE_SIZE rows are found or the
     * cursor reaches the bottom id. Example: matching ids 50, 47 and 42 with cursor 50 give: add
     * 50 and jump to 47, add 47 and jump to 42, add 42; the follow-up query then finds nothing,
     * the cursor drops to the bottom id, and three rows return. With nine matches, the eighth row
     * ends the loop and the cursor is left on the ninth.
     */
    public List<TestRecord> findPageRecords(long startTime, long endTime) {
        List<TestRecord> testRecordList = new ArrayList<>();
        if (mStartId > PersistHelper.getBottomId()) {
            do {
                KJDB kjdb = KJDB.getDefaultInstance();
                TestRecord tempRecord = kjdb.findById(mStartId, TestRecord.class);
                if (tempRecord != null) {
                    Log.i(TAG, "bottom id:"+PersistHelper.getBottomId()+", record,id:" + tempRecord.id + ", record.endTime: " + tempRecord.end_time + ", startTime:" + startTime + ", endTime:" + endTime);
                    if (tempRecord.end_time >= startTime && tempRecord.end_time <= endTime) {
                        if (tempRecord.sensor_id == mSensor.sensor_id) {
                            testRecordList.add(tempRecord);
                            long id = tempRecord.id;
                            long sensorId = mSensor.sensor_id;
                            // Jumps the cursor straight to the next lower id of this sensor within
                            // the range, so gaps cost one query instead of many single steps.
                            List<TestRecord> extraRecord = kjdb.findAllByWhere(TestRecord.class, " CAST(id AS long)<" +id + " and sensor_id=" +sensorId+" and end_time<=" + endTime + " and end_time>=" + startTime, " CAST(id AS long) DESC limit 1");
                            if (null == extraRecord || extraRecord.size() == 0) {
                                Log.i(TAG, "no more record");
                                mStartId = PersistHelper.getBottomId();
                            } else {
                                mStartId = extraRecord.get(0).id;
                                Log.i(TAG, "next record id: " + mStartId);
                            }
                        } else {
                            // Rows that belong to another sensor or fall outside the range move
                            // the cursor down by one id.
                            mStartId--;
                        }
                    } else {
                        mStartId--;
                    }
                } else {
                    // Ids with no stored row are stepped over one at a time.
                    mStartId--;
                }
            } while (mStartId > PersistHelper.getBottomId() && testRecordList.size() < PAGE_SIZE);
            return testRecordList;
        }
        return testRecordList;
    }

    /**
     * A fresh load (append false) resets the cursor to the bottom id. That makes the next check
     * recompute it through findStartId, while an append keeps the cursor where the previous page
     * left it. The method runs on the loader thread and returns an empty list when nothing
     * matches.
     */
    private List<TestRecord> queryRecords(boolean append) {
        long start = System.currentTimeMillis();
        if (!append) {
            mStartId = PersistHelper.getBottomId();
        }
        Log.d(TAG, "queryRecords， append: " + append + ", startId: " + mStartId);
        if (mStartId == PersistHelper.getBottomId()) {
            mStartId = findStartId(mStartTime, mEndTime);
        }
        Log.d(TAG, "after startId: " + mStartId);
        List<TestRecord> tempList = new ArrayList<>();
        if (mStartId > PersistHelper.getBottomId()) {
            tempList = findPageRecords(mStartTime, mEndTime);
        }
        Log.i(TAG, "queryRecords cost: " + (System.currentTimeMillis()-start));
        return tempList;
    }

    /**
     * Shows a loading dialog, then after 100 ms starts a thread that runs queryRecords off the UI
     * thread and posts the result back. The Thread constructor receives 8000000 as its requested
     * stack size. The append flag decides whether the page extends the list or replaces it.
     */
    private void asyncRecordLoading(boolean append) {
        AlertDialog alertDialog = ToastHelper.showTipDialog(HistoryDetailActivity.this, R.mipmap.img_loading, R.string.error_view_loading);
        Runnable loadRunnable = () ->
            new Thread(new ThreadGroup("threadGroup"), () -> {
                Looper.prepare();
                List<TestRecord> tempList = queryRecords(append);
                // Views and the adapter must be touched on the UI thread, so the date labels, page
                // number, footer, list and dialog are all updated here.
                this.runOnUiThread(() -> {
                    tvStartTime.setText(DateUtils.formatMilliesTimestamp(mStartTime, "yyyy-MM-dd"));
                    tvEndTime.setText(DateUtils.formatMilliesTimestamp(mEndTime, "yyyy-MM-dd"));
                    etCurPage.setText(String.valueOf(curPageIdx + 1));
                    // The footer shows only when the page is full and the cursor still points
                    // above the bottom id. Example: 8 rows with the cursor at 35 show it; 5 rows
                    // hide it.
                    mListView.setShowLoadMore(tempList.size() == PAGE_SIZE && mStartId > PersistHelper.getBottomId());
                    updateListView(tempList, append);
                    mListView.loadMoreComplete();
                    alertDialog.dismiss();
                });
                Looper.myLooper().quitSafely();
                Looper.loop();
            }, "threadGroup", 8000000L).start();
        mHandler.postDelayed(loadRunnable, 100);
    }

    /**
     * List adapter over the loaded records. It keeps its own list of the rows, the limits used for
     * colouring and the delete-mode flag. A row's checked state lives in record.tagBackup, where 1
     * means checked and 0 means unchecked.
     */
    public static class MyAdapter extends BaseAdapter {
        private List<TestRecord> mDataList = new ArrayList<>();
        private Context mContext;
        private View.OnLongClickListener mOnLongClickListener;
        private ThresholdBean thresholdBean;
        private boolean delStatus = false;

        private MyAdapter(Context context, List<TestRecord> mList, View.OnLongClickListener longClickListener) {
            this.mDataList.addAll(mList);
            mContext = context;
            // Built-in limits are used unless SpUtil holds a non-empty JSON string under "id_key".
            // In that case Gson builds a new ThresholdBean from it and replaces them entirely.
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
                    .diffPressureCeiling("30").build();
            String json = (String) SpUtil.get(context, "id_key", "");
            if (!TextUtils.isEmpty(json)) {
                thresholdBean = new Gson().fromJson(json, ThresholdBean.class);
            }

            mOnLongClickListener = longClickListener;
        }

        /**
         * Replaces every row; used for fresh loads.
         */
        private void setDataList(List<TestRecord> list) {
            if (null == mDataList) {
                mDataList = new ArrayList<>();
            }

            mDataList.clear();
            mDataList.addAll(list);
            notifyDataSetChanged();
        }

        /**
         * Walks from the last index down, so removing index i doesn't shift rows not yet visited.
         * Each checked row is deleted from the database by id before it leaves the list.
         */
        private void delSelected() {
            for (int i = mDataList.size() - 1; i >= 0; i--) {
                TestRecord record = mDataList.get(i);
                if (record.tagBackup == 1) {
                    KJDB.getDefaultInstance().deleteById(TestRecord.class, record.id);
                    mDataList.remove(i);
                }
            }
            delStatus = false;
            notifyDataSetChanged();
        }

        private void selAll() {
            for (TestRecord record : mDataList) {
                record.tagBackup = 1;
            }
            notifyDataSetChanged();
        }
        private void deSelAll() {
            for (TestRecord record : mDataList) {
                record.tagBackup = 0;
            }
            notifyDataSetChanged();
        }
        private void setDeleteStatus(boolean delStatus) {
            this.delStatus = delStatus;
            notifyDataSetChanged();
        }

        /**
         * Adds a further page after the current rows; used by load-more.
         */
        private void appendDataList(List<TestRecord> list) {
            if (null == mDataList) {
                mDataList = new ArrayList<>();
            }
            mDataList.addAll(list);
            notifyDataSetChanged();
        }


        /**
         * Fills one row from its record. Measured values are shown with two decimals. The
         * start-time view is hidden, and only the end time is shown as a full date and time.
         */
        private void onBindViewHolder(HistoryDetailActivity.ViewHolder viewHolder, int position) {
            TestRecord record = mDataList.get(position);
            DecimalFormat decimalFormat = new DecimalFormat("0.00");
            viewHolder.tvHumidity20.setText(decimalFormat.format(record.Hum20));
            viewHolder.tvPreIn20.setText(decimalFormat.format(record.pressurein20));
            viewHolder.tvTemperature.setText(decimalFormat.format(record.temp));
            viewHolder.tvHumidity.setText(decimalFormat.format(record.Hum));
            viewHolder.tvPreIn.setText(decimalFormat.format(record.pressurein));
            viewHolder.tvPreOut.setText(decimalFormat.format(record.pressureout));
            viewHolder.tvPressureDiff.setText(decimalFormat.format(record.pressure_yacha));
            String sensorId = String.valueOf(record.sensor_id);
            // Shows only the fifth character of the sensor id, or nothing when the id is shorter.
            // Example: 123456 shows "5".
            viewHolder.tvProId.setText(sensorId.length() < 5 ? "" : sensorId.substring(4,5));
            viewHolder.tvBotLv.setText(record.botelv);
            viewHolder.tvStartTime.setVisibility(View.GONE);
            viewHolder.tvEndTime.setText(DateUtils.formatMilliesTimestamp(record.end_time, "yyyy-MM-dd HH:mm:ss"));
            if (null != thresholdBean) {
                // A value is drawn dark only when it is strictly between floor and ceiling, and
                // red otherwise. Example: a temperature of 65 with ceiling "65" turns red. Limits
                // are parsed on every bind, so a non-numeric limit string makes Float.parseFloat
                // throw here.
                viewHolder.tvTemperature.setTextColor(Color.parseColor((record.temp > Float.parseFloat(thresholdBean.getTemperatureFloor())) && (record.temp < Float.parseFloat(thresholdBean.getTemperatureCeiling())) ? "#333333" : "#F02323"));
                viewHolder.tvHumidity.setTextColor(Color.parseColor((record.Hum > Float.parseFloat(thresholdBean.getHumidityFloor())) && (record.Hum < Float.parseFloat(thresholdBean.getHumidityCeiling())) ? "#333333" : "#F02323"));
                viewHolder.tvPreIn.setTextColor(Color.parseColor((record.pressurein > Float.parseFloat(thresholdBean.getInnerPressureFloor())) && (record.pressurein < Float.parseFloat(thresholdBean.getInnerPressureCeiling())) ? "#333333" : "#F02323"));
                viewHolder.tvPreOut.setTextColor(Color.parseColor((record.pressureout > Float.parseFloat(thresholdBean.getOuterPressureFloor())) && (record.pressureout < Float.parseFloat(thresholdBean.getOuterPressureCeiling())) ? "#333333" : "#F02323"));
                viewHolder.tvPressureDiff.setTextColor(Color.parseColor((record.pressure_yacha > Float.parseFloat(thresholdBean.getDiffPressureFloor())) && (record.pressure_yacha < Float.parseFloat(thresholdBean.getDiffPressureCeiling())) ? "#333333" : "#F02323"));
            }
            // Forwards long presses to the activity's handler, which switches the screen into
            // delete mode.
            viewHolder.llItem.setOnLongClickListener(view -> {
                if (null != mOnLongClickListener) {
                    mOnLongClickListener.onLongClick(view);
                }
                return false;
            });
            viewHolder.ivSelectStatus.setVisibility(delStatus ? View.VISIBLE : View.GONE);
            // In delete mode a tap flips tagBackup between 0 and 1 and redraws the list. Outside
            // delete mode the click listener is cleared, because a recycled row view would
            // otherwise keep its previous row's toggle.
            if (delStatus) {
                viewHolder.ivSelectStatus.setImageResource(record.tagBackup == 1 ? R.mipmap.ic_selected: R.mipmap.ic_default);
                viewHolder.llItem.setOnClickListener(view -> {
                    record.tagBackup = record.tagBackup == 0 ? 1 : 0;
                    notifyDataSetChanged();
                });
            } else {
                viewHolder.llItem.setOnClickListener(null);
            }
        }

        private int getItemCount() {
            return null == mDataList ? 0 : mDataList.size();
        }


        @Override
        public int getCount() {
            return getItemCount();
        }

        @Override
        public Object getItem(int position) {
            return mDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Inflates a row only when no recycled view is offered. It caches the ViewHolder in the
         * view's tag, so the findViewById lookups run once per row view.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.activity_history_detail_item, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            onBindViewHolder(viewHolder, position);
            return convertView;
        }
    }

    /**
     * The first result creates the adapter with the long-press handler and attaches it to the
     * list. Later results either append a page or replace the whole list.
     */
    void updateListView(List<TestRecord> list, boolean append) {

        if (myAdapter == null) {
            myAdapter = new MyAdapter(this, list, (view) -> {
                // Already in delete mode: a further long press leaves everything as it is.
                if (mDelStatus) return true;
                mDelStatus = true;
                myAdapter.setDeleteStatus(true);
                mDeleteContent.setVisibility(View.VISIBLE);
                return false;
            });
            mListView.setAdapter(myAdapter);
        } else {
            if (append) {
                myAdapter.appendDataList(list);
            } else {
                myAdapter.setDataList(list);
            }
        }
    }

    /**
     * Holds a row's views, looked up once in the constructor. It extends RecyclerView.ViewHolder
     * but is used here through the ListView convertView tag in MyAdapter.getView.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvPreIn20, tvHumidity20, tvTemperature, tvHumidity, tvPreIn, tvPreOut;
        LinearLayout llTemperature, llHumidity, llPreIn, llPreOut;
        TextView tvPressureDiff;
        TextView tvStartTime, tvEndTime, tvItemIndex;
        private TextView tvProId, tvBotLv;
        LinearLayout llItem;
        ImageView ivSelectStatus;

        private ViewHolder(View itemView) {
            super(itemView);
            tvPreIn20 = ((TextView) itemView.findViewById(R.id.tv_in_pre_20));
            tvHumidity20 = ((TextView) itemView.findViewById(R.id.tv_shidu20));
            tvTemperature = ((TextView) itemView.findViewById(R.id.tv_temp));
            tvHumidity = ((TextView) itemView.findViewById(R.id.tv_shidu));
            tvPreIn = ((TextView) itemView.findViewById(R.id.tv_pre_in));
            tvPreOut = ((TextView) itemView.findViewById(R.id.tv_pre_out));

            llTemperature = (LinearLayout) itemView.findViewById(R.id.ll_temp);
            llHumidity = (LinearLayout) itemView.findViewById(R.id.ll_shidu);
            llPreIn = (LinearLayout) itemView.findViewById(R.id.ll_pre_in);
            llPreOut = (LinearLayout) itemView.findViewById(R.id.ll_pre_out);

            tvPressureDiff = (TextView) itemView.findViewById(R.id.tv_yacha);
            tvStartTime = (TextView) itemView.findViewById(R.id.tv_start_time);
            tvEndTime = (TextView) itemView.findViewById(R.id.tv_end_time);
            tvItemIndex = (TextView) itemView.findViewById(R.id.tv_item_index);
            tvProId = (TextView) itemView.findViewById(R.id.tv_pro_id);
            tvBotLv = (TextView) itemView.findViewById(R.id.tv_botelv);
            llItem = (LinearLayout) itemView.findViewById(R.id.ll_item);
            ivSelectStatus = (ImageView) itemView.findViewById(R.id.iv_select_status);
        }
    }
}
