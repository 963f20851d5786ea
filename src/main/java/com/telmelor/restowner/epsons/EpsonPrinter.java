/*
 * Queues bitmap print jobs and sends each copy to an Epson printer at the connection type and
 * address set by the most recent constructor call. printImage puts a job on a shared static deque,
 * and a single drain thread started by the first constructor takes jobs and starts one thread per
 * copy, a second apart. Each copy is scaled to PRINT_WIDTH, turned into ePOS image commands, and
 * sent by opening the printer, reading its status, and sending inside a transaction before
 * closing. Results are logged and posted to the static callback on the main thread.
 */
package com.telmelor.restowner.epsons;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.epson.eposprint.Builder;
import com.epson.eposprint.EposException;
import com.epson.eposprint.Print;
import com.telmelor.restowner.commonwifi.WifiPrinterModel;

import io.invertase.firebase.app.ReactNativeFirebaseApp;

import java.util.concurrent.LinkedBlockingDeque;

public class EpsonPrinter {

    private static final String TAG = "EpsonPrinter Log";
    /**
     * Set by the first constructor; constructors called after it see it set and only retarget the
     * static fields instead of starting another drain thread.
     */
    private static boolean isWifiPrintQueueStarted = false;
    private static int currentConnectionType = Print.DEVTYPE_USB;
    private static String currentTo = "";
    /**
     * Shared by all instances; the drain thread blocks on take() until a job arrives, and the
     * deque is given no capacity, so producers don't wait.
     */
    public static LinkedBlockingDeque<WifiPrinterModel> printWifiQueue = new LinkedBlockingDeque<>();
    private final int maxRetry = 7;
    private final int connectTimeout = 10000;
    private final int socketTimeout = 5000;
    // Static like the target: the newest printer's callback gets the results.
    private static volatile PrintCallback callback;
    /**
     * Target width in dots; getCalculatedImage scales every image to exactly this width, keeping
     * the aspect ratio.
     */
    public int PRINT_WIDTH = 576;

    public EpsonPrinter(String printerIp, int connectionType, PrintCallback callback) {
        EpsonPrinter.callback = callback;
        // Static fields: creating a new EpsonPrinter redirects jobs still queued or in flight, and
        // their results, to the new printer.
        currentTo = printerIp;
        currentConnectionType = connectionType;
        printMsg("printerIp: " + printerIp);
        printMsg("connectionType: " + connectionType);

        if (!isWifiPrintQueueStarted){
            isWifiPrintQueueStarted = true;
            startWifiPrintQueue();
        }
    }

    private static void printMsg(String msg){
        Log.d(TAG, msg);
    }

    /**
     * Returns at once; printing happens later on other threads, and its outcome arrives only
     * through the callback.
     */
    public void printImage(int printCount, Bitmap bitmap, String imageName) {
        printWifiQueue.add(new WifiPrinterModel(printCount, bitmap, imageName));
    }

    /**
     * Inner class, so run() works through the enclosing printer's methods; it carries one copy's
     * job data to runPrintThreadCode.
     */
    class MultiThreadPrint implements Runnable{
        int printCount = 0;
        Bitmap bitmap = null;
        String imageName = null;

        public MultiThreadPrint(int printCount, Bitmap bitmap, String imageName) {
            this.printCount = printCount;
            this.bitmap = bitmap;
            this.imageName = imageName;
        }

        @Override
        public void run() {
            runPrintThreadCode(printCount, bitmap, imageName);
        }
    }
    /**
     * Scales first, then runPrintSequence starts yet another thread, so the MultiThreadPrint
     * thread finishes quickly while the send waits for the class lock.
     */
    private void runPrintThreadCode(int printCount, Bitmap bitmap, String imageName) {

        runPrintSequence(getCalculatedImage(bitmap));
    }

