package com.galvedex.print.thread;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import com.galvedex.print.callback.PrintResultCallback;
import com.galvedex.print.queue.PrintQueues;
import com.galvedex.print.serial.SerialControl;
import com.galvedex.print.task.PrintTask2;
import com.galvedex.print.usb.DeviceConfig;
import com.galvedex.printerlib.IminPrintUtils;
import com.galvedex.printerlib.print.PrintUtils;
import com.galvedex.printerlib.util.BytesUtil;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The port the facade connected (USB or the serial SPI port), the printer's commands, and the text
 * settings that the text bitmaps are drawn with.
 */
public class PortManager {
    public static final String TAG = "IminPrintUtils_PortManager";
    /**
     * Asks the printer for the result of what was written before it; the reply is 0x72 then 0x30
     * (printed) or 0x34 (overheated).
     */
    public static final byte[] RESULT_COMMAND = {0x1d, 0x72, 0x30};
    public static PortManager instance;
    /**
     * This stays USB until initPrinter sets it. isSpiMode, and so every write and query, reads it.
     */
    public static int connectType = IminPrintUtils.PrintConnectType.USB.getValue();
    /**
     * Writes waiting for their result reply, and queries waiting for their reply, on USB.
     */
    public static ConcurrentLinkedQueue<PrintTask2> pendingPrints = new ConcurrentLinkedQueue<>();
    /**
     * Queries waiting for their reply on USB, kept apart from the writes in pendingPrints.
     */
    public static ConcurrentLinkedQueue<PrintTask2> pendingStatus = new ConcurrentLinkedQueue<>();
    /**
     * -1 until setPrintStatus gives a status.
     */
    public static volatile int printStatus = -1;
    public static volatile int lastRecordedStatus = -1;
    /**
     * This is set once a reply holds 0x12, and nothing in this class clears it.
     */
    public static volatile boolean newStatusProtocol;
    /**
     * While set, writeBytes sends nothing: a transaction's tasks are converted for their bytes,
     * which then go out merged in one ticket.
     */
    public static volatile boolean holdWrites;

    public Context context;
    public int alignment = 0;
    public int textSize = 24;
    public int textStyle = Typeface.NORMAL;
    public int lineSpacing = 0;
    public Typeface typeface = Typeface.DEFAULT;
    public boolean bold;
    public boolean underline;
    public int leftMargin = 0;
    public int lineHeight = 0;
    public int letterSpacing = 0;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized PortManager getInstance() {
        if (instance == null) {
            instance = new PortManager();
        }
        return instance;
    }

    /**
     * The printable width of the paper in dots.
     */
    public static int getPaperWidth() {
        // Fixed at 576 dots for every model. The text bitmaps take this width unless a column
        // width is given.
        return 576;
    }

    public static void recordStatus(int status) {
        lastRecordedStatus = status;
    }

    public static void setPrintStatus(int status) {
        printStatus = status;
    }

    public String getModel() {
        return Build.MODEL;
    }

    public boolean isSpiMode() {
        return connectType == IminPrintUtils.PrintConnectType.SPI.getValue();
    }

    /**
     * Serial writes go out only once the printer has answered with 0x12 (see SerialHelper).
     */
    public void writeBytes(byte[] bytes) {
        // The bytes are neither sent nor kept here. writeBytesForResult has already queued its
        // callback by this point.
        if (holdWrites) {
            return;
        }
        if (isSpiMode()) {
            SerialControl.getInstance().write(bytes);
        } else {
            DeviceConfig.getUsbPort().writeBytes(bytes);
        }
    }

    public void writeBitmapBytes(byte[] bytes) {
        writeBytes(bytes);
    }

