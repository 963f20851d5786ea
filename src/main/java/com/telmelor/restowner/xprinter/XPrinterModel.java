/*
 * Holds one print job for XPrinter's queue: the bitmap, the number of copies, and the URL shown in
 * logs.
 */
package com.telmelor.restowner.xprinter;

import android.graphics.Bitmap;

public class XPrinterModel {

    int printCount;
    Bitmap printBmp;
    String imageUrl;

    public XPrinterModel(int printCount , Bitmap printBmp,String imageUrl){
        this.printCount = printCount;
        this.printBmp = printBmp;
        this.imageUrl = imageUrl;
    }

}
