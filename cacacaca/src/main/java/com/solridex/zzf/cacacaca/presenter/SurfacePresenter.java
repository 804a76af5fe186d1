/*
 * Drives one serial device: it opens the device, works out its baud rate, passes received frames
 * to a view and writes user text to it. The no-argument open() tries 38400, 19200 and then 9600,
 * and keeps the first rate at which a short burst whose hex text starts with BBBB arrives. It then
 * starts two Rx pipelines. One is a receive loop on Schedulers.single() that filters bursts
 * through validate, crcVerify and dataVerify. The other is a send pipeline that write() feeds
 * through a stored emitter. Both deliver RawData to the view on the main thread, and close()
 * clears the matched-rate flags and disposes both pipelines before any reopen.
 */
package com.solridex.zzf.cacacaca.presenter;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.solridex.zzf.cacacaca.R;
import com.solridex.zzf.cacacaca.bean.RawData;
import com.solridex.zzf.cacacaca.constant.Constant;
import com.solridex.zzf.cacacaca.utils.SplitUtils;
import com.google.common.base.Splitter;
import com.handset.serialportlib.ByteUtils;
import com.handset.serialportlib.CRCUtils;
import com.handset.serialportlib.SerialPort;

import io.reactivex.BackpressureStrategy;
import io.reactivex.Flowable;
import io.reactivex.FlowableOnSubscribe;
import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashSet;

import org.joda.time.DateTime;

public class SurfacePresenter {

    /**
     * Both sysfs paths get the same one-character status from initBLNStatus: '1' when a port opens
     * and '0' on close().
     */
    private static final String POWER_EN_PATH = "/sys/class/peijian_dev/function/PeijianPowerEn";
    private static final String POGO_WAKE = "/sys/class/peijian_dev/function/pogo_wake";
    /** Serial device path. */
    private static final String SERIAL_PATH = "dev/ttyHSL1";
    private static final String mDateFormat = "HH:mm:ss:SSS";

    /**
     * Null whenever no port is open; the open methods, the send pipeline and the receive loop all
     * check this field or dereference it.
     */
    private SerialPort mSerialPort;

    private SurfaceContract.ISerialView mSerialView;

    private Disposable mReceiveDisposable;
    private Disposable mSendDisposable;

    /**
     * Set when onSendSubscribe subscribes, and cleared by close(); write() treats null as "port
     * not open".
     */
    private ObservableEmitter<String> mEmitter;

    /**
     * Every non-empty string sent is added here, so duplicates collapse and first-send order is
     * kept; onDestroy writes it back to preferences.
     */
    private LinkedHashSet<String> mSendHistory;
    /**
     * Read from preferences in the constructor; isHexReceive is set to true there and is never
     * changed in the shown code, so received bursts are always shown as hex.
     */
    private boolean isHexSend;
    private boolean isHexReceive;
    private boolean isShowSend;
    private boolean isShowTime;
    /**
     * Serial line settings are reloaded from preferences by refreshValueFormSp at the start of
     * each open call.
     */
    private int mCheckDigit;
    private int mDataBits;
    private int mStopBit;

    private static final String logTag = "HANDSET-EX";


    /** This value must be set to false at first. */
    private boolean isInterrupted;

    private static final Integer BAUD_RATE_HIGH = 38400;
    private static final Integer BAUD_RATE_MEDIUM = 19200;
    private static final Integer BAUD_RATE_LOW = 9600;
    /**
     * At most one of these becomes true during open(); they stay set until close() calls
     * resetBaudRateFlag, and isBaudRateNotFixed reports whether none matched.
     */
    private boolean isHighBaudRate = false;
    private boolean isMediumBaudRate = false;
    private boolean isLowBaudRate = false;
    /**
     * Reads attempted per baud rate before moving on to the next rate; also the receive loop's
     * resubscriptions after a read error.
     */
    private static final Integer TRY_TIMES = 3;
    /**
     * Stream used only while probing rates in open(); closeIs closes it, while the receive loop
     * fetches its own stream.
     */
    private InputStream is = null;

