/*
 * Delivers Firebase messaging intents straight to FcmMessagingService and checks what follows. The
 * effects checked are log lines, a held wake lock, MainActivity brought forward when the app is
 * not in front, a delayed IMServerListener event to JavaScript, and a confirmation posted to a
 * local backend. appState sets the ActivityManager's view of the app before each delivery, and the
 * expected delay and activity start differ with it. The JWT token set in setup goes with the
 * confirmation; an empty token gets a 401.
 */
package com.telmelor.restowner.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.Process;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.telmelor.restowner.AppHost;
import com.telmelor.restowner.MainActivity;
import com.telmelor.restowner.api.ConstantVariables;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppTask;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class FcmMessagingServiceTest {

    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    private BackendServer backend;

    @Before
    public void start() throws Exception {
        backend = new BackendServer(AppHost.BACKEND_PORT, served.getRoot());
        AppHost.launch();
        // Static token used when confirming an order; refusedConfirmationIsLogged empties it to
        // get a 401.
        ConstantVariables.JWT_TOKEN = "jwt-1";
    }

    @After
    public void stop() {
        backend.stop();
    }

    /** What ActivityManager says of the app: its task (or none) and its process importance. */
    private void appState(boolean hasTask, int importance) {
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.AppTask> tasks = new ArrayList<>();
        if (hasTask) {
            // A task whose base intent is MainActivity stands for the app's own task still
            // existing.
            ActivityManager.AppTask task = ShadowAppTask.newInstance();
            ActivityManager.RecentTaskInfo info = new ActivityManager.RecentTaskInfo();
            info.baseIntent = new Intent(app, MainActivity.class);
            ((ShadowAppTask) Shadow.extract(task)).setTaskInfo(info);
            tasks.add(task);
        }
        shadowOf(activityManager).setAppTasks(tasks);
        // Only the app's own process is listed, at the importance under test.
        ActivityManager.RunningAppProcessInfo process =
                new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        process.importance = importance;
        shadowOf(activityManager).setProcesses(List.of(process));
    }

    private void deliver(Intent intent) {
        // Creates the service and runs onStartCommand once with the intent, as the system would
        // for an incoming message.
        Robolectric.buildService(FcmMessagingService.class, intent).create().startCommand(0, 1);
    }

    private static Intent message(String alertType, String orderNumber) {
        // "message" carries the order number, and alertType is optional so that a message without
        // one can be tested.
        Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).putExtra("from", "1234");
        if (alertType != null) {
            intent.putExtra("alertType", alertType);
        }
        return intent.putExtra("message", orderNumber);
    }

    @Test
    public void orderAlertReachesJavaScriptAndIsConfirmed() throws Exception {
        // Foreground with a live task: a 500 ms delay and no activity started.
        appState(true, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        deliver(message("1", "A17"));

        assertTrue(AppHost.todaysLog().contains("----------NEW alertType: 1 message: A17"));
        assertTrue(AppHost.todaysLog().contains("----------NEW orderNum: A17 delay: 500"));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        // The event is due exactly 500 ms after delivery: none at 499, one at 500.
        AppHost.idle(499);
        assertTrue(AppHost.events.isEmpty());
        AppHost.idle(1);
        assertEquals(List.of("IMServerListener {alertType=1, orderNumber=A17}"), AppHost.events);

        // The file where the backend stores the body posted for this order; its DeviceId must be
        // the Android id.
        File confirmation = backend.received("A17");
        assertTrue(AppHost.waitFor(() -> confirmation.length() > 0, 10000));
        JSONObject confirmed = new JSONObject(new String(Files.readAllBytes(confirmation.toPath())));
        assertEquals(AppHost.ANDROID_ID, confirmed.getString("DeviceId"));
        assertTrue(AppHost.waitFor(() -> AppHost.todaysLog().contains("notifyToServer Success : orderNum: A17"), 5000));
    }

    @Test
    public void backgroundOrClosedAppIsBroughtForwardBeforeTheEvent() throws Exception {
        // Cached with a live task: MainActivity is started in a new task and the event waits 3000
        // ms.
        appState(true, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        deliver(message("2", "B1"));
        Intent forward = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), forward.getComponent().getClassName());
        assertTrue((forward.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        AppHost.idle(2999);
        assertTrue(AppHost.events.isEmpty());
        AppHost.idle(1);
        assertEquals(List.of("IMServerListener {alertType=2, orderNumber=B1}"), AppHost.events);

        AppHost.events.clear();
        // No task and cached: the delay grows to 6000 ms.
        appState(false, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        deliver(message("2", "B2"));
        assertTrue(AppHost.todaysLog().contains("----------NEW orderNum: B2 delay: 6000"));
        assertEquals(MainActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        AppHost.idle(6000);
        assertEquals(List.of("IMServerListener {alertType=2, orderNumber=B2}"), AppHost.events);
    }

    @Test
    public void alertTypeThreeHasNoOrderAndAMessageWithoutAlertTypeIsOnlyLogged() throws Exception {
        appState(true, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        // Alert type 3 yields an event with an empty order number and no confirmation; the message
        // without alertType must not reach the day's log.
        deliver(message("3", "C1"));
        deliver(message(null, "C2"));
        // 7000 ms covers the longest delay seen in these tests, 6000 ms.
        AppHost.idle(7000);

        assertEquals(List.of("IMServerListener {alertType=3, orderNumber=}"), AppHost.events);
        assertFalse(AppHost.todaysLog().contains("C2"));
        assertTrue(ShadowLog.getLogsForTag("MyFirebaseMsgService").stream()
                .anyMatch(log -> log.msg.equals("message: C1")));
        // Gives a confirmation request time to arrive before checking that none did.
        Thread.sleep(500);
        assertFalse(backend.received("C1").exists());
    }

    @Test
    public void refusedConfirmationIsLogged() throws Exception {
        ConstantVariables.JWT_TOKEN = "";
        appState(true, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        deliver(message("1", "D1"));
        // Runs the 500 ms delay so the confirmation is attempted with the empty token.
        AppHost.idle(500);

        assertTrue(AppHost.waitFor(() -> AppHost.todaysLog().contains(
                "notifyToServer failed  orderNum: D1 responseCode:401"), 10000));
        assertFalse(backend.received("D1").exists());
    }

    @Test
    public void newTokenIsLoggedWithTheFetchedToken() {
        // The token from the intent is logged as refreshed; a second line logs a fetched token, 36
        // characters of hex digits and dashes.
        deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "t-1"));

        List<String> logs = ShadowLog.getLogsForTag("MyFirebaseMsgService").stream()
                .map(log -> log.msg).collect(Collectors.toList());
        assertTrue(logs.contains("refreshed token: t-1"));
        assertTrue(logs.stream().anyMatch(msg -> msg.matches("Token: [0-9a-f-]{36}")));
    }
}
