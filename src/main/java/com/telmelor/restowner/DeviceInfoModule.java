/*
 * React Native bridge module that stores session values sent from JS. setJWTToken copies a token
 * into the static ConstantVariables.JWT_TOKEN. getDeviceId saves restId and the log flag to the
 * "imenu" SharedPreferences, answers the callback with restId, then sends the device id 40 ms
 * later as a "getDeviceIdListener" event. The prefs file and MainActivity.isAllowLogsBCApp are
 * shared state that other code reads.
 */
package com.telmelor.restowner;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.telmelor.restowner.api.ConstantVariables;

public class DeviceInfoModule extends ReactContextBaseJavaModule {

    private ReactApplicationContext reactContext;

    public DeviceInfoModule(ReactApplicationContext reactContext) {
        this.reactContext = reactContext;
    }

    @Override
    public String getName() {
        return "DeviceInfoModule";
    }

    @Override
    public boolean canOverrideExistingModule() {
        return false;
    }

    @Override
    public void initialize() {
    }

    @ReactMethod
    public void setJWTToken(String jwt_token) {
        // Store the JWT token for future use
        if (jwt_token != null) {
            // A null token is ignored and any earlier token stays; an empty string is stored as
            // given.
            ConstantVariables.JWT_TOKEN = jwt_token;
        }
    }

    @ReactMethod
    public void getDeviceId(String restId, String allowLogs, Callback callback) {
        Log.d("msg", "###### getDeviceId: " + restId);
        Log.d("msg", "###### getDeviceId: " + allowLogs);
        Log.d("msg", "###### getDeviceId: " + callback);
        try {

            saveRestIdAndAllowLogs(restId, allowLogs);
            // The callback gets restId back, not a device id; the id arrives later through the
            // event.
            callback.invoke(restId);

            // Posted to the main looper 40 ms later, so the event fires after the callback and
            // after this method returns; exceptions inside the posted task fall outside this
            // catch.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                String deviceId = MainActivity.getDeviceId(reactContext);
                WritableMap eventData = Arguments.createMap();
                eventData.putString("deviceId", deviceId);
                sendEvent("getDeviceIdListener", eventData);
            }, 40);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveRestIdAndAllowLogs(String restId, String allowLogs){
        // restId is written only when non-null, non-empty and not the literal "deviceId"; both
        // branches below write the same value, so in effect it is stored whenever it differs from
        // the saved one.
        if(restId != null && !restId.isEmpty() && !restId.equals("deviceId")) {
            SharedPreferences sharedPreferences = reactContext.getSharedPreferences("imenu", Context.MODE_PRIVATE);
            String restId_Saved = sharedPreferences.getString("restId", "");
            if (restId_Saved.isEmpty()) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("restId", restId);
                editor.apply();
            }
            else if(!restId_Saved.equals(restId)) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("restId", restId);
                editor.apply();
            }
        }

        // allowLogs follows the same rule, skipping the literal "allowLogsBCApp"; it is also
        // parsed into MainActivity.isAllowLogsBCApp, where any text other than "true" in any case
        // gives false.
        if(allowLogs != null && !allowLogs.isEmpty() && !allowLogs.equals("allowLogsBCApp")) {
            SharedPreferences sharedPreferences = reactContext.getSharedPreferences("imenu", Context.MODE_PRIVATE);
            String allowLogsBCAppValue = sharedPreferences.getString("allowLogsBCApp", "");
            boolean b_allowLogsBCAppValue = false;
            try {
                b_allowLogsBCAppValue = Boolean.parseBoolean(allowLogs);
            } catch (Exception e) {
            }
            MainActivity.isAllowLogsBCApp = b_allowLogsBCAppValue;
            if (allowLogsBCAppValue.isEmpty()) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("allowLogsBCApp", allowLogs);
                editor.apply();
            }
            else if(!allowLogsBCAppValue.equals(allowLogs)) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("allowLogsBCApp", allowLogs);
                editor.apply();
            }
        }
    }


    /**
     * Emits to JS through the device event emitter; any exception is swallowed and the event is
     * lost.
     */
    void sendEvent(String eventName, WritableMap params) {
        try {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
        } catch (Exception e) {
        }
    }


}
