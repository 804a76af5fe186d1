/*
 * Robolectric tests for the history, export and recovery paths, with AppHost playing the Android
 * host and the SensorPty rule playing the sensor. The record helper writes tests into KJDB through
 * PersistHelper, the same way the main screen does. Screen tests then click through the history,
 * detail, settings and recovery activities; each click steps the main looper so that new screens
 * start. Other tests call ExcelMa or ExcelUtils directly and read the .xls files back with POI.
 * Every test begins logged out.
 */
package com.solridex.zzf.cacacaca;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.solridex.zzf.cacacaca.account.AccountManager;
import com.solridex.zzf.cacacaca.activity.DataRecoverActivity;
import com.solridex.zzf.cacacaca.activity.HistoryActivity;
import com.solridex.zzf.cacacaca.activity.HistoryDetailActivity;
import com.solridex.zzf.cacacaca.activity.LoginActivity;
import com.solridex.zzf.cacacaca.activity.Main2Activity;
import com.solridex.zzf.cacacaca.activity.SensorSettingsActivity;
import com.solridex.zzf.cacacaca.bean.Sensor;
import com.solridex.zzf.cacacaca.bean.TestRecord;
import com.solridex.zzf.cacacaca.utils.ExcelMa;
import com.solridex.zzf.cacacaca.utils.ExcelUtils;
import com.solridex.zzf.cacacaca.utils.PersistHelper;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kymjs.kjframe.KJDB;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

