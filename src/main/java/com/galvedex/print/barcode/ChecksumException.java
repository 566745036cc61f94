package com.galvedex.print.barcode;

/**
 * A symbol whose errors are too many to correct.
 */
public final class ChecksumException extends Exception {

    /**
     * Each call makes a new instance with no message and no cause.
     */
    public static ChecksumException create() {
        return new ChecksumException();
    }
}
