package com.galvedex.print.aztec;

import com.galvedex.print.barcode.FormatException;
import com.galvedex.print.common.BinaryBitmap;

/**
 * Reads a symbol's 144 six-bit codewords from its modules: row by row from the top, each row left
 * to right, six modules a codeword, the first one its highest bit. The header's 20 codewords come
 * first, then the body's 124.
 */
public final class MatrixReader {
    public static final int CODEWORDS = 144;

    public final BinaryBitmap image;

    public MatrixReader(BinaryBitmap image) {
        this.image = image;
    }

    public byte[] extract() throws FormatException {
        int width = image.getWidth();
        // At least 864 modules (144 × 6) are needed, so the row index i / width stays below the
        // height.
        if (width * image.getHeight() < CODEWORDS * 6) {
            throw FormatException.create();
        }
        byte[] codewords = new byte[CODEWORDS];
        for (int i = 0; i < CODEWORDS * 6; i++) {
            if (image.get(i % width, i / width)) {
                // Module i % 6 sets 0x20 >> (i % 6): the first sets 0x20 and the sixth sets 0x01.
                codewords[i / 6] |= (byte) (0x20 >> (i % 6));
            }
        }
        return codewords;
    }
}
