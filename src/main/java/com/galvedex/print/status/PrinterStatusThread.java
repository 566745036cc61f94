/*
 * Polls or listens for printer status and passes each status code to the registered listeners and
 * to the library's status setters. The constructor installs a serial data listener. It turns each
 * reply into a code, counts runs of idle replies and resets the port after too many. run() loops
 * every 400 ms and picks a path by mode and model: send a status query over the port, install a
 * USB reply callback, or read status text through PrinterStatusManager. Each path reports through
 * notifyPrinterStatus, which tells the single static listener, hands the code to the status
 * setters, then calls every listener in the static callbacks map kept by addCallback and
 * removeCallback.
 */
package com.galvedex.print.status;

import android.os.Looper;
import android.os.SystemClock;

import com.galvedex.print.callback.PrintResultCallback;
import com.galvedex.print.usb.DeviceConfig;
import com.galvedex.print.serial.ReceivedData;
import com.galvedex.print.serial.SerialControl;
import com.galvedex.print.thread.PortManager;
import com.galvedex.printerlib.IminPrintUtils;
import com.galvedex.printerlib.print.PrintUtils;
import com.galvedex.printerlib.util.BytesUtil;
import com.galvedex.printerlib.util.LogUtils;
import com.galvedex.printerlib.util.Utils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 状态读取线程
 */
public class PrinterStatusThread implements Runnable {

    public static final String TAG = "IminPrintUtils_PrinterStatusThread";
    /**
     * Single listener set through setPrinterStatusListener; on every notification it is told
     * before any entry of the callbacks map.
     */
    public static PrinterStatusListener printerStatusListener;
    /**
     * Listeners keyed by the id addCallback hands out; the SPI and port-query branches of run()
     * only send a status query while this map is non-empty.
     */
    public static ConcurrentHashMap<Long, PrinterStatusListener> callbacks = new ConcurrentHashMap<>();
    /**
     * Next key for callbacks; it only grows, so ids of removed listeners are not handed out again.
     */
    public static long nextCallbackId = 0L;
    public static boolean callbacksReady = true;
    /**
     * Code last produced by the PrinterStatusManager branch of run(); it starts at 0 and keeps its
     * value on passes where the model matches neither list there.
     */
    public int printerStatus;
    public boolean running = true;

    // 与收到的数据比对的字节
    public byte[] idlePattern = new byte[]{(byte) 0xff};
    /**
     * Count of consecutive replies matching idlePattern; more than 50 in a row resets the port.
     */
    public int idleCount = 0;

    //添加一个回调
    public static synchronized void addCallback(PrinterStatusListener callback) {
        // The method is synchronized so the put and the increment of nextCallbackId stay paired
        // when two threads register at once; adding the same listener twice gives it two ids and
        // two calls per notification.
        callbacks.put(nextCallbackId, callback);
        callbacksReady = true;
        nextCallbackId++;
    }

