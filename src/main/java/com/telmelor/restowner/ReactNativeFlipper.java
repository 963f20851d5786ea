/*
 * Empty hook with the Flipper initializer's signature; calling it has no effect.
 */
package com.telmelor.restowner;

import android.content.Context;

import com.facebook.react.ReactInstanceManager;

public class ReactNativeFlipper {
  public static void initializeFlipper(
      Context context, ReactInstanceManager reactInstanceManager) {

  }
}
