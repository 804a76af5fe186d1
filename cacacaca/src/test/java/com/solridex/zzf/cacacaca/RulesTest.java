/*
 * Tests the pieces the main screen rests on directly, without launching the app. It feeds good and
 * broken frames to SurfacePresenter over the pty and collects what reaches its view. It works
 * MetaData's derived values and bounds by hand, and drives PersistHelper's test ids and Sensor
 * rows in KJDB. It also checks ProtoUtils' id decoding and where DashBoard draws a label.
 */
package com.solridex.zzf.cacacaca;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.solridex.zzf.cacacaca.bean.MetaData;
import com.solridex.zzf.cacacaca.bean.RawData;
import com.solridex.zzf.cacacaca.bean.Sensor;
import com.solridex.zzf.cacacaca.bean.TestRecord;
import com.solridex.zzf.cacacaca.presenter.SurfaceContract;
import com.solridex.zzf.cacacaca.presenter.SurfacePresenter;
import com.solridex.zzf.cacacaca.utils.PersistHelper;
import com.solridex.zzf.cacacaca.utils.ProtoUtils;
import com.solridex.zzf.cacacaca.utils.SPUtils;
import com.solridex.zzf.cacacaca.widget.DashBoard;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.kymjs.kjframe.KJDB;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The rules the main screen's jobs rest on: frames the presenter passes, readings, test ids. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * The pty gives the presenter a port to open and lets frames be sent into it.
     */
    @Rule
    public SensorPty sensor = new SensorPty();

    @Test
    public void presenterPassesOnlyWholeDdddFramesWithTheirCrc() throws Exception {
        List<String> received = new ArrayList<>();
        SurfacePresenter presenter = new SurfacePresenter(new SurfaceContract.ISerialView() {
            public void onSerialOpen(boolean open) {
            }

            public void onSerialData(RawData rawData) {
                // Only messages of item type 0 are collected, so anything else the presenter
                // passes to the view is ignored.
                if (rawData.getItemType() == 0) {
                    received.add(rawData.getMessage());
                }
            }

            public void onSerialError(Integer error) {
            }

            public void onSerialBaudRate(Integer baudRate) {
            }
        });
        // Writing before open shows the open-port-first toast instead of sending.
        presenter.write("DDDD");
        AppHost.step();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.open_serial_port_first),
                MainScreenTest.toast());

        presenter.open(38400);
        // A 22-character reply with no data. The frames sent after it are all broken versions: cut
        // short, CRC replaced by 0000, wrong head EEEE, and a block whose second frame (characters
        // 30 to 33) has its head replaced.
        String reply = SensorPty.frame(MainScreenTest.ID, 0x26, "");
        String block = MainScreenTest.readings(2500, 101500, 4500, 101250, 250, 4000, 99500);
        sensor.send(reply);
        sensor.send(reply.substring(0, 20));
        sensor.send(reply.substring(0, 18) + "0000");
        sensor.send("EEEE" + reply.substring(4));
        sensor.send(block.substring(0, 30) + "EEEE" + block.substring(34));
        sensor.send(block);
        // Only the intact reply and the intact block arrive, and the block arrives as one message.
        // A block with one bad frame is dropped whole.
        AppHost.await("the block", 5000, () -> received.size() == 2);
        assertEquals(Arrays.asList(reply, block), received);
        presenter.close();
    }

    @Test
    public void readingsGiveTheTwentyDegreeValuesUnlessReportedAndStayInBounds() {
        MetaData data = MetaData.builder().temperature(25.3f).humidity(50f).innerPressure(101.325f)
                .outerPressure(101f).diffPressure(0f).degree20Pressure(0f).degree20Humidity(0f).build();
        // Zero 20-degree values are worked out from the readings. The difference is inner minus
        // outer: 101.325 - 101 = 0.325.
        data.doCalcMetaEx();
        assertEquals(0.325f, data.getDiffPressure(), 0.0001f);
        assertEquals(99.52f, data.getDegree20Pressure(), 0.0001f);
        assertEquals(71.86f, data.getDegree20Humidity(), 0.0001f);
        assertTrue(data.isValid());

        data.setDegree20Pressure(98f);
        data.setTemperature(45f);
        data.setHumidity(90f);
        data.setDegree20Humidity(0f);
        data.doCalcMetaEx();
        // A 20-degree pressure that is already set stays at 98, while the humidity set back to 0
        // is worked out again and comes out as 100.
        assertEquals(98f, data.getDegree20Pressure(), 0.0001f);
        assertEquals(100f, data.getDegree20Humidity(), 0.0001f);

        data.setTemperature(100.5f);
        // 100.5 °C is out of bounds, the case where the main screen neither shows nor averages a
        // block.
        assertFalse(data.isValid());
    }

    @Test
    public void testIdsRollOverAtTheLimitAndASensorKeepsOneRow() {
        KJDB db = KJDB.getDefaultInstance();
        PersistHelper.genItem(19011234, "38400");
        PersistHelper.saveEggID("E1");
        PersistHelper.endTest();
        assertEquals(1, PersistHelper.getCurrentTestId());

        // Forces the app's own counter (its SPUtils, not blankj's) to 100000 so the next test
        // reaches the limit.
        SPUtils.getInstance(RuntimeEnvironment.getApplication()).put("current_test_id", 100000L);
        PersistHelper.genItem(19011234, "9600");
        PersistHelper.saveEggID("E2");
        PersistHelper.endTest();
        // The test after the limit gets 100001, the bottom id becomes 1 and record 1 is deleted.
        assertEquals(100001, PersistHelper.getCurrentTestId());
        assertEquals(1, PersistHelper.getBottomId());
        assertNull(db.findById(1L, TestRecord.class));
        assertNotNull(db.findById(100001L, TestRecord.class));
        List<Sensor> sensors = db.findAll(Sensor.class);
        assertEquals(1, sensors.size());
        // Both tests used the same sensor, so there is still one row, now holding the later egg
        // id.
        assertEquals("E2", sensors.get(0).egg_id);
    }

    @Test
    public void aTestDiscardedBeforeAnyOtherLeavesTheNextItsId() {
        // Discarding when no test exists must not advance the counter, so the first real test
        // still gets id 1.
        PersistHelper.endTest(false);
        PersistHelper.genItem(19011234, "38400");
        assertEquals(1, PersistHelper.getCurrentTestId());
    }

    @Test
    public void idBytesGiveTheMakerAndItsInternalNumber() {
        // The expected result is the maker first, then its internal number.
        assertArrayEquals(new int[]{1, 200}, ProtoUtils.getNumber((byte) 0xB0, (byte) 0x04));
    }

    @Test
    public void aGaugeLabelAtTwelveOClockIsOverTheRingCentre() {
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.secondText, "--")
                .addAttribute(R.attr.showOutText, "true").addAttribute(R.attr.textStart, "0")
                .addAttribute(R.attr.textEnd, "100").build();
        // showOutText draws range labels; textEnd's "100" is the label the test looks for.
        DashBoard gauge = new DashBoard(RuntimeEnvironment.getApplication(), attrs);
        int size = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);
        gauge.measure(size, size);
        gauge.layout(0, 0, 200, 200);
        Map<String, Float> drawnAt = new HashMap<>();
        // A canvas whose drawText only records each label's x, keyed by its text.
        gauge.draw(new Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawnAt.put(text, x);
            }
        });
        // The "100" label must be centred on x = 100, the middle of the 200-pixel view, within
        // half a pixel.
        assertEquals(100f, drawnAt.get("100"), 0.5f);
    }
}
