/*
 * Builds and parses the byte frames for a sensor protocol. A command frame is two 0xDD header
 * bytes, four ID bytes and a command section, followed by a CRC from CRC16Utils. The CRC is taken
 * over everything after the header and stored low byte first. Other helpers split ints into ID
 * bytes and turn sensor ID strings and byte pairs into numbers.
 */
package com.fensatra.detector.utils;

/**
 * protocol utils
 */
public class ProtoUtils {
    public static final int HEADER_BYTE_NUM = 2; // 协议头占2个字节
    public static final int ID_BYTE_NUM = 4; // ID占4个字节
    public static final int COMMAND_BYTE_NUM = 2; //命令字占2个字节
    private static final int MAX_MANUFACTURER_NO = 2;   // 制造商范围（0-2）
    private static final int MIN_MANUFACTURER_NO = 0;   // 制造商范围（0-2）
    public static final int MAX_MANUFACTURER_INTERNAL_NO = 999;
    private static final int MIN_MANUFACTURER_INTERNAL_NO = 1;

    public static int getCommandValue(int[] head) {
        // Drops the low 8 bits of head[1], so 0x1234 gives 0x12; the shift keeps the sign, so a
        // negative value stays negative.
        return head[1] >> 8;
    }

    /**
     * The array versions read only id[0], taken big-endian: High1 is the most significant byte and
     * High4 the least.
     */
    public static byte getIdHigh1(int[] id) {
        return (byte)((id[0] >> 24)&0xFF);
    }

    public static byte getIdHigh2(int[] id) {
        return (byte)((id[0] >> 16)&0xFF);
    }

    public static byte getIdHigh3(int[] id) {
        return (byte)((id[0] >> 8)&0xFF);
    }

    public static byte getIdHigh4(int[] id) {
        return (byte)(id[0] &0xFF);
    }

    /**
     * Same byte extraction as the array overloads, applied to a plain int.
     */
    public static byte getIdHigh1(int id_low) {
        return (byte)((id_low >> 24)&0xFF);
    }

    public static byte getIdHigh2(int id_low) {
        return (byte)((id_low >> 16)&0xFF);
    }

    public static byte getIdHigh3(int id_high) {
        return (byte)((id_high >> 8)&0xFF);
    }

    public static byte getIdHigh4(int id_high) {
        return (byte)(id_high &0xFF);
    }

    public static byte[] getByte4Id(String sensorId) {
        // sensorId needs at least eight decimal digits: two for batch, two for month and four for
        // an incrementing number. For "12345678" this gives 12, 34 and 5678 = 0x162E, which is
        // split into 0x16 and 0x2E. A shorter string or non-digits throws.
        byte batchNumber = (byte) Integer.parseInt(sensorId.substring(0, 2));
        byte monthNumber = (byte) Integer.parseInt(sensorId.substring(2, 4));
        Integer incrementalNumber = Integer.parseInt(sensorId.substring(4, 8));
        byte high2 = (byte)((incrementalNumber >> 8)&0xFF);
        byte low2 = (byte)((incrementalNumber >> 0)&0xFF);
        byte[] idBuffer = new byte[] {batchNumber, monthNumber, high2, low2};
        return idBuffer;
    }

    // 利用ID的字节生成命令发送缓存
    public static byte[] genSentCommand11Byte(byte command, byte hight1, byte hight2, byte hight3, byte hight4) {
        // CRC input is the frame without the two 0xDD header bytes.
        byte[] previousBuffer = new byte[] {hight1, hight2, hight3, hight4,
                0x00, command, 0x00};
        int crc_16 = CRC16Utils.getCRC1021(previousBuffer);
        byte crcByte_1 = (byte) (crc_16 & 0xff);
        byte crcByte_2 = (byte) (crc_16 >> 8 & 0xff);
        byte[] getIdBuffer = new byte[] {(byte) 0xDD, (byte) 0xDD, hight1, hight2, hight3, hight4,
                0x00, command, 0x00, crcByte_1, crcByte_2};
        return getIdBuffer;
    }

    // 利用旧ID和新ID的8个字节生成发送缓存
    public static byte[] genSentCommandSetId(byte hight1, byte hight2, byte hight3, byte hight4,
                                             byte hight5, byte hight6, byte hight7, byte hight8) {
        // Old ID, fixed bytes 0x00 0x50 0x04, then the new ID; the 15-byte frame adds the header
        // and CRC around this.
        byte[] previousBuffer = new byte[] {hight1, hight2, hight3, hight4,
                0x00, (byte) 0x50, 0x04, hight5, hight6, hight7, hight8};
        int crc_16 = CRC16Utils.getCRC1021(previousBuffer);
        byte crcByte_1 = (byte) (crc_16 & 0xff);
        byte crcByte_2 = (byte) (crc_16 >> 8 & 0xff);
        byte[] getIdBuffer = new byte[] {(byte) 0xDD, (byte) 0xDD, hight1, hight2, hight3, hight4,
                0x00, (byte) 0x50, 0x04, hight5, hight6, hight7, hight8, crcByte_1, crcByte_2};
        return getIdBuffer;
    }

    // 从两个字节里解析出制造商号和内部号
    public static int[] getNumber(byte hight1, byte hight2) {
        // hight2 is the high byte and hight1 the low byte: 0x07 and 0x04 give 0x0407 = 1031, so
        // manufacturer 1 and internal 31. It returns null when the internal part is 0 or the value
        // is 3000 or more.
        int number = (hight2 & 0xFF) << 8;
        number += hight1 & 0xFF;
        int internalNumber = number % 1000;
        int manufacturerNumber = number / 1000;
        if (internalNumber < MIN_MANUFACTURER_INTERNAL_NO || manufacturerNumber < MIN_MANUFACTURER_NO || manufacturerNumber > MAX_MANUFACTURER_NO) {
            return null;
        }
        return new int[] {manufacturerNumber, internalNumber};
    }

    // 从ID的4个字节里解析出制造商号和传感器编号
    public static int[] getSensorNumber(int quotient, byte remainder, byte previous, byte hight7) {
        byte[] tempBytes = new byte[] {previous, hight7};
        int sensorInternalNo = Utils.byteArray2Int(tempBytes);
        // remainder is a signed byte, so values above 127 come in negative; internalId packs both
        // parts as (quotient*100 + remainder)*10000 + the two-byte number.
        int sensorQuotient = quotient * 100 + remainder;
        int internalId = sensorQuotient * 10000 + sensorInternalNo;
        // Thousands part of the two-byte number, e.g. 2031 gives 2.
        int sensorFrom = sensorInternalNo / 1000;
        return new int[] {sensorFrom, internalId};
    }
}
