/*
 * Robolectric tests drive the app's settings from end to end: each launches the main screen, opens
 * the login through the title's back icon, logs in, and answers the app's identification through
 * the SensorPty rule, a simulated serial sensor. Then it works the settings menu rows and the
 * screens they open. The static helpers act on whichever activity AppHost reports as current, and
 * each click steps AppHost and each wait polls a predicate with a timeout. Frames the app writes
 * are read back from the sensor and compared with ones built by frame and request, and injected
 * replies steer the success and failure dialogs. The field first keeps the main screen, so a test
 * can tell a new main screen from the one it started on.
 */
package com.solridex.zzf.cacacaca;

import static com.solridex.zzf.cacacaca.MainScreenTest.ID;
import static com.solridex.zzf.cacacaca.MainScreenTest.request;
import static com.solridex.zzf.cacacaca.SensorPty.frame;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.google.gson.Gson;
import com.handset.serialportlib.ByteUtils;
import com.solridex.zzf.cacacaca.account.AccountManager;
import com.solridex.zzf.cacacaca.activity.BaudRateSettingActivity;
import com.solridex.zzf.cacacaca.activity.ChangeSensorIdSettingsActivity;
import com.solridex.zzf.cacacaca.activity.ConeSettingActivity;
import com.solridex.zzf.cacacaca.activity.LoginActivity;
import com.solridex.zzf.cacacaca.activity.Main2Activity;
import com.solridex.zzf.cacacaca.activity.PasswordResetActivity;
import com.solridex.zzf.cacacaca.activity.SensorSettingsActivity;
import com.solridex.zzf.cacacaca.activity.ThirdSensorSettingsActivity;
import com.solridex.zzf.cacacaca.activity.ThresholdActivity;
import com.solridex.zzf.cacacaca.activity.ViewLogActivity;
import com.solridex.zzf.cacacaca.activity.ViewOperateLogListActivity;
import com.solridex.zzf.cacacaca.bean.ThresholdBean;
import com.solridex.zzf.cacacaca.utils.SPUtils;
import com.solridex.zzf.cacacaca.utils.SpUtil;
import com.solridex.zzf.cacacaca.widget.DashBoard;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Calendar;

