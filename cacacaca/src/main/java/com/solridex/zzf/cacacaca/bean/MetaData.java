/*
 * Holds one set of sensor readings and turns raw hex telegrams into scaled values. Each doCalcMeta
 * call decodes one telegram and fills the single field that its command byte selects. Afterwards,
 * doCalcMetaEx fills any derived value still at zero from the raw readings, since zero is how
 * these methods mark a value as not reported. isValid then checks every measurement against fixed
 * inclusive ranges, and the reset methods restore the zero markers for the next round. Lombok
 * generates the accessors, constructors and builder.
 */
package com.solridex.zzf.cacacaca.bean;

import android.util.Log;

import com.handset.serialportlib.ByteUtils;
import com.solridex.zzf.cacacaca.constant.Constant.Command;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class MetaData {

    private static final String logTag = "HANDSET-EX";

    private Integer makerId;
    private String sensorNo;
    private String sensorNoRadix;
    private String eggNo;
    private String eggType;
    private String coneNo;
    private String coneUsedTimes;
    private Float temperature;
    private Float humidity;
    private Float innerPressure;
    private Float outerPressure;
    private Float diffPressure;
    private Float degree20Pressure;
    private Float degree20Humidity;

    public void doCalcMeta(String telegram) {
        // Drops the last four hex characters (two bytes) before converting, so only the rest of
        // the frame is decoded.
        telegram = telegram.substring(0, telegram.length() - 4);
        byte[] bytes = ByteUtils.hexStrToBytes(telegram);
        // Byte 7, masked to 0..255, selects which measurement the telegram carries; an unknown
        // code leaves every field unchanged.
        switch (bytes[7]&0xff) {
            case Command.COMMAND_29:
                // Temperature and humidity arrive in hundredths, so a raw 2534 becomes 25.34;
                // pressures arrive in thousandths, so 101325 becomes 101.325.
                setTemperature(parseValue(bytes) / 100f);
                break;
            case Command.COMMAND_2A:
                setInnerPressure(parseValue(bytes) / 1000f);
                break;
            case Command.COMMAND_2B:
                setHumidity(parseValue(bytes) / 100f);
                break;
            case Command.COMMAND_2C:
                setOuterPressure(parseValue(bytes) / 1000f);
                break;
            case Command.COMMAND_2D:
                setDiffPressure(parseValue(bytes) / 1000f);
                break;
            case Command.COMMAND_2E:
                setDegree20Humidity(parseValue(bytes) / 100f);
                break;
            case Command.COMMAND_2F:
                setDegree20Pressure(parseValue(bytes) / 1000f);
                break;
            default:
                break;
        }
    }

    /**
     * Each step reads only raw fields, so the three steps don't depend on each other, but all must
     * run after the doCalcMeta calls that fill temperature, humidity and both pressures.
     */
    public void doCalcMetaEx() {
        calcPressDiff();
        calcPressOfDegree20();
        calcHumidityOfDegree20();
    }

    /**
     * 计算内外压之差
     */
    public void calcPressDiff() {
        try {
            // The comparison unboxes the Float, so a null diffPressure throws here and the catch
            // stores 0.
            if (diffPressure == 0) {
                Log.i(logTag, "Diff pressure not report, need to be calculated");
                diffPressure = innerPressure - outerPressure;
            }
        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
            diffPressure = 0f;
        }
    }

    /**
     * 计算20摄氏度气压
     */
    public void calcPressOfDegree20() {
        try {
            if (degree20Pressure == 0) {
                Log.i(logTag, "20 degree pressure not report, need to be calculated");
                // Combined with the /100 below, this gives a factor of 293/(temperature+273), with
                // temperature truncated to tenths: at 25.0 the divisor is 250+400+2330 = 2980 and
                // P is about 98.32.
                double P = 293 * 1000.0 / ((int) (temperature * 10) + 400 + 2330);
                // 20摄氏度的气压计算
                double innerPress20Degree = innerPressure * 1000 * P / 100 / 1000;

                // 保留两位小数，之后截断
                DecimalFormat df = new DecimalFormat("0.00");
                // FLOOR truncates instead of rounding, so 98.329 is stored as 98.32.
                df.setRoundingMode(RoundingMode.FLOOR);

                degree20Pressure = Float.valueOf(df.format(innerPress20Degree));
            }
        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
            degree20Pressure = 0f;
        }
    }

    /**
     * 计算20摄氏度湿度
     */
    public void calcHumidityOfDegree20() {
        try {
            if (degree20Humidity == 0) {
                Log.i(logTag, "20 degree humidity not report, need to be calculated");
                // 按温度取饱和蒸汽压表的索引，超出0~50时取50
                int index = (((int) (temperature * 10) + 400) / 10) / 2;
                index = (((int) (temperature * 10) + 400) / 10) % 2 == 0 ? index : index + 1 ;
                index = index <= 50 && index >= 0 ? index : 50 ;
                // 转换蒸汽压
                double humidity20Degree = temperatureConvertDatum[index] * (humidity*100 / 100.0) / 2339.0;

                // 保留两位小数，之后截断
                DecimalFormat df = new DecimalFormat("0.00");
                df.setRoundingMode(RoundingMode.FLOOR);

                degree20Humidity = Float.valueOf(df.format(humidity20Degree));
            }
        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
            degree20Humidity = 0f;
        }
        // 简略：湿度上限值为100
        degree20Humidity = new BigDecimal(degree20Humidity).compareTo(H20_CEILING) < 0 ? degree20Humidity : H20_CEILING.floatValue();
    }

    /**
     * Holds 51 entries, for indices 0 to 50 as computed in calcHumidityOfDegree20; entry 30 equals
     * the 2339 divisor used there.
     */
    private static final int[] temperatureConvertDatum = new int[] {
            // 饱和蒸汽压
            18, 23, 28, 34, 41, 50, 61, 73, 88, 105,
            125, 148, 175, 207, 244, 286, 334, 390, 454, 528,
            611, 706, 814, 935, 1073, 1228, 1403, 1599, 1819, 2065,
            2339, 2645, 2985, 3362, 3781, 4244, 4756, 5321, 5942, 6626,
            7377, 8201, 9103, 10089, 11165, 12339, 13618, 15009, 16520, 18160,
            19937
    };

    /**
     * Reads bytes 9 to 12 as a little-endian signed 32-bit integer, so the array needs at least 13
     * bytes; bytes C6 09 00 00 give 0x09C6 = 2502, and a set top bit in byte 12 makes the result
     * negative.
     */
    private int parseValue(byte[] bytes) {
        return (bytes[9]&0xff)
                | (bytes[10]&0xff) << 8
                | (bytes[11]&0xff) << 16
                | (bytes[12]&0xff) << 24;
    }

    /**
     * These bounds are used only by isValid, except H20_CEILING, which calcHumidityOfDegree20 also
     * uses as a cap.
     */
    private static final BigDecimal T_CEILING = new BigDecimal(100f);
    private static final BigDecimal T_FLOOR = new BigDecimal(-60f);
    private static final BigDecimal H_CEILING = new BigDecimal(100f);
    private static final BigDecimal H_FLOOR = new BigDecimal(0f);
    private static final BigDecimal I_CEILING = new BigDecimal(300f);
    private static final BigDecimal I_FLOOR = new BigDecimal(0f);
    private static final BigDecimal O_CEILING = new BigDecimal(300f);
    private static final BigDecimal O_FLOOR = new BigDecimal(0f);
    private static final BigDecimal DP_CEILING = new BigDecimal(600f);
    private static final BigDecimal DP_FLOOR = new BigDecimal(-600f);
    private static final BigDecimal P20_CEILING = new BigDecimal(300f);
    private static final BigDecimal P20_FLOOR = new BigDecimal(0f);
    private static final BigDecimal H20_CEILING = new BigDecimal(100f);
    private static final BigDecimal H20_FLOOR = new BigDecimal(0f);

    public boolean isValid() {
        BigDecimal t, h, i, o, dp, p20, h20;
        // Every measurement must be non-null, because unboxing a null Float here throws
        // NullPointerException; a NaN also throws, from the BigDecimal(double) constructor.
        t = new BigDecimal(temperature);
        h = new BigDecimal(humidity);
        i = new BigDecimal(innerPressure);
        o = new BigDecimal(outerPressure);
        dp = new BigDecimal(diffPressure);
        p20 = new BigDecimal(degree20Pressure);
        h20 = new BigDecimal(degree20Humidity);

        // Both ends are inclusive and each float's exact binary value is compared, so a reading of
        // exactly 100 passes.
        return t.compareTo(T_CEILING) <= 0
                && t.compareTo(T_FLOOR) >= 0
                && h.compareTo(H_CEILING) <= 0
                && h.compareTo(H_FLOOR) >= 0
                && i.compareTo(I_CEILING) <= 0
                && i.compareTo(I_FLOOR) >= 0
                && o.compareTo(O_CEILING) <= 0
                && o.compareTo(O_FLOOR) >= 0
                && dp.compareTo(DP_CEILING) <= 0
                && dp.compareTo(DP_FLOOR) >= 0
                && p20.compareTo(P20_CEILING) <= 0
                && p20.compareTo(P20_FLOOR) >= 0
                && h20.compareTo(H20_CEILING) <= 0
                && h20.compareTo(H20_FLOOR) >= 0;
    }

    public void resetData() {
        setSensorNo(null);
        setSensorNoRadix(null);
        // Zero marks a value as not reported, so the next doCalcMetaEx recomputes the derived
        // values; makerId, eggNo, eggType, coneNo and coneUsedTimes are left as they are.
        temperature = 0f;
        humidity = temperature;
        innerPressure = temperature;
        outerPressure = temperature;
        diffPressure = temperature;
        degree20Humidity = temperature;
        degree20Pressure = temperature;
    }

    public void resetData20Degree() {
        // Only the derived values are cleared, so doCalcMetaEx recomputes them from the raw
        // readings still held.
        diffPressure = 0f;
        degree20Humidity = diffPressure;
        degree20Pressure = diffPressure;
    }
}
