/*
 * Tests the serial path against a real pseudo-terminal pair: socat links one end as dev/ttyMT1
 * under the directory named by serialport.root, and the test holds the other end to read what was
 * sent and to write the printer's replies. One test follows an SPI cut through the write gate,
 * which lets only status queries out until a reply opens it. The other drives a SerialControl
 * directly: replies complete or give up queued PrintTask2 results and open or close the gate.
 * tearDown closes the port and resets SerialPortManager so the next test opens a fresh one.
 */
package com.galvedex.print.serial;

import com.galvedex.print.queue.PrintQueues;
import com.galvedex.print.status.PrinterStatusListener;
import com.galvedex.print.status.PrinterStatusThread;
import com.galvedex.print.task.PrintTask2;
import com.galvedex.printerlib.IminPrintUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.galvedex.print.PrinterHarness.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The serial port is a pseudo-terminal pair made by socat; the test holds the printer's end.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SerialTest {
    private File root;
    private Process socat;
    private FileInputStream fromHost;
    private FileOutputStream toHost;
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() throws Exception {
        root = Files.createTempDirectory("serial").toFile();
        new File(root, "dev").mkdir();
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + root + "/dev/ttyMT1",
                "pty,raw,echo=0,link=" + root + "/printer").start();
        // socat makes the links after it starts, so setUp waits up to five seconds for both.
        assertTrue(await(() -> new File(root, "printer").exists() && new File(root, "dev/ttyMT1").exists(), 5000));
        System.setProperty("serialport.root", root.getPath());
        fromHost = new FileInputStream(new File(root, "printer"));
        toHost = new FileOutputStream(new File(root, "printer"));
        // Clears result tasks left queued by another test, which would otherwise be completed by
        // these replies first.
        PrintQueues.resultQueue.clear();
    }

    @After
    public void tearDown() throws Exception {
        SerialControl.getInstance().closePort();
        SerialPortManager.init();
        socat.destroy();
        System.clearProperty("serialport.root");
        // Files go before the directories that hold them, since a directory is deleted only when
        // empty.
        for (File f : new File[]{new File(root, "dev/ttyMT1"), new File(root, "dev"), new File(root, "printer"), root}) {
            f.delete();
        }
    }

    /**
     * Collects every byte the port sends during the whole window, polling every 20 ms, so it
     * always takes ms to return.
     */
    private byte[] readFor(long ms) throws Exception {
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            while (fromHost.available() > 0) {
                got.write(fromHost.read());
            }
            Thread.sleep(20);
        }
        return got.toByteArray();
    }

    private void answer(int... bytes) throws Exception {
        for (int b : bytes) {
            toHost.write(b);
        }
        // The pause gives the port's reader time to handle the reply before the test checks its
        // effects.
        Thread.sleep(150);
    }

    @Test
    public void spiPrintsOnlyOnceThePrinterAnswersReady() throws Exception {
        IminPrintUtils utils = IminPrintUtils.getInstance(RuntimeEnvironment.getApplication());
        // Closes the gate before initPrinter, so the first cut has to wait for a reply.
        SerialHelper.ready = false;
        utils.initPrinter(IminPrintUtils.PrintConnectType.SPI);
        assertTrue(SerialControl.getInstance().isOpen());
        utils.partialCut();
        byte[] before = readFor(1500);
        // only status queries go out before the printer has answered
        assertTrue(before.length >= 3);
        // Each query is the three bytes 16, 4, 1, so the length is a multiple of three and the
        // cut's bytes are absent.
        assertEquals(0, before.length % 3);
        assertEquals("[16, 4, 1]", Arrays.toString(Arrays.copyOf(before, 3)));
        PrinterStatusListener listener = status -> heard.add("status " + status);
        PrinterStatusThread.addCallback(listener);
        // The listener is registered only around this reply; the 0x12 is heard as status 0 and
        // opens the gate.
        answer(0x12);
        PrinterStatusThread.removeCallback(listener);
        assertEquals(Collections.singletonList("status 0"), heard);
        utils.partialCut();
        byte[] after = readFor(1500);
        // The cut now goes out; 29, 86, 1 are its bytes.
        assertTrue(Arrays.toString(after), Arrays.toString(after).contains("29, 86, 1"));
        utils.disConnectDevices();
        assertFalse(SerialControl.getInstance().isOpen());
    }

    @Test
    public void repliesCompleteWaitingTasksAndOpenTheWriteGate() throws Exception {
        SerialControl port = new SerialControl();
        assertTrue(SerialPortManager.open(port));
        for (String name : new String[]{"first", "second", "third"}) {
            PrintQueues.resultQueue.add(new PrintTask2(null, (ok, data) -> heard.add(name + " " + ok + " " + Arrays.toString(data))));
        }
        // a result reply completes the oldest task
        answer(0x1d, 0x72, 0x30);
        assertEquals(Collections.singletonList("first true [29, 114, 48]"), heard);
        // four replies without a result give the next one up: done when the last held 0x12
        answer(0x12);
        answer(0x12);
        answer(0x12);
        assertEquals(1, heard.size());
        // After three 0x12 replies the gate is open, so this write arrives at once.
        port.write(new byte[]{0x1b, 0x40});
        assertEquals("[27, 64]", Arrays.toString(readFor(300)));
        answer(0x12);
        assertEquals("second true [29, 114, 48]", heard.get(1));
        // A 0x07 reply closes the gate: the next write is held and nothing arrives.
        answer(0x07);
        port.write(new byte[]{0x1b, 0x40});
        assertEquals(0, readFor(300).length);
        answer(0x07);
        answer(0x07);
        answer(0x07);
        // The fourth reply without a result gives the third task up, as failed because that reply
        // held 0x07, with that byte as its data.
        assertEquals("third false [7]", heard.get(2));
        answer(0x12);
        port.resumeWriter();
        assertEquals("[48]", Arrays.toString(readFor(300)));
        port.pauseWriter();
        // opening again ends the first opening's threads
        Thread reader = port.readThread;
        Thread writer = port.writeThread;
        port.open();
        reader.join(1000);
        writer.join(1000);
        assertFalse(reader.isAlive() || writer.isAlive());
        SerialPortManager.close(port);
    }
}
