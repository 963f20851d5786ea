/*
 * Sends each device-admin broadcast straight into the receiver's onReceive and reads back the
 * latest toast Robolectric recorded, then checks the warning text returned when disabling is
 * requested.
 */
package com.telmelor.restowner;

import static org.junit.Assert.assertEquals;

import android.app.admin.DeviceAdminReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DeviceAdminSampleTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Targets the intent at the receiver's own component and delivers it on the test thread, so
     * the toast it shows is the most recent one by the time this returns.
     */
    private String toastFor(String action) {
        Intent intent = new Intent(action).setComponent(new ComponentName(app, DeviceAdminSample.class));
        new DeviceAdminSample().onReceive(app, intent);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void adminBroadcastsShowTheirToastsAndDisableRequestWarns() {
        assertEquals("Admin receiver status enabled", toastFor(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_ENABLED));
        assertEquals("Admin receiver status disabled", toastFor(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLED));
        assertEquals("Admin receiver password changed", toastFor(DeviceAdminReceiver.ACTION_PASSWORD_CHANGED));
        // onDisableRequested returns a CharSequence, so toString is needed to compare it with the
        // expected String.
        assertEquals("Admin receiver status disable warning",
                new DeviceAdminSample().onDisableRequested(app, new Intent()).toString());
    }
}
