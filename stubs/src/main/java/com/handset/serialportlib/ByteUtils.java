/*
 * Stand-in for the byte helpers of the device vendor's serial port library, which is not served
 * here: only the members the apps call.
 */
package com.handset.serialportlib;

import java.nio.charset.StandardCharsets;

public class ByteUtils {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    /** "0a03" or "0A03" gives {0x0A, 0x03}. */
    public static byte[] hexStrToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /** Uppercase, two digits a byte, no separators. */
    public static String bytesToHexStr(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }
        return sb.toString();
    }

    public static String bytesToAscii(byte[] bytes) {
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    public static byte[] strToAsciiBytes(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    /** Each character as two hex digits: "A1" gives "4131". */
    public static String strToHexStr(String s) {
        return bytesToHexStr(strToAsciiBytes(s));
    }

    /** "12345678" gives 12, 34 and 5678 = 0x162E as 0x16, 0x2E. */
    public static byte[] getByte4Id(String id) {
        int number = Integer.parseInt(id.substring(4, 8));
        return new byte[]{(byte) Integer.parseInt(id.substring(0, 2)),
                (byte) Integer.parseInt(id.substring(2, 4)),
                (byte) (number >> 8), (byte) number};
    }
}
