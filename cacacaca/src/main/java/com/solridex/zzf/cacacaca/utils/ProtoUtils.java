/*
 * Splits ints into bytes, and builds and parses frames of a sensor protocol. Outgoing frames start
 * with two 0xDD bytes, followed by the four id bytes and the command part. They end with a CRC
 * from CRC16Utils, computed over everything after the header and written low byte first. The
 * parsing helpers turn id bytes back into manufacturer and internal numbers.
 */
package com.solridex.zzf.cacacaca.utils;

public class ProtoUtils {
    /**
     * Byte counts of the frame header, the device id and the command field.
     */
    public static final int HEADER_BYTE_NUM = 2;
    public static final int ID_BYTE_NUM = 4;
    public static final int COMMAND_BYTE_NUM = 2;

    public static final int MAX_MANUFACTURER_INTERNAL_NO = 999;
    private static final int MAX_MANUFACTURER_NO = 2;
    private static final int MIN_MANUFACTURER_INTERNAL_NO = 1;
    private static final int MIN_MANUFACTURER_NO = 0;

    /**
     * Splits data[0] big-endian, from high1 down to high4, so 0x12345678 gives 0x12, 0x34, 0x56
     * and 0x78.
     */
    public static byte getIdHigh1(int[] data) {
        return (byte) (data[0] >> 24 & 0XFF);

    }

    public static byte getIdHigh2(int[] data) {
        return (byte) (data[0] >> 16 & 0XFF);
    }

    public static byte getIdHigh3(int[] data) {
        return (byte) (data[0] >> 8 & 0XFF);
    }

    public static byte getIdHigh4(int[] data) {
        return (byte) (data[0] & 0XFF);
    }

    /**
     * Same split applied to a plain int.
     */
    public static byte getIdHigh1(int data) {
        return (byte) (data >> 24 & 0XFF);

    }

    public static byte getIdHigh2(int data) {
        return (byte) (data >> 16 & 0XFF);
    }

    public static byte getIdHigh3(int data) {
        return (byte) (data >> 8 & 0XFF);
    }

    public static byte getIdHigh4(int data) {
        return (byte) (data & 0XFF);
    }

    /**
     * Needs at least eight decimal digits. For "12345678", the first two bytes are 12 and 34, and
     * 5678 (0x162E) gives 0x16 and 0x2E. Shorter or non-numeric input throws.
     */
    public static byte[] getByte4Id(String id) {
        // 1 ~ 2
        byte idHigh1 = (byte) Integer.parseInt(id.substring(0, 2));
        // 3 ~ 4
        byte idHigh2 = (byte) Integer.parseInt(id.substring(2, 4));
        // 5 ~ 8
        Integer number = Integer.parseInt(id.substring(4, 8));

        byte idHigh3 = (byte) ((number >> 8) & 0XFF);
        byte idHigh4 = (byte) (number & 0XFF);
        byte[] data = {idHigh1, idHigh2, idHigh3, idHigh4};
        return data;
    }

    /**
     * Command is the high byte of data[1] (arithmetic shift).
     */
    public static int getCommandValue(int[] data) {
        return data[1] >> 8;
    }

    /**
     * Builds an 11-byte frame: header, id, 0, command, 0, then the CRC of the 7 bytes after the
     * header.
     */
    public static byte[] genSentCommand11Byte(byte command, byte idHigh1, byte idHigh2, byte idHigh3, byte idHigh4) {
        byte[] message = {idHigh1, idHigh2, idHigh3, idHigh4, 0, command, 0x00};
        int crc = CRC16Utils.getCRC1021(message);
        byte crc_luo = (byte) (crc & 0xFF);
        byte crc_hi = (byte) (crc >> 8 & 0XFF);
        byte data[] = {(byte) 0xdd, (byte) 0xdd, idHigh1, idHigh2, idHigh3, idHigh4, 0x00, command, 0x00, crc_luo, crc_hi};
        return data;
    }

    /**
     * Builds a 15-byte frame carrying command 0x50, then 0x04 and the four new id bytes; the CRC
     * covers the 11 bytes after the header.
     */
    public static byte[] genSentCommandSetId(byte idHigh1, byte idHigh2, byte idHigh3, byte idHigh4,
                                             byte nIdHigh1, byte nIdHigh2, byte nIdHigh3, byte nIdHigh4) {
        byte[] message = {idHigh1, idHigh2, idHigh3, idHigh4, 0, 0x50, 0x04, nIdHigh1, nIdHigh2, nIdHigh3, nIdHigh4};
        int crc = CRC16Utils.getCRC1021(message);
        byte crc_luo = (byte) (crc & 0xFF);
        byte crc_hi = (byte) (crc >> 8 & 0XFF);
        byte data[] = {(byte) 0xdd, (byte) 0xdd, idHigh1, idHigh2, idHigh3, idHigh4, 0x00, 0x50, 0x04, nIdHigh1, nIdHigh2, nIdHigh3, nIdHigh4, crc_luo, crc_hi};
        return data;
    }

    /**
     * Example: bytes 0xD2 and 0x04 give 210 + 1024 = 1234, so manufacturer 1 and internal 234.
     * Returns null when internal is 0 or manufacturer is outside 0 to 2; a negative idHigh2 makes
     * number negative, which also yields null.
     */
    public static int[] getNumber(byte idHigh1, byte idHigh2) {
        int number = idHigh1 & 0xFF;
        number += idHigh2 << 8;

        int number_interal = number % 1000;
        int number_manufacture = number / 1000;

        if (number_interal < 1
                || number_manufacture < 0
                || number_manufacture > 2) {
            return null;
        }
        return new int[]{number_manufacture, number_interal};
    }
    /**
     * With idHigh1 19, idHigh2 1 and a two-byte id of 1111, the number is (1900 + 1) * 10000 +
     * 1111 = 19011111 and the manufacturer is 1.
     */
    public static int[] getSensorNumber(int idHigh1, byte idHigh2, byte idHigh3, byte idHigh4) {
        int id = Utils.byteArray2Int(new byte[]{idHigh3, idHigh4});

        int number = idHigh1 * 100+ idHigh2 ;
        number = number * 10000 + id;

        int number_manufacture = id / 1000;

        return new int[]{number_manufacture, number};
    }

}
