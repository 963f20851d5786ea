/*
 * One queued print job: how many copies, the image, and a name that CommonWifiPrinter uses only in
 * log messages.
 */
package com.telmelor.restowner.commonwifi;

import android.graphics.Bitmap;

public class WifiPrinterModel {
    public int printCount;
    public Bitmap bitmap;
    public String imageName;

    public WifiPrinterModel(int printCount, Bitmap bitmap, String imageName){
        this.printCount = printCount;
        this.bitmap = bitmap;
        this.imageName = imageName;
    }
}
