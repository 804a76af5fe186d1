/*
 * Holds static helpers for building command byte frames, converting between ints, strings and byte
 * arrays, scaling dp and sp to pixels, and writing one character to two sysfs files. Frames are
 * built by appending big-endian ints or string bytes to a command array and computing a check
 * value with CRC16Utils.getCRC1021 over the result. addCheckBytes appends that value as four
 * bytes, while getCrcByte puts the bytes between two leading 0xdd bytes and a trailing low and
 * high check byte. getInt, byteArray2Int and byteArrayToString read bytes back into numbers. No
 * state is shared; each method uses only its arguments.
 */
package com.fensatra.detector.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;

public class Utils {

    private static final String TAG = "Util";

    /**
     * Both sysfs paths are written only through initBLNStatus, and a path that does not exist is
     * skipped without error.
     */
    private static final String POWER_EN_PATH = "/sys/class/peijian_dev/function/PeijianPowerEn";

    private static final String POGO_WAKE_PATH="/sys/class/peijian_dev/function/pogo_wake";

    /**
     * set PeijianPowerEn and pogo_wake status
     */
    public static void initBLNStatus(char value){
        // The second write runs even if the first fails, because setBLNStatus catches and logs its
        // own exceptions.
        setBLNStatus(value, POWER_EN_PATH);
        setBLNStatus(value, POGO_WAKE_PATH);
    }

    /**
     * FileOutputStream.write(int) keeps only the low 8 bits of the char, so '1' is written as the
     * single byte 0x31. A missing file returns without writing, and any exception is logged rather
     * than rethrown.
     */
    private static void setBLNStatus(char value, String path){
        File file = new File(path);
        FileOutputStream fos ;
        try {
            if(!file.exists()) {
                return;
            }
            fos = new FileOutputStream(file);
            try {
                fos.write(value);
            } finally {
                // Closing in finally releases the file even when write throws; the exception still
                // reaches the outer catch.
                fos.close();
            }
        }catch(Exception e) {
            Log.e("setBLNStatus", "setBLNStatus error: ", e);
        }
    }

    /**
     * 整型转字节数组, 高位在前，所以index值小的位为高位
     */
    public static byte[] intToByte(int num) {
        byte[] b = new byte[4];
        int mask = 0xff;
        for (int i = 0; i < 4; i++) {
            // The shift amount is computed first, then the shift, then the mask, so i=0 takes bits
            // 24-31. For example, 0x12345678 gives {0x12, 0x34, 0x56, 0x78}, and -1 gives four
            // 0xFF bytes.
            b[i] = (byte) (num >> 8 * (3 - i) & mask);
        }
        return b;
    }

    /**
     * 连接字节数组
     */
    public static byte[] addBytes(byte[] data1, byte[] data2) {
        // The result is a new array with data1 first, then data2; neither input is modified.
        byte[] data3 = new byte[data1.length + data2.length];
        System.arraycopy(data1, 0, data3, 0, data1.length);
        System.arraycopy(data2, 0, data3, data1.length, data2.length);
        return data3;
    }

    /**
     * 添加校验
     * @param byteCommand  指令字节数组
     * @param data 数据
     */
    public static byte[] addCheckBytes(byte[] byteCommand, int data){
        //添加4个字节的数据
        byte[] byteDataSize = intToByte(data);
        // The check is computed over the command plus the four data bytes and appended as four
        // more big-endian bytes, so the result is eight bytes longer than byteCommand.
        byteCommand = addBytes(byteCommand, byteDataSize);
        //计算校验值
        int checkValue = CRC16Utils.getCRC1021(byteCommand);
        byte[] byteCheckValue = intToByte(checkValue);
        //拼接校验值
        byteCommand = addBytes(byteCommand, byteCheckValue);
        return byteCommand;
    }

    // 返回 {value / 12288, value % 12288}，余数须在 65~12287 且商在 0~4 之间，否则返回 null
    public static int[] getNumber(int value) {
        int number;
        // Example: 30000 gives quotient 2 and remainder 5424, so {2, 5424}; 12300 gives remainder
        // 12, which is below 65, so null; any negative value has a negative remainder and also
        // returns null.
        int mode = 12 * 1024;
        number = value / mode;
        value = value % mode;
        int minNum = 65;
        int maxNum = 12 * 1024 - 1;
        if (value < minNum || value > maxNum || number < 0 || number > 4) {
            return null;
        }
        else {
            return new int[]{number, value};
        }
    }

    /**
     * 将字符串转化成HEX
     */
    public static byte[] convertStringToHex(String str) {
        // Each char is cast to byte, keeping only its low 8 bits, so "AB" gives {0x41, 0x42}.
        char[] chs = str.toCharArray();
        byte[] hex = new byte[chs.length];
        for (int i = 0; i < chs.length; i++) {
            hex[i] = (byte)chs[i];
        }
        return hex;
    }

    /**
     * 将字符串倒序转化成HEX
     */
    public static byte[] convertStringToHexDesc(String str) {
        char[] chs = str.toCharArray();
        byte[] hex = new byte[chs.length];
        for (int i = 0; i < chs.length; i++) {
            // Reads chars from the end, so "AB" gives {0x42, 0x41}.
            hex[i] = (byte)chs[chs.length-i-1];
        }
        return hex;
    }

