/*
 * Robolectric tests of the history list, which shows sensors that have records, and of the detail
 * screen, which pages, date-filters and deletes one sensor's records. Before each test the
 * database is reset, so sensor ids and test ids start fresh. The helpers save Sensor and
 * TestRecord rows straight through KJDB. Each test then builds the activity, drives it through its
 * views and checks both the screen and the tables. The row helpers pump the looper before reading
 * a row, so the list has bound it.
 */
package com.fensatra.detector.activity;

import static com.fensatra.detector.activity.SettingScreensTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.fensatra.detector.R;
import com.fensatra.detector.bean.Sensor;
import com.fensatra.detector.db.PersistHelper;
import com.fensatra.detector.db.TestRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kymjs.kjframe.KJDB;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

/** The tested sensors and the records of one, from the database export fills. */
@RunWith(RobolectricTestRunner.class)
public class HistoryScreensTest {
    /**
     * 24 * 3600 * 1000 = 86,400,000 ms; the long literal keeps sums such as today() - 2 * DAY in
     * long.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    private KJDB db;

    @Before
    public void emptyDatabase() {
        // The default KJDB is the same database the screens read, so rows saved here show up in
        // them.
        db = KJDB.getDefaultInstance();
        // Later tests rely on ids restarting at 1 after this reset, for example ids 1 to 12 in
        // recordsOfASensorPageFilterAndDelete.
        PersistHelper.resetDB();
    }

    /**
     * Returns the database id, not the sensor_id string; the detail screen is keyed by that id.
     */
    private int sensor(String sensorId) {
        Sensor sensor = new Sensor();
        sensor.sensor_id = sensorId;
        db.save(sensor);
        // get(0) takes the first match; after the reset each sensor_id is saved once per test, so
        // there is exactly one.
        return db.findAllByWhere(Sensor.class, "sensor_id='" + sensorId + "'").get(0).id;
    }

    /** A record under the next test id, as export stores them. */
    private void record(String sensorId, long endTime, float temp) {
        // Ids come from genNextTestId, so they follow save order: the first record saved after a
        // reset is id 1.
        db.save(TestRecord.builder().id(PersistHelper.genNextTestId()).sensor_id(sensorId).end_time(endTime).temp(temp).build());
    }

