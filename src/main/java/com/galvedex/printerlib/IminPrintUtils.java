/*
 * Entry point for the library. getInstance keeps one facade, bound to the application context.
 * initPrinter has to run first: it records the connection type in PortManager, opens the serial
 * port or the USB device and starts the worker threads. The print and setting methods write
 * nothing to the port; each one builds a PrintTask with a type number and appends it to
 * printQueueListNor. getPrinterStatus waits for one report by registering a one-shot listener with
 * PrinterStatusThread. Shared state lives in static concurrent collections and volatile fields.
 */
package com.galvedex.printerlib;

import android.content.Context;

import com.galvedex.print.serial.SerialControl;
import com.galvedex.print.status.PrinterStatusListener;
import com.galvedex.print.status.PrinterStatusThread;
import com.galvedex.print.status.UsbReadThread;
import com.galvedex.print.task.PrintTask;
import com.galvedex.print.thread.PortManager;
import com.galvedex.print.thread.PrinterThread;
import com.galvedex.print.usb.DeviceConfig;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * The printer library's facade: connects the printer, queues print tasks for PrinterThread and
 * reads the printer's status.
 */
public class IminPrintUtils {
    public static final String TAG = "IminPrintUtils";

    public enum PrintConnectType {
        /**
         * initPrinter has no branch for BLUETOOTH: it records the value and starts the print and
         * status threads but opens no port.
         */
        USB(0), BLUETOOTH(1), SPI(2);

        private final int value;

        PrintConnectType(int value) {
            this.value = value;
        }

        /**
         * This number is stored in PortManager.connectType, and PortManager.isSpiMode compares it.
         */
        public int getValue() {
            return value;
        }
    }

    /**
     * Hears a transaction's result: 0 printed, or the error code.
     */
    public interface PrintCallback {
        void printResult(int result);
    }

    /**
     * Ordinary tasks in the order they were added; the concurrent queue lets any thread add
     * without locking.
     */
    public static ConcurrentLinkedQueue<PrintTask> printQueueListNor = new ConcurrentLinkedQueue<>();
    /**
     * Transactions: their tasks by id, the ids in print order, and the listeners in the same order.
     */
    public static ConcurrentHashMap<String, List<PrintTask>> transPrintMap = new ConcurrentHashMap<>();
    public static CopyOnWriteArrayList<String> transIdList = new CopyOnWriteArrayList<>();
    public static CopyOnWriteArrayList<PrintCallback> callbackList = new CopyOnWriteArrayList<>();
    public static volatile boolean commitTransPrint;
    public static volatile boolean exitTransPrint;
    public static volatile boolean exitTransPrintGetByte;
    public static volatile String serialNumber = "";
    /**
     * Stays -1 until setPrinterStatus stores a value.
     */
    public static volatile int printerStatus = -1;
    public static IminPrintUtils instance;
    /**
     * Each thread stays null until initPrinter starts it, and the null checks there stop a second
     * call from starting duplicates.
     */
    public static Thread printerThread;
    public static Thread statusThread;
    public static Thread usbReadThread;

    public Context context;

    private IminPrintUtils(Context context) {
        // Only the application context is kept, so the singleton does not hold an Activity in
        // memory.
        this.context = context.getApplicationContext();
    }

    /**
     * The first call's context is the one kept; later calls return the same instance and ignore
     * their argument.
     */
    public static synchronized IminPrintUtils getInstance(Context context) {
        if (instance == null) {
            instance = new IminPrintUtils(context);
        }
        return instance;
    }

    public static void setPrinterStatus(int status) {
        printerStatus = status;
    }

    /**
     * ESC @: starts a ticket from the printer's default settings.
     */
    public static byte[] startPrintTicket() {
        // A new array on each call, so a caller may change it without affecting others.
        return new byte[]{0x1b, 0x40};
    }

