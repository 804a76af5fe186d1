package com.fensatra.detector.presenter;

import android.text.TextUtils;
import android.util.Log;

import com.blankj.utilcode.util.SPUtils;
import com.fensatra.detector.bean.OriginMessage;
import com.fensatra.detector.constant.Constant;
import com.fensatra.detector.utils.Utils;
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
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.joda.time.DateTime;

/**
 * Owns the one serial port to the sensor, at 38400 baud. The sensor speaks only when asked, so
 * nothing is probed: open() opens the port on a worker thread and starts the receive and send
 * streams. Replies are cut into whole Modbus frames, their CRC is checked and removed, and each
 * goes to the latest view on the main thread as item type 0; sent frames are echoed as type 1.
 */
public class SurfacePresenter {

    /** Serial device path. */
    private static final String SERIAL_PATH = "dev/ttyHSL1";
    /**
     * Joda pattern, e.g. 14:05:09:123.
     */
    private static final String mDateFormat = "HH:mm:ss:SSS";
    private static final String logTag = "HANDSET-EX";
    /** The receive loop looks for new bytes this often. */
    private static final int POLL_MS = 5;
    /**
     * A frame still incomplete after this many empty polls (about 200 ms of silence on the line)
     * is dropped, so the next reply starts a frame again.
     */
    private static final int GAP_POLLS = 40;

    private volatile SerialPort mSerialPort;
    private volatile SurfaceContract.IView mView;
    private volatile ObservableEmitter<String> mEmitter;
    private Disposable mReceiveDisposable;
    private Disposable mSendDisposable;
    private boolean isOpening;
    /** Counts closes, so that an open still under way when the port is closed is dropped. */
    private int mCloses;
    private volatile boolean isInterrupted;
    private int mCheckDigit;
    private int mDataBits;
    private int mStopBit;

    public SurfacePresenter() {
    }

    /** The latest view gets every callback. */
    public void setView(SurfaceContract.IView view) {
        mView = view;
    }

    /**
     * Values are stored as strings, so a non-numeric one makes parseInt throw
     * NumberFormatException.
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
     * Opens the port on a worker thread and reports the result with setOpen. While the port is
     * open, or being opened, no second port or read loop is started; an open port is reported
     * open again to the current view.
     */
    public void open() {
        synchronized (this) {
            if (mSerialPort == null && !isOpening) {
                isOpening = true;
                int closes = mCloses;
                Schedulers.io().scheduleDirect(() -> openPort(closes));
                return;
            }
            if (isOpening) {
                return;
            }
        }
        reportOpen(true);
    }

    private void openPort(int closes) {
        SerialPort port = null;
        try {
            refreshValueFormSp();
            port = new SerialPort(new File(SERIAL_PATH),
                Constant.BAUD_38400, mCheckDigit, mDataBits, mStopBit, 0);
        } catch (Exception e) {
            Log.e(logTag, "mSerialPort Open Port Exception: " + e.getMessage());
        }
        synchronized (this) {
            if (closes != mCloses) {
                if (port != null) {
                    port.close();
                }
                return;
            }
            isOpening = false;
            if (port != null) {
                mSerialPort = port;
                isInterrupted = false;
                initBLNStatus('1');
                onReceiveSubscribe(port);
                onSendSubscribe(port);
            }
        }
        reportOpen(port != null);
    }

    public boolean isOpen() {
        return mSerialPort != null;
    }

    /**
     * Stops reading, releases the port and reports it closed. Frames sent after this are
     * dropped until the next open.
     */
    public void close() {
        Log.i(logTag, "closing!!!");
        SerialPort port;
        synchronized (this) {
            mCloses++;
            isOpening = false;
            isInterrupted = true;
            mEmitter = null;
            disposable(mReceiveDisposable);
            disposable(mSendDisposable);
            port = mSerialPort;
            mSerialPort = null;
        }
        if (port != null) {
            port.close();
        }
        initBLNStatus('0');
        reportOpen(false);
    }

    /** Closes the port if still open and lets go of the view. */
    public void onDestroy() {
        if (isOpen()) {
            close();
        }
        mView = null;
    }

    /** Set BLN status: the same character into both sysfs files. */
    public void initBLNStatus(char status) {
        Utils.initBLNStatus(status);
    }

    /**
     * Writes the bytes of hex text whose CRC is already appended. Timer threads call this, so
     * the emitter is serialized and one frame is written whole before the next.
     */
    public void sendMsg(String hex) {
        ObservableEmitter<String> emitter = mEmitter;
        if (emitter == null) {
            Log.w(logTag, "port not open, dropped: " + hex);
            return;
        }
        emitter.onNext(hex);
    }

    private void reportOpen(boolean open) {
        AndroidSchedulers.mainThread().scheduleDirect(() -> {
            SurfaceContract.IView view = mView;
            if (view != null) {
                view.setOpen(open);
            }
        });
    }

    private void deliver(int type, String message) {
        SurfaceContract.IView view = mView;
        if (view != null) {
            view.addData(new OriginMessage(type, DateTime.now().toString(mDateFormat), message));
        }
    }

