/*
 * Stores detector test results and their sensors in a KJDB database, and keeps the current and
 * oldest-kept test ids in SPUtils preferences. init must run first, because the preference reads
 * and writes need its context. A test begins when a gen method takes the next id and saves an
 * empty record for it, while the shared mSensor holds that test's sensor id. During the test, save
 * keeps a running average for each command code. endTest then writes those averages, the end time
 * and the sensor into the record and clears the averages, or, on failure, rolls the id back and
 * deletes the record.
 */
package com.fensatra.detector.db;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.fensatra.detector.bean.Sensor;
import com.fensatra.detector.constant.Constant;
import com.fensatra.detector.utils.ProtoUtils;
import com.fensatra.detector.utils.SPUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.kymjs.kjframe.KJDB;

public class PersistHelper {
    /**
     * Preference key for the last test id handed out; -1 means none has been handed out yet.
     */
    private static final String CURRENT_TEST_ID = "current_test_id";
    /**
     * Preference key for the id of the last record deleted when trimming old records; 0 until
     * trimming starts.
     */
    private static final String BOTTOM_ID = "bottom_id";

    private static final String TAG = "PersistHelper";
    /**
     * One sensor object shared across a test. The gen and save* methods fill it in, and endTest
     * writes it to the database.
     */
    private static Sensor mSensor = null;
    /**
     * Botelv for new records from genNextTestId with four arguments and from genItem(int).
     * mateSuccess replaces it, and it is cleared to "" after each test ends.
     */
    static String sbotelv = "38400";

    /**
     * Running count, sum and average of the values received for one command code.
     */
    public static class Item {
        int count = 0;
        float sum = 0;
        float average = 0;
    }

    /**
     * Keyed by command code; it holds only the current test's samples until endTest clears it.
     */
    private static SparseArray<Item> sItemSparseArray = new SparseArray<>();
    private static Context sContext;



    /**
     * Replaces every sensor and test record with simulated data. The preference ids are left
     * unchanged, so genNextTestId continues from whatever id it held.
     */
    public static void generateSimulateData() {
        KJDB.getDefaultInstance().deleteByWhere(Sensor.class, "1=1");
        KJDB.getDefaultInstance().deleteByWhere(TestRecord.class, "1=1");
        initSensor();
    }

    private static void initSensor() {
        Sensor sensor = new Sensor();
        sensor.id = 1;
        sensor.egg_id = "EGG11234";
        sensor.sensor_id = "19011111";
        sensor.egg_type = "EGGA1234";
        sensor.tupe_id = "TUPEA1234";
        KJDB.getDefaultInstance().save(sensor);

        // The same object is saved again with a new id, so a second sensor row is added.
        sensor.id = 2;
        sensor.egg_id = "EGG21234";
      sensor.sensor_id = "19011112";
        sensor.egg_type = "EGGB1234";
        sensor.tupe_id = "TUPEB1234";
        KJDB.getDefaultInstance().save(sensor);
        TestRecord testRecord = new TestRecord();
        // Starts 3650 days before now; each record in the loops is one day later than the last.
        testRecord.end_time = System.currentTimeMillis() - 10 * 365 * 24 * 3600 * 1000L;
        testRecord.Hum = 80;
        testRecord.sensor_id = "19011111";
        testRecord.pressure_yacha = 100;
        testRecord.pressurein = 90;
        testRecord.pressureout = 120;
        testRecord.temp = 50;
        testRecord.Hum20 = 90;
        testRecord.pressurein20 = 20;
        testRecord.tupe_use_times = "10";

        // k is shared by both loops, so ids 1 to 4999 belong to the first sensor and 5000 to 9999
        // to the second.
        int k = 1;
        Calendar ca = Calendar.getInstance();
        for (; k < 5000; k++) {
            testRecord.id = k;
            testRecord.end_time += 24 * 3600 * 1000L;
            ca.setTimeInMillis(testRecord.end_time);
            // Packs the date as year*1000 + day of year, so day 45 of year Y becomes Y*1000+45,
            // and ordering by day_t orders by date.
            testRecord.day_t = ca.get(Calendar.DAY_OF_YEAR) + 1000 * ca.get(Calendar.YEAR);
            KJDB.getDefaultInstance().save(testRecord);
            if (k % 100 == 0) {
                Log.d(TAG, "initSensor  []:" + k);
            }
        }
        testRecord.sensor_id = "19011112";
        for (; k < 10000; k++) {
            testRecord.id = k;
            testRecord.end_time += 24 * 3600 * 1000L;
            ca.setTimeInMillis(testRecord.end_time);
            testRecord.day_t = ca.get(Calendar.DAY_OF_YEAR) + 1000 * ca.get(Calendar.YEAR);
            KJDB.getDefaultInstance().save(testRecord);
            if (k % 100 == 0) {
                Log.d(TAG, "initSensor  []:" + k);
            }
        }

    }

