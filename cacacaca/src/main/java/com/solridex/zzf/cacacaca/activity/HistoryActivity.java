/*
 * Lists the sensors stored in the KJDB default database and lets the user open one or delete
 * several at once. onCreate sets up the RecyclerView and calls initData, which loads every Sensor
 * and builds the adapter; a long click on a row enters delete mode and shows a bar with
 * select-all, delete and cancel buttons. Delete mode is kept in two flags: the activity's
 * delStatus gates the long click, and the adapter's own delStatus decides whether a tap toggles a
 * row's selection or opens HistoryDetailActivity with the sensor's id. Selection is stored on each
 * Sensor's tagBackup field, and deletion removes the marked sensors and their test records from
 * both the database and the list.
 */
package com.solridex.zzf.cacacaca.activity;

import android.content.Intent;
import android.os.Bundle;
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

import com.solridex.zzf.cacacaca.R;
import com.solridex.zzf.cacacaca.bean.Sensor;
import com.solridex.zzf.cacacaca.bean.TestRecord;
import com.solridex.zzf.cacacaca.view.LinearLayoutManagerCus;

import java.util.Iterator;
import java.util.List;

import org.kymjs.kjframe.KJDB;

public class HistoryActivity extends BaseActivity {

    private static final String logTag = "HANDSET-EX";
    private RecyclerView mRecyclerView;
    private MyAdapter myAdapter;
    /**
     * Activity-side delete-mode flag: the first long click sets it, and the delete and cancel
     * buttons clear it, so repeated long clicks do nothing while the bar is showing.
     */
    private boolean delStatus = false;

    /**
     * The bar holding the select-all, delete and cancel buttons; it stays hidden outside delete
     * mode.
     */
    private LinearLayout llDeleteContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setWindowBrightness(1.0f);
        setWindowBackLightFlag(true);

        setContentView(R.layout.activity_history);

        mRecyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManagerCus(this));

        final DefaultItemAnimator animator = new DefaultItemAnimator();
        animator.setRemoveDuration(1000);
        mRecyclerView.setItemAnimator(animator);

        initData();

        TextView tvTitle = (TextView) findViewById(R.id.title_text);
        ImageView ivBack = (ImageView) findViewById(R.id.title_back);
        tvTitle.setText(R.string.test_history);
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setOnClickListener(v -> finish());

        Button btnSelAll = (Button) findViewById(R.id.btn_select_all);
        btnSelAll.setOnClickListener(v -> myAdapter.selAll());

        Button btnDelete = (Button) findViewById(R.id.btn_delete);
        // The delete button does not call setDeleteStatus, because delSelected clears the
        // adapter's own flag and refreshes the list itself.
        btnDelete.setOnClickListener(v -> {
            delStatus = false;
            llDeleteContent.setVisibility(View.GONE);
            myAdapter.delSelected();
        });

        Button btnCancel = (Button) findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(v -> {
            llDeleteContent.setVisibility(View.GONE);
            // setDeleteStatus(false) hides every selection icon, so clearing the tagBackup marks
            // afterwards needs no further refresh.
            myAdapter.setDeleteStatus(false);
            delStatus = false;
            myAdapter.cancelSelected();
        });

        // Looked up after initData and the button setup; the listeners read it only when clicked,
        // so it is assigned before any of them can run.
        llDeleteContent = (LinearLayout) findViewById(R.id.ll_delete_content);
        llDeleteContent.setVisibility(View.GONE);
    }

    /**
     * Loads all sensors, creates the adapter only if none exists yet, and sets the row-click
     * listener again on each call. The adapter keeps the list it was created with.
     */
    void initData()
    {
        List<Sensor> sensors = KJDB.getDefaultInstance().findAll(Sensor.class);

        if (myAdapter == null) {
            // Long-click handler: the first long click switches both flags on and shows the bar.
            // Its return value is ignored by the adapter, which consumes the long click.
            this.myAdapter = new HistoryActivity.MyAdapter(sensors, v -> {
                if (delStatus)
                    return true;
                delStatus = true;
                myAdapter.setDeleteStatus(true);
                llDeleteContent.setVisibility(View.VISIBLE);
                return false;
            });
        }
        // The listener reads the sensor by adapter position from this call's list and passes its
        // primary-key id to the detail screen.
        myAdapter.setOnItemClickListener((view, position) -> {
            Intent intent = new Intent(HistoryActivity.this, HistoryDetailActivity.class);
            Log.e(logTag, "sensorId 333: " + sensors.get(position).id);

            intent.putExtra("sensor_id", sensors.get(position).id);
            startActivity(intent);
        });

        mRecyclerView.setAdapter(myAdapter);
    }

    // Fills the database with sample sensors and test records.
    void initSensor()
    {
        Sensor sensor = new Sensor();
        sensor.id = 1;
        sensor.egg_id = "EGG1";
        sensor.sensor_id = 19011111;
        sensor.egg_type = "EGGA";
        sensor.tupe_id = "TUPEA";

        KJDB.getDefaultInstance().save(sensor);

        // The same Sensor object is saved a second time with id 2 and new values.
        sensor.id = 2;
        sensor.egg_id = "EGG2";
        sensor.sensor_id = 19011112;
        sensor.egg_type = "EGGB";
        sensor.tupe_id = "TUPEB";

        KJDB.getDefaultInstance().save(sensor);

        TestRecord testRecord = new TestRecord();
        // Each loop runs for i = 1 to 24, giving 24 records that all carry sensor_id 1; the three
        // loops reuse the same ids 1 to 24.
        for (int i = 1; i < 25; i++) {
            testRecord.id = i;
            testRecord.end_time = System.currentTimeMillis();
            testRecord.Hum = 80;
            testRecord.sensor_id = 1;
            testRecord.pressure_yacha = 100;
            testRecord.pressurein = 90;
            testRecord.pressureout = 120;
            testRecord.temp = 50;
            testRecord.Hum20 = 90;
            testRecord.pressurein20 = 20;
            testRecord.tupe_use_times = "10";

            KJDB.getDefaultInstance().save(testRecord);
        }

        // end_time is not set here, so these records keep the value left by the last pass of the
        // previous loop.
        for (int i = 1; i < 25; i++) {
            testRecord.id = i;
            testRecord.Hum = 80;
            testRecord.sensor_id = 1;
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
            // 2 * 24 * 3600 * 1000 = 172,800,000 ms, which is two days and fits in an int, so this
            // end time is two days in the past.
            testRecord.end_time = System.currentTimeMillis() - 2 * 24 * 3600 * 1000;
            testRecord.Hum = 80;
            testRecord.sensor_id = 1;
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
     * Binds Sensor rows. A Sensor is selected when its tagBackup is 1 and unselected when it is 0.
     */
    public static class MyAdapter extends RecyclerView.Adapter<ViewHolder> {

        private List<Sensor> mDataList;
        private View.OnLongClickListener mOnLongClickListener;

        private OnItemClickListener mOnItemClickListener;
        /**
         * Adapter-side delete mode. When it is set, rows show a selection icon and a tap toggles
         * the selection; otherwise a tap is passed to mOnItemClickListener.
         */
        private boolean delStatus = false;

        MyAdapter(List<Sensor> mList, View.OnLongClickListener onLongClickListener) {
            this.mDataList = mList;
            this.mOnLongClickListener = onLongClickListener;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.history_item, viewGroup, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            Sensor sensor = mDataList.get(position);
            // A null or empty value shows a single space; any other value gets a leading space.
            viewHolder.tvEggNum.setText(TextUtils.isEmpty(sensor.egg_id) ? " " : (" " + sensor.egg_id));
            viewHolder.tvEggType.setText(TextUtils.isEmpty(sensor.egg_type) ? " " : (" " + sensor.egg_type));
            viewHolder.tvConeNo.setText(TextUtils.isEmpty(sensor.tupe_id) ? " " : (" " + sensor.tupe_id));
            viewHolder.tvSensorId.setText(String.valueOf(sensor.sensor_id));
            // Shows the fifth character of sensor_id, or nothing if it has fewer than five. For
            // example, 19011111 gives "1".
            viewHolder.tvPro.setText(String.valueOf(sensor.sensor_id).length() < 5 ? "" : String.valueOf(String.valueOf(sensor.sensor_id).charAt(4)));
            // The activity's return value is ignored; this wrapper always returns true, so the
            // long click is consumed and no click follows on release.
            viewHolder.llItem.setOnLongClickListener(v -> {
                if (mOnLongClickListener != null) {
                    mOnLongClickListener.onLongClick(v);
                }
                return true;
            });

            // Holders are reused, so both the icon visibility and the click listener are reset on
            // every bind to match the current mode.
            viewHolder.ivSelectStatus.setVisibility(delStatus ? View.VISIBLE : View.GONE);
            if (delStatus) {
                viewHolder.ivSelectStatus.setImageResource(sensor.tagBackup == 1 ? R.mipmap.ic_selected : R.mipmap.ic_default);
                viewHolder.llItem.setOnClickListener(v -> {
                    // Toggles 0 and 1 on the Sensor object, then rebinds all rows so the icon
                    // updates.
                    sensor.tagBackup = (sensor.tagBackup == 0 ? 1 : 0);
                    notifyDataSetChanged();
                });

            } else {
                viewHolder.llItem.setOnClickListener(v -> {
                    if (mOnItemClickListener != null) {
                        // The position is read at click time rather than taken from the bind, so
                        // it stays correct after rows are removed.
                        mOnItemClickListener.onItemClick(v, viewHolder.getAdapterPosition());
                    }
                });
            }


            // Shows the use count with a leading space, or "0" when the value is null or empty.
            viewHolder.tvConeUsedTimes.setText(" " + (TextUtils.isEmpty(sensor.tv_tupe_use_times) ? "0" : sensor.tv_tupe_use_times));
        }

        @Override
        public int getItemCount() {
            return mDataList.size();
        }


        private void setOnItemClickListener(OnItemClickListener onItemClickListener) {
            this.mOnItemClickListener = onItemClickListener;
        }

        /**
         * Changes the mode and rebinds every row so the icons and click behaviour switch over.
         */
        private void setDeleteStatus(boolean status) {
            this.delStatus = status;
            notifyDataSetChanged();
        }

        void selAll() {
            for (Sensor sensor : mDataList) {
                sensor.tagBackup = 1;
            }
            notifyDataSetChanged();
        }

        /**
         * Walks backwards so that removing index i does not shift entries not yet visited. Test
         * records are matched on the sensor's sensor_id, while the sensor itself is deleted by its
         * primary-key id.
         */
        private void delSelected() {
            for (int i = mDataList.size() - 1; i >= 0; i--) {
                Sensor sensor = mDataList.get(i);
                if (sensor.tagBackup == 1) {
                    Log.i(logTag, "delete sensor_id: " + sensor.sensor_id);
                    KJDB.getDefaultInstance().deleteByWhere(TestRecord.class, "sensor_id = " + sensor.sensor_id);
                    KJDB.getDefaultInstance().deleteById(Sensor.class, sensor.id);

                    mDataList.remove(i);
                }
            }
            // Leaves delete mode, so the rebind hides the selection icons.
            delStatus = false;
            notifyDataSetChanged();
        }

        /**
         * Clears the marks without notifying; the caller has already hidden the icons.
         */
        private void cancelSelected() {
            for (Sensor sensor : mDataList) {
                sensor.tagBackup = 0;
            }
        }


    }

    /**
     * Looks up each row's views once so that binding only sets their values.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvEggNum, tvEggType, tvConeNo, tvSensorId, tvPro, tvConeUsedTimes;
        private LinearLayout llItem;
        private ImageView ivSelectStatus;

        private ViewHolder(View itemView) {
            super(itemView);
            tvEggNum = itemView.findViewById(R.id.tv_his_egg_num);
            tvEggType = itemView.findViewById(R.id.tv_his_egg_type);
            tvConeNo = itemView.findViewById(R.id.tv_his_cone_no);
            tvSensorId = itemView.findViewById(R.id.tv_his_sensor_id);
            tvPro = itemView.findViewById(R.id.tv_his_pro);
            tvConeUsedTimes = itemView.findViewById(R.id.tv_his_cone_used_times);
            llItem = itemView.findViewById(R.id.ll_his_item);
            ivSelectStatus = itemView.findViewById(R.id.iv_select_status);
        }
    }


    /**
     * The position passed is the adapter position at the moment of the click.
     */
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }
}
