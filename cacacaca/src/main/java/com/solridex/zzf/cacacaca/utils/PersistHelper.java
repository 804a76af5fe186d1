/*
 * Stores test records and sensor rows through KJDB, and keeps the current and oldest test ids in
 * SPUtils preferences under two keys. A test starts with one of the gen methods. Each takes the
 * next id from genNextTestId, saves an empty TestRecord under it and fills the shared static
 * mSensor. During the test, save accumulates a running average per measurement key. endTest then
 * either writes those averages, the end time and the sensor into the record, or rolls the id back.
 * init must be called first, because most methods return early without sContext.
 */
package com.solridex.zzf.cacacaca.utils;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.solridex.zzf.cacacaca.bean.Sensor;
import com.solridex.zzf.cacacaca.bean.TestRecord;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.kymjs.kjframe.KJDB;

public class PersistHelper {
    private static final String CURRENT_TEST_ID = "current_test_id";

    private static final String BOTTOM_ID = "bottom_id";

    private static final String TAG = "PersistHelper";
    private static Context sContext;
    /**
     * Sensor being built for the current test. The gen methods and genSensor create it lazily, the
     * save* setters fill it, and endTest writes it to the database.
     */
    private static Sensor mSensor = null;

/**
 * Copied into each new record by genNextTestId(int, ...) and genItem(int). mateSuccess replaces
 * it, and it is set to an empty string when a test ends.
 */
static  String sbotelv = "38400";

    public static void init(Context globalContext) {
        sContext = globalContext;
    }
    public static void generateSimulateData() {
        // The where clause matches every row, so both tables are emptied before the sample data is
        // inserted; the stored test ids are left as they are.
        KJDB.getDefaultInstance().deleteByWhere(Sensor.class, "1=1");
        KJDB.getDefaultInstance().deleteByWhere(TestRecord.class, "1=1");
        {
            initSensor();
        }
    }

    /**
     * Inserts two sensor rows, then records 1 to 4999 for sensor 19011111 and records 5000 to 9999
     * for sensor 19011112, each one day later than the previous.
     */
    private static void initSensor() {
        Sensor sensor = new Sensor();
        sensor.id = 1;
        sensor.egg_id = "EGG11234";
        sensor.sensor_id = 19011111;
        sensor.egg_type = "EGGA1234";
        sensor.tupe_id = "TUPEA1234";
        KJDB.getDefaultInstance().save(sensor);
        // The same Sensor object is reused; changing id before the second save produces a second
        // row.
        sensor.id = 2;
        sensor.egg_id = "EGG21234";
        sensor.sensor_id = 19011112;
        sensor.egg_type = "EGGB1234";
        sensor.tupe_id = "TUPEB1234";
        KJDB.getDefaultInstance().save(sensor);

        TestRecord testRecord = new TestRecord();
        long timeInterval = 24 * 60 * 60 * 1000;
        // Starts ten 365-day years back: 86,400,000 ms per day times 3650.
        testRecord.end_time = System.currentTimeMillis() - timeInterval*365*10;
        testRecord.Hum = 80;
        testRecord.sensor_id = 19011111;
        testRecord.pressure_yacha = 100;
        testRecord.pressurein = 90;
        testRecord.pressureout = 120;
        testRecord.temp = 50.0f;
        testRecord.Hum20 = 90;
        testRecord.pressurein20 = 20;
        testRecord.tupe_use_times = "10";

        int i = 1;
        Calendar c = Calendar.getInstance();
        for (; i < 5000; i++) {
            testRecord.id = i;
            testRecord.end_time += timeInterval;
            c.setTimeInMillis(testRecord.end_time);
            // day_t packs year and day of year as year*1000 + day, so day 45 of year Y gives
            // Y*1000 + 45.
            testRecord.day_t = c.get(Calendar.DAY_OF_YEAR)+c.get(Calendar.YEAR)*1000;
            KJDB.getDefaultInstance().save(testRecord);

            if (i%100 == 0) {
                Log.d(TAG, "initSensor  []:"+i);
            }
        }
        // i carries on from 5000, so ids 5000 to 9999 go to the second sensor and the times keep
        // advancing one day per record.
        testRecord.sensor_id = 19011112;
        for (; i < 10000; i++) {
            testRecord.id = i;
            testRecord.end_time += timeInterval;
            c.setTimeInMillis(testRecord.end_time);
            testRecord.day_t = c.get(Calendar.DAY_OF_YEAR)+c.get(Calendar.YEAR)*1000;
            KJDB.getDefaultInstance().save(testRecord);
            if (i%100 == 0) {
                Log.d(TAG, "initSensor  []:"+i);
            }
        }
    }

