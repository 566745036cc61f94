package com.galvedex.print.callback;

/**
 * Hears the printer's reply to a write or a query: success and the reply bytes.
 */
public interface PrintResultCallback {
    /**
     * A listener should test isSuccess, and data for null, before reading the bytes.
     */
    void printResult(boolean isSuccess, byte[] data);
}
