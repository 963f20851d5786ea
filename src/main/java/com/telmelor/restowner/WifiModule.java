/*
 * Finds printers on the local network for JavaScript. getPrinters starts a thread that clears the
 * result set and starts AutoReplyPrint network enumeration with a callback that adds each
 * discovered IP to the set. The thread then sleeps for the scan duration and resolves the promise
 * with the collected IPs. The set is guarded by its own lock because the callback may add from the
 * UI thread while the worker thread clears and reads it.
 */
package com.telmelor.restowner;

import android.app.Activity;

import com.bratatix.autoreplyprint.AutoReplyPrint;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableArray;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;

import java.util.HashSet;
import java.util.Set;

public class WifiModule extends ReactContextBaseJavaModule {
    private static final int SCAN_DURATION_MS = 3000; // 3 seconds for discovery
    /**
     * Holds discovered IP addresses; because it is a set, an IP reported more than once appears
     * once in the result.
     */
    private final Set<String> discoveredPrinters = new HashSet<>();

    public WifiModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "WifiModule";
    }

    @ReactMethod
    public void getPrinters(Promise promise) {
        // The method returns at once; discovery, waiting and resolving the promise all happen on
        // this new thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each discovery starts afresh, so printers gone since are not returned
                synchronized (discoveredPrinters) {
                    discoveredPrinters.clear();
                }
                // Discover printers on the local network
                IntByReference typeReturn = new IntByReference(0);
                AutoReplyPrint.CP_OnNetPrinterDiscovered_Callback onNetPrinterDiscoveredProc = new AutoReplyPrint.CP_OnNetPrinterDiscovered_Callback() {
                    @Override
                    public void CP_OnNetPrinterDiscovered(String printerName, String printerType, String discovered_ip, String printerInfo, Pointer userData) {
                        // With a current activity the add is posted to its UI thread; otherwise it
                        // runs on the callback's own thread.
                        Activity activity = getCurrentActivity();
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    synchronized (discoveredPrinters) {
                                        discoveredPrinters.add(discovered_ip);
                                    }
                                }
                            });
                        } else {
                            synchronized (discoveredPrinters) {
                                discoveredPrinters.add(discovered_ip);
                            }
                        }
                    }
                };

                // Passes the same 3000 ms as the discovery duration, with null as user data.
                AutoReplyPrint.INSTANCE.CP_Port_EnumNetPrinter(SCAN_DURATION_MS, typeReturn, onNetPrinterDiscoveredProc, null);

                // Wait for the discovery process to finish
                try {
                    // Waits the scan duration after the enumeration call returns, before reading
                    // the set.
                    Thread.sleep(SCAN_DURATION_MS);
                } catch (InterruptedException e) {
                    // On interruption the wait ends early and whatever has been collected is still
                    // returned.
                    e.printStackTrace();
                }

                // Prepare the list of discovered printers
                WritableArray printers = Arguments.createArray();
                // Only IP strings are returned; the printer name, type and info from the callback
                // are dropped, and the HashSet gives no fixed order.
                synchronized (discoveredPrinters) {
                    for (String printer : discoveredPrinters) {
                        printers.pushString(printer);
                    }
                }

                promise.resolve(printers);
            }
        }).start();
    }
}
