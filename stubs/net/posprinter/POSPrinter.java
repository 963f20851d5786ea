// Stand-in for the XPrinter SDK's POSPrinter (SDK not served): writes ESC/POS to a connection.
package net.posprinter;

import android.graphics.Bitmap;

import standin.PrinterPort;

public class POSPrinter {
    private final IDeviceConnection connection;

    public POSPrinter(IDeviceConnection connection) {
        this.connection = connection;
    }

    public POSPrinter initializePrinter() {
        connection.sendData(new byte[]{0x1B, 0x40});
        return this;
    }

    /** ESC a alignment, then the bitmap as a raster image width dots wide. */
    public POSPrinter printBitmap(Bitmap bitmap, int alignment, int width) {
        int height = Math.max(1, (int) ((long) bitmap.getHeight() * width / bitmap.getWidth()));
        connection.sendData(new byte[]{0x1B, 0x61, (byte) alignment});
        connection.sendData(PrinterPort.raster(bitmap, width, height));
        return this;
    }

    public POSPrinter feedLine() {
        connection.sendData(new byte[]{0x0A});
        return this;
    }

    /** GS V 66 n: feed n lines and cut half. */
    public POSPrinter cutHalfAndFeed(int lines) {
        connection.sendData(new byte[]{0x1D, 0x56, 0x42, (byte) lines});
        return this;
    }
}
