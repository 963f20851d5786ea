package com.telmelor.restowner.example;

import com.facebook.react.bridge.Callback;
import com.telmelor.restowner.AppHost;
import com.telmelor.restowner.DeviceInfoModule;
import com.telmelor.restowner.LogsHelperModule;
import com.telmelor.restowner.api.ConstantVariables;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import backend.BackendServer;

/**
 * The start: MainApplication and MainActivity in Robolectric as on a device (AppHost), with the
 * backend stand-in on 127.0.0.1:18080, past MainActivity's delayed start-up work (15 s). Then a
 * short example plays the JavaScript side: it finds two native modules by name and calls them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Serves the files under stubs/backend, a path taken relative to the working directory.
        // The port must match AppHost.BACKEND_PORT.
        new BackendServer(18080, new File("stubs/backend"));
        ConstantVariables.CONFIG_URL = "http://127.0.0.1:18080/config.json";
        ConstantVariables.SERVER_URL = "http://127.0.0.1:18080/";
        AppHost.launch();
        // This is 16 s of looper time, past the 15 s delay, so the delayed start-up work has run.
        AppHost.idle(16000);

        // JavaScript's part
        LogsHelperModule logs = AppHost.module("LogsHelperModule");
        logs.writeLogs("Hello from JavaScript");
        DeviceInfoModule deviceInfo = AppHost.module("DeviceInfoModule");
        deviceInfo.getDeviceId("42", "true", (Callback) args -> System.out.println("JS callback: " + args[0]));
        // Lets main-looper posts from the two calls, such as the callback, run before anything is
        // printed.
        AppHost.idle(100);
        System.out.println("JS events: " + AppHost.events);
        for (String line : AppHost.todaysLog().split("\n")) {
            if (line.endsWith("Hello from JavaScript")) {
                System.out.println("Log line: " + line);
            }
        }
    }
}
