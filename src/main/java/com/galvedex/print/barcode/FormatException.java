package com.galvedex.print.barcode;

/**
 * A symbol that is not laid out as the decoder reads it.
 */
public final class FormatException extends Exception {

    /**
     * Each call makes a new instance with no message and no cause.
     */
    public static FormatException create() {
        return new FormatException();
    }
}
