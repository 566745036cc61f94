package android.serialport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the serial port library (no served package; its own needs a native library): opens
 * the device file for reading and writing and leaves the line settings as the device has them.
 * The system property serialport.root, where set, is put before the device's path, so that a
 * pseudo-terminal on this machine can stand in for the device.
 */
public class SerialPort {
    private final FileInputStream inputStream;
    private final FileOutputStream outputStream;

    /**
     * Ignores baudrate and flags; the library's native open applies both.
     */
    public SerialPort(File device, int baudrate, int flags) throws IOException {
        File file = new File(System.getProperty("serialport.root", "") + device.getPath());
        inputStream = new FileInputStream(file);
        outputStream = new FileOutputStream(file);
    }

    public InputStream getInputStream() {
        return inputStream;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void close() {
        try {
            inputStream.close();
            outputStream.close();
        } catch (IOException ignored) {
        }
    }
}
