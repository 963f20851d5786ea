/*
 * Launches MainActivity under Robolectric and advances the main looper's clock to check the
 * startup work it schedules after fixed delays. That work covers the open log and connectivity
 * heartbeat, the all-files-access dialog, USB permission requests, starting IMService and the
 * unknown-sources settings screen. Further tests cover repeated USB permission requests, leaving
 * lock task for an attached printer, and keeping the static print queues across recreation. They
 * also check the offline heartbeat broadcasts, lifecycle logging, back handling and the
 * uncaught-exception handler. AppHost.RecordingUsbManager collects each device passed to a
 * permission request in its requested list.
 */
package com.telmelor.restowner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.telmelor.restowner.service.IMService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.RecordingUsbManager.class)
public class MainActivityStartupTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Registers a printer without permission and clears earlier requests, so any request recorded
     * afterwards comes from the activity.
     */
    private UsbDevice attachUnpermittedPrinter() {
        UsbDevice printer = AppHost.usbPrinter("/dev/bus/usb/001/002", 0x0FE6, 0x811E);
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(printer, false);
        AppHost.RecordingUsbManager.requested.clear();
        return printer;
    }

    @Test
    public void delayedStartUpWorkRunsInItsOrder() throws Exception {
        attachUnpermittedPrinter();
        ActivityController<MainActivity> controller = AppHost.launch();
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());

        // Time is advanced in steps so each delayed task is checked once due: 3 s for the log and
        // heartbeat, 5 s for the dialog, 8.7 s for USB, 10 s for the service and 12 s for the
        // unknown-sources screen.
        AppHost.idle(3000);
        assertTrue(AppHost.todaysLog().contains("##### App Opened First time"));
        assertTrue(AppHost.todaysLog().contains("---  GTALK_HEARTBEAT : Connected"));

        AppHost.idle(2000);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling for zero time runs the work the click posted, so the settings request is recorded
        // before it is read.
        AppHost.idle(0);
        Intent allFiles = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, allFiles.getAction());
        assertEquals("package:com.telmelor.restowner", allFiles.getDataString());

        AppHost.idle(3700);
        assertFalse(AppHost.RecordingUsbManager.requested.isEmpty());

        AppHost.idle(1300);
        assertTrue(AppHost.waitFor(() -> shadowApp.peekNextStartedService() != null, 5000));
        assertEquals(IMService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());

        AppHost.idle(2000);
        Intent unknownSources = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, unknownSources.getAction());
    }

    @Test
    public void usbPermissionIsAskedEveryTwoSecondsUntilGrantedAndAgainOnActionTwo() throws Exception {
        UsbDevice printer = attachUnpermittedPrinter();
        UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        AppHost.launch();
        // By 8.7 s the first request has been made; 2 s later exactly one more request for the
        // same printer is recorded.
        AppHost.idle(8700);
        assertTrue(AppHost.RecordingUsbManager.requested.contains(printer));

        AppHost.RecordingUsbManager.requested.clear();
        AppHost.idle(2000);
        assertEquals(List.of(printer), AppHost.RecordingUsbManager.requested);

        shadowOf(usbManager).addOrUpdateUsbDevice(printer, true);
        AppHost.idle(6000);
        AppHost.RecordingUsbManager.requested.clear();
        AppHost.idle(4000);
        // After permission is granted and 6 s pass, another 4 s bring no new request, so the
        // repeating check has stopped.
        assertTrue(AppHost.RecordingUsbManager.requested.isEmpty());

        shadowOf(usbManager).revokePermission(printer, app.getPackageName());
        Bundle askAgain = new Bundle();
        askAgain.putInt("action", 2);
        // With permission revoked, a broadcast Bundle whose action is 2 makes the activity ask
        // again within 0.7 s.
        MainActivity.broadcastMessage(askAgain, app);
        AppHost.idle(700);
        assertTrue(AppHost.RecordingUsbManager.requested.contains(printer));
    }

    @Test
    public void appStartedForAnUnpermittedUsbPrinterLeavesLockTaskToAskForIt() throws Exception {
        UsbDevice printer = attachUnpermittedPrinter();
        ActivityController<MainActivity> controller = AppHost.launch();
        // The launch intent is swapped for a USB attach intent naming the printer, and lock task
        // is started before the delayed startup work runs.
        controller.get().setIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, printer));
        controller.get().startLockTask();

        AppHost.idle(8700);
        assertFalse(shadowOf(controller.get()).isLockTask());
        assertTrue(AppHost.RecordingUsbManager.requested.contains(printer));
    }

    @Test
    public void recreatingTheActivityKeepsThePrintQueuesAndTheirThreads() throws Exception {
        ActivityController<MainActivity> controller = AppHost.launch();
        long threads = printQueueThreads();
        // Queued before recreating so the check can show that doneQ's content is kept rather than
        // rebuilt.
        MainActivity.doneQ.put("printDone");

        controller.recreate();
        assertEquals(threads, printQueueThreads());
        assertEquals("printDone", MainActivity.doneQ.peek());
    }

    /**
     * Counts live threads whose stack has a run frame in any nested or anonymous MainActivity
     * class; recreating the activity must not add to this number.
     */
    private static long printQueueThreads() {
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack).anyMatch(frame ->
                frame.getClassName().startsWith(MainActivity.class.getName() + "$") && frame.getMethodName().equals("run"))).count();
    }

    @Test
    public void offlineHeartbeatSendsBothBroadcasts() throws Exception {
        // Without an active network, the heartbeat logs Disconnected and a recall and sends both
        // heartbeat broadcasts.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AppHost.launch();
        AppHost.idle(3000);

        assertTrue(AppHost.todaysLog().contains("---  GTALK_HEARTBEAT : Disconnected"));
        assertTrue(AppHost.todaysLog().contains("---  GTALK_HEARTBEAT Recalled"));
        List<String> actions = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .map(Intent::getAction).collect(Collectors.toList());
        assertTrue(actions.contains("com.google.android.intent.action.GTALK_HEARTBEAT"));
        assertTrue(actions.contains("com.google.android.intent.action.MCS_HEARTBEAT"));
    }

    @Test
    public void openCloseAndDestroyAreLoggedAndBackIsIgnored() throws Exception {
        ActivityController<MainActivity> controller = AppHost.launch();
        assertTrue(AppHost.todaysLog().contains("##### App Open"));

        // Back presses are swallowed, so the activity keeps running.
        controller.get().onBackPressed();
        assertFalse(controller.get().isFinishing());

        // Stopping logs App Closed; only destroy logs App Fully Closed.
        controller.pause().stop();
        assertTrue(AppHost.todaysLog().contains("##### App Closed"));
        controller.destroy();
        assertTrue(AppHost.todaysLog().contains("##### App Fully Closed"));
    }

    @Test
    public void uncaughtExceptionIsLoggedWithItsStackAndOnTheMainThreadGoesOnToTheSystem() throws Exception {
        List<Throwable> system = new CopyOnWriteArrayList<>();
        // Set before launch so that the handler the activity installs can be seen passing
        // exceptions on to this recorder.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> system.add(e));
        AppHost.launch();
        Thread worker = new Thread(() -> {
            throw new IllegalStateException("printer thread failed");
        });
        worker.start();
        worker.join();

        String log = AppHost.todaysLog();
        assertTrue(log.contains("XXXXXXX UNCAUGHT Exception java.lang.IllegalStateException: printer thread failed"));
        assertTrue(log.contains(" - com.telmelor.restowner.MainActivityStartupTest"));
        // A worker-thread exception is logged with its stack frames, which include this test
        // class, but is not passed on.
        assertTrue(system.isEmpty());

        IllegalStateException crash = new IllegalStateException("main thread failed");
        // The installed handler is called directly with the main thread as the source, and this
        // exception is both logged and forwarded to the recorder.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), crash);
        assertTrue(AppHost.todaysLog().contains("XXXXXXX UNCAUGHT Exception java.lang.IllegalStateException: main thread failed"));
        assertEquals(List.of(crash), system);
    }
}
