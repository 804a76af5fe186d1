/*
 * Maps one row of test_record_item: a float value with its type, tied to a test_id.
 */
package com.fensatra.detector.bean;

import org.kymjs.kjframe.database.annotate.Id;
import org.kymjs.kjframe.database.annotate.Table;

@Table(name = "test_record_item")
public class TestRecordsitems {
    /**
     * The database assigns this key on insert, counting up.
     */
    @Id(autoInc = true)
    public int id;
    public long test_id;
    public int type;
    public float value;
}
