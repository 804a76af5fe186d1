/*
 * Drives pages 2 to 4 of Main2Activity and the record editor against the emulated sensor,
 * asserting each hex request the app writes and answering it with hand-built replies. Each test
 * connects first, switches the pager page, waits for a request with sensor.await, replies, and
 * pumps the serial loop until the views show the result. Page 2 reads the device record and its
 * circulation entries, page 3 lists history blocks and sets the sample interval, and page 4
 * exports history to an xlsx file and to the KJDB database. The helpers hex, entry and block build
 * the reply payloads.
 */
package com.fensatra.detector.activity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.fensatra.detector.R;
import com.fensatra.detector.bean.Sensor;
import com.fensatra.detector.db.TestRecord;
import com.fensatra.detector.utils.ExcelUtils;
import com.fensatra.detector.utils.WheelView;
import com.fensatra.detector.widget.CustomProgressBar;
import com.handset.serialportlib.ByteUtils;

import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kymjs.kjframe.KJDB;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

/** Pages 2 to 4 of Main2Activity and the record editor, with the sensor on a pseudo-terminal. */
@RunWith(RobolectricTestRunner.class)
public class DevicePagesTest extends AppOnSensor {
    /**
     * Request the app sends when it goes back to live reading; several tests await it as the sign
     * that a write or an export has finished.
     */
    private static final String LIVE_READ = "0A03000D000F";
    /**
     * First request of every history read, both on page 3 and during an export.
     */
    private static final String HISTORY_START = "0A03FDE80000";

    /**
     * Pumps 100 ms after connecting so the work queued by the connection runs before a test awaits
     * its first request.
     */
    private void connect() throws Exception {
        start();
        sensor.connect("0032");
        SerialSensor.pump(100);
    }

    /**
     * The 50 ms pump lets the newly selected page send its first request before the test awaits
     * it.
     */
    private void page(int n) {
        activity.mViewPager.setCurrentItem(n);
        SerialSensor.pump(50);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        SerialSensor.pump(50);
    }

