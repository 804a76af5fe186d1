/*
 * Tests the device settings, humidity threshold and compensation screens against the serial sensor
 * rule, plus screens that no menu routes to. Some tests launch the app and connect before opening
 * a screen; others build the screen directly while the app only probes. Pure-preference screens
 * are built without the app. The static helpers until, toast, withText and start pump the looper,
 * read toasts, find views by text and replay started intents, and HistoryScreensTest reuses until.
 * Awaited frames are matched by their hex prefix, and reply feeds the app the sensor's answer.
 */
package com.fensatra.detector.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fensatra.detector.R;
import com.fensatra.detector.utils.ToastHelper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

/** Device settings, humidity threshold, compensation and the screens nothing routes to. */
@RunWith(RobolectricTestRunner.class)
public class SettingScreensTest {
    private static final String HANDSHAKE = "0A100044000306";
    /**
     * The toast the screens show when a request goes unanswered, as unansweredRequestsTimeOut
     * checks.
     */
    private static final String TIMEOUT = "\u8fde\u63a5\u8d85\u65f6,\u8bf7\u91cd\u8bd5";
    @Rule
    public final SerialSensor sensor = new SerialSensor();
    /**
     * Null in tests that never launch the app, so tearDown skips them.
     */
    private ActivityController<? extends Activity> main;

    @After
    public void tearDown() throws Exception {
        if (main != null) {
            AppStart.finish(main);
        }
    }

