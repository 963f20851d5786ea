/*
 * Prints bitmaps on one Bluetooth receipt printer through the posprinter library, with all
 * instances sharing one connection, one POSPrinter, the chosen MAC and two queues as static state.
 * The first instance built starts a worker thread that takes jobs from printXPrinterQueueQ. Each
 * constructor call reconnects when the MAC changes or no printer exists yet, and printImage only
 * enqueues. The connect listener creates the POSPrinter on success and otherwise schedules delayed
 * retries. The worker waits for that printer and then prints each copy on its own short-lived
 * thread.
 */
package com.telmelor.restowner.xprinter;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.telmelor.restowner.LogsHelper;
import com.telmelor.restowner.printing.PrinterStar;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import net.posprinter.IConnectListener;
import net.posprinter.IDeviceConnection;
import net.posprinter.POSConnect;
import net.posprinter.POSPrinter;

public class XPrinter {


    String TAG ="XPrinter";

    /**
     * Shared by every instance; the constructor closes and replaces it when it reconnects.
     */
    static IDeviceConnection curConnect;
    static String currentSelectedMac = "";

    public static LinkedBlockingDeque<XPrinterModel> printXPrinterQueueQ = new LinkedBlockingDeque<XPrinterModel>();
    public static LinkedBlockingDeque<String> doneXPrinterQ = new LinkedBlockingDeque<>();
    /**
     * Set by the listener on CONNECT_SUCCESS and cleared by the constructor before a reconnect.
     * While it is null, runPrintThreadCode prints nothing.
     */
    static POSPrinter printer;
    /**
     * Set once by the first constructor and never reset by this class, so only one worker thread
     * is started.
     */
    public static boolean isXPrinterQStarted = false;

    /**
     * Counts the delayed reconnect attempts; it is reset by the constructor and by a successful
     * connect.
     */
    static int connectionRetryCount = 0;
    /**
     * Caps both the reconnect retries (7 × 2 s, about 14 s) and the worker's waits for a printer
     * (7 × 3 s = 21 s).
     */
    private int tryCount=7;

    /**
     * With the same MAC and a live printer, nothing is reconnected. A new MAC, or a missing
     * connection or printer, closes any old connection and starts an asynchronous connect.
     */
    public XPrinter(String deviceMac ){
        if(!isXPrinterQStarted){
            isXPrinterQStarted = true;
            startBluetoothPrintQueue();
        }

        if(!currentSelectedMac.equals(deviceMac) || curConnect==null || printer==null) {
            printLog("#########----- XPrinter creating connection");
            connectionRetryCount=0;
            // Cleared first so the worker waits for the new connection instead of printing through
            // the old one.
            printer = null;
            currentSelectedMac = deviceMac;
            if(curConnect!=null) {
                printLog("#########----- XPrinter close connection");
                curConnect.close();
            }
            curConnect = POSConnect.createDevice(POSConnect.DEVICE_TYPE_BLUETOOTH);
            curConnect.connect(currentSelectedMac, connectListener);
        }
    }

    /**
     * Returns at once; the bitmap is held by reference in the queue until the worker takes it.
     */
    public void printImage(int printCount, Bitmap printBmp, String imageUrl) {

        printXPrinterQueueQ.add(new XPrinterModel(printCount,  printBmp,  imageUrl));
    }

    private void printLog(String logString){
        Log.d(TAG , logString);
    }

    /**
     * Prints one copy: it initialises the printer, prints the bitmap, feeds a line and makes a
     * partial cut. If no printer exists, that copy is skipped without an error.
     */
    private void runPrintThreadCode(int printCount,Bitmap printBmp,String imageUrl) {

        printLog("#########----- XPrinter printImage: "+imageUrl);

        if(printer!=null){
            printLog("#########----- XPrinter INN printImage: "+imageUrl);
            printer.initializePrinter()
                    .printBitmap(printBmp, 1, 590)
                    .feedLine()
                    .cutHalfAndFeed(1);
            printLog("#########----- XPrinter PRINTING DONE printImage: "+imageUrl);
        }

    }

