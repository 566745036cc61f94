/*
 * Reads the USB port every 50 ms and passes each reply to whatever waits for it: the oldest print
 * task in PortManager.pendingPrints, the oldest status query in pendingStatus, and the single
 * static StatusCallback. A reply holding 0x72 completes a print task; any other reply answers a
 * status query and, after a run of such replies, a print task too. A run of empty reads ends with
 * a failure report to the status callback, and each empty read fails one waiting status query.
 */
package com.galvedex.print.status;

import android.os.Looper;
import android.os.SystemClock;

import com.galvedex.print.task.PrintTask2;
import com.galvedex.print.usb.DeviceConfig;
import com.galvedex.print.thread.PortManager;
import com.galvedex.printerlib.util.BytesUtil;
import com.galvedex.printerlib.util.LogUtils;

import java.util.Arrays;

/**
 * USB状态返回
 */
public class UsbReadThread implements Runnable {

    public static final String TAG = "IminPrintUtils_USBReadThread";

    public boolean active = true;

    /**
     * A two-part read is joined in a copy at least 1024 long, so later reads keep the whole size.
     */
    public byte[] buffer = new byte[1024];
    /**
     * One slot shared by all instances; PrinterStatusThread replaces it on every polling pass of
     * one of its branches.
     */
    public static StatusCallback statusCallback = null;

    /**
     * Counts replies without 0x72 while print tasks wait; more than 15 completes the oldest print
     * task.
     */
    public int polCount = 0;
    /**
     * Consecutive reads that returned nothing; more than 15 reports failure to the status
     * callback.
     */
    public int emptyReads = 0;

    /**
     * Static and volatile, so clearing it from any thread stops every reader after its current
     * pass.
     */
    public static volatile boolean running = true;


    public static void setStatusCallback(StatusCallback statusCallback) {
        UsbReadThread.statusCallback = statusCallback;
    }

    @Override
    public void run() {
        Looper.prepare();
        while (running) {
            try {
                int length = DeviceConfig.getUsbPort().readBytes(buffer);
                if (length > 0) {
                    emptyReads = 0;
                    byte[] addByte = new byte[1024];
                    // A second read right away picks up a reply split across two transfers; for
                    // example 10 then 5 bytes give length 15 in a buffer still 1024 long.
                    int addLength = DeviceConfig.getUsbPort().readBytes(addByte);
                    if (addLength > 0) {
                        buffer = Arrays.copyOf(buffer, length);
                        length += addLength;
                        addByte = Arrays.copyOf(addByte, addLength);
                        buffer = BytesUtil.byteMerger(buffer, addByte);
                        buffer = Arrays.copyOf(buffer, Math.max(length, 1024));
                    }

                    byte[] tempData = Arrays.copyOf(buffer, length);
                    // Only the first length bytes are scanned, so bytes left from earlier, longer
                    // replies are ignored.
                    if (BytesUtil.bytesContains(tempData, (byte) 0x72) != -1) {
                        polCount = 0;
                        if (PortManager.pendingPrints != null && PortManager.pendingPrints.size() > 0) {
                            PrintTask2 printTask2 = PortManager.pendingPrints.poll();
                            if (printTask2 != null) {
                                if (printTask2.getCallback() != null) {
                                    // length is positive in this branch, so success is always
                                    // true.
                                    printTask2.getCallback().printResult(length > 0, Arrays.copyOf(buffer, length));
                                }
                            }
                        }
                    } else {
                        LogUtils.d(TAG, "传入的参数===》1:   ,write 事务打印==>  " + PortManager.pendingPrints.size());
                        if (PortManager.pendingPrints != null && PortManager.pendingPrints.size() > 0) {
                            polCount++;
                            // The 16th such reply while a print task waits completes that task
                            // with whatever arrived, so a print whose result marker never comes
                            // still gets a callback.
                            if (polCount > 15) {
                                polCount = 0;
                                PrintTask2 printTask2 = PortManager.pendingPrints.poll();
                                if (printTask2 != null) {
                                    if (printTask2.getCallback() != null) {
                                        printTask2.getCallback().printResult(length > 0, Arrays.copyOf(buffer, length));
                                    }
                                }
                            }
                        }
                        if (PortManager.pendingStatus != null && PortManager.pendingStatus.size() > 0) {
                            // A reply without 0x72 answers the oldest status query, whichever
                            // command produced it.
                            PrintTask2 printTask2 = PortManager.pendingStatus.poll();
                            if (printTask2 != null) {
                                LogUtils.d(TAG, "传入的参数2===》:   ,write==>  " + Arrays.toString(printTask2.getData()));
                                LogUtils.i(TAG, "------>返回值 状态线程读取返回 ====》 " + length + "  ,   " + Arrays.toString(Arrays.copyOf(buffer, length)));
                                if (printTask2.getCallback() != null) {
                                    printTask2.getCallback().printResult(length > 0, Arrays.copyOf(buffer, length));
                                }
                            }
                        }
                    }

                    if (statusCallback != null) {
                        statusCallback.statusCallback(length > 0, Arrays.copyOf(buffer, length), null);
                    }
                } else {
                    emptyReads++;
                    if (emptyReads > 15) {
                        emptyReads = 0;
                        if (statusCallback != null) {
                            // length is not positive here, so after 16 empty reads in a row the
                            // callback gets false and only the first buffer byte.
                            statusCallback.statusCallback(false, length > 0 ? Arrays.copyOf(buffer, length) : Arrays.copyOf(buffer, 1), null);
                        }
                    }
                    // Each empty read fails one waiting status query, so no query waits more than
                    // one pass.
                    if (PortManager.pendingStatus != null && PortManager.pendingStatus.size() > 0) {
                        PrintTask2 printTask2 = PortManager.pendingStatus.poll();
                        if (printTask2 != null) {
                            LogUtils.d(TAG, "传入的参数3===》:   ,write==>  " + Arrays.toString(printTask2.getData()));
                            LogUtils.i(TAG, "------>返回值 状态线程读取返回 ====》 " + length);
                            if (printTask2.getCallback() != null) {
                                printTask2.getCallback().printResult(length > 0, length > 0 ? Arrays.copyOf(buffer, length) : Arrays.copyOf(buffer, 1));
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // A failed pass is logged and reading goes on, so what waits still gets its reply.
                LogUtils.d(TAG, "传入的参数===》:" +",e.getMessage()==>  " + e.getMessage());
            }
            //添加延迟
            SystemClock.sleep(50);
        }
        // Reached only after running is cleared.
        Looper.loop();
    }
}
