/*
 * Tests the in-app update. UpdateAppModule.updateApp takes an APK URL and a version, removes the
 * old file at the target path and enqueues a DownloadManager request. It then follows the download
 * with progress, completion and close-popup events, before starting either the installer or the
 * unknown-sources settings screen. A local BackendServer serves the APK from a temporary folder.
 * The shadowed DownloadManager lets the test move the request through pending, running and
 * successful while writing the file itself. An empty URL must leave the old file and the download
 * queue untouched.
 */
package com.telmelor.restowner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.provider.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UpdateAppModuleTest.SystemDownloadManager.class)
public class UpdateAppModuleTest {

    /**
     * Robolectric's DownloadManager as Android's: a new download is pending with an unknown size
     * (-1), and its cursor reads every number column with getInt.
     */
    @Implements(DownloadManager.class)
    public static class SystemDownloadManager extends ShadowDownloadManager {
        /**
         * Set on every enqueue, so the test can reach the module's request; being static, it holds
         * the latest request from any instance.
         */
        static DownloadManager.Request lastRequest;

        @Override
        @Implementation
        protected long enqueue(DownloadManager.Request request) {
            long id = super.enqueue(request);
            // A size of -1 and pending status stand for a fresh download whose size is not yet
            // known.
            shadowOf(request).setTotalSize(-1);
            shadowOf(request).setStatus(DownloadManager.STATUS_PENDING);
            lastRequest = request;
            return id;
        }

        @Override
        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            // The status column keeps the wrapped getInt; any other column is read as a long and
            // cast, so sizes stored as longs still come back through getInt.
            return new CursorWrapper(super.query(query)) {
                @Override
                public int getInt(int column) {
                    return column == getColumnIndex(DownloadManager.COLUMN_STATUS) ? super.getInt(column) : (int) getLong(column);
                }
            };
        }
    }

    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    private BackendServer backend;
    /**
     * Arbitrary bytes, 25 long; only their length and an exact copy at the target are checked.
     */
    private final byte[] apk = "PK new businessCenter apk".getBytes();
    private String url;
    private File target;
    private ActivityController<MainActivity> controller;

    @Before
    public void start() throws Exception {
        backend = new BackendServer(AppHost.BACKEND_PORT, served.getRoot());
        File served = new File(this.served.getRoot(), "apk/businessCenter.apk");
        served.getParentFile().mkdirs();
        Files.write(served.toPath(), apk);
        url = "http://127.0.0.1:" + AppHost.BACKEND_PORT + "/apk/businessCenter.apk";
        controller = AppHost.launch();
        // The path the module is expected to download version "2.1" to; an old file is put there
        // to see whether updateApp removes it.
        target = new File(app.getExternalFilesDir(null), "UPDATE_BusinessCenter/BusinessCenter_Apk_v2.1");
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), "old apk".getBytes());
    }

    @After
    public void stop() {
        backend.stop();
    }

    /**
     * updateApp, then the download done as the system does it: half, then all of the file, seen
     * by two polls before the download is marked done.
     */
    private void updateAndDownload() throws Exception {
        UpdateAppModule module = AppHost.module("UpdateAppModule");
        module.updateApp(url, "2.1");
        assertFalse(target.exists());
        // Lets 2000 ms of scheduled work run before checking that exactly one request was
        // enqueued.
        AppHost.idle(2000);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertTrue(AppHost.waitFor(() -> shadowOf(downloads).getRequestCount() == 1, 5000));
        ShadowDownloadManager.ShadowRequest request = shadowOf(SystemDownloadManager.lastRequest);
        assertEquals(url, request.getUri().toString());
        assertEquals(target.getPath(), request.getDestination().getPath());

        // Simulates the system partway through the download: size now known, half the bytes in,
        // status running.
        request.setTotalSize(apk.length);
        request.setBytesSoFar(apk.length / 2);
        request.setStatus(DownloadManager.STATUS_RUNNING);
        // Integer math: 25 / 2 = 12 bytes, 12 * 100 / 25 = 48, so the expected event reads
        // progress=48.
        String half = "updateDownloadProgress {progress=" + (apk.length / 2 * 100 / apk.length) + "}";
        assertTrue(AppHost.waitFor(() -> AppHost.events.contains(half), 5000));

        // The shadow downloads nothing, so the test fetches the served APK and writes it to the
        // target itself, as the system would.
        try (InputStream in = new URL(url).openStream()) {
            Files.write(target.toPath(), in.readAllBytes());
        }
        request.setBytesSoFar(apk.length);
        // Status stays RUNNING with every byte in, so progress=100 must be reported on at least
        // two polls before success is set.
        assertTrue(AppHost.waitFor(() -> AppHost.events.stream()
                .filter("updateDownloadProgress {progress=100}"::equals).count() >= 2, 7000));
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        assertTrue(AppHost.waitFor(() -> AppHost.events.contains(
                "updateDownloadUIMessage {progress=100, message=Completing APK Preparation}"), 5000));
        assertTrue(AppHost.events.contains("updateDownloadProgress {progress=100}"));
        assertArrayEquals(apk, Files.readAllBytes(target.toPath()));
        // The close-popup event is due exactly 13000 ms from here: absent at 12999, present one
        // millisecond later.
        AppHost.idle(12999);
        assertFalse(AppHost.events.contains("updateDownloadClosePopup {progress=100}"));
        AppHost.idle(1);
        assertTrue(AppHost.events.contains("updateDownloadClosePopup {progress=100}"));
    }

    @Test
    public void updateDownloadsTheApkAndInstallsItThroughTheFileProvider() throws Exception {
        // With install permission granted, the download is expected to end in the install intent.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        updateAndDownload();

        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        // The APK is offered through a content URI under the app's provider authority, not a file
        // path.
        assertEquals("content://com.telmelor.restowner.provider/update_apk/BusinessCenter_Apk_v2.1", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Exactly one activity is started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void withoutInstallPermissionTheUnknownSourcesScreenOpens() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        updateAndDownload();

        // Without permission, the settings screen for this package is started for a result from
        // the activity.
        Intent settings = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.telmelor.restowner", settings.getDataString());
    }

    @Test
    public void emptyUrlDoesNothing() {
        ((UpdateAppModule) AppHost.module("UpdateAppModule")).updateApp("", "2.1");
        // After 3000 ms the old file still exists and no download was enqueued, so an empty URL
        // stops before any deletion.
        AppHost.idle(3000);

        assertTrue(target.exists());
        assertEquals(0, shadowOf((DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }
}
