// Stand-in for Facebook's SoLoader: React Native's native libraries are not part of this build
// (no JavaScript engine runs here), so init only records where the app's own libraries lie.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    private static String sNativeLibraryDir;

    public static void init(Context context, boolean nativeExopackage) {
        sNativeLibraryDir = context.getApplicationInfo().nativeLibraryDir;
    }
}
