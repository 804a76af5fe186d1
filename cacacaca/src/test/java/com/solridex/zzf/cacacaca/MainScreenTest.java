/*
 * Drives the whole app under Robolectric through AppHost while SensorPty plays the sensor on a
 * socat pseudo-terminal pair. Each test launches the app, waits for the main screen, clicks its
 * buttons and feeds sensor frames. It then checks screen text, toasts and dialogs, KJDB rows and
 * shared preferences. startTest and stopTest hold the handshake most tests share, so they run in
 * that order on a launched main screen. The requests the app writes are compared byte for byte
 * with request(...), and the main field, set by awaitMain, is what every view helper reads.
 */
package com.solridex.zzf.cacacaca;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import com.blankj.utilcode.util.SPUtils;
import com.google.gson.Gson;
import com.handset.serialportlib.ByteUtils;
import com.handset.serialportlib.CRCUtils;
import com.solridex.zzf.cacacaca.activity.Main2Activity;
import com.solridex.zzf.cacacaca.activity.SplashActivity;
import com.solridex.zzf.cacacaca.bean.Sensor;
import com.solridex.zzf.cacacaca.bean.TestRecord;
import com.solridex.zzf.cacacaca.bean.ThresholdBean;
import com.solridex.zzf.cacacaca.utils.PersistHelper;
import com.solridex.zzf.cacacaca.utils.SpUtil;
import com.solridex.zzf.cacacaca.widget.DashBoard;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kymjs.kjframe.KJDB;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.reactivex.plugins.RxJavaPlugins;

