/*
 * Shared constants for the detector: role codes, key strings, display colors, read-timeout values,
 * protocol command codes, baud rates and a number format pattern. PersistHelper uses the command
 * codes 0x29 to 0x2F as keys for the averaged readings it writes into each test record, so those
 * values must match the codes the readings are stored under.
 */
package com.fensatra.detector.constant;

import android.graphics.Color;

public class Constant {
    /**
     * The three role codes are distinct small integers, 0 to 2, so a stored or passed role can be
     * compared directly against them.
     */
    public static final int NOT_CONNECTED_ROLE = 0;
    public static final int PRIMARY_ROLE = 1;
    public static final int SENIOR_ROLE = 2;
    public static final String ROLE_KEY = "role_key";
    public static final String SENSOR_ID = "sensor_id";
    //region colors
    public final static int red = Color.rgb(255, 0, 0);
    public final static int green = Color.rgb(0, 255, 0);
    public final static int yellow = Color.rgb(255, 255, 0);
    public final static int grey = Color.rgb(157, 157, 157);
    //endregion

    public static final int READ_TIME_OUT_TIME = 1000;//连接主机读取超时时间
    public static final int READ_TIME_OUT = 1001;//连接主机读取超时

    /**
     * Each command code is the plain int value of its hex byte, so COMMAND_2A equals 42 and can be
     * used directly as a SparseArray key.
     */
    public static final class Command {
        public static final int COMMAND_25 = 0x25;
        public static final int COMMAND_27 = 0x27;
        public static final int COMMAND_29 = 0x29;
        public static final int COMMAND_2A = 0x2A;
        public static final int COMMAND_2B = 0x2B;
        public static final int COMMAND_2C = 0x2C;
        public static final int COMMAND_2D = 0x2D;
        public static final int COMMAND_2E = 0x2E;
        public static final int COMMAND_2F = 0x2F;
        public static final int COMMAND_30 = 0x30;
        public static final int COMMAND_31 = 0x31;
        public static final int COMMAND_32 = 0x32;
        public static final int COMMAND_33 = 0x33;
        public static final int COMMAND_34 = 0x34;
        public static final int COMMAND_35 = 0x35;
        public static final int COMMAND_36 = 0x36;
        public static final int COMMAND_37 = 0x37;
        public static final int COMMAND_38 = 0x38;
        public static final int COMMAND_39 = 0x39;
        public static final int COMMAND_3A = 0x3A;
        public static final int COMMAND_3B = 0x3B;
        public static final int COMMAND_3C = 0x3C;
        public static final int COMMAND_3E = 0x3E;
        public static final int COMMAND_3F = 0x3F;
        public static final int COMMAND_40 = 0x40;
        public static final int COMMAND_41 = 0x41;
        public static final int COMMAND_49 = 0x49;
        public static final int COMMAND_50 = 0x50;


    }

    public static final int BAUD_9600 = 9600;//波特率
    public static final int BAUD_19200 = 19200;
    public static final int BAUD_38400 = 38400;

    /**
     * THRESHOLD_KEY holds "id_key", a different string from ID_HIGH_KEY and ID_LOW_KEY, so values
     * stored under these three keys do not overwrite one another.
     */
    public static final String THRESHOLD_KEY = "id_key";
    public static final String ID_HIGH_KEY = "id_high_key";
    public static final String ID_LOW_KEY = "id_low_key";
    public static final String idHigh1 = "id1";
    public static final String idHigh2 = "id2";
    public static final String idHigh3 = "id3";
    public static final String idHigh4 = "id4";

    /**
     * With this DecimalFormat pattern a value always shows two fraction digits, so 3.14159 becomes
     * "3.14" and 2 becomes "2.00".
     */
    public static final String FORMAT_FLOAT_PATTERN = "0.00";//限制浮点数显示格式
}
