/*
 * Lists USB printers for JavaScript. getUsbPrinters first broadcasts a permission-check request to
 * MainActivity and then, without waiting for any reply, runs UsbSearchTask. The task enumerates
 * USB port names through AutoReplyPrint and keeps those that contain "pid" in any case and that
 * open within three tries. It then matches each kept name against the attached UsbDevice list by a
 * formatted vendor/product string to find its device path. The promise is resolved with a JSON
 * string of a UsbModel whose brand is "Generic".
 */
package com.telmelor.restowner;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.bratatix.autoreplyprint.AutoReplyPrint;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.gson.Gson;
import com.sun.jna.Pointer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class UsbModule extends ReactContextBaseJavaModule {
    /**
     * Attempt limit for checkConnectionUSB: starting from 1, the port is opened at most three
     * times.
     */
    int checkConnectionTryCount = 3;
    private static final int SCAN_DURATION_MS = 3000;
    private final Set<String> discoveredPrinters = new HashSet<>();

    public UsbModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @ReactMethod
    public void getUsbPrinters(Promise promise) {
        askPermission();
        UsbSearchTask usbSearchTask = new UsbSearchTask(getReactApplicationContext(), promise);
        usbSearchTask.execute();
    }

    /**
     * Recursive retry: tryCount 1 fails, waits 200 ms, tries 2, waits, tries 3, and since 3 is not
     * below 3 it returns false, so a port that never opens costs three opens and 400 ms of sleep.
     */
    private boolean checkConnectionUSB(int tryCount, String portName) {
        Log.d("msg", "#######:-check connection 6");
        Log.d("msg", "#######:-check connection printer_type usb");
        Pointer intPointerPort = AutoReplyPrint.INSTANCE.CP_Port_OpenUsb(portName, 0);
        if (intPointerPort == null) {
            Log.d("msg", "##########:- Exception pointer" + intPointerPort);
            Log.d("msg", "##########:- Exception Usb");
            Log.d("msg", "##########:- Exception count" + tryCount);
            if (tryCount < checkConnectionTryCount) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    // Interruption is rethrown unchecked and propagates out of the search task.
                    throw new RuntimeException(e);
                }
                return checkConnectionUSB(tryCount + 1, portName);
            } else {
                return false;
            }
        } else {
            Log.d("msg", "##########:- USB Connected " + intPointerPort);
            // An open port is closed at once, since the check only proves it can be opened; errors
            // on close are ignored.
            try {
                AutoReplyPrint.INSTANCE.CP_Port_Close(intPointerPort);
            } catch (Exception ignore) {

            }
        }
        return true;
    }

    /**
     * Sends the request through MainActivity.broadcastMessage with the
     * MSG_ON_START_USB_PERMISSION_CHECK action and returns without waiting for a result.
     */
    private void askPermission() {
        Bundle bundle = new Bundle();
        bundle.putInt("action", MainActivity.MSG_ON_START_USB_PERMISSION_CHECK);
        MainActivity.broadcastMessage(bundle, getReactApplicationContext());
    }

    @Override
    public String getName() {
        return "UsbModule";
    }

    private class UsbSearchTask extends AsyncTask<Void, Void, UsbModel> {
        private final ReactApplicationContext context;
        private final Promise promise;

        UsbSearchTask(ReactApplicationContext context, Promise promise) {
            this.context = context;
            this.promise = promise;
        }

        /**
         * Runs off the main thread, so the blocking open attempts and their sleeps do not stall
         * the UI.
         */
        @Override
        protected UsbModel doInBackground(Void... voids) {
            Log.d("msg", "#####searching usb devices");
            ArrayList<UsbModel.Data> usbArray = new ArrayList<>();
            ArrayList<String> arrayListUsb = new ArrayList<>();
            ArrayList<String> connectedArrayListUsb = new ArrayList<>();
            usbArray.clear();
            String[] usbPaths = AutoReplyPrint.CP_Port_EnumUsb_Helper.EnumUsb();
            Log.d("msg", "#####devicePaths " + Arrays.toString(usbPaths));
            // EnumUsb may return null, in which case the task returns an empty device list.
            if (usbPaths != null) {
                arrayListUsb.addAll(Arrays.asList(usbPaths));
                for (String usbDevice : arrayListUsb) {
                    // Only port names containing "pid" are probed; the others are skipped without
                    // an open attempt.
                    if (usbDevice != null && usbDevice.toLowerCase().contains("pid")) {
                        if (checkConnectionUSB(1, usbDevice)) {
                            connectedArrayListUsb.add(usbDevice);
                        }
                    }
                }
                UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                // Without a UsbManager no entries are added, even for ports that opened.
                if (usbManager != null) {
                    HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
                    for (String connectedUsb : connectedArrayListUsb) {
                        // Match the VID/PID port name against an attached device to get its device path
                        String name = connectedUsb;
                        String path = connectedUsb;
                        for (UsbDevice device : deviceList.values()) {
                            // Formats the IDs as four-digit uppercase hex, so vendor 1234 hex and
                            // product ABCD hex give "VID:0x1234,PID:0xABCD", which is compared
                            // with the port name ignoring case; Locale.US keeps the format
                            // independent of the device locale.
                            String currentVidPid = String.format(Locale.US, "VID:0x%04X,PID:0x%04X",
                                    device.getVendorId(), device.getProductId());
                            Log.d("USB", "connectedUsb = " + connectedUsb);
                            Log.d("USB", "currentVidPid = " + currentVidPid);
                            Log.d("USB", "devicePath = " + device.getDeviceName());
                            if (connectedUsb.equalsIgnoreCase(currentVidPid)) {
                                name = currentVidPid;
                                path = device.getDeviceName();
                                break;
                            }
                        }
                        // If no attached device matched, name and path are both still the port
                        // name.
                        usbArray.add(new UsbModel.Data(name, path, new StarPrinterData()));
                    }
                }
            }
            return new UsbModel(usbArray, "Generic");
        }

        /**
         * Runs on the main thread after doInBackground; the promise gets a JSON string, or is
         * rejected with code USB_ERROR if serialization throws.
         */
        @Override
        protected void onPostExecute(UsbModel usbModel) {
            try {
                String usbDevicesJson = new Gson().toJson(usbModel);
                promise.resolve(usbDevicesJson);
            } catch (Exception e) {
                promise.reject("USB_ERROR", e.getMessage());
            }
        }
    }
}
