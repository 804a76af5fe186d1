package com.fensatra.detector.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Looper;

import com.handset.serialportlib.ByteUtils;
import com.handset.serialportlib.CRCUtils;

import org.junit.rules.ExternalResource;
import org.robolectric.Shadows;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The sensor on the serial line: a socat pseudo-terminal pair with the app's end at dev/ttyHSL1
 * and ours at target/sensor (both under the module folder, where Maven runs the tests). Reads the
 * frames the app writes and writes replies, running the paused main looper in real time while it
 * waits.
 */
public class SerialSensor extends ExternalResource {
    private Process socat;
    private RandomAccessFile line;
    private InputStream in;
    private OutputStream out;
    private byte[] pending = new byte[0];
    /** Every frame read from the app so far, as uppercase hex without CRC. */
    public final List<String> seen = new ArrayList<>();

    @Override
    protected void before() throws Exception {
        File device = new File("dev/ttyHSL1"), sensor = new File("target/sensor");
        device.getParentFile().mkdirs();
        sensor.getParentFile().mkdirs();
        Files.deleteIfExists(device.toPath());
        Files.deleteIfExists(sensor.toPath());
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=dev/ttyHSL1",
                "pty,raw,echo=0,link=target/sensor").redirectErrorStream(true).start();
        long end = System.currentTimeMillis() + 5000;
        while (!(device.exists() && sensor.exists())) {
            assertTrue("socat made no pseudo-terminal", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        line = new RandomAccessFile(sensor, "rw");
        in = new java.io.FileInputStream(line.getFD());
        out = new java.io.FileOutputStream(line.getFD());
    }

    @Override
    protected void after() {
        try {
            line.close();
        } catch (IOException ignored) {
            // socat goes next anyway
        }
        socat.destroy();
    }

    /** Runs the main looper for ms of real time, its clock kept in step. */
    public static void pump(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    private static void step() {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** The next frame the app writes that starts with prefix (others are skipped), CRC checked. */
    public String await(String prefix, long timeoutMs) throws IOException {
        String frame = poll(prefix, timeoutMs);
        if (frame == null) {
            fail("no frame " + prefix + " within " + timeoutMs + " ms; seen " + seen);
        }
        return frame;
    }

    /** As await, but null when no such frame comes. */
    public String poll(String prefix, long timeoutMs) throws IOException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            String frame = next();
            if (frame != null && frame.startsWith(prefix.toUpperCase())) {
                return frame;
            }
            if (frame == null) {
                step();
            }
        }
        return null;
    }

    /**
     * Answers the app's connect: handshake acknowledged, threshold (given) and id "SN12345678"
     * read; the app then goes to page 1.
     */
    public void connect(String threshold) throws IOException {
        await("0A100044000306", 3000);
        reply("0A1000440003");
        await("FA0300960001", 2000);
        reply("FA0302" + threshold);
        await("0A0300000005", 2000);
        reply("0A030A" + "534E3132333435363738");
    }

    /** Writes the frame with its CRC appended. */
    public void reply(String hex) throws IOException {
        write(hex + CRCUtils.genCrc(hex));
    }

    /** Writes the bytes as they are. */
    public void write(String hex) throws IOException {
        out.write(ByteUtils.hexStrToBytes(hex));
        out.flush();
    }

    /**
     * Requests are address, function, register, count, then for a write (0x10) a byte count and
     * the data, then the CRC.
     */
    private String next() throws IOException {
        int n = in.available();
        if (n > 0) {
            byte[] chunk = new byte[n];
            int k = in.read(chunk);
            byte[] joined = Arrays.copyOf(pending, pending.length + k);
            System.arraycopy(chunk, 0, joined, pending.length, k);
            pending = joined;
        }
        if (pending.length < 8) {
            return null;
        }
        int len = (pending[1] & 0xFF) == 0x10 ? 9 + (pending[6] & 0xFF) : 8;
        if (pending.length < len) {
            return null;
        }
        String hex = ByteUtils.bytesToHexStr(Arrays.copyOf(pending, len));
        pending = Arrays.copyOfRange(pending, len, pending.length);
        String body = hex.substring(0, hex.length() - 4);
        assertEquals("CRC of " + hex, CRCUtils.genCrc(body), hex.substring(hex.length() - 4));
        seen.add(body);
        return body;
    }
}
