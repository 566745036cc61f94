package com.galvedex.print.status;

/**
 * Hears every USB reply, or a failure after a run of empty reads.
 */
public interface StatusCallback {
    void statusCallback(boolean success, byte[] data, byte[] value);
}
