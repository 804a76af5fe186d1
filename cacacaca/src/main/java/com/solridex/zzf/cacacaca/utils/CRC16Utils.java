/*
 * Computes a 16-bit checksum over a byte array, folding in one byte and then shifting it through
 * eight bits.
 */
package com.solridex.zzf.cacacaca.utils;

/**
 * CRC-16 with polynomial 0x1021, initial value 0, no reflection.
 */
public class CRC16Utils {
    public static int getCRC1021(byte[] bytes) {
        int crc = 0;
        for (byte b : bytes) {
            // An empty array returns 0.
            crc ^= (b & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }
}