    /**
     * Writes the bytes and asks for their result; the callback waits for the result reply.
     */
    public void writeBytesForResult(byte[] bytes, PrintResultCallback callback) {
        // The task is queued before the write, so a fast reply finds its callback waiting.
        PrintTask2 task = new PrintTask2(bytes, callback);
        if (isSpiMode()) {
            PrintQueues.resultQueue.add(task);
        } else {
            pendingPrints.add(task);
        }
        // RESULT_COMMAND goes after the bytes, so the printer answers only once they are handled.
        // For example, {1b 40} goes out as {1b 40 1d 72 30}.
        writeBytes(BytesUtil.byteMerger(bytes, RESULT_COMMAND));
    }

    /**
     * Writes a query; the callback waits for the printer's reply, which it gets whole, whatever the
     * size of data (the caller's reply buffer) and the flag. A reply that holds 0x12, the ready
     * status, shows that the printer speaks the new status protocol.
     */
    public void sendCommandForResult(byte[] data, byte[] command, boolean flag, final PrintResultCallback callback) {
        PrintTask2 task = new PrintTask2(command, new PrintResultCallback() {
            @Override
            public void printResult(boolean isSuccess, byte[] reply) {
                // A 0x12 anywhere in the reply sets the flag. A failed or null reply leaves it as
                // it was.
                if (isSuccess && reply != null && BytesUtil.bytesContains(reply, (byte) 0x12) != -1) {
                    newStatusProtocol = true;
                }
                // The caller hears every reply, success or not, after the flag is updated.
                callback.printResult(isSuccess, reply);
            }
        });
        // Neither branch goes through writeBytes, so queries still go out while holdWrites is set.
        // In both branches the task is queued before the command is sent.
        if (isSpiMode()) {
            PrintQueues.resultQueue.add(task);
            PrintUtils.getInstance().printSPISelfBytePrint(command);
        } else {
            pendingStatus.add(task);
            DeviceConfig.getUsbPort().writeBytes(command);
        }
    }

    /**
     * DLE EOT 1: the printer answers one status byte, 0x12 when ready.
     */
    public byte[] getStatusCommand() {
        // A new array on each call, so a caller may change it.
        return new byte[]{0x10, 0x04, 0x01};
    }

    public byte[] getNormalStatusBytes() {
        return new byte[]{0x12};
    }

    public boolean isNewStatusProtocol() {
        return newStatusProtocol;
    }

    /**
     * Opens the port again.
     */
    public void reset() {
        // SPI closes before it reopens. DeviceConfig.open closes any earlier USB connection
        // itself.
        if (isSpiMode()) {
            SerialControl.getInstance().closePort();
            SerialControl.getInstance().initPort();
        } else {
            // context is null until IminPrintUtils.initPrinter sets it.
            DeviceConfig.getUsbPort().open(context);
        }
    }

    /**
     * GS V 0: cut the paper through.
     */
    public byte[] getFullCutBytes() {
        return new byte[]{0x1d, 0x56, 0x00};
    }

