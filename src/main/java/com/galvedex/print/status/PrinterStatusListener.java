/*
 * Registered with PrinterStatusThread to receive each printer status as an integer.
 */
package com.galvedex.print.status;

public interface PrinterStatusListener {
    void printerStatus(int status);
}
