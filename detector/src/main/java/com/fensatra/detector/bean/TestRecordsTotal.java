/*
 * Maps one row of the test_record_total table: a sensor's summary for one test, with its end time,
 * day_t, float readings and a key id.
 */
package com.fensatra.detector.bean;

import org.kymjs.kjframe.database.annotate.Id;
import org.kymjs.kjframe.database.annotate.Property;
import org.kymjs.kjframe.database.annotate.Table;

@Table(name = "test_record_total")
public class TestRecordsTotal {
    @Id
    public long id;
    public String sensor_id;
    public String tupe_use_times;
    public long end_time;
    public long day_t;
    public float temp;
    public float pressurein;
    public float Hum;
    public float pressureout;
    public float pressurein20;
    public float Hum20;
    public float pressure_yacha;
    /**
     * Stored in the tupe_id column even though the Java field is named botelv.
     */
    @Property(column = "tupe_id")
    public String botelv;

    public int tagBackup = 0;
}