    /**
     * 将hex转为字符串
     */
    public static String convertHexToString(String hex){
        // Each pair of hex digits becomes one char. The loop needs two remaining digits, so an odd
        // trailing digit is dropped: "414" gives "A". A pair that is not hex throws
        // NumberFormatException.
        StringBuilder sb = new StringBuilder();
        StringBuilder temp = new StringBuilder();
        //49204c6f7665204a617661 split into two characters 49, 20, 4c...
        for( int i=0; i<hex.length()-1; i+=2 ){
            //grab the hex in pairs
            String output = hex.substring(i, (i + 2));
            //convert hex to decimal
            int decimal = Integer.parseInt(output, 16);
            //convert the decimal to character
            sb.append((char)decimal);
            temp.append(decimal);
        }

        return sb.toString();
    }

    /**
     * 将dp转为px
     */
    public static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds positive results to the nearest pixel: 10dp at
        // density 2.75 is 27.5, which gives 28.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 将sp转为px
     */
    public static int sp2px(Context context, float spValue) {
        // scaledDensity includes the user's font-size setting, so text sizes follow it.
        final float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return (int) (spValue * fontScale + 0.5f);
    }

    /**
     * 添加校验
     * @param cmd 指令字节数组
     * @param data 数据
     */
    public static byte[] getCrcByte(byte[] cmd, String data){
        // The 0xdd header is added after the check is computed, so only cmd plus the string bytes
        // are covered. The frame is cmd.length + data.length + 4 bytes long, and only the low 16
        // bits of the check are stored, low byte first: 0x1A2B ends the frame with 0x2B, 0x1A.
        byte[] dataByte=convertStringToHex(data);
        cmd=addBytes(cmd,dataByte);
        //crc校验
        int crcValue=CRC16Utils.getCRC1021(cmd);
        byte crcValuel=(byte)(crcValue&0xff);
        byte crcValueh=(byte)(crcValue>> 8&0xff);
        byte[] getBaudBuffer = new byte[cmd.length+4];
        getBaudBuffer[0] = (byte) 0xdd;
        getBaudBuffer[1] = (byte) 0xdd;
        for(int i=0;i<cmd.length;i++){
            getBaudBuffer[2+i]=cmd[i];
        }
        getBaudBuffer[getBaudBuffer.length-2]=crcValuel;
        getBaudBuffer[getBaudBuffer.length-1]=crcValueh;
        return getBaudBuffer;
    }

    /**
     * 添加校验
     * @param cmd 指令字节数组
     */
    public static byte[] getCrcByte(byte[] cmd){
        // Same layout as the overload above, but with no data bytes appended, so the frame is
        // cmd.length + 4 bytes long.
        int crcValue = CRC16Utils.getCRC1021(cmd);
        byte crcValuel = (byte) (crcValue & 0xff);
        byte crcValueh = (byte) (crcValue >> 8 & 0xff);
        byte[] getBaudBuffer = new byte[cmd.length + 4];
        getBaudBuffer[0] = (byte) 0xdd;
        getBaudBuffer[1] = (byte) 0xdd;
        for (int i = 0; i < cmd.length; i++) {
            getBaudBuffer[2 + i] = cmd[i];
        }
        getBaudBuffer[getBaudBuffer.length - 2] = crcValuel;
        getBaudBuffer[getBaudBuffer.length - 1] = crcValueh;
        return getBaudBuffer;
    }

    /**
     * 将字节数组转为十进制数字字符串
     * @param b 字节数组
     */
    public static String byteArrayToString(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            // Each byte is read unsigned and padded to two hex digits, so {0x01, 0x00} becomes
            // "0100" and returns "256". An empty array gives an empty string, which makes
            // BigInteger throw NumberFormatException.
            String hexString = Integer.toHexString(b[i] & 0xFF);
            if (hexString.length() < 2) {
                sb.append(0);
            }
            sb.append(hexString);
        }
        BigInteger bigInteger = new BigInteger(sb.toString(), 16);
        String num = bigInteger.toString(10);
        return num;
    }

    /**
     * When asc is true, buf[0] is the least significant byte; otherwise buf[0] is the most
     * significant. For {0x01, 0x02} with len 2, asc gives 513 and not asc gives 258. len 4 can
     * produce a negative int, len 0 or less returns 0, and len above buf.length throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int getInt( byte [] buf, boolean asc, int len) {
        if (buf ==  null) {
            throw new IllegalArgumentException( "byte array is null!" );
        }
        if (len > 4 ) {
            throw new IllegalArgumentException( "byte array size > 4 !" );
        }
        int r =  0 ;
        if (asc) {
            for ( int i = len - 1 ; i >= 0 ; i--) {
                r <<=  8 ;
                r |= (buf[i] &  0x000000ff );
            }
        } else {
            for ( int i =  0 ; i < len; i++) {
                r <<=  8 ;
                r |= (buf[i] &  0x000000ff );
            }
        }

        return r;
    }

    //将byte数组转化成int
    public static final int byteArray2Int( byte [] buf) {
        // Reads only the first two bytes, most significant first, so the result is 0 to 65535 and
        // any further bytes are ignored.
        return  getInt ( buf , false, 2 );
    }

}