    /**
     * After this, the next genNextTestId returns 1 and getBottomId returns 0.
     */
    public static void resetDB() {
        KJDB.getDefaultInstance().deleteByWhere(Sensor.class, "1=1");
        KJDB.getDefaultInstance().deleteByWhere(TestRecord.class, "1=1");
        SPUtils.getInstance(sContext).put(CURRENT_TEST_ID, -1L);
        SPUtils.getInstance(sContext).put(BOTTOM_ID, 0L);
    }

    /**
     * Reads the stored current id, adds one (or starts at 1 from the -1 default) and stores the
     * result before returning it.
     */
    public static long genNextTestId() {
        // Next test id clear oldest record
        final long currentTestId = SPUtils.getInstance(sContext).get(CURRENT_TEST_ID, -1L);
        long nextTestId;
        if (currentTestId == -1L) {
            nextTestId = 1;
        } else {
            nextTestId = currentTestId + 1;


            // Keep at most 100000 records: save the new bottom id and delete the oldest record
            if (currentTestId >= 100000) {
               // Example: current 100000 gives next 100001 and bottom 1, so record 1 is deleted,
               // leaving ids 2 to 100001 once the new record is saved.
               long bottomId = currentTestId + 1 - 100000;
                SPUtils.getInstance(sContext).put(BOTTOM_ID, bottomId);

                TestRecord oldTestRecord = KJDB.getDefaultInstance().findById(bottomId, TestRecord.class);
                Log.i(TAG, "curId: " + currentTestId + ", newId: " + nextTestId + ", bottomId: " + bottomId + ", oldRecord: " + oldTestRecord);
                if (oldTestRecord != null) {
                        KJDB.getDefaultInstance().delete(oldTestRecord);
                }
            }
        }
        SPUtils.getInstance(sContext).put(CURRENT_TEST_ID, nextTestId);
        return nextTestId;
    }

    /**
     * True when a record with this id already exists in the database.
     */
    public static boolean isTestFull(final long id) {
        TestRecord oldTestRecord = KJDB.getDefaultInstance().findById(id, TestRecord.class);
        return oldTestRecord != null;
    }

    private static long rollBackTestId() {
        // Roll back the current test id and delete the current record
        long currentTestId = SPUtils.getInstance(sContext).get(CURRENT_TEST_ID, -1L);
        long nextTestId = currentTestId - 1;
        // A current id of 1, or -1 before any test, stores 0, and genNextTestId then hands out 1.
        if (nextTestId <= 0) {
            nextTestId = 0;
        }else
        if (currentTestId >= 10000000) {
            nextTestId = 0;
        }

        // Deletes the record of the id being abandoned, not the one stored afterwards.
        TestRecord oldTestRecord = KJDB.getDefaultInstance().findById(currentTestId, TestRecord.class);

        if (oldTestRecord != null) {
            KJDB.getDefaultInstance().delete(oldTestRecord);
        }

        SPUtils.getInstance(sContext).put(CURRENT_TEST_ID, nextTestId);
        return nextTestId;
    }