    /**
     * GS k 73: the printer draws the content as a CODE128 barcode (code set B).
     */
    public byte[] getBarcodeBytes(String content) {
        // The {B prefix counts in the length byte: "ABC" sends a length of 5. That length is one
        // byte, so content over 253 characters does not fit. Non-ASCII characters become '?'.
        byte[] data = ("{B" + content).getBytes(StandardCharsets.US_ASCII);
        return BytesUtil.byteMerger(new byte[]{0x1d, 0x6b, 73, (byte) data.length}, data);
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public void setTextStyle(int textStyle) {
        this.textStyle = textStyle;
    }

    public void setTextLineSpacing(int lineSpacing) {
        this.lineSpacing = lineSpacing;
    }

    public void setTextTypeface(Typeface typeface) {
        this.typeface = typeface;
    }

    public void setBoldEnabled(boolean bold) {
        this.bold = bold;
    }

    public void setUnderlineEnabled(boolean underline) {
        this.underline = underline;
    }

    public void setFontFamily(Typeface typeface) {
        setTextTypeface(typeface);
    }

    public void setLeftMargin(int leftMargin) {
        this.leftMargin = leftMargin;
    }

    public void setLineHeight(int lineHeight) {
        this.lineHeight = lineHeight;
    }

    public void setLetterSpacing(int letterSpacing) {
        this.letterSpacing = letterSpacing;
    }

    /**
     * The content as the paper's width of text in the current size and style, aligned 0 left, 1
     * centre, 2 right.
     */
    public Bitmap createTextBitmap(String content, int alignment) {
        return createFormattedTextBitmap(content, textSize, textStyle, alignment, getPaperWidth());
    }

    public Bitmap createStyledTextBitmap(String content, int size, int style) {
        // This uses the stored alignment and the full paper width.
        return createFormattedTextBitmap(content, size, style, alignment, getPaperWidth());
    }

    public Bitmap createAlignedTextBitmap(String content, int size, int style, int alignment) {
        return createFormattedTextBitmap(content, size, style, alignment, getPaperWidth());
    }

    public Bitmap createColumnTextBitmap(String content, int size, int style, int width) {
        // width is the column's width in dots, not the paper's. The stored alignment applies
        // within it.
        return createFormattedTextBitmap(content, size, style, alignment, width);
    }

    /**
     * Black text on white, width dots wide, wrapped at the width and broken at each newline (a
     * trailing one ends the text). The typeface, bold, underline, left margin, line spacing, line
     * height (0: the font's own) and letter spacing (dots) settings apply.
     */
    public Bitmap createFormattedTextBitmap(String content, int size, int style, int alignment, int width) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(size);
        // The bold setting adds Typeface.BOLD to the style. For example, style 2 (italic) with
        // bold becomes 3.
        paint.setTypeface(Typeface.create(typeface, bold ? style | Typeface.BOLD : style));
        paint.setUnderlineText(underline);
        // Android letter spacing is in ems, so the dots are divided by the size. For example, 6
        // dots at size 24 gives 0.25.
        paint.setLetterSpacing(letterSpacing / (float) size);
        // Only one trailing newline is dropped, so that one adds no empty last line. A second one
        // still does.
        String text = content.endsWith("\n") ? content.substring(0, content.length() - 1) : content;
        // A set line height replaces the font's own through extra spacing. For example, height 40
        // with a 28-dot font line adds 12 on top of lineSpacing.
        int spacing = lineSpacing + (lineHeight > 0 ? lineHeight - paint.getFontMetricsInt(null) : 0);
        Layout.Alignment align = alignment == 1 ? Layout.Alignment.ALIGN_CENTER
                : alignment == 2 ? Layout.Alignment.ALIGN_OPPOSITE : Layout.Alignment.ALIGN_NORMAL;
        // The text wraps at the width less the left margin. The wrap width is kept at least 1, so
        // a margin as wide as the bitmap still builds a layout.
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(width - leftMargin, 1))
                .setAlignment(align).setLineSpacing(spacing, 1f).build();
        // At least one row, because createBitmap rejects a zero height.
        Bitmap bitmap = Bitmap.createBitmap(width, Math.max(layout.getHeight(), 1), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A new ARGB_8888 bitmap starts transparent; this fill gives the text a white background.
        canvas.drawColor(Color.WHITE);
        // The drawing shifts right by the margin. The layout width already leaves the margin out,
        // so lines end inside the bitmap.
        canvas.translate(leftMargin, 0);
        layout.draw(canvas);
        return bitmap;
    }

    public Bitmap createBarcodeBitmap(String content, int width, int height, BarcodeFormat format) throws WriterException {
        return toBitmap(new MultiFormatWriter().encode(content, format, width, height));
    }

    public Bitmap createQrCodeBitmap(String content, int size) throws WriterException {
        return toBitmap(new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, size, size));
    }

    /**
     * One pixel per matrix module. The bitmap takes the matrix's own size, whatever size was asked
     * of the writer.
     */
    private Bitmap toBitmap(BitMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
