/*
 * Runs SurfacePresenter against a SerialSensor rule, with the test class acting as its view.
 * setOpen calls are recorded in opened, and addData messages of item type 0 are recorded in
 * received. The three tests cover, in turn, how replies are split into frames, the open/close
 * lifecycle, and whole writes from several threads. waitFor lets each test block on those lists
 * and fails if more items show up than expected.
 */
package com.fensatra.detector.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.chad.library.adapter.base.entity.MultiItemEntity;
import com.fensatra.detector.bean.OriginMessage;
import com.fensatra.detector.presenter.SurfaceContract;
import com.fensatra.detector.presenter.SurfacePresenter;
import com.handset.serialportlib.CRCUtils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The serial link's rules: framing, CRC, one port, whole writes. */
@RunWith(RobolectricTestRunner.class)
public class SurfacePresenterTest implements SurfaceContract.IView {
    @Rule
    public final SerialSensor sensor = new SerialSensor();
    /**
     * JUnit builds a new test instance for each test, so the presenter and both lists start fresh
     * every time.
     */
    private final SurfacePresenter presenter = new SurfacePresenter();
    private final List<String> received = new ArrayList<>();
    /**
     * One entry per setOpen call, in call order, so later assertions can index into it.
     */
    private final List<Boolean> opened = new ArrayList<>();

    /**
     * Polls for up to 3000 ms, calling pump(20) while the list is short. The final pump(300) gives
     * extra items time to arrive, so the exact-size assertion catches surplus items as well as
     * missing ones.
     */
    private void waitFor(int size, List<?> list) {
        long end = System.currentTimeMillis() + 3000;
        while (list.size() < size && System.currentTimeMillis() < end) {
            SerialSensor.pump(20);
        }
        SerialSensor.pump(300);
        assertEquals(list.toString(), size, list.size());
    }

    /**
     * Appends the checksum that CRCUtils.genCrc gives for the hex, making a frame that the
     * presenter's CRC check accepts.
     */
    private static String crc(String hex) {
        return hex + CRCUtils.genCrc(hex);
    }

    @Test
    public void cutsRepliesIntoFramesAndDropsBadOnes() throws Exception {
        presenter.setView(this);
        presenter.open();
        waitFor(1, opened);
        // The id frame is written in two parts, split after 10 hex digits (5 bytes), with a pump
        // in between, so the presenter must join a frame that arrives in pieces. The second write
        // also carries the ack, so one read must be split into two frames.
        String ack = crc("0A1000440003"), id = crc("0A030A534E3132333435363738");
        sensor.write(id.substring(0, 10));
        SerialSensor.pump(30);
        sensor.write(id.substring(10) + ack);
        // a stray byte, a frame with a broken CRC, then a history block
        sensor.write("00" + crc("FA03020032").replace("FA030200", "FA030201") + crc("0A03FDE8000C00"));
        waitFor(3, received);
        // Only the three valid frames arrive, in arrival order and without their CRC digits; the
        // stray byte and the corrupted frame produce nothing.
        assertEquals(List.of("0A030A534E3132333435363738", "0A1000440003", "0A03FDE8000C00"), received);
        presenter.close();
    }

    @Test
    public void opensOnePortAndStopsReadingWhenClosed() throws Exception {
        // This frame is sent before any view or port exists; the final poll requires that it never
        // reaches the sensor.
        presenter.sendMsg(crc("0A0300000005"));
        presenter.setView(this);
        presenter.open();
        presenter.open();
        long end = System.currentTimeMillis() + 3000;
        while (opened.isEmpty() && System.currentTimeMillis() < end) {
            SerialSensor.pump(20);
        }
        // the second open reports too if the first had already finished
        SerialSensor.pump(300);
        // The back-to-back opens may produce one report or two, so the later expectations are
        // built on whatever count was seen.
        int reports = opened.size();
        // Opening a port that is already open must still report true exactly once more.
        presenter.open();
        waitFor(reports + 1, opened);
        assertEquals(Collections.nCopies(reports + 1, true), opened);
        assertTrue(presenter.isOpen());
        sensor.reply("0A03020001");
        waitFor(1, received);
        presenter.close();
        waitFor(reports + 2, opened);
        assertFalse(opened.get(reports + 1));
        assertFalse(presenter.isOpen());
        // received already holds one item, so waitFor(1, ...) only pumps and then checks that this
        // reply, sent after close, was not read.
        sensor.reply("0A03020002");
        presenter.sendMsg(crc("0A0300000005"));
        waitFor(1, received);
        // neither the frame sent before open nor the one after close went out
        assertNull(sensor.poll("", 300));
    }

    @Test
    public void writesFramesWholeFromManyThreads() throws Exception {
        presenter.setView(this);
        presenter.open();
        waitFor(1, opened);
        List<Thread> threads = new ArrayList<>();
        // Four threads each send their own frame 25 times, 100 frames in total; all of them share
        // the prefix awaited below.
        for (int i = 0; i < 4; i++) {
            String frame = crc("0A10010000030600000000000" + i);
            threads.add(new Thread(() -> {
                for (int k = 0; k < 25; k++) {
                    presenter.sendMsg(frame);
                }
            }));
        }
        threads.forEach(Thread::start);
        for (Thread thread : threads) {
            thread.join();
        }
        // The sensor must be awaited 100 times, one for each send.
        for (int i = 0; i < 100; i++) {
            // each frame read back whole, its CRC checked by the sensor
            sensor.await("0A100100000306", 2000);
        }
        presenter.close();
    }

    @Override
    public void addData(OriginMessage message) {
        // Messages of any other item type are ignored, so received holds only frame texts.
        if (message.getItemType() == 0) {
            received.add(message.getMessage());
        }
    }

    @Override
    public void setOpen(boolean isOpen) {
        opened.add(isOpen);
    }

    @Override
    public String getEditText() {
        // The tests pass frames to sendMsg directly rather than through edit text.
        return null;
    }

    @Override
    public void showPermissionDialog() {
    }

    @Override
    public void setLeftData(ArrayList<MultiItemEntity> dataList) {
    }
}
