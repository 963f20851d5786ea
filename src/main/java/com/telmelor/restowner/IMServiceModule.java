/*
 * React Native bridge module that starts the IM service. startService first makes sure IM
 * credentials exist in the "imenu" SharedPreferences, then asks MainActivity to start the service,
 * so the credentials are in place in memory before the start call.
 */
package com.telmelor.restowner;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import io.invertase.firebase.app.ReactNativeFirebaseApp;

public class IMServiceModule extends ReactContextBaseJavaModule {

    private ReactApplicationContext mContext;

    public IMServiceModule(@NonNull ReactApplicationContext reactContext) {
        mContext = reactContext;
    }

    @NonNull
    @Override
    public String getName() {
        return "IMServiceModule";
    }

    @Override
    public boolean canOverrideExistingModule() {
        return false;
    }

    @Override
    public void initialize() {
    }

    @ReactMethod
    public void startService(String username) {
        updateSocketLogin(username);
        MainActivity.startIMService(mContext);
    }

    /**
     * Saved IMusername and IMpassword are kept as they are when both are non-empty. Otherwise both
     * become "imtap_" plus userId, e.g. userId 42 gives "imtap_42" for each, and isIMCredsSaved is
     * set true; a null userId gives "imtap_null".
     */
    private void updateSocketLogin(String userId) {
        SharedPreferences sharedPrefs = ReactNativeFirebaseApp.getApplicationContext().getSharedPreferences("imenu",Context.MODE_PRIVATE);
        String username = sharedPrefs.getString("IMusername","");
        String password = sharedPrefs.getString("IMpassword","");
        try {
            if(!username.equals("") && !password.equals("")){
                Log.d("IMService","username: "+username);
            }
            else {
                username = "imtap_"+userId;
                password = username;
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("IMusername", username);
                editor.putString("IMpassword", password);
                editor.putBoolean("isIMCredsSaved", true);
                editor.apply();
            }
        }
        catch (Exception e){

        }
    }

}