    /**
     * Takes the next id and saves an empty record carrying sbotelv. It then sets mSensor's
     * sensor_id to the combined number from ProtoUtils.getSensorNumber. Returns -1 without
     * touching storage when init was never called.
     */
    public static long genNextTestId( int idHigh1,
                                      byte idHigh2, byte idHigh3, byte idHigh4) {
        if (sContext == null)
            return -1;
        final long nextId = genNextTestId();

        // Create new testRecord and save to db
        TestRecord testRecord = new TestRecord();
        testRecord.id = nextId;
        testRecord.botelv=sbotelv;
        Log.d(TAG, "generateNextTestId  [idHigh1, idHigh2, idHigh3, idHigh4]:" + nextId);
        KJDB.getDefaultInstance().save(testRecord);

        // Create when required
        if (mSensor == null)
            mSensor = new Sensor();
        // Record sensor id
        int[] number = ProtoUtils.getSensorNumber(idHigh1, idHigh2, idHigh3, idHigh4);
        mSensor.sensor_id = number[1];
        return nextId;
    }
    /**
     * Same steps as the byte-id variant, but the sensor id is given directly and nothing is
     * returned.
     */
    public static void genItem( int sensor_id) {
        if (sContext == null)
            return;
        final long nextId = genNextTestId();

        // Create new testRecord and save to db
        TestRecord testRecord = new TestRecord();
        testRecord.id = nextId;
        testRecord.botelv=sbotelv;
        Log.d(TAG, "generateNextTestId  [idHigh1, idHigh2, idHigh3, idHigh4]:" + nextId);
        KJDB.getDefaultInstance().save(testRecord);

        // Create when required
        if (mSensor == null)
            mSensor = new Sensor();
        // Record sensor id
        mSensor.sensor_id=sensor_id;
    }


    /**
     * Uses the given botelv instead of the stored sbotelv.
     */
    public static void genItem( int sensor_id, String botelv) {
        if (sContext == null)
            return;
        final long nextId = genNextTestId();

        // Create new testRecord and save to db
        TestRecord testRecord = new TestRecord();
        testRecord.id = nextId;
        testRecord.botelv=botelv;
        Log.d(TAG, "generateNextTestId:" + nextId);
        KJDB.getDefaultInstance().save(testRecord);

        // Create when required
        if (mSensor == null)
            mSensor = new Sensor();
        // Record sensor id
        mSensor.sensor_id = sensor_id;
    }

    /**
     * Only takes a new id and saves a record with botelv; mSensor is left as it is.
     */
    public static void genItem2( long sensor_id,String botelv) {
        if (sContext == null)
            return;
        final long nextId = genNextTestId();

        // Create new testRecord and save to db
        TestRecord testRecord = new TestRecord();
        testRecord.id = nextId;
        testRecord.botelv=botelv;

        KJDB.getDefaultInstance().save(testRecord);

    }


    /**
     * Writes mSensor to the database straight away, rather than waiting for endTest, creating it
     * first if needed.
     */
    public static void genSensor(long sensor_id) {
          if (mSensor == null)
            mSensor = new Sensor();
        // Record sensor id
        mSensor.sensor_id = sensor_id;
       KJDB.getDefaultInstance().save(mSensor);

    }
 /**
  * Forces the current id to 100 instead of advancing it, so the record is saved under id 100 and
  * the next genNextTestId returns 101.
  */
 public static void genItemEx( long sensor_id,String botelv) {
     if (sContext == null)
            return;
     final long nextId =100;
        SPUtils.getInstance(sContext).put(CURRENT_TEST_ID, nextId);

        // Create new testRecord and save to db
        TestRecord testRecord = new TestRecord();
      testRecord.id = nextId;
        testRecord.botelv=botelv;

        KJDB.getDefaultInstance().save(testRecord);


        // Create when required
        if (mSensor == null)
            mSensor = new Sensor();
        // Record sensor id
     mSensor.sensor_id = sensor_id;
    }
    public static void mateSuccess(String botelv) {
        sbotelv=botelv;
    }
    /**
     * -1 means either there is no context or no test has been started since the last reset.
     */
    public static long getCurrentTestId() {
        if (sContext == null)
            return -1;
        return SPUtils.getInstance(sContext).get(CURRENT_TEST_ID, -1L);
    }

