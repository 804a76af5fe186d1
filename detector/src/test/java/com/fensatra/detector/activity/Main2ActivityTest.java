/*
 * Tests the main screen against the serial sensor rule inherited from AppOnSensor, together with
 * its start, activity, controller, text and field helpers. Each test starts the app, awaits the
 * hex frames the app sends and answers them with sensor.reply. The tests cover the launch checks
 * and the clock, the repeated handshake probe, the connect sequence (threshold read, then id
 * read), parsing of live readings into the dashboards, and the timeouts that send the app back to
 * probing. BaseActivity.humidityMax is static, so it carries the threshold between the connect
 * sequence and the dashboard colours.
 */
package com.fensatra.detector.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import com.fensatra.detector.App;
import com.fensatra.detector.R;
import com.fensatra.detector.widget.DashBoard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Calendar;

/** The start and the live-reading jobs, with the sensor on a pseudo-terminal. */
@RunWith(RobolectricTestRunner.class)
public class Main2ActivityTest extends AppOnSensor {
    /**
     * Start of the probe frame; the full frame goes on with clock bytes, checked in
     * connectsAndShowsTheDeviceId.
     */
    private static final String HANDSHAKE = "0A100044000306";
    private static final String LIVE_READ = "0A03000D000F";

    /**
     * Connects with threshold 0x0032 = 50, the threshold that liveReadsFillTheDashboard colours
     * against, then waits for the first live read.
     */
    private void reachLiveReads() throws Exception {
        sensor.connect("0032");
        sensor.await(LIVE_READ, 2000);
    }

