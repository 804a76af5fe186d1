/*
 * Holds one sensor reading with device identity and descriptive text fields, and derives the
 * pressure and humidity at 20 degrees from the measured temperature. Lombok generates accessors, a
 * builder, and the empty and all-field constructors, while a seven-reading constructor fills only
 * the measured values. doCalcMetaEx runs the pressure conversion and then the humidity conversion.
 * Each one reads temperature and writes its own result field, which becomes 0 if it throws.
 */
package com.fensatra.detector.bean;

import android.util.Log;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SensorMetaData {
    /**  温度转化基数  */
    private static final int[] temperatureConvertDatum = new int[]{18, 23, 28, 34, 41, 50, 61, 73, 88, 105, 125, 148, 175,
            207, 244, 286, 334, 390, 454, 528, 611, 706, 814, 935, 1073, 1228, 1403, 1599, 1819, 2065, 2339, 2645, 2985,
            3362, 3781, 4244, 4756, 5321, 5942, 6626, 7377, 8201, 9103, 10089, 11165, 12339, 13618, 15009, 16520,
            18160, 19937};

    private static final String logTag = "HANDSET-EX";

    private static final BigDecimal H20_CEILING = new BigDecimal(100);


    private Integer header;
    private Integer deviceId;
    private Integer commandId;
    private Integer offset;
    private String length;
    private Float accX;
    private Float accY;
    private Float accZ;
    private Float temperature;
    private Float humidity;
    private Float innerPress;
    private Float outerPress;
    private Float diffPress;
    /**
     * Set only by calcPressOfDegree20 and calcHumidityOfDegree20, and null until they run.
     */
    private Float degree20Pressure;
    private Float degree20Humidity;
    private Integer battery;
    private Integer rssi;
    private String type;
    private String date;
    private String productionUnit;
    private String location;
    private String number;
    private String name;
    private String diameter;
    private String rudderShow;
    private String span;
    private String weight;
    private String centroid;
    private String circulationTime;
    private String circulationLocation;


    /**
     * Leaves the identity, descriptive and derived fields null, so call doCalcMetaEx before
     * reading the 20-degree values.
     */
    public SensorMetaData(float accX, float accY, float accZ, float temperature, float humidity,
                          float innerPress, float outerPress) {
        this.accX = accX;
        this.accY = accY;
        this.accZ = accZ;
        this.temperature = temperature;
        this.humidity = humidity;
        this.innerPress = innerPress;
        this.outerPress = outerPress;
    }


    /**
     * 计算标况压力和标况湿度
     */
    public void doCalcMetaEx() {
        this.calcPressOfDegree20();
        this.calcHumidityOfDegree20();
    }


    /**
     * 将传感器实测的压力换算为20度时的压力
     * P20 = 293 / (t + 273) * P实测，t 为实测温度（摄氏度）
     */
    public void calcPressOfDegree20() {
        // Unboxing a null temperature or innerPress throws inside this block, and the catch turns
        // that into a pressure of 0.
        try {
            float t = temperature;
            // tp + tpa equals 10 × (t + 273) with tenths truncated, so tpx is 29300 / (t + 273);
            // at t = 20.0, tp = 600, tpx = 100 and the pressure comes back unchanged.
            int tp = (int) (10 * t) + 400;
            int tpa = 2330;
            double tpx = 293000.0 / (tp + tpa);
            double innerPress20Degree = innerPress * 1000 * tpx / 100 / 1000;
            // Locale.ROOT keeps '.' as the decimal separator so Float.valueOf can parse the text,
            // and FLOOR truncates, so 1.2379 becomes 1.23.
            DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
            df.setRoundingMode(RoundingMode.FLOOR);
            this.degree20Pressure = Float.valueOf(df.format(innerPress20Degree));
        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
            this.degree20Pressure = 0F;
        }
    }


    /**
     * 将传感器实测的湿度换算为20度时的湿度
     * x20 = 基数[t] * x / 2339    x：湿度百分比
     */

    public void calcHumidityOfDegree20() {
        float maxHumidity = 100F;
        try {
            // 由温度求基数表索引：(t + 40) / 2，向上取整
            int tp = (int) (10 * temperature) + 400;
            // Example with t = 25.3: tp = 653, tX = 65, tY = 32, and the odd tX raises it to 33,
            // giving datum 3362, so humidity 50 becomes 71.86.
            int tX = tp / 10;
            int tY = tX / 2;
            int tZ = (int) (10 * temperature) + 400;
            if ((tZ / 10) % 2 != 0) {
                tY++;
            }
            // 索引超出 0~50 时取 50
            if (tY > 50 || tY < 0) {
                tY = 50;
            }

            double tWord = temperatureConvertDatum[tY] * (humidity * 100 / 100.0) / 2339.0;

            DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.ROOT));
            df.setRoundingMode(RoundingMode.FLOOR);
            this.degree20Humidity = Float.valueOf(df.format(tWord));
        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
            this.degree20Humidity = 0F;
        }
        // 湿度上限为 100
        this.degree20Humidity = new BigDecimal(degree20Humidity).compareTo(H20_CEILING) < 0 ?
                degree20Humidity.floatValue() : maxHumidity;
    }

}
