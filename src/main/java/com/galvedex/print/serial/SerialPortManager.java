package com.galvedex.print.serial;

import com.galvedex.printerlib.util.LogUtils;

/**
 * Opens and closes the serial helpers, one port open at a time.
 */
public class SerialPortManager {
    public static final String TAG = "IminPrintUtils_SerialPortManager";
    public static SerialHelper current;

    /**
     * Nothing to prepare where the serial device files are readable and writable by the app.
     */
    public static void prepare() {
    }

    /**
     * Closes the port opened before, so that the next open starts afresh.
     */
    public static synchronized void init() {
        if (current != null) {
            current.close();
            current = null;
        }
    }

    public static synchronized boolean open(SerialHelper helper) {
        try {
            helper.open();
            // current is set only after open succeeds. A failed open leaves the earlier helper
            // recorded.
            current = helper;
            return true;
        } catch (Exception e) {
            LogUtils.e(TAG, "open " + helper.getPortName() + " " + e.getMessage());
            return false;
        }
    }

    public static synchronized void close(SerialHelper helper) {
        helper.close();
        // current is cleared only when it is this helper, so closing another helper keeps the open
        // port recorded.
        if (current == helper) {
            current = null;
        }
    }
}
