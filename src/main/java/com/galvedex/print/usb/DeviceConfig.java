package com.galvedex.print.usb;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.galvedex.printerlib.util.LogUtils;

/**
 * The USB printer: the first attached device with an interface that has a bulk OUT and a bulk IN
 * endpoint, opened and claimed.
 */
public class DeviceConfig {
    public static final String TAG = "IminPrintUtils_DeviceConfig";
    /**
     * True while the USB printer is open.
     */
    public static volatile boolean enabled;
    /**
     * Whether the board wires the printer's IO status lines in reverse order.
     */
    public static boolean ioOrderReversed = false;
    /**
     * The one USB port every caller shares through getUsbPort.
     */
    public static final DeviceConfig usbPort = new DeviceConfig();

    public UsbDeviceConnection connection;
    public UsbInterface usbInterface;
    public UsbEndpoint endpointOut;
    public UsbEndpoint endpointIn;

    public static DeviceConfig getUsbPort() {
        return usbPort;
    }

    public static boolean isIoOrderReversed() {
        return ioOrderReversed;
    }

    /**
     * Closes any earlier connection, then opens the printer. Returns whether one was found.
     */
    public synchronized boolean open(Context context) {
        // Closing first means a second open never keeps the earlier connection and claim.
        close();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface intf = device.getInterface(i);
                UsbEndpoint out = null;
                UsbEndpoint in = null;
                for (int e = 0; e < intf.getEndpointCount(); e++) {
                    UsbEndpoint endpoint = intf.getEndpoint(e);
                    // Only bulk endpoints count. If an interface has several in one direction, the
                    // last one wins.
                    if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                            out = endpoint;
                        } else {
                            in = endpoint;
                        }
                    }
                }
                if (out != null && in != null) {
                    UsbDeviceConnection conn = usbManager.openDevice(device);
                    // With force true, the claim takes the interface from a kernel driver. If
                    // opening or claiming fails, the search goes on to the next interface.
                    if (conn != null && conn.claimInterface(intf, true)) {
                        connection = conn;
                        usbInterface = intf;
                        endpointOut = out;
                        endpointIn = in;
                        enabled = true;
                        LogUtils.d(TAG, "open " + device.getDeviceName());
                        return true;
                    }
                }
            }
        }
        // Nothing was found, so enabled stays false and connection stays null, as close left them.
        return false;
    }

    public synchronized void close() {
        // This is cleared before the release, so a check of enabled sees the port as closed while
        // it goes away.
        enabled = false;
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
        }
    }

    public boolean writeBytes(byte[] data) {
        // connection is read once into a local, so a close on another thread cannot null it
        // between the check and the transfer.
        UsbDeviceConnection conn = connection;
        // A failed transfer (-1) or a short one returns false. The timeout is 3 seconds.
        return conn != null && conn.bulkTransfer(endpointOut, data, data.length, 3000) == data.length;
    }

    /**
     * Reads what the printer sent into buffer: the count, 0 when nothing came.
     */
    public int readBytes(byte[] buffer) {
        UsbDeviceConnection conn = connection;
        if (conn == null) {
            return 0;
        }
        // The 50 ms timeout keeps polling quick. A timeout or error (-1) counts as 0 bytes.
        return Math.max(conn.bulkTransfer(endpointIn, buffer, buffer.length, 50), 0);
    }
}
