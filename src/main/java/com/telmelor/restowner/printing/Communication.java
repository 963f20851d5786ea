/*
 * Runs one open, check, write, check and release exchange with a Star printer on a new thread and
 * reports how far it got. sendCommands holds the caller's lock for the whole exchange, so
 * exchanges sharing a lock object run one after another, while those with different locks may
 * overlap. The outcome travels as a CommunicationResult posted to the main looper, and
 * getCommunicationResultMessage turns it into text.
 */
package com.telmelor.restowner.printing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;

/**
 * Sends commands to a Star printer through StarIO on a thread of its own, one exchange at a time
 * per lock, and reports the outcome to a callback on the main thread.
 */
public class Communication {

    /**
     * Each failure value names the stage that was in progress when the exchange stopped.
     */
    public enum Result {
        Success,
        ErrorOpenPort,
        ErrorBeginCheckedBlock,
        ErrorWritePort,
        ErrorEndCheckedBlock,
        ErrorReadPort,
    }

    /**
     * Pairs the stage reached with a code: 0 on success, otherwise the error code of the
     * StarIOPortException that stopped the exchange.
     */
    public static class CommunicationResult {
        private final Result mResult;
        private final int mCode;

        public CommunicationResult(Result result, int code) {
            mResult = result;
            mCode = code;
        }

        public Result getResult() {
            return mResult;
        }

        public int getCode() {
            return mCode;
        }
    }

    public interface SendCallback {
        void onStatus(CommunicationResult communicationResult);
    }

    /**
     * Opens the port, sends the commands inside a checked block (the printer must be online before
     * and after), and releases the port. The result names the last stage reached.
     */
    public static void sendCommands(final Object lock, final byte[] commands, final String portName, final String portSettings,
                                    final int timeout, final int endCheckedBlockTimeout, final Context context, final SendCallback callback) {
        new Thread(() -> {
            // result is moved forward before each step, so a throw leaves it naming that step; for
            // example, an exception from writePort leaves ErrorWritePort.
            Result result = Result.ErrorOpenPort;
            int code = -1;
            synchronized (lock) {
                StarIOPort port = null;
                try {
                    port = StarIOPort.getPort(portName, portSettings, timeout, context);

                    result = Result.ErrorBeginCheckedBlock;
                    StarPrinterStatus status = port.beginCheckedBlock();
                    // An offline printer is turned into a StarIOPortException so it takes the same
                    // catch path as a port failure.
                    if (status.offline) {
                        throw new StarIOPortException("A printer is offline.");
                    }

                    result = Result.ErrorWritePort;
                    port.writePort(commands, 0, commands.length);

                    result = Result.ErrorEndCheckedBlock;
                    // Applies the caller's endCheckedBlockTimeout to the endCheckedBlock call that
                    // follows.
                    port.setEndCheckedBlockTimeoutMillis(endCheckedBlockTimeout);
                    status = port.endCheckedBlock();
                    if (status.offline) {
                        throw new StarIOPortException("A printer is offline.");
                    }

                    result = Result.Success;
                    code = 0;
                } catch (StarIOPortException e) {
                    code = e.getErrorCode();
                } finally {
                    // port stays null when getPort throws, so only an opened port is released; a
                    // failed release is ignored, so the outcome above still stands.
                    if (port != null) {
                        try {
                            StarIOPort.releasePort(port);
                        } catch (StarIOPortException e) {
                        }
                    }
                }
            }
            // Posting through a main-looper Handler runs the callback on the main thread; with a
            // null callback the exchange runs without any report.
            if (callback != null) {
                final CommunicationResult communicationResult = new CommunicationResult(result, code);
                new Handler(Looper.getMainLooper()).post(() -> callback.onStatus(communicationResult));
            }
        }).start();
    }

    public static String getCommunicationResultMessage(CommunicationResult communicationResult) {
        String message;
        switch (communicationResult.getResult()) {
            case Success:
                message = "Success!";
                break;
            case ErrorOpenPort:
                message = "Fail to openPort";
                break;
            case ErrorBeginCheckedBlock:
                message = "Printer is offline (beginCheckedBlock)";
                break;
            case ErrorWritePort:
                message = "Fail to writePort";
                break;
            case ErrorEndCheckedBlock:
                message = "Printer is offline (endCheckedBlock)";
                break;
            // Reached only by ErrorReadPort, the one value not listed above.
            default:
                message = "Fail to readPort";
                break;
        }
        // For example, a successful exchange yields "Success! (code 0)".
        return message + " (code " + communicationResult.getCode() + ")";
    }
}