    /**
     * mCount starts at the current id, or at 0 when that id is -1.
     */
    public static void init(Context context) {
        sContext = context;
        mCount = (int) Math.max(0, getCurrentTestId());
    }

    public static void resetDB() {
        KJDB.getDefaultInstance().deleteByWhere(Sensor.class, "1=1");
        KJDB.getDefaultInstance().deleteByWhere(TestRecord.class, "1=1");
        // With the current id at -1, the next genNextTestId returns 1.
        SPUtils.getInstance(sContext).put(CURRENT_TEST_ID, -1l);
        SPUtils.getInstance(sContext).put(BOTTOM_ID, 0L);
        mCount = 0;
    }

    /**
     * Ids count up from 1. Once the current id reaches 100000, each new id deletes the record at
     * newId-100000 and stores that id as the bottom id, so ids bottomId+1 to newId remain.
     * Example: current 100000 gives new id 100001, bottom id 1, and record 1 is deleted.
     */
    public static long genNextTestId() {
        long currentTestId = SPUtils.getInstance(sContext).get(CURRENT_TEST_ID, -1l);
        long newId;
        if (currentTestId == -1) {
            newId = 1;
        } else {
            newId = currentTestId + 1;
            if (currentTestId >= 100000) {
                long bottomId = currentTestId + 1 - 100000;
                SPUtils.getInstance(sContext).put(BOTTOM_ID, bottomId);
                TestRecord oldRecord = KJDB.getDefaultInstance().findById(bottomId, TestRecord.class);
                Log.i(TAG, "curId: " + currentTestId + ", newId: " + newId + ", bottomId: " + bottomId + ", oldRecord: " + oldRecord);
                if (oldRecord != null) {
                    KJDB.getDefaultInstance().delete(oldRecord);
                }
            }
        }
        SPUtils.getInstance(sContext).put(CURRENT_TEST_ID, newId);
        return newId;
    }

    /**
     * True when a record with this id already exists.
     */
    public static boolean isTestFull(long testId) {
        TestRecord oldRecord = KJDB.getDefaultInstance().findById(testId, TestRecord.class);
        return (oldRecord != null);
    }


    /**
     * Steps the current id back by one and deletes the record with the current id. Current 1 or
     * less (-1 is no test) becomes 0, and any id of 10,000,000 or more also resets to 0.
     */
    private static long rollBackTestId() {
        long currentTestId = SPUtils.getInstance(sContext).get(CURRENT_TEST_ID, -1l);
        long newId;
        newId = currentTestId - 1;
        if (newId <= 0 || currentTestId >= 10000000) {
            newId = 0;
        }

        // Removes the record created for the test being undone, so a failed test leaves no empty
        // row.
        TestRecord oldRecord = KJDB.getDefaultInstance().findById(currentTestId, TestRecord.class);

        if (oldRecord != null) {
            KJDB.getDefaultInstance().delete(oldRecord);
        }
        SPUtils.getInstance(sContext).put(CURRENT_TEST_ID, newId);
        return newId;
    }

    /**
     * Returns -1 without a context. Otherwise saves an empty record under the next id with the
     * current sbotelv, and gives mSensor element 1 of the array from ProtoUtils.getSensorNumber as
     * its sensor id.
     */
    public static long genNextTestId(int idHigh1, byte idHigh2, byte idHigh3, byte idHigh4) {
        if (sContext == null) return -1;
        long newId = genNextTestId();
        TestRecord testRecord = new TestRecord();
        testRecord.id = newId;
        testRecord.botelv = sbotelv;
        Log.d(TAG, "generateNextTestId  [idHigh1, idHigh2, idHigh3, idHigh4]:" + newId);
        KJDB.getDefaultInstance().save(testRecord);
        if (mSensor == null) {
            mSensor = new Sensor();
        }

        int[] sensorid = ProtoUtils.getSensorNumber(idHigh1, idHigh2, idHigh3, idHigh4);
        mSensor.sensor_id = String.valueOf(sensorid[1]);
        return newId;

    }

    /**
     * Public counter that init seeds from the current id and resetDB sets to 0.
     */
    public static int mCount = 0;

    /**
     * Same as the four-argument genNextTestId, but takes the sensor id directly and returns
     * nothing.
     */
    public static void genItem(int sensorId) {
        if (sContext == null) return;
        long newId = genNextTestId();
        TestRecord testRecord = new TestRecord();
        testRecord.id = newId;

        testRecord.botelv = sbotelv;
        Log.d(TAG, "generateNextTestId  [idHigh1, idHigh2, idHigh3, idHigh4]:" + newId);
        KJDB.getDefaultInstance().save(testRecord);
        if (mSensor == null) {
            mSensor = new Sensor();
        }

        mSensor.sensor_id = String.valueOf(sensorId);


    }

