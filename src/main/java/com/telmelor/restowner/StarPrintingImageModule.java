/*
 * Prints an order image on a Star printer from JS. printStarImage returns at once and does all
 * work on a new thread. That thread copies the settings into a StarPrinterData, then takes a
 * bitmap: either a locally generated test bitmap for one fixed URL, or an image downloaded and
 * decoded from the URL. It writes a log line and sends the bitmap to PrinterStar printCount times.
 * It takes no Promise; any failure is only written to the log file.
 */
package com.telmelor.restowner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.telmelor.restowner.printing.PrinterStar;
import com.telmelor.restowner.printing.TestPrint;

import java.io.InputStream;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

public class StarPrintingImageModule extends ReactContextBaseJavaModule {

    /**
     * Not read anywhere, nor is discoveredPrinters.
     */
    private static final int SCAN_DURATION_MS = 3 * 1000; // 3 seconds
    private final Set<String> discoveredPrinters = new HashSet<>();

    public StarPrintingImageModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "StarPrintingImageModule";
    }

    @ReactMethod
    public void printStarImage(String printer_type,String mCashDrawerOpenActiveHigh,String mMacAddress,String mModelIndex,String mModelName,Double mPaperSize,String mPortName,String mPortSettings, String imageUrl, int printCount) {

        // A separate thread per call keeps the network download and printing off the JS bridge
        // thread; two calls can therefore run at the same time.
        new Thread(new Runnable() {
            public void run() {
                try {
                    StarPrinterData starPrinterData = new StarPrinterData();
                    starPrinterData.setmCashDrawerOpenActiveHigh(mCashDrawerOpenActiveHigh);
                    starPrinterData.setmMacAddress(mMacAddress);
                    starPrinterData.setmModelIndex(mModelIndex);
                    starPrinterData.setmModelName(mModelName);
                    // Converts the Double to text: 80.0 becomes "80.0", and a null value becomes
                    // "null".
                    starPrinterData.setmPaperSize(String.valueOf(mPaperSize));
                    starPrinterData.setmPortName(mPortName);
                    starPrinterData.setmPortSettings(mPortSettings);

                    Bitmap imageOfOrder;

                    // The test order image is replaced by a locally generated test bitmap
                    if (imageUrl.equals("http://restadmin.example/ConvertHTMLtoImage/images/ord4.jpg")) {
                        imageOfOrder = TestPrint.testPrintBitmap();
                    } else {
                        // Downloads the image over the network on this background thread.
                        InputStream imageStream = new URL(imageUrl).openConnection().getInputStream();
                        imageOfOrder = BitmapFactory.decodeStream(imageStream);
                        imageStream.close();
                    }

                    LogsHelper.writeStringToFileInDoccumentsFolder("########## Sent for star print "+imageUrl);

                    // Print the image on the Star printer, once per requested copy.
                    PrinterStar starPrinterStar = new PrinterStar(getReactApplicationContext());


                    // The same bitmap is sent once per copy: 3 prints three times, and 0 or a
                    // negative count prints nothing, though the log line above is still written.
                    for (int i = 0; i < printCount; i++) {
                        starPrinterStar.printMethod(imageOfOrder,starPrinterData,"", getReactApplicationContext());
                    }
                } catch(Exception e) {
                    // An error occurred while printing
                    LogsHelper.writeStringToFileInDoccumentsFolder("########## star print error " + imageUrl + " " + e.toString());
                }
            }
        }).start();
    }
}