    public PrinterStatusThread() {
        // Reply handling is set up at construction rather than in run(), so it does not wait for
        // the polling loop to start.
        SerialControl.getInstance().setDataListener(new PrinterStatusListener2() {
            @Override
            public void onDataReceived(ReceivedData comBean) {

                if (comBean == null) {
                    return;
                }
                try {
                    byte[] buff = comBean.data;
                    int length = comBean.length;
                    if (length > 0) {
                        LogUtils.d(TAG, "StatusThread 查询打印机状态或者 查询打印结果指令 getPrinterStatus --> \n" +
                                "接收到的指令==》 " + Arrays.toString(buff));
                        // Local code that shadows the field, so serial replies never change the
                        // value the polling branch keeps; -1 stays the result for idle replies.
                        int printerStatus = -1;
                        if (BytesUtil.bytesEquals(buff, (byte) 0x72)) {//这个指令是打印结果返回
                            // Any reply but an idle one ends the run of idle replies.
                            idleCount = 0;
                            // The status is the byte right after the 0x72 marker: 0x30 gives 0,
                            // 0x34 gives 5, anything else gives 3; a marker in the last position
                            // reads past the end and lands in the catch below.
                            int index = BytesUtil.bytesContains(buff, (byte) 0x72);
                            PortManager.recordStatus(buff[index + 1]);
                            if (buff[index + 1] == 0x30) {
                                printerStatus = 0;
                            } else if (buff[index + 1] == 0x34) {
                                printerStatus = 5;
                            } else {
                                printerStatus = 3;
                            }
                        } else if (BytesUtil.bytesEquals1(buff, idlePattern)) {
                            LogUtils.d(TAG, " StatusThread getPrinterStatus values = " + buff[0] + " idleCount:次数" + idleCount);

                            notifyPrinterStatus(-1);

                            PortManager.recordStatus(-1);

                            // With the check below, the 51st idle reply in a row notifies -1,
                            // clears the count and resets the PortManager singleton; any other
                            // reply in between starts the count over.
                            idleCount++;
                            if (idleCount > 50) {
                                notifyPrinterStatus(-1);
                                idleCount = 0;
                                PortManager.getInstance().reset();
                            }
                        } else {
                            idleCount = 0;
                            // The last byte received decides the code; for example a trailing 0x12
                            // maps to 0 and a trailing 0x1a maps to 5.
                            printerStatus = mapStatusCode(buff[length - 1]);
                        }

                        // These setters get the code before the 104 rewrite below, so they can
                        // hold 104 until notifyPrinterStatus hands them 0.
                        PrintUtils.setPrintStatus(printerStatus);
                        IminPrintUtils.setPrinterStatus(printerStatus);

                        boolean hasListener = printerStatusListener != null;
                        LogUtils.d(TAG, "监听器是否是null statusstatusstatusstatus==>  " + printerStatus + "    " + (hasListener));
                        // Listeners never see 104; it reaches them as 0.
                        if (printerStatus == 104) {
                            printerStatus = 0;
                        }
                        notifyPrinterStatus(printerStatus);

                        LogUtils.d(TAG, " StatusThread getPrinterStatus values = " + buff[0] + " printerStatus:" + printerStatus);
                    }
                } catch (Exception e) {
                    // Any failure while decoding, such as an index past the end of a short reply,
                    // is only logged, and that reply sends no status.
                    LogUtils.d(TAG, "onDataReceived " + e.getMessage());
                }
            }
        });
    }

