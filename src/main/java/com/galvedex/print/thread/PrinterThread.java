/*
 * Runs a background print loop that every 20 ms either prints the plain task queue or, while
 * transaction mode is committed, prints buffered transactions. Plain tasks leave the head of the
 * shared queue one at a time through convertTask, which writes their printer bytes or applies a
 * setting. For a transaction, all tasks of the first id are converted with writes held, merged,
 * written after a status check, and then either finished or retried 2 s later. The queues,
 * transaction map, id list, callback list and mode flags are shared statics; isPrinting keeps a
 * second transaction pass from starting.
 */
package com.galvedex.print.thread;

import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.galvedex.print.task.PrintTask;
import com.galvedex.print.image.BitmapDitherUtils;
import com.galvedex.print.callback.PrintResultCallback;
import com.galvedex.print.status.MainThreadHelper;
import com.galvedex.print.status.PrinterStatusListener;
import com.galvedex.print.status.PrinterStatusThread;
import com.galvedex.printerlib.util.BmpUtils;
import com.galvedex.printerlib.util.BytesUtil;
import com.galvedex.printerlib.util.LogUtils;
import com.galvedex.printerlib.util.Utils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import static com.galvedex.printerlib.IminPrintUtils.PrintConnectType.BLUETOOTH;
import static com.galvedex.printerlib.IminPrintUtils.callbackList;
import static com.galvedex.printerlib.IminPrintUtils.commitTransPrint;
import static com.galvedex.printerlib.IminPrintUtils.exitTransPrint;
import static com.galvedex.printerlib.IminPrintUtils.exitTransPrintGetByte;
import static com.galvedex.printerlib.IminPrintUtils.printQueueListNor;
import static com.galvedex.printerlib.IminPrintUtils.serialNumber;
import static com.galvedex.printerlib.IminPrintUtils.startPrintTicket;
import static com.galvedex.printerlib.IminPrintUtils.transIdList;
import static com.galvedex.printerlib.IminPrintUtils.transPrintMap;

/**
 * Meant for a dedicated thread: run does not return while polling, and once polling stops it
 * blocks in Looper.loop.
 */
public class PrinterThread implements Runnable {
    public static final String TAG = "IminPrintUtils_PrinterThread";
    /**
     * Static and volatile so other threads see it. printTrans sets it true when it starts the head
     * transaction. It goes false when the id list is empty or finishTrans empties the map.
     * printTransBuffer starts nothing while it is true.
     */
    public static volatile boolean isPrinting;
    /**
     * Loop condition for run; once cleared, the current pass finishes and the thread moves on to
     * Looper.loop.
     */
    public boolean running = true;
    /**
     * Set before a plain task is handed to convertTask and reset at its end, so printNormalQueue
     * picks no other task meanwhile; finishTrans also clears it when the last transaction is done.
     */
    public boolean printingNormal = false;
    /**
     * Output of the latest convertTask call, reset to empty at its start; settings-only and query
     * task types leave it empty, and printTrans also clears it before each converted task.
     */
    public byte[] pendingBytes = new byte[0];
    /**
     * Merged bytes of the transaction being printed; rebuilt from empty on each printTrans attempt
     * and read later inside the write callbacks.
     */
    public static volatile byte[] transPrintBytes;
    /**
     * Most recent bitmap rendered or compressed by convertTask; each rendering case overwrites it.
     */
    public Bitmap lastBitmap;

    public PrinterThread() {
        this.running = true;
    }

    /**
     * Polling body of the thread; each pass reads commitTransPrint afresh, so a mode switch takes
     * effect on the next pass.
     */
    public void run() {
        // Gives this thread a Looper before anything else, so code run from here that builds a
        // Handler for the current thread finds one.
        Looper.prepare();
        try {
            while (running) {
                if (commitTransPrint) {
                    printTransBuffer();
                } else {
                    printNormalQueue();
                }
                // Pause between passes so the loop does not spin; a busy plain queue advances by
                // at most one task per pass.
                SystemClock.sleep(20);
            }
        } catch (Exception e) {
            // The try wraps the whole loop, so an exception that reaches here ends polling for
            // good rather than skipping one pass.
            e.printStackTrace();
        }
        // Reached only after the loop stops; it then blocks the thread, processing messages queued
        // to this Looper.
        Looper.loop();
    }

