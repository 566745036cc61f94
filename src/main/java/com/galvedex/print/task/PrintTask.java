/*
 * A mutable holder of public fields for one queued job. The facade creates it with a type number,
 * sets only the fields that type needs and adds it to a queue. Every other field keeps its Java
 * default of 0, false or null.
 */
package com.galvedex.print.task;

import android.graphics.Bitmap;
import android.graphics.Typeface;

import com.google.zxing.BarcodeFormat;

import java.util.List;

/**
 * One job for PrinterThread.convertTask: its type picks the case, and the case reads the fields it
 * needs.
 */
public class PrintTask {
    /**
     * In the facade, type 3 carries raw bytes, 5 carries a text size in value, 6 a style in
     * textStyle, and 17 the text in content.
     */
    public int type;
    /**
     * The raw command bytes, sent as they are; the facade uses them for paper feed and partial
     * cut.
     */
    public byte[] bytes;
    public int alignment;
    public int value;
    public int textStyle;
    public Typeface typeface;
    public boolean enabled;
    public String codeContent;
    public int codeWidth;
    public int codeHeight;
    public BarcodeFormat codeType;
    public String content;
    public Bitmap bitmap;
    public List<Bitmap> bitmapList;
    public int textSize;
    public int fontStyle;
    public int textWidth;
    public int readType;
    /**
     * Set only for read commands; it stays null for every job the facade queues.
     */
    public ResultCallback resultCallback;

    /**
     * Hears the outcome of a read command (types 80-82): 0 and the parsed reply, or -1.
     */
    public interface ResultCallback {
        void printResult(boolean isSuccess, int code, String result);
    }

    /**
     * Sets only the type, so the caller has to fill in the fields that type's case reads.
     */
    public PrintTask(int type) {
        this.type = type;
    }

    /**
     * The getters return the fields as they are stored, without copies. Because the fields are
     * public, they can also be read and written directly.
     */
    public int getType() {
        return type;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public int getAlignment() {
        return alignment;
    }

    public int getValue() {
        return value;
    }

    public int getTextStyle() {
        return textStyle;
    }

    public Typeface getTypeface() {
        return typeface;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getCodeContent() {
        return codeContent;
    }

    public int getCodeWidth() {
        return codeWidth;
    }

    public int getCodeHeight() {
        return codeHeight;
    }

    public BarcodeFormat getCodeType() {
        return codeType;
    }

    public String getContent() {
        return content;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public List<Bitmap> getBitmapList() {
        return bitmapList;
    }

    public int getTextSize() {
        return textSize;
    }

    public int getFontStyle() {
        return fontStyle;
    }

    public int getTextWidth() {
        return textWidth;
    }

    public int getReadType() {
        return readType;
    }

    public ResultCallback getResultCallback() {
        return resultCallback;
    }
}
