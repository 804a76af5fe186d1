package com.solridex.zzf.cacacaca.bean;

import org.kymjs.kjframe.database.annotate.Id;
import org.kymjs.kjframe.database.annotate.Table;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One test of a sensor: the averages of its readings and when it ended.
 */
@Data
@NoArgsConstructor
@Table(name = "test_record")
public class TestRecord {

    /**
     * The test id PersistHelper hands out, stored as set.
     */
    @Id
    public long id;

    public long day_t; //日期

    public float temp;  // 温度

    public float Hum;//湿度

    public float pressurein;  //进气压力

    public float Hum20;  //20湿度

    public float pressurein20; //20进气压力

    public float pressureout; //出气压力

    public float pressure_yacha; //压差压力

    public long sensor_id;

    public String botelv; // 波特率

    public String tupe_use_times; // 管路使用次数

    public long end_time; // 结束时间

    public int tagBackup = 0;
}
