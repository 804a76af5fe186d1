package com.solridex.zzf.cacacaca;

import static org.junit.Assert.assertTrue;

import com.handset.serialportlib.ByteUtils;
import com.handset.serialportlib.CRCUtils;

import org.junit.rules.ExternalResource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import io.reactivex.schedulers.Schedulers;

/**
 * Test helper playing the sensor: a socat pseudo-terminal pair started from the module folder, the
 * app's end at dev/ttyHSL1 and the sensor's at target/sensor. Waiting steps the app (AppHost), and
 * the rule ends the app's current screen before socat stops.
 */
public class SensorPty extends ExternalResource {
    private Process mSocat;
    private FileInputStream mIn;
    private FileOutputStream mOut;
    /** The app's end, only asked how much it has left unread. */
    private FileInputStream mAppEnd;

    @Override
    protected void before() throws Exception {
        new File("dev").mkdirs();
        // Links a killed run left behind would pass for socat's.
        new File("dev/ttyHSL1").delete();
        new File("target/sensor").delete();
        mSocat = new ProcessBuilder("socat", "pty,raw,echo=0,link=dev/ttyHSL1",
                "pty,raw,echo=0,link=target/sensor").inheritIO().start();
        long end = System.currentTimeMillis() + 5000;
        while (!(new File("dev/ttyHSL1").exists() && new File("target/sensor").exists())) {
            assertTrue("socat started", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        mIn = new FileInputStream("target/sensor");
        mOut = new FileOutputStream("target/sensor");
        mAppEnd = new FileInputStream("dev/ttyHSL1");
    }

    @Override
    protected void after() {
        try {
            AppHost.close();
        } finally {
            stop();
        }
    }

    private void stop() {
        try {
            mIn.close();
            mOut.close();
            mAppEnd.close();
            mSocat.destroy();
            mSocat.waitFor();
        } catch (IOException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Writes the hex bytes and steps the app until it has read them all. */
    public void send(String hex) throws IOException {
        mOut.write(ByteUtils.hexStrToBytes(hex));
        AppHost.run(150);
        AppHost.await("the app to read " + hex, 10000, () -> unread(mAppEnd) == 0);
    }

    /** A frame of the sensor: DDDD, its id, 00, type, data length, data, CRC of all but DDDD. */
    public static String frame(String id, int type, String data) {
        String body = id + "00" + String.format("%02X%02X", type, data.length() / 2) + data;
        return "DDDD" + body + CRCUtils.genCrc(body);
    }

    public void reply(String id, int type, String data) throws IOException {
        send(frame(id, type, data));
    }

    /** The sensor beacons on: its next frame ends the read a closed port still had waiting. */
    public void beacon() throws IOException {
        send("BBBB0102");
        CountDownLatch ended = new CountDownLatch(1);
        Schedulers.single().scheduleDirect(ended::countDown);
        AppHost.await("the old read to end", 5000, () -> ended.getCount() == 0);
    }

    /** Descriptors the app holds open on its end, the one this helper asks about not counted. */
    public int appHandles() throws IOException {
        String end = new File("dev/ttyHSL1").getCanonicalPath();
        int n = -1;
        for (File fd : new File("/proc/self/fd").listFiles()) {
            n += end.equals(fd.getCanonicalPath()) ? 1 : 0;
        }
        return n;
    }

    /** What the app writes next, as uppercase hex. */
    public String read() {
        AppHost.await("the app to write", 10000, () -> unread(mIn) > 0);
        int n;
        do {
            n = unread(mIn);
            AppHost.run(20);
        } while (n != unread(mIn));
        byte[] bytes = new byte[n];
        try {
            assertTrue(mIn.read(bytes) == n);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return ByteUtils.bytesToHexStr(bytes);
    }

    private static int unread(FileInputStream in) {
        try {
            return in.available();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
