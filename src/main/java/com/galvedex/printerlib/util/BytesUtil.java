package com.galvedex.printerlib.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class BytesUtil {

    /**
     * The index of the first b in data, or -1.
     */
    public static int bytesContains(byte[] data, byte b) {
        for (int i = 0; i < data.length; i++) {
            if (data[i] == b) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Whether data holds b.
     */
    public static boolean bytesEquals(byte[] data, byte b) {
        return bytesContains(data, b) != -1;
    }

    /**
     * Whether both hold the same bytes.
     */
    public static boolean bytesEquals1(byte[] data, byte[] other) {
        return Arrays.equals(data, other);
    }

    public static byte[] byteMerger(byte[] first, byte[] second) {
        byte[] merged = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, merged, first.length, second.length);
        return merged;
    }

    /**
     * A read command's reply as text: readType 0 reads it as characters (the non-printing ones
     * dropped), any other type as a little-endian unsigned number.
     */
    public static String readBufferBytesAnalysis(int readType, byte[] data) {
        if (readType == 0) {
            // Bytes outside US-ASCII decode to a replacement character, which the pattern removes
            // along with control bytes. Trim then only strips spaces at the ends.
            return new String(data, StandardCharsets.US_ASCII).replaceAll("[^\\x20-\\x7e]", "").trim();
        }
        long value = 0;
        // At most the first eight bytes fit a long. Reading from the highest index makes data[0]
        // the lowest byte: {0x34, 0x12} gives 0x1234 = 4660.
        for (int i = Math.min(data.length, 8) - 1; i >= 0; i--) {
            value = (value << 8) | (data[i] & 0xFF);
        }
        return String.valueOf(value);
    }

    /**
     * The raster image command GS v 0 for the bitmap: one bit a pixel, set for a dark, opaque
     * pixel, each row padded to whole bytes.
     */
    public static byte[] getPixelsByBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Width 576 gives 72 bytes a row; width 100 gives 13, with the last four bits of each row
        // left clear.
        int rowBytes = (width + 7) / 8;
        byte[] data = new byte[8 + rowBytes * height];
        data[0] = 0x1d;
        data[1] = 0x76;
        // 1D 76 30 is GS v 0, and mode 0 is normal size.
        data[2] = 0x30;
        data[3] = 0x00;
        // Width in bytes and height in dots, each as a low byte then a high byte; values above
        // 65535 lose their upper bits.
        data[4] = (byte) rowBytes;
        data[5] = (byte) (rowBytes >> 8);
        data[6] = (byte) height;
        data[7] = (byte) (height >> 8);
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (isDark(pixels[y * width + x])) {
                    // Offset 8 skips the command header. The top bit is the leftmost pixel of each
                    // byte.
                    data[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return data;
    }

    /**
     * A pixel prints when it is opaque and darker than mid grey.
     */
    public static boolean isDark(int pixel) {
        // Grey 127 prints and 128 doesn't.
        return gray(pixel) < 128;
    }

    /**
     * The pixel's grey level, 0 black to 255 white; a transparent pixel is white paper.
     */
    public static int gray(int pixel) {
        // The weights sum to 1000, so white stays 255, and 255 * 1000 fits easily in an int. Alpha
        // below 128 counts as white whatever the colour.
        return Color.alpha(pixel) < 128 ? 255 : (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
    }
}
