/*
 * Prints queued orders and reports as images on a network printer over a raw socket, and reports
 * errors as an in-app broadcast or a notification. The static fields hold settings written by
 * PrintService and the single shared socket. printQueue and printReport proceed only while
 * printing is false. They open the socket through connectPrinter and hand the work to a background
 * thread, which closes the socket and clears printing when it finishes. Each image is fetched
 * through OrderUtil, decoded to a bitmap and written noofcopies times through ESCPOSApi.
 */
package com.telmelor.restowner;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.plugin.gcm.PushPlugin;

import java.net.Socket;
import java.util.ArrayList;

public class PrintUtil {

	/**
	 * The one printer socket, opened by connectPrinter and closed by closeConnection, and used by
	 * whichever job set printing.
	 */
	static Socket echoSocket;
	static ArrayList<Order> orderList = new ArrayList<Order>();
	/**
	 * Declared volatile so that callers on other threads see the reset made by the worker thread.
	 */
	static volatile boolean printing = false;
	/**
	 * Overwritten by PrintService from the printerIP preference, while portNumber keeps 9100.
	 */
	public static String hostName = "192.168.1.248";
	public static int portNumber = 9100;
	public static String deviceId = "";
	public static int noofcopies = 1;
	public static String source = "";
	public static String reportdate = "";
	public static String serviceid = "";
	public static Context context;

	public static void printOrder(Order order) {
		try {
			OrderUtil ord = new OrderUtil();
			byte[] bytes = ord.fetchOrderImage(order.getOrderNumber(),
					deviceId, order.getSource(), context);
			Bitmap tgtImg = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			// A new ESCPOSApi is built over the same socket for each copy, so with noofcopies 2
			// the image is sent twice.
			int copies = noofcopies;
			while (copies > 0) {
				ESCPOSApi ep = new ESCPOSApi(echoSocket);
				ep.printImage(tgtImg);
				copies--;
			}
		} catch (Exception ex) {
			Log.e("Service", "failed", ex);
			// The message carries OrderUtil's code, such as E001, which getErrorMessage later
			// turns into text.
			sendError(ex.getMessage());
		}
	}
	public static void printOrderReport() {
		try {
			OrderUtil ord = new OrderUtil();
			byte[] bytes = ord.fetchOrderReportImage(reportdate,
					serviceid, deviceId, context);
			Bitmap tgtImg = BitmapFactory.decodeByteArray(bytes, 0,
					bytes.length);
			int copies = noofcopies;
			while (copies > 0) {
				ESCPOSApi ep = new ESCPOSApi(echoSocket);
				ep.printImage(tgtImg);
				copies--;
			}
		} catch (Exception ex) {
			Log.e("Service", "failed", ex);
			sendError(ex.getMessage());
		}
	}

	public static void addToQueue(Order order) {
		synchronized (orderList) {
			orderList.add(order);
		}
	}

	/**
	 * Synchronized so that two callers cannot both see printing as false and open two sockets.
	 * Returns true only when a print thread is started, and false if a job is already running or
	 * the printer cannot be reached (E003).
	 */
	public static synchronized boolean printQueue() {
		boolean result = false;
		if (printing == false) {
			boolean printerconnected = connectPrinter(hostName, portNumber);
			if (!printerconnected) {
				sendError("E003");
			} else {
				result = true;
				printing = true;
				final Thread printThread = new Thread(new Runnable() {
					Order s;

					@Override
					public void run() {
						boolean stop = false;
						while (stop == false) {
							synchronized (orderList) {
								// The head of the queue is taken under the list lock because
								// addToQueue can add orders from the service thread at the same
								// time.
								s = orderList.get(0);
								orderList.remove(0);
							}
							printOrder(s);
							try {
								// Waits 3 seconds after each order before checking whether more
								// are queued.
								Thread.sleep(3000);
							} catch (Exception e) {
							}

							synchronized (orderList) {
								if (orderList.isEmpty()) {
									stop = true;
								}
							}
						}
						// printing is reset only after the socket is closed, so a new job cannot
						// open a second socket while this one is still in use; an order queued
						// meanwhile is printed by a new run.
						closeConnection();
						printing = false;
						boolean queued;
						synchronized (orderList) {
							queued = !orderList.isEmpty();
						}
						if (queued) {
							// Calls printQueue again to pick up orders added after the last empty
							// check, which opens a new socket.
							printQueue();
						}
					}
				});
				printThread.start();
			}
		}
		return result;
	}

	public static boolean printReport(String reportdt, String serviceid,
			String deviceId) {
		boolean result = false;
		// Uses the same printing flag as printQueue, so a report is refused while an order job
		// runs. The arguments are stored in static fields that printOrderReport reads on the
		// worker thread.
		if (printing == false) {
			reportdate = reportdt;
			PrintUtil.serviceid = serviceid;
			PrintUtil.deviceId = deviceId;
			boolean printerconnected = connectPrinter(hostName, portNumber);
			if (!printerconnected) {
				sendError("E003");
			} else {
				result = true;
				printing = true;
				final Thread printThread = new Thread(new Runnable() {

					@Override
					public void run() {

						printOrderReport();
						closeConnection();
						printing = false;
					}
				});
				printThread.start();
			}
		}
		return result;
	}

	public static boolean connectPrinter(String hostName, int portNumber) {
		boolean result = false;
		try {
			// Any connect failure, such as an unknown host or a refused connection, gives false
			// with no detail.
			echoSocket = new Socket(hostName, portNumber);
			result = true;
		} catch (Exception ex) {

		}
		return result;
	}

	public static void closeConnection() {
		try {
			echoSocket.close();
			echoSocket = null;
		} catch (Exception ex) {

		}
	}

	private static void sendMessage(Intent i) {
		// In the foreground the intent is broadcast for the app to handle. Otherwise a
		// notification is posted with the app label as its tag and id 0, so a later error replaces
		// the earlier one.
		if (PushPlugin.isInForeground()) {
			context.sendBroadcast(i);
		} else {
			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
					.setSmallIcon(
							context.getApplicationInfo().icon)
					.setWhen(System.currentTimeMillis()).setContentTitle("Printer")
					.setTicker("Printer Message").setAutoCancel(true);
			String code = i.getStringExtra("message");
			mBuilder.setContentText(getErrorMessage(code));
			mNotificationManager.notify(getAppName(context), 0,
					mBuilder.build());
		}
	}

	private static void sendError(String message) {
		Intent intent = new Intent("com.telmelor.restowner.PRINTER_NOTIFICATION");
		intent.putExtra("message", message);
		intent.putExtra("messageType", "error");
		sendMessage(intent);
	}

	private static String getAppName(Context context) {
		return (String) context.getPackageManager().getApplicationLabel(
				context.getApplicationInfo());
	}

	public static String getErrorMessage(String errorcode) {

		String errormessage = "Print failed.";
		// Codes without a match here, such as E004, fall back to the generic "Print failed." text.
		if (errorcode == "E001")
			errormessage = "Print failed. Order details could not be fetched. Please check internet connection.";
		else if (errorcode == "E002")
			errormessage = "Print failed. Error converting data. Please check internet connection.";
		else if (errorcode == "E003")
			errormessage = "Print failed. Please check printer connection.";

		return errormessage;
	}
}
