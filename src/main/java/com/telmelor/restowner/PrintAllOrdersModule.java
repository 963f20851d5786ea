/*
 * Entry point that JS uses to ask for an order image to be printed. getAllOrders only logs, writes
 * a line to the log file and appends a PrintAllModel to the static MainActivity.printAllQueueQ,
 * then returns. It takes no Promise, so JS gets no result or error back from this call.
 */
package com.telmelor.restowner;

import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class PrintAllOrdersModule extends ReactContextBaseJavaModule {

    private final ReactApplicationContext reactContext;

    public PrintAllOrdersModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @ReactMethod
    public void getAllOrders(String imageUrl, String mac, String printer_type, int paperWidth, String name, String mCashDrawerOpenActiveHigh, String mMacAddress, String mModelIndex, String mModelName, Double mPaperSize, String mPortName, String mPortSettings, String printerBrand, double printCount, String printerNameValue) {

        Log.d("java", "Recieved for print");
        Log.d("java", "########## printerNameValue "+printerNameValue);
        LogsHelper.writeStringToFileInDoccumentsFolder("Received to java, added to queue");
        // The job's Promise is null, and printCount is truncated to int: 1.0 becomes 1.
        PrintAllModel printAllModel = new PrintAllModel(null, imageUrl, mac, printer_type, paperWidth, name, mCashDrawerOpenActiveHigh, mMacAddress, mModelIndex, mModelName, mPaperSize, mPortName, mPortSettings, printerBrand, (int) printCount,printerNameValue, reactContext);

        // Static queue shared with MainActivity; jobs wait there in order until that side takes
        // them.
        MainActivity.printAllQueueQ.add(printAllModel);
    }

    @Override
    public String getName() {
        return "PrintAllOrdersModule";
    }
}
