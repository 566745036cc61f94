/*
 * Reports a failed Reed-Solomon correction and keeps the underlying exception as its cause.
 */
package com.galvedex.print.reedsolomon;

public final class ErrorCorrectionException extends Exception {

    public ErrorCorrectionException(Throwable cause) {
        super(cause);
    }
}
