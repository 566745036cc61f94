package com.galvedex.printerlib.print;

import com.galvedex.print.serial.SerialControl;
import com.galvedex.printerlib.util.LogUtils;

public class PrintUtils {
    public static final String TAG = "IminPrintUtils_SPI PrintUtils";
    public static PrintUtils instance;
    /**
     * -1 until a status has been set. Volatile, so a value written on one thread is seen at once
     * by readers on other threads.
     */
    public static volatile int printStatus = -1;

    /**
     * Synchronized, so two threads calling this first can't both see null and build two instances.
     */
    public static synchronized PrintUtils getInstance() {
        if (instance == null) {
            instance = new PrintUtils();
        }
        return instance;
    }

    public static void setPrintStatus(int status) {
        printStatus = status;
    }

    /**
     * Writes straight on the serial port, without waiting for the printer to be ready: status
     * queries go out this way, and the printer's answer opens the gate for the other writes.
     */
    public void printSPISelfBytePrint(byte[] bytes) {
        try {
            // An exception is logged, not thrown, so a failed write returns normally and the
            // caller cannot tell it failed.
            SerialControl.getInstance().outputStream.write(bytes);
        } catch (Exception e) {
            LogUtils.e(TAG, "printSPISelfBytePrint " + e.getMessage());
        }
    }
}
