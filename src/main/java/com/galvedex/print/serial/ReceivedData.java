package com.galvedex.print.serial;

import java.util.Arrays;

/**
 * One reply read from a serial port: a copy of the first size bytes of the read buffer.
 */
public class ReceivedData {
    public String port;
    public byte[] data;
    public int length;

    public ReceivedData(String port, byte[] buffer, int size) {
        this.port = port;
        // Only size bytes are copied, so the read buffer can be reused for the next read.
        this.data = Arrays.copyOf(buffer, size);
        this.length = size;
    }
}