    @Test
    public void startsOnTheHomePageWithATickingClock() throws Exception {
        start();
        assertTrue(activity.getApplication() instanceof App);
        assertEquals(0, activity.mViewPager.getCurrentItem());
        // Neither launch check (free disk, clock) stopped the start with its dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        SerialSensor.pump(300);
        String first = text(R.id.tv_cur_time);
        assertTrue(first, first.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        long end = System.currentTimeMillis() + 5000;
        // Pumps for up to 5 s until the shown time changes, which proves the clock ticks.
        while (first.equals(text(R.id.tv_cur_time)) && System.currentTimeMillis() < end) {
            SerialSensor.pump(100);
        }
        assertNotEquals(first, text(R.id.tv_cur_time));
    }

    @Test
    public void destroyStopsTheClock() throws Exception {
        start();
        sensor.await(HANDSHAKE, 3000);
        controller.pause().stop().destroy();
        // Cleared so nothing else drives the destroyed activity.
        controller = null;
        SerialSensor.pump(100);
        String shown = text(R.id.tv_cur_time);
        // After 2.5 s with no change, the clock is known to have stopped with the activity.
        SerialSensor.pump(2500);
        assertEquals(shown, text(R.id.tv_cur_time));
    }

    @Test
    public void connectsAndShowsTheDeviceId() throws Exception {
        start();
        String first = sensor.await(HANDSHAKE, 3000);
        long t = System.currentTimeMillis();
        // The probe repeats, with more than 500 ms between frames.
        sensor.await(HANDSHAKE, 2000);
        assertTrue(System.currentTimeMillis() - t > 500);
        // minute, second, day, hour, year, month of the clock
        Calendar now = Calendar.getInstance();
        // Characters 18 to 19 hold the day in hex, for example 31 becomes "1F"; from 22 on come
        // year % 100 and month, for example "1A0C".
        assertEquals(String.format("%02X", now.get(Calendar.DAY_OF_MONTH)), first.substring(18, 20));
        assertEquals(String.format("%02X%02X", now.get(Calendar.YEAR) % 100, now.get(Calendar.MONTH) + 1), first.substring(22));
        // The threshold 0x003C = 60 lands in humidityMax.
        sensor.connect("003C");
        assertEquals(60f, BaseActivity.humidityMax, 0f);
        SerialSensor.pump(100);
        // After connecting, the pager moves to page 1 and shows the id the sensor reported.
        assertEquals(1, activity.mViewPager.getCurrentItem());
        assertEquals("SN12345678", text(R.id.main_id));
        // The acknowledgement stopped the probe.
        int before = sensor.seen.size();
        sensor.await(LIVE_READ, 2000);
        for (String frame : sensor.seen.subList(before, sensor.seen.size())) {
            assertFalse(frame, frame.startsWith(HANDSHAKE));
        }
    }

    @Test
    public void liveReadsFillTheDashboard() throws Exception {
        start();
        reachLiveReads();
        long t = System.currentTimeMillis();
        // acc 1.00, -2.00, 9.81; 20.00 C; 65.00 %RH; inner 101.37, outer 100.12; battery 2165
        // (50 %); interval 10 (5 minutes)
        String data = "0064FF3803D5" + "07D0" + "1964" + "2799" + "271C" + "00000000000000000000" + "0875" + "0000" + "000A";
        // 0x1E = 30 is the byte count: 60 hex digits of data.
        sensor.reply("0A031E" + data);
        sensor.await(LIVE_READ, 2000);
        // The next live read follows more than 500 ms later.
        assertTrue(System.currentTimeMillis() - t > 500);
        DashBoard humidity = activity.findViewById(R.id.dashboard_humidity);
        assertEquals("20.00", field(activity.findViewById(R.id.dashboard_temperature), "secondText"));
        assertEquals("65.00", field(humidity, "secondText"));
        // 65.00 is above the threshold of 50, so the reading is red.
        assertEquals(Color.RED, field(humidity, "secondTextColor"));
        assertEquals("1.25", field(activity.findViewById(R.id.dashboard_diff_pressure), "secondText"));
        assertEquals("-2.00", field(activity.findViewById(R.id.dashboard_accelerate_y), "secondText"));
        assertEquals("9.81", field(activity.findViewById(R.id.dashboard_accelerate_z), "secondText"));
        assertEquals("65.0", text(R.id.main_humidity));
        assertEquals("101.37", text(R.id.main_internal_pressure));
        assertEquals("50%", text(R.id.battery));
        assertEquals(activity.getString(R.string.min5), text(R.id.main_time_interval));
        // below the threshold of 50 the humidity is black again
        sensor.reply("0A031E" + data.replace("1964", "1387"));
        sensor.await(LIVE_READ, 2000);
        assertEquals("49.99", field(humidity, "secondText"));
        assertEquals(Color.BLACK, field(humidity, "secondTextColor"));
    }

    @Test
    public void unansweredLiveReadsReturnToProbing() throws Exception {
        start();
        reachLiveReads();
        assertEquals(1, activity.mViewPager.getCurrentItem());
        // With no answer, live reads give way to the probe within 5 s, and the pager goes back to
        // page 0.
        sensor.await(HANDSHAKE, 5000);
        SerialSensor.pump(100);
        assertEquals(0, activity.mViewPager.getCurrentItem());
    }

    @Test
    public void connectTimeoutsGoOnOrProbeAgain() throws Exception {
        start();
        sensor.await(HANDSHAKE, 3000);
        // Acknowledges the handshake; the app then reads the threshold.
        sensor.reply("0A1000440003");
        sensor.await("FA0300960001", 2000);
        // No threshold reply: after 2 s the id is read anyway, and the late reply is dropped.
        long t = System.currentTimeMillis();
        sensor.await("0A0300000005", 3000);
        assertTrue(System.currentTimeMillis() - t > 1500);
        // Set before the late reply, so it shows that the stray 0x63 = 99 reply changes nothing.
        BaseActivity.humidityMax = 40f;
        sensor.reply("FA03020063");
        // No id reply: after 2 s the probe starts again.
        sensor.await(HANDSHAKE, 3000);
        assertEquals(40f, BaseActivity.humidityMax, 0f);
        assertEquals(0, activity.mViewPager.getCurrentItem());
    }
}
