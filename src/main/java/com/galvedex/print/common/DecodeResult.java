package com.galvedex.print.common;

/**
 * What a symbol carries: its corrected data codewords, the text they hold, and its mode.
 */
public final class DecodeResult {
    /**
     * This holds the array passed in, not a copy. Changing it afterwards changes this result.
     */
    public final byte[] rawBytes;
    public final String text;
    public final int mode;

    public DecodeResult(byte[] rawBytes, String text, int mode) {
        this.rawBytes = rawBytes;
        this.text = text;
        this.mode = mode;
    }
}