    private void runPrintSequence(Bitmap bitmap) {
        new Thread(() -> {
            // One copy at a time reaches the printer.
            synchronized (EpsonPrinter.class) {
                Result resultPrint = new Result();
                Builder builder = null;
                try {
                    // createImagePrintData recycles the bitmap it gets, so hand it a mutable copy
                    Bitmap copiedBitmap = bitmap.copy(
                            bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, true);
                    // Returns null if the bitmap is null or the Builder constructor throws; the
                    // throw below turns that into an error report.
                    builder = createImagePrintData(resultPrint, copiedBitmap);
                    if (builder == null) {
                        throw new Exception("Builder is null");
                    }

                    print(builder, resultPrint);

                    boolean noException = resultPrint.getEposException() == null && resultPrint.getEpsonIoException() == null;
                    // The print-success bit or the exact value 16777222 counts as printed; anything
                    // else, or any exception, is reported as an error, and this attempt is never
                    // retried even though maxRetry is declared.
                    boolean printed = (resultPrint.getPrinterStatus() & Print.ST_PRINT_SUCCESS) == Print.ST_PRINT_SUCCESS || resultPrint.getPrinterStatus() == 16777222;
                    if (!noException || !printed) {
                        Log.e(TAG, "Attempt 1 failed. PrinterStatus=" + resultPrint.getPrinterStatus()
                                + ", EposException=" + resultPrint.getEposException()
                                + ", EpsonIoException=" + resultPrint.getEpsonIoException());
                        error("Print failed. PrinterStatus=" + resultPrint.getPrinterStatus()
                                + ", EposException=" + resultPrint.getEposException());
                    } else {
                        success("Printed successfully");
                    }
                } catch (Exception e) {
                    // Also catches failures from the bitmap copy and the null-builder throw, so
                    // each copy thread ends with exactly one success or error post.
                    Log.e("PRINT_RETRY", "Attempt 1 crashed: " + e.getMessage(), e);
                    error("Print failed: " + e.getMessage());
                } finally {
                    // Clearing the buffer runs after the result is posted; its exceptions are
                    // swallowed so they can't produce a second report.
                    if (builder != null) {
                        try {
                            builder.clearCommandBuffer();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }).start();
    }


    private void startWifiPrintQueue() {
        // Drops anything added before the drain thread exists.
        printWifiQueue.clear();
        Thread wifiThread = new Thread(() -> {
            // Never exits; the catch reports errors, including an interrupt, and the loop goes on
            // to the next take().
            while (true) {
                try {
                    WifiPrinterModel item = printWifiQueue.take();
                    log("Pulled from queue: " + item.imageName);

                    // With printCount 3, threads start at 0, 1 and 2 seconds, and the next job is
                    // taken about 3.5 seconds after this one; a count of 0 or less starts nothing
                    // and only pauses 0.5 seconds.
                    for (int i = 0; i < item.printCount; i++) {
                        // One thread per copy, each started a second apart; each opens its own
                        // printer connection once the copy before it is done.
                        new Thread(new MultiThreadPrint(item.printCount, item.bitmap, item.imageName)).start();
                        Thread.sleep(1000);
                    }

                    Thread.sleep(500);
                } catch (Exception e) {
                    error("Queue error: " + e.getMessage());
                }
            }
        });
        wifiThread.start();
    }

    private void log(String msg) {
        Log.d(TAG, msg);
        // The posted task reads the static callback again when it runs on the main thread, so a
        // callback set by a newer printer in between gets the message.
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onLog(msg));
        }
    }

    private void success(String msg) {
        Log.d(TAG, msg);
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(msg));
        }
    }

