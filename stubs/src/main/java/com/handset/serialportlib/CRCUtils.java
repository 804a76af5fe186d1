/*
 * Stand-in for the CRC helper of the device vendor's serial port library, which is not served
 * here.
 */
package com.handset.serialportlib;

public class CRCUtils {
    /** CRC-16/MODBUS of the bytes of the hex text, low byte first, as 4 uppercase hex digits. */
    public static String genCrc(String hex) {
        int crc = 0xFFFF;
        for (byte b : ByteUtils.hexStrToBytes(hex)) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
            }
        }
        return ByteUtils.bytesToHexStr(new byte[]{(byte) crc, (byte) (crc >> 8)});
    }
}