    /**
     * Without a context this returns -1; with one, it defaults to 0 when nothing has been stored
     * yet.
     */
    public static long getBottomId() {
        if (sContext == null)
            return -1;
        return SPUtils.getInstance(sContext).get(BOTTOM_ID, 0L);
    }

    /**
     * Returns null when there is no context or no current id; otherwise returns whatever record
     * KJDB finds under that id.
     */
    public static TestRecord getCurrentTestRecordsTotal() {
        if (sContext == null)
            return null;

        long currentTestId = getCurrentTestId();
        if (currentTestId == -1)
            return null;

        return KJDB.getDefaultInstance().findById(currentTestId, TestRecord.class);
    }

    /**
     * These setters write into mSensor, so a gen method must have created it first. The values
     * reach the database only when endTest saves or updates mSensor.
     */
    public static void saveEggID(String saveEggID) {
        mSensor.egg_id = saveEggID;
    }

    public static void saveEggType(String saveEggType) {
        mSensor.egg_type = saveEggType;
    }

    public static void saveConeNo(String saveConeNo) {
        mSensor.tupe_id = saveConeNo;
    }

    /**
     * Updates the current record at once and also stores the value on mSensor; a current record
     * must exist.
     */
    public static void saveConeUsedTimes(String saveConeUsedTimes) {
        TestRecord testRecord = getCurrentTestRecordsTotal();
        testRecord.tupe_use_times = saveConeUsedTimes;
        mSensor.tv_tupe_use_times=saveConeUsedTimes;

        KJDB.getDefaultInstance().update(testRecord);
    }

    /**
     * Running count, sum and mean for one measurement key.
     */
    public static class Item {
        int count = 0;
        float sum = 0;
        float average = 0;
    }

    private static SparseArray<Item> sItemSparseArray = new SparseArray<>();

    /**
     * Example: values 10 then 20 under key 41 give count 2, sum 30 and average 15.
     */
    public static void save(float value, int key) {
        Item last = sItemSparseArray.get(key);
        if (last != null) {
            last.count += 1;
            last.sum += value;
            last.average = last.sum / last.count;
        } else {
            Item newItem = new Item();
            newItem.count = 1;
            newItem.sum = value;
            newItem.average = value;
            sItemSparseArray.put(key, newItem);
        }
    }