    /**
     * Local midnight of the current day; set(...) leaves MILLISECOND as it was, so two calls can
     * differ by a few milliseconds.
     */
    private static long today() {
        Calendar cal = Calendar.getInstance();
        cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE), 0, 0, 0);
        return cal.getTimeInMillis();
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for an unbound row, so the looper runs
        // first to let the list lay out.
        SerialSensor.pump(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void testedSensorsOpenTheirRecordsAndAreDeleted() {
        // Kept to check the extra the row click passes to the detail screen.
        int a = sensor("19011111");
        sensor("19011112");
        record("19011111", today(), 20);
        record("19011112", today(), 20);
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.recycle_view);
        // Both sensors have records, so both are listed; row 1 is the sensor saved second.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("19011112", ((TextView) row(list, 1).findViewById(R.id.tv_his_sensor_id)).getText().toString());
        // Robolectric only records the started intent; its target and its int extra are checked
        // instead.
        row(list, 0).performClick();
        Intent detail = shadowOf(history).getNextStartedActivity();
        assertEquals(HistoryDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(a, detail.getIntExtra("sensor_id", 0));

        View deleteBar = history.findViewById(R.id.ll_delete_content);
        // A long click enters selection mode and shows the delete bar; the click that follows
        // marks the row instead of opening it.
        row(list, 1).performLongClick();
        assertEquals(View.VISIBLE, deleteBar.getVisibility());
        row(list, 1).performClick();
        history.findViewById(R.id.btn_delete).performClick();
        assertEquals(View.GONE, deleteBar.getVisibility());
        // Deleting the second sensor also removed its record, while the first sensor's record
        // stayed.
        assertEquals(1, db.findAll(Sensor.class).size());
        assertEquals(1, db.findAllByWhere(TestRecord.class, "sensor_id='19011111'").size());
        assertEquals(0, db.findAllByWhere(TestRecord.class, "sensor_id='19011112'").size());

        // Select all followed by delete empties the list and both tables.
        row(list, 0).performLongClick();
        history.findViewById(R.id.btn_select_all).performClick();
        history.findViewById(R.id.btn_delete).performClick();
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, db.findAll(Sensor.class).size() + db.findAll(TestRecord.class).size());
    }

    private static int rows(AutoLoadMoreListView list) {
        // getCount includes the load-more footer, which is not a record.
        return list.getCount() - list.getFooterViewsCount();
    }

    /** The row as the list shows it. */
    private static View row(AutoLoadMoreListView list, int position) {
        // Scrolls the row into view; getChildAt takes an index among visible children, hence the
        // subtraction.
        list.setSelection(position);
        SerialSensor.pump(100);
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static TestRecord item(AutoLoadMoreListView list, int position) {
        return (TestRecord) list.getAdapter().getItem(position);
    }

    @Test
    public void recordsOfASensorPageFilterAndDelete() {
        int id = sensor("19011111");
        // Midnight two days ago plus half a day, so noon two days before today.
        long old = today() - 2 * DAY + DAY / 2;
        // ids 1 (two days old) and 2, 4-12 (today) of this sensor, 3 of another; 4 too hot
        record("19011111", old, 20);
        record("19011111", today(), 20);
        record("19011112", today(), 20);
        // Ids 4 to 12 fall i minutes after midnight; id 4 gets 70 degrees and the rest 20.
        for (int i = 4; i <= 12; i++) {
            record("19011111", today() + i * 60000L, i == 4 ? 70 : 20);
        }
        // the app starts again: only the database and preferences are left
        PersistHelper.mCount = 0;
        PersistHelper.init(RuntimeEnvironment.getApplication());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryDetailActivity.class).putExtra("sensor_id", id);
        HistoryDetailActivity detail = Robolectric.buildActivity(HistoryDetailActivity.class, intent).setup().get();
        AutoLoadMoreListView list = detail.findViewById(R.id.recycle_view);
        // The first page holds 8 rows; the extra pump shows that no second page loads without
        // scrolling.
        until(() -> rows(list) >= 8);
        SerialSensor.pump(200);
        assertEquals(8, rows(list));
        // Position 8 is the footer, visible while more records remain.
        assertEquals(View.VISIBLE, list.getAdapter().getView(8, null, list).getVisibility());
        // Scrolling to the last row loads the rest: this sensor's 11 records (ids 1, 2 and 4 to
        // 12), oldest first, so position 10 is id 12.
        list.setSelection(7);
        until(() -> rows(list) == 11);
        assertEquals(12, item(list, 10).id);
        // Position 2 is id 4, the 70-degree record, drawn in red; position 1 is id 2, drawn dark
        // grey.
        View hot = list.getAdapter().getView(2, null, list);
        assertEquals(Color.parseColor("#F02323"), ((TextView) hot.findViewById(R.id.tv_temp)).getCurrentTextColor());
        View cool = list.getAdapter().getView(1, null, list);
        assertEquals(Color.parseColor("#333333"), ((TextView) cool.findViewById(R.id.tv_temp)).getCurrentTextColor());

        // delete the newest record
        row(list, 10).performLongClick();
        assertEquals(View.VISIBLE, detail.findViewById(R.id.ll_delete_content).getVisibility());
        row(list, 10).performClick();
        detail.findViewById(R.id.btn_delete).performClick();
        // 11 rows less the deleted id 12 leaves 10.
        assertEquals(10, rows(list));
        assertEquals(null, db.findById(12L, TestRecord.class));

        // the range ends on the old record's day
        detail.findViewById(R.id.tv_his_detail_end_time).performClick();
        // The end-time field opens a date picker; confirming the old record's day leaves only id 1
        // in the range.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(old);
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> rows(list) == 1);
        assertEquals(1, item(list, 0).id);
        // the worker thread of each load has ended
        until(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("threadGroup")));
    }

    @Test
    public void anUnknownSensorClosesTheDetail() {
        // No sensor has id 99 after the reset, so the detail screen finishes during setup.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryDetailActivity.class).putExtra("sensor_id", 99);
        assertTrue(Robolectric.buildActivity(HistoryDetailActivity.class, intent).setup().get().isFinishing());
    }
}
