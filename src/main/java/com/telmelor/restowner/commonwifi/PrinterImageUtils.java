/*
 * Scales a bitmap to 576 dots wide, reduces it to one bit per dot and writes a raster command
 * header followed by the packed rows to the stream.
 */
package com.telmelor.restowner.commonwifi;

import android.graphics.Bitmap;

import java.io.OutputStream;

public class PrinterImageUtils {

    public static void printImage(OutputStream out, Bitmap bitmap) throws Exception {

        int paperWidth = 576;

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        float ratio = (float) paperWidth / (float) width;
        // Height keeps the aspect ratio, truncated: a 384 × 200 bitmap gives ratio 1.5 and height
        // 300, so data is 72 × 300 = 21600 bytes.
        height = (int) (height * ratio);

        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, paperWidth, height, true);

        int widthBytes = paperWidth / 8;
        byte[] data = new byte[widthBytes * height];

        int index = 0;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < paperWidth; x += 8) {

                byte value = 0;

                for (int i = 0; i < 8; i++) {

                    int pixel = scaled.getPixel(x + i, y);

                    int r = (pixel >> 16) & 0xff;
                    int g = (pixel >> 8) & 0xff;
                    int b = pixel & 0xff;

                    // Transparent pixels count as the white paper under them.
                    int alpha = (pixel >>> 24);
                    // Opaque pixels give their plain RGB average, and fully transparent ones give
                    // 255 (white). Black at alpha 128 gives 255 − 128 = 127, below 180, so it
                    // prints.
                    int gray = 255 - alpha * (255 - (r + g + b) / 3) / 255;

                    if (gray < 180) {
                        // Bit 7 holds the leftmost of the eight pixels: i = 0 sets 0x80 and i = 7
                        // sets 0x01.
                        value |= (byte) (0x80 >> i);
                    }
                }

                data[index++] = value;
            }
        }

        // Width in bytes and height in dots follow as low byte then high byte: 72 gives 72, 0 and
        // 300 gives 44, 1.
        byte[] header = new byte[]{
                (byte) 0x1D, 0x76, 0x30, 0x00,
                (byte) (widthBytes % 256),
                (byte) (widthBytes / 256),
                (byte) (height % 256),
                (byte) (height / 256)
        };

        out.write(header);
        out.write(data);
    }
}
