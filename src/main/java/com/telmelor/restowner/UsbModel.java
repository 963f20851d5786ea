/*
 * Result of a USB printer search: a list of devices plus a brand label, which UsbModule serializes
 * to JSON with Gson.
 */
package com.telmelor.restowner;

import java.util.ArrayList;

public class UsbModel {
    ArrayList<Data> data;
    String brand;

    public UsbModel() {
    }
    public UsbModel(ArrayList<Data> data, String brand) {
        this.data = data;
        this.brand = brand;
    }

    public ArrayList<Data> getData() {
        return data;
    }

    public void setData(ArrayList<Data> data) {
        this.data = data;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    /**
     * One found device; Gson serializes fields by reflection, so path and starPrinterData appear
     * in the JSON even though they have no getters.
     */
    public static class Data {
        String name;
        /**
         * Defaults to empty, so the two-argument constructor yields path "" rather than null.
         */
        String path = "";
        StarPrinterData starPrinterData;
        public Data(){}
        public Data(String name, StarPrinterData starPrinterData) {
            this.name = name;
            this.starPrinterData = starPrinterData;
        }
        public Data(String name, String path, StarPrinterData starPrinterData) {
            this.name = name;
            this.path = path;
            this.starPrinterData = starPrinterData;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
