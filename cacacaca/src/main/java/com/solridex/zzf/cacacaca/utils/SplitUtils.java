/*
 * Splits a hex string of concatenated frames into equal-length chunks. Inputs of exactly 22 or 28
 * characters are returned as a single chunk. Longer inputs take their chunk length from the length
 * byte of the first frame. Any exception yields an empty list.
 */
package com.solridex.zzf.cacacaca.utils;

import android.util.Log;

import com.google.common.base.Splitter;
import com.handset.serialportlib.ByteUtils;

import java.util.Collections;

public class SplitUtils {
    private static final String logTag = "HANDSET-EX";

    public static Iterable<String> split(String input) {
        try {
            if (input.length() == 22) {
                return Splitter.fixedLength(22).split(input);
            }

            if (input.length() == 28) {
                return Splitter.fixedLength(28).split(input);
            }

            // Frame length is taken from the data length byte at offset 8
            if (input.length() > 28) {
                byte[] bytes = ByteUtils.hexStrToBytes(input);
                // Byte 8 holds the data length, so a value of 4 gives 4*2+22 = 30 hex characters
                // per frame. Splitter.fixedLength leaves any remainder as a shorter last chunk.
                int dataLength = bytes[8] & 0xFF;

                int full_len = (dataLength * 2) + 18 + 4;

                Log.i(logTag, "split len: " + dataLength + ", resLen: " + full_len);

                return Splitter.fixedLength(full_len).split(input);
            }
        }catch (Exception e){

        }

        return Collections.emptyList();
    }
}
