/*
 * Handles each print request intent on the IntentService worker thread. It copies printer and
 * device settings from the "imenu" preferences into PrintUtil's static fields, and confirms the
 * order with the server when the source is NOTI. It then queues the order and starts the print
 * path chosen by printerType.
 */
package com.telmelor.restowner;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

public class PrintService extends IntentService {

	public PrintService() {
		super("test-service");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.e("Service", "on handle!");

		SharedPreferences pref = getApplicationContext()
				.getSharedPreferences("imenu", Context.MODE_PRIVATE);
		PrintUtil.context = getApplicationContext();
		PrintUtil.hostName = pref.getString("printerIP", "");
		PrintUtil.deviceId = pref.getString("deviceId", "");
		PrintUtil.noofcopies = pref.getInt("noofcopies", 1);
		String printerType = pref.getString("printerType", "XPRINTWIFI");
		Log.i("printerHost", PrintUtil.hostName);
		String ordernumber = intent.getStringExtra("orderNumber");
		String source = intent.getStringExtra("source");
		// The intent must carry a source extra, because equals is called on it.
		if (source.equals("NOTI")) {
			int notfiyTries = 0;
			// Allows up to five attempts, and setting the counter to 5 ends the loop after a
			// success. If all five fail, the order is still queued and printed.
			while (notfiyTries < 5) {
				try {
					OrderUtil.notifyToServer(ordernumber,
							intent.getStringExtra("msgJson"),
							PrintUtil.deviceId, getApplicationContext());
					notfiyTries = 5;
				} catch (Exception ex) {
					notfiyTries++;
				}
			}
		}
		PrintUtil.addToQueue(new Order(ordernumber, source));

		// Any printerType other than XPRINTWIFI or BT leaves the order queued and starts no
		// printing.
		if (printerType.compareTo("XPRINTWIFI") == 0) {
			PrintUtil.printQueue();
		} else if (printerType.compareTo("BT") == 0) {
			BTPrintUtil.context = getApplicationContext();
			BTPrintUtil.printQueue();
		}

	}
}
