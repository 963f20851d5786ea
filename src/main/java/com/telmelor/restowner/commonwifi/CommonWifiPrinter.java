/*
 * Prints bitmaps on a network printer at port 9100 through one process-wide job queue. Each
 * constructor call records the printer address and callback, starts the queue thread on first use,
 * and opens an idle connection on a background thread with retries, while printImage only
 * enqueues. The queue thread waits for that idle connection as a sign the printer is reachable,
 * closes it, then prints each copy over its own short-lived socket via PrinterImageUtils. Socket,
 * stream, address and callback are static, so all instances share them.
 */
package com.telmelor.restowner.commonwifi;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.LinkedBlockingDeque;

public class CommonWifiPrinter {

    private static final String TAG = "WifiPrinter";

    // Queue + global connection
    public static LinkedBlockingDeque<WifiPrinterModel> printWifiQueue = new LinkedBlockingDeque<>();
    /**
     * The idle connection made by connectPrinter; the queue thread checks it only as proof the
     * printer answered, and no print bytes go through it.
     */
    private static volatile Socket socket;
    private static volatile OutputStream outputStream;
    /**
     * Address used both by the connect thread and by every copy's own socket; only the constructor
     * changes it.
     */
    private static String currentPrinterIp = "";

    private static boolean isWifiPrintQueueStarted = false;

    // Static like the queue it reports for: the newest printer's callback gets the results.
    private static volatile PrintCallback callback;

    // Retry config
    private final int maxRetry = 7;
    /**
     * Connect timeout in ms; with maxRetry 7 and a 3 s pause after each failure, connectPrinter
     * can run about 7 × (10 + 3) = 91 s before giving up.
     */
    private final int connectTimeout = 10000;
    private final int socketTimeout = 5000;

    // Callback interface
    public interface PrintCallback {
        void onLog(String msg);
        void onSuccess(String msg);
        void onError(String msg);
    }

    // ================= CONSTRUCTOR =================
    public CommonWifiPrinter(String printerIP, PrintCallback callback) {

        // Every instance overwrites the shared callback, so results of jobs queued through earlier
        // instances are reported to this one.
        CommonWifiPrinter.callback = callback;

        // Start queue only once
        if (!isWifiPrintQueueStarted) {
            isWifiPrintQueueStarted = true;
            startWifiPrintQueue();
        }

        // Reuse existing connection if already connected
        if (currentPrinterIp.equals(printerIP)
                && socket != null
                && !socket.isClosed()) {
            // Same address with an open idle socket: nothing to reconnect.
            return;
        }

        log("Creating new printer connection");

        // The address is set before connecting because connectPrinter snapshots it, and a connect
        // thread still running for an older address drops its socket once it sees the change.
        currentPrinterIp = printerIP;
        closeConnection();
        connectPrinter();
    }

    // ================= PUBLIC PRINT =================
    public void printImage(int printCount, Bitmap bitmap, String imageName) {
        // Only queues the job; add does not block on this unbounded deque, and the queue thread
        // prints jobs later in arrival order.
        printWifiQueue.add(new WifiPrinterModel(printCount, bitmap, imageName));
    }

    // ================= CONNECT WITH RETRY =================
    private void connectPrinter() {

        // Snapshot kept so the check under the lock can tell whether the constructor has since
        // switched printers.
        final String printerIp = currentPrinterIp;
        new Thread(() -> {

            boolean connected = false;

            for (int attempt = 1; attempt <= maxRetry; attempt++) {

                if (connected) break;

                try {

                    log("Trying printer connection attempt: " + attempt);

                    Socket newSocket = new Socket();
                    newSocket.connect(
                            new InetSocketAddress(printerIp, 9100),
                            connectTimeout
                    );

                    newSocket.setSoTimeout(socketTimeout);
                    // Same lock as closeConnection, so socket and outputStream are installed or
                    // cleared together.
                    synchronized (CommonWifiPrinter.class) {
                        // A newer printer address, or a connection made meanwhile, wins; this
                        // one is dropped.
                        if (!printerIp.equals(currentPrinterIp) || (socket != null && !socket.isClosed())) {
                            newSocket.close();
                            break;
                        }
                        socket = newSocket;
                        outputStream = socket.getOutputStream();
                    }

                    connected = true;
                    success("Printer connected successfully");

                } catch (UnknownHostException e) {
                    // Specific exceptions precede their supertypes (ConnectException is a
                    // SocketException, all are IOExceptions), as Java requires; only the message
                    // differs.
                    error("Invalid printer IP address");

                } catch (ConnectException e) {
                    error("Unable to connect to printer");

                } catch (SocketTimeoutException e) {
                    error("Printer connection timed out");

                } catch (SocketException e) {
                    error("Printer socket error");

                } catch (IOException e) {
                    error("Printer I/O error: " + e.getMessage());

                } catch (Exception e) {
                    error("Connection failed: " + e.getMessage());
                }

                // The pause follows failures only; after a success the check at the top of the
                // next pass ends the loop.
                if (!connected) {
                    try { Thread.sleep(3000); } catch (Exception ignored) {}
                }
            }

        }).start();
    }

    // ================= PRINT THREAD =================
    class MultiThreadPrint implements Runnable {