    /**
     * An exception while writing ends the stream: the port is gone, and frames go nowhere until
     * open runs again.
     */
    private void onSendSubscribe(SerialPort port) {
        mSendDisposable = Observable.create((ObservableOnSubscribe<String>)
            emitter -> mEmitter = emitter.serialize())
            .filter(s -> !TextUtils.isEmpty(s))
            .doOnNext(s -> {
                Log.i(logTag, "Sent: " + s.toUpperCase());
                port.getOutputStream().write(ByteUtils.hexStrToBytes(s));
                port.getOutputStream().flush();
            })
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(s -> deliver(1, s.toUpperCase()), Throwable::printStackTrace);
    }

    /**
     * Polls the port on its own thread (a read blocked on the device would not wake when the port
     * closes), gathers the bytes into frames and emits each frame that passes its CRC. When the
     * device goes away while this port is still the current one, the port is closed.
     */
    private void onReceiveSubscribe(SerialPort port) {
        mReceiveDisposable = Flowable.create((FlowableOnSubscribe<String>) emitter -> {
            InputStream is = port.getInputStream();
            byte[] pending = new byte[0];
            int idlePolls = 0;
            try {
                while (!isInterrupted && !emitter.isCancelled()) {
                    int n = is.available();
                    if (n <= 0) {
                        if (pending.length > 0 && ++idlePolls >= GAP_POLLS) {
                            Log.w(logTag, "incomplete frame dropped: " + ByteUtils.bytesToHexStr(pending));
                            pending = new byte[0];
                        }
                        Thread.sleep(POLL_MS);
                        continue;
                    }
                    idlePolls = 0;
                    byte[] chunk = new byte[n];
                    int k = is.read(chunk);
                    if (k < 0) {
                        break;
                    }
                    byte[] joined = Arrays.copyOf(pending, pending.length + k);
                    System.arraycopy(chunk, 0, joined, pending.length, k);
                    Log.v(logTag, "Received Raw: " + ByteUtils.bytesToHexStr(joined));
                    pending = takeFrames(joined, emitter::onNext);
                }
            } catch (IOException | InterruptedException e) {
                Log.d(logTag, "receive loop ends: " + e.getMessage());
            }
            if (!isInterrupted && port == mSerialPort) {
                close();
            }
        }, BackpressureStrategy.BUFFER)
            .subscribeOn(Schedulers.newThread())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(s -> {
                Log.v(logTag, "Received: " + s);
                deliver(0, s);
            }, Throwable::printStackTrace);
    }

    interface FrameSink {
        void onFrame(String hex);
    }

    /**
     * Hands on each whole frame in buf as uppercase hex without its two CRC bytes, drops frames
     * whose CRC fails and bytes that start no reply, and returns what is left.
     */
    static byte[] takeFrames(byte[] buf, FrameSink sink) {
        int start = 0;
        while (start < buf.length) {
            int len = frameLength(buf, start);
            if (len < 0) {
                start++;
                continue;
            }
            if (len == 0 || start + len > buf.length) {
                break;
            }
            String hex = ByteUtils.bytesToHexStr(Arrays.copyOfRange(buf, start, start + len));
            String body = hex.substring(0, hex.length() - 4);
            if (CRCUtils.genCrc(body).equals(hex.substring(hex.length() - 4))) {
                sink.onFrame(body);
                start += len;
            } else {
                // Its first byte may have been a stray one: look for a frame from the next.
                Log.w(logTag, "str: " + hex + " crc fail!");
                start++;
            }
        }
        return Arrays.copyOfRange(buf, start, buf.length);
    }

    /**
     * Length, CRC included, of the reply starting at buf[start]: 0 while its header is not all
     * there, -1 when the bytes start no reply of this device. Replies are address, function,
     * then: an exception code (0x83 or 0x90, the functions the app sends with bit 7 set);
     * register and count (0x10, write acknowledgement); or, for 0x03, a byte count and the data. History replies (0x03, then FD
     * E8 where a byte count would be; register reads never count an odd 0xFD) carry block and
     * 0x0C, then their data length in byte 6 and the data.
     */
    private static int frameLength(byte[] buf, int start) {
        int n = buf.length - start;
        if (n < 3) {
            return 0;
        }
        int func = buf[start + 1] & 0xFF;
        if (func == 0x83 || func == 0x90) {
            return 5;
        }
        if (func == 0x10) {
            return 8;
        }
        if (func != 0x03) {
            return -1;
        }
        if ((buf[start + 2] & 0xFF) == 0xFD) {
            return n < 7 ? 0 : 7 + (buf[start + 6] & 0xFF) + 2;
        }
        return 3 + (buf[start + 2] & 0xFF) + 2;
    }

    /**
     * Skips null handles and ones already disposed.
     */
    private void disposable(Disposable disposable) {
        if ((null != disposable) && !disposable.isDisposed()) {
            disposable.dispose();
        }
    }
}
