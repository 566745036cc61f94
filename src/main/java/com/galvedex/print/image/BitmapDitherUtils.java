/*
 * Turns a picture into bytes for the printer: a bitmap wider than the paper is scaled down to the
 * width, each pixel is reduced to a grey level, the grey levels are error-diffused to pure black
 * and white, and BytesUtil converts the result.
 */
package com.galvedex.print.image;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.galvedex.printerlib.util.BytesUtil;

public class BitmapDitherUtils {

    /**
     * The raster image command for the bitmap in black and white, Floyd-Steinberg dithered so that
     * greys print as dot patterns. A bitmap wider than width is first scaled down to it.
     */
    public static byte[] toDitheredBytes(Bitmap bitmap, int width) {
        if (bitmap.getWidth() > width) {
            // The height is scaled by the same factor, so the aspect ratio holds: a 1152x400
            // bitmap at width 576 becomes 576x200.
            bitmap = Bitmap.createScaledBitmap(bitmap, width, bitmap.getHeight() * width / bitmap.getWidth(), true);
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] gray = new int[w * h];
        for (int i = 0; i < pixels.length; i++) {
            gray[i] = BytesUtil.gray(pixels[i]);
        }
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int i = y * w + x;
                // Each pixel is set at the 128 threshold, and the difference from the level chosen
                // is pushed onto neighbours not yet visited, so later pixels make up for it.
                // Integer division truncates, so an error of 100 passes on 43, 18, 31 and 6.
                int value = gray[i] < 128 ? 0 : 255;
                int error = gray[i] - value;
                pixels[i] = value == 0 ? Color.BLACK : Color.WHITE;
                if (x + 1 < w) gray[i + 1] += error * 7 / 16;
                if (y + 1 < h) {
                    if (x > 0) gray[i + w - 1] += error * 3 / 16;
                    gray[i + w] += error * 5 / 16;
                    if (x + 1 < w) gray[i + w + 1] += error / 16;
                }
            }
        }
        Bitmap dithered = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        dithered.setPixels(pixels, 0, w, 0, 0, w, h);
        return BytesUtil.getPixelsByBitmap(dithered);
    }
}
