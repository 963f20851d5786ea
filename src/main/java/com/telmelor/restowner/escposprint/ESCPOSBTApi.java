/*
 * Encodes a bitmap as ESC/POS bytes for a thermal printer. printImage turns the image into one
 * dark or light bit per pixel with getBitsImageData. It then writes the image through the
 * BluetoothService in 24-row bands in bit-image mode, each band followed by a line feed. It
 * finishes with paper feeds, a cut command and a reset of the line spacing. printDraw instead
 * builds a single raster command in memory and returns it without writing, and any failure inside
 * printImage is rethrown as E003.
 */
package com.telmelor.restowner.escposprint;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.zj.btsdk.BluetoothService;

import java.util.BitSet;

public class ESCPOSBTApi {

    private final byte[] INITIALIZE_PRINTER = new byte[]{0x1B, 0x40};
    private final byte[] PRINT_AND_FEED_PAPER = new byte[]{0x0A};
    private final byte[] SELECT_BIT_IMAGE_MODE = new byte[]{0x1B, 0x2A};
    private final byte[] SET_LINE_SPACING = new byte[]{0x1B, 0x33};
    private final byte[] CUT_PAPER = new byte[]{0x1D, 0x56};
    private final byte[] POSITION = new byte[]{0x1D, 0x50};
    public int maxBitsWidth = 255;
    private BluetoothService printOutput;

    public ESCPOSBTApi(BluetoothService printOutput) throws Exception {
        try {
            this.printOutput = printOutput;
        } catch (Exception ex) {
            throw new Exception("E003");
        }
    }

    /**
     * Joins a command prefix and its arguments; SET_LINE_SPACING with 24 gives {0x1B, 0x33, 24}.
     */
    private byte[] buildPOSCommand(byte[] cmd, byte... arg) {
        byte[] command = new byte[cmd.length + arg.length];
        System.arraycopy(cmd, 0, command, 0, cmd.length);
        System.arraycopy(arg, 0, command, cmd.length, arg.length);
        return command;
    }