/** History, export and recovery, on tests recorded through the app. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {
    /**
     * The rule's send, read and reply stand in for the sensor link. loginAsAdmin uses them to
     * check the frame the app sends and to answer it.
     */
    @Rule
    public SensorPty sensor = new SensorPty();

    /**
     * Runs before each test, so loginAsAdmin can expect the settings icon to lead to
     * LoginActivity.
     */
    @Before
    public void logout() {
        AccountManager.get().logout();
    }

    /** A test of the sensor as the main screen drives PersistHelper: reply chain, readings, OK. */
    static void record(int sensorNo, String egg, float temp) {
        PersistHelper.genItem(sensorNo, "9600");
        PersistHelper.saveEggID(egg);
        // The cone number comes from the last digit of the sensor number, e.g. 19011234 gives
        // "CONE4".
        PersistHelper.saveConeNo("CONE" + sensorNo % 10);
        PersistHelper.saveConeUsedTimes("3");
        PersistHelper.saveEggType("TYPE-B");
        // Seven readings are saved under codes 41 to 47 in this order. The first one is what the
        // screens and the export show as the temperature: 70f appears as "70.00" in the detail
        // list, and 26f appears as 26.0 in cell 1 of a sheet row.
        float[] values = {temp, 101.5f, 45f, 101.25f, 0.25f, 40f, 99.5f};
        for (int i = 0; i < values.length; i++) {
            PersistHelper.save(values[i], 41 + i);
        }
        PersistHelper.endTest();
    }

    /**
     * Waits up to 10 s for the screen in front to be of the given class, then casts it. On timeout
     * the failure message names the class.
     */
    private static <T extends Activity> T await(Class<T> cls) {
        AppHost.await(cls.getSimpleName(), 10000, () -> cls.isInstance(AppHost.current()));
        return cls.cast(AppHost.current());
    }

    private static void click(View v) {
        // The step after the click lets AppHost start any activity the click asked for and play
        // posted work.
        v.performClick();
        AppHost.step();
    }

    /** A long press by touch: down, held past the long-press time, then up. */
    private static void longPress(View v) {
        // Both events share the same downTime at (1,1). AppHost.run advances the looper with real
        // time, so the long-press callback posted on ACTION_DOWN can fire before ACTION_UP
        // arrives.
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        AppHost.run(1000);
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        AppHost.run(200);
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private static View row(RecyclerView list, int position) {
        // RecyclerView binds rows during a later layout pass, so the holder may still be null
        // right after the screen opens. The wait fails after 10 s if the position is never bound.
        AppHost.await("row " + position, 10000,
                () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static View row(Activity activity, int position) {
        // Only for screens whose recycle_view is a RecyclerView. The detail screen uses a ListView
        // under the same id and is read through count instead.
        return row((RecyclerView) activity.findViewById(R.id.recycle_view), position);
    }

    private static int count(ListView list) {
        // Footer rows are not records, so they are subtracted; e.g. an adapter with 9 items and
        // one footer gives 8. With no adapter yet set, the count is 0.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    private static Main2Activity launchMain() {
        AppHost.launch();
        return await(Main2Activity.class);
    }

    private static HistoryActivity openHistory() {
        // iv_start on the main screen opens the history list.
        click(launchMain().findViewById(R.id.iv_start));
        return await(HistoryActivity.class);
    }

    /** The stored sensors and records, ids aside and times to the second, sorted. */
    private static List<String> contents() {
        List<String> all = new ArrayList<>();
        for (Sensor s : KJDB.getDefaultInstance().findAll(Sensor.class)) {
            // Zeroing each id and dividing end_time down to whole seconds means that rows stored
            // again with new ids and a different sub-second part still match. Sorting then removes
            // any dependence on read order.
            s.id = 0;
            all.add(s.toString());
        }
        for (TestRecord r : KJDB.getDefaultInstance().findAll(TestRecord.class)) {
            r.id = 0;
            r.end_time /= 1000;
            all.add(r.toString());
        }
        Collections.sort(all);
        return all;
    }

    /** An export file's sheets (sensor: rows), once it is written whole; "" while it is not. */
    private static String sheets(File file) {
        // A file that is still being written fails to parse, and the catch turns that into "", so
        // callers can poll until the expected string appears.
        try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(file))) {
            StringBuilder sheets = new StringBuilder();
            for (int i = 0; i < book.getNumberOfSheets(); i++) {
                // The sheet name is cut at its first "(", e.g. "19010000(x)" becomes "19010000".
                // The row count includes the header row, so a sensor with two records reads ":3".
                sheets.append(i == 0 ? "" : " ").append(book.getSheetName(i).replaceAll("\\(.*", ""))
                        .append(':').append(book.getSheetAt(i).getPhysicalNumberOfRows());
            }
            return sheets.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** Settings icon, admin/admin and the sensor identified: the settings with the admin rows. */
    private SensorSettingsActivity loginAsAdmin() throws Exception {
        // On this screen title_back is the settings icon.
        click(AppHost.current().findViewById(R.id.title_back));
        LoginActivity login = await(LoginActivity.class);
        ((EditText) login.findViewById(R.id.et_user_name)).setText("admin");
        ((EditText) login.findViewById(R.id.et_pwd)).setText("admin");
        click(login.findViewById(R.id.btn_login));
        // The app must answer the sensor's frame with the request built for that address and
        // command 0x25. The 0x26 reply from MainScreenTest.ID then lets the settings screen open.
        sensor.send("BBBB0102");
        assertEquals(MainScreenTest.request("FFFFFFFF", 0x25), sensor.read());
        sensor.reply(MainScreenTest.ID, 0x26, "");
        return await(SensorSettingsActivity.class);
    }

    /** Confirms the dialog in front and waits for the progress dialog to count all items done. */
    private static Dialog confirmAndAwaitProgress(int all) {
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm));
        // The progress text ends with "(done/all)", e.g. "(3/3)" once all three items are handled.
        // The wait allows 30 s for this.
        String end = "(" + all + "/" + all + ")";
        AppHost.await("the progress to end", 30000, () -> {
            TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.content);
            return content != null && content.getText().toString().endsWith(end);
        });
        return ShadowDialog.getLatestDialog();
    }

    /** Confirms the export and waits for its progress dialog to count all three records and go. */
    private static void awaitExport() {
        Dialog progress = confirmAndAwaitProgress(3);
        // Comparing the latest dialog with progress checks that the dialog closed without another
        // one opening after it.
        AppHost.await("the progress dialog to go", 10000, () -> !progress.isShowing()
                && ShadowDialog.getLatestDialog() == progress);
    }

    @Test
    public void historyListsTheSensorsOpensTheirRecordsAndDeletesSensorsWithTheirRecords() {
        // Row order follows record order: 19011234 is row 0 and 19012345 is row 1. The egg number
        // is shown with a leading space.
        record(19011234, "E1", 25f);
        record(19012345, "E2", 26f);
        HistoryActivity history = openHistory();
        RecyclerView list = history.findViewById(R.id.recycle_view);
        assertEquals("19012345", text(row(list, 1).findViewById(R.id.tv_his_sensor_id)));
        assertEquals(" E2", text(row(list, 1).findViewById(R.id.tv_his_egg_num)));

        longPress(row(list, 0));
        AppHost.await("delete mode", 10000,
                () -> row(list, 0).findViewById(R.id.iv_select_status).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, history.findViewById(R.id.ll_delete_content).getVisibility());
        ImageView mark = row(list, 0).findViewById(R.id.iv_select_status);
        // On entering delete mode, each row's mark starts as the unselected ic_default image.
        assertEquals(R.mipmap.ic_default, shadowOf(mark.getDrawable()).getCreatedFromResId());
        click(history.findViewById(R.id.btn_select_all));
        // Select all marks both rows, and clicking row 0 unmarks it again, so delete removes only
        // 19012345 together with its record.
        click(row(list, 0));
        click(history.findViewById(R.id.btn_delete));
        List<Sensor> sensors = KJDB.getDefaultInstance().findAll(Sensor.class);
        assertEquals(1, sensors.size());
        assertEquals(19011234L, sensors.get(0).sensor_id);
        List<TestRecord> records = KJDB.getDefaultInstance().findAll(TestRecord.class);
        assertEquals(1, records.size());
        assertEquals(19011234L, records.get(0).sensor_id);

        AppHost.await("the list without delete mode", 10000, () -> list.getAdapter().getItemCount() == 1
                && row(list, 0).findViewById(R.id.iv_select_status).getVisibility() == View.GONE);
        click(row(list, 0));
        HistoryDetailActivity detail = await(HistoryDetailActivity.class);
        assertEquals("19011234", text(detail.findViewById(R.id.title_text)));
        AppHost.await("the record", 10000, () -> count(detail.findViewById(R.id.recycle_view)) == 1);
        // Waits until no thread runs HistoryDetailActivity code, so its loader does not carry over
        // into the next test.
        AppHost.await("the load thread to end", 5000, () -> !AppHost.running(HistoryDetailActivity.class));
    }

    @Test
    public void recordsShowEightAPageInTheKeptRangeRedOutsideTheThresholdsAndDeleteThePicked() {
        for (int i = 0; i < 9; i++) {
            // Sensor 19011234 gets nine records with temperatures 20 to 27 and a last one of 70. A
            // single record for 19012345 goes in after the fifth.
            record(19011234, "E1", i == 8 ? 70f : 20f + i);
            if (i == 4) {
                record(19012345, "E2", 30f);
            }
        }
        HistoryActivity history = openHistory();
        click(row(history, 0));
        HistoryDetailActivity detail = await(HistoryDetailActivity.class);
        ListView list = detail.findViewById(R.id.recycle_view);
        // The detail list pages eight records at a time, newest first. The newest record (70) is
        // shown in red, and the one after it in the normal colour.
        AppHost.await("the first page", 10000, () -> count(list) == 8 && list.getChildCount() > 1);
        TextView newest = list.getChildAt(0).findViewById(R.id.tv_temp);
        assertEquals("70.00", newest.getText().toString());
        assertEquals(Color.parseColor("#F02323"), newest.getCurrentTextColor());
        assertEquals(Color.parseColor("#333333"),
                ((TextView) list.getChildAt(1).findViewById(R.id.tv_temp)).getCurrentTextColor());
        Calendar today = Calendar.getInstance();
        today.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE), 0, 0, 0);
        // The default range runs from 365 days before today's midnight to today.
        assertEquals(String.format("%tF", today.getTimeInMillis() - 365 * 86400000L),
                text(detail.findViewById(R.id.tv_his_detail_start_time)));
        assertEquals(String.format("%tF", today), text(detail.findViewById(R.id.tv_his_detail_end_time)));

        // Scrolling to the last row of the first page loads the next page, which brings the count
        // to all nine.
        list.setSelection(7);
        AppHost.await("the next page", 10000, () -> count(list) == 9);
        list.setSelection(0);
        AppHost.await("the top", 10000, () -> list.getFirstVisiblePosition() == 0);
        list.getChildAt(0).performLongClick();
        AppHost.await("delete mode", 10000,
                () -> list.getChildAt(1).findViewById(R.id.iv_select_status).getVisibility() == View.VISIBLE);
        click(list.getChildAt(0));
        click(list.getChildAt(1));
        // Rows 0 and 1 were picked, so deleting them leaves 7 in both the list and the database.
        click(detail.findViewById(R.id.btn_delete));
        assertEquals(7, count(list));
        assertEquals(7, KJDB.getDefaultInstance().findAllByWhere(TestRecord.class, "sensor_id=19011234").size());

        // An end date before today's records empties the list; the screen keeps it for next time.
        click(detail.findViewById(R.id.tv_his_detail_end_time));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        today.add(Calendar.DATE, -1);
        picker.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DATE));
        click(picker.getButton(DialogInterface.BUTTON_POSITIVE));
        AppHost.await("the empty range", 10000, () -> count(list) == 0);
        click(detail.findViewById(R.id.title_back));
        click(row(history, 0));
        HistoryDetailActivity again = await(HistoryDetailActivity.class);
        assertNotEquals(detail, again);
        AppHost.await("the kept range", 10000,
                () -> text(again.findViewById(R.id.tv_his_detail_end_time)).equals(String.format("%tF", today)));
        assertEquals(0, count(again.findViewById(R.id.recycle_view)));
    }

    @Test
    public void exportWritesAllRecordsToTheNamedXlsWithASheetPerSensorAndClosesItsProgress()
            throws Exception {
        record(19010000, "E1", 25f);
        record(19010000, "E2", 26f);
        record(19011234, "E3", 27f);
        launchMain();
        SensorSettingsActivity settings = loginAsAdmin();
        // Row 3 of the settings list starts the export. The confirm dialog's text ends with the
        // export file's path.
        click(row(settings, 3));
        String told = text(ShadowDialog.getLatestDialog().findViewById(R.id.tv_content));
        awaitExport();

        File[] files = new File(ExcelMa.getSavePath()).listFiles();
        assertEquals(1, files.length);
        // The name is a fixed prefix, twelve digits and the split index 0.
        assertTrue(files[0].getName(), files[0].getName().matches("检测结果-\\d{12}-0\\.xls"));
        assertTrue(told, told.endsWith("/" + files[0].getName()));
        // The 19010000 sheet has a header plus two records (3 rows), and 19011234 has a header
        // plus one (2 rows).
        AppHost.await("the whole export", 10000, () -> sheets(files[0]).equals("19010000:3 19011234:2"));
        try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(files[0]))) {
            HSSFSheet sheet = book.getSheetAt(0);
            // Row 2 is the second record written for the sensor, the one made with 26f. Cell 8
            // holds the sensor number as text.
            assertEquals(26.0, sheet.getRow(2).getCell(1).getNumericCellValue(), 0);
            assertEquals("19010000", sheet.getRow(2).getCell(8).getStringCellValue());
            assertEquals("E2", sheet.getRow(1).getCell(10).getStringCellValue());
        }
    }

    @Test
    public void recoveryRefillsTheDatabaseFromThePickedExportAndAnUnreadableFileEndsInTheError()
            throws Exception {
        MainScreenTest ui = new MainScreenTest();
        ui.sensor = sensor;
        // A test run from the main screen produces the 19011234 sheet with its single record. Two
        // more records for 19010000 are then added directly.
        ui.launchMain();
        ui.startTest(0);
        ui.stopTest(true);
        sensor.beacon();
        record(19010000, "E1", 25f);
        record(19010000, "E2", 26f);
        List<String> before = contents();

        SensorSettingsActivity settings = loginAsAdmin();
        click(row(settings, 3));
        awaitExport();
        File export = new File(ExcelMa.getSavePath()).listFiles()[0];
        AppHost.await("the whole export", 10000, () -> sheets(export).equals("19011234:2 19010000:3"));
        // An unreadable .xls placed next to the export gives the recovery screen a file that must
        // fail to load.
        Files.write(new File(ExcelMa.getSavePath(), "broken.xls").toPath(), "no workbook".getBytes());

        click(row(settings, 4));
        DataRecoverActivity recover = await(DataRecoverActivity.class);
        View item = row(recover, 1);
        assertEquals(export.getName(), text(item.findViewById(R.id.tv_name)));
        // The size column is the whole number of kilobytes with "kb" appended. The time column is
        // the file's last-modified time as date and time.
        assertEquals(export.length() / 1024 + "kb", text(item.findViewById(R.id.tv_file_size)));
        assertEquals(String.format("%tF %<tT", export.lastModified()),
                text(item.findViewById(R.id.tv_end_time)));
        click(item);
        click(recover.findViewById(R.id.btn_sure));
        Dialog progress = confirmAndAwaitProgress(3);
        // Recovery from the export must leave exactly the same sensors and records as before,
        // compared through contents.
        AppHost.await("the same sensors and records", 10000, () -> before.equals(contents()));
        click(progress.findViewById(R.id.btn_confirm));
        assertTrue(recover.isFinishing());

        click(row(settings, 4));
        DataRecoverActivity again = await(DataRecoverActivity.class);
        assertNotEquals(recover, again);
        // Row 0 is the broken file here, so recovery must end in the dialog titled err_occur.
        click(row(again, 0));
        click(again.findViewById(R.id.btn_sure));
        click(ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirm));
        AppHost.await("the error dialog", 30000, () -> {
            TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.title);
            return title != null && title.getText().toString().equals(again.getString(R.string.err_occur));
        });
    }

    /** Export and recovery without the screens: a callback that cancels at the given progress. */
    private static PersistHelper.ExportCallback stopAt(ExcelMa excel, int remain) {
        return new PersistHelper.ExportCallback() {
            public void finish(int splitId, int number) {
            }

            public void error(String error) {
            }

            public void mtpSync(File file) {
            }

            public void exportProgress(int all, int left) {
                // Calls stopExport when the count of items left equals remain. Tests pass -1 where
                // the whole run is meant to finish.
                if (left == remain) {
                    excel.stopExport();
                }
            }
        };
    }

    @Test
    public void recoveryOfSeveralFilesUpdatesASensorMetAgain() {
        ExcelMa excel = new ExcelMa();
        record(19010000, "E1", 25f);
        // writeTask runs to the end before returning, since the files are read straight after it.
        // File "a" holds one record, and file "b" holds both records.
        excel.writeTask(KJDB.getDefaultInstance().findAll(TestRecord.class), stopAt(excel, -1), "a");
        record(19010000, "E2", 26f);
        excel.writeTask(KJDB.getDefaultInstance().findAll(TestRecord.class), stopAt(excel, -1), "b");
        excel.onReadClick(Arrays.asList(exported("a-0"), exported("b-0")), stopAt(excel, -1));
        List<Sensor> sensors = KJDB.getDefaultInstance().findAll(Sensor.class);
        assertEquals(1, sensors.size());
        assertEquals("E2", sensors.get(0).egg_id);
        // After reading both files there is one sensor, carrying the later file's egg id E2. The
        // record count equals the records in the files, 1 + 2 = 3.
        assertEquals(3, KJDB.getDefaultInstance().findAll(TestRecord.class).size());
    }

    @Test
    public void recoveryReadsASensorNumberStoredAsANumber() throws Exception {
        ExcelMa excel = new ExcelMa();
        record(19011230, "E1", 25f);
        excel.writeTask(KJDB.getDefaultInstance().findAll(TestRecord.class), stopAt(excel, -1), "n");
        try (HSSFWorkbook book = new HSSFWorkbook(new FileInputStream(exported("n-0")))) {
            // Cell 8 of the first record row is rewritten as a number instead of text. Recovery
            // must still read the sensor number 19011230 from it.
            book.getSheetAt(0).getRow(1).getCell(8).setCellValue(19011230);
            try (FileOutputStream out = new FileOutputStream(exported("n-0"))) {
                book.write(out);
            }
        }
        excel.onReadClick(Collections.singletonList(exported("n-0")), stopAt(excel, -1));
        assertEquals(19011230L, KJDB.getDefaultInstance().findAll(TestRecord.class).get(0).sensor_id);
    }

    @Test
    public void xlsxExportOfARecordWithoutItsSensorStillFinishes() {
        TestRecord record = new TestRecord();
        record.sensor_id = 19011234;
        int[] finished = new int[2];
        new ExcelUtils().write(Collections.singletonList(record), new PersistHelper.ExportCallback() {
            public void finish(int splitId, int number) {
                finished[0] = splitId;
                finished[1] = number;
            }

            public void error(String error) {
            }

            public void mtpSync(File file) {
            }

            public void exportProgress(int all, int left) {
            }
        }, "x");
        // The export still calls finish, with split 1 and one record, even though no Sensor row
        // exists for this record.
        assertArrayEquals(new int[]{1, 1}, finished);
    }

    private static File exported(String part) {
        // For example, "c-0" names the file that writeTask wrote with name "c" as its split 0.
        return new File(ExcelMa.getSavePath(), "检测结果-" + part + ".xls");
    }

    @Test
    public void exportStopsAtCancelAndStartsANewFileEvery20000Records() throws Exception {
        ExcelMa excel = new ExcelMa();
        for (int i = 0; i < 3; i++) {
            record(19010000, "E1", 25f);
        }
        List<TestRecord> records = KJDB.getDefaultInstance().findAll(TestRecord.class);
        excel.writeTask(records, stopAt(excel, 2), "c");
        // Cancelling when two of the three are left means one record is written, so the sheet
        // holds a header plus one row.
        assertEquals("19010000:2", sheets(exported("c-0")));

        excel.writeTask(Collections.nCopies(20001, records.get(0)), stopAt(excel, -1), "s");
        // 20001 records are split across two files: s-0 holds 20000 rows plus its header, and s-1
        // holds the last record plus a header.
        assertEquals("19010000:20001", sheets(exported("s-0")));
        assertEquals("19010000:2", sheets(exported("s-1")));
    }
}