    /**
     * The deadline is checked before each pump, so a condition that already holds returns at once,
     * and one that never holds fails the test after 3 s.
     */
    private static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 3000;
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            SerialSensor.pump(20);
        }
    }



    /** Whether the latest toast shows text, also in utilcode's own toast view. */
    private static boolean toasted(String text) {
        // Pumps first so a toast posted by the last step has been shown before it is inspected.
        SerialSensor.pump(50);
        View v = ShadowToast.getLatestToast().getView();
        ArrayList<View> found = new ArrayList<>();
        if (v != null) {
            v.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        }
        return !found.isEmpty() || text.equals(ShadowToast.getTextOfLatestToast());
    }

    /** text as UTF-8, zero bytes in front up to n bytes, in hex */
    private static String hex(String text, int n) {
        String hex = ByteUtils.bytesToHexStr(text.getBytes(UTF_8));
        // Pads on the left: hex("LS-01", 7) gives 10 hex characters, so 2 × 7 − 10 = 4 zeros make
        // 14. Text longer than n bytes makes the repeat count negative, and repeat throws.
        return "0".repeat(2 * n - hex.length()) + hex;
    }

    private static String time(long seconds) {
        // Formats epoch seconds to the minute, in the same form as the page-2 time fields it is
        // compared with; 1700000540 is entry 9's time.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(seconds * 1000));
    }

    /** Circulation entry i (0-based): location "Li" and time 1700000000 + 60 i; entry 1 unset. */
    private static String entry(int i) {
        // Every entry is 36 bytes of location and a 12-digit decimal time, 84 hex characters; the
        // unset entry 1 is all FF with a zero time, and page 2 shows it as empty fields.
        return i == 1 ? "FF".repeat(36) + "000000000000"
                : hex("L" + i, 36) + String.format("%012d", 1700000000L + 60 * i);
    }

    /** History block: n records, each acc 1.00/-2.00/9.81 g, 20.00 C, 65.00 %RH, 101.37/100.12 kPa, 23-11-14 22:m. */
    private static String block(int index, int n) {
        // The header carries the block index and the byte count 20 n. Each record is 18 fixed
        // bytes plus a minute byte m and a zero byte, so record m of any block shows minute m.
        StringBuilder b = new StringBuilder(String.format("0A03FDE8%02X0C%02X", index, 20 * n));
        for (int m = 0; m < n; m++) {
            b.append("640038FFD503D007641999271C27170B0E16").append(String.format("%02X00", m));
        }
        return b.toString();
    }

    /** Page 2: the three reads answered with a record; the settings icon is enabled at the end. */
    private void fillRecord() throws Exception {
        page(2);
        sensor.await("0A0301000041", 2000);
        // The fields come in the order the editor writes them back, with widths 7, 8, 18, 18, 9,
        // 18, 11, 11, 8, 8, 7 and 7 bytes, 130 in all.
        sensor.reply("0A0382" + hex("LS-01", 7) + hex("2023-11", 8) + hex("Works", 18) + hex("Depot", 18)
                + hex("N0042", 9) + hex("Probe", 18) + hex("1200", 11) + hex("90", 11) + hex("30", 8)
                + hex("45", 8) + hex("12.5", 7) + hex("600", 7));
        sensor.await("0A030142007E", 2000);
        StringBuilder front = new StringBuilder("0A03FC"), rear = new StringBuilder("0A03A8");
        // Entries 0 to 5 go in the first circulation reply and 6 to 9 in the second, and each
        // reply is sent only after its own request.
        for (int i = 0; i < 10; i++) {
            (i < 6 ? front : rear).append(entry(i));
        }
        sensor.reply(front.toString());
        sensor.await("0A0301C00054", 2000);
        sensor.reply(rear.toString());
        // The settings icon being enabled marks the end of the three reads, so the test waits on
        // it rather than for a fixed time.
        until(() -> activity.findViewById(R.id.title_onClickSetting).isEnabled());
    }

    @Test
    public void deviceRecordFillsPage2() throws Exception {
        connect();
        fillRecord();
        assertEquals("LS-01", text(R.id.equipment_type));
        assertEquals("Probe", text(R.id.equipment_name));
        assertEquals("600", text(R.id.equipment_centroid));
        // Entry 0 and entry 9 land in the first and tenth slots, while the unset entry 1 leaves
        // slot 2 empty.
        assertEquals("L0", text(R.id.location1));
        assertEquals(time(1700000000L), text(R.id.time1));
        assertEquals("", text(R.id.location2) + text(R.id.time2));
        assertEquals("L9", text(R.id.location10));
        assertEquals(time(1700000540L), text(R.id.time10));
    }

    private static void save(EquipmentHistorySetting editor) {
        // The last child of the editor's root layout is the control the tests click to save.
        ViewGroup root = (ViewGroup) ((ViewGroup) editor.findViewById(android.R.id.content)).getChildAt(0);
        root.getChildAt(root.getChildCount() - 1).performClick();
    }

    @Test
    public void editedRecordIsWrittenAndReadAgain() throws Exception {
        connect();
        fillRecord();
        // the page-2 settings icon opens the editor with the page's values, as the host does
        controller.pause();
        click(R.id.title_onClickSetting);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Robolectric does not launch the started activity, so the editor is built from the
        // recorded intent.
        EquipmentHistorySetting editor = Robolectric.buildActivity(EquipmentHistorySetting.class, intent).setup().get();
        sensor.await("0A0301000041", 2000);
        EditText name = editor.findViewById(R.id.equipment_setting_name), number = editor.findViewById(R.id.equipment_serial_setting_number);
        assertEquals("Probe", name.getText().toString());
        // the name is checked before the serial number, which comes first on the form
        name.setText("");
        number.setText("");
        save(editor);
        assertEquals("\u8bf7\u8f93\u5165\u540d\u79f0", ShadowToast.getTextOfLatestToast());
        name.setText("Probe");
        number.setText("N0042");
        // a model of three Chinese characters, 9 bytes, does not fit its 7
        EditText type = editor.findViewById(R.id.equipment_setting_type);
        type.setText("\u578b\u53f7\u578b");
        save(editor);
        assertEquals("\u8f93\u5165\u5185\u5bb9\u8fc7\u957f", ShadowToast.getTextOfLatestToast());
        type.setText("LS-01");
        ((EditText) editor.findViewById(R.id.equipment_setting_weight)).setText("13");
        ((EditText) editor.findViewById(R.id.circulationLocation2)).setText("L1");
        // Taken just before saving so the time written for the new circulation entry can be
        // checked within 5 s.
        long now = System.currentTimeMillis() / 1000;
        save(editor);
        String record = sensor.await("0A100100004182", 2000);
        // The write is a 14-character header plus the 130-byte record. 14 + 2 × (7+8+18+18+9) =
        // 134 starts the name, the next 58 characters cover name and the 11-byte field, and 246 =
        // 14 + 2 × 116 starts the last two fields, the edited 13 and the unchanged 600.
        assertEquals(14 + 2 * 130, record.length());
        assertEquals(hex("Probe", 18) + hex("1200", 11), record.substring(134, 192));
        assertEquals(hex("13", 7) + hex("600", 7), record.substring(246));
        sensor.reply("0A1001000041");
        // The circulation entries go out in two frames, and the second is awaited only after the
        // first is acknowledged.
        String first = sensor.await("0A1001420069D2", 2000);
        // entry 1 unchanged keeps its time, the new entry 2 gets the time of the change
        assertEquals(entry(0), first.substring(14, 98));
        // Within the frame, 14 to 98 is entry 0 (84 characters), 98 to 170 the new location L1,
        // and 170 to 182 its 12-digit time.
        assertEquals(hex("L1", 36), first.substring(98, 170));
        assertEquals(now, Long.parseLong(first.substring(170, 182)), 5);
        sensor.reply("0A1001420069");
        // The second frame begins with entries 5 and 6.
        assertEquals(entry(5) + entry(6), sensor.await("0A1001AB0069D2", 2000).substring(14, 182));
        sensor.reply("0A1001AB0069");
        // The editor finishes only after the last acknowledgement; its result is then handed back
        // to the activity by hand.
        until(editor::isFinishing);
        assertTrue(toasted(activity.getString(R.string.setting_success)));
        shadowOf(activity).receiveResult(intent, shadowOf(editor).getResultCode(),
                shadowOf(editor).getResultIntent());
        controller.resume();
        // After the resume the activity starts its reads over, and the id reply leads to the
        // page-2 record read once more.
        sensor.await("FA0300960001", 2000);
        sensor.reply("FA03020032");
        sensor.await("0A0300000005", 2000);
        sensor.reply("0A030A" + "534E3132333435363738");
        sensor.await("0A0301000041", 2000);
    }

    /** Page 3 asks where history starts, then reads block 0, answered with n records. */
    private void startHistory(int n) throws Exception {
        // Block 0 is requested only after the start reply, and the list holds n items once that
        // block is parsed.
        sensor.await(HISTORY_START, 2000);
        sensor.reply("0A03FDE8000000");
        sensor.await("0A03FDE8000C", 2000);
        sensor.reply(block(0, n));
        RecyclerView list = activity.findViewById(R.id.card_list);
        // The adapter is checked for null because the list may have none before the first block
        // arrives.
        until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == n);
    }

    /** A pull down on the list; Robolectric draws no frames, so the spinner's move is ended here. */
    private static void pull(SwipeRefreshLayout v) throws Exception {
        long t = SystemClock.uptimeMillis();
        // Sends 21 events at x = 100 from y = 10 to 410 in 20-pixel steps: one down, 19 moves and
        // one up, with event times spaced like the y values.
        for (int y = 10; y <= 410; y += 20) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + y, y == 10 ? MotionEvent.ACTION_DOWN
                    : y < 410 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, 100, y, 0));
        }
        // Without frames the spinner's animation never ends, so its private onAnimationEnd is
        // called through reflection to complete the start of the refresh.
        Method end = field(v, "mCircleView").getClass().getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(field(v, "mCircleView"));
    }

    @Test
    public void historyLoadsBlocksOnScrollAndRefresh() throws Exception {
        connect();
        page(3);
        startHistory(12);
        RecyclerView list = activity.findViewById(R.id.card_list);
        TextView humidity = list.getChildAt(0).findViewById(R.id.humidity1);
        // The block's 65.00 %RH record shows as 65.0, drawn in red.
        assertEquals("65.0", humidity.getText().toString());
        assertEquals(Color.RED, humidity.getCurrentTextColor());
        assertEquals("23-11-14 22:00", ((TextView) list.getChildAt(0).findViewById(R.id.date)).getText().toString());
        // pulled down, the list starts again from block 0
        SwipeRefreshLayout refresh = activity.findViewById(R.id.history_refresh);
        pull(refresh);
        // The refresh restarts from HISTORY_START, so the same helper answers it.
        startHistory(12);
        // Scrolling to the last of the 12 items makes the app request block 1, and its two records
        // bring the list to 14 and end the refresh.
        list.smoothScrollToPosition(11);
        sensor.await("0A03FDE8010C", 3000);
        sensor.reply(block(1, 2));
        until(() -> list.getAdapter().getItemCount() == 14);
        until(() -> !refresh.isRefreshing());
    }

    /** Live reading tells the sample interval (120: 1 h), page 3 loads no history, the button opens the dialog. */
    private AlertDialog openIntervalDialog() throws Exception {
        connect();
        sensor.await(LIVE_READ, 2000);
        // The interval field, 0x0078 = 120, comes after 28 zero bytes and is shown as 1 h.
        sensor.reply("0A031E" + "00".repeat(28) + "0078");
        until(() -> text(R.id.main_time_interval).equals(activity.getString(R.string.hour1)));
        page(3);
        // Block 0 is answered with no records, so page 3's history read is done before the dialog
        // is used.
        startHistory(0);
        click(R.id.sample_interval_button);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void sampleIntervalIsWrittenAndAcknowledged() throws Exception {
        AlertDialog dialog = openIntervalDialog();
        // The wheel's private item list must hold these five intervals in this order.
        assertEquals(List.of(activity.getString(R.string.sec30), activity.getString(R.string.min5),
                activity.getString(R.string.hour1), activity.getString(R.string.hour12), activity.getString(R.string.hour24)),
                field(dialog.findViewById(R.id.wheel_view), "mItems"));
        // confirmed as it opened, on the sensor's interval
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The write ends in 0078, the 120 the sensor reported, because the wheel opened on 1 h.
        assertEquals("FA10001B0001020078", sensor.await("FA10001B", 2000));
        sensor.reply("FA10001B0001");
        assertTrue(toasted(activity.getString(R.string.setting_success)));
        assertEquals(activity.getString(R.string.hour1), text(R.id.sample_interval_button));
        // After an acknowledged write the app goes back to live reading.
        sensor.await(LIVE_READ, 2000);
    }

    @Test
    public void sampleIntervalCancelRereadsAndTimeoutResumesReading() throws Exception {
        // Cancel makes the app reread the sensor, and the id reply ending in 39 proves the reread
        // reached the id view.
        openIntervalDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        sensor.await("FA0300960001", 2000);
        sensor.reply("FA03020032");
        sensor.await("0A0300000005", 2000);
        sensor.reply("0A030A" + "534E3132333435363739");
        until(() -> text(R.id.main_id).equals("SN12345679"));
        click(R.id.sample_interval_button);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((WheelView) dialog.findViewById(R.id.wheel_view)).setSeletion(4);
        SerialSensor.pump(100);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The write is never acknowledged: the button still shows 24 h, and live reading resumes
        // only after more than 1.5 s, together with the toast for the missed reply.
        assertEquals("FA10001B0001020B40", sensor.await("FA10001B", 2000));
        assertEquals(activity.getString(R.string.hour24), text(R.id.sample_interval_button));
        long t = System.currentTimeMillis();
        sensor.await(LIVE_READ, 4000);
        assertTrue(System.currentTimeMillis() - t > 1500);
        assertTrue(toasted("\u8bbe\u7f6e\u8d85\u65f6"));
    }

    /** Page 4: start asks for the record count (given), then the id, then where history starts. */
    private void startExport(String count) throws Exception {
        page(4);
        click(R.id.start_export_btn);
        // The count reply sets the progress maximum: 000E gives 14 in the export test.
        sensor.await("0A0300140001", 2000);
        sensor.reply("0A0302" + count);
        sensor.await("0A0300000005", 2000);
        sensor.reply("0A030A" + "534E3132333435363738");
        sensor.await(HISTORY_START, 2000);
        sensor.reply("0A03FDE8000000");
        sensor.await("0A03FDE8000C", 2000);
    }

    @Test
    public void exportWritesTheFileAndTheDatabase() throws Exception {
        connect();
        startExport("000E");
        sensor.reply(block(0, 12));
        sensor.await("0A03FDE8010C", 2000);
        CustomProgressBar progress = activity.findViewById(R.id.progress_bar_healthy);
        // After block 0's 12 records the progress is 12 of 14 and block 1 is requested, while the
        // button text shows that an export is running.
        assertEquals(12, progress.getProgress());
        assertEquals(14, progress.getMax());
        assertEquals("\u505c\u6b62\u5bfc\u51fa", text(R.id.start_export_btn));
        sensor.reply(block(1, 2));
        // The button is disabled once all 14 records are in.
        until(() -> !activity.findViewById(R.id.start_export_btn).isEnabled());
        assertEquals(14, progress.getProgress());
        assertEquals("\u5bfc\u51fa\u5b8c\u6210", text(R.id.start_export_btn));
        String name = "LS01\u5386\u53f2\u68c0\u6d4b\u8bb0\u5f55(ID:SN12345678).xlsx";
        assertTrue(text(R.id.content2), text(R.id.content2).endsWith(name + "\u3011"));
        // The status text ends with the file name and one closing character; cutting a fixed
        // 6-character prefix and that last character gives the path under external storage.
        File file = new File(Environment.getExternalStorageDirectory(), text(R.id.content2).substring(6, text(R.id.content2).length() - 1));
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(file))) {
            XSSFSheet sheet = book.getSheetAt(0);
            // The sheet has 15 rows for 14 records; row 14 is the second record of block 1, hence
            // minute 01.
            assertEquals(15, sheet.getPhysicalNumberOfRows());
            assertEquals(65.0, sheet.getRow(14).getCell(1).getNumericCellValue(), 0.01);
            assertEquals("23-11-14 22:01", sheet.getRow(14).getCell(10).getStringCellValue());
        }
        List<Sensor> sensors = KJDB.getDefaultInstance().findAll(Sensor.class);
        assertEquals(1, sensors.size());
        assertEquals("SN12345678", sensors.get(0).sensor_id);
        List<TestRecord> records = KJDB.getDefaultInstance().findAllByWhere(TestRecord.class, "sensor_id='SN12345678'", "id");
        assertEquals(14, records.size());
        // Records are numbered 1 to 14 in read order, and the −2.00 acceleration of every block
        // record is stored as accY.
        assertEquals(14, records.get(13).id);
        assertEquals(-2f, records.get(13).accY, 0.001f);
    }

    @Test
    public void exportCutOffKeepsTheRowsRead() throws Exception {
        connect();
        startExport("0018");
        sensor.reply(block(0, 12));
        sensor.await("0A03FDE8010C", 2000);
        // block 1 unanswered: after 3 s the export ends and probing starts again
        sensor.await("0A100044000306", 4000);
        // Reading restarts from 0, and the file keeps the 12 records read, 13 rows in all.
        assertEquals(0, activity.mReadingStart);
        try (XSSFWorkbook book = new XSSFWorkbook(new FileInputStream(new File(Environment.getExternalStorageDirectory(), ExcelUtils.filePathName)))) {
            assertEquals(13, book.getSheetAt(0).getPhysicalNumberOfRows());
        }
    }

    @Test
    public void exportWithNoFolderForTheFileStillFillsTheDatabase() throws Exception {
        // a file where the export folder would be made
        new File(Environment.getExternalStorageDirectory(), "htjc").createNewFile();
        connect();
        startExport("0002");
        sensor.reply(block(0, 2));
        until(() -> text(R.id.start_export_btn).equals("\u5bfc\u51fa\u5b8c\u6210"));
        // The file cannot be written, yet both records still reach the database.
        assertEquals(2, KJDB.getDefaultInstance().findAllByWhere(TestRecord.class, "sensor_id='SN12345678'").size());
    }

    @Test
    public void exportGoesIdleWithoutACountAndStopsOnTheButton() throws Exception {
        connect();
        page(4);
        click(R.id.start_export_btn);
        // The button stays disabled while the count request waits; it is never answered here.
        assertFalse(activity.findViewById(R.id.start_export_btn).isEnabled());
        sensor.await("0A0300140001", 2000);
        until(() -> activity.findViewById(R.id.start_export_btn).isEnabled());
        assertTrue(toasted("\u5bfc\u51fa\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5!"));
        assertEquals(activity.getString(R.string.start_export), text(R.id.start_export_btn));
        // a count too late is dropped
        sensor.reply("0A0302000E");
        // poll returns null when no id request comes within 500 ms, so the late count is ignored.
        assertNull(sensor.poll("0A0300000005", 500));
        startExport("0018");
        sensor.reply(block(0, 12));
        sensor.await("0A03FDE8010C", 2000);
        // Clicking during an export stops it: the button shows the finished text, the progress
        // stays at the 12 records read, and live reading resumes.
        click(R.id.start_export_btn);
        assertEquals("\u5bfc\u51fa\u5b8c\u6210", text(R.id.start_export_btn));
        assertEquals(12, ((CustomProgressBar) activity.findViewById(R.id.progress_bar_healthy)).getProgress());
        sensor.await(LIVE_READ, 2000);
    }
}