    /**
     * Reads the display and send options from preferences once, so later preference changes to
     * these flags take effect only in a new presenter.
     */
    public SurfacePresenter(SurfaceContract.ISerialView iSerialView) {
        mSerialView = iSerialView;
        isHexReceive = true;
        isHexSend = SPUtils.getInstance().getBoolean("setting_send_type", true);
        isShowSend =
            SPUtils.getInstance().getBoolean("setting_receive_show_send", true);
        isShowTime =
            SPUtils.getInstance().getBoolean("setting_receive_show_time", true);
        try {
            // Preferences hand the stored set back as a plain HashSet, so it is copied into a
            // LinkedHashSet. The 30 is an initial capacity, not a size limit.
            mSendHistory = new LinkedHashSet<>(SPUtils.getInstance()
                .getStringSet("send_history", new LinkedHashSet<String>(30)));
        } catch (ClassCastException e) {
            // A stored value of another type lands here, and the history then starts empty instead
            // of failing construction.
            Log.e(logTag, "SurfacePresenter: " + e.getMessage());
            mSendHistory = new LinkedHashSet<>(30);
        }
    }

    /**
     * Values are stored as strings and parsed here, so a non-numeric stored value throws
     * NumberFormatException out of either open method.
     */
    private void refreshValueFormSp() {
        mCheckDigit = Integer.parseInt(
            SPUtils.getInstance().getString("check_digit", "0"));
        mDataBits = Integer
            .parseInt(SPUtils.getInstance().getString("data_bits", "8"));
        mStopBit =
            Integer.parseInt(SPUtils.getInstance().getString("stop_bit", "1"));
    }

    /**
     * True until a probe in open() matches a rate; open(Integer) never sets the flags, so it stays
     * true after a fixed-rate open.
     */
    public boolean isBaudRateNotFixed() {
        Log.i(logTag, "isHighBaudRate: " + isHighBaudRate + ", isMediumBaudRate: " + isMediumBaudRate +
            ", isLowBaudRate: " + isLowBaudRate);
        return !isHighBaudRate && !isMediumBaudRate && !isLowBaudRate;
    }

