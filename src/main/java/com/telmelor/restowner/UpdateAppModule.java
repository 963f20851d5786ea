/*
 * Downloads an update APK from a URL given by JavaScript and opens the system installer on it,
 * reporting progress as device events. updateApp stores the URL and version, then
 * startDownloadingUpdate names the file, deletes any file already under that name and, 2 seconds
 * later, calls checkAPKFileExist, which starts a DownloadManager download when the file is absent.
 * A background thread polls the download every 2 seconds and posts progress to the main-thread
 * handler. The first poll above 98 percent schedules a final check 13 seconds later that installs
 * the file if it is present. The url, apkVersion and apkFileName fields carry state between these
 * steps.
 */
package com.telmelor.restowner;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class UpdateAppModule extends ReactContextBaseJavaModule {

    /**
     * Download source set by updateApp; an empty value makes startDownloadingUpdate do nothing.
     */
    public String url = "";
    /**
     * Default file name, replaced in startDownloadingUpdate before any file operation; deletion,
     * download and the install lookup all use the same name.
     */
    public String apkFileName = "app.apk";

    /**
     * Holds the last install intent built by installAPK; it is not set when the settings screen is
     * opened instead.
     */
    Intent installIntent;
    String apkVersion = "";

    private Handler mHandler = new Handler(Looper.getMainLooper());

    private ReactApplicationContext reactContext;
    /**
     * Request code passed when opening the unknown-sources settings screen.
     */
    private int REQUEST_CODE_ACTION_MANAGE_UNKNOWN_APP_SOURCES = 500;

    public UpdateAppModule(ReactApplicationContext reactContext) {
        super();
        this.reactContext = reactContext;
    }

    /**
     * JavaScript reaches this module under this name.
     */
    @Override
    public String getName() {
        return "UpdateAppModule";
    }

    @Override
    public void initialize() {
    }

    /**
     * Returning false means this module does not ask to replace another native module registered
     * under the same name.
     */
    @Override
    public boolean canOverrideExistingModule() {
        return false;
    }

    /**
     * Exposed to JavaScript with no callback or promise; any exception is only printed, so the
     * caller gets no failure signal.
     */
    @ReactMethod
    public void updateApp(String url, String apkVersion) {
        try {
            this.url = url;
            this.apkVersion = apkVersion;
            startDownloadingUpdate();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startDownloadingUpdate() {
        if (!url.isEmpty()) {
          // No extension is appended: version "2.1" gives the fixed prefix followed by "2.1".
          // Deleting and downloading both use this name, so it must be set first.
          apkFileName = "BusinessCenter_Apk_v" + apkVersion;
          // Removing a file left under the same name makes the later existence check start a fresh
          // download instead of installing the old file.
          deleteOlderApk();
          mHandler = new Handler(Looper.getMainLooper());
          // Handler() with no argument binds to the calling thread's looper; the check runs 2000
          // ms later and any exception from it is discarded.
          new Handler().postDelayed(() -> {
            try {
              checkAPKFileExist(url, false);
            } catch (Exception ignored) { }
          }, 2000);
        }
    }

    /**
     * Deletes only the file whose name matches the current apkFileName; files saved under other
     * version names stay in the directory.
     */
    private void deleteOlderApk() {
        // Specify the directory where the APK file will be saved (on the external storage)
        File destinationDir = new File(reactContext.getExternalFilesDir(null), "UPDATE_BusinessCenter");


        // If the destination directory doesn't exist, create it
        if (!destinationDir.exists()) {
            // If the directory cannot be created there is nothing to delete, so the method returns
            // early.
            if (!destinationDir.mkdirs()) {
                Log.d("msg", "Failed to create directory UPDATE_BusinessCenter");
                return;
            }
        }

        Log.d("apk path", "Destination Directory: "+destinationDir.getAbsolutePath());


        // Create a File pointing to the desired destination
        File destinationFile = new File(destinationDir, apkFileName);
        Log.d("apk file: ", destinationFile.toString());

        // Check if the APK file already exists
        if (destinationFile.exists()) {
            destinationFile.delete();
        }
    }
    /**
     * fileDownloaded selects what happens when the file is missing: false starts a download, while
     * true (the post-download check) does nothing. When the file exists it is installed in both
     * cases.
     */
    private void checkAPKFileExist(String downloadUrl, boolean fileDownloaded) {
        try {
            Log.d("in check apk file exist", "in check apk file exist");
            // Specify the directory where the APK file will be saved (on the external storage)
            File destinationDir = new File(reactContext.getExternalFilesDir(null), "UPDATE_BusinessCenter");


            // If the destination directory doesn't exist, create it
            if (!destinationDir.exists()) {
                if (!destinationDir.mkdirs()) {
                    Log.d("msg", "Failed to create directory UPDATE_BusinessCenter");
                    return;
                }
            }

            Log.d("apk path", "Destination Directory: "+destinationDir.getAbsolutePath());


            // Create a File pointing to the desired destination
            File destinationFile = new File(destinationDir, apkFileName);
            Log.d("apk file: ", destinationFile.toString());

            // Check if the APK file already exists
            if (destinationFile.exists()) {
                // Builds the same path a second time, from the external files directory and the
                // relative subdirectory name.
                File destinationFile2 = new File(reactContext.getExternalFilesDir(null), "UPDATE_BusinessCenter/" + apkFileName);
                if (destinationFile2.exists()) {
                    Log.d("msg", "stops timer");
                    // installAPK starts activities, so it is posted to the main looper instead of
                    // running on the caller's thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            installAPK(destinationFile2);
                        }
                    });
                }
            } else if (!fileDownloaded) {
                // Reached from the first call made by startDownloadingUpdate, which passes false.
                downloadUsingDownloadManager(downloadUrl);
            }
        } catch (Exception e) {}
    }

    /**
     * Package-visible and reached from the delayed check through mHandler; failures anywhere
     * inside are logged, not thrown.
     */
    void installAPK(File destinationFile) {
        try {

            // The authority is the package name plus ".provider"; getUriForFile throws if no
            // FileProvider with that authority covers this file, and the outer catch logs it.
            Uri fileUri = FileProvider.getUriForFile(reactContext, reactContext.getApplicationContext().getPackageName() + ".provider", destinationFile);

            // Check if permission to install from unknown sources is granted
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !reactContext.getPackageManager().canRequestPackageInstalls()) {
                // Open the settings to grant permission to install from unknown sources
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                // From Android 8.0 the user must allow installs from this app; this branch opens
                // that setting for this package and starts no install on this call.
                intent.setData(Uri.parse(String.format("package:%s", reactContext.getPackageName())));
                reactContext.startActivityForResult( intent, REQUEST_CODE_ACTION_MANAGE_UNKNOWN_APP_SOURCES, null);
            } else {
                installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                installIntent.setDataAndType(fileUri, "application/vnd.android.package-archive");
                // NEW_TASK is needed to start an activity from a non-activity context;
                // GRANT_READ_URI_PERMISSION lets the installer read the content URI.
                installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    reactContext.startActivity(installIntent);
                } catch (ActivityNotFoundException e) {
                    Log.d("installation", "No activity found to handle the installation.");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Update App Error", e.toString());
        }

    }


    /**
     * Returns at once; the enqueue and the polling loop run on a new thread because the loop
     * sleeps between queries.
     */
    private void downloadUsingDownloadManager(String urlString) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {

            }
        });
        new Thread(new Runnable() {
            @SuppressLint("Range")
            @Override
            public void run() {
                try {
                    // Specify the directory where the APK file will be saved (on the external storage)
                    File destinationDir = new File(reactContext.getExternalFilesDir(null), "UPDATE_BusinessCenter");



                    // Create a File pointing to the desired destination
                    File destinationFile = new File(destinationDir, apkFileName);

                    DownloadManager downloadManager = (DownloadManager) reactContext.getSystemService(Context.DOWNLOAD_SERVICE);
                    Uri uri = Uri.parse(urlString);
                    DownloadManager.Request request = new DownloadManager.Request(uri);
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

                    // Set the destination file for the download
                    Uri destinationUri = Uri.fromFile(destinationFile);
                    // The file URI points into the app's external files directory, so the finished
                    // download lands where checkAPKFileExist looks for it.
                    request.setDestinationUri(destinationUri);
                    long downloadId = downloadManager.enqueue(request);
                    // The install check is scheduled once, by the first poll above 98 percent.
                    final AtomicBoolean installCheckScheduled = new AtomicBoolean(false);

                    boolean downloading = true;
                    // Loops until the download reports success or failure; each pass queries by
                    // the enqueued id.
                    while (downloading) {
                        DownloadManager.Query query = new DownloadManager.Query();
                        query.setFilterById(downloadId);

                        Cursor cursor = downloadManager.query(query);
                        // If the query returns no row, nothing is read and the loop sleeps and
                        // queries again.
                        if (cursor.moveToFirst()) {
                            int bytesDownloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            int bytesTotal = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            // Multiplying by 100L keeps the product in long, since 30,000,000
                            // bytes times 100 exceeds the int range. Integer division truncates:
                            // 7,500,000 of 30,000,000 gives 25, and 98.9 percent gives 98.
                            final int progress = (int) ((bytesDownloaded * 100L) / bytesTotal);
                            // Update the UI on the main thread
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    updateProgress(progress);
                                    // Because of truncation the first value that passes is 99.
                                    // Every such poll sends the message event, but only one
                                    // schedules the check.
                                    if (progress > 98) {
                                        updateUIMessage(progress);
                                        // getAndSet returns false only once, so repeated polls
                                        // above 98 percent queue a single check 13 seconds later
                                        // on the main looper.
                                        if (!installCheckScheduled.getAndSet(true)) mHandler.postDelayed(() -> {
                                            try {
                                                checkAPKFileExist(urlString, true);
                                                // The close event is sent whether or not the file
                                                // was found and installed.
                                                closePopUp(progress);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }, 13000);
                                    }
                                }
                            });

                            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                            // Progress is posted before the status is read, so the last poll still
                            // reports its progress before the loop ends.
                            if (status == DownloadManager.STATUS_SUCCESSFUL || status == DownloadManager.STATUS_FAILED) {
                                downloading = false;
                            }
                        }

                        // Closed on every pass, whether or not a row was found.
                        cursor.close();

                        // Poll the download status every 2 seconds
                        Thread.sleep(2000);
                    }

                } catch (Exception e) {
                    // Any exception, including interruption of the sleep, ends polling and is only
                    // logged.
                    Log.d("downloading", e.toString());
                    e.printStackTrace();
                } finally {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Emits to JavaScript listeners through the device event emitter; any exception is swallowed,
     * so an event can be lost without notice.
     */
    void sendEvent(String eventName, WritableMap params) {
        try {
            reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
        } catch (Exception e) {}
    }

    /**
     * Sent on each poll above 98 percent with a fixed message, alongside the progress event.
     */
    private void updateUIMessage(int progress) {
        WritableMap params = Arguments.createMap();
        // Progress goes out as a string, not a number, in all three events.
        params.putString("progress", progress+"");
        params.putString("message", "Completing APK Preparation");
        sendEvent("updateDownloadUIMessage", params);
    }
    private void updateProgress(int progress) {
        WritableMap params = Arguments.createMap();
        params.putString("progress", progress+"");
        sendEvent("updateDownloadProgress", params);
    }

    /**
     * Sent once, after the delayed final check, carrying the progress value seen by the poll that
     * scheduled it.
     */
    private void closePopUp(int progress) {
        WritableMap params = Arguments.createMap();
        params.putString("progress", progress+"");
        sendEvent("updateDownloadClosePopup", params);
    }
}
