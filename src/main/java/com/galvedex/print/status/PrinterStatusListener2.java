package com.galvedex.print.status;

import com.galvedex.print.serial.ReceivedData;

/**
 * Hears every reply read from the serial port.
 */
public interface PrinterStatusListener2 {
    /**
     * data.data holds exactly data.length bytes, copied out of the read buffer.
     */
    void onDataReceived(ReceivedData data);
}