    /** Runs the main looper until the condition holds, at most 5 s. */
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            // The deadline is checked before each pump, so an unmet condition fails the test
            // instead of hanging it.
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            SerialSensor.pump(20);
        }
    }

    /** Text of the latest toast: blankj's are custom views. */
    static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // Null when no toast has appeared yet; callers compare with the expected string first, so
        // null is just a mismatch.
        if (toast == null) {
            return null;
        }
        View view = toast.getView();
        TextView text = view == null ? null : view.findViewById(android.R.id.message);
        // A toast with its own view carries its text in android.R.id.message; otherwise the
        // shadow's plain text is used.
        return text == null ? ShadowToast.getTextOfLatestToast() : text.getText().toString();
    }

    static View withText(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        // Takes the first view showing the string, and throws if none does.
        return found.get(0);
    }

    /** Clicks the view and starts the activity it asks for, as the host does. */
    static <T extends Activity> T start(Activity from, View view, Class<T> type) {
        view.performClick();
        // Robolectric records the intent without starting anything, so the target is checked and
        // the screen is built from that intent.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The app started, connected, reading live data; its page-1 icon opens the settings. */
    private Page2Setting deviceSettings() throws Exception {
        main = AppStart.launch();
        // Threshold 0x0032; waiting for the live read makes sure the connect sequence has finished
        // before page 1's icon is used.
        sensor.connect("0032");
        sensor.await("0A03000D000F", 2000);
        return start(main.get(), main.get().findViewById(R.id.title_onClickSetting2), Page2Setting.class);
    }

    /** The app started, its port open (it probes), and the screen started directly. */
    private <T extends Activity> T direct(Class<T> type) throws Exception {
        main = AppStart.launch();
        // Waiting for the handshake makes sure the app's port is open before the screen sends
        // anything.
        sensor.await(HANDSHAKE, 3000);
        return Robolectric.buildActivity(type).setup().get();
    }

    private static void confirmReset(Page2Setting settings) {
        withText(settings, R.string.restore_factory).performClick();
        // Confirms the restore dialog with its positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void deviceSettingsRestoreTheFactorySettingsAndLeadOn() throws Exception {
        Page2Setting settings = deviceSettings();
        withText(settings, R.string.threshold_range).performClick();
        assertEquals(ThresholdSetting.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        withText(settings, R.string.restore_factory).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        // Nothing is written while the dialog only asks: no write frame within 300 ms.
        assertNull(sensor.poll("FA10", 300));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        sensor.await("FA100097000102CC01", 2000);
        // The echoed write header acknowledges the restore and triggers the success toast.
        sensor.reply("FA1000970001");
        until(() -> settings.getString(R.string.restore_sensor_success).equals(toast()));
        // the back icon, the title's first image
        ViewGroup title = (ViewGroup) ((ViewGroup) settings.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) title.getChildAt(0)).getChildAt(0).performClick();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void thresholdIsReadAndSaved() throws Exception {
        Page2Setting settings = deviceSettings();
        ThresholdSetting threshold = start(settings, withText(settings, R.string.threshold_range), ThresholdSetting.class);
        sensor.await("FA0300960001", 2000);
        // Answers the threshold read with 0x2D = 45, which fills the field.
        sensor.reply("FA0302002D");
        TextView field = threshold.findViewById(R.id.et_humidity_low);
        until(() -> "45".equals(field.getText().toString()));
        field.setText("70");
        threshold.findViewById(R.id.btn_save).performClick();
        // The write carries 0x0046 = 70; after the acknowledgement humidityMax takes that value
        // and the screen closes.
        sensor.await("FA1000960001020046", 2000);
        sensor.reply("FA1000960001");
        until(threshold::isFinishing);
        assertEquals(70f, BaseActivity.humidityMax, 0f);
        assertEquals(threshold.getString(R.string.setting_success), toast());
    }

    @Test
    public void thresholdRefusesEmptyAndOutOfRangeValues() throws Exception {
        ThresholdSetting threshold = direct(ThresholdSetting.class);
        sensor.await("FA0300960001", 2000);
        sensor.reply("FA03020032");
        TextView field = threshold.findViewById(R.id.et_humidity_low);
        until(() -> "50".equals(field.getText().toString()));
        field.setText("");
        threshold.findViewById(R.id.btn_save).performClick();
        // Empty and out-of-range input is refused with a toast and nothing is sent.
        assertEquals("\u503c\u4e0d\u80fd\u4e3a\u7a7a", toast());
        field.setText("101");
        threshold.findViewById(R.id.btn_save).performClick();
        assertEquals("\u9608\u503c\u5fc5\u987b\u57280-100\u8303\u56f4\u5185", toast());
        // Clears the previous toast, so the next assertion sees a fresh toast with the same text.
        ShadowToast.reset();
        // 45.5 lies within 0 to 100 yet gets the same refusal as 101.
        field.setText("45.5");
        threshold.findViewById(R.id.btn_save).performClick();
        assertEquals("\u9608\u503c\u5fc5\u987b\u57280-100\u8303\u56f4\u5185", toast());
        // None of the refused values led to a write frame.
        assertNull(sensor.poll("FA10", 500));
        field.setText("100");
        threshold.findViewById(R.id.btn_save).performClick();
        // 100 is accepted (0x0064), so the upper bound is inclusive.
        sensor.await("FA1000960001020064", 2000);
        sensor.reply("FA1000960001");
        until(threshold::isFinishing);
    }

    @Test
    public void thresholdSaveGivesWayToAStrayReply() throws Exception {
        ThresholdSetting threshold = direct(ThresholdSetting.class);
        sensor.await("FA0300960001", 2000);
        sensor.reply("FA03020032");
        TextView field = threshold.findViewById(R.id.et_humidity_low);
        until(() -> "50".equals(field.getText().toString()));
        field.setText("60");
        threshold.findViewById(R.id.btn_save).performClick();
        // 0x003C = 60; the loading dialog stays up while the write is pending.
        sensor.await("FA100096000102003C", 2000);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // A reply with another header also ends the wait and closes the dialog.
        sensor.reply("0A03020001");
        until(() -> !loading.isShowing());
    }

    /** Unanswered reads fall back to 0.0 after 500 ms; unanswered writes time out after 3 s. */
    @Test
    public void unansweredRequestsTimeOut() throws Exception {
        Page2Setting settings = direct(Page2Setting.class);
        confirmReset(settings);
        sensor.await("FA100097000102CC01", 2000);
        long t = System.currentTimeMillis();
        until(() -> TIMEOUT.equals(toast()));
        // The reset got no answer, and the timeout toast came after more than 2.5 s.
        assertTrue(System.currentTimeMillis() - t > 2500);

        // Set beforehand so the failed write below can be seen not to change it.
        BaseActivity.humidityMax = 50f;
        ThresholdSetting threshold = start(settings, withText(settings, R.string.threshold_range), ThresholdSetting.class);
        TextView field = threshold.findViewById(R.id.et_humidity_low);
        // No sensor answers the threshold read, so the field falls back to 0.0.
        until(() -> "0.0".equals(field.getText().toString()));
        field.setText("60");
        ShadowToast.reset();
        threshold.findViewById(R.id.btn_save).performClick();
        sensor.await("FA100096000102003C", 2000);
        t = System.currentTimeMillis();
        until(threshold::isFinishing);
        assertTrue(System.currentTimeMillis() - t > 2500);
        until(() -> TIMEOUT.equals(toast()));
        // The write timed out, so humidityMax keeps 50.
        assertEquals(50f, BaseActivity.humidityMax, 0f);

        CompensateParamsSetting params = Robolectric.buildActivity(CompensateParamsSetting.class).setup().get();
        params.findViewById(R.id.btn_inner_pressure_read).performClick();
        TextView pressure = params.findViewById(R.id.et_inner_pressure);
        until(() -> "0.0".equals(pressure.getText().toString()));
        // The unanswered read also falls back to 0.0 and enables the buttons again.
        assertTrue(params.findViewById(R.id.btn_humidity_h60_write).isEnabled());
    }

    @Test
    public void compensationParamsReadTheInnerPressure() throws Exception {
        CompensateParamsSetting params = direct(CompensateParamsSetting.class);
        params.findViewById(R.id.btn_inner_pressure_read).performClick();
        // Write buttons stay disabled while a read is pending.
        assertFalse(params.findViewById(R.id.btn_humidity_h60_write).isEnabled());
        sensor.await("FA03009A0001", 2000);
        // 0x012C = 300.
        sensor.reply("FA0302012C");
        TextView pressure = params.findViewById(R.id.et_inner_pressure);
        until(() -> "300".equals(pressure.getText().toString()));
        assertTrue(params.findViewById(R.id.btn_humidity_h60_write).isEnabled());
        // an unexpected reply ends the next read with the buttons usable again
        params.findViewById(R.id.btn_inner_pressure_read).performClick();
        sensor.await("FA03009A0001", 2000);
        sensor.reply("0A03020001");
        until(() -> params.findViewById(R.id.btn_humidity_h60_write).isEnabled());
    }

    @Test
    public void compensationCoefficientsLoadAndSave() {
        // The screen loads its coefficients from this preference file; a missing key shows 0.0, as
        // the outer pressure does below.
        SharedPreferences sp = RuntimeEnvironment.getApplication().getSharedPreferences("CompensateSetting", Context.MODE_PRIVATE);
        sp.edit().putFloat("compensateTemp", 1.5f).apply();
        CompensateSetting setting = Robolectric.buildActivity(CompensateSetting.class).setup().get();
        TextView temp = setting.findViewById(R.id.et_compensate_temp);
        TextView outer = setting.findViewById(R.id.et_compensate_outer_pressure);
        assertEquals("1.5", temp.getText().toString());
        assertEquals("0.0", outer.getText().toString());
        outer.setText("-2.25");
        View save = setting.findViewById(R.id.btn_save);
        save.performClick();
        // Save writes the preferences at once but stays disabled until the success toast.
        assertFalse(save.isEnabled());
        assertEquals(-2.25f, sp.getFloat("compensateOuterPressure", 0f), 0f);
        // The untouched coefficient is written back unchanged.
        assertEquals(1.5f, sp.getFloat("compensateTemp", 0f), 0f);
        until(save::isEnabled);
        assertEquals(setting.getString(R.string.setting_success), toast());
    }

    @Test
    public void aDismissWhilePausedClosesTheTrackedDialogOnResume() {
        ActivityController<CompensateSetting> screen = Robolectric.buildActivity(CompensateSetting.class).setup();
        AlertDialog dialog = ToastHelper.showTipDialog(screen.get(), R.mipmap.img_loading, R.string.error_view_loading);
        // The dismiss arrives while the screen is paused; the tracked dialog is closed once it
        // resumes.
        screen.pause();
        screen.get().dismissDialog(null);
        screen.resume();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void unroutedScreensShowTheirLayouts() {
        SupportMain support = Robolectric.buildActivity(SupportMain.class).setup().get();
        ViewPager pager = support.findViewById(R.id.vp3);
        assertEquals(3, pager.getAdapter().getCount());
        // The third page holds the sample interval button, which shows once the pager has settled.
        pager.setCurrentItem(2);
        SerialSensor.pump(100);
        assertTrue(support.findViewById(R.id.sample_interval_button).isShown());
        // Each of the remaining screens inflates its layout and shows its main control.
        assertTrue(Robolectric.buildActivity(EquipmentHistory.class).setup().get().findViewById(R.id.title_onClickSetting) instanceof ImageView);
        assertTrue(Robolectric.buildActivity(HistoryRecord.class).setup().get().findViewById(R.id.sample_interval_button).isShown());
        assertTrue(Robolectric.buildActivity(ExportData.class).setup().get().findViewById(R.id.start_export_btn).isShown());
    }
}
