/*
 * Every OUT transfer goes to receive, which joins it to any cut-short bytes and lets command parse
 * whole commands; each one passes its words through heard, hook first, and queued replies are
 * drained by the next IN transfer. State, commands, paper and hook are static, shared by every
 * connection until reset().
 */
package com.MineLia.screen.host;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the receipt printer, a device, on its USB connection (it replaces Robolectric's
 * connection shadow, which pipes reads and writes alike into one stream). It reads the ESC/POS
 * commands the library writes, records them in words and prints what it can onto its paper, and
 * answers, from what was asked and its state, the status query (DLE EOT: 0x12 when ready, else
 * the state's raw code), the print result (GS r 0: 0x72 then 0x30 printed, 0x34 overheated, else
 * the state's code) and the serial number (GS I 68).
 */
@Implements(UsbDeviceConnection.class)
public class PrinterStandIn extends ShadowUsbDeviceConnection {

    public enum State {
        READY(0x12), PAPER_LOW(0x08), PAPER_OUT(0x07), COVER_OPEN(0x03), NO_POWER(0x01), OVERHEATED(0x1a);

        public final int code;

        State(int code) {
            this.code = code;
        }

        boolean prints() {
            return this == READY || this == PAPER_LOW;
        }
    }

    /**
     * A stretch of printed paper, width dots wide: an image's dots, or a blank feed.
     */
    public static class Raster {
        public final int width;
        public final int height;
        public final boolean[] dots;

        Raster(int width, int height) {
            this.width = width;
            this.height = height;
            this.dots = new boolean[width * height];
        }
    }

    public static final String SERIAL = "SN20261212";
    public static volatile State state = State.READY;
    public static final List<String> commands = Collections.synchronizedList(new ArrayList<>());
    public static final List<Raster> paper = Collections.synchronizedList(new ArrayList<>());
    /**
     * Called with each command's words before the printer acts on it.
     */
    public static volatile Consumer<String> onCommand;

    private final LinkedBlockingQueue<Byte> replies = new LinkedBlockingQueue<>();
    private byte[] unread = new byte[0];

    public static void reset() {
        state = State.READY;
        commands.clear();
        paper.clear();
        onCommand = null;
    }

    /**
     * Attaches the printer to the host's USB, with the app's permission.
     */
    public static void plugIn() {
        UsbEndpoint out = new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
        UsbInterface intf = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        intf.setEndpoints(new Parcelable[]{out, in});
        UsbConfiguration cfg = new UsbConfiguration(1, "printer", 0x80, 50);
        cfg.setInterfaces(new Parcelable[]{intf});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0519, 0x2013, 0, 0, 0,
                "Printer", "Receipt printer", "1.0", new UsbConfiguration[]{cfg}, SERIAL,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String pkg) {
                        return SERIAL;
                    }
                });
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            try {
                Byte b = replies.poll(timeout, TimeUnit.MILLISECONDS);
                if (b == null) {
                    return -1;
                }
                int n = 0;
                buffer[offset + n++] = b;
                // a reply being queued is handed over whole, in one transfer
                synchronized (replies) {
                    while (n < length && (b = replies.poll()) != null) {
                        buffer[offset + n++] = b;
                    }
                }
                return n;
            } catch (InterruptedException e) {
                return -1;
            }
        }
        // A write is always taken whole and reported as length bytes sent, whatever the timeout,
        // whereas a real connection can return a negative value when a transfer fails.
        receive(Arrays.copyOfRange(buffer, offset, offset + length));
        return length;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    /**
     * Acts on every whole command received; a command cut short waits for the rest.
     */
    private synchronized void receive(byte[] data) {
        byte[] b = Arrays.copyOf(unread, unread.length + data.length);
        System.arraycopy(data, 0, b, unread.length, data.length);
        int at = 0;
        int n;
        while (at < b.length && (n = command(b, at)) > 0) {
            at += n;
        }
        unread = Arrays.copyOfRange(b, at, b.length);
    }

    /**
     * Acts on the command at b[at]: returns its length, or 0 when it is not all there yet.
     */
    private int command(byte[] b, int at) {
        int left = b.length - at;
        int c0 = b[at] & 0xFF;
        int c1 = left > 1 ? b[at + 1] & 0xFF : -1;
        if (c0 == 0x1b && c1 == 0x40) {
            heard("ticket start");
            return 2;
        }
        if (c0 == 0x1d && c1 == 0x76) {
            if (left < 8) {
                return 0;
            }
            int rowBytes = (b[at + 4] & 0xFF) | (b[at + 5] & 0xFF) << 8;
            int height = (b[at + 6] & 0xFF) | (b[at + 7] & 0xFF) << 8;
            if (left < 8 + rowBytes * height) {
                return 0;
            }
            heard("image " + rowBytes * 8 + "x" + height);
            if (state.prints()) {
                Raster raster = new Raster(rowBytes * 8, height);
                for (int i = 0; i < raster.dots.length; i++) {
                    raster.dots[i] = (b[at + 8 + i / 8] & (0x80 >> (i % 8))) != 0;
                }
                paper.add(raster);
            }
            return 8 + rowBytes * height;
        }
        if (c0 == 0x1d && c1 == 0x6b) {
            if (left < 4 || left < 4 + (b[at + 3] & 0xFF)) {
                return 0;
            }
            int n = b[at + 3] & 0xFF;
            heard("barcode " + new String(b, at + 4, n, StandardCharsets.US_ASCII));
            return 4 + n;
        }
        if (c0 == 0x42 && c1 == 0x4d) {
            if (left < 26) {
                return 0;
            }
            int size = (b[at + 2] & 0xFF) | (b[at + 3] & 0xFF) << 8 | (b[at + 4] & 0xFF) << 16;
            if (left < size) {
                return 0;
            }
            heard("bmp image " + (b[at + 18] & 0xFF | (b[at + 19] & 0xFF) << 8) + "x" + (b[at + 22] & 0xFF | (b[at + 23] & 0xFF) << 8));
            return size;
        }
        if ((c0 == 0x1b || c0 == 0x1d || c0 == 0x10) && left > 1 && left < 3) {
            return 0;
        }
        int n = left > 2 ? b[at + 2] & 0xFF : 0;
        if (c0 == 0x1b && c1 == 0x4a) {
            heard("feed " + n + " dots");
            if (state.prints()) {
                paper.add(new Raster(576, n));
            }
        } else if (c0 == 0x1d && c1 == 0x56) {
            heard(n == 0 ? "full cut" : "partial cut");
        } else if (c0 == 0x10 && c1 == 0x04) {
            heard("status query");
            reply(new byte[]{(byte) state.code});
        } else if (c0 == 0x1d && c1 == 0x72 && n == 0x30) {
            heard("result query");
            reply(new byte[]{0x1d, 0x72, (byte) (state.prints() ? 0x30 : state == State.OVERHEATED ? 0x34 : state.code)});
        } else if (c0 == 0x1d && c1 == 0x49) {
            heard("printer id query " + n);
            if (n == 68) {
                reply(SERIAL.getBytes(StandardCharsets.US_ASCII));
            }
        } else {
            heard(String.format("byte 0x%02x", c0));
            return 1;
        }
        return 3;
    }

    private void heard(String words) {
        Consumer<String> hook = onCommand;
        if (hook != null) {
            hook.accept(words);
        }
        commands.add(words);
    }

    private void reply(byte[] bytes) {
        synchronized (replies) {
            for (byte b : bytes) {
                replies.add(b);
            }
        }
    }

    /**
     * The paper printed so far, as one picture: a row of dots a row of pixels, dark pixels set.
     */
    public static ByteArrayOutputStream printout() throws IOException {
        int height = 0;
        List<Raster> printed;
        synchronized (paper) {
            printed = new ArrayList<>(paper);
        }
        for (Raster r : printed) {
            height += r.height;
        }
        BufferedImage image = new BufferedImage(576, Math.max(height, 1), BufferedImage.TYPE_BYTE_BINARY);
        Graphics g = image.getGraphics();
        g.setColor(java.awt.Color.WHITE);
        g.fillRect(0, 0, 576, Math.max(height, 1));
        int y0 = 0;
        for (Raster r : printed) {
            for (int i = 0; i < r.dots.length; i++) {
                if (r.dots[i] && i % r.width < 576) {
                    image.setRGB(i % r.width, y0 + i / r.width, 0xFF000000);
                }
            }
            y0 += r.height;
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png;
    }
}