    /**
     * Blocks the calling thread for at least four seconds plus the reads, so it should not run on
     * the main thread. Each rate gets up to TRY_TIMES bursts. A burst matches if its hex text
     * starts with BBBB and is at most 20 characters long. A read returning -1 ends that rate's
     * attempts early. On no match the stream and port are closed before the next rate is tried,
     * and after 9600 fails the view gets onSerialError(1).
     */
    public void open() {
        refreshValueFormSp();
        try {
            /** Open serial port with 38400 baud rate. */
            mSerialPort = new SerialPort(new File(SERIAL_PATH),
                BAUD_RATE_HIGH, mCheckDigit, mDataBits, mStopBit, 0);
        } catch (Exception e) {
            Log.e(logTag, "mSerialPort Open High Port Exception: " + e.getMessage());
            ToastUtils.showLong(R.string.open_serial_port_failure);
        }
        if (null != mSerialPort) {
            // Code 0 is sent as soon as the 38400 port opens, before any probing.
            mSerialView.onSerialError(0);
            isInterrupted = false;
            // The device is powered and woken through the sysfs files before the delay, giving it
            // time to start sending before the first read.
            initBLNStatus('1');
            /**
             * Wait 4 seconds.
             */
            try {
                Thread.sleep(4000);
            } catch (InterruptedException e) {
                Log.e(logTag, e.getMessage());
            }

            try {
                /**
                 * Try three times.
                 */
                is = mSerialPort.getInputStream();
                for (int i = 0; i < TRY_TIMES; i++) {
                    // A flag already set by an earlier open() without close() breaks out at once
                    // and goes straight to the match branch below.
                    if (isHighBaudRate || null == mSerialPort || null == is) {
                        break;
                    }
                    // Blocks until the device sends a byte; this is what makes the probe wait for
                    // traffic.
                    int headInt = is.read();
                    if (headInt != -1 ) {
                        // Polls every millisecond until two successive available() counts agree,
                        // treating that as the end of the burst.
                        while (true) {
                            // Wait until the available byte count stops changing.
                            int nBytes = is.available();
                            SystemClock.sleep(1);
                            if (nBytes == is.available()) {
                                break;
                            }
                        }
                        int length = is.available();
                        // Index 0 is reserved for the byte already taken by read(); for example,
                        // 12 further bytes give a 13-byte buffer filled from index 1.
                        byte[] tempBuffer = new byte[length + 1];
                        int k = is.read(tempBuffer, 1, length);

                        /** Add the first byte (cast int to byte) */
                        tempBuffer[0] = (byte) (headInt & 0xff);
                        String trigger = ByteUtils.bytesToHexStr(tempBuffer);
                        Log.v(logTag, "High triggerPacket: " + trigger + ", length: " + k);
                        // A burst of only the head byte uses up one of the TRY_TIMES attempts
                        // without being able to match.
                        if (trigger.length() <= 2) {
                            continue;
                        }
                        if (trigger.startsWith("BBBB")) {
                            // Hex text such as BBBB followed by up to 16 more characters matches;
                            // longer bursts that start with BBBB do not.
                            if (trigger.length() <= 20) {
                                isHighBaudRate = true;
                            }
                        }
                    } else {
                        break;
                    }
                }
            } catch (Exception e) {
                Log.e(logTag, "isHighBaudRate Exception: " + e.getMessage());
                // A read error closes only the probe stream and returns; mSerialPort stays as it
                // is and no view callback follows.
                closeIs();
                return;
            }

            if (isHighBaudRate) {
                Log.i(logTag, "Match BaudRate 38400 Successfully");
                // The receive loop takes a fresh stream from mSerialPort, so the probe stream is
                // left open here.
                onReceiveSubscribe();
                onSendSubscribe();
                mSerialView.onSerialBaudRate(BAUD_RATE_HIGH);
                mSerialView.onSerialOpen(null != mSerialPort);
                return;
            }

            // The probe stream is released and the port closed before reopening the same device
            // path at the next rate.
            closeIs();
            if (null != mSerialPort){
                mSerialPort.close();
                mSerialPort = null;
            }
            try {
                /** Open serial port with 19200 baud rate. */
                mSerialPort = new SerialPort(new File(SERIAL_PATH),
                    BAUD_RATE_MEDIUM, mCheckDigit, mDataBits, mStopBit, 0);
            } catch (Exception e) {
                Log.e(logTag, "mSerialPort Open Medium Port Exception: " + e.getMessage());
                ToastUtils.showLong(R.string.open_serial_port_failure);
            }
            if (null != mSerialPort) {
                try {
                    is = mSerialPort.getInputStream();
                    for (int i = 0; i < TRY_TIMES; i++) {
                        if (isMediumBaudRate || null == mSerialPort || null == is) {
                            break;
                        }
                        int headInt = is.read();
                        if (headInt != -1) {
                            while (true) {
                                // Wait until the available byte count stops changing.
                                int nBytes = is.available();
                                SystemClock.sleep(1);
                                if (nBytes == is.available()) {
                                    break;
                                }
                            }
                            int length = is.available();
                            byte[] tempBuffer = new byte[length + 1];
                            int k = is.read(tempBuffer, 1, length);

                            /** Add the first byte (cast int to byte) */
                            tempBuffer[0] = (byte) (headInt & 0xff);
                            String trigger = ByteUtils.bytesToHexStr(tempBuffer);
                            Log.v(logTag, "Medium triggerPacket: " + trigger + ", length: " + k);
                            if (trigger.length() <= 2) {
                                continue;
                            }
                            if (trigger.startsWith("BBBB")) {
                                if (trigger.length() <= 20) {
                                    isMediumBaudRate = true;
                                }
                            }
                        } else {
                            break;
                        }
                    }
                } catch (Exception e) {
                    Log.e(logTag, "isMediumBaudRate Exception: " + e.getMessage());
                    closeIs();
                    return;
                }

                if (isMediumBaudRate) {
                    Log.i(logTag, "Match BaudRate 19200 Successfully");
                    onReceiveSubscribe();
                    onSendSubscribe();
                    mSerialView.onSerialBaudRate(BAUD_RATE_MEDIUM);
                    mSerialView.onSerialOpen(null != mSerialPort);
                    return;
                }
            } else {
                // If the 19200 port cannot be opened, probing stops here after the toast, and 9600
                // is not tried.
                return;
            }

            closeIs();
            if (null != mSerialPort){
                mSerialPort.close();
                mSerialPort = null;
            }
            try {
                /** Open serial port with 9600 baud rate. */
                mSerialPort = new SerialPort(new File(SERIAL_PATH),
                    BAUD_RATE_LOW, mCheckDigit, mDataBits, mStopBit, 0);
            } catch (Exception e) {
                Log.e(logTag, "mSerialPort Open Low Port Exception: " + e.getMessage());
                ToastUtils.showLong(R.string.open_serial_port_failure);
            }
            if (null != mSerialPort) {
                try {
                    is = mSerialPort.getInputStream();
                    for (int i = 0; i < TRY_TIMES; i++) {
                        if (isLowBaudRate || null == mSerialPort || null == is) {
                            break;
                        }
                        int headInt = is.read();
                        if (headInt != -1) {
                            while (true) {
                                // Wait until the available byte count stops changing.
                                int nBytes = is.available();
                                SystemClock.sleep(1);
                                if (nBytes == is.available()) {
                                    break;
                                }
                            }
                            int length = is.available();
                            byte[] tempBuffer = new byte[length + 1];
                            int k = is.read(tempBuffer, 1, length);

                            /** Add the first byte (cast int to byte) */
                            tempBuffer[0] = (byte) (headInt & 0xff);
                            String trigger = ByteUtils.bytesToHexStr(tempBuffer);
                            Log.v(logTag, "Low triggerPacket: " + trigger + ", length: " + k);
                            if (trigger.length() <= 2) {
                                continue;
                            }
                            if (trigger.startsWith("BBBB")) {
                                if (trigger.length() <= 20) {
                                    isLowBaudRate = true;
                                }
                            }
                        } else {
                            break;
                        }
                    }
                } catch (Exception e) {
                    Log.e(logTag, "isLowBaudRate Exception: " + e.getMessage());
                    closeIs();
                    return;
                }

                if (isLowBaudRate) {
                    Log.i(logTag, "Match BaudRate 9600 Successfully");
                    onReceiveSubscribe();
                    onSendSubscribe();
                    mSerialView.onSerialBaudRate(BAUD_RATE_LOW);
                    mSerialView.onSerialOpen(null != mSerialPort);
                }else {
                    closeIs();
                    if (null != mSerialPort){
                        mSerialPort.close();
                        mSerialPort = null;
                    }
                    mSerialView.onSerialError(1);
                }
            }
        }
    }

