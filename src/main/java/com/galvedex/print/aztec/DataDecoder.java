package com.galvedex.print.aztec;

import com.galvedex.print.common.DecodeResult;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the text of the corrected data codewords. The first codeword holds the mode; the six bits
 * of each one after it, highest first, run on as a stream of UTF-8 bytes, and a zero byte (the
 * padding) ends the text.
 */
public final class DataDecoder {

    /**
     * Codeword 0 is the mode and is never read as text. Leftover bits short of a whole byte at the
     * end are dropped.
     */
    public static DecodeResult decode(byte[] codewords, int mode) {
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        int bits = 0;
        int count = 0;
        for (int i = 1; i < codewords.length; i++) {
            // Only the low six bits of each codeword count. bits keeps just the unread bits, so it
            // stays below 2^12.
            bits = (bits << 6) | (codewords[i] & 0x3F);
            count += 6;
            if (count >= 8) {
                count -= 8;
                int b = (bits >> count) & 0xFF;
                // This keeps the count bits still unread. For example, after 12 bits the byte is
                // bits 11..4, and 4 bits stay.
                bits &= (1 << count) - 1;
                if (b == 0) {
                    break;
                }
                text.write(b);
            }
        }
        return new DecodeResult(codewords, new String(text.toByteArray(), StandardCharsets.UTF_8), mode);
    }
}