    @Override
    public void run() {
        // Prepares a Looper for this thread; Looper.loop at the end is reached only after the
        // while loop ends or throws.
        Looper.prepare();
        try {
            while (running) {

                // Branch order matters: SPI mode wins over the model checks, the listed model
                // strings use port queries, and all other models read status through
                // PrinterStatusManager.
                if (PortManager.getInstance().isSpiMode()) {
                    LogUtils.d(TAG, "IminPrintUtils_SPI------> PrinterStatusThread" + " SPI  " + callbacks.size());
                    if (callbacks != null && callbacks.size() > 0) {
                        byte[] data = new byte[4];
                        // In SPI mode the reply is only logged; this branch derives no code from
                        // it.
                        PortManager.getInstance().sendCommandForResult(data, PortManager.getInstance().getStatusCommand(), true, new PrintResultCallback() {
                            @Override
                            public void printResult(boolean success, byte[] value) {
                                LogUtils.d(TAG, "IminPrintUtils_SPI------> 返回值" + " SPI  " + success + "    " + Arrays.toString(value));
                            }
                        });
                    }
                    // Runs on every SPI pass, even when no callbacks are registered.
                    handleStall();
                } else if (PortManager.getInstance().getModel().contains("Swift")||
                        PortManager.getInstance().getModel().contains("S1") ||
                        PortManager.getInstance().getModel().contains("D3") ||
                        (PortManager.getInstance().getModel().contains("D4") && Utils.getModelId().contains("P0")) ||
                        (PortManager.getInstance().getModel().contains("D1w") && Utils.getModelId().contains("P0"))) {
                    // When the device is not enabled, -1 is reported and no query is sent on this
                    // pass.
                    boolean connected = DeviceConfig.enabled;

                    if (!connected) {
                        notifyPrinterStatus(-1);
                    } else {
                        LogUtils.d(TAG, "------>返回值 打印机状态 == callbackLinkedHashMap.size()==》 " + callbacks.size());
                        if (callbacks != null && callbacks.size() > 0) {
                            byte[] data = new byte[4];
                            PortManager.getInstance().sendCommandForResult(data, PortManager.getInstance().getStatusCommand(), true, new PrintResultCallback() {
                                @Override
                                public void printResult(boolean success, byte[] value) {
                                    LogUtils.d(TAG, "------>返回值 打印机状态 == callbackLinkedHashMap.size() " + success + "    " + Arrays.toString(value));
                                    // A query that got no reply reports nothing; the next poll asks again.
                                    if (success && value != null) {
                                        //获取data数组中0x12的位置
                                        int index = BytesUtil.bytesContains(value, (byte) 0x12);
                                        // A marker at index 0 and a negative search result both
                                        // read the first byte of the reply.
                                        if (index <= 0) {
                                            index = 0;
                                        }
                                        //取该位置的状态字节
                                        byte statusByte = value[index];

                                        // Both arms send the code itself; a status byte of 0xff
                                        // becomes -1 through the default case of mapStatusCode.
                                        int code = mapStatusCode(statusByte);
                                        if (code == -1) {
                                            notifyPrinterStatus(-1);
                                        } else {
                                            notifyPrinterStatus(code);
                                        }
                                    }
                                }
                            });
                        }

                        if (PortManager.getInstance().getModel().contains("Swift")) {
                            // A new callback is installed on every 400 ms pass and takes the
                            // single static slot in UsbReadThread; it decodes replies like the
                            // serial listener, but without idle counting or the 104 rewrite.
                            UsbReadThread.setStatusCallback(new StatusCallback() {
                                @Override
                                public void statusCallback(boolean success, byte[] data, byte[] value) {
                                    LogUtils.d(TAG, "------>statusCallback Swift==》USB  " + success + "    " + Arrays.toString(data));
                                    if (success) {
                                        if (data != null) {
                                            int printerStatus;
                                            if (BytesUtil.bytesEquals(data, (byte) 0x72)) {//这个指令是打印结果返回
                                                int index = BytesUtil.bytesContains(data, (byte) 0x72);
                                                if (data[index + 1] == 0x30) {
                                                    printerStatus = 0;
                                                } else if (data[index + 1] == 0x34) {
                                                    printerStatus = 5;
                                                } else {
                                                    printerStatus = 3;
                                                }
                                            } else {
                                                printerStatus = mapStatusCode(data[data.length-1]);
                                            }
                                            notifyPrinterStatus(printerStatus);

                                        }
                                    } else {
                                        // UsbReadThread signals failure after a run of empty
                                        // reads, and that becomes -1 here.
                                        notifyPrinterStatus(-1);
                                    }
                                }
                            });
                        }
                    }
                } else {
                    if (PortManager.getInstance().getModel().contains("Falcon")||
                            PortManager.getInstance().getModel().contains("I22T01") ||
                            PortManager.getInstance().getModel().contains("TF1") ||
                            PortManager.getInstance().getModel().contains("V3") ||
                            PortManager.getInstance().getModel().contains("M2-Max") ||
                            PortManager.getInstance().getModel().equals("D1") ||
                            PortManager.getInstance().getModel().equals("D1-Pro") ||
                            PortManager.getInstance().getModel().equals("D1 Pro")) {
                        // Both readers return text that toPrinterCode turns into a code; for
                        // models in neither list, printerStatus keeps its last value.
                        String res = PrinterStatusManager.readExtconStatus();
                        printerStatus = PrinterStatusManager.toPrinterCode(res);
                    } else if (Utils.getModelId().contains("P4")) {
                        String res = PrinterStatusManager.readPrinterStatus();
                        printerStatus = PrinterStatusManager.toPrinterCode(res);
                    }

                    boolean connected = DeviceConfig.enabled;

                    if (!connected) {
                        // A disabled device overrides whatever was read.
                        printerStatus = -1;
                    }
                    notifyPrinterStatus(printerStatus);
                }
                // Sets the polling period for every branch; because the catch sits outside the
                // loop, any exception ends polling for good.
                SystemClock.sleep(400);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Looper.loop();
    }

    //移除回调
    public static void removeCallback(PrinterStatusListener callback) {
        // Every key whose listener is this same instance is removed, so a listener added twice
        // loses both entries; the ConcurrentHashMap iterator tolerates removal during iteration.
        if (callbacks != null && callback != null) {
            Iterator<Long> iterator = callbacks.keySet().iterator();
            while (iterator.hasNext()) {
                Long next = iterator.next();
                PrinterStatusListener listener = callbacks.get(next);
                if (listener != null && callback != null) {
                    if (listener == callback) {
                        if (listener.equals(callback)) {
                            callbacks.remove(next);
                        }
                    }
                }
            }
        }
    }

    public static void setPrinterStatusListener(PrinterStatusListener printerStatusListener) {
        PrinterStatusThread.printerStatusListener = printerStatusListener;
    }

    /**
     * Listeners run on the calling thread, which may be the polling thread or a reply thread:
     * first the single listener, then the map entries in key-set order; only the three setters go
     * through MainThreadHelper.
     */
    private void notifyPrinterStatus(final int printerStatus) {

        if (printerStatusListener != null) {
            printerStatusListener.printerStatus(printerStatus);
        }

        MainThreadHelper.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                PrintUtils.setPrintStatus(printerStatus);
                PortManager.setPrintStatus(printerStatus);
                IminPrintUtils.setPrinterStatus(printerStatus);
            }
        });

