/*
 * Runs the app under Robolectric and checks its local database through two paths. The first test
 * drives a whole test of one sensor through PersistHelper in the order genItem, saveEggID, save,
 * endTest, then reads the Sensor and TestRecord rows back through the default KJDB instance. The
 * second resets the database through SensorRecordManager and checks the id that the next test
 * would get.
 */
package com.fensatra.detector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.fensatra.detector.bean.Sensor;
import com.fensatra.detector.constant.Constant;
import com.fensatra.detector.db.PersistHelper;
import com.fensatra.detector.db.TestRecord;
import com.fensatra.detector.utils.SensorRecordManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.kymjs.kjframe.KJDB;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void appStartsAndKeepsATestOfASensor() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof App);
        assertNotNull(KJDB.getDefaultInstance());

        // Taken before the test starts so the record query below can bound end_time between this
        // moment and now.
        long before = System.currentTimeMillis();
        PersistHelper.genItem(19011111, "38400");
        assertEquals(1, PersistHelper.getCurrentTestId());
        PersistHelper.saveEggID("EGG1");
        PersistHelper.save(20f, Constant.Command.COMMAND_2B);
        PersistHelper.save(30f, Constant.Command.COMMAND_2B);
        PersistHelper.endTest();

        List<Sensor> sensors = KJDB.getDefaultInstance().findAllByWhere(Sensor.class, "sensor_id=" + "19011111");
        assertEquals(1, sensors.size());
        assertEquals("EGG1", sensors.get(0).egg_id);

        long now = System.currentTimeMillis();
        // end_time is cast to a number so the bounds compare as times, and the newest record comes
        // first.
        List<TestRecord> records = KJDB.getDefaultInstance().findAllByWhere(TestRecord.class,
                " CAST(end_time AS long)<=" + now + " and " + "CAST(end_time AS long)>=" + before
                        + " and " + "sensor_id='" + "19011111" + "'", "CAST(end_time AS long) desc");
        assertEquals(1, records.size());
        assertEquals(1, records.get(0).id);
        // The two readings saved were 20 and 30, and the record holds 25, their mean.
        assertEquals(25f, records.get(0).Hum, 0.01f);
        assertEquals("38400", records.get(0).botelv);
        // No temperature was saved, so the record is expected to keep -1000.
        assertEquals(-1000f, records.get(0).temp, 0.01f);

        // A second test of the same sensor updates its row instead of adding one.
        PersistHelper.genItem(19011111, "38400");
        PersistHelper.saveEggID("EGG2");
        PersistHelper.endTest();
        sensors = KJDB.getDefaultInstance().findAll(Sensor.class);
        assertEquals(1, sensors.size());
        assertEquals("EGG2", sensors.get(0).egg_id);
    }

    @Test
    public void aTestAbandonedBeforeAnyOtherLeavesTheNextIdAtOne() {
        SensorRecordManager.init(RuntimeEnvironment.getApplication());
        SensorRecordManager.resetDB();
        // Ending a test without saving, right after a reset, must not use up an id, so the first
        // id generated is still 1.
        SensorRecordManager.endTest(false);
        assertEquals(1, SensorRecordManager.generateNextTestId());
    }
}
