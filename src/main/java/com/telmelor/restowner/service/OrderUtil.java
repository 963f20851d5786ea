/*
 * Sends order confirmations, downloads order and report images, and uploads log lines in batches,
 * using URLs and flags read from the "imenu" SharedPreferences file. The two image fetchers both
 * use the configured image URL and hand the response body to convertInputStreamToByteArray.
 * logToServer time-stamps lines into logStack; the tenth line makes createAndSendLog build one
 * form body and post it from a background thread through sendLogToServer. A batch that fails is
 * kept in pendingLog, under the class lock, until the next batch carries it. Network failures
 * reach callers as an Exception whose message is a short code such as "E001".
 */
package com.telmelor.restowner.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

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

public class OrderUtil {
	
	/**
	 * Filled by logToServer and emptied only by createAndSendLog once it holds ten lines.
	 */
	private static ArrayList<String> logStack = new ArrayList<String>();
	/**
	 * Holds batches whose upload got a non-200 reply or failed; they are put in front of the next
	 * batch so they are sent again. Guarded by the class lock.
	 */
	private static String pendingLog="";
	/**
	 * Posts the device and order number to the URL saved under "TAPConfirmURL". A reply other than
	 * 200 throws "E004", and a failure while reading the reply throws "E005". The reply text is
	 * read but not returned.
	 */
	public static void notifyToServer(String ordNo,String serviceId, String deviceId,Context context) throws Exception {

		SharedPreferences sharedPref = context.getSharedPreferences("imenu",Context.MODE_PRIVATE);

		String OrderConfirmationURL = sharedPref.getString("TAPConfirmURL", "");
		
		// For example, deviceId "D1" and ordNo "42" give {"DeviceId":"D1","OrderNumber":"42"}, and
		// the values go in exactly as passed.
		String data = 	"{" +
							"\"DeviceId\":" +"\"" + deviceId + "\"," +
							"\"OrderNumber\":"+"\"" + ordNo +"\"" + 
						"}";
		
		// DEFAULT wraps the output at 76 characters with newlines, so those are stripped before
		// the value goes into a JSON string.
		byte[] encodedData = Base64.encode(data.getBytes(), Base64.DEFAULT);
		String encodeStr = new String (encodedData);
		encodeStr = encodeStr.replace("\n", "");
		// The wrapped form, with the Base64 text as the single postData field, is the body that is
		// actually written.
		data = "{\"postData\":\"" +encodeStr+ "\"}";
		
	    URL url;
	    HttpURLConnection conn;
	    
      	url = new URL(OrderConfirmationURL);

        conn = (HttpURLConnection)url.openConnection();
        
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type","text/json;charset=utf-8");
        // The length comes from the same default-charset bytes that are written below, so the
        // header matches the body byte for byte.
        conn.setRequestProperty("Content-Length", Integer.toString( data.getBytes().length));
        conn.setUseCaches( false );
        
        conn.setDoInput(true);
        // setDoOutput(true) must be set before getOutputStream, or no request body can be written.
        conn.setDoOutput(true);
        
        DataOutputStream dos = new DataOutputStream( conn.getOutputStream());
        dos.write( data.getBytes() );
        dos.flush();
        dos.close();
        
        // getResponseCode sends the request and waits for the status. Only 200 counts as success,
        // so a 201 reply also ends in "E004".
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new Exception("E004");
        }
        
        InputStream inputStream = conn.getInputStream();
        
