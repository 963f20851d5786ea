/*
 * Checks the React Native device-info module. getDeviceId answers its callback at once and stores
 * the restId value and the log flag in the private "imenu" preferences. It mirrors the flag into
 * the static MainActivity.isAllowLogsBCApp and, only after a delay, emits an event carrying the
 * device id. The placeholder strings "deviceId" and "allowLogsBCApp" are not stored, and
 * setJWTToken keeps the last non-null token in ConstantVariables.
 */
package com.telmelor.restowner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.bridge.Callback;
import com.telmelor.restowner.api.ConstantVariables;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoModuleTest {

    /**
     * Same preference file the module writes to, so the assertions read exactly what it stored.
     */
    private final SharedPreferences imenu =
            RuntimeEnvironment.getApplication().getSharedPreferences("imenu", Context.MODE_PRIVATE);

    @Test
    public void getDeviceIdStoresAndAnswersThenEmitsTheDeviceId() throws Exception {
        AppHost.launch();
        DeviceInfoModule module = AppHost.module("DeviceInfoModule");
        List<Object> answers = new ArrayList<>();

        module.getDeviceId("42", "true", (Callback) args -> answers.add(args[0]));
        assertEquals(List.of("42"), answers);
        // The callback has already answered but no event exists yet; it only shows up after the 40
        // ms idle below.
        assertTrue(AppHost.events.isEmpty());
        AppHost.idle(40);

        assertEquals("42", imenu.getString("restId", ""));
        assertEquals("true", imenu.getString("allowLogsBCApp", ""));
        assertTrue(MainActivity.isAllowLogsBCApp);
        assertEquals(List.of("getDeviceIdListener {deviceId=" + AppHost.ANDROID_ID + "}"), AppHost.events);
    }

    @Test
    public void placeholdersAreNotStoredAndChangedValuesReplaceOldOnes() throws Exception {
        AppHost.launch();
        DeviceInfoModule module = AppHost.module("DeviceInfoModule");
        Callback ignore = args -> { };

        module.getDeviceId("deviceId", "allowLogsBCApp", ignore);
        assertFalse(imenu.contains("restId"));
        assertFalse(imenu.contains("allowLogsBCApp"));

        // Repeating identical values leaves them as they were; a later call with different values
        // overwrites both keys and also flips the static flag to false.
        module.getDeviceId("42", "true", ignore);
        module.getDeviceId("42", "true", ignore);
        assertEquals("42", imenu.getString("restId", ""));
        module.getDeviceId("43", "false", ignore);
        assertEquals("43", imenu.getString("restId", ""));
        assertEquals("false", imenu.getString("allowLogsBCApp", ""));
        assertFalse(MainActivity.isAllowLogsBCApp);
    }

    @Test
    public void setJWTTokenKeepsTheTokenAndNullLeavesIt() throws Exception {
        AppHost.launch();
        DeviceInfoModule module = AppHost.module("DeviceInfoModule");
        module.setJWTToken("jwt-1");
        // A null token is ignored, so the one set just before stays in place.
        module.setJWTToken(null);
        assertEquals("jwt-1", ConstantVariables.JWT_TOKEN);
    }
}
