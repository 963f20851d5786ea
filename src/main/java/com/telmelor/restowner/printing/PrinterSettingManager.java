package com.telmelor.restowner.printing;

import android.content.Context;

/**
 * Where the Star printer settings of the app are kept; PrinterStar makes one for its context.
 */
public class PrinterSettingManager {

    private final Context mContext;

    /**
     * Only the context is stored; it is not checked for null.
     */
    public PrinterSettingManager(Context context) {
        mContext = context;
    }
}
