package com.galvedex.print.task;

import com.galvedex.print.callback.PrintResultCallback;

/**
 * What was written to the printer and who waits for its reply.
 */
public class PrintTask2 {
    public byte[] data;
    public PrintResultCallback callback;

    /**
     * data and callback are kept as given, not copied. For a result write, data is the caller's
     * bytes without RESULT_COMMAND.
     */
    public PrintTask2(byte[] data, PrintResultCallback callback) {
        this.data = data;
        this.callback = callback;
    }

    public byte[] getData() {
        return data;
    }

    public PrintResultCallback getCallback() {
        return callback;
    }
}
