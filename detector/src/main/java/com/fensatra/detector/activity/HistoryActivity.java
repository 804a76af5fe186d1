/*
 * Shows every stored Sensor row from the KJDB database in a list, opens a detail screen with the
 * row's id on a tap, and switches to a delete mode on a long press. The activity and MyAdapter
 * each keep their own delete-mode flag, and the delete, cancel and long-press handlers set both.
 * Each Sensor's tagBackup field is the selection mark: 1 means selected, 0 means not. The adapter
 * holds the same list object the activity's tap handler reads, so rows removed during a delete
 * also vanish from the indexes that handler uses.
 */
package com.fensatra.detector.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fensatra.detector.R;
import com.fensatra.detector.bean.Sensor;
import com.fensatra.detector.db.TestRecord;

import java.util.List;

import org.kymjs.kjframe.KJDB;

public class HistoryActivity extends BaseActivity {
    private static final String logTag = "HANDSET-EX";
    private RecyclerView mRecyclerView;
    private MyAdapter myAdapter;
    /**
     * True while the delete bar is shown. The first long press sets it, and later long presses
     * return early while it stays set.
     */
    private boolean delStatus = false;
    /**
     * The bar that holds the select-all, delete and cancel buttons, visible only in delete mode.
     */
    private LinearLayout llDeleteContent;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setWindowBrightness(1f);
        setWindowBackLightFlag(true);
        setContentView(R.layout.activity_history);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManagerCus(this));
        DefaultItemAnimator defaultItemAnimator = new DefaultItemAnimator();
        defaultItemAnimator.setRemoveDuration(1000);
        mRecyclerView.setItemAnimator(defaultItemAnimator);
        // initData runs before llDeleteContent is looked up a few lines below. This is safe
        // because the field is read only inside click and long-click handlers, which cannot fire
        // until onCreate has returned.
        initData();
        TextView tvTitle = (TextView) findViewById(R.id.title_text);
        ImageView ivBack = (ImageView) findViewById(R.id.title_back);
        tvTitle.setText(R.string.test_history);
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(v -> finish());

        Button btnSelAll = (Button) findViewById(R.id.btn_select_all);
        btnSelAll.setOnClickListener(v -> myAdapter.selAll());

        Button btnDelete = (Button) findViewById(R.id.btn_delete);
        // Clears the activity's flag here; delSelected clears the adapter's own flag and redraws
        // without the selection icons.
        btnDelete.setOnClickListener(v -> {
            delStatus = false;
            llDeleteContent.setVisibility(View.GONE);
            myAdapter.delSelected();
        });
        Button btnCancel = (Button) findViewById(R.id.btn_cancel);
        // setDeleteStatus redraws before cancelSelected clears the marks. The icons are already
        // hidden by then, so no second redraw is needed, and the next entry into delete mode
        // redraws with the cleared marks.
        btnCancel.setOnClickListener(v -> {
            llDeleteContent.setVisibility(View.GONE);
            myAdapter.setDeleteStatus(false);
            delStatus = false;
            myAdapter.cancelSelected();
        });
        llDeleteContent = (LinearLayout) findViewById(R.id.ll_delete_content);
        llDeleteContent.setVisibility(View.GONE);
    }

    /**
     * Loads all Sensor rows and builds the adapter only on the first call. Each call sets the tap
     * listener, which reads this call's list by position, and attaches the adapter.
     */
    void initData() {
        List<Sensor> mList = KJDB.getDefaultInstance().findAll(Sensor.class);
        if (myAdapter == null) {
            // The long-press callback enters delete mode once. Its return value is not used,
            // because the adapter's wrapper always returns true.
            myAdapter = new MyAdapter(mList, v -> {
                if (delStatus) {
                    return true;
                }
                delStatus = true;
                myAdapter.setDeleteStatus(true);
                llDeleteContent.setVisibility(View.VISIBLE);
                return false;
            });
        }
        myAdapter.setOnItemClickListener((v, position) -> {
            Intent intent = new Intent(HistoryActivity.this, HistoryDetailActivity.class);
            Log.e(logTag, "sensorId 333: " + mList.get(position).id);
            intent.putExtra("sensor_id", mList.get(position).id);
            startActivity(intent);
        });
        mRecyclerView.setAdapter(myAdapter);
    }

    /**
     * Writes two sample sensors and three batches of 24 test records (i runs from 1 to 24). A
     * single object of each type is reused, with its fields changed before each save.
     */
    void initSensor() {
        Sensor sensor = new Sensor();
        sensor.id = 1;
        sensor.egg_id = "EGG1";
        sensor.sensor_id = "19011111";
        sensor.egg_type = "EGGA";
        sensor.tupe_id = "TUPEA";
        KJDB.getDefaultInstance().save(sensor);
        sensor.id = 2;
        sensor.egg_id = "EGG2";
        sensor.sensor_id = "19011112";
        sensor.egg_type = "EGGB";
        sensor.tupe_id = "TUPEB";
        KJDB.getDefaultInstance().save(sensor);
        TestRecord testRecord = new TestRecord();
        for (int i = 1; i < 25; i++) {
            testRecord.id = i;
            testRecord.end_time = System.currentTimeMillis();
            testRecord.Hum = 80;
            testRecord.sensor_id = "1";
            testRecord.pressure_yacha = 100;
            testRecord.pressurein = 90;
            testRecord.pressureout = 120;
            testRecord.temp = 50;
            testRecord.Hum20 = 90;
            testRecord.pressurein20 = 20;
            testRecord.tupe_use_times = "10";
            KJDB.getDefaultInstance().save(testRecord);
        }
        // end_time is not set in this batch, so it keeps the value from the last pass of the first
        // loop.
        for (int i = 1; i < 25; i++) {
            testRecord.id = i;
            testRecord.Hum = 80;
            testRecord.sensor_id = "1";
            testRecord.pressure_yacha = 100;
            testRecord.pressurein = 90;
            testRecord.pressureout = 120;
            testRecord.temp = 50;
            testRecord.Hum20 = 90;
            testRecord.pressurein20 = 20;
            testRecord.tupe_use_times = "10";
            KJDB.getDefaultInstance().save(testRecord);
        }
        for (int i = 1; i < 25; i++) {
            testRecord.id = i;
            // 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms, two days before now; it fits in an int.
            testRecord.end_time = System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000;
            testRecord.Hum = 80;
            testRecord.sensor_id = "1";
            testRecord.pressure_yacha = 100;
            testRecord.pressurein = 90;
            testRecord.pressureout = 120;
            testRecord.temp = 50;
            testRecord.Hum20 = 90;
            testRecord.pressurein20 = 20;
            testRecord.tupe_use_times = "10";
            KJDB.getDefaultInstance().save(testRecord);
        }

    }

    /**
     * Binds Sensor rows to history_item2 views. While delStatus is set, a tap toggles the row's
     * selection mark instead of reporting the click to the listener.
     */
    public static class MyAdapter extends RecyclerView.Adapter<ViewHolder> {

        private boolean delStatus = false;
        private OnItemClickListener mOnItemClickListener;
        private View.OnLongClickListener mOnLongClickListener;
        private List<Sensor> mDataList;

        MyAdapter(List<Sensor> mList, View.OnLongClickListener longClickListener) {
            mDataList = mList;
            mOnLongClickListener = longClickListener;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            return new ViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.history_item2, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, int position) {
            Sensor sensor = mDataList.get(position);
            // An empty or null value shows a single space, and any other value gets a leading
            // space, for example "EGG1" becomes " EGG1".
            viewHolder.tvEggNum.setText(TextUtils.isEmpty(sensor.egg_id) ? " " : " " + sensor.egg_id);
            viewHolder.tvEggType.setText(TextUtils.isEmpty(sensor.egg_type) ? " " : " " + sensor.egg_type);
            viewHolder.tvConeNo.setText(TextUtils.isEmpty(sensor.tupe_id) ? " " : " " + sensor.tupe_id);
            viewHolder.tvSensorId.setText(String.valueOf(sensor.sensor_id));
            // Shows the fifth character of sensor_id, or nothing when the text is shorter than
            // five characters. For example, "19011111" gives '1'. A null id becomes "null", which
            // has four characters and so shows nothing.
            viewHolder.tvPro.setText(String.valueOf(sensor.sensor_id).length() < 5 ? "" : String.valueOf(String.valueOf(sensor.sensor_id).charAt(4)));

            // The long press is consumed, so releasing it does not also tap the row.
            viewHolder.llItem.setOnLongClickListener(v -> {
                if (mOnLongClickListener != null) {
                    mOnLongClickListener.onLongClick(v);
                }
                return true;

            });


            // Views are recycled, so both the icon visibility and the click listener are reset on
            // every bind to match the current mode.
            viewHolder.ivSelectStatus.setVisibility(delStatus ? View.VISIBLE : View.GONE);
            if (delStatus) {
                viewHolder.ivSelectStatus.setImageResource(sensor.tagBackup == 1 ?
                        R.mipmap.ic_selected : R.mipmap.ic_default);
                viewHolder.llItem.setOnClickListener(v -> {
                    // Flips the mark between 0 and 1, where any value other than 0 becomes 0, and
                    // then rebinds all rows so the icon updates.
                    sensor.tagBackup = sensor.tagBackup == 0 ? 1 : 0;
                    notifyDataSetChanged();
                });
            } else {
                viewHolder.llItem.setOnClickListener(v -> {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick(v, viewHolder.getAdapterPosition());
                    }
                });
            }
            // A missing use count is shown as "0".
            viewHolder.tvConeUsedTimes.setText(" " + (TextUtils.isEmpty(sensor.tv_tupe_use_times) ?
                    "0" : sensor.tv_tupe_use_times));
        }


        @Override
        public int getItemCount() {
            return mDataList.size();
        }

        private void setOnItemClickListener(OnItemClickListener onItemClickListener) {
            this.mOnItemClickListener = onItemClickListener;
        }

        /**
         * Redraws every row so the selection icons appear or disappear at once.
         */
        private void setDeleteStatus(boolean status) {
            delStatus = status;
            notifyDataSetChanged();
        }

        /**
         * Marks every row as selected, whatever the current mode, and redraws.
         */
        void selAll() {
            for (Sensor sensor : mDataList) {
                sensor.tagBackup = 1;
            }
            notifyDataSetChanged();
        }

        /**
         * For each selected row, deletes the TestRecord rows whose sensor_id text matches, then
         * the Sensor by its primary id, and then drops the row from the shared list.
         */
        private void delSelected() {

            // Walking from the end means removing index i shifts only rows that have already been
            // checked. For example, with three rows all selected, indexes 2, 1 and 0 are removed
            // in that order and none is skipped.
            for (int i = mDataList.size() - 1; i >= 0; i--) {
                Sensor sensor = mDataList.get(i);
                if (sensor.tagBackup == 1) {
                    Log.i(logTag, "delete sensor_id: " + sensor.sensor_id);
                    // quote and escape the id so it cannot alter the statement
                    String where = sensor.sensor_id == null ? "sensor_id IS NULL"
                            : "sensor_id = '" + sensor.sensor_id.replace("'", "''") + "'";
                    KJDB.getDefaultInstance().deleteByWhere(TestRecord.class, where);
                    KJDB.getDefaultInstance().deleteById(Sensor.class, sensor.id);
                    mDataList.remove(i);
                }
            }
            delStatus = false;
            notifyDataSetChanged();
        }

        /**
         * Clears every mark without redrawing. The caller has already left delete mode, so no
         * icons show the stale state.
         */
        private void cancelSelected() {
            for (Sensor sensor : mDataList) {
                sensor.tagBackup = 0;
            }
        }
    }

    /**
     * Caches the row's child views once per inflated item, so binding does not look them up again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvEggNum, tvEggType, tvConeNo, tvSensorId, tvPro, tvConeUsedTimes;
        private LinearLayout llItem;
        private ImageView ivSelectStatus;

        private ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvEggNum = (TextView) itemView.findViewById(R.id.tv_his_egg_num);
            tvEggType = (TextView) itemView.findViewById(R.id.tv_his_egg_type);
            tvConeNo = (TextView) itemView.findViewById(R.id.tv_his_cone_no);
            tvSensorId = (TextView) itemView.findViewById(R.id.tv_his_sensor_id);
            tvPro = (TextView) itemView.findViewById(R.id.tv_his_pro);
            tvConeUsedTimes = (TextView) itemView.findViewById(R.id.tv_his_cone_used_times);

            llItem = (LinearLayout) itemView.findViewById(R.id.ll_his_item);
            ivSelectStatus = (ImageView) itemView.findViewById(R.id.iv_select_status);
        }
    }


    /**
     * Reports a tap on a row outside delete mode, with the position taken from the holder at the
     * time of the tap.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

}
