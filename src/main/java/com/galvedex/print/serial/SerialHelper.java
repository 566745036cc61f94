/*
 * Wraps one SerialPort: open() opens the device node and starts a ReadThread that polls the input
 * stream and a WriteThread that, once resumed, sends the status command every writeInterval
 * milliseconds. Each response goes first to dataListener, then to the subclass's handleReceived,
 * and then sets the static ready flag that gates every write in writeBytes. The reader also
 * completes pending PrintTask2 callbacks from PrintQueues.resultQueue. Port name and baud rate can
 * only change while the port is closed, so their setters must run before open().
 */
package com.galvedex.print.serial;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.serialport.SerialPort;
import android.util.Log;

import com.galvedex.printerlib.IminPrintUtils;
import com.galvedex.printerlib.print.PrintUtils;
import com.galvedex.printerlib.util.BytesUtil;
import com.galvedex.printerlib.util.LogUtils;
import com.galvedex.print.callback.PrintResultCallback;
import com.galvedex.print.queue.PrintQueues;
import com.galvedex.print.status.PrinterStatusListener2;
import com.galvedex.print.task.PrintTask2;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidParameterException;
import java.util.Arrays;

public abstract class SerialHelper {
    public String portName = "/dev/ttyMT1";
    public int baudRate = 115200;
    public boolean open = false;
    public SerialPort serialPort;
    public PrinterStatusListener2 dataListener;
    public OutputStream outputStream;
    public InputStream inputStream;
    public byte[] statusCommand = {0x30};
    public byte[] statusBytes = {0x10, 0x04, 0x1};
    public ReadThread readThread;
    public WriteThread writeThread;
    /**
     * Milliseconds the WriteThread sleeps after each status write; it is read on every cycle, so a
     * change applies from the next one.
     */
    public int writeInterval = 500;
    /**
     * Static, so shared by every SerialHelper instance; it starts false, and while false
     * writeBytes drops all data, the status command included.
     */
    public static boolean ready;
    public String logTag = "IminPrintUtils_SPI SerialHelper";
    /**
     * Counts responses lacking byte 0x72 while tasks are queued; it is reset only when it reaches
     * 4.
     */
    public int retryCount = 0;
    /**
     * Reported to a task's callback in place of the response bytes when the fourth miss finds
     * 0x12.
     */
    public byte[] temp = {0x1d, 0x72, 0x30};

    /**
     * Integer.parseInt throws NumberFormatException for a non-numeric baud string, before any
     * field is set.
     */
    public SerialHelper(String sPort, String sBaudRate) {
        this(sPort, Integer.parseInt(sBaudRate));
    }

    public SerialHelper(String sPort, int iBaudRate) {
        this.portName = sPort;
        this.baudRate = iBaudRate;
    }

    public SerialHelper(String sPort) {
        this(sPort, 115200);
    }


    /**
     * Defaults match the field initialisers: /dev/ttyMT1 at 115200.
     */
    public SerialHelper() {
        this("/dev/ttyMT1", 115200);
    }

    /**
     * Does nothing before open(), since writeThread is only created there.
     */
    public void resumeWriter() {
        if (writeThread != null) {
            writeThread.resumeWriting();
        }
    }

    public void pauseWriter() {
        if (writeThread != null) {
            writeThread.pauseWriting();
        }
    }

    private void sendStatus() {
        PrintUtils.getInstance().printSPISelfBytePrint(statusBytes);
        Log.d(logTag, "sendStatus: bOutArray = " + Arrays.toString(statusBytes));
    }


    public boolean isOpen() {
        return open;
    }


    /**
     * Old threads are interrupted before new ones are made, so two reader loops never share the
     * same streams. The write thread starts paused.
     */
    public void open() throws SecurityException, IOException, InvalidParameterException {
        LogUtils.d(logTag, "open: sPort= " + portName + ", iBaudRate= " + baudRate);
        // If this constructor throws, open stays false and any existing threads keep running on
        // the old streams.
        serialPort = new SerialPort(new File(portName), baudRate, 0);
        outputStream = serialPort.getOutputStream();
        inputStream = serialPort.getInputStream();
        open = true;

        if (readThread != null) {
            readThread.interrupt();
            readThread = null;
        }
        if (writeThread != null) {
            writeThread.interrupt();
            writeThread = null;
        }

        // Streams are assigned above before the threads start, so the new reader sees a non-null
        // inputStream on its first pass.
        readThread = new ReadThread();
        readThread.start();
        writeThread = new WriteThread();
        writeThread.start();

    }

