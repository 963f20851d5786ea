/*
 * React Native bridge module that prints a receipt image. printImageFromUrl loads a bitmap from a
 * URL or from a local test image, widens it with white margins and hands it to a new thread, which
 * calls runPrintThreadCode. That method picks a driver from the printer name, address and
 * connection type: XPrinter, EpsonPrinter, CommonWifiPrinter, or otherwise the AutoReplyPrint port
 * API, which opens a port, prints each copy and checks the result. On the AutoReplyPrint path,
 * failed opens and failed results retry by recursion up to totalTryCount before the job goes to
 * MainActivity.RetryPrintQueueQ, and outcomes are posted as "printDone" or "printError" on
 * MainActivity.doneQ and doneRetryQ.
 */
package com.telmelor.restowner;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.bratatix.autoreplyprint.AutoReplyPrint;
import com.epson.eposprint.Print;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.telmelor.restowner.commonwifi.CommonWifiPrinter;
import com.telmelor.restowner.epsons.EpsonPrinter;
import com.telmelor.restowner.printing.TestPrint;
import com.telmelor.restowner.xprinter.XPrinter;
import com.sun.jna.Pointer;
import com.zj.btsdk.BluetoothService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class BluetoothPrintModule extends ReactContextBaseJavaModule {

    /**
     * Connection-type labels compared by equals against printer_type, so the match is exact and
     * case-sensitive.
     */
    String BLUETOOTH_TYPE = "Bluetooth";
    String WIFI = "WiFi";
    String USB = "USB";
    static BluetoothService mService;

    /**
     * Highest attempt number on the AutoReplyPrint path: count starts at 1 and a retry runs only
     * while count < 4, so a job gets at most four attempts in a row before queueForRetry.
     */
    int totalTryCount = 4;

    private BluetoothSocket mmSocket;
    private BluetoothDevice mmDevice;
    private OutputStream mmOutputStream;
    private InputStream mmInputStream;

    private ReactApplicationContext reactContext;

    public BluetoothPrintModule(ReactApplicationContext reactContext){
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "BluetoothPrintModule";
    }

    @Override
    public boolean canOverrideExistingModule() {
        return false;
    }

    @Override
    public void initialize() {
    }

    /**
     * Both teardown hooks pass a null callback, so closing here reports nothing back to JS.
     */
    @Override
    public void onCatalystInstanceDestroy() {
        closeConnection(null);
    }

    @Override
    public void invalidate() {
        closeConnection(null);
    }

@ReactMethod
public void printImageFromUrl(String imageUrl, String to, String printer_type, int paperWidth, int printCount, String printerNameValue) {
    // Turning null into empty lets the toLowerCase().contains() checks in runPrintThreadCode run
    // without a NullPointerException.
    printerNameValue = (printerNameValue == null) ? "" : printerNameValue;

    try {
        URL url;
        Bitmap bitmap;

        if (imageUrl.equals("http://restadmin.example/ConvertHTMLtoImage/images/ord4.jpg")) {
            // Use local bitmap for test print
            bitmap = TestPrint.testPrintBitmap();
        } else {
            // Fetch from URL
            url = new URL(imageUrl);
            URLConnection connection = url.openConnection();
            InputStream imageStream = connection.getInputStream();
            // decodeStream returns null for undecodable data; addPaddingToBitmap then throws, and
            // the catch below reports the error and queues the job for retry.
            bitmap = BitmapFactory.decodeStream(imageStream);
            imageStream.close();
        }

        // Add padding to the left and right of the image
        bitmap = addPaddingToBitmap(bitmap, 10, 30);

        // Printing runs on its own thread because the AutoReplyPrint path sleeps between copies
        // and waits on the printer; this method returns as soon as the thread starts.
        Thread thread = new Thread(new MultithreadingPrint(to, printer_type, paperWidth, imageUrl, bitmap, printCount, printerNameValue));
        thread.start();

    } catch (Exception e) {
        e.printStackTrace();
        LogsHelper.writeStringToFileInDoccumentsFolder("########## image error orderId: " + imageUrl + " " + e.toString());
        // Any download, decode or padding failure queues the job for a later retry and adds an
        // error token to both done queues.
        queueForRetry(imageUrl, to, printer_type, paperWidth, printCount, printerNameValue);
        MainActivity.doneQ.offer("printError");
        MainActivity.doneRetryQ.offer("printError");
    }
}

    /**
     * Carries one job's arguments to the worker thread and starts runPrintThreadCode at attempt 1.
     */
    class MultithreadingPrint implements Runnable {

        private String printer_type;

        int paperWidth;
        String imageUrl;
        Bitmap bitmap;
        private String to;
        int printCount;
        String printerNameValue;

        public MultithreadingPrint(String to, String printer_type, int paperWidth, String imageUrl, Bitmap bitmap, int printCount, String printerNameValue) {
            this.printer_type = printer_type;
            this.paperWidth = paperWidth;
            this.imageUrl = imageUrl;
            this.to = to;
            this.bitmap = bitmap;
            this.printCount = printCount;
            this.printerNameValue = printerNameValue;
        }

        @Override
        public void run() {
            int count = 1;
            runPrintThreadCode(count, to, printer_type, paperWidth, imageUrl, bitmap, printCount, printerNameValue);
        }
    }


    /**
     * Returns a new bitmap wider by leftPadding + rightPadding, same height and config, filled
     * white with the original drawn at x = leftPadding so the right strip stays white; e.g. width
     * 576 with 10 and 30 gives 616. A null input throws at getWidth.
     */
    public static Bitmap addPaddingToBitmap(Bitmap originalBitmap, int leftPadding, int rightPadding) {
        // Create a new bitmap with the updated width
        int newWidth = originalBitmap.getWidth() + leftPadding + rightPadding;
        Bitmap newBitmap = Bitmap.createBitmap(newWidth, originalBitmap.getHeight(), originalBitmap.getConfig());

        // Create a canvas for the new bitmap
        Canvas canvas = new Canvas(newBitmap);

        // Fill the background with white
        canvas.drawColor(Color.WHITE);

        // Draw the original bitmap on the canvas
        canvas.drawBitmap(originalBitmap, leftPadding, 0, null);

        return newBitmap;
    }

    /**
     * Thresholds the image to black: a pixel whose red, green and blue all exceed 240 is copied
     * unchanged, every other pixel becomes black with its alpha kept; e.g. (250,250,250) stays,
     * (250,250,200) turns black. Work grows with width × height because each pixel is read and
     * written singly.
     */
    public static Bitmap darkenBitmap(Bitmap originalBitmap) {
        // Create a new bitmap with the same dimensions as the original
        Bitmap darkenedBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), originalBitmap.getConfig());
        // Loop through each pixel in the bitmap
        for (int x = 0; x < originalBitmap.getWidth(); x++) {
            for (int y = 0; y < originalBitmap.getHeight(); y++) {
                int pixel = originalBitmap.getPixel(x, y);
                // Extract the alpha, red, green, and blue components
                int alpha = Color.alpha(pixel);
                int red = Color.red(pixel);
                int green = Color.green(pixel);
                int blue = Color.blue(pixel);
                // Adjust the color components to darken
                if (red > 240 && green > 240 && blue > 240) {
                    // Preserve white pixels
                    darkenedBitmap.setPixel(x, y, pixel);
                } else {
                    // Darken other pixels
                    darkenedBitmap.setPixel(x, y, Color.argb(alpha, 0, 0, 0));
                }
            }
        }
        // Return the darkened bitmap
        return darkenedBitmap;
    }

    /**
     * Prints one job on the calling thread, with count as the attempt number. Checks run in order:
     * name marks an XPrinter, then name or USB address marks an Epson printer, then WiFi goes to
     * CommonWifiPrinter, and anything left uses AutoReplyPrint. Only the AutoReplyPrint path
     * retries, queues for retry or writes to doneQ and doneRetryQ.
     */
    void runPrintThreadCode(int count, String to, String printer_type, int paperWidth, String imageUrl, Bitmap bitmap, int printCount, String printerNameValue) {
        LogsHelper.writeStringToFileInDoccumentsFolder("########## printerNameValue: " + printerNameValue);
//***************************************************** IMPORTANT LOGS ***********************************************************
        System.out.println("########## printerNameValue: " + printerNameValue);
        Log.d("java", "########## printerNameValue: " + printerNameValue);

        // Case-insensitive substring match on the name; a hit routes to XPrinter before any other
        // check, whatever printer_type is.
        boolean isXPrinter = (printerNameValue.toLowerCase().contains("printer01") || printerNameValue.toLowerCase().contains("printer001") || printerNameValue.toLowerCase().contains("printer0001"));
        // Looks at the address string to rather than the name: printer_type must be USB and to,
        // lower-cased, must contain one of the three markers.
        boolean isUSBEpsonPrinter = printer_type.equals(USB) && to != null
                && (to.toLowerCase().contains("0x04b8") 
                    || to.toLowerCase().contains("04b8")
                    || to.toLowerCase().contains("1208"));
        
        // Name markers are compared after lower-casing, so upper- or mixed-case names match too.
        boolean isEpsonPrinter = printerNameValue.toLowerCase().contains("tm-") 
                || printerNameValue.toLowerCase().contains("epson") 
                || isUSBEpsonPrinter;

        if (isXPrinter)
        {
            try { 
                XPrinter xPrinter = new XPrinter(to);
                xPrinter.printImage(printCount, bitmap, imageUrl);
            } catch (Exception e) {
                LogsHelper.writeStringToFileInDoccumentsFolder("########## printer error  " + e.toString());
            }
            
            // Returns whether or not printing worked; XPrinter errors are only logged, with no
            // retry or queue report.
            return;
        }
        else if(isEpsonPrinter)
        {
            // WiFi goes over TCP; any type other than Bluetooth and WiFi counts as USB.
            int connectionType = Print.DEVTYPE_TCP;
            if(printer_type.equals(BLUETOOTH_TYPE)) connectionType = Print.DEVTYPE_BLUETOOTH;
            else if(printer_type.equals(WIFI)) connectionType = Print.DEVTYPE_TCP;
            else connectionType = Print.DEVTYPE_USB;

            // Callback routes messages to logcat and errors to the log file; success is ignored.
            EpsonPrinter epsonPrinter = new EpsonPrinter(to, connectionType, new EpsonPrinter.PrintCallback() {
                @Override
                public void onLog(String message) {
                    Log.d("PrinterLog", message);
                }

                @Override
                public void onError(String message) {
                    LogsHelper.writeStringToFileInDoccumentsFolder("########## printer error  " + message);
                }

                @Override
                public void onSuccess(String message) {
                }
            });

            // The Epson and common WiFi paths print printCount copies and report no completion on
            // doneQ.
            epsonPrinter.printImage(printCount, bitmap, "receipt_image");

            return;
        }

        else if(printer_type.equals(WIFI)){
            try {
                CommonWifiPrinter wifiPrinter = new CommonWifiPrinter(to, new CommonWifiPrinter.PrintCallback() {
                    @Override
                    public void onLog(String message) {
                        Log.d("PrinterLog", message);
                    }

                    @Override
                    public void onError(String message) {
                        LogsHelper.writeStringToFileInDoccumentsFolder("########## printer error  " + message);
                    }

                    @Override
                    public void onSuccess(String message) {
                    }
                });

                // Constructor or print exceptions are only logged, and the method returns without
                // retry.
                wifiPrinter.printImage(printCount, bitmap, "receipt_image");
            } catch (Exception e) {
                LogsHelper.writeStringToFileInDoccumentsFolder("########## printer error  " + e.toString());
            }
            return;
        }

        // Declared outside the try so the catch below can close a port that was opened before the
        // failure.
        Pointer pointer = null;
        try {
                if (printer_type.equals(BLUETOOTH_TYPE)) {
                    // Bluetooth SPP and USB open by the address in to; TCP opens to port 9100 with
                    // 5000 as its timeout argument.
                    pointer = AutoReplyPrint.INSTANCE.CP_Port_OpenBtSpp(to, 0);
                } else if (printer_type.equals(WIFI)) {
                    pointer = AutoReplyPrint.INSTANCE.CP_Port_OpenTcp(null, to, (short) 9100,5000, 0);
                } else if (printer_type.equals(USB)) {
                    pointer = AutoReplyPrint.INSTANCE.CP_Port_OpenUsb(to, 0);
                } else {
                    // Unrecognised printer_type returns with nothing printed, retried or reported.
                    return;
                }

                System.out.println("########## Exception pointer" + printer_type + ":  " + pointer);
                System.out.println("########## Exception count" + count);

                // A null pointer means the port did not open. At count 1, 2 or 3 the method calls
                // itself at once with count + 1, with no delay; at count 4 it queues the job for
                // retry and returns without a doneQ report.
                if (pointer == null) {

                    LogsHelper.writeStringToFileInDoccumentsFolder("########## Exception pointer" + printer_type);
                    Log.d("msg", "########## Exception print count main " + count);
                    if (count < totalTryCount) {
                        LogsHelper.writeStringToFileInDoccumentsFolder("########## Exception retrying count" + count + " orderId: " + imageUrl);
                        Log.d("msg", "########## print count " + count);
                        runPrintThreadCode(count + 1, to, printer_type, paperWidth, imageUrl, bitmap, printCount, printerNameValue);
                    } else {
                        LogsHelper.writeStringToFileInDoccumentsFolder("########## Connect Failed printer_type: " + printer_type + "  try:" + count + " orderId: " + imageUrl);
                        LogsHelper.writeStringToFileInDoccumentsFolder("########## Exception Failed to connect :" + printer_type + ":  orderId: " + imageUrl);
                        Log.d("msg", "########## Exception Failed to connect :" + printer_type + ":  orderId: " + imageUrl);

                        queueForRetry(imageUrl, to, printer_type, paperWidth, printCount, printerNameValue);
                    }
                    return;
                }

                LogsHelper.writeStringToFileInDoccumentsFolder("########## Connect Success printer_type: " + printer_type + "  try:" + count + " orderId: " + imageUrl);
                LogsHelper.writeStringToFileInDoccumentsFolder("########## Printing started printer_type: " + printer_type + "  try:" + count + " orderId: " + imageUrl);
                // Resets the printer and selects multi-byte mode with encoding 1 before any image
                // output.
                AutoReplyPrint.INSTANCE.CP_Pos_ResetPrinter(pointer);
                AutoReplyPrint.INSTANCE.CP_Pos_SetMultiByteMode(pointer);
                AutoReplyPrint.INSTANCE.CP_Pos_SetMultiByteEncoding(pointer, 1);

                // A null or zero-sized bitmap returns here without printing or a queue report.
                if (bitmap == null) 
                {
                    return;
                }
                int bWidth = bitmap.getWidth();
                int bHeight = bitmap.getHeight();
                if (bWidth == 0 || bHeight == 0) {
                    return;
                }
                // Height is scaled to keep the aspect ratio at paperWidth dots: a 616 × 1232
                // bitmap on 576-dot paper gives 1232 / 616 × 576 = 1152 dots, truncated by the int
                // cast.
                int width_dots = paperWidth;
                int height_dots = (int) (bHeight / (double) bWidth * width_dots);
                // Each copy backs the paper to the print position, prints the raster, feeds to the
                // tear position, feeds 5 lines and cuts; it waits 3.5 s between copies but not
                // after the last. A printCount of 0 or less prints nothing.
                for (int i = 0; i < printCount; i++) {
                    AutoReplyPrint.INSTANCE.CP_Label_BackPaperToPrintPosition(pointer);
                    AutoReplyPrint.CP_Pos_PrintRasterImageFromData_Helper.PrintRasterImageFromBitmap(pointer, width_dots, height_dots, bitmap, 2, 0);
                    AutoReplyPrint.INSTANCE.CP_Label_FeedPaperToTearPosition(pointer);
                    
                    AutoReplyPrint.INSTANCE.CP_Pos_FeedLine(pointer, 5);
                    AutoReplyPrint.INSTANCE.CP_Pos_FullCutPaper(pointer);
                    if (printCount > 0 && i != printCount - 1) {
                        try {
                            Thread.sleep(3500);
                        } catch (Exception e) {

                        }
                    }
                }

                // Beep errors are caught inside playBeep, so a failed beep never skips the result
                // check below.
                playBeep(pointer);

                // The success flag is the return of CP_Pos_SetTextBold sent after printing; the
                // QueryPrintResult call that follows, given 30000 as its timeout, does not feed
                // into it.
                boolean isSuccess = AutoReplyPrint.INSTANCE.CP_Pos_SetTextBold(pointer, 0);
                AutoReplyPrint.INSTANCE.CP_Pos_QueryPrintResult(pointer, 30000);
                LogsHelper.writeStringToFileInDoccumentsFolder("########## PHASE 4 PRINTING RESULT_Bold_1: " + isSuccess + " printer_type: " + printer_type + "  try:" + count + " orderId: " + imageUrl);
                // On failure the port is closed and the whole job starts again from a fresh open
                // with count + 1; after the fourth attempt the job is queued for retry and
                // printError is put on both queues.
                if (!isSuccess) {
                    AutoReplyPrint.INSTANCE.CP_Port_Close(pointer);
                    if (count < totalTryCount) {
                        LogsHelper.writeStringToFileInDoccumentsFolder("########## PHASE 5 PRINTING Exception retrying count" + count + " orderId: " + imageUrl);
                        Log.d("msg", "########## PHASE 5 PRINTING print count " + count);
                        runPrintThreadCode(count + 1, to, printer_type, paperWidth, imageUrl, bitmap, printCount, printerNameValue);
                    } else {
                        LogsHelper.writeStringToFileInDoccumentsFolder("########## PHASE 5 PRINTING  Exception Failed to connect :" + printer_type + ": orderId: " + imageUrl);
                        Log.d("msg", "########## PHASE 5 PRINTING Exception Failed to connect :" + printer_type + ":  orderId:" + imageUrl);
                        queueForRetry(imageUrl, to, printer_type, paperWidth, printCount, printerNameValue);
                        MainActivity.doneQ.put("printError");
                        MainActivity.doneRetryQ.put("printError");
                    }
                } else {
                    // Bluetooth ports are closed right away on this worker thread.
                    if (printer_type.equals(BLUETOOTH_TYPE)) {
                        AutoReplyPrint.INSTANCE.CP_Port_Close(pointer);
                    } else {
                        // WiFi and USB ports are closed 8 seconds later on the main looper so
                        // buffered data can drain.
                        final Pointer openPort = pointer;
                        // The delayed task closes only WiFi or USB ports and swallows any error
                        // from the close.
                        new Handler(Looper.getMainLooper()).postDelayed(() -> {
                            try {
                                if (printer_type.equals(WIFI) || printer_type.equals(USB)) {
                                    AutoReplyPrint.INSTANCE.CP_Port_Close(openPort);
                                }
                            } catch (Exception e) {
                            }
                        }, 8000);
                    }
                    try {
                        // printDone is put once the close is scheduled, before the delayed close
                        // has run.
                        MainActivity.doneQ.put("printDone");
                        MainActivity.doneRetryQ.put("printDone");
                    } catch (Exception e) {
                    }
                }
        } catch (Exception e) {
            // Any exception on this path closes the port if it opened and puts printError on both
            // queues; unlike the failure branches above, it does not queue the job for retry.
            if (pointer != null) {
                AutoReplyPrint.INSTANCE.CP_Port_Close(pointer);
            }
            try {
            MainActivity.doneQ.put("printError");
            MainActivity.doneRetryQ.put("printError");
            } catch (Exception ex) {
            }
            LogsHelper.writeStringToFileInDoccumentsFolder("########## printer error printer_type: " + printer_type + "  try:" + count + " orderId: " + imageUrl);
            LogsHelper.writeStringToFileInDoccumentsFolder("########## printer error  " + e.toString());

            Log.d("msg", "########## Exception at main " + count);
            System.out.println("###### Exception is caught main receipt :  " + e.toString());
        }
    }

    /**
     * Puts the job on MainActivity's retry queue as a generic-printer job.
     */
    private void queueForRetry(String imageUrl, String to, String printer_type, int paperWidth, int printCount, String printerNameValue) {
        // Positional constructor call: empty strings and null fill fields this module has no value
        // for, and paperWidth is passed twice, once as int and once as double.
        MainActivity.RetryPrintQueueQ.add(new PrintAllModel(null, imageUrl, to, printer_type, paperWidth, "", "", "", "", "", (double) paperWidth, "", "", "generic", printCount, printerNameValue, reactContext));
    }

    /**
     * Sends a beep with arguments 1 and 500; exceptions are logged and swallowed so the caller
     * carries on.
     */
    private void playBeep(Pointer pointer) {
        try {
            AutoReplyPrint.INSTANCE.CP_Pos_Beep(pointer, 1, 500);
        } catch (Exception e) {
            LogsHelper.writeStringToFileInDoccumentsFolder("########## CP_Pos_Beep: " + e);
        }
    }


    /**
     * Closes the output stream, input stream and socket in that order, skipping nulls. An
     * IOException stops the remaining closes and reaches the callback as its first argument;
     * success passes a message as the second. A null callback reports nothing.
     */
    @ReactMethod
    public void closeConnection(Callback callback) {
        try {
            if (mmOutputStream != null) {
                mmOutputStream.close();
            }
            if (mmInputStream != null) {
                mmInputStream.close();
            }
            if (mmSocket != null) {
                mmSocket.close();
            }
            if (callback != null) {
                callback.invoke(null, "Connection closed successfully");
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (callback != null) {
                callback.invoke(e.toString(), null);
            }
        }
    }
}