/** The jobs of the main screen, driven as the app runs with the sensor on the pseudo-terminal. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /** Sensor 19011234 (bytes 19, 01, 1234) of maker 1. */
    static final String ID = "130104D2";

    /**
     * Before each test the rule starts socat; after it, the rule closes the app's current screen
     * and then stops socat.
     */
    @Rule
    public SensorPty sensor = new SensorPty();
    /**
     * Null until awaitMain runs, so text and click need launchMain or awaitMain first.
     */
    private Main2Activity main;

    /** A request of the app: DDDD, id, 00, type, 00, CRC. */
    static String request(String id, int type) {
        // For id "130104D2" and type 0x25 the body is "130104D2002500"; the CRC covers only the
        // body, not the DDDD head.
        String body = id + String.format("00%02X00", type);
        return "DDDD" + body + CRCUtils.genCrc(body);
    }

    /** A measurement frame: a 30-character record a value (types 0x29 to 0x2F), LE int. */
    static String readings(int... values) {
        // Seven values give types 0x29 to 0x2F, one whole frame each, concatenated into a single
        // block.
        StringBuilder frame = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            int v = values[i];
            // Bytes go lowest first: 2500 is 0x09C4 and becomes "C4090000". The top byte uses >>>
            // so a negative value still yields two hex digits.
            frame.append(SensorPty.frame(ID, 0x29 + i, String.format("%02X%02X%02X%02X",
                    v & 0xFF, v >> 8 & 0xFF, v >> 16 & 0xFF, v >>> 24)));
        }
        return frame.toString();
    }

    void launchMain() {
        // Launches from the splash, so each launch also waits through it.
        AppHost.launch();
        awaitMain();
    }

    private void awaitMain() {
        // Fails with "the main screen" in its message if no Main2Activity is current within 5000
        // ms.
        AppHost.await("the main screen", 5000, () -> AppHost.current() instanceof Main2Activity);
        main = (Main2Activity) AppHost.current();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        // Steps the app so that work posted by the click has run before the caller asserts.
        AppHost.step();
    }

    /** Start test, the beacon first withheld for the given tries, then the whole reply chain. */
    void startTest(int withheld) throws Exception {
        click(R.id.btn_read);
        // The button changes to its starting text at once, before any sensor byte arrives.
        assertEquals(main.getString(R.string.read_btn_starting), text(R.id.btn_read));
        for (int i = 0; i < withheld; i++) {
            // Each "0000" is a try without the beacon; the app must go on listening through them.
            sensor.send("0000");
        }
        // After the beacon the app asks all ids (FFFFFFFF) for type 0x25.
        sensor.send("BBBB0102");
        assertEquals(request("FFFFFFFF", 0x25), sensor.read());
        // Each pair is the type the sensor replies with and the type the app must request next: a
        // reply of 0x26 is answered with a request of 0x27, a reply of 0x28 with 0x30, and so on.
        int[][] chain = {{0x26, 0x27}, {0x28, 0x30}, {0x31, 0x3E}, {0x3F, 0x34}, {0x35, 0x38}};
        // ASCII payloads for the replies in chain order: the first two carry no data, and the last
        // three fill the egg number, egg type and cone number.
        String[] data = {"", "", "EGG7", "TYPE-A", "CONE9"};
        for (int i = 0; i < chain.length; i++) {
            sensor.reply(ID, chain[i][0], ByteUtils.strToHexStr(data[i]));
            assertEquals(request(ID, chain[i][1]), sensor.read());
        }
        // The last reply, of type 0x39, gives the cone's use count, "12". No request follows it,
        // and the test is running once the button reads stop_test.
        sensor.reply(ID, 0x39, ByteUtils.strToHexStr("12"));
        AppHost.await("the stop button", 5000,
                () -> text(R.id.btn_read).equals(main.getString(R.string.stop_test)));
    }

    private TestRecord currentRecord() {
        // The record for the test PersistHelper counts as current, read back from KJDB.
        return KJDB.getDefaultInstance().findById(PersistHelper.getCurrentTestId(), TestRecord.class);
    }

    /** Stops the test and answers the dialog. */
    void stopTest(boolean save) {
        click(R.id.btn_read);
        // The button goes back to start_test at once, before the save dialog is answered.
        assertEquals(main.getString(R.string.start_test), text(R.id.btn_read));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Confirm keeps the test's record; cancel discards it.
        dialog.findViewById(save ? R.id.btn_confirm : R.id.btn_cancel).performClick();
        AppHost.step();
    }

    static String toast() {
        // Reads the message TextView of the last toast shown, so a toast must have appeared.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(android.R.id.message))
                .getText().toString();
    }

    @Test
    public void splashOpensTheMainScreenWithItsDashboardsAndStoresTheThresholds() {
        long start = System.currentTimeMillis();
        Activity splash = AppHost.launch();
        assertTrue(splash instanceof SplashActivity);
        awaitMain();
        // The splash is held for at least one second before the main screen replaces it.
        assertTrue(System.currentTimeMillis() - start >= 1000);
        assertTrue(splash.isFinishing());
        for (int id : new int[]{R.id.dashboard_temperature, R.id.dashboard_humidity,
                R.id.dashboard_inner_pressure, R.id.dashboard_outer_pressure, R.id.dashboard_diff_pressure}) {
            assertTrue(main.findViewById(id) instanceof DashBoard);
        }
        // The thresholds are stored as Gson JSON under "id_key" in the app's preferences.
        ThresholdBean stored = new Gson().fromJson((String) SpUtil.get(main, "id_key", ""), ThresholdBean.class);
        assertEquals(new ThresholdBean("-40", "65", "0", "100", "80", "150", "80", "150", "-20", "30"), stored);
    }

    @Test
    public void startFindsTheRateAndReadsTheSensorThroughTheReplyChain() throws Exception {
        launchMain();
        // Three withheld tries still end in a found beacon and a full read.
        startTest(3);
        assertEquals("1", text(R.id.tv_maker));
        assertEquals("19011234", text(R.id.tv_sensor_no));
        assertEquals("EGG7", text(R.id.tv_egg_no));
        assertEquals("TYPE-A", text(R.id.tv_egg_type));
        assertEquals("CONE9", text(R.id.tv_cone_no));
        assertEquals("12", text(R.id.tv_cone_used_times));
        TestRecord record = currentRecord();
        // The record keeps the rate the beacon was found at.
        assertEquals("19200", record.botelv);
        assertEquals("12", record.tupe_use_times);
    }

    @Test
    public void readingsFillTheDashboardsColouredAgainstTheThresholds() throws Exception {
        launchMain();
        startTest(0);
        // Values are in hundredths for temperature and humidity and in thousandths for pressures.
        // Temperature 2500 shows "25.00", inner pressure 101500 shows "101.50" and the difference
        // 250 shows "0.25". The order is temperature, inner pressure, humidity, outer pressure,
        // difference, 20-degree humidity and 20-degree inner pressure.
        sensor.send(readings(2500, 101500, 4500, 101250, 250, 4000, 99500));
        DashBoard temperature = main.findViewById(R.id.dashboard_temperature);
        assertEquals("25.00", ReflectionHelpers.getField(temperature, "secondText"));
        assertEquals("45.00", ReflectionHelpers.getField(main.findViewById(R.id.dashboard_humidity), "secondText"));
        assertEquals("101.50", ReflectionHelpers.getField(main.findViewById(R.id.dashboard_inner_pressure), "secondText"));
        assertEquals("101.25", ReflectionHelpers.getField(main.findViewById(R.id.dashboard_outer_pressure), "secondText"));
        assertEquals("0.25", ReflectionHelpers.getField(main.findViewById(R.id.dashboard_diff_pressure), "secondText"));
        assertEquals("40.00", text(R.id.tv_20degree_humidity));
        assertEquals("99.50", text(R.id.tv_20degree_inner_press));
        int black = main.getResources().getColor(R.color.param_black_color);
        // While every reading is in bounds, the normal status label is the black one.
        assertEquals(black, ((TextView) main.findViewById(R.id.tv_main_status_normal)).getCurrentTextColor());

        // 70 °C is above the 65 °C ceiling: the temperature turns red and the test abnormal.
        sensor.send(readings(7000, 101500, 4500, 101250, 250, 4000, 99500));
        assertEquals("70.00", ReflectionHelpers.getField(temperature, "secondText"));
        assertEquals(main.getResources().getColor(R.color.progress_err_end),
                (int) ReflectionHelpers.getField(temperature, "progressEndColor"));
        assertEquals(black, ((TextView) main.findViewById(R.id.tv_main_status_err)).getCurrentTextColor());

        // 101 °C is past what a reading can be: the block is neither shown nor averaged.
        sensor.send(readings(10100, 101500, 4500, 101250, 250, 4000, 99500));
        assertEquals("70.00", ReflectionHelpers.getField(temperature, "secondText"));

        stopTest(true);
        TestRecord record = currentRecord();
        // The saved means leave out the rejected 101 °C block: the temperature is (25 + 70) / 2 =
        // 47.5.
        assertEquals(47.5f, record.temp, 0.001f);
        assertEquals(45f, record.Hum, 0.001f);
        assertEquals(101.5f, record.pressurein, 0.001f);
        assertEquals(99.5f, record.pressurein20, 0.001f);
    }

    @Test
    public void stopClosesThePortAndSavesOrDiscardsTheTest() throws Exception {
        launchMain();
        startTest(0);
        stopTest(true);
        // After confirming, the dialog shows the saving tip.
        TextView tip = ShadowAlertDialog.getLatestDialog().findViewById(R.id.tv_loading);
        assertEquals(main.getString(R.string.saving), tip.getText().toString());
        List<Sensor> sensors = KJDB.getDefaultInstance().findAll(Sensor.class);
        // A stopped test stores one Sensor row carrying the sensor number and cone number read in
        // the chain.
        assertEquals(1, sensors.size());
        assertEquals(19011234L, sensors.get(0).sensor_id);
        assertEquals("CONE9", sensors.get(0).tupe_id);
        assertEquals(19011234L, currentRecord().sensor_id);
        assertTrue(currentRecord().end_time > 0);

        // The beacon's frame ends the read the closed port still had waiting. Once it has, the app
        // holds no descriptor on its end.
        sensor.beacon();
        assertEquals(0, sensor.appHandles());
        startTest(0);
        // The second test takes the next id.
        assertEquals(2, PersistHelper.getCurrentTestId());
        stopTest(false);
        // Discarding it moves the current id back and deletes its record, while the Sensor row
        // from the first test stays.
        assertEquals(1, PersistHelper.getCurrentTestId());
        assertNull(KJDB.getDefaultInstance().findById(2L, TestRecord.class));
        assertEquals(1, KJDB.getDefaultInstance().findAll(Sensor.class).size());
    }

    @Test
    public void sendHistoryOutlivesARestart() throws Exception {
        launchMain();
        startTest(0);
        AppHost.close();
        // The history of sent requests is kept as a string set in the blankj SPUtils preferences,
        // which live through closing the app.
        Set<String> sent = new HashSet<>(SPUtils.getInstance().getStringSet("send_history"));
        assertTrue(sent.contains(request("FFFFFFFF", 0x25)));
        launchMain();
        AppHost.close();
        // A relaunch with no test started leaves that set exactly as it was.
        assertEquals(sent, SPUtils.getInstance().getStringSet("send_history"));
    }

    @Test
    public void noBeaconOrNoIdReplyEndsWithTheErrorAndIdleButtons() throws Exception {
        launchMain();
        click(R.id.btn_read);
        // Nine tries without a beacon exhaust the search and end with the rate error.
        for (int i = 0; i < 9; i++) {
            sensor.send("0000");
        }
        AppHost.await("the baud rate error", 5000,
                () -> text(R.id.btn_read).equals(main.getString(R.string.start_test)));
        assertEquals(main.getString(R.string.test_btl_error), toast());
        // After the error, the read button, the back button and the start icon all accept input
        // again.
        assertTrue(main.findViewById(R.id.btn_read).isEnabled());
        assertTrue(main.findViewById(R.id.title_back).isEnabled());
        assertTrue(main.findViewById(R.id.iv_start).isEnabled());

        click(R.id.btn_read);
        // The beacon is found, but no sensor answers the 0x25 request, so the read ends with the
        // id error.
        sensor.send("BBBB0102");
        assertEquals(request("FFFFFFFF", 0x25), sensor.read());
        AppHost.await("the id error", 5000,
                () -> text(R.id.btn_read).equals(main.getString(R.string.start_test)));
        assertEquals(main.getString(R.string.test_id_error), toast());

        // Past the 10 s rate watchdog: no second message, and the next beacon ends the old read
        // quietly, so a test started then reads the sensor.
        int toasts = ShadowToast.shownToastCount();
        List<Throwable> errors = new ArrayList<>();
        // RxJava errors are collected rather than thrown, so a late error from the old read shows
        // up in the assertion. The handler is reset in finally so later tests get the default
        // back.
        RxJavaPlugins.setErrorHandler(errors::add);
        try {
            AppHost.run(7000);
            assertEquals(toasts, ShadowToast.shownToastCount());
            sensor.beacon();
            assertEquals(new ArrayList<>(), errors);
        } finally {
            RxJavaPlugins.reset();
        }
        // The earlier failures leave nothing behind that blocks a full read.
        startTest(0);
        assertEquals("19011234", text(R.id.tv_sensor_no));
    }
}
