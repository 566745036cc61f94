/*
 * Builds Aztec symbols by hand, with a mode codeword, the text's bits and Reed-Solomon check
 * codewords from ZXing, and lays them out as a 24-by-36 module grid. The tests check that
 * AztecDecoder recovers the text and mode through damage, rejects a mode outside 2 to 5 and
 * reports too much damage as a checksum error.
 */
package com.galvedex.print.aztec;

import com.galvedex.print.barcode.ChecksumException;
import com.galvedex.print.barcode.FormatException;
import com.galvedex.print.common.BinaryBitmap;
import com.galvedex.print.common.DecodeResult;
import com.google.zxing.common.reedsolomon.GenericGF;
import com.google.zxing.common.reedsolomon.ReedSolomonEncoder;

import org.junit.Test;

import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;

public class AztecDecoderTest {
    private static final ReedSolomonEncoder ENCODER = new ReedSolomonEncoder(GenericGF.AZTEC_DATA_6);

    /**
     * The symbol's 144 codewords: the mode and the text's bits as data, check codewords from
     * ZXing's encoder, the body's two halves interleaved.
     */
    private static int[] codewords(String text, int mode) {
        // Mode 5 carries 78 data codewords and every other mode 94; with 10 in the header, each
        // body half gets 34 or 42 data codewords and the rest of its 62 as checks, 28 or 20.
        int dataCount = mode == 5 ? 78 : 94;
        int[] data = new int[dataCount];
        data[0] = mode;
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // Packs the UTF-8 bytes most significant bit first, six bits to a codeword from data[1];
        // the 29-byte receipt text fills 39 codewords.
        for (int bit = 0; bit < bytes.length * 8; bit++) {
            if ((bytes[bit / 8] & (0x80 >> (bit % 8))) != 0) {
                data[1 + bit / 6] |= 0x20 >> (bit % 6);
            }
        }
        int[] symbol = new int[144];
        int[] header = new int[20];
        System.arraycopy(data, 0, header, 0, 10);
        ENCODER.encode(header, 10);
        System.arraycopy(header, 0, symbol, 0, 20);
        int halfData = (dataCount - 10) / 2;
        for (int p = 0; p < 2; p++) {
            int[] half = new int[62];
            for (int k = 0; k < halfData; k++) {
                half[k] = data[10 + 2 * k + p];
            }
            ENCODER.encode(half, 62 - halfData);
            for (int k = 0; k < 62; k++) {
                symbol[20 + 2 * k + p] = half[k];
            }
        }
        return symbol;
    }

    /**
     * Each codeword takes six modules in row order, six codewords to a row of 36, so the 144
     * codewords fill the 24 rows.
     */
    private static BinaryBitmap bitmap(int[] symbol) {
        boolean[][] modules = new boolean[24][36];
        for (int i = 0; i < 144 * 6; i++) {
            modules[i / 36][i % 36] = (symbol[i / 6] & (0x20 >> (i % 6))) != 0;
        }
        return new BinaryBitmap(modules);
    }

    private static void damage(int[] symbol, int... at) {
        for (int i : at) {
            symbol[i] ^= 0x2a;
        }
    }

    @Test
    public void decodesTheTextThroughDamagedCodewords() throws Exception {
        for (int mode = 2; mode <= 5; mode++) {
            int[] symbol = codewords("Receipt 0042, paid: 12.50 €", mode);
            // Corrupts three header codewords, two in the body's first half and three in its
            // second.
            damage(symbol, 1, 4, 15, 20, 31, 64, 101, 143);
            DecodeResult result = new AztecDecoder().decode(bitmap(symbol));
            assertEquals("Receipt 0042, paid: 12.50 €", result.text);
            assertEquals(mode, result.mode);
        }
    }

    @Test(expected = FormatException.class)
    public void aModeOutsideTwoToFiveIsAFormatError() throws Exception {
        new AztecDecoder().decode(bitmap(codewords("text", 6)));
    }

    @Test(expected = ChecksumException.class)
    public void tooManyDamagedCodewordsAreAChecksumError() throws Exception {
        int[] symbol = codewords("text", 3);
        // Six header codewords are corrupted, more than the five errors its ten check codewords
        // can correct.
        damage(symbol, 0, 2, 3, 5, 7, 9);
        new AztecDecoder().decode(bitmap(symbol));
    }
}
