/*
 * Keeps the state of one detector test and stores it through KJDB, with the test id counter kept
 * in SPUtils under "current_test_id". A test starts with generateNextTestId(int, byte, byte,
 * byte), which takes the next id, saves an empty record and sets the sensor id. During the test,
 * saveRecordItem keeps a running average per flag, and the save* methods fill the shared mSensor.
 * endTest(true) writes the rounded averages, the time, a day key and the sensor row.
 * endTest(false) deletes the record and steps the counter back. init must run first, or most
 * methods return -1 or null.
 */
package com.fensatra.detector.utils;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.fensatra.detector.bean.Sensor;
import com.fensatra.detector.bean.TestRecordsTotal;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.kymjs.kjframe.KJDB;

public class SensorRecordManager {
    private static final String TAG = "SensorRecordManager";
    /**
     * Set only by init; the id methods check it and return -1 or null while it is null.
     */
    private static Context sContext;                //应用上下文

    /**
     * Lazily created in generateNextTestId and kept across tests, so a field set by the save*
     * methods carries over into the next test unless overwritten.
     */
    private static Sensor mSensor = null;                //当前探测设备信息
    /**
     * Set by mateSuccess, copied into each new record, and reset to empty when a test ends either
     * way.
     */
    static String sbotelv = "";
    /**
     * Running totals keyed by the flag given to saveRecordItem; endTest reads keys 41 to 47.
     */
    static SparseArray<Item> sItemSparseArray = new SparseArray<>();
    private static ExcelUtils excelUtils;

    public static void init(Context context) {
        sContext = context;
        excelUtils = new ExcelUtils();
    }

    /**
     * Wipes both tables before seeding, so the seeded ids 1 to 9999 cannot collide with existing
     * rows.
     */
    public static void generateSimulateData() {
        // 初始化sensor
        KJDB.getDefaultInstance().deleteByWhere(Sensor.class, "1=1");
        KJDB.getDefaultInstance().deleteByWhere(TestRecordsTotal.class, "1=1");

        initSensor();
    }

    private static void initSensor() {
        Sensor sensor = new Sensor();
        sensor.id = 1;
        // The same Sensor object is saved twice with different ids, giving two rows.
        sensor.egg_id = "EGG11234";
        sensor.sensor_id = "19011111";
        sensor.egg_type = "EGGA1234";
        sensor.tupe_id = "TUPEA1234";
        KJDB.getDefaultInstance().save(sensor);

        sensor.id = 2;
        sensor.egg_id = "EGG21234";
        sensor.sensor_id = "19011112";
        sensor.egg_type = "EGGB1234";
        sensor.tupe_id = "TUPEB1234";
        KJDB.getDefaultInstance().save(sensor);

        final TestRecordsTotal testRecordsTotal = new TestRecordsTotal();
        // Starts ten 365-day years back; each loop pass below adds one day before saving.
        testRecordsTotal.end_time = System.currentTimeMillis() - 10 * 365 * 24 * 60 * 60 * 1000L;

        testRecordsTotal.Hum = 80.f;
        testRecordsTotal.sensor_id = "19011111";
        testRecordsTotal.pressure_yacha = 100.f;
        testRecordsTotal.pressurein = 90.f;
        testRecordsTotal.pressureout = 120.f;
        testRecordsTotal.temp = 50.f;
        testRecordsTotal.Hum20 = 90.f;
        testRecordsTotal.pressurein20 = 20.f;
        testRecordsTotal.tupe_use_times = "10";

        int kk = 1;
        Calendar c = Calendar.getInstance();
        // kk runs 1 to 4999 for the first sensor and carries on from 5000 to 9999 for the second,
        // so ids and days continue without a gap.
        for (; kk < 5000; kk++) {
            testRecordsTotal.id = kk;
            testRecordsTotal.end_time += 24 * 60 * 60 * 1000L;
            c.setTimeInMillis(testRecordsTotal.end_time);
            // The day key is year*1000 + day of year, so day 45 becomes year*1000+45, and keys
            // sort by year and then by day.
            testRecordsTotal.day_t = c.get(Calendar.DAY_OF_YEAR) + c.get(Calendar.YEAR) * 1000;
            KJDB.getDefaultInstance().save(testRecordsTotal);

            if (kk % 100 == 0) {
                Log.d(TAG, "initSensor  []:" + kk);
            }
        }

        testRecordsTotal.sensor_id = "19011112";
        for (; kk < 10000; kk++) {
            testRecordsTotal.id = kk;
            testRecordsTotal.end_time += 24 * 60 * 60 * 1000L;
            c.setTimeInMillis(testRecordsTotal.end_time);
            testRecordsTotal.day_t = c.get(Calendar.DAY_OF_YEAR) + c.get(Calendar.YEAR) * 1000;
            KJDB.getDefaultInstance().save(testRecordsTotal);

            if (kk % 100 == 0) {
                Log.d(TAG, "initSensor  []:" + kk);
            }
        }


    }


