/*
 * Static helpers with no state for byte arrays, text-to-byte conversion, screen-unit conversion
 * and writing one character to two files under /sys/class. The byte helpers build on each other.
 * intToByte makes four big-endian bytes and addBytes concatenates arrays. addCheckBytes and both
 * getCrcByte methods append a checksum from CRC16Utils.getCRC1021. getInt and byteArray2Int read
 * integers back out of byte arrays.
 */
package com.solridex.zzf.cacacaca.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;

public class Utils {

    private static final String TAG = "Util";

    /**
     * Writes the same character to both paths in turn. A failure on the first does not stop the
     * second, because setBLNStatus catches its own errors.
     */
    public static void initBLNStatus(char status) {
        setBLNStatus(status, Utils.POWER_EN_PATH);
        setBLNStatus(status, Utils.POGO_WAKE_PATH);
    }

    private static final String POWER_EN_PATH = "/sys/class/peijian_dev/function/PeijianPowerEn";
    private static final String POGO_WAKE_PATH = "/sys/class/peijian_dev/function/pogo_wake";

    /**
     * A missing file is skipped silently and any write error is only logged, so callers never see
     * an exception. write(int) stores only the low 8 bits of status, so '1' becomes byte 0x31.
     */
    private static void setBLNStatus(char status, String path) {

        File file = new File(path);

        try {
            if (!file.exists()) {
                return;
            }

            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(status);
            }
        } catch (Exception e) {
            Log.e("setBLNStatus", "setBLNStatus error: ", e);
        }
    }

    /**
     * 将32位整型数据转换为字节数组（高字节在前）
     */
    public static byte[] intToByte(int data) {
        // Example: 0x12345678 gives {0x12, 0x34, 0x56, 0x78}, and -1 gives four 0xFF bytes.
        byte[] bt = new byte[4];

        bt[0] = (byte) ((data >> 24) & 0xff);

        bt[1] = (byte) ((data >> 16) & 0xff);

        bt[2] = (byte) ((data >> 8) & 0xff);

        bt[3] = (byte) ((data) & 0xff);

        return bt;
    }

    public static byte[] addBytes(byte[] data1, byte[] data2) {
        // Either array may be empty; a null array throws NullPointerException. Example: {1, 2} and
        // {3} give {1, 2, 3}.
        byte[] data3 = new byte[data1.length + data2.length];
        System.arraycopy(data1, 0, data3, 0, data1.length);
        System.arraycopy(data2, 0, data3, data1.length, data2.length);
        return data3;
    }

    /**
     * The result is byteCommand, then data as four big-endian bytes, then the CRC as four
     * big-endian bytes, for a length of byteCommand.length + 8. The CRC covers the command and
     * data but not itself.
     */
    public static byte[] addCheckBytes(byte[] byteCommand, int data) {
        byte[] dataBytes = intToByte(data);
        byte[] message = addBytes(byteCommand, dataBytes);
        int crc = CRC16Utils.getCRC1021(message);
        byte[] crcBytes = intToByte(crc);
        return addBytes(message, crcBytes);
    }

    // 将id拆分为 {商, 余数}（除数0x3000），不在有效范围内时返回null
    public static int[] getNumber(int data) {
        // Example: 0x3041 gives n = 1 and m = 0x41, so it returns {1, 0x41}. 0x3000 gives m = 0,
        // below 0x0041, so it returns null. A negative input makes m negative, since Java's
        // remainder keeps the sign, and so also returns null.
        int oldId = data;
        int number = 0x3000;
        int newId = 0x0041;
        int endId = 0x2fff;
        int m = oldId % number;
        int n = oldId / number;
        if (m >= newId && m <= endId && n >= 0x0000 && n <= 0x0004) {
            return new int[]{n, m};
        } else {
            return null;
        }
    }

    /**
     * 将字符串逐字符转化成byte[]数组
     */
    public static byte[] convertStringToHex(String s) {

        // The cast keeps only the low 8 bits of each char, so a char above 0xFF loses its high
        // byte. For example, 'A' becomes 0x41.
        char[] chars = s.toCharArray();

        byte[] hex = new byte[chars.length];

        for (int i = 0; i < chars.length; i++) {
            hex[i] = (byte) chars[i];
        }

        return hex;
    }

    /**
     * 将字符串逐字符转化成反序的byte[]数组
     */
    public static byte[] convertStringToHexDesc(String s) {

        char[] chars = s.toCharArray();

        byte[] hex = new byte[chars.length];

        for (int i = 0; i < chars.length; i++) {
            // Position i takes char length-1-i, so "AB" becomes {0x42, 0x41}.
            hex[i] = (byte) chars[chars.length - i - 1];
        }

        return hex;
    }

    /**
     * 将16进制字符串转换成字符串
     *
     * @param hex 16进制字符串
     * @return 字符串
     */
    public static String convertHexToString(String hex) {

        // Reads non-overlapping two-digit pairs. With an odd length the final single digit is
        // dropped, so "414" gives "A". A pair that is not hex throws NumberFormatException.
        StringBuilder sb = new StringBuilder();
        StringBuilder temp = new StringBuilder();
        // 49204c6f7665204a617661 split into two characters 49, 20, 4c...
        for (int i = 0; i < hex.length() - 1; i += 2) {
            // grab the hex in pairs
            String output = hex.substring(i, (i + 2));
            // convert hex to decimal
            int decimal = Integer.parseInt(output, 16);
            // convert the decimal to character
            sb.append((char) decimal);

            temp.append(decimal);
        }
        return sb.toString();
    }

    public static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to nearest for non-negative results. For example,
        // 3dp at density 1.5 is 4.5, and adding 0.5 truncates to 5.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int sp2px(Context context, float spValue) {
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        // scaledDensity includes the user's font-size setting, so the result follows that setting
        // as well as screen density.
        return (int) (spValue * fontScale + 0.5f);
    }

    // 帧格式：0xDD 0xDD + 数据 + CRC低字节 + CRC高字节
    public static byte[] getCrcByte(byte[] data, String hexString) {

        // hexString is converted char by char, not parsed as hex digits, so "01" adds bytes 0x30
        // and 0x31.
        byte[] command = convertStringToHex(hexString);
        byte[] message = addBytes(data, command);

        int crc = CRC16Utils.getCRC1021(message);

        // Only the low 16 bits of the CRC go into the frame, low byte first.
        byte low = (byte) (crc & 0xFF);
        byte high = (byte) ((crc >> 8) & 0xFF);

        // The frame is the message plus two header bytes and two CRC bytes. A 3-byte message gives
        // 7 bytes: DD DD m0 m1 m2 low high. The CRC covers the message only, not the 0xDD header.
        byte[] frame = new byte[message.length + 4];
        frame[0] = (byte) 0xdd;
        frame[1] = (byte) 0xdd;
        for (int i = 0; i < message.length; i++) {
            frame[i + 2] = message[i];
        }

        frame[frame.length - 2] = low;
        frame[frame.length - 1] = high;

        return frame;
    }

    public static byte[] getCrcByte(byte[] command) {
        // Builds the same frame as the two-argument version, with command serving as the whole
        // message.
        int crc1021 = CRC16Utils.getCRC1021(command);

        byte low = (byte) (crc1021 & 0xFF);
        byte high = (byte) ((crc1021 >> 8) & 0xFF);

        byte[] frame = new byte[command.length + 4];
        frame[0] = (byte) 0xdd;
        frame[1] = (byte) 0xdd;
        for (int i = 0; i < command.length; i++) {
            frame[i + 2] = command[i];
        }

        frame[frame.length - 2] = low;
        frame[frame.length - 1] = high;

        return frame;
    }

    public static String byteArrayToString(byte[] b)
    {
        // Writes each byte as two hex digits, then reads the whole string as one unsigned
        // big-endian number and prints it in decimal. {0x01, 0x00} gives "0100", which becomes
        // "256". An empty array yields an empty string, which BigInteger rejects with
        // NumberFormatException.
        StringBuilder buffer = new StringBuilder();

        for (int i = 0; i < b.length; i++)
        {
            String stmp = Integer.toHexString(b[i] & 0xFF);

            if (stmp.length() < 2)
            {
                buffer.append(0);
            }

            buffer.append(stmp);
        }
        BigInteger bi = new BigInteger(buffer.toString(), 16);
        return bi.toString(10);
    }

    /**
     * 按长度获取Int，该值必须长度不超过4
     *
     * @param buf   byte数组
     * @param order true: 低字节在前
     *              <br>
     *              false: 高字节在前
     * @param len   读取的字节数
     * @return int
     * @throws IllegalArgumentException buf为null或len大于4
     */
    public static final int getInt(byte[] buf, boolean order, int len)
    {
        if (buf == null)
        {
            throw new IllegalArgumentException("byte array is null!");
        }//end if

        if (len > 4)
        {
            throw new IllegalArgumentException("byte array size > 4 !");
        }//end if

        // buf must hold at least len bytes, or indexing throws ArrayIndexOutOfBoundsException. A
        // len of 0 or less returns 0. With len 4, a top byte of 0x80 or more makes the result
        // negative.
        int r = 0;
        if (order)
        {
            // The loop starts at the last byte so that buf[0] ends up lowest. {0x01, 0x02} with
            // len 2 gives 0x0201 = 513 here, and 0x0102 = 258 in the big-endian branch.
            for (int i = len - 1; i >= 0; i--)
            {
                r <<= 8;
                // Masking with 0xFF stops a negative byte from sign-extending over the bits
                // already collected.
                r |= (buf[i] & 0x00ff);
            }//end for
        }
        else
        {
            for (int i = 0; i < len; i++)
            {
                r <<= 8;
                r |= (buf[i] & 0x00ff);
            }//end for
        }//end if
        return r;
    }// end getInt

    /**
     * 大端模式byte数组转换为Int,字节长度：2
     *
     * @param buf byte array
     * @return int
     */
    public static final int byteArray2Int(byte[] buf)
    {
        //注意调用的unsigned byte to int
        return getInt(buf, false, 2);
    }// end byteArray2Int

}
