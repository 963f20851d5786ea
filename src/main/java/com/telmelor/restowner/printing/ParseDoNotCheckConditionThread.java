/*
 * Runs one request-and-reply exchange with a Star printer port on a worker thread while holding a
 * lock shared with its caller. It either reuses a port it was given or opens one by name, and
 * fails early if a status read comes back empty. It then writes the parser's commands and polls
 * the port, adding each read to one growing buffer and re-parsing that whole buffer until the
 * parser reports success or about one second passes. The outcome and an error code are posted to
 * the main thread through the callback.
 */
package com.telmelor.restowner.printing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;
import com.starmicronics.stario.StarPrinterStatus;
import com.starmicronics.starioextension.IPeripheralCommandParser;

import java.util.ArrayList;
import java.util.List;

class ParseDoNotCheckConditionThread extends Thread {

    /**
     * This stays null when the first constructor is used, and run() relies on that to tell a port
     * passed in by the caller from one it opened itself.
     */
    private String mPortName = null;
    private Communication.SendCallback mCallback;
    private final Object mLock;
    private IPeripheralCommandParser mParser;
    private StarIOPort mPort;
    private Context mContext;
    private String mPortSettings;
    private int mTimeout;

    /**
     * Uses a port that is already open; because mPortName stays null, run() never releases it.
     */
    ParseDoNotCheckConditionThread(Object lock, IPeripheralCommandParser parser, StarIOPort port, Communication.SendCallback callback){
        mLock     = lock;
        mParser   = parser;
        mPort     = port;
        mCallback = callback;
    }

    /**
     * The port is opened by name inside run() and released there when the exchange ends.
     */
    ParseDoNotCheckConditionThread(Object lock, IPeripheralCommandParser parser, String portName, String portSettings, int timeout, Context context, Communication.SendCallback callback) {
        mLock         = lock;
        mParser       = parser;
        mPortName     = portName;
        mPortSettings = portSettings;
        mTimeout      = timeout;
        mContext      = context;
        mCallback     = callback;
    }

    @Override
    public void run() {

        // Each stage sets result before the step that may throw, so a caught StarIOPortException
        // reports the stage that failed; callbackCode stays -1 unless the exchange succeeds or an
        // exception supplies a code.
        Communication.Result result    = Communication.Result.ErrorOpenPort;
        int callbackCode = -1;

        // Holding mLock across open, write, read and release makes threads that share this lock
        // object run their exchanges one after another.
        synchronized (mLock) {
            try{
                if(mPort == null) {
                    // With neither a port nor a name, the callback gets ErrorOpenPort with code -1
                    // and nothing is opened.
                    if(mPortName == null) {
                        resultSendCallback(result, callbackCode, mCallback);
                        return;
                    }

                    mPort = StarIOPort.getPort(mPortName, mPortSettings, mTimeout, mContext);
                }

                result = Communication.Result.ErrorWritePort;
                StarPrinterStatus status = mPort.retreiveStatus();
                // An empty status reply is thrown as a port exception; it is caught below and
                // reported as ErrorWritePort.
                if(status.rawLength == 0) {
                    throw new StarIOPortException("Unable to communicate with printer.");
                }

                result = Communication.Result.ErrorWritePort;
                byte[] commandsToSend = mParser.createSendCommands();
                mPort.writePort(commandsToSend, 0, commandsToSend.length);

                result = Communication.Result.ErrorReadPort;

                List<Byte> commands  = new ArrayList<Byte>();
                byte[] buffer        = new byte[1024];
                long startCheckTime  = System.currentTimeMillis();

                // The loop exits on a successful parse or once more than 1000 ms have passed since
                // startCheckTime; the time check runs before every read.
                while (true) {
                    if(1000 < (System.currentTimeMillis() - startCheckTime)) {
                        result = Communication.Result.ErrorReadPort;
                        break;
                    }
                    try
                    {
                        Thread.sleep(10);
                    }
                    catch(InterruptedException e)
                    {}

                    // A size of zero means no data has arrived yet, so the loop sleeps 10 ms and
                    // polls again.
                    int size = mPort.readPort(buffer, 0, buffer.length);
                    if(0 < size) {

                        for (int i = 0; i < size; i++) {
                            commands.add(buffer[i]);
                        }

                        // The whole reply gathered so far is copied and parsed on every read, so a
                        // reply split across reads still parses; for example, 3 bytes and then 5
                        // bytes leads to a second parse over all 8.
                        byte[] commandList = new byte[commands.size()];
                        int commandSize    = commands.size();

                        for (int i = 0; i < commandSize; i++) {
                            commandList[i] = commands.get(i);
                        }

                        IPeripheralCommandParser.ParseResult parseResult = mParser.parse(commandList, commandSize);

                        if(parseResult == IPeripheralCommandParser.ParseResult.Success) {
                            result = Communication.Result.Success;
                            callbackCode = 0;
                            break;
                        }
                    }
                }
            } catch (StarIOPortException e) {
                // The exchange stops here, and result keeps the stage value it was last given.
                callbackCode = e.getErrorCode();
            }

            // Only a port this thread opened by name is released; errors during release are
            // ignored so the callback still fires.
            if(mPort != null && mPortName != null) {
                try {
                    StarIOPort.releasePort(mPort);
                }
                catch(StarIOPortException e){}
                mPort = null;
            }
            resultSendCallback(result, callbackCode, mCallback);
        }
    }

    /**
     * Posting to the main looper makes onStatus run on the UI thread; a null callback means
     * nothing is reported.
     */
    private static void resultSendCallback(final Communication.Result result,
                                           final int callbackCode, final Communication.SendCallback callback) {
        if (callback != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onStatus(new Communication.CommunicationResult(result, callbackCode));
                }
            });
        }
    }

}
