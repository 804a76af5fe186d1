/*
 * Controls access to sensor settings. The user logs in with a stored password or a built-in
 * account, and the activity then opens the serial port through SurfacePresenter and waits for the
 * sensor to answer. Once the port reports open, a read command is sent after three seconds. A
 * 22-character reply closes the port, picks a role, and passes the baud rate and part of the reply
 * to SensorSettingsActivity. A 30-second timer dismisses the loading dialog, and a 10-second
 * watchdog routes a baud rate that is still not fixed into the error path that closes the page.
 */
package com.solridex.zzf.cacacaca.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.blankj.utilcode.util.ToastUtils;
import com.solridex.zzf.cacacaca.R;
import com.solridex.zzf.cacacaca.constant.Constant.Command;
import com.solridex.zzf.cacacaca.account.AccountManager;
import com.solridex.zzf.cacacaca.bean.RawData;
import com.solridex.zzf.cacacaca.presenter.SurfaceContract;
import com.solridex.zzf.cacacaca.presenter.SurfacePresenter;
import com.solridex.zzf.cacacaca.utils.SPUtils;
import com.solridex.zzf.cacacaca.utils.Slog;
import com.solridex.zzf.cacacaca.utils.ToastHelper;
import com.handset.serialportlib.ByteUtils;

import java.lang.reflect.Method;

/**
 * Presenter callbacks that touch views switch to the UI thread with runOnUiThread first.
 */
public class LoginActivity extends BaseActivity implements SurfaceContract.ISerialView {

    private static final String logTag = "HANDSET-EX";
    /**
     * Upper bound for the loading dialog: 30 000 ms after login starts, it is dismissed even if no
     * sensor data has arrived.
     */
    private static final int DIALOG_TIMEOUT = 30 * 1000;

    /**
     * Delay in ms between the port reporting open and sending the identification read command.
     */
    private static final int READ_TIMEOUT = 3000;

    private EditText etPwd;
    private EditText etUserName;
    /**
     * Created with the activity on the main thread, so the delayed read command runs on the main
     * looper.
     */
    private Handler mHandlerIdRead = new Handler();
    private Runnable mRunnableIdRead;

    /**
     * Last value reported by onSerialBaudRate; it stays null until a report arrives and is passed
     * on to the settings screen.
     */
    private Integer baudRate;
    private SurfacePresenter mPresenter;
    private AlertDialog alertDialog;
    private static int role = 2;

    private Runnable mRunnableAlertDialog;
    Handler mHandlerAlertDialog = new Handler();


