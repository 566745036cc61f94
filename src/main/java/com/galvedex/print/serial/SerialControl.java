/*
 * Configures and opens the printer serial port through SerialPortManager, choosing the device node
 * from Build.MODEL, and closes it the same way; received data is only logged.
 */
package com.galvedex.print.serial;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.galvedex.printerlib.util.LogUtils;

public class SerialControl extends SerialHelper {
    public static final String TAG = "IminPrintUtils_SerialControl";
    public static SerialControl instance;

    /**
     * Creates the single shared instance lazily under a class lock, so concurrent first calls get
     * the same object.
     */
    public static SerialControl getInstance() {
        synchronized (SerialControl.class) {
            if (instance == null) {
                instance = new SerialControl();
            }
        }
        return instance;
    }

    @Override
    public void handleReceived(ReceivedData data) {
        if (data != null) {
            LogUtils.d(TAG, "SerialControl   serialInit:======");
        }
    }


    public void initPort() {
        Log.d(TAG, "  serialInit:======");
       String sModel= Build.MODEL;
        Log.i(TAG, "  initPort sModel= "+sModel);
        SerialPortManager.prepare();
        SerialPortManager.init();
        // Port and baud are set before open because both setters return false once the port is
        // open; "M2-Pro" uses /dev/ttyS0, every other model /dev/ttyMT1.
        if (TextUtils.equals("M2-Pro",sModel)){
            setPortName("/dev/ttyS0");
        }else {
            setPortName("/dev/ttyMT1");
        }
        setBaudRate("115200");
        SerialPortManager.open(this);
        Log.d(TAG, "  initPort:" + isOpen());

    }

    public void closePort() {
        SerialPortManager.prepare();
        SerialPortManager.close(this);
    }



}