    /**
     * Uses the given botelv instead of sbotelv.
     */
    public static void genItem(int sensorId, String botelv) {
        if (sContext == null) return;
        long newId = genNextTestId();
        TestRecord testRecord = new TestRecord();
        testRecord.id = newId;

        testRecord.botelv = botelv;
        Log.d(TAG, "generateNextTestId:" + newId);
        KJDB.getDefaultInstance().save(testRecord);
        if (mSensor == null) {
            mSensor = new Sensor();
        }

        mSensor.sensor_id = String.valueOf(sensorId);
    }

    /**
     * Only saves the record. mSensor is not touched, so endTest uses whichever sensor id was set
     * earlier.
     */
    public static void genItem2(long sensorId, String botelv) {
        if (sContext == null) return;
        long newId = genNextTestId();
        TestRecord testRecord = new TestRecord();
        testRecord.id = newId;

        testRecord.botelv = botelv;
        KJDB.getDefaultInstance().save(testRecord);
    }

    /**
     * Has no context check and writes mSensor to the database at once instead of waiting for
     * endTest.
     */
    public static void genSensor(long sensorId) {

        if (mSensor == null) {
            mSensor = new Sensor();
        }

        mSensor.sensor_id = String.valueOf(sensorId);
        KJDB.getDefaultInstance().save(mSensor);
    }

    /**
     * Sets the current id to 100 directly, bypassing genNextTestId and its trimming, so the next
     * generated id is 101.
     */
    public static void genItemEx(long sensorId, String botelv) {
        if (sContext == null) return;
        long newId = 100;
        SPUtils.getInstance(sContext).put(CURRENT_TEST_ID, newId);
        TestRecord testRecord = new TestRecord();
        testRecord.id = newId;
        testRecord.botelv = botelv;
        KJDB.getDefaultInstance().save(testRecord);
        if (mSensor == null) {
            mSensor = new Sensor();
        }

        mSensor.sensor_id = String.valueOf(sensorId);
    }

    public static void mateSuccess(String botelv) {
        sbotelv = botelv;
    }

    /**
     * Returns -1 both without a context and when no test id has been handed out.
     */
    public static long getCurrentTestId() {
        if (sContext == null) return -1;
        return SPUtils.getInstance(sContext).get(CURRENT_TEST_ID, -1l);
    }

    public static long getBottomId() {
        if (sContext == null) return -1;
        return SPUtils.getInstance(sContext).get(BOTTOM_ID, 0L);
    }

    /**
     * Null without a context, when no id has been handed out, or when no record exists at the
     * current id.
     */
    public static TestRecord getCurrentTestRecordsTotal() {
        if (sContext == null) return null;
        long id = getCurrentTestId();
        if (id == -1) return null;
        return KJDB.getDefaultInstance().findById(id, TestRecord.class);
    }

    /**
     * These setters need mSensor to have been created by a gen call. The values reach the database
     * only through endTest or genSensor.
     */
    public static void saveEggID(String eggId) {
        mSensor.egg_id = eggId;
    }

    public static void saveEggType(String eggType) {
        mSensor.egg_type = eggType;

    }

    public static void saveConeNo(String coneNo) {
        mSensor.tupe_id = coneNo;
    }

    /**
     * Needs a record at the current id. The record is updated at once, while mSensor's copy waits
     * for endTest.
     */
    public static void saveConeUsedTimes(String usedTimes) {
        TestRecord testRecord = getCurrentTestRecordsTotal();
        testRecord.tupe_use_times = usedTimes;
        mSensor.tv_tupe_use_times = usedTimes;
        KJDB.getDefaultInstance().update(testRecord);
    }

    /**
     * Example: values 20, 22 and 24 for one command give count 3, sum 66 and average 22.
     */
    public static void save(float value, int command) {
        Item item = sItemSparseArray.get(command);
        if (item != null) {
            item.count += 1;
            item.sum += value;
            item.average = item.sum / item.count;
        } else {
            item = new Item();
            item.count = 1;
            item.sum = value;
            item.average = value;
            sItemSparseArray.put(command, item);

        }
    }

    //直接结束测试
    public static void endTest(boolean success) {
        // Success fills in and keeps the record.
        if (success == true)
            endTest();
        else {
            // Failure deletes the record and drops the collected averages and the botelv.
            rollBackTestId();
            sItemSparseArray.clear();
            sbotelv = "";
        }
    }

