/*
 * Shared constants for the app: preference keys, read timeouts in milliseconds, a number format
 * pattern, status colours, role codes, handler message codes, the three supported baud rates and a
 * table of command byte codes.
 */
package com.solridex.zzf.cacacaca.constant;

import android.graphics.Color;

public class Constant {

    public static final String THRESHOLD_KEY = "id_key";

    public static final String BAUD_RATE = "baud_rate";

    public static final String ID_HIGH_KEY = "id_high_key";
    public static final String ID_LOW_KEY = "id_low_key";

    /**
     * SurfacePresenter.dataVerify requires received hex text to begin with this prefix, or each
     * 30-character chunk to begin with it when the text is longer than 200 characters.
     */
    public static final String DDDD = "DDDD";

    /** read out-time */
    public static final int READ_TIME_OUT = 1000 * 3;
    /**
     * One second in milliseconds, a third of READ_TIME_OUT's 3000 ms.
     */
    public static final int READ_TIME_OUT_TIME = 1000 * 1;

    /**
     * As a DecimalFormat pattern this always keeps exactly two decimals, so 3.5 would format as
     * "3.50".
     */
    public static final String FORMAT_FLOAT_PATTERN = "0.00";

    /**
     * Color.rgb packs the channels into one ARGB int with alpha fixed at 255.
     */
    public static final int red = Color.rgb(255, 0, 0);
    public static final int green = Color.rgb(0, 255, 0);
    public static final int yellow = Color.rgb(255, 255, 0);
    public static final int grey = Color.rgb(157, 157, 157);

    /**
     * Role codes, where 0 stands for no connection and the higher values follow in order.
     */
    public static final int NOT_CONNECTED_ROLE = 0;
    public static final int PRIMARY_ROLE = 1;
    public static final int SENIOR_ROLE = 2;

    public static final String ROLE_KEY = "role_key";

    public static final String SENSOR_ID = "sensor_id";

    // Message what.
    public static final int MSG_WATCH_DOG = 0;

    public static final int MSG_SERIAL_ERROR = 1;

    /**
     * These match the presenter's probe rates, which open() tries in the order 38400, 19200, 9600.
     */
    public static final int BAUD_9600 = 9600;

    public static final int BAUD_19200 = 19200;

    public static final int BAUD_38400 = 38400;

    /**
     * Each name repeats its own hex value; the codes run without a gap from 0x25 to 0x41, then
     * 0x49, 0x4A, 0x50 and 0x51.
     */
    public static final class Command {
        public static final int COMMAND_25 = 0x25;
        public static final int COMMAND_26 = 0x26;
        public static final int COMMAND_27 = 0x27;
        public static final int COMMAND_28 = 0x28;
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
        public static final int COMMAND_3D = 0x3D;
        public static final int COMMAND_3E = 0x3E;
        public static final int COMMAND_3F = 0x3F;
        public static final int COMMAND_40 = 0x40;
        public static final int COMMAND_41 = 0x41;
        public static final int COMMAND_49 = 0x49;
        public static final int COMMAND_4A = 0x4A;
        public static final int COMMAND_50 = 0x50;
        public static final int COMMAND_51 = 0x51;
    }

}
