/*
 * Holds text bounds for five readings, each with a lower and an upper value: temperature,
 * humidity, inner, outer and differential pressure.
 */
package com.solridex.zzf.cacacaca.bean;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 阈值Bean: the bounds of each reading, as typed.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class ThresholdBean {
    /**
     * Lombok makes accessors, a builder and both constructors for these ten fields.
     */
    public String temperatureFloor;
    public String temperatureCeiling;
    public String humidityFloor;
    public String humidityCeiling;
    public String innerPressureFloor;
    public String innerPressureCeiling;
    public String outerPressureFloor;
    public String outerPressureCeiling;
    public String diffPressureFloor;
    public String diffPressureCeiling;
}
