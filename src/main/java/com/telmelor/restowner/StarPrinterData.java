/*
 * Plain holder for one Star printer's connection settings, all kept as Strings, including paper
 * size and the cash-drawer flag. StarPrinterModule fills it through the seven-argument constructor
 * for each printer it finds. StarPrintingImageModule uses the no-argument constructor and then the
 * setters. The fields are public and also have getters and setters. When Gson serializes an
 * instance, the JSON keys are exactly these field names, such as "mPortName", so renaming a field
 * changes the JSON that JS reads.
 */
package com.telmelor.restowner;

public class StarPrinterData {
    public String mModelIndex;
    public String mPortName;
    public String mPortSettings;
    public String mMacAddress;
    public String mModelName;
    /**
     * Kept as text rather than a boolean; the search code sets it to "false".
     */
    public String mCashDrawerOpenActiveHigh;
    /**
     * Text, not a number: the search sets "100", while the image module stores String.valueOf of a
     * Double, such as "80.0".
     */
    public  String mPaperSize;



    public StarPrinterData(String mModelIndex, String mPortName, String mPortSettings, String mMacAddress, String mModelName, String mCashDrawerOpenActiveHigh, String mPaperSize) {
        this.mModelIndex = mModelIndex;
        this.mPortName = mPortName;
        this.mPortSettings = mPortSettings;
        this.mMacAddress = mMacAddress;
        this.mModelName = mModelName;
        this.mCashDrawerOpenActiveHigh = mCashDrawerOpenActiveHigh;
        this.mPaperSize = mPaperSize;
    }

    // Getters and Setters
    public String getmModelIndex() {
        return mModelIndex;
    }

    public void setmModelIndex(String mModelIndex) {
        this.mModelIndex = mModelIndex;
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

    public String getmMacAddress() {
        return mMacAddress;
    }

    public void setmMacAddress(String mMacAddress) {
        this.mMacAddress = mMacAddress;
    }

    public String getmModelName() {
        return mModelName;
    }

    public void setmModelName(String mModelName) {
        this.mModelName = mModelName;
    }

    public String getmCashDrawerOpenActiveHigh() {
        return mCashDrawerOpenActiveHigh;
    }

    public void setmCashDrawerOpenActiveHigh(String mCashDrawerOpenActiveHigh) {
        this.mCashDrawerOpenActiveHigh = mCashDrawerOpenActiveHigh;
    }

    public String getmPaperSize() {
        return mPaperSize;
    }

    public void setmPaperSize(String mPaperSize) {
        this.mPaperSize = mPaperSize;
    }
    /**
     * Leaves every field null until the setters are called; StarPrintingImageModule sets seven
     * fields this way before printing.
     */
    public StarPrinterData() {
        // Default constructor
    }
}