        try {
        	BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));                        
            StringBuilder sb = new StringBuilder();
            String line = null;
               while ((line = reader.readLine()) != null) {
                   sb.append(line + "\n");
               }
        }
        catch(Exception ex) {
        	throw new Exception("E005");
        }
        finally {
        	// This runs both after a normal read and after "E005", so the stream is closed and the
        	// connection released in either case.
        	inputStream.close();
        	conn.disconnect();
        }
	}
	
	/**
	 * GETs the order image from "OrdToImgURL" with the device and order as query parameters. For
	 * example, a base URL B, deviceId "D1" and ordNo "42" give B?deviceid=D1&ordernumber=42. A
	 * status other than 200 throws "E001", and a read failure throws "E002".
	 */
	public byte[] fetchOrderImage(String ordNo, String deviceId, String serviceId, Context context) throws Exception {		
		
		SharedPreferences sharedPref = context.getSharedPreferences("imenu",Context.MODE_PRIVATE);

		String path = sharedPref.getString("OrdToImgURL", "");

		path = path + "?" + "deviceid=" + deviceId + "&" + "ordernumber=" + ordNo;
		
		// Order "-1" swaps in the whole "TestOrdToImgURL" value, so that request carries no device
		// or order parameters.
		if ("-1".equals(ordNo)) {
			path = sharedPref.getString("TestOrdToImgURL", "");
		}
		URL url = new URL(path);        
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        
        // With no method set, the connection is a GET, and getResponseCode is what sends it.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new Exception("E001");
        }
        InputStream inputStream = connection.getInputStream();

        try {
        	return convertInputStreamToByteArray(inputStream);
        }
        catch(Exception ex) {
        	throw new Exception("E002");
        }

		
	}
	/**
	 * Copies the stream in reads of up to 1024 bytes until read returns -1. A 2500-byte body, for
	 * example, needs at least three reads, such as 1024, 1024 and 452.
	 */
	public byte[] convertInputStreamToByteArray(InputStream iStrm) throws Exception {
		
	    ByteArrayOutputStream bao = new ByteArrayOutputStream();
	    byte[] buffer = new byte[1024];
	    int len;
	    try {
	    	while ((len = iStrm.read(buffer)) != -1) {
	    		bao.write(buffer, 0, len);
	    	}
	    } finally {
	    	// The stream is closed in finally, so it is released even when a read throws.
	    	iStrm.close();
	    }
	    // Flushing or closing a ByteArrayOutputStream has no effect, so toByteArray below still
	    // returns every byte written.
	    bao.flush();
	    bao.close();

	    return bao.toByteArray();
	}
	
	
	/**
	 * Does nothing unless the "doLog" preference holds something other than "0", and a missing key
	 * counts as "0". Each message gets a local "yyyy-MM-dd HH:mm:ss-" prefix. Calls one to nine
	 * only buffer the line, and the tenth sends all ten and empties the buffer.
	 */
	public static void logToServer(String message, Context context) {
		SharedPreferences pref1 = context.getSharedPreferences("imenu", Context.MODE_PRIVATE);
		String doLog = pref1.getString("doLog", "0");
		Log.e("doLog", doLog);
		
		if("0".equals(doLog))
			return;
		Log.e("logmessage",  message);
		
		// Locale.ENGLISH keeps the digits in the time stamp ASCII whatever the device language is.
		SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.ENGLISH);
		message = sdf1.format(new Date())+"-"+message;
		logStack.add(message);
		if(logStack.size()<10)
			return;
		else
			createAndSendLog(context);
	}
	
	/**
	 * Joins the URL-encoded buffered lines after "message=" as a form body, clears the buffer, then
	 * sends the body on a new thread so the caller is not blocked.
	 */
	public static void createAndSendLog(Context context) {
		int i=0;
		String message = "message=";
		for(i=0;i<logStack.size();i++)
		{
			// The newline is added before encoding, so each line ends in %0A. For example, "a b"
			// becomes "a%20b%0A".
			message = message + Uri.encode(logStack.get(i) + "\n");
		}
		logStack.clear();
		
		// The unsent text goes first, so older lines stay in front of newer ones; this batch now
		// carries it.
		synchronized (OrderUtil.class) {
			message = pendingLog +message;
			pendingLog = "";
		}
		// A final copy is needed because the anonymous Runnable below can only capture final or
		// effectively final locals.
		final String fullMessage = message;

		Thread t1 = new Thread(new Runnable() {			
			public void run() {
				sendLogToServer(fullMessage,context);
			}
		});
		// The caller returns at once, and the only sign of a failed upload is the text left in
		// pendingLog.
		t1.start();


	}
		
	/**
	 * Runs on a background thread. A batch that fails, by reply or exception, goes back in front of
	 * pendingLog.
	 */
	private static void sendLogToServer( String message, Context context) {
		SharedPreferences sharedPref = context.getSharedPreferences("imenu",Context.MODE_PRIVATE);
		String deviceId = sharedPref.getString("deviceId", "");
		// The device id comes from the "deviceId" preference and is appended unencoded as the only
		// query parameter.
		String path = sharedPref.getString("LogToServerURL", "")+"?deviceId="+deviceId;
	    URL url;
	    HttpURLConnection conn;   
	    // Stays false unless a 200 status is seen, so an exception and any other status both lead
	    // to the re-queue below.
	    boolean sent = false;
	    try{		
	      	url = new URL(path);
	        conn = (HttpURLConnection)url.openConnection();        
	        conn.setRequestMethod("POST");
	        conn.setRequestProperty("Content-Type","application/x-www-form-urlencoded;charset=utf-8");
	        conn.setRequestProperty("Content-Length", Integer.toString( message.getBytes().length));
	        conn.setUseCaches( false );        
	        conn.setDoInput(true);
	        conn.setDoOutput(true);        
	        DataOutputStream dos = new DataOutputStream( conn.getOutputStream());
	        dos.write( message.getBytes() );
	        dos.flush();
	        dos.close();
	        
	        sent = conn.getResponseCode() == HttpURLConnection.HTTP_OK;
	       
        }
		catch(Exception e)
		{
			e.printStackTrace();
		}
		if(!sent){
			synchronized (OrderUtil.class) {
				// The batch is put in front, so the next createAndSendLog sends it ahead of
				// anything newer.
				pendingLog = message + pendingLog;
			}
		}

	}
	
	/**
	 * Returns the same multi-line stack-trace text that printStackTrace would print, captured in a
	 * string.
	 */
	public static String exceptionToString(Exception e) {
		StringWriter sw = new StringWriter();
		PrintWriter p = new PrintWriter(sw);
		e.printStackTrace(p);
		return sw.toString();
	}


	/**
	 * Uses the same "OrdToImgURL" base and the same error codes as fetchOrderImage, but asks for a
	 * report with ReportDate, serviceid and action=orderReportXML. It has no test-URL case.
	 */
	public byte[] fetchOrderReportImage(String reportDate, String serviceId, String deviceId, Context context) throws Exception {
		
		SharedPreferences sharedPref = context.getSharedPreferences("imenu",Context.MODE_PRIVATE);

		String path = sharedPref.getString("OrdToImgURL", "");

		//{path}?deviceid={deviceid}&ReportDate={ReportDate}&serviceid={ServiceId}&action=orderReportXML
		path = path + "?" + "deviceid=" + deviceId + "&" + "ReportDate=" + reportDate+"&serviceid="+serviceId+"&action=orderReportXML";

		// Logs the full request URL, including the device id, at info level.
		Log.i("path---",path);

		URL url = new URL(path);
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();

		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new Exception("E001");
		}
		InputStream inputStream = connection.getInputStream();

		try {
			return convertInputStreamToByteArray(inputStream);
		}
		catch(Exception ex) {
			throw new Exception("E002");
		}


	}
     
    
}
