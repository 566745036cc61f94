package com.galvedex.print.thread;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.MineLia.screen.host.PrinterStandIn;
import com.galvedex.print.task.PrintTask;
import com.google.zxing.BarcodeFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import static com.galvedex.print.PrinterHarness.await;
import static com.galvedex.print.PrinterHarness.connect;
import static com.galvedex.print.PrinterHarness.received;
import static com.galvedex.printerlib.IminPrintUtils.callbackList;
import static com.galvedex.printerlib.IminPrintUtils.commitTransPrint;
import static com.galvedex.printerlib.IminPrintUtils.exitTransPrint;
import static com.galvedex.printerlib.IminPrintUtils.printQueueListNor;
import static com.galvedex.printerlib.IminPrintUtils.serialNumber;
import static com.galvedex.printerlib.IminPrintUtils.transIdList;
import static com.galvedex.printerlib.IminPrintUtils.transPrintMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrinterThreadTest {

    @Before
    public void setUp() {
        PrinterStandIn.reset();
    }

    /**
     * Sets a bitmap, text, size, width and code content, so every field a case reads is present;
     * tests then set the extra fields their type needs.
     */
    private static PrintTask task(int type) {
        PrintTask task = new PrintTask(type);
        task.bitmap = square();
        task.content = "Total 12.50";
        task.textSize = 30;
        task.textWidth = 288;
        task.codeContent = "12345";
        return task;
    }

    private static Bitmap square() {
        Bitmap bitmap = Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLACK);
        return bitmap;
    }

    @Test
    public void everyTaskTypeReachesThePrinterAsItsCaseSays() throws Exception {
        connect("robolectric");
        PrintTask raw = task(3);
        raw.bytes = new byte[]{0x1b, 0x4a, 5};
        PrintTask barcode = task(15);
        barcode.codeType = BarcodeFormat.CODE_128;
        barcode.codeWidth = 200;
        barcode.codeHeight = 60;
        PrintTask qr = task(16);
        qr.value = 120;
        PrintTask list = task(22);
        list.bitmapList = Arrays.asList(square(), square());
        PrintTask read = task(82);
        read.bytes = new byte[]{0x1d, 0x49, 68};
        List<String> heard = Collections.synchronizedList(new ArrayList<>());
        read.resultCallback = (ok, code, result) -> heard.add(ok + " " + code + " " + result);
        // received() is expected in this queue order; type 22 gives one image per bitmap in its
        // list, so these 15 tasks give 16 commands.
        for (PrintTask t : Arrays.asList(task(1), raw, barcode, qr, task(18), task(21), list, task(26), task(27),
                task(29), task(31), task(32), task(33), task(254), read)) {
            printQueueListNor.add(t);
        }
        // Only the read task, queued last, fills heard, so the earlier tasks are expected to have
        // printed by then.
        assertTrue(await(() -> !heard.isEmpty(), 10000));
        assertEquals("true 0 " + PrinterStandIn.SERIAL, heard.get(0));
        assertEquals(PrinterStandIn.SERIAL, serialNumber);
        assertEquals(Arrays.asList("full cut", "feed 5 dots", "image 200x60", "image 120x120", "barcode {B12345",
                "image 64x32", "image 64x32", "image 64x32", "bmp image 64x32", "image 64x32", "image 576x41",
                "image 288x41", "image 288x41", "image 64x32", "image 64x32", "printer id query 68"), received());
        // every image task printed the black square or its text in black
        PrinterStandIn.Raster image = PrinterStandIn.paper.get(PrinterStandIn.paper.size() - 1);
        // The read query adds no paper, so the last raster is the final image; its first and last
        // dots are opposite corners.
        assertTrue(image.dots[0] && image.dots[image.dots.length - 1]);
    }

    @Test
    public void textSettingsChangeTheTextThatPrints() throws Exception {
        connect("robolectric");
        PortManager ports = PortManager.getInstance();
        // Baseline taken first, since the test expects createTextBitmap to draw with the size and
        // bold the queued tasks later apply.
        int plain = dark(ports.createTextBitmap("Receipt", 0));
        PrintTask size = task(5);
        size.value = 48;
        PrintTask bold = task(9);
        bold.enabled = true;
        PrintTask text = task(17);
        text.content = "Receipt";
        printQueueListNor.addAll(Arrays.asList(size, bold, text));
        // The size and bold tasks are expected to send nothing, so one command means the text has
        // printed.
        assertTrue(await(() -> received().size() == 1, 5000));
        assertTrue(dark(ports.createTextBitmap("Receipt", 0)) > 2 * plain);
        assertEquals("image 576x" + ports.createTextBitmap("Receipt", 0).getHeight(), received().get(0));
    }

    /**
     * Any pixel not pure white counts, grey text edges included.
     */
    private static int dark(Bitmap bitmap) {
        int n = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                n += bitmap.getPixel(x, y) == Color.WHITE ? 0 : 1;
            }
        }
        return n;
    }

    /**
     * Puts one text task under id "t1" with a callback that queues each result code, then raises
     * both flags.
     */
    private static LinkedBlockingQueue<Integer> transaction() {
        LinkedBlockingQueue<Integer> results = new LinkedBlockingQueue<>();
        PrintTask text = task(17);
        transPrintMap.put("t1", new ArrayList<>(Collections.singletonList(text)));
        transIdList.add("t1");
        callbackList.add(results::add);
        exitTransPrint = true;
        commitTransPrint = true;
        return results;
    }

    @Test
    public void aTransactionPrintsMergedAndReportsSuccess() throws Exception {
        connect("S1");
        LinkedBlockingQueue<Integer> results = transaction();
        assertTrue(await(() -> !results.isEmpty(), 10000));
        // 0 means the transaction succeeded.
        assertEquals(0, (int) results.poll());
        assertTrue(await(() -> !commitTransPrint, 2000));
        // Success should clear the commit flag, the ids, the task map and the callbacks.
        assertTrue(transIdList.isEmpty() && transPrintMap.isEmpty() && callbackList.isEmpty());
        // the task goes out once, in the ticket
        assertEquals(Arrays.asList("ticket start", "image 576x33"), received());
    }

    @Test
    public void aTransactionThatFailsReportsTheErrorAndIsRetried() throws Exception {
        connect("S1");
        // Turns the printer to PAPER_OUT as the ticket starts, then removes itself so the retry is
        // unaffected.
        PrinterStandIn.onCommand = word -> {
            if (word.equals("ticket start")) {
                PrinterStandIn.state = PrinterStandIn.State.PAPER_OUT;
                PrinterStandIn.onCommand = null;
            }
        };
        LinkedBlockingQueue<Integer> results = transaction();
        assertTrue(await(() -> !results.isEmpty(), 10000));
        // Paper out is expected to be reported as 2.
        assertEquals(2, (int) results.poll());
        // The callback stays registered, since the retry reports through it.
        assertFalse(callbackList.isEmpty());
        PrinterStandIn.state = PrinterStandIn.State.READY;
        assertTrue(await(() -> !results.isEmpty(), 10000));
        assertEquals(0, (int) results.poll());
        // One ticket start for the failed attempt and one for the retry.
        assertEquals(2, Collections.frequency(received(), "ticket start"));
    }
}