    /**
     * With true, the record is finalised; with false, the id is rolled back and the collected
     * averages and sbotelv are dropped.
     */
    public static void endTest(boolean savetestRecord) {
        if (savetestRecord) {
            endTest();
        } else {
            rollBackTestId();
            sItemSparseArray.clear();
            sbotelv="";
        }


    }
    /**
     * Returns without changes when there is no current id or its record is missing.
     */
    public static void endTest() {
        final long currentTestId = getCurrentTestId();
        if (currentTestId < 0)
            return;

        TestRecord testRecord = getCurrentTestRecordsTotal();
        if (testRecord == null)
            return;

        // -1000 marks a measurement with no samples, so a test with no key 43 values stores Hum as
        // -1000.
        float mTempFloat = -1000, mPressuresinFloat = -1000, mHumFloat = -1000, mPressuresoutFloat = -1000, mPressure_yachaFloat = -1000;
        float mHum20Float = -1000, mPressuresin20Float = -1000;
        // Keys 41 to 47 map, in order, to temp, pressurein, Hum, pressureout, pressure_yacha,
        // Hum20 and pressurein20.
        Item tempItem = sItemSparseArray.get(41);
        if (tempItem != null)
            mTempFloat = tempItem.average;
        testRecord.temp = formatTwoDecimals(mTempFloat);

        tempItem = sItemSparseArray.get(42);
        if (tempItem != null)
            mPressuresinFloat = tempItem.average;
        testRecord.pressurein = formatTwoDecimals(mPressuresinFloat);

        tempItem = sItemSparseArray.get(43);
        if (tempItem != null)
            mHumFloat = tempItem.average;
        testRecord.Hum = formatTwoDecimals(mHumFloat);

        tempItem = sItemSparseArray.get(44);
        if (tempItem != null)
            mPressuresoutFloat = tempItem.average;
        testRecord.pressureout = formatTwoDecimals(mPressuresoutFloat);

        tempItem = sItemSparseArray.get(45);
        if (tempItem != null)
            mPressure_yachaFloat = tempItem.average;

        testRecord.pressure_yacha = formatTwoDecimals(mPressure_yachaFloat);

        tempItem = sItemSparseArray.get(46);
        if (tempItem != null)
            mHum20Float = tempItem.average;
        testRecord.Hum20 = formatTwoDecimals(mHum20Float);

        tempItem = sItemSparseArray.get(47);
        if (tempItem != null)
            mPressuresin20Float = tempItem.average;
        testRecord.pressurein20 = formatTwoDecimals(mPressuresin20Float);

        testRecord.end_time = System.currentTimeMillis();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(testRecord.end_time);
        testRecord.day_t = c.get(Calendar.DAY_OF_YEAR)+c.get(Calendar.YEAR)*1000;



        // Looks up an existing sensor row by sensor_id. If one is found, mSensor takes its row id
        // so update overwrites it; otherwise a new row is saved.
        List<Sensor> sensors = KJDB.getDefaultInstance().findAllByWhere(Sensor.class, "sensor_id=" + mSensor.sensor_id);
        if (sensors != null&&sensors.size()>0) {
            mSensor.id =sensors.get(0).id;

            KJDB.getDefaultInstance().update(mSensor);

        } else {
            KJDB.getDefaultInstance().save(mSensor);
        }
        testRecord.sensor_id = mSensor.sensor_id;

        testRecord.tagBackup = 0;
        KJDB.getDefaultInstance().update(testRecord);

        // Clearing here makes the next test's averages start from zero.
        sItemSparseArray.clear();
        sbotelv="";
    }

    /**
     * Rounds by formatting with two decimals and parsing back, so 21.456 becomes "21.46" and then
     * 21.46f. If the default locale formats with a comma, parsing fails and the unrounded value is
     * returned.
     */
    private static float formatTwoDecimals(float number) {
        DecimalFormat df = new DecimalFormat("0.00");
        String formatted = df.format(number);
        try {
            return Float.parseFloat(formatted);
        } catch (NumberFormatException e) {
            Log.e(TAG, e.getMessage());
        }

        return number;
    }

    /**
     * Listener for an export. It receives progress as a percent and a total, completion with a
     * split id and a number, an error message, and a File passed to mtpSync.
     */
    public interface ExportCallback {
        void finish(final int splitId, final int number);

        void error(final String error);

        void mtpSync(File file);

        void exportProgress(int percent, int total);
    }

    /**
     * Takes the next id and saves a record with fixed readings for the given sensor. Each step of
     * day adds 20 minutes to beginTime, so day 3 gives beginTime + 3,600,000 ms.
     */
    public static void fakeData(long day, long beginTime, long sensor_id) {
        final long nextId = genNextTestId();

        // Create new testRecord and save to db
        TestRecord testRecord = new TestRecord();
        testRecord.id = nextId;
        testRecord.temp = 28.5f;
        testRecord.pressurein = 101.7f;
        testRecord.Hum = 69.8f;
        testRecord.pressureout = 101.6f;
        testRecord.pressure_yacha = 0.1f;
        testRecord.Hum20 = 59.3f;
        testRecord.pressurein20 = 101.3f;
        testRecord.sensor_id = sensor_id;
        long timeMillis = beginTime + day * 20 * 60 * 1000;

        testRecord.end_time = timeMillis;
        // Formatted only for the log line.
        String format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date(timeMillis));

        Log.i(TAG, "test id: " + testRecord.id + ", timeMillis: " + timeMillis + ", end_time: " + format);
        KJDB.getDefaultInstance().save(testRecord);
    }

}