    /**
     * Does nothing when no test id exists or its record is missing. mSensor must be non-null when
     * a record exists.
     */
    public static void endTest() {
        if (getCurrentTestId() < 0) return;
        TestRecord testRecord = getCurrentTestRecordsTotal();
        if (testRecord == null) return;
        // -1000 marks a command that got no samples; rounding leaves it at -1000.0.
        float temp = -1000;
        float pressurein = -1000;
        float Hum = -1000;
        float pressureout = -1000;
        float pressure_yacha = -1000;
        float Hum20 = -1000;
        float pressurein20 = -1000;


        Item item = sItemSparseArray.get(Constant.Command.COMMAND_29);
        if (item != null)
            temp = item.average;
        testRecord.temp = roundToOneDecimal(temp);

        item = sItemSparseArray.get(Constant.Command.COMMAND_2A);
        if (item != null)
            pressurein = item.average;
        testRecord.pressurein = roundToOneDecimal(pressurein);

        item = sItemSparseArray.get(Constant.Command.COMMAND_2B);
        if (item != null)
            Hum = item.average;
        testRecord.Hum = roundToOneDecimal(Hum);

        item = sItemSparseArray.get(Constant.Command.COMMAND_2C);
        if (item != null)
            pressureout = item.average;
        testRecord.pressureout = roundToOneDecimal(pressureout);

        item = sItemSparseArray.get(Constant.Command.COMMAND_2D);
        if (item != null)
            pressure_yacha = item.average;
        testRecord.pressure_yacha = roundToOneDecimal(pressure_yacha);

        item = sItemSparseArray.get(Constant.Command.COMMAND_2E);
        if (item != null)
            Hum20 = item.average;
        testRecord.Hum20 = roundToOneDecimal(Hum20);

        item = sItemSparseArray.get(Constant.Command.COMMAND_2F);
        if (item != null)
            pressurein20 = item.average;
        testRecord.pressurein20 = roundToOneDecimal(pressurein20);

        testRecord.end_time = System.currentTimeMillis();
        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis(testRecord.end_time);
        testRecord.day_t = ca.get(Calendar.DAY_OF_YEAR) + 1000 * ca.get(Calendar.YEAR);

        // Upsert by sensor id. If a row already has this sensor_id, its id is copied into mSensor
        // so that update overwrites that row instead of adding another.
        List<Sensor> sensors = KJDB.getDefaultInstance().findAllByWhere(Sensor.class,
                "sensor_id=" + mSensor.sensor_id);
        if (sensors != null && sensors.size() > 0) {
            mSensor.id = sensors.get(0).id;
            KJDB.getDefaultInstance().update(mSensor);
        } else {
            KJDB.getDefaultInstance().save(mSensor);
        }

        testRecord.sensor_id = mSensor.sensor_id;
        testRecord.tagBackup = 0;
        KJDB.getDefaultInstance().update(testRecord);
        // Clearing here means the next test's averages start empty rather than mixing with this
        // one.
        sItemSparseArray.clear();
        sbotelv = "";
    }


    /**
     * The record id comes from genNextTestId whatever startId is. startId only spaces end times 20
     * minutes apart, so startId 3 gives startTime + 3,600,000 ms. Needs init for the id counter.
     */
    public static void fakeData(long startId, long startTime, long sensorId) {

        long newId = genNextTestId();
        TestRecord testRecord = new TestRecord();
        testRecord.id = newId;
        testRecord.temp = 28.5f;
        testRecord.pressurein = 101.7f;
        testRecord.Hum = 69.8f;
        testRecord.pressureout = 101.6f;
        testRecord.pressure_yacha = 0.1f;
        testRecord.Hum20 = 59.3f;
        testRecord.pressurein20 = 101.3f;
        testRecord.sensor_id = String.valueOf(sensorId);

        long timeMillis = startTime + startId * 20 * 60 * 1000;
        testRecord.end_time = timeMillis;

        Log.i(TAG, "test id: " + testRecord.id + ", timeMillis: " + timeMillis + ", end_time: "
                + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(timeMillis)));
        KJDB.getDefaultInstance().save(testRecord);
    }

    /**
     * DecimalFormat uses a point as decimal separator whatever the locale and rounds half-even, so
     * 28.46 becomes 28.5 and -1000 stays -1000.0.
     */
    private static float roundToOneDecimal(float number) {
        DecimalFormat df = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
        String formatted = df.format(number);
        // If parsing fails, the unrounded input is returned.
        float parsedNumber = number;
        try {
            parsedNumber = Float.parseFloat(formatted);
        } catch (NumberFormatException e) {
            Log.e(TAG, e.getMessage());
        }
        return parsedNumber;

    }

    /**
     * Callbacks for an export: a file to sync, progress as index out of max, the final counts, and
     * an error message.
     */
    public interface ExportCallback {
        void mtpSync(File file);

        void exportProgress(int index, int max);

        void finish(int total, int nowCount);

        void error(String e);

    }
}
