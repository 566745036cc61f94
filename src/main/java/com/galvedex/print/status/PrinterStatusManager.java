/*
 * Reads the printer state from device files as a three-character string and maps it to one of the
 * RESULT_ codes. readPrinterStatus turns a single digit from /dev/imin/printer_status into a
 * string, while readExtconStatus joins three GPIO state lines in the order DeviceConfig chooses.
 * Both store their result in the static lastStatus and log only when it changes, and toPrinterCode
 * converts either string.
 */
package com.galvedex.print.status;

import android.os.Build;
import android.util.Log;

import com.galvedex.print.usb.DeviceConfig;
import com.galvedex.printerlib.util.Utils;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 打印机状态反馈
 */
public class PrinterStatusManager {
    public static final String TAG = "IminPrintUtils_PrinterStatusManager";
    public static PrinterStatusManager instance;
    public static String lastStatus = "";
    public static final int RESULT_0 = 0;
    public static final int RESULT_3 = 3;
    public static final int RESULT_5 = 5;
    public static final int RESULT_7 = 7;
    public static final String PRINTER_STATUS_PATH = "/dev/imin/printer_status";
    public static final String PRINTER_IO1_PATH = "/sys/extcon-usb-gpio/printerIO1_state";
    public static final String PRINTER_IO2_PATH = "/sys/extcon-usb-gpio/printerIO2_state";
    public static final String PRINTER_IO3_PATH = "/sys/extcon-usb-gpio/printerIO3_state";
    public static final String STATE_000 = "000";
    public static final String STATE_001 = "001";
    public static final String STATE_010 = "010";
    public static final String STATE_011 = "011";
    public static final String STATE_100 = "100";
    public static final String STATE_110 = "110";
    public static final int POLL_INTERVAL = 1000;
    public List<PrinterStatusListener> listeners = new ArrayList<PrinterStatusListener>();

    public PrinterStatusManager(){
        Build.MODEL.contains("I22T01");
    }
    /**
     * Created on first call; unlike SerialControl.getInstance this takes no lock.
     */
    public static PrinterStatusManager getInstance() {
        if (instance == null) {
            instance = new PrinterStatusManager();
        }
        return instance;
    }

    public int statusCode;
    public static final int RESULT_4 = 4;
    public static final int RESULT_6 = 6;

    /**
     * Synchronized on the class, like the other static methods, so they never run at the same
     * time. A missing or unreadable file is only printed and yields "".
     */
    public static synchronized String readPrinterStatus() {
        String result = "";
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(PRINTER_STATUS_PATH));
            result = reader.readLine();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String string_result = "";
        if (!Utils.isEmpty(result)) {
            // Digits 0 to 6 map to their three-bit binary form, e.g. "3" gives "011"; any other
            // line gives "". "5" becomes "101", which has no constant and which toPrinterCode
            // turns into 99.
            switch (result) {
                case "0":
                    string_result = STATE_000;
                    break;
                case "1":
                    string_result = STATE_001;
                    break;
                case "2":
                    string_result = STATE_010;
                    break;
                case "3":
                    string_result = STATE_011;
                    break;
                case "4":
                    string_result = STATE_100;
                    break;
                case "5":
                    string_result = "101";
                    break;
                case "6":
                    string_result = STATE_110;
                    break;
            }
        }
        // lastStatus is shared with readExtconStatus, so alternating between the two sources logs
        // on each switch.
        if (!lastStatus.equals(string_result)) {
            lastStatus = string_result;
            Log.d(TAG, " 更新数据 updateCollectionInfo 11111 value=====》  " + string_result + "  ");
        }
        return string_result;
    }

    public static synchronized String readExtconStatus() {
        String result = "";

        BufferedReader ioReader1 = null;
        String io1 = "";
        BufferedReader ioReader2 = null;
        String io2 = "";
        BufferedReader ioReader3 = null;
        String io3 = "";
        // The three files are read in order inside one try, so a failure on one leaves it and all
        // later values as "": with IO2 missing and io1 "1" the result is "1" in either order,
        // which toPrinterCode maps to 99. A null line concatenates as "null".
        try {
            ioReader1 = new BufferedReader(new FileReader(PRINTER_IO1_PATH));
            io1 = ioReader1.readLine();
            ioReader2 = new BufferedReader(new FileReader(PRINTER_IO2_PATH));
            io2 = ioReader2.readLine();
            ioReader3 = new BufferedReader(new FileReader(PRINTER_IO3_PATH));
            io3 = ioReader3.readLine();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (ioReader1 != null) {
                    ioReader1.close();
                }
                if (ioReader2 != null) {
                    ioReader2.close();
                }
                if (ioReader3 != null) {
                    ioReader3.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reversed order puts IO3 first: lines "1", "0", "0" give "100" normally and "001"
        // reversed.
        if (DeviceConfig.isIoOrderReversed()) {
            result = io3 + io2 + io1;
        } else {
            result = io1 + io2 + io3;
        }
        if (!lastStatus.equals(result)) {
            lastStatus = result;
            Log.d(TAG, " 更新数据 updateCollectionInfo 11111 value=====》  " + result + "  ");
        }
        return result;
    }

    /**
     * Returns -1 for an empty string. Known states pass through an intermediate code to a RESULT_
     * constant: "000" gives RESULT_0, "001" RESULT_7, "010" RESULT_5, "011" RESULT_3, "100"
     * RESULT_4, "110" RESULT_6. Any other string leaves code at -1 and returns 99.
     */
    public static synchronized int toPrinterCode(String statusCode) {
        if (Utils.isEmpty(statusCode)) return -1;
        int code = -1;
        switch (statusCode) {
            case STATE_000:
                code = 5;
                break;
            case STATE_001:
                code = 2;
                break;
            case STATE_010:
                code = 3;
                break;
            case STATE_011:
                code = 4;
                break;
            case STATE_100:
                code = 1;
                break;
            case STATE_110:
                code = 0;
                break;
        }
        // Codes 0 and 2 take the outer branches; -1 fails every test below and reaches the 99
        // return.
        if (code != 0) {
            if (code == 1) {
                return RESULT_4;
            } else if (code != 2) {
                if (code == 3) {
                    return RESULT_5;
                } else if (code == 4) {
                    return RESULT_3;
                } else if (code == 5) {
                    return RESULT_0;
                }
                return 99;
            } else {
                return RESULT_7;
            }
        } else {
            return RESULT_6;
        }
    }
}
