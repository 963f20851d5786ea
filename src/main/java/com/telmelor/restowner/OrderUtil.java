/*
 * Fetches order and report images as raw bytes over HTTP, confirms order receipt to a server, and
 * uploads log lines in batches, reading every endpoint URL from the "imenu" shared preferences.
 * Both fetch methods build a GET URL, raise E001 on any non-200 reply, and turn the stream into
 * bytes through convertInputStreamToByteArray, reporting read failures as E002. Log lines collect
 * in the static logStack until ten are held. createAndSendLog then drains them together with
 * pendingLog, which holds text from failed uploads, and sendLogToServer puts its body back at the
 * front of pendingLog if the post fails.
 */
package com.telmelor.restowner;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.plugin.gcm.PushPlugin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

public class OrderUtil {
	
	/**
	 * Timestamped log lines waiting for upload, shared by all callers and emptied by
	 * createAndSendLog.
	 */
	private static ArrayList<String> logStack = new ArrayList<String>();;
	/**
	 * Form body text from uploads that did not get a 200, guarded by the class lock because
	 * sendLogToServer updates it from a worker thread.
	 */
	private static String pendingLog="";
	public byte[] fetchOrderImage(String orderNo,String deviceId,String source,Context c) throws Exception{

		SharedPreferences pref = c.getSharedPreferences("imenu", Context.MODE_PRIVATE);
		// Order number and device id are appended unencoded as query parameters, and the source
		// argument is not used in the request.
		String path = pref.getString("OrdToImgURL", "")+"?deviceid="+deviceId+"&ordernumber="+orderNo;
		// Order number "-1" replaces the whole URL with the TestOrdToImgURL preference, so no
		// query parameters are sent.
		if("-1".equals(orderNo))
		{
			path = pref.getString("TestOrdToImgURL", "");
		}
	URL url = new URL(path); 
	HttpURLConnection httpCon = (HttpURLConnection) url.openConnection(); 
	// A non-200 status disconnects and raises E001, which PrintUtil.getErrorMessage maps to a
	// fetch-failure text.
	if (httpCon.getResponseCode() != 200) 
	{
		httpCon.disconnect();
		throw new Exception("E001");
	} 
	InputStream is = httpCon.getInputStream();
	try
	{
		return convertInputStreamToByteArray(is);
	}
	catch (Exception e)
	{
		// Any failure while reading is reported as E002, whatever its cause.
		throw new Exception("E002");
	}
	}
	/**
	 * Copies the stream in 1024-byte chunks until read returns -1. The input stream is closed even
	 * if a read throws, and an empty stream yields an empty array.
	 */
	public byte[] convertInputStreamToByteArray(InputStream inputStream)
			throws Exception {

		ByteArrayOutputStream bos =null;
		

			bos = new ByteArrayOutputStream();
			byte[] data = new byte[1024];
			int count = -1;

			try {
				while ((count = inputStream.read(data)) != -1) 
				{
					bos.write(data, 0, count);
				}
			} finally {
				inputStream.close();
			}
			bos.flush();
		
			bos.close();



		return bos.toByteArray();
	}
	public static void notifyToServer(String orderNumber,String msgJson,String deviceId,Context c) throws Exception 
	{

		SharedPreferences pref = c.getSharedPreferences("imenu", Context.MODE_PRIVATE);
		String path = pref.getString("TAPConfirmURL", "");
		// The confirmation payload is a JSON object with DeviceId and OrderNumber, which is
		// Base64-encoded and then wrapped as the postData field of an outer JSON object.
		String data = "{\"DeviceId\":\""+ deviceId+"\",\"OrderNumber\":\""+orderNumber+"\"}";
		// Base64.DEFAULT breaks its output into lines, so the newlines are removed to keep the
		// value on one line inside the JSON string.
		data = Base64.encodeToString(data.getBytes(),Base64.DEFAULT).replace("\n", "");
		data = "{\"postData\":\""+data+"\"}";

		URL url = new URL(path);
		HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
		httpCon.setRequestMethod("POST");
		httpCon.setRequestProperty("Content-Type", "text/json;charset=utf-8");
		// Content-Length counts the bytes in the platform default charset, the same bytes that are
		// written below.
		httpCon.setRequestProperty("Content-Length", Integer.toString(data.getBytes().length));
		httpCon.setUseCaches(false);
		httpCon.setDoInput(true);
		httpCon.setDoOutput(true);

		//Send request
		DataOutputStream wr = new DataOutputStream (
				httpCon.getOutputStream());
		wr.write(data.getBytes());
		wr.flush();
		wr.close();	
		// A non-200 status raises E004, and PrintService retries this whole call up to five times
		// on any exception.
		if (httpCon.getResponseCode() != 200) {
			httpCon.disconnect();
			throw new Exception("E004");
		}
		InputStream is = httpCon.getInputStream();
		try {
			BufferedReader rd;
			rd = new BufferedReader(new InputStreamReader(
				httpCon.getInputStream()));

			String line;
			StringBuilder response = new StringBuilder(); 
			while ((line = rd.readLine()) != null) {
					response.append(line);
					response.append('\n');
			}
			// The push message is passed on to PushPlugin only after the server has answered 200.
			// A malformed msgJson or a read failure becomes E005.
			JSONObject  json = new JSONObject(msgJson); 
			PushPlugin.sendExtras(json);
			String jsonstring = response.toString();
		}
		catch (Exception e)
		{
			throw new Exception("E005");
		}
		finally
		{
			// Runs after both success and E005, closing the stream and releasing the connection.
			is.close();
			httpCon.disconnect();
		}
	}

