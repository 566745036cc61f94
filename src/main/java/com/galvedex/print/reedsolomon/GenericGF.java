package com.galvedex.print.reedsolomon;

/**
 * A Galois field for Reed-Solomon codes; the arithmetic is ZXing's.
 */
public final class GenericGF {
    /**
     * GF(64), x^6 + x + 1: the field of the six-bit header and data codewords.
     */
    public static final GenericGF FIELD = new GenericGF(com.google.zxing.common.reedsolomon.GenericGF.AZTEC_DATA_6);

    /**
     * The ZXing field behind this wrapper. ReedSolomonDecoder builds its ZXing decoder from it.
     */
    public final com.google.zxing.common.reedsolomon.GenericGF field;

    public GenericGF(com.google.zxing.common.reedsolomon.GenericGF field) {
        this.field = field;
    }
}