    /**
     * Opens at the given rate with no probing and no start-up delay. The view hears
     * onSerialOpen(false) if the port could not be created, and onSerialError is not called on
     * this path.
     */
    public void open(Integer baudRate) {
        if (null == baudRate){
            Log.i(logTag, "onSerialBaudRate null");
            return;
        }

        refreshValueFormSp();
        try {
            Log.i(logTag, "onSerialBaudRate: " + baudRate);
            mSerialPort = new SerialPort(new File(SERIAL_PATH),
                baudRate, mCheckDigit, mDataBits, mStopBit, 0);
        } catch (IOException e) {
            Log.e(logTag, e.getMessage());
            ToastUtils.showLong(R.string.open_serial_port_failure);
        }
        if (null != mSerialPort) {
            initBLNStatus('1');
            // Must be cleared before onReceiveSubscribe, or the receive loop's while condition
            // would end at once after an earlier close().
            isInterrupted = false;
            onReceiveSubscribe();
            onSendSubscribe();
        }
        mSerialView.onSerialOpen(null != mSerialPort);
    }

    /**
     * Order matters: isInterrupted stops the receive loop after its current read returns,
     * disposing stops delivery, and clearing mEmitter makes write() show the "open first" toast.
     * The flags are reset so the next open() probes again. Because the port is closed through
     * Schedulers.single(), mSerialPort is null here before the device is closed.
     */
    public void close() {
        Log.i(logTag, "closing!!!");
        initBLNStatus('0');
        isInterrupted = true;
        disposable(mReceiveDisposable);
        disposable(mSendDisposable);
        mEmitter = null;
        if (null != mSerialPort) {
            // Closed on the receive loop's thread, so only once the read it has waiting returns.
            Schedulers.single().scheduleDirect(mSerialPort::close);
        }
        mSerialPort = null;
        // Without this, the next open() would skip probing at the rate that matched last time.
        resetBaudRateFlag();
        mSerialView.onSerialOpen(false);
    }

    private void resetBaudRateFlag() {
        isHighBaudRate = false;
        isMediumBaudRate = false;
        isLowBaudRate = false;
    }

    /**
     * Close inputStream;
     */
    public void closeIs() {
        // Safe to call repeatedly: after the first call the field is null and nothing more
        // happens.
        if (null != is){
            try {
                Log.i(logTag, "close is");
                is.close();
            } catch (Exception e) {
                Log.e(logTag, "close, Exception: {}" + e.getMessage());
            }
            is = null;
        }
    }