	/**
	 * Does nothing while the doLog preference is "0". Otherwise each message is stamped with the
	 * local time to the second, and an upload starts once ten lines are buffered.
	 */
	public static void logToServer(String message,Context c)
	{
		SharedPreferences pref = c.getSharedPreferences("imenu", Context.MODE_PRIVATE);
		String doLog = pref.getString("doLog", "0");
		Log.e("doLog",doLog);
		if(!"0".equals(doLog)){
			Log.e("logmessage", message);
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ENGLISH);
			
			logStack.add(formatter.format(new Date())+"-"+message);
			if(logStack.size()>=10)
			{
				createAndSendLog(c);
			}
		}
	}
	
	/**
	 * Drains the buffer into a single "message=" form body of URL-encoded lines, prefixed with any
	 * earlier unsent text, which this batch then carries. The network call runs on a new thread so
	 * the caller is not blocked.
	 */
	public static void createAndSendLog(final Context c)
	{
		// Each line is URL-encoded together with its newline, so "a b" becomes "a%20b%0A" and the
		// whole batch stays a single form field.
		String allmessage = "message=";
		for(int i=0;i<logStack.size();i++)
		{
			allmessage += Uri.encode(logStack.get(i)+"\n");
		}
		logStack.clear();
		final String fullMessage;
		// Reading and clearing pendingLog under the class lock keeps it consistent with
		// sendLogToServer, which prepends failed bodies under the same lock.
		synchronized (OrderUtil.class) {
			fullMessage = pendingLog+allmessage;
			pendingLog = "";
		}
		
		Thread t = new Thread(new Runnable() {
	         public void run() {
	           sendLogToServer(fullMessage,c);
	         }
	       });
	     t.start();
	}

	/**
	 * A non-200 reply or an exception puts the body back in front of pendingLog so the next batch
	 * resends it.
	 */
	private static void  sendLogToServer(String message,Context c)
	{
		
		SharedPreferences pref = c.getSharedPreferences("imenu", Context.MODE_PRIVATE);
		String deviceId = pref.getString("deviceId", "");
		// The device id comes from preferences rather than from a parameter and is appended
		// unencoded.
		String path = pref.getString("LogToServerURL", "")+"?deviceId="+deviceId;
		boolean sent = false;
		try
		{
			URL url = new URL(path);
			HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
			httpCon.setRequestMethod("POST");
			httpCon.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
			httpCon.setRequestProperty("Content-Length", Integer.toString(message.getBytes().length));
			httpCon.setUseCaches(false);
			httpCon.setDoInput(true);
			httpCon.setDoOutput(true);

			//Send request
			DataOutputStream wr = new DataOutputStream (
					httpCon.getOutputStream());
			wr.write(message.getBytes());
			wr.flush();
			wr.close();	
			// Only a 200 status counts as sent, and the response body is not read.
			sent = httpCon.getResponseCode() == 200;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		if (!sent) {
			synchronized (OrderUtil.class) {
				// Prepending keeps the failed text ahead of anything added since then, so older
				// lines are resent first.
				pendingLog = message + pendingLog;
			}
		}
	}
	
	//log code
	public static String exceptionToString(Exception e) {
		   // Captures the exception's stack trace, as printStackTrace writes it, into a string.
		   StringWriter sw = new StringWriter();
		   PrintWriter pw = new PrintWriter(sw);
		   e.printStackTrace(pw);
		   return sw.toString();
		}
	/**
	 * Follows the same flow as fetchOrderImage against the same OrdToImgURL, but requests a report
	 * by date and service id with action=orderReportXML. Errors map to E001 and E002 in the same
	 * way.
	 */
	public byte[] fetchOrderReportImage(String ReportDate, String serviceid,String deviceId,Context c)throws Exception {
		SharedPreferences pref = c.getSharedPreferences("imenu",
				Context.MODE_PRIVATE);
		String path = pref.getString("OrdToImgURL", "") + "?deviceid="
				+ deviceId + "&ReportDate=" + ReportDate + "&serviceid="
				+ serviceid + "&action=orderReportXML";
		Log.i("path---", path);

		URL url = new URL(path);
		HttpURLConnection httpCon = (HttpURLConnection) url.openConnection();
		if (httpCon.getResponseCode() != 200) {
			httpCon.disconnect();
			throw new Exception("E001");
		}
		InputStream is = httpCon.getInputStream();
		try {
			return convertInputStreamToByteArray(is);
		} catch (Exception e) {
			throw new Exception("E002");
		}
	}
}