    /**
     * Clears every sensor and record and stores -1, so the next generateNextTestId starts again at
     * 1.
     */
    public static void resetDB() {
        KJDB.getDefaultInstance().deleteByWhere(Sensor.class, "1=1");
        KJDB.getDefaultInstance().deleteByWhere(TestRecordsTotal.class, "1=1");

        //删除测试id
        SPUtils.getInstance(sContext).put("current_test_id", -1L);
    }


    /**
     * 生成下一个测试id
     *
     * @return
     */
    public static long generateNextTestId() {

        // Increments the stored id. -1 means no test yet and gives 1. A stored value of 5 gives 6,
        // and 9,999,999 gives 10,000,000. Once 10,000,000 is stored, the next id wraps back to 1.
        long nextId = SPUtils.getInstance(sContext).<Long>get("current_test_id", -1L);
        if (nextId == -1 || nextId >= 10000000) {
            nextId = 1L;
        } else {
            nextId += 1;
        }
        // After a wrap, an old record may still hold this id; it is deleted so that the reused id
        // starts from an empty row.
        TestRecordsTotal testRecordsTotalDeleteId = KJDB.getDefaultInstance().findById(nextId, TestRecordsTotal.class);
        if (testRecordsTotalDeleteId != null) {
            KJDB.getDefaultInstance().delete(testRecordsTotalDeleteId);
        }

        SPUtils.getInstance(sContext).put("current_test_id", nextId);
        return nextId;
    }

    /**
     * Abandons the current test: its record is deleted and the counter steps back one. With
     * current id N >= 2 it stores N-1, so the next test reuses N. With N = 1 or less (-1 is no
     * test), or N at or above the wrap limit, it stores 0, so the next id is 1.
     */
    private static long rollBackTestId() {
        long currentTestId = SPUtils.getInstance(sContext).<Long>get("current_test_id", -1L);
        long previousId = currentTestId - 1l;
        if (previousId <= 0 || currentTestId >= 10000000) {
            previousId = 0l;
        }
        TestRecordsTotal testRecordsTotalDeleteId = KJDB.getDefaultInstance().findById(currentTestId, TestRecordsTotal.class);
        if (testRecordsTotalDeleteId != null) {
            KJDB.getDefaultInstance().delete(testRecordsTotalDeleteId);
        }

        SPUtils.getInstance(sContext).put("current_test_id", previousId);
        return previousId;
    }


    /**
     * 生成下一个测试id
     *
     * @return
     */
    public static long generateNextTestId(int idHigh1, byte idHigh2, byte idHigh3, byte idHigh4) {
        // Returns -1 before init, without touching the counter.
        if (null == sContext)
            return -1;

        long nextId = generateNextTestId();

        TestRecordsTotal testRecordsTotal = new TestRecordsTotal();
        testRecordsTotal.id = nextId;
        testRecordsTotal.botelv = sbotelv;
        Log.d(TAG, "generateNextTestId  [idHigh1, idHigh2, idHigh3, idHigh4]:" + nextId);
        // Saves the empty record now, so getCurrentTestRecordsTotal finds it for the rest of the
        // test.
        KJDB.getDefaultInstance().save(testRecordsTotal);

        if (null == mSensor) {
            mSensor = new Sensor();
        }
        // Only element 1 of the array from ProtoUtils is used, as the sensor id.
        int values[] = ProtoUtils.getSensorNumber(idHigh1, idHigh2, idHigh3, idHigh4);
        mSensor.sensor_id = String.valueOf(values[1]);

        return nextId;
    }


    public static void mateSuccess(String botelv) {
        sbotelv = botelv;
    }


    /**
     * 获取当前测试id
     *
     * @return
     */
    public static long getCurrentTestId() {
        if (null == sContext)
            return -1;

        // Returns -1 when no test has been started. After a rollback the stored value is the
        // stepped-back id, and it can be 0.
        return SPUtils.getInstance(sContext).get("current_test_id", -1L);
    }

    /**
     * 获取当前测试概要信息
     *
     * @return
     */
    public static TestRecordsTotal getCurrentTestRecordsTotal() {
        if (null == sContext)
            return null;

        long id = getCurrentTestId();
        if (id == -1) {
            return null;
        }
        // Returns null if no record has that id, for example after a failed test has deleted it.
        return KJDB.getDefaultInstance().findById(id, TestRecordsTotal.class);
    }


    public static void saveEggID(String eggNummber) {
        mSensor.egg_id = eggNummber;
    }

    public static void saveTuPeID(String coneNummber) {
        mSensor.tupe_id = coneNummber;
    }

    /**
     * Relies on a current test record; the use count goes into the record at once and into
     * mSensor, which endTest persists.
     */
    public static void saveTuPeUseTimes(String useNummber) {

        TestRecordsTotal testRecordsTotal = getCurrentTestRecordsTotal();
        testRecordsTotal.tupe_use_times = useNummber;


        mSensor.tv_tupe_use_times = useNummber;
        KJDB.getDefaultInstance().update(testRecordsTotal);
    }

