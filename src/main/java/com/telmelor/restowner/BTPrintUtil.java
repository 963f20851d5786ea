/*
 * Prints order and report images on a Bluetooth receipt printer and reports failures to the user.
 * Callers set the static context first. printQueue or printReport then sets the volatile printing
 * flag and starts a worker thread. printQueue's worker drains PrintUtil.orderList one order at a
 * time through printOrder, while printReport's worker prints one report from the static
 * reportdate, serviceid and deviceId fields. Both fetch a rendered image with up to five attempts,
 * print it through HSPOSBTApi, then close the connection, and errors go out through sendError.
 */
package com.telmelor.restowner;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.lvrenyang.io.BTPrinting;
import com.lvrenyang.io.Pos;
import com.plugin.gcm.PushPlugin;
import com.zj.btsdk.PrintPic;

import java.net.Socket;
import java.util.ArrayList;

public class BTPrintUtil {

	/**
	 * Used to open the Bluetooth link and to send broadcasts and notifications, so it must be set
	 * before any print or error path runs.
	 */
	public static Context context;
	static Socket echoSocket;
	static ArrayList<String> orderList = new ArrayList<String>();

	/**
	 * True from just before a worker starts until it finishes; while it is set, printQueue and
	 * printReport return false instead of starting a second worker.
	 */
	static volatile boolean printing = false;

	public static BluetoothAdapter adapter = BluetoothAdapter
			.getDefaultAdapter();
	public static Pos mPos = new Pos();
	public static BTPrinting mBt = new BTPrinting();

	public static String reportdate = "";
	public static String serviceid = "";
	public static String deviceId = "";