/** The settings reached from the main screen's settings icon, through the login. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h900dp")
public class SettingsTest {
    /** Sensor 19012234: its fifth digit is not 1, so another maker's. */
    static final String FOREIGN = "130108BA";

    /**
     * A new simulated sensor for each test; every write the app makes and every reply a test
     * injects passes through it.
     */
    @Rule
    public SensorPty sensor = new SensorPty();
    /**
     * Set in openLogin and compared with assertNotSame or == to tell whether the app returned to
     * the same main screen or opened a new one.
     */
    private Activity first;

    @Before
    public void loggedOut() {
        // Every test starts logged out, so the login screen's own checks run each time.
        AccountManager.get().logout();
    }

    static Activity a() {
        return AppHost.current();
    }

    static void click(View v) {
        // Stepping after the click lets work the click posted run before the caller asserts
        // anything.
        v.performClick();
        AppHost.step();
    }

    static void click(int id) {
        click(a().findViewById(id));
    }

    static void type(int id, String text) {
        ((TextView) a().findViewById(id)).setText(text);
    }

    static String text(int id) {
        return ((TextView) a().findViewById(id)).getText().toString();
    }

    static void awaitScreen(Class<? extends Activity> screen) {
        // The check uses isInstance, so a subclass of the screen also ends the wait; the simple
        // name only labels the wait.
        AppHost.await(screen.getSimpleName(), 10000, () -> screen.isInstance(a()));
    }

    /** Waits for the dialog with the given title, shown in front. */
    static AlertDialog awaitDialog(int title, long timeoutMs) {
        String want = a().getString(title);
        AppHost.await(want, timeoutMs, () -> {
            // The latest dialog may be null or already dismissed, so only a showing dialog whose
            // tv_title text equals the wanted string ends the wait.
            AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            TextView t = d == null || !d.isShowing() ? null : d.findViewById(R.id.tv_title);
            return t != null && want.equals(t.getText().toString());
        });
        // The dialog matched by the wait is fetched again to hand back to the caller.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast().toString();
    }

    private void openLogin() {
        // Launch gives the first activity; once Main2Activity shows, first is set again to the
        // current activity so it refers to the main screen itself.
        first = AppHost.launch();
        awaitScreen(Main2Activity.class);
        first = a();
        click(R.id.title_back);
        awaitScreen(LoginActivity.class);
    }

    static void enter(String user, String password) {
        type(R.id.et_user_name, user);
        type(R.id.et_pwd, password);
        click(R.id.btn_login);
    }

    /** The login's identification: beacon, broadcast id request, the sensor's reply. */
    private void identify(String id) throws Exception {
        // The beacon comes first; the app must answer with a request addressed to FFFFFFFF, and
        // the reply carries the id that opens the settings.
        sensor.send("BBBB0102");
        assertEquals(request("FFFFFFFF", 0x25), sensor.read());
        sensor.reply(id, 0x26, "");
        awaitScreen(SensorSettingsActivity.class);
        // A second beacon follows once the settings screen shows, and tests that return to that
        // screen send it again.
        sensor.beacon();
    }

    private void login(String user, String password, String id) throws Exception {
        openLogin();
        enter(user, password);
        identify(id);
    }

    static View row(int position) {
        RecyclerView list = a().findViewById(R.id.recycle_view);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, which is
        // why the class runs on a tall screen and the short-screen test scrolls first.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String[] rows() {
        RecyclerView list = a().findViewById(R.id.recycle_view);
        // Reads every position, so it relies on all rows being laid out at once.
        String[] names = new String[list.getAdapter().getItemCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((TextView) row(i).findViewById(R.id.tv_title)).getText().toString();
        }
        return names;
    }

    /**
     * Depth-first and in child order, so the first Button under v is returned, or null when the
     * tree holds none.
     */
    static Button button(View v) {
        if (v instanceof Button) {
            return (Button) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = button(((ViewGroup) v).getChildAt(i));
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    static String hex(String s) {
        return ByteUtils.strToHexStr(s);
    }

    /** What the app writes next, n hex characters of it. */
    String read(int n) {
        StringBuilder got = new StringBuilder();
        // Chunks from the sensor are appended until at least n characters arrive; a chunk running
        // past n makes the caller's equality check fail rather than being trimmed.
        while (got.length() < n) {
            got.append(sensor.read());
        }
        return got.toString();
    }

    @Test
    public void loginRefusesBadInputThenIdentifiesTheSensorForTheSettings() throws Exception {
        openLogin();
        // The three refusals come in order: empty name, empty password, then a pair that does not
        // match.
        enter("", "root");
        assertEquals("登录失败，用户名为空", toast());
        enter("root", "");
        assertEquals("登录失败，密码为空", toast());
        enter("root", "admin");
        assertEquals("登录失败，用户名或密码错误", toast());
        enter("root", "root");
        assertTrue(AccountManager.get().isLogin());
        // Three unrelated writes precede the beacon; identification must still succeed after them.
        for (int i = 0; i < 3; i++) {
            sensor.send("0000");
        }
        identify(ID);
        Intent opened = a().getIntent();
        // The settings screen is opened with the role, the identified id and a baud rate of 19200
        // as intent extras.
        assertEquals(2, opened.getIntExtra("role_key", -1));
        assertEquals(ID, opened.getStringExtra("sensor_id"));
        assertEquals(19200, opened.getIntExtra("baud_rate", 0));
    }

    @Test
    public void theMenuFollowsTheUserAndRoleZeroGreysTheSensorRows() throws Exception {
        // An admin with the FOREIGN id gets seven rows, of which only positions 0 and 2 are
        // disabled and greyed.
        login("admin", "admin", FOREIGN);
        assertEquals("[波特率设置, 阈值设置, 弹筒信息, 数据导出, 数据恢复, 设置系统时间, 重置密码]",
                Arrays.toString(rows()));
        int grey = a().getResources().getColor(R.color.very_light_gray);
        for (int i = 0; i < 7; i++) {
            // Disabled means both not clickable and drawn in very_light_gray; every other row must
            // be neither.
            boolean off = i == 0 || i == 2;
            assertEquals(off, !row(i).isClickable());
            assertEquals(off, ((TextView) row(i).findViewById(R.id.tv_title)).getCurrentTextColor() == grey);
        }
        click(R.id.btn_logout);
        awaitScreen(LoginActivity.class);
        assertFalse(AccountManager.get().isLogin());
        enter("root", "root");
        identify(ID);
        // Root sees six different rows, and rows 1 and 3 stay clickable even for this id.
        assertEquals("[重置密码, 恢复传感器出厂设置, 第三方传感器弹筒信息开关, 传感器ID设置, 查看操作日志, 退出应用]",
                Arrays.toString(rows()));
        assertTrue(row(1).isClickable() && row(3).isClickable());
    }

    @Test
    public void aUserNeitherAdminNorRootOpensTheRowsOfTheMenuShown() throws Exception {
        // Storing a password under the name operator lets a user who is neither admin nor root log
        // in.
        SPUtils.getInstance(RuntimeEnvironment.getApplication()).put("operator", "op");
        login("operator", "op", ID);
        assertEquals("重置密码", rows()[0]);
        click(row(0));
        awaitScreen(PasswordResetActivity.class);
    }

    @Test
    @Config(qualifiers = "w360dp-h240dp")
    public void aScrolledRowOfRoleZeroIsGreyOnlyWhenItsEntryIs() throws Exception {
        login("admin", "admin", FOREIGN);
        RecyclerView list = a().findViewById(R.id.recycle_view);
        // On a 240dp-high screen the scroll brings the last rows into layout, so row 6 may be
        // bound into a holder last used by a grey row and must still get the general text colour.
        list.scrollBy(0, 10000);
        int general = a().getResources().getColor(R.color.text_general_color);
        assertEquals(general, ((TextView) row(6).findViewById(R.id.tv_title)).getCurrentTextColor());
    }

    @Test
    public void baudRateIsSentAndItsReplyLeadsToANewMainScreen() throws Exception {
        login("admin", "admin", ID);
        click(row(0));
        awaitScreen(BaudRateSettingActivity.class);
        // Choosing the 9600 row changes the value byte in the frame from the default 03 to 01.
        click(R.id.rl_br_9600);
        click(R.id.tv_confirm);
        assertEquals(frame(ID, 0x3C, "01"), sensor.read());
        sensor.reply(ID, 0x3D, "");
        click(awaitDialog(R.string.set_baud_rate_success, 15000).findViewById(R.id.btn_confirm));
        awaitScreen(Main2Activity.class);
        // A different instance proves the reply led to a new main screen rather than back to the
        // first.
        assertNotSame(first, a());
    }

    @Test
    public void coneInformationWritesEachFieldAndTheRepliesGiveSuccess() throws Exception {
        login("admin", "admin", ID);
        click(row(2));
        awaitScreen(ConeSettingActivity.class);
        type(R.id.et_egg_num, "EGG7");
        type(R.id.et_cone_num, "CONE9");
        type(R.id.et_use_num, "12");
        type(R.id.et_egg_type, "TYPE-A");
        click(button(a().findViewById(android.R.id.content)));
        // One frame per field, in field order, each with its own type and the hex of the typed
        // text; all four must arrive before any reply.
        String sent = frame(ID, 0x32, hex("EGG7")) + frame(ID, 0x36, hex("CONE9"))
                + frame(ID, 0x3A, hex("12")) + frame(ID, 0x40, hex("TYPE-A"));
        assertEquals(sent, read(sent.length()));
        for (int type : new int[]{0x33, 0x37, 0x3B, 0x41}) {
            // Each field gets its own reply with FF; the failure test shows that a single 00 reply
            // fails the whole write.
            sensor.reply(ID, type, "FF");
        }
        click(awaitDialog(R.string.set_cone_info_success, 15000).findViewById(R.id.btn_confirm));
        awaitScreen(SensorSettingsActivity.class);
        // The test also waits until AppHost no longer reports the cone screen running, not just
        // until the settings show again.
        AppHost.await("the open thread to end", 5000, () -> !AppHost.running(ConeSettingActivity.class));
    }

    @Test
    public void sensorIdIsSentAndItsReplyLeadsToANewMainScreen() throws Exception {
        login("root", "root", ID);
        click(row(3));
        awaitScreen(ChangeSensorIdSettingsActivity.class);
        // The field is prefilled with the identified id in its displayed form, and typing 19015678
        // makes the app send 1301162E.
        assertEquals("19011234", text(R.id.et_sensor_id));
        type(R.id.et_sensor_id, "19015678");
        click(R.id.btn_save);
        assertEquals(frame(ID, 0x50, "1301162E"), sensor.read());
        sensor.reply(ID, 0x51, "");
        awaitScreen(Main2Activity.class);
        assertNotSame(first, a());
        assertEquals(a().getString(R.string.sensor_id_set_success), toast());
        // The new main screen is opened with the new id as its sensor_id extra.
        assertEquals("1301162E", a().getIntent().getStringExtra("sensor_id"));
    }

    @Test
    public void thresholdsLoadAndSaveAndTheMainScreenColoursWithThem() throws Exception {
        login("admin", "admin", ID);
        click(row(1));
        awaitScreen(ThresholdActivity.class);
        // The stored ceiling starts at 65; saving 20 must reach the main screen's temperature
        // dashboard as its end label.
        assertEquals("65", text(R.id.et_temp_high));
        type(R.id.et_temp_high, "20");
        click(R.id.btn_save);
        assertEquals("保存成功", toast());
        awaitScreen(SensorSettingsActivity.class);
        click(R.id.title_back);
        assertTrue(a() == first);
        DashBoard temperature = a().findViewById(R.id.dashboard_temperature);
        assertEquals("20", temperature.textEnd);

        // A test: 25 °C is now above the ceiling.
        click(R.id.btn_read);
        sensor.send("BBBB0102");
        assertEquals(request("FFFFFFFF", 0x25), sensor.read());
        sensor.reply(ID, 0x26, "");
        assertEquals(request(ID, 0x27), sensor.read());
        // A temperature of 2500 is displayed as 25.00, above the new ceiling of 20, so the
        // dashboard takes the error end colour.
        sensor.send(MainScreenTest.readings(2500, 101500, 4500, 101250, 250, 4000, 99500));
        assertEquals("25.00", ReflectionHelpers.getField(temperature, "secondText"));
        assertEquals(a().getResources().getColor(R.color.progress_err_end),
                (int) ReflectionHelpers.getField(temperature, "progressEndColor"));
    }

    @Test
    public void aResetPasswordIsTheOneTheNextLoginTakes() throws Exception {
        login("admin", "admin", ID);
        click(row(6));
        awaitScreen(PasswordResetActivity.class);
        type(R.id.et_new_password, "n3w");
        type(R.id.et_repeat_password, "n3w");
        click(R.id.btn_save);
        assertEquals(a().getString(R.string.pwd_change_success), toast());
        awaitScreen(SensorSettingsActivity.class);
        click(R.id.btn_logout);
        awaitScreen(LoginActivity.class);
        enter("admin", "admin");
        // The old password is refused and the new one accepted, so the reset was stored where the
        // login reads it.
        assertEquals("登录失败，用户名或密码错误", toast());
        enter("admin", "n3w");
        assertEquals("admin 登录成功", toast());
        identify(ID);
    }

    @Test
    public void theThirdPartySwitchKeepsItsStateAndTheLoginRoleFollowsIt() throws Exception {
        login("root", "root", ID);
        click(row(2));
        awaitScreen(ThirdSensorSettingsActivity.class);
        Switch third = a().findViewById(R.id.sw_sensor);
        assertFalse(third.isChecked());
        click(third);
        click(R.id.title_back);
        click(row(2));
        awaitScreen(ThirdSensorSettingsActivity.class);
        assertTrue(((Switch) a().findViewById(R.id.sw_sensor)).isChecked());
        click(R.id.title_back);
        click(R.id.btn_logout);
        awaitScreen(LoginActivity.class);
        enter("admin", "admin");
        identify(FOREIGN);
        // With the switch on, the same FOREIGN id that greyed rows 0 and 2 for admin now gives
        // role 2 with both rows clickable.
        assertEquals(2, a().getIntent().getIntExtra("role_key", -1));
        assertTrue(row(0).isClickable() && row(2).isClickable());
    }

    @Test
    public void theOperationLogListsTheSavedLinesAndShowsAFile() throws Exception {
        login("root", "root", ID);
        click(row(4));
        awaitScreen(ViewOperateLogListActivity.class);
        // Exactly one log file is listed, and opening it shows the root login line.
        assertEquals(1, ((RecyclerView) a().findViewById(R.id.recycle_view)).getAdapter().getItemCount());
        assertTrue(((TextView) row(0).findViewById(R.id.tv_name)).getText().toString().endsWith(".log"));
        click(row(0));
        awaitScreen(ViewLogActivity.class);
        assertTrue(text(R.id.tv_log).contains("账户 [root] 登录成功"));
    }

    @Test
    public void factoryResetIsSentAndItsReplyShowsSuccess() throws Exception {
        login("root", "root", ID);
        Activity settings = a();
        click(row(1));
        // Factory reset asks for confirmation in a dialog first; the request is written only after
        // its confirm button is pressed.
        click(ShadowAlertDialog.getLatestDialog().findViewById(R.id.btn_confirm));
        assertEquals(request(ID, 0x49), sensor.read());
        sensor.reply(ID, 0x4A, "");
        click(awaitDialog(R.string.restore_factory_success, 15000).findViewById(R.id.btn_confirm));
        // On success the settings screen is destroyed and the app is back on the first main
        // screen.
        assertTrue(settings.isDestroyed());
        assertTrue(a() == first);
    }

    @Test
    public void theTimePickersOkSetsTheClock() throws Exception {
        login("admin", "admin", ID);
        click(row(5));
        AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((DatePicker) picker.findViewById(R.id.date_picker)).updateDate(2031, 4, 20);
        TimePicker time = picker.findViewById(R.id.time_picker);
        time.setHour(10);
        time.setMinute(30);
        click(picker.getButton(AlertDialog.BUTTON_POSITIVE));
        Calendar clock = Calendar.getInstance();
        // ShadowSystem gives Robolectric's clock, which the positive button is expected to have
        // set.
        clock.setTimeInMillis(ShadowSystem.currentTimeMillis());
        assertEquals("2031-4-20 10:30", String.format("%d-%d-%d %d:%d", clock.get(Calendar.YEAR),
                clock.get(Calendar.MONTH), clock.get(Calendar.DAY_OF_MONTH),
                clock.get(Calendar.HOUR_OF_DAY), clock.get(Calendar.MINUTE)));
    }

    @Test
    public void exitFinishesTheAppsTask() throws Exception {
        login("root", "root", ID);
        Activity settings = a();
        click(row(5));
        // After the exit row no activity is current, and both the settings screen and the main
        // screen are destroyed.
        assertNull(a());
        assertTrue(settings.isDestroyed() && first.isDestroyed());
    }

    @Test
    public void withNoSensorTheLoginShowsTheBaudRateErrorAndCloses() throws Exception {
        openLogin();
        enter("root", "root");
        Activity login = a();
        // No reply ever comes, so the wait lasts up to 20 seconds for the login screen to finish
        // on its own and show the baud rate error.
        AppHost.await("the watchdog", 20000, login::isFinishing);
        assertEquals(login.getString(R.string.test_btl_error), MainScreenTest.toast());
        assertTrue(a() == first);
        // A byte on the line ends the read the closed port still had waiting.
        sensor.send("BB");
    }

    @Test
    public void thresholdsPasswordAndConeRefuseBadInput() throws Exception {
        // The admin password is preset to n3w, so the first password case can use admin as a wrong
        // original password.
        SPUtils.getInstance(RuntimeEnvironment.getApplication()).put("admin", "n3w");
        login("admin", "n3w", ID);
        click(row(1));
        // Each ceiling is refused with its own message: not a number, above 85, and below the
        // floor.
        String[][] refused = {{"abc", "温度上限格式不正确"}, {"90", "温度范围只能输入 -45~85"},
                {"-41", "温度上限不能低于下限"}};
        for (String[] c : refused) {
            type(R.id.et_temp_high, c[0]);
            click(R.id.btn_save);
            assertEquals(c[1], toast());
        }
        click(R.id.title_back);

        click(row(6));
        // Each case gives original, new and repeated password, then the name of the string
        // resource the toast must match.
        String[][] passwords = {{"admin", "a", "a", "old_pwd_wrong"}, {"n3w", "", "a", "new_pwd_empty"},
                {"n3w", "a", "b", "new_pwd_not_same"}};
        for (String[] c : passwords) {
            type(R.id.et_original_password, c[0]);
            type(R.id.et_new_password, c[1]);
            type(R.id.et_repeat_password, c[2]);
            click(R.id.btn_save);
            assertEquals(a().getString(a().getResources().getIdentifier(c[3], "string", a().getPackageName())), toast());
        }
        click(R.id.title_back);
        // After all the refusals the stored password is still n3w and the stored ceiling still 65.
        assertEquals("n3w", SPUtils.getInstance(a()).get("admin"));
        assertEquals("65", new Gson().fromJson((String) SpUtil.get(a(), "id_key", ""), ThresholdBean.class).temperatureCeiling);

        click(row(2));
        // Saving the cone screen with every field empty is refused before anything is written.
        click(button(a().findViewById(android.R.id.content)));
        assertEquals(a().getString(R.string.input_empty), MainScreenTest.toast());
    }

    @Test
    public void baudRateAndConeWritesFailWithoutTheirReply() throws Exception {
        login("admin", "admin", ID);
        click(row(0));
        click(R.id.tv_confirm);
        // With no reply the baud rate write fails after its timeout, and the test then returns to
        // the settings screen and sends a beacon.
        assertEquals(frame(ID, 0x3C, "03"), sensor.read());
        click(awaitDialog(R.string.set_baud_rate_failed, 15000).findViewById(R.id.btn_confirm));
        awaitScreen(SensorSettingsActivity.class);
        sensor.beacon();

        click(row(2));
        type(R.id.et_egg_num, "EGG7");
        type(R.id.et_cone_num, "CONE9");
        click(button(a().findViewById(android.R.id.content)));
        String sent = frame(ID, 0x32, hex("EGG7")) + frame(ID, 0x36, hex("CONE9"));
        assertEquals(sent, read(sent.length()));
        // A 00 reply to the second field is enough to produce the failure dialog.
        sensor.reply(ID, 0x33, "FF");
        sensor.reply(ID, 0x37, "00");
        awaitDialog(R.string.set_cone_info_failed, 15000);
    }

    @Test
    public void sensorIdAndFactoryResetRefuseBadIdsAndFailOnOtherReplies() throws Exception {
        login("root", "root", ID);
        click(row(3));
        // A seven-character id and an id containing a letter both get the eight-character tip, and
        // nothing is sent.
        for (String id : new String[]{"1901123", "1901123A"}) {
            type(R.id.et_sensor_id, id);
            click(R.id.btn_save);
            assertEquals(a().getString(R.string.id_must_8bits_tip), toast());
        }
        type(R.id.et_sensor_id, "19015678");
        click(R.id.btn_save);
        assertEquals(frame(ID, 0x50, "1301162E"), sensor.read());
        // Type 0x52 in place of the 0x51 that the success test sends gives the failure toast.
        sensor.reply(ID, 0x52, "");
        assertEquals(a().getString(R.string.sensor_id_set_fail), toast());
        click(R.id.title_back);
        awaitScreen(SensorSettingsActivity.class);
        sensor.beacon();

        click(row(1));
        click(ShadowAlertDialog.getLatestDialog().findViewById(R.id.btn_confirm));
        assertEquals(request(ID, 0x49), sensor.read());
        // Type 0x4B in place of the 0x4A that the success test sends gives the failure dialog.
        sensor.reply(ID, 0x4B, "");
        awaitDialog(R.string.restore_factory_failed, 15000);
    }
}
