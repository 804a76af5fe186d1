/*
 * Maps one row of the sensor table through KJFrame database annotations, with Lombok supplying
 * accessors, a builder and constructors; id is the key.
 */
package com.fensatra.detector.bean;

import org.kymjs.kjframe.database.annotate.Id;
import org.kymjs.kjframe.database.annotate.Table;
import org.kymjs.kjframe.database.annotate.Transient;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Description: <SensorInfo><br>
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "sensor")
public class Sensor {
    @Id
    public int id;
    public String sensor_id;
    public String egg_id;
    public String egg_type;
    public String tupe_id;
    public String tv_tupe_use_times;

    @Transient
    public int tagBackup = 0;
}
