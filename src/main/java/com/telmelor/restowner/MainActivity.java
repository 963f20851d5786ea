/*
 * Hosts the React Native component "businessCenter" and starts process-wide background work from
 * onCreate: two print-consumer threads, a staggered series of permission prompts (storage, USB,
 * unknown app sources), the IMService start, and an upload of the previous day's log file. Print
 * jobs placed on the public static deques printAllQueueQ and RetryPrintQueueQ are consumed one at
 * a time. Each consumer prints through BluetoothPrintModule or StarPrintingImageModule, then waits
 * briefly on its matching done deque before taking the next job. Settings and messaging
 * credentials live in the "imenu" SharedPreferences, which startIMService fills before it starts
 * IMService. A local broadcast carrying action code MSG_ON_START_USB_PERMISSION_CHECK restarts the
 * USB permission requests.
 */
package com.telmelor.restowner;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint;
import com.facebook.react.defaults.DefaultReactActivityDelegate;
import com.google.gson.Gson;
import com.telmelor.restowner.api.ConstantVariables;
import com.telmelor.restowner.api.DataModel;
import com.telmelor.restowner.api.LunchAPI;
import com.telmelor.restowner.api.RetrofitClient;
import com.telmelor.restowner.service.IMService;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import net.posprinter.POSConnect;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends ReactActivity {

  /**
   * Application context, assigned at the top of onCreate; it stays null until then, and the USB
   * PendingIntents and the receiver register and unregister calls read it.
   */
  Context context;
  /**
   * Set to true before the worker thread even starts, so a second call returns at once while the
   * first is still running; nothing here resets it for the life of the process.
   */
  public static boolean isIMServiceStarted = false;

  /**
   * Jobs for the main print consumer; take() blocks the consumer thread while this deque is empty.
   */
  public static LinkedBlockingDeque<PrintAllModel> printAllQueueQ = new LinkedBlockingDeque<PrintAllModel>();
  /**
   * Completion signals for the main consumer: cleared before each job and polled for up to 8
   * seconds after it, so a signal only shortens the wait.
   */
  public static LinkedBlockingDeque<String> doneQ = new LinkedBlockingDeque<String>();

    /**
     * Jobs for the retry consumer, which holds each one for 30 seconds before printing and caps
     * the tries per imageUrl through RetryPrintOrderCountHash.
     */
    public static LinkedBlockingDeque<PrintAllModel> RetryPrintQueueQ = new LinkedBlockingDeque<PrintAllModel>();
    public static LinkedBlockingDeque<String> doneRetryQ = new LinkedBlockingDeque<String>();

    /**
     * Try counts keyed by imageUrl; entries are never removed here, so once a URL uses up its
     * tries, it is skipped for the rest of the process. In this class, only the retry consumer
     * thread reads or writes it.
     */
    public static HashMap<String, Integer> RetryPrintOrderCountHash = new HashMap<>();
    /**
     * A limit on the stored count, not on prints: the first job for a URL stores 1 and prints, and
     * later jobs print while the count is at most 4, raising it to 2, 3, 4 and 5. That gives five
     * prints per URL; the sixth and later jobs are skipped.
     */
    public static int retryPrintQCountPerOrder = 4;

    public static boolean isAllowLogsBCApp = false;
    /**
     * Static, so an activity recreated in the same process sees true and does not start a second
     * pair of consumer threads.
     */
    static boolean printQueuesStarted = false;

  /**
   * Number of activities started but not yet stopped, kept by the lifecycle callbacks registered
   * in onCreate on API 29 and above only.
   */
  private int activityReferences = 0;
  /**
   * Recorded on every stop, so a stop and start caused by a configuration change, such as
   * rotation, logs neither "App Closed" nor "App Open".
   */
  private boolean isActivityChangingConfigurations = false;

  /**
   * Log tag shared by the log-upload and preference-reading code.
   */
  String tabUpload = "UPLOADLOGS";

  @Override
  protected ReactActivityDelegate createReactActivityDelegate() {
    return new DefaultReactActivityDelegate(
        this,
        getMainComponentName(),
        // If you opted-in for the New Architecture, we enable the Fabric Renderer.
        DefaultNewArchitectureEntryPoint.getFabricEnabled());
  }

  /**
   * Work is staggered after super.onCreate: the heartbeat and log directory at 3 s, the storage
   * prompt at 5 s, USB permissions at 8 s, IMService at 10 s, the install-sources page at 12 s and
   * the log upload at 15 s. Every Handler is created on the main thread, so each delayed task runs
   * there.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Must be set before registerServiceBroadcast, which calls context.getApplicationContext().
    // With context still null, that call throws inside its catch and the receiver is silently
    // never registered.
    context = getApplicationContext();
    // The print queues and their consumers live as long as the process, not the activity.
    if (!printQueuesStarted) {
      printQueuesStarted = true;
      startBluetoothPrintQueue();
      startRetryPrintQueue();
    }

    try
    {
      // An init failure is swallowed, so the preference, receiver and scheduling steps below still
      // run.
      POSConnect.init(this);
    }
    catch (Exception e)
    {

    }
    // Loads isAllowLogsBCApp from preferences before any of the delayed work can read it.
    setIsAllowVar();
    registerServiceBroadcast();

    setDefaultExceptionHandler();
    // A Handler made with no Looper binds to the calling thread's looper, which here is the main
    // thread.
    Handler handlerAskWritePermission = new Handler();
    handlerAskWritePermission.postDelayed(this::askWritePermission, 5000); // 5000 milliseconds delay

    Handler handlerUsbPermissionAsk = new Handler();
    handlerUsbPermissionAsk.postDelayed(this::startAskingUsbPermissions, 8000); // 8000 milliseconds delay


    Handler handleGtalk = new Handler(Looper.getMainLooper());
    handleGtalk.postDelayed(() -> {
      LogsHelper.createDocumentsDirectory();
      LogsHelper.writeStringToFileInDoccumentsFolder("|||||||||||||||||||||||||||##### App Opened First time");
      gcmAndGTalk();
    }, 3000);

    Handler handler = new Handler(Looper.getMainLooper());
    handler.postDelayed(() -> {
      // canRequestPackageInstalls exists only from API 26. When it returns false, this opens the
      // system page where the user can let this package install apps.
      if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        if (!getPackageManager().canRequestPackageInstalls()) {
          Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
          intent.setData(Uri.parse(String.format("package:%s", getPackageName())));
          startActivityForResult(intent, 500, null);
        }
      }
    }, 12000);

    // Logs the ANDROID_ID value that updateSocketLogin also uses to build default credentials.
    Log.d("msg", "###### Java Device ID: " +getDeviceId(this));
    Handler handlerIMServ = new Handler(Looper.getMainLooper());
    handlerIMServ.postDelayed(() -> {
      // Repeat calls are harmless, because startIMService returns at once after its first call in
      // the process.
      startIMService(getApplicationContext());
    }, 10000);

    Handler handlerlogs = new Handler(Looper.getMainLooper());
    handlerlogs.postDelayed(() -> {
      try{
        // uploadLogs catches its own exceptions, and this outer catch also keeps the main thread
        // from failing on anything it lets through.
        uploadLogs();
      }catch (Exception ex){}
    }, 15000);

    try{
      // Activity.registerActivityLifecycleCallbacks exists only from API 29, so older devices
      // never log the open and closed markers.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
          @Override
          public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

          @Override
          public void onActivityStarted(Activity activity) {
            // The 0-to-1 step means the app came to the front: with one activity, its first start
            // takes the count to 1 and logs "App Open", while a second activity starting on top
            // takes it to 2 and logs nothing.
            if (++activityReferences == 1 && !isActivityChangingConfigurations) {
              onAppForegrounded();
            }
          }

          @Override
          public void onActivityResumed(Activity activity) { }

          @Override
          public void onActivityPaused(Activity activity) { }

          @Override
          public void onActivityStopped(Activity activity) {
            // Read before the decrement, so a stop caused by a configuration change skips the
            // background log, and the restart that follows sees the flag still true and skips the
            // foreground log.
            isActivityChangingConfigurations = activity.isChangingConfigurations();
            if (--activityReferences == 0 && !isActivityChangingConfigurations) {
              onAppBackgrounded();
            }
          }

          @Override
          public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

          @Override
          public void onActivityDestroyed(Activity activity) { }
        });
      }}catch (Exception ex){}
  }

  /**
   * Empty or missing preference gives false. Otherwise Boolean.parseBoolean never throws and
   * returns true only for "true" in any letter case, so a value such as "yes" also gives false.
   */
  private void setIsAllowVar()
  {
    String allowLogsBCApp = "";
    SharedPreferences prefs = getSharedPreferences("imenu", MODE_PRIVATE);
    allowLogsBCApp = prefs.getString("allowLogsBCApp", "");

    Log.d(tabUpload, "allowLogsBCApp "+ allowLogsBCApp);
    if(allowLogsBCApp.isEmpty())
    {
      MainActivity.isAllowLogsBCApp = false;
      return;
    }

    boolean isAllow = false;
    try{
      isAllow = Boolean.parseBoolean(allowLogsBCApp);
    }catch (Exception e){}

    Log.d(tabUpload, "isAllowLogsBCApp "+ isAllow);
    MainActivity.isAllowLogsBCApp = isAllow;
  }

  /**
   * Runs only when SyncUtils.isLastSyncYesterday is true. It then looks for yesterday's log file
   * in Documents or Downloads, depending on LogsHelper.isDocuments, and hands any non-blank
   * content to uploadLogsApi. If the date lookup throws, the file name stays "iMenu_BC_LOGS_.txt"
   * and the date passed on is empty.
   */
  private void uploadLogs() {

    try{
      Log.d(tabUpload, "Started uploadLogs");
      boolean isLastSyncYesterday = SyncUtils.isLastSyncYesterday(this);

      if(isLastSyncYesterday)
      {
        Log.d(tabUpload, "isLastSyncYesterday: " + "true");
        String fileName = "iMenu_BC_LOGS_.txt";

        String yesterdayDate = "";
        try {
          yesterdayDate = LogsHelper.getYesterdayDateForLogs();

          fileName = "iMenu_BC_LOGS_"+yesterdayDate+".txt";
        }
        catch (Exception ex){

        }

        String state = Environment.getExternalStorageState();
        // Reading the public directory needs mounted external storage; in any other state, nothing
        // is read or uploaded.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
          Log.d(tabUpload, "isDocuments: " + LogsHelper.isDocuments);
          File parent;
          File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
          if(LogsHelper.isDocuments){
            parent = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
          }else {
            parent = downloads;
          }
          File file = new File(parent, fileName);
          Log.d(tabUpload, "reading file.exists(): " + file.exists());
          if(file.exists())
          {
            Log.d(tabUpload, "reading fileContent" );
            String fileContent = LogsHelper.readFromFile(file);
            Log.d(tabUpload, "fileContent: " + fileContent );
            // A file holding only whitespace counts as empty and is not sent.
            if(!fileContent.trim().isEmpty())
            {
              uploadLogsApi(fileContent, yesterdayDate);
            }
          }
        }
      }
      else{
        Log.d(tabUpload, "isLastSyncYesterday: " + "false");
      }

    }catch (Exception ex){

    }
  }

  /**
   * Needs a stored restId. A missing one returns early, and a non-numeric one makes
   * Integer.parseInt throw into the outer catch, so no request is built. The content is
   * Base64-encoded with NO_WRAP, so it has no line breaks, placed in a JSON model, and passed
   * through ConstantVariables.getBase64RequestJson before an asynchronous send. The outcome is
   * only written to the local log file.
   */
  private void uploadLogsApi(String fileContent, String dateOfLog) {
    try{
      Gson gson = new Gson();

      String restId = "";
      SharedPreferences prefs = getSharedPreferences("imenu", MODE_PRIVATE);
      restId = prefs.getString("restId", "");

      if(restId.isEmpty())
      {
        return;
      }
      String base64Content = Base64.encodeToString(fileContent.getBytes(), Base64.NO_WRAP);

      // The remote name is the local file name without ".txt", built from the same date string.
      UploadLogsRequestModel uploadLogsRequestModel = new UploadLogsRequestModel(Integer.parseInt(restId), "iMenu_BC_LOGS_"+dateOfLog, base64Content);
      String requestStr = gson.toJson(uploadLogsRequestModel);

      String bearerToken = "Bearer "+ConstantVariables.JWT_TOKEN;

      LunchAPI lunchAPI = RetrofitClient.getInstance("https://service.example/").create(LunchAPI.class);

      Call<DataModel> call= lunchAPI.iLogDataToServer(bearerToken, ConstantVariables.getBase64RequestJson(requestStr));

      LogsHelper.writeStringToFileInDoccumentsFolder("##########  Uploading logs : dateOfLog: "+ dateOfLog);
      // enqueue returns at once; Retrofit on Android delivers these callbacks on the main thread.
      call.enqueue(new Callback<DataModel>()
      {
        @Override
        public void onResponse(Call<DataModel> call, Response<DataModel> response)
        {
          Log.d(tabUpload, "#### ------->" + call.request().url().toString() +" - responseCODE: "+response.code());
          if(!response.isSuccessful()) {
            int resCode = response.code();
            LogsHelper.writeStringToFileInDoccumentsFolder("##########  Uploading logs : failed: " + dateOfLog + " responseCode:" + resCode);
          }
          else
          {
            // Success is logged only for HTTP 200 with a non-null body whose code is "0". Every
            // other reply reaches the failure line below: for example, HTTP 201, a null body or
            // code "1".
            if(response.code() == 200)
            {
              DataModel ifRes = response.body();
              if(ifRes!=null)
              {
                String resStr = gson.toJson(ifRes);
                LogsHelper.writeStringToFileInDoccumentsFolder("##########  Uploading logs   dateOfLog: "+ dateOfLog + ":  resStr: "+ resStr);
                Log.d(tabUpload, "#### -------> resStr: "+resStr);

                if (ifRes.getCode() != null)
                {
                  Log.d(tabUpload, "#### -------> resStr: 1");
                  if (ifRes.getCode().equals("0")) {
                    Log.d(tabUpload, "#### -------> resStr: 2");
                    LogsHelper.writeStringToFileInDoccumentsFolder("##########  Uploading logs Success : dateOfLog: " + dateOfLog);
                    return;
                  }
                }
              }
            }

            LogsHelper.writeStringToFileInDoccumentsFolder("##########  Uploading logs failed  dateOfLog: "+ dateOfLog + " responseCode IN:" + response.code());
          }
        }

        // Called for network or conversion errors, when no HTTP reply is available.
        @Override
        public void onFailure(Call call, Throwable t)
        {
          Log.d(tabUpload, "#### $$$$ ---------> " + call.request().url() +" EXCEPTION: "+ t.toString());
          LogsHelper.writeStringToFileInDoccumentsFolder("##########  Uploading logs failed : orderNum"+ dateOfLog + " onFailuer IN:" + t.toString());

        }

      });
    }catch (Exception ex){

    }
  }

  /**
   * Writes the closing marker, then drops the local-broadcast receiver so it does not outlive this
   * activity.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    try{
      LogsHelper.writeStringToFileInDoccumentsFolder("|||||||||||||||||||||||||||##### App Fully Closed");
    }
    catch (Exception ex){}
    try{
      unregisterServiceBroadcast();
    }
    catch (Exception ex){}
  }

  /**
   * mIsForeground is true only between onResume and onPause.
   */
  @Override
  protected void onResume() {
    super.onResume();

    mIsForeground = true;
  }

  @Override
  protected void onPause() {
    super.onPause();

    mIsForeground = false;
  }

  /**
   * Wraps whatever default handler is already set. The new handler writes each uncaught exception
   * and its stack frames to the log file, then passes main-thread failures to the previous
   * handler.
   */
  private void setDefaultExceptionHandler(){


    try{

      LogsHelper.writeStringToFileInDoccumentsFolder("---  DefaultExceptionHandler Setted");

      final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
      Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
          Log.e("UncaughtException", "Unhandled exception caught!", e);

          try{

            String resstExcp = e.toString();
            String stackTrs = e.getStackTrace().toString();

            // Appends each stack frame on its own line after the starting text, so the file shows
            // the full call path.
            for(StackTraceElement ele : e.getStackTrace()){
              stackTrs+= "\n - "+ ele.toString();
            }

            resstExcp += "\n -StackTrace "+ stackTrs;

            LogsHelper.writeStringToFileInDoccumentsFolder("XXXXXXX UNCAUGHT Exception "+resstExcp);
          }catch (Exception ex){
              // If building the detailed text fails, at least the exception's own string is
              // recorded.
              LogsHelper.writeStringToFileInDoccumentsFolder("XXXXXXX UNCAUGHT Exception "+e.toString());
          }
          // The main thread cannot go on, so there the system's handler then ends the process as
          // usual; other threads just end.
          if (previousHandler != null && t == Looper.getMainLooper().getThread()) {
            previousHandler.uncaughtException(t, e);
          }
        }
      });
    }catch (Exception ex){}

  }

  /**
   * Checks for an active or connecting network. Only when there is none does it send the two
   * heartbeat broadcasts, logging the result either way.
   */
  private void gcmAndGTalk() {

    try{
      ConnectivityManager connectivityManager =
              (ConnectivityManager) getApplicationContext()
                      .getSystemService(Context.CONNECTIVITY_SERVICE);

      NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

      boolean isOnline = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();

      LogsHelper.writeStringToFileInDoccumentsFolder("---  GTALK_HEARTBEAT : "+(isOnline ? "Connected" : "Disconnected"));
      if (!isOnline) {
        getApplicationContext().sendBroadcast(new Intent("com.google.android.intent.action.GTALK_HEARTBEAT"));

        getApplicationContext().sendBroadcast(new Intent("com.google.android.intent.action.MCS_HEARTBEAT"));

        LogsHelper.writeStringToFileInDoccumentsFolder("---  GTALK_HEARTBEAT Recalled ");

      }
    }catch (Exception e){
        LogsHelper.writeStringToFileInDoccumentsFolder("---  GTALK_HEARTBEAT Error:  "+ e.toString());
    }

  }

  /**
   * Blocking GET of ConstantVariables.CONFIG_URL, so it must run off the main thread. It returns
   * the body as one string, or "{}" for any non-200 status or exception.
   */
  public static String fetchConfig() {
    HttpURLConnection conn = null;
    InputStream in = null;
    String url = ConstantVariables.CONFIG_URL;
    String response = "{}";
    try {
      URL getUrl = new URL(url);
      conn = (HttpURLConnection) getUrl.openConnection();
      conn.setRequestMethod("GET");
      conn.setUseCaches(false);
      conn.setDoInput(true);
      int responseCode = conn.getResponseCode();
      if (responseCode == HttpURLConnection.HTTP_OK) {
        in = conn.getInputStream();
        // Lines are joined without separators, which leaves a JSON body intact but drops newlines
        // inside it.
        BufferedReader readerStream = new BufferedReader(new InputStreamReader(conn.getInputStream()));
        StringBuilder valueOne = new StringBuilder();
        String wo ="";
        while ((wo=readerStream.readLine())!=null){
          valueOne.append(wo);
        }
        response = valueOne.toString();
      }
    } catch (Exception ignored) {
      Log.i("ad","asdf");
    } finally {
      try {
        if (in != null) in.close();
      } catch (Exception ignored) {}
      // The finally block closes the stream and the connection on success, on a non-200 status and
      // after an exception alike.
      if (conn != null) conn.disconnect();
    }
    return response;
  }


  /**
   * Opens the system request to exempt this package from battery optimizations, but only when it
   * is not exempt already.
   */
  private void allowAlwaysRunInBackground() {

    try{
      Intent intent = new Intent();
      String packageName = getPackageName();
      PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
      if (!pm.isIgnoringBatteryOptimizations(packageName)) {
        intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        intent.setData(Uri.parse("package:" + packageName));
        startActivity(intent);
      }
    }catch (Exception ex){}

  }

  /**
   * ANDROID_ID from Settings.Secure; it serves both as a logged device id and as the suffix of the
   * default messaging credentials.
   */
  public static String getDeviceId(Context context) {
    return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
  }


  /**
   * All or nothing: jso.getString throws JSONException if any of the eight keys is missing, so
   * apply() is never reached and nothing is stored. When fetchConfig falls back to "{}", the first
   * getString throws and the preferences stay unchanged.
   */
  public static void updateConfig(Context context) {
    try {
      String jsonStr = fetchConfig();
      JSONObject jso = new JSONObject(jsonStr);
      SharedPreferences config = context.getSharedPreferences("imenu", MODE_PRIVATE);
      SharedPreferences.Editor prefer = config.edit();
      prefer.putString("IMResource", jso.getString("IMResource"));
      prefer.putString("IMServiceName", jso.getString("IMServiceName"));
      prefer.putString("IMHost", jso.getString("IMHost"));
      prefer.putString("TAPConfirmURL", jso.getString("TAPConfirmURL"));
      prefer.putString("OrdToImgURL", jso.getString("OrdToImgURL"));
      prefer.putString("TestOrdToImgURL", jso.getString("TestOrdToImgURL"));
      prefer.putString("LogToServerURL", jso.getString("LogToServerURL"));
      prefer.putString("MasterPIN", jso.getString("MasterPIN"));

      prefer.apply();

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Runs on a new thread because updateConfig reaches fetchConfig, and Android forbids network I/O
   * on the main thread. The steps run in order: ensure credentials, fetch the config if needed,
   * then start IMService. By the time the service starts, credentials always exist, and so does a
   * fetched config unless the fetch failed.
   */
  public static void startIMService(Context context){
    if(isIMServiceStarted) return;
    isIMServiceStarted = true;
    new Thread(new Runnable() {
      @Override
      public void run() {
        SharedPreferences config = context.getSharedPreferences("imenu", MODE_PRIVATE);
        String res = config.getString("IMResource", "");
        updateSocketLogin(context);
        // IMResource is used as the marker of a fetched config: once it is stored, this path never
        // fetches the config again.
        if (res.equals("")) {
          updateConfig(context);
        }
        Intent bindIntent = new Intent(context, IMService.class);
        context.startService(bindIntent);
      }
    }).start();

  }

  /**
   * If either stored value is empty, both are replaced with "imtap_" followed by the ANDROID_ID
   * and saved. Otherwise the existing pair is kept, and only the user name is logged.
   */
  public static void updateSocketLogin(Context context){
    SharedPreferences config = context.getSharedPreferences("imenu", MODE_PRIVATE);
    String user = config.getString("IMusername", "");
    String pass = config.getString("IMpassword", "");
    try {
      if (user.equals("") || pass.equals("")) {
        user = "imtap_" + getDeviceId(context);
        pass = "imtap_" + getDeviceId(context);

        SharedPreferences.Editor prefer = config.edit();
        prefer.putString("IMusername", user);
        prefer.putString("IMpassword", pass);
        prefer.apply();
      } else {
        Log.d("IMService", "username: " + user);
        Log.d("IMService", "password: ***");
      }

    } catch (Exception e) {
    }
  }

  /**
   * Clears both deques, then starts the single consumer thread, which waits 500 ms before its
   * first take. Because there is one thread, print jobs run strictly one after another in queue
   * order.
   */
  private void startBluetoothPrintQueue()
  {
    doneQ.clear();
    printAllQueueQ.clear();

    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        try {
          Thread.sleep(500);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }

        while (true)
        {
          try
          {
            PrintAllModel pam = printAllQueueQ.take();

            LogsHelper.writeStringToFileInDoccumentsFolder("pulled from in bluetoothPrintQueueQ : "+pam.imageUrl);

            if(pam!=null)
            {
              // Drops any signal left from an earlier job, for example one that arrived after its
              // 8 s wait ran out, so it cannot end this job's wait early.
              doneQ.clear();

              try{
                LogsHelper.writeStringToFileInDoccumentsFolder("printerBrand : "+pam.printerBrand);
                // A printerBrand of "generic" goes to BluetoothPrintModule, and any other value to
                // StarPrintingImageModule. If printerBrand is null, equals throws, the catch drops
                // that job, and the loop carries on to the wait.
                if(pam.printerBrand.equals("generic")){
                  BluetoothPrintModule bluetoothPrintModulegeneric = new BluetoothPrintModule(pam.reactContext);
                  bluetoothPrintModulegeneric.printImageFromUrl(pam.imageUrl, pam.mac, pam.printer_type, pam.paperWidth, pam.printCount, pam.printerNameValue);
                }else {
                  StarPrintingImageModule starPrintingImageModule = new StarPrintingImageModule(pam.reactContext);
                  starPrintingImageModule.printStarImage(pam.name, pam.mCashDrawerOpenActiveHigh, pam.mMacAddress, pam.mModelIndex, pam.mModelName, pam.mPaperSize, pam.mPortName, pam.mPortSettings, pam.imageUrl, pam.printCount);
                }
              }catch (Exception ex){
              }

              // Wait up to 8 seconds for the print to finish before the next one
              doneQ.poll(8000, TimeUnit.MILLISECONDS);
              // A short gap between consecutive jobs, even when the done signal came back at once.
              Thread.sleep(200);
            }

          }catch (Exception ex){
          }
        }
      }
    }).start();
  }

  /**
   * Same pattern as the main queue, with its own deques and thread. Each job is checked against
   * the per-URL count before it is printed.
   */
  private void startRetryPrintQueue()
  {
    doneRetryQ.clear();
    RetryPrintQueueQ.clear();

    new Thread(new Runnable()
    {
      @Override
      public void run()
      {
        try {
          Thread.sleep(500);
        } catch (InterruptedException e) {
          e.printStackTrace();
        }

        while (true)
        {
          try
          {
            PrintAllModel pam = RetryPrintQueueQ.take();

            if(pam!=null)
            {
              doneRetryQ.clear();

              boolean toPrint;
              // A null result means this URL has not been retried yet in this process.
              Integer retryCount =   RetryPrintOrderCountHash.get(pam.imageUrl);

              if(retryCount==null){
                RetryPrintOrderCountHash.put(pam.imageUrl, 1); // Keep count as 1
                toPrint = true;
              }
              else{
                retryCount = RetryPrintOrderCountHash.get(pam.imageUrl);
                if(retryCount <= retryPrintQCountPerOrder)
                {
                  RetryPrintOrderCountHash.put(pam.imageUrl, retryCount+1);
                  toPrint = true;
                }
                else
                {
                  toPrint = false;
                }
              }

              if(toPrint)
              {
                // The thread sleeps for the full 30 s, so retry jobs are spaced at least that far
                // apart, and the whole retry queue waits behind this one.
                Thread.sleep(30000);
                try{
                  LogsHelper.writeStringToFileInDoccumentsFolder("########## Trying from  RetryPrintQueueQ: " + pam.imageUrl + ":  selectedPrinter:" + pam.printer_type);
                  if(pam.printerBrand.equals("generic")){
                    BluetoothPrintModule bluetoothPrintModulegeneric = new BluetoothPrintModule(pam.reactContext);
                    bluetoothPrintModulegeneric.printImageFromUrl(pam.imageUrl, pam.mac, pam.printer_type, pam.paperWidth, pam.printCount, pam.printerNameValue);
                  }else {
                    StarPrintingImageModule starPrintingImageModule = new StarPrintingImageModule(pam.reactContext);
                    starPrintingImageModule.printStarImage(pam.name, pam.mCashDrawerOpenActiveHigh, pam.mMacAddress, pam.mModelIndex, pam.mModelName, pam.mPaperSize, pam.mPortName, pam.mPortSettings, pam.imageUrl, pam.printCount);
                  }
                }catch (Exception ex){}
              }
              else
              {
                // Puts a signal for the skipped job so the poll below returns at once instead of
                // waiting 4 s.
                doneRetryQ.put("Ignoring Reprint");
              }

              // Wait up to 4 seconds for the print to finish
              doneRetryQ.poll(4000, TimeUnit.MILLISECONDS);
              Thread.sleep(200);
            }

          }catch (Exception ex){
          }
        }
      }
    }).start();
  }

  /**
   * Called from the lifecycle callbacks when the started-activity count goes from 0 to 1 outside a
   * configuration change.
   */
  private void onAppForegrounded()
  {
    try{
      LogsHelper.writeStringToFileInDoccumentsFolder("|||||||||||||||||||||||||||##### App Open");
    }catch (Exception ex){}
  }

  /**
   * Called when the started-activity count returns to 0 outside a configuration change.
   */
  private void onAppBackgrounded() {
    try{
      LogsHelper.writeStringToFileInDoccumentsFolder("|||||||||||||||||||||||||||##### App Closed");
    }catch (Exception ex){}
  }

  /**
   * Action string placed in the USB permission PendingIntents.
   */
  String ACTION_USB_PERMISSION = "com.telmelor.restowner.USB_PERMISSION";
  /**
   * Value of the "action" extra that makes serviceBroadcastReceiver restart the USB permission
   * requests.
   */
  public static final int MSG_ON_START_USB_PERMISSION_CHECK = 2;
  private static final int PERMISSION_REQUEST_CODE = 123;
  public static int PERMISSION_REQUEST_CODE_USB = 789;

  /**
   * Main-thread handler that drives the USB permission polling loop; interval is the delay between
   * passes.
   */
  private Handler handler = new Handler();
  private boolean isRunning = false;
  private int interval = 2000; // Interval in milliseconds

  /**
   * Reset and filled by isAnyDeviceToCheckAndRequestUsbPermission.
   */
  int noOfReq=0;
  int noOfReqAccepted=0;
  private boolean mServiceBroadcastReceiverRegistered = false;


  /**
   * Starts two paths together: a one-off request scheduled by unpinAndAskPermission, and the
   * polling loop from start(), which keeps asking until every attached device is granted.
   */
  public void startAskingUsbPermissions(){

      unpinAndAskPermission();

      start();
  }

  /**
   * Only one loop runs at a time, because isRunning makes later calls return. Each pass requests
   * permission for every device still lacking it and counts those already granted. For example,
   * with 3 devices and 2 granted, 3 > 2 and the pass repeats after 2000 ms; once all 3 are
   * granted, or no device is attached (0 > 0 is false), the loop stops.
   */
  public void start() {
    if (isRunning) return;
    isRunning = true;
    runnable = new Runnable() {

      @Override
      public void run() {
        if (!isRunning) return;
        UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);

        PendingIntent mPermissionIntent;
        // From API 31, a PendingIntent must state its mutability, so FLAG_IMMUTABLE is used alone
        // there; older versions also add FLAG_ONE_SHOT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
          //PendingIntent.FLAG_IMMUTABLE:代表你的pendingIntent不允许被修改
          mPermissionIntent = PendingIntent.getActivity(context, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
        } else {
          mPermissionIntent = PendingIntent.getActivity(context, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        }

        HashMap<String, UsbDevice> deviceHashMap = usbManager.getDeviceList();
        int countDeviceList = deviceHashMap.size();
        int countPermissionAsked = 0;
        for (UsbDevice device : deviceHashMap.values()) {
          //Check if we have permissions
          if (!usbManager.hasPermission(device)) {
            usbManager.requestPermission(device, mPermissionIntent);
          }
          else{
            countPermissionAsked++;
          }
        }

        if(countDeviceList > countPermissionAsked) { // some permissions still missing, check again
          handler.postDelayed(this, interval);
        }
        else{
          stop();
        }
      }
    };
    // The first pass runs at the next main-loop turn rather than after a delay.
    handler.post(runnable);
  }

  /**
   * Clearing isRunning makes any pass already taken off the queue return at once; removeCallbacks
   * drops the pass still waiting.
   */
  public void stop() {
    isRunning = false;
    handler.removeCallbacks(runnable);
  }

  /**
   * If any device lacks permission, leaves lock task mode and waits 600 ms instead of 100 ms
   * before sending the requests.
   */
  private void unpinAndAskPermission() {
    int toAskPermission = 100;
    if(isAnyDeviceToCheckAndRequestUsbPermission())
    {
      stopLockTask();
      toAskPermission = 600;
    }

    Handler handler = new Handler();
    handler.postDelayed(new Runnable() {
      public void run() {

        checkAndRequestUsbPermission();
      }
    }, toAskPermission);
  }

  /**
   * Uses the device in the launch intent's EXTRA_DEVICE when there is one, and otherwise checks
   * every attached device. It returns true if any checked device lacks permission. When
   * enumerating, noOfReq counts the devices without permission; for an intent device, it is always
   * 1. If an exception occurs, the value reached so far is returned.
   */
  public boolean isAnyDeviceToCheckAndRequestUsbPermission()
  {
    boolean askPermission = false;
    noOfReq = 0;
    noOfReqAccepted = 0;
    try {
      final Intent intent = getIntent();
      if (intent == null) {
        Log.e("UsbPermissions","INTENT IS NULL");
        return false;
      }

      //获取UsbManager实例
      UsbManager mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
      if ((null == mUsbManager)) {
        Log.e("UsbPermissions", "No device manager found!");
        return false;
      }

      PendingIntent.getBroadcast(this, 0, new Intent(this.ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);

      //Take this device for further use
      UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
      if (device == null) {
        Log.e("UsbPermissions", "DEVICE IS NULL, enumerate");
        HashMap<String, UsbDevice> deviceHashMap = mUsbManager.getDeviceList();
        for (UsbDevice deviceToAskPermission : deviceHashMap.values()) {
          int vendorId = deviceToAskPermission.getVendorId();
          int productId = deviceToAskPermission.getProductId();
          String name = deviceToAskPermission.getDeviceName();

          if (!mUsbManager.hasPermission(deviceToAskPermission)) {
            askPermission = true;
            ++noOfReq;
            askPermission = true;
          }

        }
      } else {
        //展示相关信息
        int deviceId = device.getDeviceId();
        int vendorId = device.getVendorId();
        String name = device.getDeviceName();
        int protocol = device.getDeviceProtocol();
        Log.e("UsbPermissions", "DEVICE IS NOT NULL");
        Log.e("UsbPermissions", "deviceId: " + deviceId);
        Log.e("UsbPermissions", "deviceId: " + vendorId);
        Log.e("UsbPermissions", "name: " + name);
        Log.e("UsbPermissions", "protocol: " + protocol);

        Log.e("UsbPermissions", "Request permission");
        noOfReq++;
        if (!mUsbManager.hasPermission(device)) {
          askPermission = true;
        }
      }
    } catch (Exception e) {
    }

    return askPermission;

  }

  /**
   * Same device choice as the check above, but on the enumeration path it requests permission for
   * every attached device, even ones already granted. The PendingIntent carries request code
   * PERMISSION_REQUEST_CODE_USB.
   */
  private void checkAndRequestUsbPermission(){
    try {
      final Intent intent = getIntent();
      if (intent == null) {
        Log.e("UsbPermissions","INTENT IS NULL");
        return;
      }

      //获取UsbManager实例
      UsbManager mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
      if ((null == mUsbManager)) {
        Log.e("UsbPermissions", "No device manager found!");
        return;
      }

      PendingIntent broadcast = PendingIntent.getBroadcast(this, PERMISSION_REQUEST_CODE_USB, new Intent(this.ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);

      //Take this device for further use
      UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
      if (device == null) {
        Log.e("UsbPermissions", "DEVICE IS NULL, enumerate");
        HashMap<String, UsbDevice> deviceHashMap = mUsbManager.getDeviceList();
        for (UsbDevice deviceToAskPermission : deviceHashMap.values()) {
          int vendorId = deviceToAskPermission.getVendorId();
          int productId = deviceToAskPermission.getProductId();
          String name = deviceToAskPermission.getDeviceName();
          Log.e("UsbPermissions", "vendorId: " + vendorId);
          Log.e("UsbPermissions", "productId: " + productId);
          Log.e("UsbPermissions", "name: " + name);

          Log.e("UsbPermissions", "Request permission");
          mUsbManager.requestPermission(deviceToAskPermission, broadcast);

        }

      } else {
        //展示相关信息
        int deviceId = device.getDeviceId();
        int vendorId = device.getVendorId();
        String name = device.getDeviceName();
        int protocol = device.getDeviceProtocol();
        Log.e("UsbPermissions", "DEVICE IS NOT NULL");
        Log.e("UsbPermissions", "deviceId: " + deviceId);
        Log.e("UsbPermissions", "deviceId: " + vendorId);
        Log.e("UsbPermissions", "name: " + name);
        Log.e("UsbPermissions", "protocol: " + protocol);

        Log.e("UsbPermissions", "Request permission");
        mUsbManager.requestPermission(device, broadcast);
      }
    } catch (Exception e) {
    }
  }

  /**
   * On API 30 and above, checks all-files access; below that, checks WRITE_EXTERNAL_STORAGE. The
   * dialog appears only when the relevant access is missing.
   */
  private void askWritePermission()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
    {
      if (!Environment.isExternalStorageManager())
      {
        showPermissionDialog();
      }
    }
    else {
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
              != PackageManager.PERMISSION_GRANTED)
      {
        showPermissionDialog();
      }
    }
  }

  /**
   * On API 30 and above, OK first opens this package's all-files-access page. If that cannot be
   * started, it falls back to the general all-files-access list. Older versions use the runtime
   * permission request. Cancel does nothing, so the prompt returns only at the next onCreate.
   */
  private void showPermissionDialog() {
    new AlertDialog.Builder(MainActivity.this)
            .setTitle("Permission Required")
            .setMessage("This app needs permission to manage files. Please grant the permission.")
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                  try{
                    Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivityForResult(intent, PERMISSION_REQUEST_CODE);

                  }catch (Exception ex){
                    Intent intent = new Intent();
                    intent.setAction(android.provider.Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION);
                    startActivityForResult(intent, PERMISSION_REQUEST_CODE);
                    return ;
                  }

                }
                else
                {
                  ActivityCompat.requestPermissions(MainActivity.this,
                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                          PERMISSION_REQUEST_CODE);
                }

              }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // User canceled the dialog
              }
            })
            .create()
            .show();
  }

  /**
   * The polling task currently scheduled by start(); stop() needs this reference to remove it from
   * the handler.
   */
  private Runnable runnable;

  /**
   * Synchronized with registerServiceBroadcast. The flag limits unregistering to a receiver that
   * this activity actually registered.
   */
  private synchronized void unregisterServiceBroadcast() {
    try {
      if (!mServiceBroadcastReceiverRegistered) {
        return;
      }
      if(context!=null)
        LocalBroadcastManager.getInstance(context).unregisterReceiver(serviceBroadcastReceiver);
      mServiceBroadcastReceiverRegistered = false;
    } catch (Exception ignored) {}
  }

  /**
   * Not calling super keeps the system from finishing the activity when Back is pressed.
   */
  @Override
  public void onBackPressed() {
    // Back button is disabled: do nothing here.
  }

  /**
   * The flag makes repeat calls no-ops, so the receiver is registered at most once until it is
   * unregistered.
   */
  private synchronized void registerServiceBroadcast() {

    try {
      if (mServiceBroadcastReceiverRegistered) {
        return;
      }
      final IntentFilter filter = new IntentFilter(ACTION_BROADCAST);
      LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(serviceBroadcastReceiver, filter);
      mServiceBroadcastReceiverRegistered = true;
    } catch (Exception e) {}
  }
  /**
   * Action name for the in-process LocalBroadcastManager channel between broadcastMessage and
   * serviceBroadcastReceiver.
   */
  public static final String ACTION_BROADCAST = ".kioskbroadcast";

  /**
   * Reads the int extra "action". If that key is missing, getInt gives 0, which falls to the
   * default branch and is ignored. An intent with no extras at all leaves bData null.
   */
  private BroadcastReceiver serviceBroadcastReceiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      Bundle bData = intent.getExtras();
      int MSG = bData.getInt("action");

      switch (MSG) {
        case MSG_ON_START_USB_PERMISSION_CHECK:
          // Handle USB permission check
          try{
            startAskingUsbPermissions();
          }catch (Exception ex){
            ex.printStackTrace();
          }
          break;
        default:
          break;
      }
    }

  };

  /**
   * Sends to this process only. For example, a Bundle with "action" set to
   * MSG_ON_START_USB_PERMISSION_CHECK makes the registered receiver call startAskingUsbPermissions
   * on the main thread.
   */
  public static void broadcastMessage(Bundle b, Context context) {
    try {

      final Intent intent = new Intent(ACTION_BROADCAST);
      intent.putExtras(b);
      LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    } catch (Exception ignored) {}
  }
  /**
   * Foreground flag maintained by onResume and onPause.
   */
  private boolean mIsForeground;
  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "businessCenter";
  }
}