    public static void saveEggType(String eggtype) {
        mSensor.egg_type = eggtype;

    }


    /**
     * Keeps a running mean per flag. Values 10 and then 20 under flag 41 give count 2, sum 30 and
     * average 15. The first value for a flag creates its Item.
     */
    public static void saveRecordItem(float value, int flag) {
        Item item = sItemSparseArray.get(flag);
        if (null != item) {
            item.count++;
            item.sum += value;
            item.average = item.sum / item.count;
        } else {
            item = new Item();
            item.count = 1;
            item.sum = value;
            item.average = value;
            sItemSparseArray.put(flag, item);
        }

    }

    /**
     * A failure takes the rollback path, so the averages and the record are dropped instead of
     * being written.
     */
    public static void endTest(boolean success) {
        if (success) {
            endTest();
        } else {
            rollBackTestId();
            sItemSparseArray.clear();
            sbotelv = "";
        }
    }

    public static void endTest() {

        // Without a current id or record there is nothing to finish, and the collected averages
        // are left in place.
        if (getCurrentTestId() < 0)
            return;

        TestRecordsTotal testRecordsTotal = getCurrentTestRecordsTotal();
        if (null == testRecordsTotal)
            return;

        Item iItem;
        // -1000 stays in the field for any flag that got no samples, marking it as not measured.
        float temp = -1000.f;
        float Hum = -1000.f;
        float pressurein = -1000.f;
        float pressureout = -1000.f;
        float pressure_yacha = -1000.f;
        float Hum20 = -1000.f;
        float pressurein20 = -1000.f;


        iItem = sItemSparseArray.get(41);
        if (null != iItem) {
            temp = iItem.average;
        }
        temp = roundToOneDecimal(temp);
        testRecordsTotal.temp = temp;


        iItem = sItemSparseArray.get(42);
        if (null != iItem) {
            pressurein = iItem.average;
        }
        pressurein = roundToOneDecimal(pressurein);
        testRecordsTotal.pressurein = pressurein;


        iItem = sItemSparseArray.get(43);
        if (null != iItem) {
            Hum = iItem.average;
        }
        testRecordsTotal.Hum = roundToOneDecimal(Hum);

        iItem = sItemSparseArray.get(44);
        if (null != iItem) {
            pressureout = iItem.average;
        }
        testRecordsTotal.pressureout = roundToOneDecimal(pressureout);

        iItem = sItemSparseArray.get(45);
        if (null != iItem) {
            pressure_yacha = iItem.average;
        }
        testRecordsTotal.pressure_yacha = roundToOneDecimal(pressure_yacha);

        iItem = sItemSparseArray.get(46);
        if (null != iItem) {
            Hum20 = iItem.average;
        }
        testRecordsTotal.Hum20 = roundToOneDecimal(Hum20);


        iItem = sItemSparseArray.get(47);
        if (null != iItem) {
            pressurein20 = iItem.average;
        }
        testRecordsTotal.pressurein20 = roundToOneDecimal(pressurein20);

        testRecordsTotal.end_time = System.currentTimeMillis();

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(testRecordsTotal.end_time);
        testRecordsTotal.day_t = c.get(Calendar.DAY_OF_YEAR) + c.get(Calendar.YEAR) * 1000;


        // Upsert by sensor_id: an existing row's id is copied into mSensor so that update
        // overwrites that row; otherwise mSensor is saved as a new row.
        List<Sensor> sl = KJDB.getDefaultInstance().findAllByWhere(Sensor.class, "sensor_id=" + mSensor.sensor_id);
        if (null != sl && sl.size() > 0) {
            mSensor.id = sl.get(0).id;
            KJDB.getDefaultInstance().update(mSensor);
        } else {
            KJDB.getDefaultInstance().save(mSensor);
        }


        // The sensor id is copied after the upsert, so the record and the sensor row share it;
        // tagBackup is reset to 0.
        testRecordsTotal.sensor_id = mSensor.sensor_id;
        testRecordsTotal.tagBackup = 0;
        KJDB.getDefaultInstance().update(testRecordsTotal);

        // Clearing here keeps the averages of this test out of the next one.
        sItemSparseArray.clear();
        sbotelv = "";
    }



    /**
     * DecimalFormat uses a point as decimal separator whatever the locale and HALF_EVEN rounding:
     * 12.34 becomes 12.3 and 0.25 becomes 0.2.
     */
    private static float roundToOneDecimal(float v) {
        DecimalFormat df = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));  //设置保留位数
        String formatted = df.format(v);
        try {
            return Float.parseFloat(formatted);
        } catch (NumberFormatException e) {
            Log.e(TAG, e.getMessage());
        }
        // If parsing fails, the unrounded input is returned.
        return v;
    }

    /**
     * Plain accumulator for saveRecordItem; average is recomputed as sum/count on each new value.
     */
    public static class Item {
        int count = 0;
        float sum = 0;
        float average = 0;
    }


    // 数据回调
    public interface ExportCallback {
        void finish(int current, int total);

        void exportProgress(int current, int total);
    }

}
