package com.galvedex.printerlib.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

public class BmpUtils {

    /**
     * Re-encodes the image as JPEG, lowering the quality until it fits in maxKb kilobytes (or the
     * quality reaches 10), and returns it decoded again, mutable.
     */
    public static Bitmap compressImage(Bitmap image, int maxKb) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        image.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // Integer division lets the size run to just under one more kilobyte: maxKb 50 still
        // passes 51199 bytes. The quality goes 100, 90, ... 10, so at most nine more tries, and
        // the last result is kept even if still too big.
        while (out.size() / 1024 > maxKb && quality > 10) {
            // Without the reset, each try would be appended to the bytes of the one before.
            out.reset();
            quality -= 10;
            image.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Mutable so that getBlackWhiteBitmap, which writes with setPixels, can take the result.
        options.inMutable = true;
        return BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size(), options);
    }

    /**
     * Turns the bitmap itself black and white: dark pixels black, the rest white.
     */
    public static Bitmap getBlackWhiteBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = BytesUtil.isDark(pixels[i]) ? Color.BLACK : Color.WHITE;
        }
        // Writes into the bitmap it was given, which must therefore be mutable; the returned
        // object is that same bitmap.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /**
     * The bitmap as a one-bit BMP file: bottom row first, each row padded to four bytes, a set bit
     * for a dark pixel.
     */
    public static byte[] getBMPByte(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // BMP rows are padded to 32 bits: width 100 needs 13 bytes and takes (100 + 31) / 32 * 4 =
        // 16.
        int rowBytes = (width + 31) / 32 * 4;
        // 62 = 14-byte file header + 40-byte info header + two 4-byte palette entries. Fields
        // never set stay zero, which means no compression.
        int size = 62 + rowBytes * height;
        byte[] bmp = new byte[size];
        bmp[0] = 'B';
        bmp[1] = 'M';
        putInt(bmp, 2, size);
        putInt(bmp, 10, 62);
        putInt(bmp, 14, 40);
        putInt(bmp, 18, width);
        putInt(bmp, 22, height);
        // One plane at offset 26, one bit per pixel at offset 28.
        bmp[26] = 1;
        bmp[28] = 1;
        putInt(bmp, 34, rowBytes * height);
        putInt(bmp, 46, 2);
        // colour 0 white, colour 1 black
        putInt(bmp, 54, 0xFFFFFF);
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int y = 0; y < height; y++) {
            // With a positive height, BMP stores the bottom row first: for height 10, y 0 goes to
            // 62 + 9 * rowBytes.
            int row = 62 + (height - 1 - y) * rowBytes;
            for (int x = 0; x < width; x++) {
                if (BytesUtil.isDark(pixels[y * width + x])) {
                    // The leftmost pixel is the byte's top bit: x 9 sets mask 0x40 in byte 1 of
                    // the row.
                    bmp[row + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        return bmp;
    }

    private static void putInt(byte[] b, int at, int value) {
        for (int i = 0; i < 4; i++) {
            // Little-endian, as BMP fields are: 62 is written as 3E 00 00 00.
            b[at + i] = (byte) (value >> (8 * i));
        }
    }
}
