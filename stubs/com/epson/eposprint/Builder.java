// Stand-in for Epson ePOS-Print's Builder (SDK not served): collects the ESC/POS commands of a
// print job.
package com.epson.eposprint;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import standin.PrinterPort;

public class Builder {
    private final ByteArrayOutputStream commands = new ByteArrayOutputStream();

    public Builder(String printerModel, int lang) throws EposException {
        if (printerModel == null) {
            throw new EposException(EposException.ERR_PARAM, "No printer model");
        }
    }

    /** ESC a: 0 left, 1 center, 2 right. */
    public void addTextAlign(int align) throws EposException {
        if (align < 0 || align > 2) {
            throw new EposException(EposException.ERR_PARAM, "Alignment " + align);
        }
        add(0x1B, 0x61, align);
    }

    /** The given part of the bitmap as a raster image; the mode settings are those of a mono print. */
    public void addImage(Bitmap bitmap, int x, int y, int width, int height, int color, int mode, int halftone,
                         double brightness, int compress) throws EposException {
        if (bitmap == null || width <= 0 || height <= 0) {
            throw new EposException(EposException.ERR_PARAM, "No image");
        }
        byte[] raster = PrinterPort.raster(Bitmap.createBitmap(bitmap, x, y, width, height), width, height);
        commands.write(raster, 0, raster.length);
    }

    /** ESC d: feed lines. */
    public void addFeedLine(int lines) throws EposException {
        add(0x1B, 0x64, lines);
    }

    /** GS V 66 0: feed to the cutter and cut. */
    public void addCut(int type) throws EposException {
        // The type argument is ignored and every cut feeds first, whereas ePOS-Print chooses
        // feeding or not by type.
        add(0x1D, 0x56, 0x42, 0);
    }

    public void clearCommandBuffer() {
        commands.reset();
    }

    byte[] getCommands() {
        return commands.toByteArray();
    }

    private void add(int... bytes) {
        for (int b : bytes) {
            commands.write(b);
        }
    }
}
