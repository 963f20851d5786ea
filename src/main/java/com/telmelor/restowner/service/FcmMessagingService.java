/*
 * Receives Firebase push messages and turns each one with an "alertType" data entry into an
 * "IMServerListener" event for the React Native layer. onMessageReceived works out whether the app
 * has no task, is a background process or is in the foreground. It relaunches MainActivity when
 * needed and wakes the screen. onOrderReceived then posts the event on the main thread after a
 * delay long enough for the app to start. For alertType "1" it also reports the order number to
 * the server over Retrofit, and the outcome goes to a file log through LogsHelper.
 */
package com.telmelor.restowner.service;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.telmelor.restowner.LogsHelper;
import com.telmelor.restowner.MainActivity;
import com.telmelor.restowner.api.ConstantVariables;
import com.telmelor.restowner.api.DataModel;
import com.telmelor.restowner.api.LunchAPI;
import com.telmelor.restowner.api.NotifyToServerModel;
import com.telmelor.restowner.api.RetrofitClient;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class FcmMessagingService extends FirebaseMessagingService {

	private static final String TAG = "MyFirebaseMsgService";

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		// Messages without an "alertType" data entry are only logged; the notification payload is
		// never shown or forwarded from here.
		Log.d(TAG, "From: " + remoteMessage.getFrom());

		// Log if there is a notification payload here
		if (remoteMessage.getNotification() != null) {
			Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
			Log.d(TAG, "Message Notification alertType: " + remoteMessage.getData().get("alertType"));
		}
		Log.d(TAG, "alertType: " + remoteMessage.getData().get("alertType"));
		if(remoteMessage.getData().get("alertType") != null)
		{
			String alertType = remoteMessage.getData().get("alertType");
			// The "message" data entry is used as the order number and passed on as it is, even
			// when it is null.
			String orderNumber = remoteMessage.getData().get("message");
			Log.d(TAG, "message: " + remoteMessage.getData().get("message"));

			try {
				// A failed file write must not stop delivery, so its exception is dropped.
				LogsHelper.writeStringToFileInDoccumentsFolder("----------NEW alertType: " + alertType + " message: " + orderNumber);
			}
			catch (Exception ex)
			{
			}


			try
			{
				// Give the app time to start before the event is delivered
				int delay = 500;
				// Example: no task for this package gives 6000 ms, a listed but non-foreground
				// process gives 3000 ms, and a foreground app keeps 500 ms. Any exception in this
				// block, such as from the process lookup, skips both the wake and the event.
				if(isAppClosed())
				{
					bringAppToForeground();
					delay = 6000;
				}

				else  if(isAppInBackground())
				{
					bringAppToForeground();
					delay = 3000;
				}
				wakeUpDevice();
				onOrderReceived(alertType, orderNumber, delay);
			}
			catch (Exception ex)
			{
			}

		}
	}

	/**
	 * Returns true only when no app task's base intent belongs to this package. If the task list
	 * cannot be read, the answer is false and the app is treated as open. If reading a task fails
	 * partway, the loop is abandoned and the answer is true, so a relaunch and the 6000 ms delay
	 * follow.
	 */
	private boolean isAppClosed()
	{
		List<ActivityManager.AppTask> appTasks;
		try
		{

			ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			appTasks = activityManager.getAppTasks();

		}
		catch (Exception ex)
		{
			return false;
		}
		try
		{
			for (ActivityManager.AppTask task : appTasks) {
				if (task.getTaskInfo().baseIntent.getComponent().getPackageName().equals(getPackageName())) {
					return false;
				}
			}
		}
		catch (Exception ex)
		{
		}
		return true;

	}

	/**
	 * Each wakeUpDevice call replaces this with a new lock, which expires through its own timeout.
	 */
	private PowerManager.WakeLock wakeLock;

	/**
	 * Posting to the main looper after delay milliseconds gives a relaunched app time to build its
	 * React context. alertType must not be null, because equals is called on it. Example:
	 * alertType "3" with "57" emits orderNumber "" and makes no server call; alertType "1" emits
	 * "57" and then reports it.
	 */
	public void onOrderReceived(String alertType, String orderNumber, int delay) {
		// Message Received from server in this function
		try {
			LogsHelper.writeStringToFileInDoccumentsFolder("----------NEW orderNum: " + orderNumber + " delay: " + delay);

		} catch (Exception ex) {
		}
		new Handler(Looper.getMainLooper()).postDelayed(() -> {
			WritableMap params = Arguments.createMap();
			params.putString("alertType", alertType);
			if (!alertType.equals("3")) {
				params.putString("orderNumber", orderNumber);
			} else {
				params.putString("orderNumber", "");
			}
			sendEvent("IMServerListener", params);

			if(alertType.equals("1"))
				notifyToServerApi(orderNumber);
		}, delay);
	}

	/**
	 * The Application must implement ReactApplication for this cast to work; the method returns
	 * whatever context the instance manager holds at the moment.
	 */
	public ReactApplicationContext getReactContext() {
		Application applicationContext = getApplication();
		ReactInstanceManager reactInstanceManager = ((ReactApplication) applicationContext).getReactNativeHost().getReactInstanceManager();
		ReactContext reactContext = reactInstanceManager.getCurrentReactContext();
		return (ReactApplicationContext) reactContext;
	}

	/**
	 * If the current context is null, or emitting fails, the exception is swallowed and the event
	 * is lost.
	 */
	void sendEvent(String eventName, WritableMap params) {
		try {
			getReactContext()
					.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
					.emit(eventName, params);
		}
		catch (Exception ex)
		{

		}
	}

	/**
	 * Wraps the device's ANDROID_ID and the order number in a NotifyToServerModel and serializes
	 * it with Gson. The JSON goes through ConstantVariables.getBase64RequestJson and is sent
	 * asynchronously with a Bearer header built from ConstantVariables.JWT_TOKEN. The result is
	 * only logged, and nothing is retried.
	 */
	private void notifyToServerApi(String orderNum)
	{

		Gson gson = new Gson();
		Context ctx = getApplicationContext();
		final String android_id = Settings.Secure.getString(ctx.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		NotifyToServerModel notifyToServerModel = new NotifyToServerModel(android_id, orderNum);
		String json = gson.toJson(notifyToServerModel);
		String token = "Bearer " + ConstantVariables.JWT_TOKEN;

		LogsHelper.writeStringToFileInDoccumentsFolder("##########  notifyToServer : sending with Jwt token");
		Call<DataModel> loginResponseCall = RetrofitClient.getInstance("https://api.restaurant-service.example/").create(LunchAPI.class).notifyToServer(token, ConstantVariables.getBase64RequestJson(json));
		LogsHelper.writeStringToFileInDoccumentsFolder("##########  notifyToServer : orderNum" + orderNum + " json:" + json);
		loginResponseCall.enqueue(new Callback<DataModel>()
		{
			@Override
			public void onResponse(Call<DataModel> call, Response<DataModel> response)
			{
				Log.d("notifyToServer","#### ------->" + call.request().url().toString() + " - responseCODE: "+ response.code());

				// Success needs a 2xx status, exactly 200, a non-null body and a body code of "0".
				// Example: status 200 with code "5" falls through to the "responseCode IN:200"
				// line, while status 500 logs the first failure line.
				if (!response.isSuccessful())
				{
					int responseCode = response.code();
					LogsHelper.writeStringToFileInDoccumentsFolder("##########  notifyToServer failed  orderNum: " + orderNum + " responseCode:" + responseCode);
				}
				else
				{
					if (response.code() == 200)
					{
						DataModel res = response.body();
						if(res != null)
						{
							String resStr =  gson.toJson(res);
							LogsHelper.writeStringToFileInDoccumentsFolder("##########  notifyToServer   orderNum: " + orderNum + ":  resStr: " +resStr);
							Log.d("notifyToServer","#### -------> resStr: "+ resStr);
							if (res.getCode() != null)
							{
								Log.d("notifyToServer","#### -------> resStr: 1");
								if (res.getCode().equals("0"))
								{
								    Log.d("notifyToServer","#### -------> resStr: 2");
									LogsHelper.writeStringToFileInDoccumentsFolder("##########  notifyToServer Success : orderNum: " + orderNum);
									return;
								}
							}
						}

					}
					LogsHelper.writeStringToFileInDoccumentsFolder("##########  notifyToServer failed  orderNum: " + orderNum + " responseCode IN:" + response.code());
				}
			}

			@Override
			public void onFailure(Call call, Throwable t)
			{
				Log.d("notifyToServer", "#### $$$$ ---------> " + call.request().url() + " EXCEPTION: " + t.toString());
				LogsHelper.writeStringToFileInDoccumentsFolder("##########  notifyToServer failed : orderNum" + orderNum + " onFailuer IN:" + t.toString());
			}
		});
	}

	/**
	 * FULL_WAKE_LOCK with ACQUIRE_CAUSES_WAKEUP turns the screen on, and ON_AFTER_RELEASE keeps it
	 * lit briefly once the lock ends; the timeout is 10*60*1000 = 600000 ms.
	 */
	private void wakeUpDevice() {
		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "YourApp::WakeLockTag");
		if (wakeLock != null) {
			wakeLock.acquire(10*60*1000L /*10 minutes*/);
		}
	}



	private void bringAppToForeground()
	{
		Intent launchIntent = new Intent(this, MainActivity.class);
		// NEW_TASK is required to start an activity from a service context; CLEAR_TOP clears any
		// activities above an existing MainActivity in its task.
		launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(launchIntent);
	}
	/**
	 * Looks only at the first process named after this package and reports background when its
	 * importance is anything but IMPORTANCE_FOREGROUND. With no such process it returns false, so
	 * the caller keeps 500 ms.
	 */
	private boolean isAppInBackground()
	{
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

		for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
			if (appProcess.processName.equals(getPackageName())) {
				return appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return false;
	}

	/**
	 * The passed token is only logged; the current token is fetched again and also only logged.
	 */
	@Override
	public void onNewToken(String s) {
		Log.d(TAG, "refreshed token: " + s);
		FirebaseMessaging.getInstance().getToken()
				.addOnCompleteListener(new OnCompleteListener<String>() {
					@Override
					public void onComplete(Task<String> task) {
						if (!task.isSuccessful()) {
							Log.w(TAG, "Fetching FCM registration token failed", task.getException());
							return;
						}

						// Get new FCM registration token
						String token = task.getResult();

						Log.d(TAG, "Token: " + token);
					}
				});

	}

}