    /**
     * Row-major order, so bit y*width+x is set for a dark pixel; alpha is ignored. Pixel
     * (100,100,100) gives grey 100, below 127, so it prints, while (200,200,200) gives 200 and
     * stays blank.
     */
    private BitSet getBitsImageData(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int offset = 0;
        BitSet bits = new BitSet(width * height);
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int color = bitmap.getPixel(x, y);
                int r = (color >> 16) & 0xFF;
                int g = (color >> 8) & 0xFF;
                int b = color & 0xFF;
                int grey = (int) (r * 0.3 + g * 0.59 + b * 0.11);
                bits.set(offset++, grey < 127);
            }
        }
        return bits;
    }

    public void printImage(Bitmap bitmap) throws Exception {

        try {
            BitSet dots = getBitsImageData(bitmap);
            // Width as little-endian low and high bytes; 384 pixels gives 0x80, 0x01.
            byte[] width = new byte[]{(byte) (bitmap.getWidth() & 0xFF), (byte) (bitmap.getWidth() >> 8 & 0xFF)};
            // Mode 33 packs 24 vertical dots into three bytes per column, which matches the 24-row
            // step and the three slices per column below.
            byte[] selectBitImageCommand = buildPOSCommand(SELECT_BIT_IMAGE_MODE, (byte) 33, width[0], width[1]);
            // Spacing 24 makes each feed advance exactly one band, so the bands touch; spacing 30
            // is written back at the end.
            byte[] lineSpacingCommand = buildPOSCommand(SET_LINE_SPACING, (byte) 24);
            byte[] resetSpacingCommand = buildPOSCommand(SET_LINE_SPACING, (byte) 30);

            printOutput.write(INITIALIZE_PRINTER);
            printOutput.write(lineSpacingCommand);

            // Each pass covers rows y to y+23, and a final partial band is padded with blank bits.
            for (int y = 0; y < bitmap.getHeight(); y += 24) {
                printOutput.write(selectBitImageCommand);
                byte[] data = new byte[bitmap.getWidth() * 3];
                int offset = 0;
                for (int x = 0; x < bitmap.getWidth(); x++) {
                    for (int k = 0; k < 3; k++) {
                        byte slice = 0;
                        for (int b = 0; b < 8; b++) {
                            // The row is (y/8 + k)*8 + b; for y = 24, k = 1 and b = 2 that is row
                            // 34, the eleventh row of the band.
                            int i = (((y / 8) + k) * 8 + b) * bitmap.getWidth() + x;
                            boolean v = false;
                            // BitSet.length() is one past the highest set bit, so indices beyond
                            // it, including rows below the image, read as blank.
                            if (i < dots.length())
                                v = dots.get(i);
                            // The top dot of each slice goes in the most significant bit.
                            slice |= (byte) ((v ? 1 : 0) << (7 - b));
                        }
                        data[offset + k] = slice;
                    }
                    offset += 3;
                }
                printOutput.write(data);
                // Ends the band so the paper advances to the next one
                printOutput.write(PRINT_AND_FEED_PAPER);
            }
            // Ten extra feeds move the printed image past the cutter before the cut.
            for (int i = 0; i < 10; i++)
                printOutput.write(PRINT_AND_FEED_PAPER);
            printOutput.write(new byte[]{0x1D, 0x56, 48, 0});
            printOutput.write(resetSpacingCommand);
        } catch (Exception ex) {
            throw new Exception("E003");
        }
    }

    /**
     * Builds one raster command: an 8-byte header, then width/8 bytes per row. A bit is set unless
     * its pixel is exactly Color.WHITE, so off-white prints as black, and when the width is not a
     * multiple of 8 the leftover right-hand columns are dropped.
     */
    public byte[] printDraw(Bitmap source) {
        Bitmap bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight());
        byte[] command = new byte[(bitmap.getWidth() / 8) * bitmap.getHeight() + 8];
        byte[] temp = new byte[bitmap.getWidth() / 8];
        int z = 0;

        int j = 0;
        command[z++] = 29;
        command[z++] = 118;
        command[z++] = 48;
        command[z++] = 0;
        // For width 384 this is 48 bytes per row; the next header byte is always zero, so the byte
        // count must fit in one byte.
        command[z++] = (byte) (bitmap.getWidth() / 8);// one byte record 8 plot points
        command[z++] = 0;
        // Height as low and high bytes; 300 rows give 44 and 1.
        command[z++] = (byte) (bitmap.getHeight() % 256);
        command[z++] = (byte) (bitmap.getHeight() / 256);

        for (int i = 0; i < bitmap.getHeight(); i++) {
            for (int k = 0; k < bitmap.getWidth() / 8; k++) {
                // The leftmost pixel of each group of eight becomes bit 7.
                temp[k] = (byte) (
                        (((bitmap.getPixel(0 + k * 8, i) == Color.WHITE) ? 0 : 1) * 128) +
                                (((bitmap.getPixel(1 + k * 8, i) == Color.WHITE) ? 0 : 1) * 64) +
                                (((bitmap.getPixel(2 + k * 8, i) == Color.WHITE) ? 0 : 1) * 32) +
                                (((bitmap.getPixel(3 + k * 8, i) == Color.WHITE) ? 0 : 1) * 16) +
                                (((bitmap.getPixel(4 + k * 8, i) == Color.WHITE) ? 0 : 1) * 8) +
                                (((bitmap.getPixel(5 + k * 8, i) == Color.WHITE) ? 0 : 1) * 4) +
                                (((bitmap.getPixel(6 + k * 8, i) == Color.WHITE) ? 0 : 1) * 2) +
                                (((bitmap.getPixel(7 + k * 8, i) == Color.WHITE) ? 0 : 1)));
            }
            // Appends the finished row to command directly after the previous row.
            for (j = 0; j < bitmap.getWidth() / 8; j++) {
                command[z++] = temp[j];
            }
        }

        return command;
    }
}
