/*
 * Launches the app under Robolectric and checks how it is wired up: the application class, the
 * React Native app key, the current activity and the Firebase context. It also checks that each
 * listed native module is registered under its own name.
 */
package com.telmelor.restowner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.facebook.react.ReactApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import io.invertase.firebase.app.ReactNativeFirebaseApp;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launchRunsBusinessCenterWithEveryModuleFoundByName() throws Exception {
        ActivityController<MainActivity> controller = AppHost.launch();

        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        assertEquals("businessCenter", ((ReactApplication) RuntimeEnvironment.getApplication())
                .getReactNativeHost().getReactInstanceManager().getAppKey());
        // The React context's current activity must be the very instance the controller launched.
        assertSame(controller.get(), AppHost.react().getCurrentActivity());
        assertSame(RuntimeEnvironment.getApplication(), ReactNativeFirebaseApp.getApplicationContext());
        for (String name : new String[]{"BluetoothPrintModule", "WifiModule", "UsbModule", "StarPrinterModule",
                "StarPrintingImageModule", "PrintAllOrdersModule", "LogsHelperModule", "IMServiceModule",
                "DeviceInfoModule", "UpdateAppModule"}) {
            // Looking each module up by name and comparing getName catches a module registered
            // under the wrong key.
            assertEquals(name, AppHost.react().getNativeModule(name).getName());
        }
    }
}
