/*
 * Carries one Star printer's model index, port name and settings, MAC address, model name, cash
 * drawer polarity and paper size as a mutable value.
 */
package com.telmelor.restowner.printing;

/**
 * The settings of one Star printer: model, port, MAC address, cash drawer and paper width.
 */
public class PrinterSettings {

    private int mModelIndex;
    private String mPortName;
    private String mPortSettings;
    private String mMacAddress;
    private String mModelName;
    /**
     * True when the drawer-open signal is active high.
     */
    private boolean mCashDrawerOpenActiveHigh;
    private int mPaperSize;

    /**
     * Stores every argument as given, with no checks, so null strings and out-of-range indexes are
     * kept.
     */
    public PrinterSettings(int modelIndex, String portName, String portSettings, String macAddress, String modelName,
                           boolean cashDrawerOpenActiveHigh, int paperSize) {
        mModelIndex = modelIndex;
        mPortName = portName;
        mPortSettings = portSettings;
        mMacAddress = macAddress;
        mModelName = modelName;
        mCashDrawerOpenActiveHigh = cashDrawerOpenActiveHigh;
        mPaperSize = paperSize;
    }

    public int getModelIndex() {
        return mModelIndex;
    }

    public String getPortName() {
        return mPortName;
    }

    public String getPortSettings() {
        return mPortSettings;
    }

    /**
     * Each setm setter replaces one field in place, so every holder of the same instance sees the
     * change.
     */
    public void setmModelIndex(int modelIndex) {
        mModelIndex = modelIndex;
    }

    public void setmPortName(String portName) {
        mPortName = portName;
    }

    public void setmPortSettings(String portSettings) {
        mPortSettings = portSettings;
    }

    public void setmMacAddress(String macAddress) {
        mMacAddress = macAddress;
    }

    public void setmModelName(String modelName) {
        mModelName = modelName;
    }

    public void setmCashDrawerOpenActiveHigh(boolean cashDrawerOpenActiveHigh) {
        mCashDrawerOpenActiveHigh = cashDrawerOpenActiveHigh;
    }

    public void setmPaperSize(int paperSize) {
        mPaperSize = paperSize;
    }
}