        int printCount;
        Bitmap bitmap;
        String imageName;

        public MultiThreadPrint(int printCount, Bitmap bitmap, String imageName) {
            this.printCount = printCount;
            this.bitmap = bitmap;
            this.imageName = imageName;
        }

        @Override
        public void run() {
            // printCount is passed along, but runPrintThreadCode sends exactly one copy; the queue
            // loop supplies the repetition.
            runPrintThreadCode(printCount, bitmap, imageName);
        }
    }

    // ================= PRINT CODE =================
    private void runPrintThreadCode(int printCount, Bitmap bitmap, String imageName) {

        OutputStream out = null;
        Socket thisSocket = null;

        try {
            log("Opening printer connection for: " + imageName);

            // A fresh socket per copy, separate from the shared idle one, so each copy is a
            // complete session that ends when this socket closes.
            thisSocket = new Socket();
            thisSocket.connect(
                    new InetSocketAddress(currentPrinterIp, 9100),
                    connectTimeout
            );

            thisSocket.setSoTimeout(socketTimeout);

            out = thisSocket.getOutputStream();

            out.write(new byte[]{});
            out.write(new byte[]{});

            // Print image
            PrinterImageUtils.printImage(out, bitmap);

            // Spacing
            out.write("\n\n".getBytes());

            out.write(new byte[]{});
            out.write(new byte[]{});

            // Flush before closing so the whole raster reaches the socket.
            out.flush();

            success("Printed successfully: " + imageName);

        } catch (Exception e) {
            error("Print failed: " + e.getMessage());
        } finally {

            // Each cleanup step has its own try so one failure does not skip the rest; closing the
            // stream also closes the socket, so the later steps may throw and are ignored.
            try { if (out != null) out.close(); } catch (Exception ignored) {}

            try { if (thisSocket != null) thisSocket.shutdownOutput(); } catch (Exception ignored) {}
            try { if (thisSocket != null) thisSocket.shutdownInput(); } catch (Exception ignored) {}

            try {
                if (thisSocket != null && !thisSocket.isClosed()) {
                    thisSocket.close();
                }
            } catch (Exception ignored) {}

            log("Printer connection closed for: " + imageName);
        }
    }

    // ================= QUEUE THREAD =================
    private void startWifiPrintQueue() {

        // Runs once per process through the constructor's flag, so jobs added before the first
        // constructor call are discarded here.
        printWifiQueue.clear();

        new Thread(() -> {

            queue:
            while (true) {
                try {

                    // take blocks until a job arrives; jobs run strictly one at a time.
                    WifiPrinterModel model = printWifiQueue.take();

                    log("Pulled from queue: " + model.imageName);

                    int retry = 0;

                    while (socket == null
                            || socket.isClosed()
                            || outputStream == null) {

                        // At most 7 checks with 3 s sleeps, about 21 s, then the job is dropped
                        // with an error and the loop takes the next one.
                        if (retry >= maxRetry) {
                            error("Printer not connected");
                            continue queue;
                        }

                        retry++;
                        Thread.sleep(3000);
                    }
                    // The printer answered; its idle connection is released so that the job's
                    // own connection is the only one.
                    closeConnection();

                    // One copy at a time, each on its own connection.
                    for (int i = 0; i < model.printCount; i++) {
                        // Copies run one after another: join waits for each, then 1 s passes. With
                        // printCount 3 that is three connections and 3 s of pauses plus the 0.5 s
                        // below; 0 or less prints nothing.
                        Thread copy = new Thread(new MultiThreadPrint(model.printCount, model.bitmap, model.imageName));
                        copy.start();
                        copy.join();
                        Thread.sleep(1000);
                    }

                    // closeConnection above cleared the shared socket, so the next job passes the
                    // wait only after a later constructor call has connected again.
                    Thread.sleep(500);

                } catch (Exception e) {
                    // InterruptedException from take or sleep lands here too, and the loop goes
                    // on.
                    error("Queue error: " + e.getMessage());
                }
            }

        }).start();
    }

    // ================= CLOSE =================
    public void closeConnection() {
        // A socket already closed stays non-null here, but the isClosed checks in the constructor
        // and queue still treat it as absent.
        synchronized (CommonWifiPrinter.class) {
            try {
                if (outputStream != null) {
                    outputStream.close();
                    outputStream = null;
                }
            } catch (Exception ignored) {}

            try {
                if (socket != null && !socket.isClosed()) {
                    socket.close();
                    socket = null;
                }
            } catch (Exception ignored) {}
        }
    }

    // ================= LOG HELPERS =================
    private void log(String msg) {
        // Posted to the main looper, so callback methods run on the UI thread even when called
        // from worker threads. The static field is read again when the post runs, so an instance
        // created in the meantime receives the message.
        Log.d(TAG, msg);
        if (callback != null)
            new Handler(Looper.getMainLooper()).post(() -> callback.onLog(msg));
    }

    private void success(String msg) {
        Log.d(TAG, msg);
        if (callback != null)
            new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(msg));
    }

    private void error(String msg) {
        Log.e(TAG, msg);
        if (callback != null)
            new Handler(Looper.getMainLooper()).post(() -> callback.onError(msg));
    }
}