    /**
     * Threads are interrupted before the port is closed; a thread inside SystemClock.sleep keeps
     * the interrupt flag and stops at its next loop check. Clearing open lets setPortName and
     * setBaudRate work again.
     */
    public void close() {
        if (writeThread != null) {
            writeThread.interrupt();
            writeThread = null;
        }
        if (readThread != null) {
            readThread.interrupt();
            readThread = null;
        }

        if (serialPort != null) {
            serialPort.close();
            serialPort = null;
        }
        this.open = false;
    }


    public void write(byte[] sendTxt) {
        writeBytes(sendTxt);
    }

    /**
     * Encodes with GB18030; if that charset is missing the text is not sent and the exception is
     * only printed.
     */
    public void writeText(String sendTxt) {
        try {
            writeBytes(sendTxt.getBytes("GB18030"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    public void writeHex(String hex) {
        writeBytes(HexUtils.hexToBytes(hex));
    }

    public boolean setBaudRate(String sBaudrate) {
        return setBaudRate(Integer.parseInt(sBaudrate));
    }

    /**
     * Returns false and keeps the old value while the port is open.
     */
    public boolean setBaudRate(int iBaudrate) {
        if (open) {
            return false;
        } else {
            baudRate = iBaudrate;
            return true;
        }
    }

    public boolean setPortName(String sPort) {
        if (open) {
            return false;
        } else {
            portName = sPort;
            return true;
        }
    }


    public void setStatusCommandHex(String statusCommandHex) {
        this.statusCommand = HexUtils.hexToBytes(statusCommandHex);
    }


    public void setStatusCommandText(String statusCommandText) {
        // Uses the platform default charset, unlike writeText.
        this.statusCommand = statusCommandText.getBytes();
    }


    public byte[] getStatusCommand() {
        return statusCommand;
    }

    public String getPortName() {
        return portName;
    }

    public void setStatusCommand(byte[] statusCommand) {
        this.statusCommand = statusCommand;
    }

    public int getWriteInterval() {
        return writeInterval;
    }

    public int getBaudRate() {
        return baudRate;
    }

    public void setWriteInterval(int writeInterval) {
        this.writeInterval = writeInterval;
    }

    /**
     * Data is written only while ready is true and is otherwise dropped without notice; any
     * exception, including the one from a null outputStream before open(), is caught and printed.
     */
    public void writeBytes(byte[] bOutArray) {
        try {
            if (ready) {
                outputStream.write(bOutArray);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public abstract void handleReceived(ReceivedData received);


    public void setDataListener(PrinterStatusListener2 listener) {
        this.dataListener = listener;
    }


    /**
     * Polls inputStream instead of blocking on read until interrupted. Any Throwable ends the loop
     * for good, and a new thread only starts on the next open().
     */
    public class ReadThread extends Thread {

        /**
         * Reused for every read; only the first size bytes of each read are valid.
         */
        public byte[] buffer = new byte[512];
        public PrintTask2 curTask;

        @Override
        public void run() {
            super.run();
            while (!isInterrupted()) {
                try {
                    if (inputStream != null) {
                        // Checking available() keeps the loop from blocking in read(), so it
                        // reaches the interrupt check at the top of each pass.
                        if (inputStream.available() > 0) {
                            int size = inputStream.read(buffer); // Read Response Data
                            LogUtils.d(logTag, "SPI 8888 sendStatus run:  mInputStream==null ===>" + inputStream.available() + "  ,串口返回    " + Arrays.toString(Arrays.copyOf(buffer, size)) + "  ，获取事务打印结果队列==》" + PrintQueues.resultQueue.size());
                            if (size > 0) {
                                ReceivedData received = new ReceivedData(portName, buffer, size);
                                if (dataListener != null) {
                                    // The listener runs before the subclass hook, both on this
                                    // reader thread.
                                    dataListener.onDataReceived(received);
                                }
                                handleReceived(received);
                                // writing is enabled only while the response contains 0x12
                                ready = HexUtils.bytesToHex(received.data).contains("12");
                            }
                            // Tasks are resolved oldest first, at most one per response, while the
                            // queue holds any. A response containing byte 0x72 resolves the head
                            // task with success = size > 0 and a copy of the bytes.
                            if (PrintQueues.resultQueue != null && PrintQueues.resultQueue.size() > 0) {
                                int index = BytesUtil.bytesContains(Arrays.copyOf(buffer, size), (byte) 0x72);
                                if (index != -1) {
                                    curTask = PrintQueues.resultQueue.poll();
                                    if (curTask != null && curTask.getCallback() != null) {
                                        PrintResultCallback callback = curTask.getCallback();
                                        callback.printResult(!(size <= 0), Arrays.copyOf(buffer, size));
                                    }
                                } else {
                                    // Otherwise every fourth such response forces out the head
                                    // task: success if 0x12 appears, reporting temp, else failure
                                    // with the raw bytes. retryCount is not cleared on a 0x72 hit,
                                    // so three misses, a hit, then one more miss resolves a task
                                    // on that miss.
                                    retryCount++;
                                    if (retryCount == 4) {
                                        retryCount = 0;
                                        curTask = PrintQueues.resultQueue.poll();
                                        if (curTask != null && curTask.getCallback() != null) {
                                            int in = BytesUtil.bytesContains(Arrays.copyOf(buffer, size), (byte) 0x12);
                                            PrintResultCallback callback = curTask.getCallback();
                                            callback.printResult(!(in == -1), in != -1 ? temp : Arrays.copyOf(buffer, size));
                                        }
                                    }
                                }
                            }

                        }
                    } else {
                        SystemClock.sleep(300);
                    }
                    // Polls every 10 ms while transPrintMap has entries and every 50 ms otherwise;
                    // with no stream the pass also waits 300 ms first.
                    if (IminPrintUtils.transPrintMap.size() > 0) {
                        SystemClock.sleep(10);
                    } else {
                        SystemClock.sleep(50);
                    }

                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    return;
                }
            }
        }
    }

    /**
     * Message codes for handler: writeMessage triggers a read through readAvailable and
     * readMessage a re-poll.
     */
    public final int writeMessage = 100;
    public final int readMessage = 200;
    public final int spareMessage = 300;

    /**
     * Runs on the main looper. readMessage re-posts itself every 30 ms while inputStream is
     * non-null, discarding the result of available().
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case writeMessage:
                    SerialHelper.this.readAvailable();
                    break;
                case readMessage:
                    try {
                        if (inputStream == null) return;
                        inputStream.available();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    handler.removeMessages(readMessage);
                    handler.sendEmptyMessageDelayed(readMessage, 30);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Reads up to 512 bytes; when any arrive, pending writeMessage and readMessage posts are
     * cancelled and a readMessage is scheduled 20 ms later, which restarts the 30 ms cycle.
     */
    private void readAvailable() {
        try {
            byte[] buffer = new byte[512];
            int iNum = inputStream.read(buffer);
            if (iNum > 0) {
                String str = new String(buffer);
                if (str.length() > 0) {
                    handler.removeMessages(writeMessage);
                    handler.removeMessages(readMessage);
                    handler.sendEmptyMessageDelayed(readMessage, 20);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads lines until end of stream and joins them without separators, so "a\nb" gives "ab"; on
     * an exception it returns what was read so far. Closing the reader also closes the given
     * stream.
     */
    public String readStream(InputStream mInputStream, String charset) {
        String result = "";
        StringBuilder sb = new StringBuilder("");
        try {
            BufferedReader bis = new BufferedReader(new InputStreamReader(mInputStream, charset));
            while ((result = bis.readLine()) != null) {
                sb.append(result);
            }
            bis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    public class WriteThread extends Thread {

        /**
         * Starts true, so a new thread sends nothing until resumeWriting() is called.
         */
        public boolean paused = true;

        /**
         * Synchronized because notify() needs this thread object's monitor; it wakes the wait in
         * run().
         */
        public synchronized void resumeWriting() {
            this.paused = false;
            notify();
        }

        /**
         * Not synchronized and sends no notify; a running loop sees it at the next pass, after the
         * current write and sleep.
         */
        public void pauseWriting() {
            this.paused = true;
        }

        @Override
        public void run() {
            super.run();
            while (!isInterrupted()) {
                synchronized (this) {
                    // The loop re-checks paused after each wake-up, so a spurious wake-up keeps the
                    // thread waiting; an interrupt while paused ends it.
                    while (paused) {
                        try {
                            wait();
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            return;
                        }
                    }
                }
                // Each cycle writes the status command, subject to the ready gate, then sleeps
                // writeInterval; an interrupt during that sleep ends the loop at the next check.
                writeBytes(getStatusCommand());
                SystemClock.sleep(getWriteInterval());
            }
        }
    }

}
