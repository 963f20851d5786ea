package com.telmelor.restowner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The app in Robolectric as on a device, and the JavaScript side's view of it. */
public class AppHost {

    public static final String ANDROID_ID = "a1b2c3d4e5f60718";

    /** Device events that reached the JavaScript side, as "name data". */
    public static final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * The manifest's content providers created as Android creates them at app start (Robolectric
     * leaves that out), external storage mounted, the app's uid and ANDROID_ID known, then
     * MainActivity launched.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static ActivityController<MainActivity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.buildContentProvider((Class) Class.forName(provider.name)).create(provider);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getAbsolutePath());
        shadowOf(app.getPackageManager()).setPackagesForUid(app.getApplicationInfo().uid, app.getPackageName());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        events.clear();
        react().registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                (name, data) -> events.add(name + " " + data));
        return controller;
    }

    public static ReactContext react() {
        Application app = RuntimeEnvironment.getApplication();
        return ((ReactApplication) app).getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    }

    @SuppressWarnings("unchecked")
    public static <T> T module(String name) {
        return (T) react().getNativeModule(name);
    }

    /** Runs the main looper's work due within ms. */
    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits up to ms of real time for the condition, running the main looper meanwhile. */
    public static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long deadline = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return true;
    }

    /** Today's log file, where LogsHelper writes it. */
    public static File todaysLogFile() {
        File folder = Environment.getExternalStoragePublicDirectory(
                LogsHelper.isDocuments ? Environment.DIRECTORY_DOCUMENTS : Environment.DIRECTORY_DOWNLOADS);
        return new File(folder, "iMenu_BC_LOGS_" + LogsHelper.getCurrentDateForLogs() + ".txt");
    }

    public static String todaysLog() {
        return LogsHelper.readFromFile(todaysLogFile());
    }
}