        if (callbacks != null && callbacks.size() > 0) {
            Iterator<Long> iterator = callbacks.keySet().iterator();
            while (iterator.hasNext()) {
                Long id = iterator.next();
                PrinterStatusListener listener = callbacks.get(id);
                if (listener != null) {
                    listener.printerStatus(printerStatus);
                }
            }
        }
    }

    private void handleStall() {
        try {

            // With more than six registered callbacks, each SPI pass forces the stored status to
            // -1; with fewer it stays unchanged.
            if (callbacks != null && callbacks.size() > 6) {
                MainThreadHelper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        PrintUtils.setPrintStatus(-1);
                        PortManager.setPrintStatus(-1);
                        IminPrintUtils.setPrinterStatus(-1);
                    }
                });
            }
        } catch (Exception e) {
            LogUtils.e(TAG, "查询打印机状态或者 查询打印结果指令 StatusThread getPrinterStatus   IOException " + e.getMessage());
        }
    }

    /**
     * 0x00 and 0x12 become 0, 0x16 and 0x32 become 99, 0x1a becomes 5, and 0x01, 0x03, 0x07 and
     * 0x08 keep their value; any other byte comes back as its signed value, so 0xff gives -1 and
     * 0x05 gives 5.
     */
    private int mapStatusCode(int code) {
        switch (code) {
            case 0x0:
            case 0x12:
                code = 0;
                break;
            case 0x1:
                code = 1;
                break;
            case 0x3:
                code = 3;
                break;
            case 0x7:
                code = 7;
                break;
            case 0x8:
                code = 8;
                break;
            case 0x16:
            case 0x32:
                code = 99;
                break;
            case 0x1a:
                code = 5;
                break;
            default:
                break;
        }
        return code;
    }
}
