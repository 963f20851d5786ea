/*
 * Drives Bluetooth printing of one pending bitmap job held in static fields. addToPrint stores the
 * printer address, copy count and image. printQueue then starts a connection, waits, or, once the
 * service reports state 3, marks printing and runs printOrder on a new thread; that thread sends
 * each copy through ESCPOSBTApi and closes the connection after a pause. mHandler receives the
 * service's messages on the main thread and calls printQueue again once connected. Failures become
 * error codes such as E003, which getErrorMessage maps to user text.
 */
package com.telmelor.restowner.escposprint;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.zj.btsdk.BluetoothService;
import com.zj.btsdk.PrintPic;

import java.net.Socket;
import java.util.ArrayList;

public class BTPrintUtil {

    /**
     * Passed to each new BluetoothService in connectPrinter, so it has to be set before the first
     * printQueue call.
     */
    public static Context context;
    static Socket echoSocket;
    static ArrayList<String> orderList = new ArrayList<>();
    /**
     * Set by printQueue and cleared by the worker thread, so volatile keeps the flag visible
     * across threads; while it is true a second job cannot start.
     */
    static volatile boolean printing = false;
    static BluetoothService mService = null;
    static BluetoothDevice con_dev = null;
    public static String macAddress = "";
    /**
     * Pending job read by the worker thread when it starts; addToPrint overwrites it, so only the
     * latest request is kept.
     */
    public static int countCurrent = 1;
    public static Bitmap bitmapCurrent = null;
    public static String urlCurrent = "";

    /**
     * Prints count copies and builds a fresh encoder for each one; a count of zero or less prints
     * nothing. The first exception stops the remaining copies, and its message (E003 from
     * printImage) is reported.
     */
    public static void printOrder(int count, Bitmap bitmap) {

        try {
            while (count > 0) {
                ESCPOSBTApi escpos = new ESCPOSBTApi(mService);
                escpos.printImage(bitmap);
                count--;
            }
        } catch (Exception e) {
            Log.e("Service", "failed", e);
            sendError(e.getMessage());
        }
    }

    /**
     * Only records the job; nothing is sent until printQueue runs.
     */
    public static void addToPrint(String macAddress, int count, Bitmap bitmap, String url) {

        BTPrintUtil.macAddress = macAddress;
        BTPrintUtil.countCurrent = count;
        BTPrintUtil.bitmapCurrent = bitmap;
        BTPrintUtil.urlCurrent = url;
    }

    /**
     * Returns true only when a print thread was started. Synchronized so the check and the setting
     * of printing cannot interleave between the main-thread handler and other callers.
     */
    public static synchronized boolean printQueue() {
        try {
            if (printing)
                return false;
            // state 0: not connected
            if (mService == null || mService.getState() == 0) {
                // Uses the stored address, so addToPrint must be called first.
                connectPrinter(BTPrintUtil.macAddress);
                return false;
            }
            // still connecting: the handler calls this again once state 3 is reached
            if (mService.getState() != 3) {
                return false;
            }
            printing = true;
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    printOrder(countCurrent, bitmapCurrent);

                    try {
                        // Keeps the link open for three seconds after the last write before the
                        // service is stopped.
                        Thread.sleep(3000);
                    } catch (Exception e) {
                    }
                    closeConnection();
                    // Cleared only after closing, so the next job starts from a new connection.
                    printing = false;
                }
            });
            thread.start();
            return true;
        } catch (Exception e) {
        }
        return false;
    }

    public static void closeConnection() {
        try {
            if (mService != null)
                mService.stop();
        } catch (Exception ex) {
        }
    }

    private static void sendError(String err) {
        // The error code goes in the message extra, and getErrorMessage turns it into text.
        Intent intent = new Intent("com.telmelor.restowner.PRINTER_NOTIFICATION");
        intent.putExtra("message", err);
        intent.putExtra("messageType", "error");
        sendMessage(intent);
    }

    private static String getAppName(Context context) {
        return (String) context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
    }

    /**
     * Bound to the main looper, so a printQueue call made from here runs on the UI thread and only
     * starts the worker thread.
     */
    private static final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 6: // connection failed
                    sendError("E003");
                    break;
                case 1: // state change; state 3 means connected
                    if (msg.arg1 == 3) {
                        printQueue();
                    }

                    break;
            }
        }
    };

    public static void connectPrinter(String macAddress) {
        try {
            // A new service is created on every connect and replaces the previous one; the outcome
            // arrives later through mHandler, not here.
            mService = new BluetoothService(context, mHandler);
            if (!mService.isAvailable()) {
                sendError("E003");
                return;
            }
            con_dev = mService.getDevByMac(macAddress);
            mService.connect(con_dev);
        } catch (Exception e) {
            sendError("E003");
        }
    }

    private static void testPrint() {
        PrintPic pg = new PrintPic();
        pg.initCanvas(518);
        pg.initPaint();
        Paint p = new Paint();
        p.setAntiAlias(true);
        p.setColor(Color.BLACK);
        p.setStyle(Paint.Style.FILL);

        try {
            Thread.sleep(2000);
        } catch (Exception e) {

        }
    }

    private static void sendMessage(Intent intent) {
    }

    /**
     * Unknown or null codes fall back to the generic text.
     */
    public static String getErrorMessage(String err) {
        String errMsg = "Print failed.";
        if ("E001".equals(err))
            errMsg = "Print failed. Order details could not be fetched. Please check internet connection.";
        else if ("E002".equals(err))
            errMsg = "Print failed. Error converting data. Please check internet connection.";
        else if ("E003".equals(err))
            errMsg = "Print failed. Please check printer connection.";
        return errMsg;
    }
}
