package com.galvedex.print.reedsolomon;

import com.google.zxing.common.reedsolomon.ReedSolomonException;

/**
 * Corrects codewords in place; ZXing's Reed-Solomon decoder does the work.
 */
public final class ReedSolomonDecoder {
    public final com.google.zxing.common.reedsolomon.ReedSolomonDecoder decoder;

    public ReedSolomonDecoder(GenericGF field) {
        decoder = new com.google.zxing.common.reedsolomon.ReedSolomonDecoder(field.field);
    }

    /**
     * received holds the data codewords, then twoS check codewords.
     */
    public void decode(int[] received, int twoS) throws ErrorCorrectionException {
        try {
            // ZXing corrects received in place, up to twoS / 2 wrong codewords; with more it
            // throws. For example, twoS 10 fixes at most 5.
            decoder.decode(received, twoS);
        } catch (ReedSolomonException e) {
            throw new ErrorCorrectionException(e);
        }
    }
}