    private void error(String msg) {
        Log.e(TAG, msg);
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onError(msg));
        }
    }

    /**
     * Bluetooth turns compression on for the image; all other types send it uncompressed.
     */
    private int getCompress(int connectionType) {
        if (connectionType == Print.DEVTYPE_BLUETOOTH) {
            return 1;
        }
        return 0;
    }


    /**
     * All three methods are invoked on the main looper thread, never on the print threads.
     */
    public interface PrintCallback {
        void onLog(String message);

        void onSuccess(String message);

        void onError(String message);
    }



    /**
     * Resets the result, then builds left-aligned commands: the whole bitmap from origin 0,0, one
     * feed line and a cut, with compression from getCompress. On an EposException the exception is
     * stored and whatever builder exists is returned. The bitmap is recycled in every case, so
     * callers must pass one they no longer need.
     */
    private Builder createImagePrintData(Result result, final Bitmap prnBitmap) {
        Builder builder = null;
        String buttonName = "ANK";

        if (result == null) {
            return null;
        }

        if(prnBitmap == null){
            return null;
        }

        // Initial Result Value
        result.setPrinterStatus(0);
        result.setBatteryStatus(0);
        result.setEposException(null);
        result.setEpsonIoException(null);

        try {

            builder = new Builder("TM-P80", new SpnModelsItem(buttonName, 0).getModelConstant());
            builder.addTextAlign(0);

            builder.addImage(prnBitmap, 0, 0,
                    prnBitmap.getWidth(),
                    prnBitmap.getHeight(),
                    1,
                    0 ,
                    0 ,
                    -2.0,
                    getCompress(currentConnectionType));

            builder.addFeedLine(1);
            builder.addCut(1);
        } catch (EposException e) {
            result.setEposException(e);
        }finally {

            if(prnBitmap != null){
                if(!prnBitmap.isRecycled()) {
                    prnBitmap.recycle();
                }
            }
        }
        return builder;
    }


    /**
     * Status and battery come back through one-element arrays, the ePOS out-parameter style.
     */
    private void print(Builder builder, Result result) {

        int[] status = new int[1];
        int[] battery = new int[1];

        if (builder == null) {
            return;
        }

        if (result == null) {
            return;
        }

        // Initial Result Value
        result.setPrinterStatus(0);
        result.setBatteryStatus(0);
        result.setEposException(null);
        result.setEpsonIoException(null);


        boolean isPrintable = false;
        boolean isBeginTransaction = false;
        // A new Print object is made for every copy, using the application context.
        Print printer = new Print(ReactNativeFirebaseApp.getApplicationContext());

        printMsg("deviceType: " + currentConnectionType);
        printMsg("deviceName: " + currentTo);

        // Open Printer
        try {
            printer.openPrinter(currentConnectionType, currentTo, 0, -2, -2);

        } catch (EposException e) {
            // Opening failed, so the method returns without closing; the printer was never opened.
            result.setEposException(e);
            return;
        }


        try {


            // Get Status
            printer.getStatus(status, battery);

            result.setPrinterStatus(status[0]);
            result.setBatteryStatus(battery[0]);

            // Check printer status
            isPrintable = isPrintable(result);

            // Data is sent only when the off-line and no-response bits are both clear; otherwise the
            // method returns with the read status and no exception.
            if (isPrintable) {
                // Zeroed so that the values set after sendData come only from the send, not from
                // the earlier status read.
                status[0] = 0;
                battery[0] = 0;

                // Start Transaction
                printer.beginTransaction();
                isBeginTransaction = true;

                // Send Print Data
                printer.sendData(builder, 10000, status, battery);

                result.setPrinterStatus(status[0]);
                result.setBatteryStatus(battery[0]);
            }
            // Catch EposException

        } catch (EposException e) {
            result.setEposException(e);
        } finally {

            // End Transaction
            if (isBeginTransaction) {
                try {
                    printer.endTransaction();
                }
                // Catch EposException
                catch (EposException e) {
                }
            }
        }

        // Close Printer
        try {
            // Reached on every path after a successful open, so the connection is released for the
            // next copy waiting on the lock.
            printer.closePrinter();
        }
        // Catch EposException
        catch (EposException e) {
        }
    }


    /**
     * Any status with the off-line bit set returns false even if other bits are set; a status of 0
     * returns true.
     */
    private boolean isPrintable(Result result) {
        if (result == null) {
            return false;
        }

        int status = result.getPrinterStatus();

        // The off-line or no-response bit in the status blocks printing.
        if ((status & Print.ST_OFF_LINE) == Print.ST_OFF_LINE) {
            return false;
        }

        if ((status & Print.ST_NO_RESPONSE) == Print.ST_NO_RESPONSE) {
            return false;
        }

        return true;
    }


    /**
     * A 384x1000 bitmap gives ratio 1.5 and a 576x1500 result; a wider image is scaled down the
     * same way, with the height truncated to an int. Filtering is off, so pixels are sampled
     * without smoothing.
     */
    private Bitmap getCalculatedImage(Bitmap bitmap) {
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();

        float ratio = (float) PRINT_WIDTH / originalWidth;

        int newWidth = PRINT_WIDTH;
        int newHeight = (int) (originalHeight * ratio);

        return Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false);
    }

}