    /**
     * Starts the head transaction only when none is printing and transaction mode is still
     * committed; otherwise the pass does nothing. Entries whose id is no longer listed are dropped
     * first. With nothing to print it waits 100 ms and, if exit was requested and the map is
     * empty, leaves transaction mode.
     */
    public void printTransBuffer() {
        LogUtils.d(TAG, "printTrans() == 事务开始打印==> " + transIdList.size() + "  isPrinting ==  " + isPrinting + "      " + commitTransPrint + "     " + transPrintMap.size() + "    " + callbackList.size());
        try {
            if (!isPrinting && commitTransPrint) {
                if (transPrintMap != null && transPrintMap.size() > 0 && transIdList != null && transIdList.size() > 0) {
                    // Removal goes through the iterator so the key set can shrink while it is
                    // walked; for example, keys a and b with only b in the id list leave just b.
                    Iterator<String> iterator = transPrintMap.keySet().iterator();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        if (!transIdList.contains(key)) {
                            iterator.remove();
                        }
                    }
                    // printTrans sets isPrinting before it registers its status listener, so later
                    // passes skip until finishTrans or an empty id list resets it.
                    printTrans();
                } else {
                    SystemClock.sleep(100);
                    // Both flags are cleared together only once exit was asked for and every
                    // buffered transaction is gone; otherwise a committed mode with nothing to
                    // print keeps landing here, waiting 100 ms per pass.
                    if (exitTransPrint && transPrintMap.size() == 0) {
                        exitTransPrintGetByte = false;
                        commitTransPrint = false;
                    }
                }
            }
        } catch (Exception e) {
            LogUtils.d("IminPrintUtils_Buffer", " printTransBuffer ==>    " + e.getMessage());
        }
    }

    /**
     * Handles plain mode: one queued task per call, or an idle wait when the queue is empty. It
     * does nothing if transaction mode was committed in the meantime or a plain task is still
     * being converted.
     */
    private void printNormalQueue() {
        try {
            if (!commitTransPrint) {
                if (!printingNormal) {
                    //正常队列
                    if (printQueueListNor != null && printQueueListNor.size() > 0) {
                        // Peek rather than poll: the task stays queued while it is converted and
                        // written, and convertTask removes it afterwards.
                        PrintTask task = printQueueListNor.peek();
                        if (task != null) {
                            printingNormal = true;
                            convertTask(task);
                        }
                    } else {
                        //监测打印状态
                        if (PortManager.connectType != BLUETOOTH.getValue()) {
                            // The idle wait depends on the link: a non-Bluetooth pass waits 800 +
                            // 50 ms plus the loop's 20 ms, about 870 ms, against about 170 ms over
                            // Bluetooth.
                            SystemClock.sleep(800);
                            // The listener removes itself on its first status report, so each one
                            // handles at most one report.
                            PrinterStatusThread.addCallback(new PrinterStatusListener() {
                                public void printerStatus(int i) {
                                    PrinterStatusThread.removeCallback(this);
                                }
                            });
                        } else {
                            SystemClock.sleep(100);
                        }
                        SystemClock.sleep(50);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * convertTask turns one task into printer bytes and writes them at once (not while
     * PortManager.holdWrites is set). It returns those bytes so transaction mode can merge them.
     * Types that only change settings return an empty array. Any exception is swallowed, but the
     * task is still removed and printingNormal is reset.
     */
    private byte[] convertTask(PrintTask task) {
        try {
            // Reset first so setting changes, queries and unknown type values return an empty
            // array, which printTrans then leaves out of the merged bytes.
            pendingBytes = new byte[0];
            switch (task.getType()) {
                case 1:
                    // Type 1 sends only the full-cut command bytes supplied by the port manager.
                    pendingBytes = PortManager.getInstance().getFullCutBytes();
                    PortManager.getInstance().writeBytes(pendingBytes);
                    break;
                case 3:
                    // Type 3 passes the caller's raw bytes through unchanged.
                    pendingBytes = task.getBytes();
                    PortManager.getInstance().writeBytes(pendingBytes);
                    break;
                case 4:
                    // Types 4 to 14 only change port settings; they write nothing here and add no
                    // bytes to a transaction.
                    PortManager.getInstance().setAlignment(task.getAlignment());
                    break;
                case 5:
                    PortManager.getInstance().setTextSize(task.getValue());
                    break;
                case 6:
                    PortManager.getInstance().setTextStyle(task.getTextStyle());
                    break;
                case 7:
                    PortManager.getInstance().setTextLineSpacing(task.getValue());
                    break;
                case 8:
                    PortManager.getInstance().setTextTypeface(task.getTypeface());
                    break;
                case 9:
                    PortManager.getInstance().setBoldEnabled(task.isEnabled());
                    break;
                case 10:
                    PortManager.getInstance().setUnderlineEnabled(task.isEnabled());
                    break;
                case 11:
                    PortManager.getInstance().setFontFamily(task.getTypeface());
                    break;
                case 12:
                    PortManager.getInstance().setLeftMargin(task.getValue());
                    break;
                case 13:
                    PortManager.getInstance().setLineHeight(task.getValue());
                    break;
                case 14:
                    PortManager.getInstance().setLetterSpacing(task.getValue());
                    break;
                case 15:
                    // Rendered cases draw a bitmap through the port manager, keep it in
                    // lastBitmap, and turn it into raster bytes sized by getPixelBytes.
                    lastBitmap = PortManager.getInstance().createBarcodeBitmap(task.getCodeContent(), task.getCodeWidth(), task.getCodeHeight(), task.getCodeType());
                    pendingBytes = getPixelBytes(lastBitmap);
                    PortManager.getInstance().writeBytes(pendingBytes);
                    break;
                case 16:
                    lastBitmap = PortManager.getInstance().createQrCodeBitmap(task.getContent(), task.getValue());
                    pendingBytes = getPixelBytes(lastBitmap);
                    PortManager.getInstance().writeBytes(pendingBytes);
                    break;
                case 17:
                    lastBitmap = PortManager.getInstance().createTextBitmap(task.getContent(), task.getValue());
                    pendingBytes = getPixelBytes(lastBitmap);
                    PortManager.getInstance().writeBytes(pendingBytes);
                    break;
                case 18:
                    // Type 18 takes barcode bytes straight from the port manager rather than
                    // rendering a bitmap as type 15 does.
                    pendingBytes = PortManager.getInstance().getBarcodeBytes(task.getCodeContent());
                    PortManager.getInstance().writeBytes(pendingBytes);
                    break;
                case 21:
                case 23:
                    // Types 21 and 23 pass the image through BmpUtils.compressImage with 200
                    // before rasterising.
                    lastBitmap = BmpUtils.compressImage(task.getBitmap(), 200);
                    pendingBytes = getPixelBytes(lastBitmap);
                    PortManager.getInstance().writeBytes(pendingBytes);
                    break;
                case 22:
                case 24:
                    // Each bitmap is compressed and rasterised on its own, and the pieces are
                    // appended in list order into one write; an empty list still writes an empty
                    // array.
                    for (int i = 0; i < task.getBitmapList().size(); i++) {
                        Bitmap compressImage = BmpUtils.compressImage(task.getBitmapList().get(i), 200);
                        byte[] s = getPixelBytes(compressImage);
                        pendingBytes = BytesUtil.byteMerger(pendingBytes, s);
                    }
                    PortManager.getInstance().writeBytes(pendingBytes);
                    break;
                case 26:
                    // Type 26 sends BMP-encoded bytes and, unlike the raster cases, is not scaled
                    // to the paper width.
                    pendingBytes = getBmpBytes(task.getBitmap());
                    PortManager.getInstance().writeBytes(pendingBytes);
                    break;
                case 27:
                case 28:
                    // Types 27 and 28 rasterise the given bitmap without compression.
                    pendingBytes = getPixelBytes(task.getBitmap());
                    PortManager.getInstance().writeBytes(pendingBytes);
                    break;
                case 29:
                    lastBitmap = PortManager.getInstance().createStyledTextBitmap(task.getContent(), task.getTextSize(), task.getFontStyle());
                    pendingBytes = getPixelBytes(lastBitmap);
                    PortManager.getInstance().writeBytes(pendingBytes);
                    break;
                case 30:
                    lastBitmap = PortManager.getInstance().createAlignedTextBitmap(task.getContent(), task.getTextSize(), task.getFontStyle(), task.getAlignment());
                    pendingBytes = getPixelBytes(lastBitmap);
                    PortManager.getInstance().writeBytes(pendingBytes);
                    break;
                case 31:
                    lastBitmap = PortManager.getInstance().createFormattedTextBitmap(task.getContent(), task.getTextSize(), task.getFontStyle(), task.getAlignment(), task.getTextWidth());
                    pendingBytes = getPixelBytes(lastBitmap);
                    PortManager.getInstance().writeBytes(pendingBytes);
                    break;
                case 32:
                    lastBitmap = PortManager.getInstance().createColumnTextBitmap(task.getContent(), task.getTextSize(), task.getFontStyle(), task.getTextWidth());
                    pendingBytes = getPixelBytes(lastBitmap);
                    PortManager.getInstance().writeBytes(pendingBytes);
                    break;
                case 33:
                    pendingBytes = getPixelBytes(task.getBitmap());
                    // Type 33 uses writeBitmapBytes instead of writeBytes for the same raster
                    // data.
                    PortManager.getInstance().writeBitmapBytes(pendingBytes);
                    break;
                case 80:
                case 81:
                    // Types 80 and 81 are queries: a 4-byte response buffer and the task's command
                    // go to sendCommandForResult, and pendingBytes stays empty, so a transaction
                    // merges nothing for them.
                    byte[] sendData = new byte[4];
                    PortManager.getInstance().sendCommandForResult(sendData, task.getBytes(), true, new PrintResultCallback() {
                        @Override
                        public void printResult(boolean isSuccess, byte[] data) {
                            String result = "";
                            if (data != null && data.length > 0) {
                                // A missing or empty reply leaves the result as an empty string;
                                // otherwise it is parsed according to the task's read type.
                                result = BytesUtil.readBufferBytesAnalysis(task.getReadType(), data);
                            }
                            String finalResult = result;
                            MainThreadHelper.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The caller's callback always runs on the main thread, with
                                    // code 0 on success and -1 otherwise.
                                    task.getResultCallback().printResult(isSuccess, isSuccess ? 0 : -1, finalResult);
                                }
                            });
                        }
                    });
                    break;
                case 82:
                    // Type 82 uses a 19-byte response buffer and passes false instead of true as
                    // the third argument; its parsed reply is also kept.
                    sendData = new byte[19];
                    PortManager.getInstance().sendCommandForResult(sendData, task.getBytes(), false, new PrintResultCallback() {
                        @Override
                        public void printResult(boolean isSuccess, byte[] data) {
                            String result = "";
                            if (data != null && data.length > 0) {
                                result = BytesUtil.readBufferBytesAnalysis(task.getReadType(), data);
                            }
                            String finalResult1 = result;
                            MainThreadHelper.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The parsed reply is stored in the shared serialNumber on the
                                    // main thread before the caller is called, so a caller reading
                                    // it inside the callback already sees the new value.
                                    serialNumber = finalResult1;
                                    task.getResultCallback().printResult(isSuccess, isSuccess ? 0 : -1, finalResult1);
                                }
                            });
                        }
                    });
                    break;
                case 254:
                    lastBitmap = BmpUtils.compressImage(task.getBitmap(), 200);
                    BmpUtils.getBlackWhiteBitmap(lastBitmap);
                    pendingBytes = getPixelBytes(lastBitmap);
                    PortManager.getInstance().writeBytes(pendingBytes);
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This runs even after an exception, so a failing task is dropped instead of blocking the
        // queue head; removal is by object, and a transaction task that was never queued leaves
        // the queue unchanged.
        printQueueListNor.remove(task);
        printingNormal = false;
        return pendingBytes;
    }

    /**
     * Produces raster bytes for a bitmap that fits the paper: anything wider than the paper width
     * is scaled down first, keeping the aspect ratio, while narrower bitmaps pass unchanged and
     * are not widened.
     */
    private byte[] getPixelBytes(Bitmap bitmap) {
        int newWidth = PortManager.getPaperWidth();
        LogUtils.d(TAG, "------>返回值 getBitmapByte newWidth " + newWidth + "     " + bitmap.getWidth());
        if (bitmap.getWidth() > newWidth) {
            // The width is rounded up to a whole number of bytes of 8 dots: a paper width of 380
            // gives (387 / 8) * 8 = 384, while 576 stays 576.
            int scaledWidth = (newWidth + 7) / 8 * 8;
            // The height scales by the same factor with integer division; an 800 x 400 bitmap on
            // 576 paper becomes 576 x (400 * 576 / 800) = 576 x 288.
            int newHeight = bitmap.getHeight() * scaledWidth / bitmap.getWidth();
            LogUtils.d(TAG, "------>返回值 getBitmapByte newWidth 2  " + newWidth + "     " + bitmap.getWidth());
            // The true flag asks Android to filter the source while scaling.
            bitmap = Bitmap.createScaledBitmap(bitmap, scaledWidth, newHeight, true);
        }
        LogUtils.d(TAG, "------>返回值 getBitmapByte newWidth 3 " + newWidth + "     " + bitmap.getWidth());
        return BytesUtil.getPixelsByBitmap(bitmap);
    }

    /**
     * BMP encoding of the bitmap as given, with no width check against the paper.
     */
    private byte[] getBmpBytes(Bitmap bitmap) {
        LogUtils.d(TAG, "------>返回值 getBitmapByte1 3      " + bitmap.getWidth());
        return BmpUtils.getBMPByte(bitmap);
    }

    /**
     * Dithered bytes from BitmapDitherUtils, which receives the paper width along with the bitmap.
     */
    private byte[] getDitheredBytes(Bitmap bitmap) {
        Log.d(TAG, "------>返回值 getBitmapByte2 3      " + bitmap.getWidth());
        return BitmapDitherUtils.toDitheredBytes(bitmap, PortManager.getPaperWidth());

    }

    /**
     * Prints the transaction at the head of transIdList. It marks isPrinting, then waits for one
     * status report; on status 0 it converts and merges all tasks of that id, writes them, and
     * decides from the printer's reply whether to finish or retry. Each retry sleeps 2 s and calls
     * printTrans again, which rebuilds the bytes from the stored tasks and registers a new
     * listener.
     */
    private void printTrans() {
        try {
            LogUtils.d("IminPrintUtils_Buffer", " printTrans() == 事务打印 isPrinting ==>    " + isPrinting + "  " + transIdList.size() + "   " + callbackList.size());
            if (transIdList != null && transIdList.size() > 0) {
                isPrinting = true;
                LogUtils.d("IminPrintUtils_Buffer", " printTrans() == bytebytebyte 当前打印机状态 开始转换byte数据 ==>    " + transPrintMap.size());
                // Only the head id is handled per call; finishTrans removes it and calls
                // printTrans again, so ids print in list order.
                List<PrintTask> tasks = transPrintMap.get(transIdList.get(0));
                if (tasks != null && tasks.size() > 0) {
                    //监测打印状态
                    PrinterStatusThread.addCallback(new PrinterStatusListener() {
                        // Conversion waits for this listener, which removes itself so it fires
                        // once per attempt.
                        public void printerStatus(int status) {
                            PrinterStatusThread.removeCallback(this);
                            LogUtils.d("IminPrintUtils_Buffer", " printTrans() == printerStatus 当前打印机状态 开始转换byte数据 ==>    " + status);
                            // Status 0 starts a fresh conversion with transPrintBytes emptied, so
                            // bytes from an earlier failed attempt are not printed twice; any
                            // other status converts nothing, tells no callback, and retries after
                            // 2 s.
                            if (status == 0) {
                                //传递下来的任务集合，转byte数组
                                transPrintBytes = new byte[0];
                                // convertTask also removes the task from printQueueListNor; its
                                // writes are held, so the content goes out only merged, below.
                                PortManager.holdWrites = true;
                                // Tasks are converted in stored order, and only non-empty outputs
                                // are appended, so setting and query tasks add nothing.
                                for (int i = 0; i < tasks.size(); i++) {
                                    PrintTask mPrintTask = tasks.get(i);
                                    pendingBytes = new byte[0];
                                    byte[] printBytes = convertTask(mPrintTask);
                                    if (printBytes != null && printBytes.length > 0) {
                                        transPrintBytes = BytesUtil.byteMerger(transPrintBytes, printBytes);
                                    }
                                }
                                // Writes are allowed again before the merged bytes go out through
                                // writeBytesForResult below.
                                PortManager.holdWrites = false;
                                LogUtils.d("IminPrintUtils_Buffer", " printTrans() == printerStatus 当前打印机状态 transPrintBytes.length ==>    " + transPrintBytes.length);
                                // An empty merge, such as a transaction made only of settings,
                                // finishes with success without writing anything.
                                if (transPrintBytes.length > 0) {
                                    //事务打印
                                    if (PortManager.getInstance().isNewStatusProtocol() || PortManager.getInstance().getModel().contains("Swift") || PortManager.getInstance().getModel().contains("Falcon") || PortManager.getInstance().getModel().contains("I22T01") || PortManager.getInstance().getModel().contains("TF1") || PortManager.getInstance().getModel().contains("V3") || PortManager.getInstance().getModel().contains("M2-Max") || PortManager.getInstance().getModel().equals("D1") || PortManager.getInstance().getModel().contains("D1 Pro") || PortManager.getInstance().getModel().contains("D1-Pro") || Utils.getModelId().contains("P4")) {
                                        // The success flag of the start bytes is only logged; the
                                        // content is written in either case.
                                        PortManager.getInstance().writeBytesForResult(startPrintTicket(), new PrintResultCallback() {
                                            @Override
                                            public void printResult(boolean success, byte[] data) {
                                                LogUtils.d("IminPrintUtils_Buffer", " printTrans() == 7777777 ==>    " + success);
                                                PortManager.getInstance().writeBytesForResult(transPrintBytes, new PrintResultCallback() {
                                                    @Override
                                                    public void printResult(boolean isSuccess, byte[] data) {
                                                        LogUtils.d("IminPrintUtils_Buffer", "hhhhhhh888888 printThread ==== mPortBean.writePrinter--事务打印---获取当前打印机状态--------" + isSuccess);
                                                        if (isSuccess) {
                                                            // The status is read back, with a 10-byte response
                                                            // buffer, only after a successful write; a failed
                                                            // write reports -1 and retries.
                                                            PortManager.getInstance().sendCommandForResult(new byte[10], PortManager.getInstance().getStatusCommand(), true, new PrintResultCallback() {
                                                                @Override
                                                                public void printResult(boolean isSuccess, byte[] data) {
                                                                    LogUtils.d("IminPrintUtils_Buffer", "------>返回值事务打印返回结果 SPI 8888 " + isSuccess + "    " + Arrays.toString(data));
                                                                    // state stays -1 unless the reply matches one of the
                                                                    // checks below.
                                                                    int state = -1;
                                                                    if (isSuccess) {
                                                                        //解析打印机返回的状态
                                                                        if (PortManager.getInstance().isNewStatusProtocol()) {
                                                                            int ret72 = BytesUtil.bytesContains(data, (byte) 0x72);
                                                                            int ret16 = BytesUtil.bytesContains(data, (byte) 0x16);
                                                                            int ret12 = BytesUtil.bytesContains(data, (byte) 0x12);
                                                                            // Under the new protocol, a reply equal to the
                                                                            // normal status bytes, or one that holds 0x12 but
                                                                            // neither 0x72 nor 0x16, counts as 0. Otherwise the
                                                                            // byte after 0x72 decides: 0x30 gives 0, 0x34 gives
                                                                            // 5 and others give 3; without 0x72, a 0x16 gives 3,
                                                                            // and a reply lacking all three stays -1.
                                                                            if (!BytesUtil.bytesEquals1(data, PortManager.getInstance().getNormalStatusBytes()) && (ret72 != -1 || ret16 != -1 || ret12 == -1)) {
                                                                                if (ret72 != -1) {
                                                                                    if (data[ret72 + 1] == 0x30) {
                                                                                        state = 0;
                                                                                    } else if (data[ret72 + 1] == 0x34) {
                                                                                        state = 5;
                                                                                    } else {
                                                                                        state = 3;
                                                                                    }
                                                                                } else if (ret16 != -1) {
                                                                                    state = 3;
                                                                                }
                                                                            } else {
                                                                                state = 0;
                                                                            }
                                                                            // The state is published through setPrintStatus
                                                                            // before it is acted on, whatever its value.
                                                                            PortManager.setPrintStatus(state);
                                                                            // 0 finishes; 5 reports code 1 with the overheating
                                                                            // text; 3 and -1 both report code 2 with the paper
                                                                            // or cover text. Each non-zero state retries after 2
                                                                            // s.
                                                                            if (state == 0) {
                                                                                transPrintBytes = new byte[0];
                                                                                finishTrans();
                                                                            } else {
                                                                                if (state == 5) {
                                                                                    SystemClock.sleep(2000);
                                                                                    printTrans();
                                                                                    reportResult(1, "Printer overheating");
                                                                                } else {
                                                                                    SystemClock.sleep(2000);
                                                                                    printTrans();
                                                                                    reportResult(2, "The printer is out of paper or the cover is opened");
                                                                                }
                                                                            }
                                                                        } else {
                                                                            int ret72 = BytesUtil.bytesContains(data, (byte) 0x72);
                                                                            int ret91 = BytesUtil.bytesContains(data, (byte) 0x91);
                                                                            int ret16 = BytesUtil.bytesContains(data, (byte) 0x16);
                                                                            // The old protocol tests where 0x72, 0x91 and 0x16
                                                                            // occur. This outer test fails only when 0x72 is
                                                                            // absent, the first byte is not 0x61, the index for
                                                                            // 0x91 is 0 and the index for 0x16 is not 0; such a
                                                                            // reply reports code 3 and retries.
                                                                            if (ret72 != -1 || data[0] == (byte) 0x61 || ret91 != 0 || ret16 == 0) {
                                                                                // If 0x72 is not found, ret72 is -1, and
                                                                                // data[ret72 + 1] reads data[0].
                                                                                if (data[ret72 + 1] == 0x30 || data[ret72 + 1] == 0x00 || ((data[0] == 0x61 && ret91 == 0) || (ret16 != 0 && ret91 == 0))) {
                                                                                    // Success here means the checked byte is 0x30 or
                                                                                    // 0x00, or one of the two combinations with 0x91 at
                                                                                    // index 0 holds.
                                                                                    transPrintBytes = new byte[0];
                                                                                    finishTrans();
                                                                                } else {
                                                                                    // Not a success: 0x34 in the checked byte reports
                                                                                    // code 1 with the overheating text, and any other
                                                                                    // value reports code 2; both retry after 2 s.
                                                                                    if (data[ret72 + 1] == 0x34) {
                                                                                        SystemClock.sleep(2000);
                                                                                        printTrans();
                                                                                        reportResult(1, "Printer overheating");
                                                                                    } else {
                                                                                        SystemClock.sleep(2000);
                                                                                        printTrans();
                                                                                        reportResult(2, "The printer is out of paper or the cover is opened");
                                                                                    }
                                                                                }
                                                                            } else {
                                                                                reportResult(3, "The printer is out of paper or the cover is opened or the other error");
                                                                                SystemClock.sleep(2000);
                                                                                printTrans();
                                                                            }
                                                                        }
                                                                    } else {
                                                                        // A failed status query reports -1 and retries, as a
                                                                        // failed content write does below.
                                                                        reportResult(-1, "The printer is out of paper or the cover is opened or the other error");
                                                                        SystemClock.sleep(2000);
                                                                        printTrans();
                                                                    }
                                                                }
                                                            });
                                                        } else {
                                                            reportResult(-1, "The printer is out of paper or the cover is opened or the other error");
                                                            SystemClock.sleep(2000);
                                                            printTrans();
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                    } else {
                                        // Other models write the merged bytes and, whatever the
                                        // write result, judge the outcome by the next status
                                        // report.
                                        PortManager.getInstance().writeBytesForResult(transPrintBytes, new PrintResultCallback() {
                                            @Override
                                            public void printResult(boolean isSuccess, byte[] data) {
                                                LogUtils.d("IminPrintUtils_Buffer", "hhhhhhh888888 printThread ==== mPortBean.writePrinter--事务打印---获取当前打印机状态--------" + isSuccess);
                                                PrinterStatusThread.addCallback(new PrinterStatusListener() {
                                                    @Override
                                                    public void printerStatus(int status) {
                                                        PrinterStatusThread.removeCallback(this);
                                                        LogUtils.d("IminPrintUtils_Buffer", "------>事务打印返回值 打印机状态 ==》USB      " + status);
                                                        // Status 0 finishes; anything else reports code 3
                                                        // and retries after 2 s.
                                                        if (status == 0) {
                                                            finishTrans();
                                                        } else {
                                                            reportResult(3, "The printer is out of paper or the cover is opened or the other error");
                                                            SystemClock.sleep(2000);
                                                            printTrans();
                                                        }
                                                    }
                                                });
                                            }
                                        });
                                    }
                                } else {
                                    finishTrans();
                                }
                            } else {
                                SystemClock.sleep(2000);
                                printTrans();
                            }
                        }
                    });
                } else {
                    // A listed id with no stored tasks is finished at once, which reports success
                    // and moves on to the next id.
                    finishTrans();
                }
            } else {
                // An empty id list means nothing is left, so the guard in printTransBuffer opens
                // again.
                isPrinting = false;
            }
            SystemClock.sleep(50);
        } catch (Exception e) {
            LogUtils.d("IminPrintUtils_Buffer", "printTrans ==>    " + e.getMessage());
        }
    }

    /**
     * Sends a result code to the head callback on the main thread. The head is removed only on
     * code 0, so every failure report from one transaction's retries reaches the same callback
     * until it succeeds. A null head is dropped at once on the calling thread, without any
     * notification.
     */
    private void reportResult(int result, String msg) {
        Log.d("IminPrintUtils_Buffer", "printTrans() == 111 callbackList.size()==> " + callbackList.size());
        if (callbackList != null && callbackList.size() > 0) {
            LogUtils.d("IminPrintUtils_Buffer", "printTrans() == 111 ==> " + callbackList.size() + "   " + (callbackList.get(0) != null));
            if (callbackList.get(0) != null) {
                MainThreadHelper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        LogUtils.d("IminPrintUtils_Buffer", "printTrans() == 222 33==>  " + result + "  ,callbackList.size()  " + callbackList.size());
                        // Checked again inside the Runnable because the shared list may change
                        // between posting and running on the main thread.
                        if (callbackList.size() > 0 && callbackList.get(0) != null) {
                            callbackList.get(0).printResult(result);
                        }
                        if (result == 0) {
                            if (callbackList.size() > 0) {
                                LogUtils.d("IminPrintUtils_Buffer", "printTrans() == 移除 ==> ");
                                callbackList.remove(0);
                            }
                        }
                        // While transaction mode is on and the map is already empty, all remaining
                        // callbacks are cleared, so none is left to be notified later.
                        if (commitTransPrint) {
                            if (transPrintMap.size() == 0) {
                                callbackList.clear();
                            }
                        }
                    }
                });
            } else {
                callbackList.remove(0);
            }
        }
    }

    /**
     * Completes the head transaction: it reports success, drops the map entry and the id, then
     * either prints the next id or, when the map is empty in transaction mode, resets the flags.
     * With ids A and B buffered, finishing A leaves one entry, so printTrans runs for B; finishing
     * B empties the map and clears isPrinting.
     */
    private void finishTrans() {
        // Success is reported before the entry is removed; the size check in reportResult runs
        // later on the main thread.
        reportResult(0, "Print successful");
        // The map entry is looked up by the head id before that id leaves the list in the next
        // step, so both go together.
        if (transPrintMap.size() > 0) {
            transPrintMap.remove(transIdList.get(0));
        }
        if (transIdList.size() > 0) {
            transIdList.remove(transIdList.get(0));
        }
        LogUtils.d("IminPrintUtils_Buffer", "printTrans() == 事务打印完成  开始打印缓存的内容==> " + commitTransPrint + " ," +
                "transPrintMap.size()===>  " + transPrintMap.size() + "   exitTransPrint ==>" + exitTransPrint);
        if (commitTransPrint) {
            if (transPrintMap.size() == 0) {
                // Clearing isPrinting reopens the guard in printTransBuffer for transactions added
                // later.
                isPrinting = false;
                printingNormal = false;
                // Any ids left without a map entry are discarded along with the rest.
                transIdList.clear();
                // Leaving transaction mode needs both the exit request and an empty map; without
                // the request the mode stays committed and printTransBuffer keeps polling for new
                // transactions.
                if (exitTransPrint) {
                    commitTransPrint = false;
                    exitTransPrintGetByte = false;
                }
                LogUtils.d("IminPrintUtils_Buffer", "printTrans() == 事务打印完成  开始打印缓存的内容==> " + commitTransPrint + " ," +
                        "transPrintMap.size()===>  " + transPrintMap.size() + "   exitTransPrint ==>" + exitTransPrint + "  ,exitTransPrintGetByte==> " + exitTransPrintGetByte);
            } else {
                // Entries remain, so the next head id is printed at once from within the current
                // call, without going back through the polling loop.
                printTrans();
            }
        } else {
            // Outside transaction mode printTrans still runs; if the id list is empty it only
            // clears isPrinting.
            printTrans();
        }

    }
}
