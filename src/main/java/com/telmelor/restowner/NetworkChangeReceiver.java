/*
 * Reacts to connectivity broadcasts. When offline, it registers AlarmReceiver for a custom action
 * and schedules a repeating alarm that fires that action every 30 seconds, so the siren repeats.
 * When back online, it sends logs, refreshes the order list, cancels the alarm and unregisters the
 * receiver. The static alarmRegistered flag keeps a second offline broadcast from registering and
 * scheduling again.
 */
package com.telmelor.restowner;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.plugin.gcm.PushPlugin;

public class NetworkChangeReceiver extends BroadcastReceiver {
	public static final String ACTION_NAME = "com.telmelor.restowner.ALARM";
	private IntentFilter myFilter = new IntentFilter(ACTION_NAME);
	public static boolean alarmRegistered = false;
	 
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.i("internet", isOnline(context) ? "online" : "offline");
		if (!isOnline(context)) {
			OrderUtil.logToServer("offline", context);
			if (!alarmRegistered) {
				// Registered on the application context, because a manifest receiver's own context
				// cannot register receivers, and so that it outlives this onReceive call.
				context.getApplicationContext().registerReceiver(
						AlarmReceiver.getInstance(), myFilter);
				 
				Intent alarmIntent = new Intent(ACTION_NAME);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(
						context, 234324243, alarmIntent, 0);
				AlarmManager alarmManager = (AlarmManager) context
						.getSystemService(Context.ALARM_SERVICE);
				// A trigger time of 30000 ms after the epoch is already past, so the alarm fires
				// at once and then every 30 seconds.
				alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, 30000,
						30000, pendingIntent);
				 
				alarmRegistered = true;
			}
		} else {

			OrderUtil.logToServer("online", context);
			
			OrderUtil.createAndSendLog(context);
			 
			try {
				// Runs before the cancel; if it throws, the alarm stays scheduled and
				// alarmRegistered stays true.
				PushPlugin.fetchOrderList(context.getApplicationContext());
				// The repeating alarm is cancelled. Unregistering a receiver that was never
				// registered throws; the catch absorbs this when the device comes online twice.
				((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(
						PendingIntent.getBroadcast(context, 234324243, new Intent(ACTION_NAME), 0));
				context.getApplicationContext().unregisterReceiver(
						AlarmReceiver.getInstance());
				alarmRegistered = false;
			} catch (Exception e) {
				Log.i("alarm", e.getMessage());
			}
		}
	}
	 
	 
	/**
	 * getActiveNetworkInfo returns null when no network is active, and that case counts as
	 * offline.
	 */
	public boolean isOnline(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}
}
