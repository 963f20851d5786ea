package com.telmelor.restowner.printing;

import android.graphics.Bitmap;

import com.starmicronics.starioextension.ICommandBuilder;
import com.starmicronics.starioextension.StarIoExt;

/**
 * Builds Star printer commands with StarIoExt's command builder.
 */
public class PrinterFunctions {

    /** The bitmap as a raster image at the given width, then a partial cut with feed. */
    public static byte[] createRasterData(StarIoExt.Emulation emulation, Bitmap bitmap, int width, boolean bothScale) {
        // The emulation chooses the command set and has to match the printer model.
        ICommandBuilder builder = StarIoExt.createCommandBuilder(emulation);
        builder.beginDocument();
        builder.appendBitmap(bitmap, false, width, bothScale);
        // The cut comes after the image, so each call produces one separately cut piece.
        builder.appendCutPaper(ICommandBuilder.CutPaperAction.PartialCutWithFeed);
        builder.endDocument();
        return builder.getCommands();
    }
}
