/*
 * Drives the app's start-up against the local backend and checks three effects: the config.json
 * keys copied into the "imenu" preferences, yesterday's log uploaded once when a restId and JWT
 * exist, and the log lines written for success or refusal. Each test serves a fresh temporary
 * folder holding a copy of stubs/backend/config.json, so uploaded files land where
 * backend.received finds them, and the server is stopped afterwards.
 */
package com.telmelor.restowner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class BackendCallsTest {

    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    private BackendServer backend;
    private final SharedPreferences imenu =
            RuntimeEnvironment.getApplication().getSharedPreferences("imenu", Context.MODE_PRIVATE);
    /**
     * Computed with LogsHelper's own date format, so the file names built here match the ones the
     * app uses.
     */
    private final String yesterday = LogsHelper.getYesterdayDateForLogs();

    @Before
    public void startBackend() throws Exception {
        Files.copy(new File("stubs/backend/config.json").toPath(), served.getRoot().toPath().resolve("config.json"));
        backend = new BackendServer(AppHost.BACKEND_PORT, served.getRoot());
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Writes under Documents, named like today's log but with yesterday's date, and returns the
     * file.
     */
    private File yesterdaysLog(String text) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
                "iMenu_BC_LOGS_" + yesterday + ".txt");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Sets the JWT as JavaScript would, before idling 15 s, so the token is in place when
     * MainActivity's delayed start-up work runs.
     */
    private void startWithJwt(String jwt) throws Exception {
        AppHost.launch();
        ((DeviceInfoModule) AppHost.module("DeviceInfoModule")).setJWTToken(jwt);
        AppHost.idle(15000);
    }

    @Test
    public void imServiceStartFetchesConfigAndStoresItsEightKeys() throws Exception {
        AppHost.launch();
        AppHost.idle(10000);

        // Waits in real time as well as looper time; MasterPIN appearing marks that the keys were
        // written.
        assertTrue(AppHost.waitFor(() -> imenu.contains("MasterPIN"), 10000));
        JSONObject config = new JSONObject(new String(Files.readAllBytes(new File("stubs/backend/config.json").toPath())));
        // Eight keys are expected, and each stored value must equal the file's string for that
        // key.
        assertEquals(8, config.length());
        for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
            String key = keys.next();
            assertEquals(config.getString(key), imenu.getString(key, null));
        }
    }

    @Test
    public void unreachableConfigServerLeavesTheKeysUnset() throws Exception {
        backend.stop();
        AppHost.launch();
        AppHost.idle(10000);

        // IMusername appearing shows that start-up ran; the half-second sleep gives any late
        // config write time to appear before IMHost is checked.
        assertTrue(AppHost.waitFor(() -> imenu.contains("IMusername"), 10000));
        Thread.sleep(500);
        assertFalse(imenu.contains("IMHost"));
    }

    @Test
    public void yesterdaysLogIsUploadedOnceWithTheJwt() throws Exception {
        imenu.edit().putString("restId", "42").commit();
        yesterdaysLog("line one\nline two\n");
        startWithJwt("jwt-1");

        File stored = backend.received("iMenu_BC_LOGS_" + yesterday);
        assertTrue(AppHost.waitFor(() -> stored.length() > 0, 10000));
        assertEquals("line one\nline two\n", new String(Files.readAllBytes(stored.toPath()), StandardCharsets.UTF_8));
        assertTrue(AppHost.waitFor(() -> AppHost.todaysLog().contains("Uploading logs Success : dateOfLog: " + yesterday), 5000));

        // Deleting the received file and starting again shows that the second start sends nothing.
        stored.delete();
        startWithJwt("jwt-1");
        Thread.sleep(1000);
        assertFalse(stored.exists());
    }

    @Test
    public void withoutRestIdOrWithAnEmptyFileNothingIsSent() throws Exception {
        yesterdaysLog("line one\n");
        startWithJwt("jwt-1");

        SharedPreferences appPrefs = RuntimeEnvironment.getApplication().getSharedPreferences("AppPrefs", Context.MODE_PRIVATE);
        // Clearing AppPrefs makes the second start begin without what the first left there; this
        // time a restId exists, but the log holds only whitespace.
        appPrefs.edit().clear().commit();
        imenu.edit().putString("restId", "42").commit();
        yesterdaysLog("  \n");
        startWithJwt("jwt-1");

        Thread.sleep(1000);
        AppHost.idle(100);
        assertFalse(backend.received("iMenu_BC_LOGS_" + yesterday).exists());
        // This text matches both the success and the failure line, so no upload attempt of either
        // kind may be logged.
        assertFalse(AppHost.todaysLog().contains("Uploading logs"));
    }

    @Test
    public void refusedUploadWritesItsFailureLine() throws Exception {
        imenu.edit().putString("restId", "42").commit();
        yesterdaysLog("line one\n");
        // With an empty JWT the backend refuses the upload with 401, which must appear in today's
        // log while no file is stored.
        startWithJwt("");

        assertTrue(AppHost.waitFor(() -> AppHost.todaysLog().contains(
                "Uploading logs : failed: " + yesterday + " responseCode:401"), 10000));
        assertFalse(backend.received("iMenu_BC_LOGS_" + yesterday).exists());
    }
}