    private Handler mHandlerWatchDog = new Handler();
    /**
     * Runs 10 s after an errorCode 0 report. If the presenter still has no fixed baud rate, it
     * raises error 1 through the view, which closes the port and the page.
     */
    private Runnable mRunnableWatchDog = () -> {
        if (mPresenter.isBaudRateNotFixed()) {
            Log.e(logTag, "login activity watch dog check, no data match!");
            mPresenter.getSerialView().onSerialError(1);
        } else {
            Log.i(logTag, "login activity watch dog check, data report normally");
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setWindowBrightness(1.0f);
        setWindowBackLightFlag(true);
        setContentView(R.layout.activity_login);
        ImageView ivBack = findViewById(R.id.title_back);
        findViewById(R.id.title_layout).setBackground(null);
        ivBack.setVisibility(View.VISIBLE);
        ivBack.setImageResource(R.mipmap.img_back);
        ivBack.setOnClickListener(view -> finish());

        etPwd = findViewById(R.id.et_pwd);
        etUserName = findViewById(R.id.et_user_name);
        findViewById(R.id.btn_login).setOnClickListener(view -> login());
        findViewById(R.id.btn_power_off).setOnClickListener(view -> powerOff());
        mPresenter = new SurfacePresenter(this);
        // An existing session skips the form and starts identification right away.
        checkLoginStatus();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels a pending watchdog so it cannot raise an error after the page leaves the
        // foreground.
        removeHandlerWatchDog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        removeHandlerWatchDog();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (im != null) {
            View view = getCurrentFocus();
            if (view != null)
                im.hideSoftInputFromWindow(getCurrentFocus().getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
        return super.onTouchEvent(event);
    }

    private void login() {
        if (checkoutLoginInfo()) {
            Log.i(logTag, "auth ok, go to setting view.");
            alertDialog = ToastHelper.showTipDialog(LoginActivity.this, R.mipmap.img_loading, R.string.identifying);
            // The port is opened on a worker thread with its own Looper. The handler calls open()
            // after 500 ms and then quits that looper so the thread can end.
            new Thread(() -> {
                Looper.prepare();
                new Handler().postDelayed(() -> {
                    mPresenter.open();
                    Looper.myLooper().quit();
                }, 500L);
                Looper.loop();

            }).start();

            // Forced dismissal so the loading dialog cannot stay up if the sensor never answers;
            // onSerialData cancels it on success.
            mRunnableAlertDialog = () -> {
                Log.i(logTag, "alertDialog force close!");
                alertDialog.dismiss();
            };
            mHandlerAlertDialog.postDelayed(mRunnableAlertDialog, DIALOG_TIMEOUT);
        }
    }

    /**
     * 通过反射调用 IPowerManager 关机
     */
    private void powerOff() {
        try {
            // Gets the power service binder from ServiceManager and turns it into an IPowerManager
            // proxy with Stub.asInterface, all by reflection.
            Class<?> SMclazz = Class.forName("android.os.ServiceManager");
            Method mtdGetService = SMclazz.getMethod("getService", String.class);
            Object oRemoteService = mtdGetService.invoke(null, "power");

            Class<?> IPMclazz = Class.forName("android.os.IPowerManager$Stub");
            Method mtdAsInterface = IPMclazz.getMethod("asInterface", IBinder.class);
            Object oIPowerManager = mtdAsInterface.invoke(null, oRemoteService);

            oIPowerManager.getClass().getMethods();

            // shutdown is looked up by its exact (boolean, String, boolean) signature. Any
            // reflection or permission failure lands in the catch and shows a toast.
            Method mtdShutdown = oIPowerManager.getClass().getMethod("shutdown", boolean.class, String.class, boolean.class);
            mtdShutdown.invoke(oIPowerManager, false, "shutdown", true);
        } catch (Exception e) {
            Log.e(logTag, e.toString(), e);
            Toast.makeText(this, "关机失败", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSerialOpen(boolean isOpen) {
        this.runOnUiThread(() -> {
            if (isOpen) {
                // The command is built by genCmd from address FFFFFFFF and COMMAND_25; the reply
                // comes back through onSerialData.
                mRunnableIdRead = () -> {
                    String cmd = genCmd("FFFFFFFF", Command.COMMAND_25);
                    Log.e(logTag, "login activity cmd: " + cmd);
                    mPresenter.write(cmd);

                };
                mHandlerIdRead.postDelayed(mRunnableIdRead, READ_TIMEOUT);
            } else {
                Log.i(logTag, "port is closing!");
            }
        });

    }

    @Override
    public void onSerialBaudRate(Integer baudRate) {
        this.baudRate = baudRate;
    }

    @Override
    public void onSerialData(RawData rawData) {
        if (rawData.getItemType() == 0) {
            //传感器反馈数据须足够的长度位(22)
            String data = rawData.getMessage();
            Log.i(logTag, "LoginActivity onSerialData: " + data);
            // Only item type 0 with exactly 22 characters counts as a sensor answer. Other
            // messages are ignored, and both timers keep running.
            if (data.length() == 22) {
                // Dismisses the dialog, cancels both timers and closes the port before leaving, so
                // no late callback acts on a finished page.
                alertDialog.dismiss();
                removeHandlerWatchDog();
                removeHandlerAlertDialog();
                mPresenter.close();
                boolean isRoot = AccountManager.get().getUserId().equals("root");
               boolean sensorThirdEnable = SPUtils.getInstance(this).get("sensor_third_enable", false);
                boolean isOwn = isOwnSensor(data);
                Log.i(logTag, "onSerialData: isRoot: " + isRoot + ", sensorThirdEnable: " + sensorThirdEnable + ", isOwn: " + isOwn);
                // Role 2 if the user is root, third-party sensors are enabled in preferences, or
                // the sensor number marks it as own; otherwise 0.
                int roleType = 0;
                if (isRoot || sensorThirdEnable || isOwn) {
                    roleType = 2;
                }
                // Characters 4 to 11 of the reply are bytes 2 to 5, the same bytes isOwnSensor
                // decodes into the sensor number.
                SensorSettingsActivity.open(baudRate, roleType, data.substring(4, 12), this);
                finish();
            }
        }
    }

    private boolean isOwnSensor(String data) {
        // Drops the last 4 hex characters (2 bytes), then builds (b2*100+b3)*10000 plus b4b5 as a
        // 16-bit value. Example: b2=0x01, b3=0x02, b4=0x03, b5=0xE8 gives 102*10000+1000 =
        // 1021000, padded to "01021000"; digit 4 is '1', so the sensor counts as own.
        byte[] bytes = ByteUtils.hexStrToBytes(data.substring(0, data.length() - 4));
        int no = (bytes[2] & 0xff) * 100 + (bytes[3] & 0xff);
        no *= 10000;
        no += (+(bytes[4] & 0xff) << 8) + (bytes[5] & 0xff);
        // Left-pads with zeros and keeps the last 8 digits; a low part above 9999 carries into the
        // higher digits.
        String s = "00000000" + String.valueOf(no);
        String sensorNo = s.substring(s.length() - 8);
        Log.i(logTag, "isThirdSensor: " + sensorNo + ", position[4]: " + sensorNo.charAt(4));
        return sensorNo.charAt(4) == '1';
    }


    @Override
    public void onSerialError(Integer errorCode) {
        Log.i(logTag, "LoginActivity onSerialError, errorCode: " + errorCode);
        // Error 0 only arms the 10 s watchdog on mHandlerWatchDog. That handler belongs to the
        // main thread, so the check runs there.
        if (errorCode == 0) {           //不影响整个流程，只是检测 10s 看有没有数据上来
            new Thread(() -> {
                Looper.prepare();
                mHandlerWatchDog.postDelayed(mRunnableWatchDog, 10 * 1000L);
                Looper.myLooper().quit();
                Looper.loop();

            }).start();
            return;

        } else { //任何其他错误则提示后关闭页面
            // Any other code shuts the input stream and the port and cancels the watchdog. Then,
            // on the UI thread, it shows the error, dismisses the dialog and finishes.
            mPresenter.closeIs();
            mPresenter.close();
            removeHandlerWatchDog();

            this.runOnUiThread(() -> {
                ToastUtils.showShort(R.string.test_btl_error);
                mPresenter.close();
                alertDialog.dismiss();
                finish();
            });
        }
    }

    private void checkLoginStatus() {
        boolean isLogin = AccountManager.get().isLogin();
        if (isLogin) {
            login();
        }
    }

    /**
     * Checks run in order: an active session passes at once; an empty username, then an empty
     * password, fail with their own toast; then the password stored under the username key is
     * compared.
     */
    private boolean checkoutLoginInfo() {
        if (AccountManager.get().isLogin()) {
            return true;
        }

        String pwd = etPwd.getText().toString();
        String username = etUserName.getText().toString();
        if (TextUtils.isEmpty(username)) {
            Toast.makeText(this, "登录失败，用户名为空", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (TextUtils.isEmpty(pwd)) {
            Toast.makeText(this, "登录失败，密码为空", Toast.LENGTH_SHORT).show();
            return false;
        }

        String pwdSp = SPUtils.getInstance(this).get(username);
        Log.i(logTag, "username: " + username);
        // With no stored password, only the built-in root and admin accounts with their matching
        // passwords log in; any other pair falls through to the generic failure toast.
        if (TextUtils.isEmpty(pwdSp)) {
            if ("root".equals(username)) {
                if ("root".equals(pwd)) {
                    Toast.makeText(this, "root 登录成功", Toast.LENGTH_SHORT).show();
                    AccountManager.get().login("root", "root");
                    Slog.save(logTag, "账户 [root] 登录成功");
                    return true;
                }
            } else if ("admin".equals(username)) {
                if ("admin".equals(pwd)) {
                    AccountManager.get().login("admin", "admin");
                    Toast.makeText(this, "admin 登录成功", Toast.LENGTH_SHORT).show();
                    Slog.save(logTag, "账户 [admin] 登录成功");
                    return true;
                }
            }
        } else {
            // A stored password must match exactly, and the session is then saved under the typed
            // username.
            if (pwdSp.equals(pwd)) {
                AccountManager.get().login(username, pwdSp);
                Toast.makeText(this, username + " 登录成功", Toast.LENGTH_SHORT).show();
                return true;
            }
        }
        Toast.makeText(this, "登录失败，用户名或密码错误", Toast.LENGTH_SHORT).show();
        return false;
    }

    private void removeHandlerWatchDog() {

        // removeCallbacks does nothing for a runnable that is not pending, so this can be called
        // from several exit paths.
        mHandlerWatchDog.removeCallbacks(mRunnableWatchDog);
    }

    private void removeHandlerAlertDialog() {
        // Cancels the 30 s dialog timeout; it is only called once the sensor has answered.
        mHandlerAlertDialog.removeCallbacks(mRunnableAlertDialog);


    }


}
