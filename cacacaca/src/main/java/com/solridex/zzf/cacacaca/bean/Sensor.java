package com.solridex.zzf.cacacaca.bean;

import org.kymjs.kjframe.database.annotate.Id;
import org.kymjs.kjframe.database.annotate.Table;
import org.kymjs.kjframe.database.annotate.Transient;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A tested sensor: its number and the egg and cone it was last tested with.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Table(name = "sensor")
public class Sensor {
    /**
     * Row key, given by the database.
     */
    @Id
    public int id;
    public long sensor_id;
    public String egg_id;
    public String egg_type;
    public String tupe_id;
    public String tv_tupe_use_times;

    /**
     * Selection mark of the history list, not stored.
     */
    @Transient
    public int tagBackup;
}
