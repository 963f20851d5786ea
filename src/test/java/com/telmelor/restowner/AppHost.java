package com.telmelor.restowner;

import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.app.PendingIntent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.telmelor.restowner.api.ConstantVariables;

import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import javax.imageio.ImageIO;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/** The app in Robolectric as on a device, and the JavaScript side's view of it. */
public class AppHost {

    /**
     * Written into Settings.Secure at launch, so the app reads this as its ANDROID_ID.
     */
    public static final String ANDROID_ID = "a1b2c3d4e5f60718";
    /**
     * One fixed port, so only one BackendServer can hold it at a time.
     */
    public static final int BACKEND_PORT = 18080;

    /** Device events that reached the JavaScript side, as "name data". */
    public static final List<String> events = new CopyOnWriteArrayList<>();

    /**
     * The manifest's content providers created as Android creates them at app start (Robolectric
     * leaves that out), the app's static state as in a new process, backend calls pointed at
     * 127.0.0.1, external storage mounted with its Download folder, the app's uid and ANDROID_ID
     * known, all-files access not yet given, then MainActivity launched.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static ActivityController<MainActivity> launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        for (ProviderInfo provider : app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            // Created before the activity, so code that queries these providers during start-up
            // finds them.
            Robolectric.buildContentProvider((Class) Class.forName(provider.name)).create(provider);
        }
        // Static flags survive between tests in one JVM. Resetting them lets the start-up work run
        // again.
        MainActivity.isIMServiceStarted = false;
        MainActivity.printQueuesStarted = false;
        LogsHelper.isDocuments = false;
        // The JWT starts empty; a test that needs one sets it after launch.
        ConstantVariables.JWT_TOKEN = "";
        ConstantVariables.CONFIG_URL = "http://127.0.0.1:" + BACKEND_PORT + "/config.json";
        ConstantVariables.SERVER_URL = "http://127.0.0.1:" + BACKEND_PORT + "/";
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The Download folder exists before the first log write, because todaysLogFile points
        // there while isDocuments is false.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
        ShadowEnvironment.addExternalDir(Environment.getExternalStorageDirectory().getAbsolutePath());
        // Maps the app's uid to its package name; the app-ops mode below uses both.
        shadowOf(app.getPackageManager()).setPackagesForUid(app.getApplicationInfo().uid, app.getPackageName());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OP_MANAGE_EXTERNAL_STORAGE, app.getApplicationInfo().uid, app.getPackageName(),
                AppOpsManager.MODE_DEFAULT);
        // These static lists carry over between tests, so they are emptied before each launch.
        RecordingUsbManager.requested.clear();
        Printers.BluetoothPrinterSocket.connected.clear();
        Printers.UsbPrinterConnection.claimed.clear();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Cleared after setup, and the emitter is registered only now, so events holds only what
        // was emitted after launch.
        events.clear();
        react().registerJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                (name, data) -> events.add(name + " " + data));
        return controller;
    }

    /**
     * Before launch, the current React context can be null.
     */
    public static ReactContext react() {
        Application app = RuntimeEnvironment.getApplication();
        return ((ReactApplication) app).getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    }

    @SuppressWarnings("unchecked")
    public static <T> T module(String name) {
        // The cast is unchecked, so a wrong target type fails at the caller with a
        // ClassCastException.
        return (T) react().getNativeModule(name);
    }

    /** Runs the main looper's work due within ms. */
    public static void idle(long ms) {
        // Advances Robolectric's clock, so delayed posts run without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Waits up to ms of real time for the condition, running the main looper meanwhile. */
    public static boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        // Uses real time, because background threads such as network calls do not follow the
        // looper clock.
        long deadline = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            // The condition is checked before the deadline, so a condition that is already true
            // returns at once, even with ms 0.
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            // Runs main-thread posts, such as Handler callbacks from worker threads, between
            // checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return true;
    }

    /** Today's log file, where LogsHelper writes it. */
    public static File todaysLogFile() {
        File folder = Environment.getExternalStoragePublicDirectory(
                LogsHelper.isDocuments ? Environment.DIRECTORY_DOCUMENTS : Environment.DIRECTORY_DOWNLOADS);
        // The name uses the date at the moment of the call, so a call after midnight points at a
        // new file.
        return new File(folder, "iMenu_BC_LOGS_" + LogsHelper.getCurrentDateForLogs() + ".txt");
    }

    public static String todaysLog() {
        return LogsHelper.readFromFile(todaysLogFile());
    }

    /** A USB printer as Android lists it: one interface with bulk OUT 0x01 and bulk IN 0x81. */
    public static UsbDevice usbPrinter(String path, int vendorId, int productId) {
        // Interface class 7 is the USB printer class.
        UsbInterface usbInterface = new UsbInterface(0, 0, "printer", 7, 1, 2);
        usbInterface.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 50);
        configuration.setInterfaces(new Parcelable[]{usbInterface});
        return new UsbDevice.Builder(path, vendorId, productId, 0, 0, 0, "maker", "printer", "1.0",
                new UsbConfiguration[]{configuration}, "serial", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "serial";
                    }
                });
    }

    /** Robolectric's UsbManager, recording the devices whose permission the app asks for. */
    @Implements(UsbManager.class)
    public static class RecordingUsbManager extends ShadowUsbManager {
        public static final List<UsbDevice> requested = new CopyOnWriteArrayList<>();

        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
            requested.add(device);
        }
    }

    /** The JavaScript side's promise: what it was resolved with, or rejected with. */
    public static class JsPromise implements Promise {
        /**
         * Volatile because a native module may settle the promise on another thread while the test
         * polls.
         */
        public volatile Object value;
        public volatile String error;

        @Override
        public void resolve(Object value) {
            this.value = value;
        }

        @Override
        public void reject(String code, String message) {
            error = code + ": " + message;
        }
    }

    public static final String ORDER_IMAGE_URL = "http://127.0.0.1:" + BACKEND_PORT + "/orders/A17.png";

    /**
     * For one test, the backend stand-in on 127.0.0.1 serving a temporary folder, with a 400x200
     * image at ORDER_IMAGE_URL.
     */
    public static class OrderImageBackend extends ExternalResource {
        private final TemporaryFolder folder = new TemporaryFolder();
        private BackendServer server;

        public File folder() {
            return folder.getRoot();
        }

        public File image() {
            return new File(folder.getRoot(), "orders/A17.png");
        }

        @Override
        protected void before() throws Throwable {
            folder.create();
            orderImage(image(), 400, 200);
            server = new BackendServer(BACKEND_PORT, folder.getRoot());
        }

        @Override
        protected void after() {
            // The server stops before the folder is deleted, which frees BACKEND_PORT for the next
            // test.
            server.stop();
            folder.delete();
        }
    }

    /** An order image as the backend serves it: black on its left half, white on the right. */
    private static void orderImage(File file, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(java.awt.Color.WHITE);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(java.awt.Color.BLACK);
        // Example: at 400x200, columns 0 to 199 are black and 200 to 399 are white.
        graphics.fillRect(0, 0, width / 2, height);
        file.getParentFile().mkdirs();
        ImageIO.write(image, "png", file);
    }
}