    /**
     * Connects the printer and starts the library's threads, each once.
     */
    public synchronized void initPrinter(PrintConnectType type) {
        // The type is recorded before the port opens, so PortManager.isSpiMode routes later writes
        // for this type.
        PortManager.connectType = type.getValue();
        // PortManager.reset reopens USB with this context.
        PortManager.getInstance().context = context;
        if (type == PrintConnectType.SPI) {
            SerialControl.getInstance().initPort();
        } else if (type == PrintConnectType.USB) {
            DeviceConfig.getUsbPort().open(context);
            // The USB read thread starts on the first USB init only; a later SPI init does not
            // stop it.
            if (usbReadThread == null) {
                usbReadThread = new Thread(new UsbReadThread(), "UsbReadThread");
                usbReadThread.start();
            }
        }
        // The status thread starts together with the print thread, so one null check guards both.
        // A later call with another type reopens the port but starts no threads.
        if (printerThread == null) {
            printerThread = new Thread(new PrinterThread(), "PrinterThread");
            printerThread.start();
            statusThread = new Thread(new PrinterStatusThread(), "PrinterStatusThread");
            statusThread.start();
        }
    }

    public void disConnectDevices() {
        // Closes the port of the type last passed to initPrinter; the threads are not stopped
        // here.
        if (PortManager.getInstance().isSpiMode()) {
            SerialControl.getInstance().closePort();
        } else {
            DeviceConfig.getUsbPort().close();
        }
    }

    /**
     * The next status PrinterStatusThread reports, or -1 when none comes within three seconds.
     */
    public int getPrinterStatus(PrintConnectType type) {
        // A queue of capacity one hands the first reported status to this caller. offer drops any
        // later one rather than block the reporting thread.
        final ArrayBlockingQueue<Integer> next = new ArrayBlockingQueue<>(1);
        PrinterStatusListener listener = new PrinterStatusListener() {
            @Override
            public void printerStatus(int status) {
                // The listener removes itself on its first call, so it hears only one status.
                PrinterStatusThread.removeCallback(this);
                next.offer(status);
            }
        };
        PrinterStatusThread.addCallback(listener);
        try {
            // Blocks the caller for up to three seconds. A timeout gives -1, and so does an
            // interrupt; catching it leaves the thread's interrupt flag cleared.
            Integer status = next.poll(3, TimeUnit.SECONDS);
            return status == null ? -1 : status;
        } catch (InterruptedException e) {
            return -1;
        } finally {
            // Removing the listener here covers the case where no status came, so a call that
            // timed out leaves nothing registered.
            PrinterStatusThread.removeCallback(listener);
        }
    }

    public void setTextSize(int size) {
        // The size is only queued as type 5, not applied now.
        PrintTask task = new PrintTask(5);
        task.value = size;
        printQueueListNor.add(task);
    }

    /**
     * Typeface styles: 0 normal, 1 bold, 2 italic, 3 both.
     */
    public void setTextStyle(int style) {
        PrintTask task = new PrintTask(6);
        task.textStyle = style;
        printQueueListNor.add(task);
    }

    /**
     * Prints the text left-aligned in the current size and style.
     */
    public void printText(String text) {
        PrintTask task = new PrintTask(17);
        task.content = text;
        printQueueListNor.add(task);
    }

    /**
     * ESC J n: feeds the paper n dots.
     */
    public void printAndFeedPaper(int dots) {
        PrintTask task = new PrintTask(3);
        // The cast keeps the low eight bits, so 300 becomes 44; the command carries 0 to 255 dots.
        task.bytes = new byte[]{0x1b, 0x4a, (byte) dots};
        printQueueListNor.add(task);
    }

    /**
     * GS V 1: cuts the paper leaving a point uncut.
     */
    public void partialCut() {
        PrintTask task = new PrintTask(3);
        task.bytes = new byte[]{0x1d, 0x56, 0x01};
        printQueueListNor.add(task);
    }
}