	/**
	 * A message with what 1 and arg1 3 starts printQueue, and what 6 reports E003; every other
	 * value is ignored.
	 */
	private static final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				switch (msg.arg1) {
				case 3:
					printQueue();
					return;
				default:
					return;
				}
			case 6:
				sendError("E003");
				break;
			default:
				break;
			}
		}
	};

	public static void printOrder(Order order) {
		try {
			Bitmap tgtImg = null;

			// Opens the link to PrintUtil.hostName only when it is closed, then binds mPos to it
			// so that HSPOSBTApi writes go over this connection.
			if (!mBt.IsOpened()) {
				mBt.Open(PrintUtil.hostName, context);
				mPos.Set(mBt);
			}

			// Up to five fetch attempts. Success sets fTries to 6 to leave the loop, and the fifth
			// failure rethrows to the outer catch; e.g. four failures followed by a success still
			// prints.
			int fTries = 0;
			while (fTries < 5) {
				try {
					OrderUtil ord = new OrderUtil();
					byte[] bytes = ord.fetchOrderImage(order.getOrderNumber(),
							PrintUtil.deviceId, order.getSource(),
							context);
					tgtImg = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
					fTries = 6;
				} 
				catch (Exception e) {
					fTries++;
					if (fTries >= 5)
					{
						throw e;
					}
				}
			}

			// Prints PrintUtil.noofcopies copies of the same image; zero or a negative count
			// prints nothing.
			int copies = PrintUtil.noofcopies;
			while(copies>0){
				HSPOSBTApi hp = new HSPOSBTApi(mPos);
				hp.printImage(tgtImg);
				copies--;
			}
		} 
		catch (Exception e) {
			Log.e("Service", "failed", e);
			// The exception message is passed on as the code, so only a message equal to E001,
			// E002 or E003 gets specific text; anything else shows the generic text.
			sendError(e.getMessage());
		}
		
	}
	
	/**
	 * Reads the static report fields set by printReport and prints a single copy.
	 */
	public static void printOrderReport() {
		try {
			Bitmap tgtImg = null;

			if (!mBt.IsOpened()) {
				mBt.Open(PrintUtil.hostName, context);
				mPos.Set(mBt);
			}

			int fTries = 0;
			while (fTries < 5) {
				try {
					OrderUtil ord = new OrderUtil();
					byte[] bytes = ord.fetchOrderReportImage(reportdate,
							serviceid, deviceId, context);
					tgtImg = BitmapFactory.decodeByteArray(bytes, 0,
							bytes.length);
					fTries = 6;
				} catch (Exception e) {
					fTries++;
					if (fTries >= 5) {
						throw e;
					}
				}
			}
			
			HSPOSBTApi hp = new HSPOSBTApi(mPos);
			hp.printImage(tgtImg);
			
		} catch (Exception e) {
			Log.e("Service", "failed", e);
			sendError(e.getMessage());
		}
	}

	/**
	 * Synchronized, so two callers cannot both see printing as false. Returns true only when it
	 * starts a worker; while a worker runs, or if opening the link throws, it returns false and
	 * the order waits in the list.
	 */
	public static synchronized boolean printQueue() {
		Thread pthread = null;
		try {
			if (!printing) {
				if (!mBt.IsOpened()) {
					mBt.Open(PrintUtil.hostName, context);
					mPos.Set(mBt);
				}

				printing = true;
				pthread = new Thread(new Runnable() {
					@Override
					public void run() {
						boolean isDone = false;
						// The worker expects at least one queued order when it starts, and each
						// pass takes and removes the head of the list under the list's lock.
						while (!isDone) {
							Order s;
							synchronized (PrintUtil.orderList) {
								s = PrintUtil.orderList.get(0);
								PrintUtil.orderList.remove(0);
							}

							printOrder(s);

							try {
								// Waits 3 seconds after each order before checking the list, so an
								// order added during the pause is printed by this same run.
								Thread.sleep(3000);

							} catch (Exception e) {
							}

							// close the connection once the queue is empty
							synchronized (PrintUtil.orderList) {
								if (PrintUtil.orderList.isEmpty()) {
									isDone = true;
								}
							}
						}
						// The connection is closed and the flag cleared only after the queue is
						// found empty; an order queued meanwhile is printed by a new run.
						closeConnection();
						printing = false;
						boolean queued;
						synchronized (PrintUtil.orderList) {
							queued = !PrintUtil.orderList.isEmpty();
						}
						if (queued) {
							printQueue();
						}
					}
				});
				pthread.start();
				return true;
			}
		} catch (Exception e) {
		}
		return false;
	}
	
	/**
	 * Stores the arguments in the static fields that printOrderReport reads, then prints on a
	 * worker thread; when printing is already set, it returns false and keeps the old values.
	 */
	public static boolean printReport(String strreportdate, String strserviceid, String strdeviceId) {
		try {
			if (!printing) {
				reportdate = strreportdate;
				serviceid = strserviceid;
				deviceId = strdeviceId;
				
				if (!mBt.IsOpened()) {
					mBt.Open(PrintUtil.hostName, context);
					mPos.Set(mBt);
				}

				printing = true;
				Thread pthread = new Thread(new Runnable() {

					@Override
					public void run() {
						printOrderReport();
						closeConnection();
						printing = false;
					}
				});
				pthread.start();
				return true;
			}
		} catch (Exception e) {

		}
		return false;
	}

	/**
	 * Errors while closing are ignored, so callers can always go on to clear the printing flag.
	 */
	public static void closeConnection() {
		try {
			if (mBt != null)
				mBt.Close();
		} catch (Exception e) {

		}
	}

	/**
	 * In the foreground the intent is broadcast for the app to handle. Otherwise a notification
	 * shows the text that getErrorMessage gives for the message extra. The app label is the tag
	 * and 0 the id, so each new error replaces the last one.
	 */
	private static void sendMessage(Intent i) {
		if (PushPlugin.isInForeground()) {
			context.sendBroadcast(i);
		} else {
			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
					.setSmallIcon(context.getApplicationInfo().icon)
					.setWhen(System.currentTimeMillis())
					.setContentTitle("Printer")
					.setTicker("Printer Message")
					.setAutoCancel(true);
			String code = i.getStringExtra("message");
			mBuilder.setContentText(getErrorMessage(code));
			mNotificationManager.notify(getAppName(context), 0, mBuilder.build());
		}
	}

	private static void sendError(String message) {
		Intent intent = new Intent("com.telmelor.restowner.PRINTER_NOTIFICATION");
		intent.putExtra("message", message);
		intent.putExtra("messageType", "error");
		sendMessage(intent);
	}

	private static String getAppName(Context context) {
		CharSequence appName = context.getPackageManager().getApplicationLabel(context.getApplicationInfo());
		return (String) appName;
	}

	/**
	 * A null or unknown code, such as a raw exception message, falls back to "Print failed.".
	 */
	public static String getErrorMessage(String code) {
		String message = "Print failed.";
		if ("E001".equals(code)) {
			message = "Print failed. Order details could not be fetched. Please check internet connection.";
		} else if ("E002".equals(code)) {
			message = "Print failed. Error converting data. Please check internet connection.";
		} else if ("E003".equals(code)) {
			message = "Print failed. Please check printer connection.";
		}
		return message;
	}

	/**
	 * Each failure path reports E003: the adapter not starting to enable, Open returning false, or
	 * an exception.
	 */
	public static void connectPrinter(String address) {
		try {
			if (!adapter.enable()) {
				sendError("E003");
			} else if (!mBt.Open(address, context)) {
				sendError("E003");
			}
		} catch (Exception e) {
			sendError("E003");
		}
	}

	private static void testPrint() {
		PrintPic pg = new PrintPic();
		pg.initCanvas(518);
		pg.initPaint();
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.FILL);
		try {
			Thread.sleep(2000);
		} catch (Exception e) {
		}
	}
}
