/*
 * Checks where printer status comes from and where replies go. Depending on the model and model
 * id, the status comes from the printer's answers or from a status file, and model Falcon reports
 * -1. USB replies complete the oldest waiting print or status task and also reach the status
 * callback, and serial replies set PrintUtils.printStatus. Status file contents map to printer
 * codes. Each test starts from a reset PrinterStandIn, and through connect from empty pending
 * queues and a fresh PortManager. The static UsbReadThread callback is cleared after each test so
 * it cannot run in the next, and heard is synchronized because callbacks append to it from the
 * library's threads.
 */
package com.galvedex.print.status;

import android.os.SystemClock;

import com.MineLia.screen.host.PrinterStandIn;
import com.galvedex.print.serial.ReceivedData;
import com.galvedex.print.serial.SerialControl;
import com.galvedex.print.task.PrintTask2;
import com.galvedex.print.thread.PortManager;
import com.galvedex.print.usb.DeviceConfig;
import com.galvedex.printerlib.IminPrintUtils;
import com.galvedex.printerlib.print.PrintUtils;
import com.galvedex.printerlib.util.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.galvedex.print.PrinterHarness.await;
import static com.galvedex.print.PrinterHarness.connect;
import static com.galvedex.printerlib.IminPrintUtils.PrintConnectType.USB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StatusTest {
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() {
        PrinterStandIn.reset();
    }

    @After
    public void tearDown() {
        UsbReadThread.setStatusCallback(null);
    }

    private PrintTask2 waiting(String name) {
        // Records name, success flag and reply bytes in one string, so a test can compare the
        // order of completions in heard.
        return new PrintTask2(null, (ok, data) -> heard.add(name + " " + ok + " " + Arrays.toString(data)));
    }

    /**
     * The status once a change has come through: the first report may be from before it, and a
     * report still being handed to other listeners when a call returns could reach the next call.
     */
    private static int settledStatus(IminPrintUtils utils) throws InterruptedException {
        utils.getPrinterStatus(USB);
        Thread.sleep(100);
        int status = utils.getPrinterStatus(USB);
        Thread.sleep(100);
        return status;
    }

    @Test
    public void eachModelGroupReadsTheStatusFromItsOwnSource() throws Exception {
        // D4 with model id P0 takes its status from the printer's answers; NO_POWER comes back as
        // 1.
        IminPrintUtils utils = connect("D4");
        ShadowSystemProperties.override(Utils.MODEL_ID_PROPERTY, "P0");
        PrinterStandIn.state = PrinterStandIn.State.NO_POWER;
        assertEquals(1, settledStatus(utils));
        // a query left unanswered past a read is not reported as the last reply's status
        PrinterStandIn.onCommand = word -> {
            // Runs only once: clears itself, makes the printer ready and stalls the answer 200 ms.
            PrinterStandIn.onCommand = null;
            PrinterStandIn.state = PrinterStandIn.State.READY;
            SystemClock.sleep(200);
        };
        assertEquals(0, utils.getPrinterStatus(USB));

        ShadowBuild.setModel("Falcon");
        // With model Falcon the same connection reports -1.
        assertEquals(-1, settledStatus(utils));

        ShadowBuild.setModel("D4");
        ShadowSystemProperties.override(Utils.MODEL_ID_PROPERTY, "P4");
        // Model id P4 takes the status from the file at PRINTER_STATUS_PATH instead: a file
        // holding 3 reports 3, until disconnecting makes it -1.
        File status = new File(PrinterStatusManager.PRINTER_STATUS_PATH);
        status.getParentFile().mkdirs();
        try {
            Files.write(status.toPath(), "3".getBytes());
            assertEquals(3, settledStatus(utils));
            utils.disConnectDevices();
            assertEquals(-1, settledStatus(utils));
        } finally {
            status.delete();
            status.getParentFile().delete();
            ShadowSystemProperties.override(Utils.MODEL_ID_PROPERTY, "");
        }
    }

    @Test
    public void callbacksHearEveryStatusUntilRemoved() throws Exception {
        connect("robolectric");
        List<Integer> statuses = Collections.synchronizedList(new ArrayList<>());
        PrinterStatusListener listener = statuses::add;
        // Added twice, yet the single removal below silences it.
        PrinterStatusThread.addCallback(listener);
        PrinterStatusThread.addCallback(listener);
        assertTrue(await(() -> statuses.size() >= 2, 2000));
        PrinterStatusThread.removeCallback(listener);
        // A report already being delivered when removeCallback returns may still land, so the
        // count is taken after 50 ms and must then hold for 900 ms.
        Thread.sleep(50);
        int heardSoFar = statuses.size();
        Thread.sleep(900);
        assertEquals(heardSoFar, statuses.size());
    }

    @Test
    public void usbRepliesAreRoutedToWhatWaitsForThem() throws Exception {
        connect("robolectric");
        // a listener that throws leaves the reading going
        UsbReadThread.setStatusCallback((ok, data, value) -> {
            heard.add("threw");
            throw new IllegalStateException();
        });
        DeviceConfig.getUsbPort().writeBytes(PortManager.getInstance().getStatusCommand());
        assertTrue(await(() -> heard.contains("threw"), 1000));
        heard.clear();
        UsbReadThread.setStatusCallback((ok, data, value) -> heard.add("callback " + ok));
        // Two print tasks wait; each RESULT_COMMAND reply completes the older one, and the status
        // callback hears the reply after the task does.
        PortManager.pendingPrints.add(waiting("print 1"));
        PortManager.pendingPrints.add(waiting("print 2"));
        PrinterStandIn.state = PrinterStandIn.State.OVERHEATED;
        DeviceConfig.getUsbPort().writeBytes(PortManager.RESULT_COMMAND);
        assertTrue(await(() -> heard.size() == 2, 1000));
        // OVERHEATED answers the result command with 29, 114, 52, and READY below with 29, 114,
        // 48.
        assertEquals(Arrays.asList("print 1 true [29, 114, 52]", "callback true"), heard);
        heard.clear();
        PrinterStandIn.state = PrinterStandIn.State.READY;
        DeviceConfig.getUsbPort().writeBytes(PortManager.RESULT_COMMAND);
        assertTrue(await(() -> heard.size() == 2, 1000));
        assertEquals(Arrays.asList("print 2 true [29, 114, 48]", "callback true"), heard);
        heard.clear();

        PrinterStandIn.state = PrinterStandIn.State.COVER_OPEN;
        // A status command sent through sendCommandForResult gets its reply, 3 for COVER_OPEN, in
        // the given callback, and the status callback hears it too.
        PortManager.getInstance().sendCommandForResult(new byte[4], PortManager.getInstance().getStatusCommand(), true,
                (ok, data) -> heard.add("status " + ok + " " + Arrays.toString(data)));
        assertTrue(await(() -> heard.size() == 2, 1000));
        assertEquals(Arrays.asList("status true [3]", "callback true"), heard);
        heard.clear();

        // an empty read fails the query that waits, with the last reply's first byte
        PortManager.pendingStatus.add(waiting("query"));
        assertTrue(await(() -> heard.contains("query false [3]"), 1000));
        // sixteen empty reads in a row tell the status callback of a failure
        assertTrue(await(() -> heard.contains("callback false"), 2000));
        heard.clear();

        // a result lost among sixteen other replies is given up on, with the last reply
        PortManager.pendingPrints.add(waiting("print 3"));
        // Each round sends one status command and waits for the callback to hear its reply;
        // removing that entry leaves heard showing only whether print 3 has been given up.
        for (int i = 0; i < 16; i++) {
            DeviceConfig.getUsbPort().writeBytes(PortManager.getInstance().getStatusCommand());
            assertTrue(await(() -> heard.contains("callback true"), 1000));
            heard.remove("callback true");
            // Print 3 stays waiting through fifteen replies and is completed on the sixteenth,
            // with success true and that reply's byte 3.
            assertEquals(i < 15 ? Collections.emptyList() : Collections.singletonList("print 3 true [3]"), heard);
        }
    }

    @Test
    public void serialRepliesDecodeToStatusCodes() {
        connect("robolectric");
        // Each row is a reply followed by the code it must set: 0x72 0x31 sets 3, the two-byte
        // 0x05 0x07 sets 7, and 0xff sets -1.
        int[][] cases = {{0x1d, 0x72, 0x30, 0}, {0x72, 0x34, 5}, {0x72, 0x31, 3}, {0x12, 0}, {0x00, 0}, {0x01, 1},
                {0x03, 3}, {0x07, 7}, {0x08, 8}, {0x16, 99}, {0x32, 99}, {0x1a, 5}, {0x04, 4}, {0x05, 0x07, 7}, {0xff, -1}};
        for (int[] c : cases) {
            byte[] reply = new byte[c.length - 1];
            for (int i = 0; i < reply.length; i++) {
                reply[i] = (byte) c[i];
            }
            SerialControl.getInstance().dataListener.onDataReceived(new ReceivedData("/dev/ttyMT1", reply, reply.length));
            assertEquals(Arrays.toString(reply), c[c.length - 1], PrintUtils.printStatus);
        }
        // after another reply, the 51st idle reply in a row re-opens the port
        SerialControl.getInstance().dataListener.onDataReceived(new ReceivedData("/dev/ttyMT1", new byte[]{0x12}, 1));
        Object connection = DeviceConfig.getUsbPort().connection;
        // The check runs before each delivery, so after 50 replies the connection is still the
        // same and only the 51st replaces it.
        for (int i = 0; i < 51; i++) {
            assertSame(connection, DeviceConfig.getUsbPort().connection);
            SerialControl.getInstance().dataListener.onDataReceived(new ReceivedData("/dev/ttyMT1", new byte[]{(byte) 0xff}, 1));
        }
        assertNotSame(connection, DeviceConfig.getUsbPort().connection);
    }

    @Test
    public void statusFilesMapToPrinterCodes() throws Exception {
        // Each pair is status text and its expected code: 101 and the two-character 10 give 99,
        // and empty text gives -1.
        String[][] codes = {{"000", "0"}, {"001", "7"}, {"010", "5"}, {"011", "3"}, {"100", "4"}, {"110", "6"},
                {"101", "99"}, {"10", "99"}, {"", "-1"}};
        for (String[] c : codes) {
            assertEquals(c[0], Integer.parseInt(c[1]), PrinterStatusManager.toPrinterCode(c[0]));
        }
        // With no status files present, both readers return empty text.
        assertEquals("", PrinterStatusManager.readExtconStatus());
        assertEquals("", PrinterStatusManager.readPrinterStatus());
        File status = new File(PrinterStatusManager.PRINTER_STATUS_PATH);
        status.getParentFile().mkdirs();
        try {
            // A digit in the file is read as three bits, 5 as 101 and 6 as 110, while 7 gives
            // empty text.
            String[][] digits = {{"0", "000"}, {"5", "101"}, {"6", "110"}, {"7", ""}};
            for (String[] d : digits) {
                Files.write(status.toPath(), d[0].getBytes());
                assertEquals(d[1], PrinterStatusManager.readPrinterStatus());
            }
        } finally {
            status.delete();
            status.getParentFile().delete();
        }
    }
}
