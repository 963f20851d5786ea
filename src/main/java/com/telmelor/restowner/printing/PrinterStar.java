/*
 * Turns a bitmap image into Star raster commands and sends them to the printer described by
 * StarPrinterData. printMethod fills a PrinterSettings from that data and the given port setting,
 * pads the image on the right, and converts it with the emulation for model index 2. It then
 * passes the bytes to Communication.sendCommands with mCallback as the status listener.
 * addPaddingToBitmap is a static helper that can also be used on its own.
 */
package com.telmelor.restowner.printing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.telmelor.restowner.LogsHelper;
import com.telmelor.restowner.StarPrinterData;
import com.starmicronics.starioextension.StarIoExt;

public class PrinterStar {

    public Context context;
    public PrinterStar(Context context) {
        this.context = context;
    }

    /**
     * The context argument, not the field set by the constructor, is used for the settings manager
     * and for the send call.
     */
    public void printMethod(Bitmap printData
            ,final StarPrinterData starPrinterData, final String connectedPortSetting,
                            Context context) {
        // Any exception ends the call with a log line, and the callback is not invoked.
        try {
            // With null printData this stays empty, and the empty array is still sent.
            byte[] printByte = new byte[0];
            // The raster width comes from the paper size string parsed as an int; "832" gives 832,
            // while a non-numeric or null value keeps 576.
            int i_width = 576;
            try {
                i_width = Integer.parseInt(starPrinterData.getmPaperSize());
            } catch (Exception e) {
            }

            PrinterSettingManager mSettingManager = new PrinterSettingManager(context);
            // The settings start from the constructor values and are then overwritten field by
            // field, so the 576 given here is replaced by i_width.
            PrinterSettings mSettings = new PrinterSettings(0, "", "",
                    "", "", false, 576);
            mSettings.setmPortName(starPrinterData.getmPortName());
            mSettings.setmPortSettings(connectedPortSetting);
            mSettings.setmMacAddress(starPrinterData.getmMacAddress());
            mSettings.setmModelIndex(2);
            mSettings.setmPaperSize(i_width);
            mSettings.setmCashDrawerOpenActiveHigh(false);
            mSettings.setmModelName(starPrinterData.getmModelName());

            StarIoExt.Emulation mEmulation = ModelCapability.getEmulation(mSettings.getModelIndex());
            if (printData != null) {
                // Thirty transparent columns are added on the right only; for example, a 540-wide
                // image becomes 570 wide before it is converted at i_width.
                Bitmap imageToPrint = addPaddingToBitmap(printData, 0, 30);

                printByte = PrinterFunctions.createRasterData(mEmulation, imageToPrint, i_width, false);
            }

            Communication.sendCommands(context, printByte, mSettings.getPortName(), mSettings.getPortSettings(),
                    10000, 30000, context, mCallback);
        } catch (Exception e) {
            LogsHelper.writeStringToFileInDoccumentsFolder("########## star print error " + e.toString());
        }
    }

    /**
     * Any exception thrown while reading the result is swallowed, so the status callback itself
     * never throws.
     */
    private final Communication.SendCallback mCallback = new Communication.SendCallback() {
        @Override
        public void onStatus(Communication.CommunicationResult communicationResult) {
            try {
                String result = Communication.getCommunicationResultMessage(communicationResult);
                boolean isSuccess = communicationResult.getResult() == Communication.Result.Success;
            } catch (Exception e) {

            }
        }
    };

    /**
     * The new width is the original width plus both paddings, the height is unchanged, and the
     * source is drawn at x = paddingLeft, y = 0.
     */
    public static Bitmap addPaddingToBitmap(Bitmap originalBitmap, int paddingLeft, int paddingRight) {
        try {
            int width = originalBitmap.getWidth();
            int height = originalBitmap.getHeight();

            // Calculate the new width after adding padding
            int newWidth = width + paddingLeft + paddingRight;

            // Create a new bitmap with the new width and the original height
            Bitmap paddedBitmap = Bitmap.createBitmap(newWidth, height, originalBitmap.getConfig());

            // Create a Canvas from the padded bitmap
            Canvas canvas = new Canvas(paddedBitmap);

            // Draw a transparent background
            canvas.drawColor(Color.TRANSPARENT);

            // Draw the original bitmap at the left side with padding
            canvas.drawBitmap(originalBitmap, paddingLeft, 0, null);

            return paddedBitmap;
        } catch (Exception e) {
            // If anything fails, the unpadded input is returned, so callers get the original image
            // instead of an exception.
            return originalBitmap;
        }
    }
}
