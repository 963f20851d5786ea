package com.telmelor.restowner;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * React Native bridge module that lets the JavaScript side append text to the log file through
 * LogsHelper.
 */
public class LogsHelperModule extends ReactContextBaseJavaModule {

    private ReactApplicationContext reactContext;

    // Constructor for the LogsHelperModule class
    public LogsHelperModule(ReactApplicationContext reactContext) {
        // Initialize the reactContext variable with the provided reactContext
        this.reactContext = reactContext;
    }

    @ReactMethod
    public void writeLogs(String logTextt) {
        try {
            // Call a method from the helper class to write logs to a file
            LogsHelper.writeStringToFileInDoccumentsFolder(logTextt);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getName() {
        // JavaScript looks the module up by this exact string, so renaming it breaks every caller.
        return "LogsHelperModule";
    }

    @Override
    public void initialize() {

    }

    @Override
    public boolean canOverrideExistingModule() {
        // Returning false means another module registered under the same name is not replaced by
        // this one.
        return false;
    }
}
