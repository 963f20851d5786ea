/*
 * Mutable holder for one print job: the image URL, the copy count, the generic and Star-specific
 * printer settings, an optional Promise and the React context. PrintAllOrdersModule builds one per
 * JS request and adds it to MainActivity.printAllQueueQ; other code takes jobs from that queue.
 * The fields are package-private, so code in this package can read them directly as well as
 * through the getters and setters. The one constructor fills every field, and each setter replaces
 * a single field.
 */
package com.telmelor.restowner;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;

public class PrintAllModel {

    /**
     * PrintAllOrdersModule passes null here, so queued jobs carry no Promise unless setPromise is
     * called later.
     */
    Promise promise;
    String imageUrl;
    String mac;
    String printer_type;
    int paperWidth;
    String name;
    String mCashDrawerOpenActiveHigh;
    String mMacAddress;
    String mModelIndex;
    String mModelName;
    /**
     * Boxed, so it can be null. StarPrinterData keeps paper size as a String, and the image module
     * converts it with String.valueOf: 80.0 becomes "80.0" and null becomes "null".
     */
    Double mPaperSize;
    String mPortName;
    String mPortSettings;
    String printerBrand;
    /**
     * Arrives from JS as a double and is cast with (int) by the caller, which truncates: 2.9
     * becomes 2.
     */
    int printCount;
    String printerNameValue;
    ReactApplicationContext reactContext;

    /**
     * The parameters follow getAllOrders' argument order, with promise first and reactContext
     * last. Many of them are adjacent Strings, so swapping two still compiles but silently puts
     * values in the wrong fields.
     */
    public PrintAllModel(Promise promise, String imageUrl, String mac, String printer_type, int paperWidth, String name, String mCashDrawerOpenActiveHigh, String mMacAddress, String mModelIndex, String mModelName, Double mPaperSize, String mPortName, String mPortSettings, String printerBrand, int printCount, String printerNameValue, ReactApplicationContext reactContext) {
        this.promise = promise;
        this.imageUrl = imageUrl;
        this.mac = mac;
        this.printer_type = printer_type;
        this.paperWidth = paperWidth;
        this.name = name;
        this.mCashDrawerOpenActiveHigh = mCashDrawerOpenActiveHigh;
        this.mMacAddress = mMacAddress;
        this.mModelIndex = mModelIndex;
        this.mModelName = mModelName;
        this.mPaperSize = mPaperSize;
        this.mPortName = mPortName;
        this.mPortSettings = mPortSettings;
        this.printerBrand = printerBrand;
        this.reactContext = reactContext;
        this.printCount = printCount;
        this.printerNameValue=printerNameValue;
    }

    public String getPrinterNameValue() {
        return printerNameValue;
    }

    public void setPrinterNameValue(String printerNameValue) {
        this.printerNameValue = printerNameValue;
    }

    public Promise getPromise() {
        return promise;
    }

    public int getPrintCount() {
        return printCount;
    }

    public void setPrintCount(int printCount) {
        this.printCount = printCount;
    }

    public void setPromise(Promise promise) {
        this.promise = promise;
    }

    public ReactApplicationContext getReactContext() {
        return reactContext;
    }

    public void setReactContext(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getPrinter_type() {
        return printer_type;
    }

    public void setPrinter_type(String printer_type) {
        this.printer_type = printer_type;
    }

    public int getPaperWidth() {
        return paperWidth;
    }

    public void setPaperWidth(int paperWidth) {
        this.paperWidth = paperWidth;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getmCashDrawerOpenActiveHigh() {
        return mCashDrawerOpenActiveHigh;
    }

    public void setmCashDrawerOpenActiveHigh(String mCashDrawerOpenActiveHigh) {
        this.mCashDrawerOpenActiveHigh = mCashDrawerOpenActiveHigh;
    }

    public String getmMacAddress() {
        return mMacAddress;
    }

    public void setmMacAddress(String mMacAddress) {
        this.mMacAddress = mMacAddress;
    }

    public String getmModelIndex() {
        return mModelIndex;
    }

    public void setmModelIndex(String mModelIndex) {
        this.mModelIndex = mModelIndex;
    }

    public String getmModelName() {
        return mModelName;
    }

    public void setmModelName(String mModelName) {
        this.mModelName = mModelName;
    }

    public Double getmPaperSize() {
        return mPaperSize;
    }

    public void setmPaperSize(Double mPaperSize) {
        this.mPaperSize = mPaperSize;
    }

    public String getmPortName() {
        return mPortName;
    }

    public void setmPortName(String mPortName) {
        this.mPortName = mPortName;
    }

    public String getmPortSettings() {
        return mPortSettings;
    }

    public void setmPortSettings(String mPortSettings) {
        this.mPortSettings = mPortSettings;
    }

    public String getPrinterBrand() {
        return printerBrand;
    }

    public void setPrinterBrand(String printerBrand) {
        this.printerBrand = printerBrand;
    }
}
