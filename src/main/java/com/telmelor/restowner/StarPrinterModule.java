/*
 * Lets JS list Star printers reachable over a given interface. getStarPrintersList starts a
 * SearchTask: doInBackground calls StarIOPort.searchPrinter off the main thread, and onPostExecute
 * turns each PortInfo into a UsbModel.Data with default StarPrinterData settings. It then wraps
 * them in a UsbModel tagged "Star" and resolves the promise with that model as a JSON string. A
 * failed search leaves an empty list, so the promise resolves with no printers instead of
 * rejecting.
 */
package com.telmelor.restowner;

import android.content.Context;
import android.os.AsyncTask;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.gson.Gson;
import com.starmicronics.stario.PortInfo;
import com.starmicronics.stario.StarIOPort;
import com.starmicronics.stario.StarIOPortException;

import java.util.ArrayList;
import java.util.List;

public class StarPrinterModule extends ReactContextBaseJavaModule {

    private final ReactApplicationContext reactContext;
    /**
     * Brand tag placed in the returned UsbModel so JS can tell which brand the list belongs to.
     */
    private static final String printerBrandStar="Star";
    /**
     * Given to every found printer as its paper-size string.
     */
    private static final String PAPER_SIZE_THREE_INCH = "100";

    public StarPrinterModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
    }

    @ReactMethod
    public void getStarPrintersList(String printerType, Promise promise) {
        // A new task is made per call because an AsyncTask can run only once; execute() runs tasks
        // one after another, so overlapping calls search in turn.
        SearchTask searchTask = new SearchTask(reactContext, printerType, promise);
        searchTask.execute();
    }

    @Override
    public String getName() {
        return "StarPrinterModule";
    }

    private static class SearchTask extends AsyncTask<Void, Void, List<PortInfo>> {

        private final Context context;
        private final String printerType;
        private final Promise promise;

        SearchTask(Context context, String printerType, Promise promise) {
            this.context = context;
            this.printerType = printerType;
            this.promise = promise;
        }

        @Override
        protected List<PortInfo> doInBackground(Void... params) {
            ArrayList<PortInfo> arrayListRet = new ArrayList<>();
            // If StarIO or a permission check throws, the empty list built above is returned
            // instead.
            try {
                arrayListRet = (ArrayList<PortInfo>) StarIOPort.searchPrinter(printerType, context);
            } catch (StarIOPortException | SecurityException ignored) {
            }
            return arrayListRet;
        }

        @Override
        protected void onPostExecute(List<PortInfo> portInfoList) {
            ArrayList<UsbModel.Data> data = new ArrayList<>();

            for (PortInfo portInfo : portInfoList) {
                String portName = portInfo.getPortName();
                String macAddress = portInfo.getMacAddress();
                String modelName = portInfo.getModelName();

                String name = "";
                // The check ignores case: a type such as "BT:" lowercases to "bt:", so the printer
                // is labelled by its port name, and any other type uses the model name.
                if (printerType.toLowerCase().contains("bt")) {
                    name = portName;
                } else {
                    name = modelName;
                }

                // Fixed defaults for every found printer: model index "2", empty port settings,
                // drawer flag "false" and paper size "100". Only the port name, MAC address and
                // model name come from the search.
                StarPrinterData printerData = new StarPrinterData("2", portName, "", macAddress, modelName, "false", PAPER_SIZE_THREE_INCH);

                UsbModel.Data printer = new UsbModel.Data(name, printerData);

                data.add(printer);
            }
            StarPrinterData printerData = new StarPrinterData("2","ds", "", "", "", "false", PAPER_SIZE_THREE_INCH);


            UsbModel usbModel = new UsbModel(data,printerBrandStar);

            Gson gson = new Gson();

            // Convert the dataStructure to JSON
            String listOfPrintersData = gson.toJson(usbModel);

            // Resolves with a JSON string, not a map, so the JS side must parse it.
            promise.resolve(listOfPrintersData);
        }
    }
}