    private final IConnectListener connectListener = new IConnectListener() {
        @Override
        public void onStatus(int state, String message1, String message2) {
            printLog("#########----- XPrinter Connection response   code: "+state+ " , msg: "+message1 +" , msg2: "+message2);
            // Only CONNECT_SUCCESS creates the printer. States 2 to 6 are ignored, and any other
            // state schedules a reconnect.
            switch (state) {
                case POSConnect.CONNECT_SUCCESS:
                    // connected; a later disconnect gets the full retries again
                    printer = new POSPrinter(curConnect);
                    connectionRetryCount = 0;

                    break;
                case 2:
                    break;
                case 3:
                    break;
                case 4:
                    break;
                case 5:
                    break;
                case 6:
                    break;
                default:

                    printLog("#########-----  Xprinter retrying to connect currentTryCount:"+connectionRetryCount);

                    // The limit is checked before the delayed runnable increments the count, so
                    // after seven retries have run the next failure only logs. Each retry runs on
                    // the main thread after 2000 ms.
                    if(connectionRetryCount<tryCount) {
                        Handler mHandler = new Handler(Looper.getMainLooper());
                        mHandler.postDelayed(() -> {
                            connectionRetryCount++;
                            printLog("#########-----  Xprinter retrying to connect currentTryCount:"+connectionRetryCount +" currentSelectedMac:"+currentSelectedMac);
                            curConnect.connect(currentSelectedMac,connectListener);
                        },2000);
                    }else{
                        printLog("#########-----  Failed to connect to Xprinter after currentTryCount:"+connectionRetryCount);
                    }
                    break;
            }
        }
    };

    private void closeConnection(){
        if(curConnect!=null){
            curConnect.close();
        }
    }

    private void startBluetoothPrintQueue(){

        // Clearing both queues at start drops any jobs or done signals left over from before.
        doneXPrinterQ.clear();
        printXPrinterQueueQ.clear();
        Thread t2 = new Thread(new Runnable() {
            public void run() {

                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                while (true) {
                    try {

                        // take blocks while the queue is empty, so the thread idles until
                        // printImage adds a job.
                        XPrinterModel o = printXPrinterQueueQ.take();


                        LogsHelper.writeStringToFileInDoccumentsFolder("pulled from in bluetoothPrintQueueQ : "+o.imageUrl);
                        int waitCount = 0;
                        // Waits up to 21 s for a printer. After that the job still runs, and its
                        // copies are skipped if the printer is still null.
                        while ((curConnect==null || printer==null )&& waitCount < tryCount) {
                            waitCount++;
                            Thread.sleep(3*1000);
                        }

                        if (o != null) {

                            // Cleared so an old entry cannot end the done-wait below early.
                            doneXPrinterQ.clear();

                            // Starts one thread per copy, each after the one before has finished,
                            // then waits 1 s. Each copy is padded separately.
                            for (int i = 0; i < o.printCount; i++) {
                                // For example, a printCount of 2 runs two threads one after the
                                // other, each printing one padded copy, with a 1 s pause after
                                // each.
                                Thread print_thread = new Thread(new MultithreadingPrint(o.printCount, PrinterStar.addPaddingToBitmap(o.printBmp,10,1), o.imageUrl));
                                print_thread.start();
                                print_thread.join();
                                Thread.sleep(1000);
                            }// end of for------------

                            // Wait up to 8 seconds for the print job to be reported done.
                            doneXPrinterQ.poll(8*1000, TimeUnit.MILLISECONDS);

                            Thread.sleep(200);
                        }
                    } catch (Exception e) {
                        // An exception, including an interrupt, is logged and the loop goes on to
                        // the next job.
                        printLog("#########----- XPrinter print error: " + e);
                        LogsHelper.writeStringToFileInDoccumentsFolder("########## XPrinter print error  " + e.toString());
                    }
                }

            }
        });
        t2.start();

    }

    /**
     * Carries one copy's data onto its own thread. run calls the outer instance's
     * runPrintThreadCode, so it uses the shared printer.
     */
    class MultithreadingPrint implements Runnable{
        Bitmap printBmp;
        int printCount;
        String imageUrl;

        public MultithreadingPrint(int printCount,Bitmap printBmp,String imageUrl){
            this.imageUrl = imageUrl;
            this.printBmp = printBmp;
            this.printCount = printCount;
        }

        @Override
        public void run() {
            runPrintThreadCode(printCount,printBmp,imageUrl );
        }
    }

}