    /** Set BLN status. */
    public void initBLNStatus(char status) {
        setBLNStatus(status, POWER_EN_PATH);
        setBLNStatus(status, POGO_WAKE);
    }

    /**
     * A missing path is skipped silently, and write or close errors are only logged, so a device
     * without these files still opens normally.
     */
    private void setBLNStatus(char status, String path) {
        FileOutputStream fos = null;
        try {
            File file = new File(path);
            if (file.exists()) {
                fos = new FileOutputStream(file);
                // Writes the status character as a single byte
                fos.write(status);
                fos.flush();
            }
        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
        } finally {
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                Log.e(logTag, e.getMessage());
            }
        }
    }

    private void onSendSubscribe() {
        // The Observable.create lambda runs on subscribe(), so mEmitter is set before this method
        // returns. Because the chain has no subscribeOn, each write() runs the filter and the
        // output write on the caller's thread until observeOn. A string is written as hex-decoded
        // bytes when isHexSend is true and as ASCII bytes otherwise; for example "A1B2" sends two
        // bytes in hex mode and four in text mode. Sent strings reach the view with type 1 only
        // when isShowSend is true.
        mSendDisposable = Observable.create((ObservableOnSubscribe<String>)
            emitter -> mEmitter = emitter)
            .filter(s -> !TextUtils.isEmpty(s))
            .doOnNext(s -> mSendHistory.add(s))
            .doOnNext(s -> {
                Log.i(logTag, "Sent: " + addSpace(s.toUpperCase()));
                Log.d(logTag, "Sent 2: " + Arrays.toString(ByteUtils.hexStrToBytes(s)));
                mSerialPort.getOutputStream()
                    .write(isHexSend ? ByteUtils.hexStrToBytes(s) : ByteUtils.strToAsciiBytes(s));
                mSerialPort.getOutputStream().flush();
            })
            .observeOn(AndroidSchedulers.mainThread())
            .filter(s -> isShowSend)
            .subscribe(
                s -> mSerialView.onSerialData(new RawData(
                    1,
                    isShowTime ? DateTime.now().toString(mDateFormat) : "",
                    addSpace(s.toUpperCase()))), Throwable::printStackTrace
            );
    }

    /**
     * Reads bursts on Schedulers.single() and keeps those that pass validate, crcVerify and
     * dataVerify, in that order. On an error retry resubscribes up to TRY_TIMES times, fetching
     * the input stream again and restarting the loop; a further error ends the receive stream.
     */
    private void onReceiveSubscribe() {
        mReceiveDisposable = Flowable.create((FlowableOnSubscribe<byte[]>)
            emitter -> {
                InputStream is = mSerialPort.getInputStream();

                // isInterrupted is checked only between bursts, so the loop waits in read() until
                // data or end of stream arrives even after close() sets it.
                while (!isInterrupted && (null != mSerialPort) && (null != is)) {
                    int headInt = is.read();
                    // End of stream leaves the loop, and close() then tears down the whole session
                    // from this background thread.
                    if (headInt == -1) {
                       break;
                   }

                   while (true) {
                       // Wait until the available byte count stops changing.
                       int nBytes = is.available();
                       SystemClock.sleep(1);
                       if (nBytes == is.available()) {
                           break;
                       }
                   }
                   int length = is.available();
                    byte[] tempBuffer = new byte[length + 1];
                    is.read(tempBuffer, 1, length);

                    // Add first byte
                    tempBuffer[0] = (byte) (headInt & 0xff);
                    Log.v(logTag, "Received Raw: " + ByteUtils.bytesToHexStr(tempBuffer));
                    // Each burst is emitted as one array, so a frame split across two bursts is
                    // checked as two separate strings downstream.
                    emitter.onNext(tempBuffer);
                }
                Log.d(logTag, "onReceiveSubscribe close:");
                close();
            }, BackpressureStrategy.MISSING)
            .retry(TRY_TIMES)
            .map(bytes -> isHexReceive ? ByteUtils.bytesToHexStr(bytes) : ByteUtils.bytesToAscii(bytes))
            .filter(s -> validate(s))
            .filter(s -> crcVerify(s))
            .filter(s -> dataVerify(s))
            .map(s -> getBody(s))
            .subscribeOn(Schedulers.single())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                s -> {
                    Log.v(logTag, "Received: " + addSpace(s));
                    // Received frames are tagged 0, and sent ones 1 in onSendSubscribe; the
                    // timestamp is empty when isShowTime is false.
                    mSerialView.onSerialData(new RawData(
                    0,
                    isShowTime ? DateTime.now().toString(mDateFormat) : "",
                    s));
                    },
                Throwable::printStackTrace
            );
    }

    /**
     * Rejects empty text and text shorter than 22 characters, so a 10-byte burst shown as 20 hex
     * characters is dropped.
     */
    private boolean validate(String raw) {
        try {
            Log.v(logTag, "len: " + raw.length());
            return (!TextUtils.isEmpty(raw) && (raw.length() >= 22));
        } catch (Exception e) {
            Log.v(logTag, "validate, exp: " + e.getMessage());
        }
        return false;
    }

    /**
     * Each piece from SplitUtils.split with at least 4 characters must end with a 4-character CRC
     * of its middle. For a 30-character piece, the CRC is generated over characters 4 to 25 and
     * compared with characters 26 to 29. One mismatch rejects the whole burst, and any exception
     * also returns false.
     */
    private boolean crcVerify(String rawData) {
        try {
            Log.v(logTag, "crcVerify: " + rawData);
            for (String sub : SplitUtils.split(rawData)) {
                if (!TextUtils.isEmpty(sub) && (sub.length() >= 4)) {
                    String crc = CRCUtils.genCrc(sub.substring(4, sub.length() - 4));
                    String tail = sub.substring(sub.length() - 4);
                    if (!crc.equals(tail)) {
                        Log.w(logTag, "str: " + sub + " crc fail!");
                        return false;
                    }
                }
            }
            return true;
        } catch (Exception e) {
            Log.v(logTag, "crcVerify, exp: " + e.getMessage());
        }
        return false;
    }

    private boolean dataVerify(String rawData) {
        try {
            // Text over 200 characters is cut into 30-character chunks, and each chunk must start
            // with Constant.DDDD. For example, 211 characters give seven full chunks and a
            // 1-character tail. The tail makes substring throw, so the catch below then decides
            // the result from the first four characters alone.
            if (rawData.length() > 200) {
                for (String sub : Splitter.fixedLength(30).split(rawData)) {
                    Log.d(logTag, "dataVerify, data: " + sub);
                    if (!Constant.DDDD.equals(sub.substring(0, 4))) {
                        return false;
                    }
                }
            }else {
                // Short text needs more than 4 characters and must begin with Constant.DDDD.
                if (rawData.length() > 4) {
                    return Constant.DDDD.equals(rawData.substring(0, 4));
                }else {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            return rawData.length() > 5
                && Constant.DDDD.equals(rawData.substring(0, 4));
        }
    }

    /**
     * Returns its input unchanged; the map step in onReceiveSubscribe passes frames through as
     * they are.
     */
    private String getBody(String body) {
        return body;
    }

    /**
     * Groups even-length text into space-separated pairs, for example "A1B2C3" into "A1 B2 C3".
     * Odd-length text is returned as given, because pairing it would read past the last character.
     */
    private String addSpace(String s) {
        if (s.length() % 2 == 0) {
            // append space
            StringBuilder spaceStrBuilder = new StringBuilder();
            char[] charArray = s.toCharArray();
            for (int i = 0, length = charArray.length; i < length; i += 2) {
                // For even lengths the second test always holds, so in effect a space goes before
                // every pair but the first.
                if ((i != 0) && (i <= (length - 2))) {
                    spaceStrBuilder.append(" ");
                }
                spaceStrBuilder.append(charArray[i]).append(charArray[i + 1]);
            }
            return spaceStrBuilder.toString();
        }
        return s;
    }

    /**
     * Needs a successful open first; the string then passes through the send pipeline, with hex or
     * ASCII chosen by isHexSend.
     */
    public void write(String str) {
        if (null == mEmitter) {
            ToastUtils.showLong(R.string.open_serial_port_first);
            return;
        }
        if (TextUtils.isEmpty(str)) {
            Log.w(logTag, "Message is empty!");
            return;
        }
        mEmitter.onNext(str);
    }

    public void onDestroy() {
        close();
        // Saved after close() so the history includes everything sent in this session.
        SPUtils.getInstance().put("send_history", mSendHistory);
    }

    /**
     * Skips null or already-disposed handles, so close() can run before any subscription or more
     * than once.
     */
    private void disposable(Disposable disposable) {
        if ((null != disposable) && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }

    public SurfaceContract.ISerialView getSerialView() {
        return mSerialView;
    }
}
