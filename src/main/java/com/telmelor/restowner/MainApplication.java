/*
 * Holds the app's single React Native host and starts the native loader when the process starts.
 * The host builds its package list from the autolinked packages plus the app's own native
 * packages, loads the "index" JS entry, and runs with developer support and the new architecture
 * off and Hermes on. onCreate must call SoLoader.init before anything asks the host for its
 * ReactInstanceManager, because building that manager loads native libraries.
 */
package com.telmelor.restowner;

import android.app.Application;

import com.facebook.react.PackageList;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.soloader.SoLoader;

import java.util.List;

public class MainApplication extends Application implements ReactApplication {

  /**
   * Built once per Application instance and handed out by getReactNativeHost, so every caller
   * shares the same host and instance manager.
   */
  private final ReactNativeHost mReactNativeHost =
      new DefaultReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {

          // With developer support off, the host runs the JS bundle packaged with the app instead
          // of fetching one from a development server.
          return false;
        }

        @Override
        protected List<ReactPackage> getPackages() {
          @SuppressWarnings("UnnecessaryLocalVariable")
          List<ReactPackage> packages = new PackageList(this).getPackages();
          
            packages.add(new BluetoothPrintPackage());
            packages.add(new BatteryAndNetworkPackage());
            packages.add(new WifiPackage());
            packages.add(new UsbPackage());
            packages.add(new StarPrinterPackage());
            packages.add(new StarPrintImagePackage());
            packages.add(new PrintAllPackage());
              packages.add(new LogsHelperPackage());
              packages.add(new IMServicePackage());
              packages.add(new DeviceInfoPackage());
          packages.add(new UpdateAppPackage());

            // Packages that cannot be autolinked yet can be added manually here
          return packages;
        }

        @Override
        protected String getJSMainModuleName() {
          return "index";
        }

        @Override
        protected boolean isNewArchEnabled() {
          return false;
        }

        @Override
        protected Boolean isHermesEnabled() {
          return true;
        }
      };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must run before getReactInstanceManager on the next line, which loads native code through
    // SoLoader.
    SoLoader.init(this, /* native exopackage */ false);
    // Runs after SoLoader so the instance manager can be created; the initializer does
    // nothing.
    ReactNativeFlipper.initializeFlipper(this, getReactNativeHost().getReactInstanceManager());
  }
}
