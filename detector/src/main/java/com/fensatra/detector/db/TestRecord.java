/*
 * Maps one row of the test_record table through the kjframe annotations, holding a timestamped set
 * of temperature, humidity, pressure and acceleration readings plus identifiers; Lombok generates
 * accessors, both constructors and a builder.
 */
package com.fensatra.detector.db;

import org.kymjs.kjframe.database.annotate.Id;
import org.kymjs.kjframe.database.annotate.Property;
import org.kymjs.kjframe.database.annotate.Table;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Table(name = "test_record")
@Builder
public class TestRecord {

    /**
     * Primary key of the table mapping.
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

    public float accX; //x轴加速度

    public float accY;//y轴加速度

    public float accZ;//z轴加速度

    public String sensor_id;


    /**
     * Stored in the column named tupe_id rather than under the field name.
     */
    @Property(column = "tupe_id")
    public String botelv;


    public String tupe_use_times; // 管路使用次数


    public long end_time; // 结束时间

    /**
     * Starts at 0 when created through the no-argument constructor.
     */
    public int tagBackup = 0;

}
