/*
 * Holds the gateway endpoint strings, a shared mutable JWT token and helpers for wrapping and
 * unwrapping Base64 payloads. getBase64RequestJson turns a JSON string into an OkHttp body and
 * logs it on the way. getStringFromEncodedBase64String decodes Base64 back to text.
 */
package com.telmelor.restowner.api;

import android.util.Base64;
import android.util.Log;

import com.telmelor.restowner.LogsHelper;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class ConstantVariables {
    public static String JWT_TOKEN = "";
    public static final String SERVER_IP = "https://api.example/";
    public static final String SERVER_IP_MID_PATH = "bcgateway/order/";
    public static final String URL_iLogDataToServer_SERVER = SERVER_IP + SERVER_IP_MID_PATH + "iLogDataToServer";
    public static final String URL_notifyToServer_SERVER = SERVER_IP + SERVER_IP_MID_PATH + "iConfirm_TapNotification";
    // Where the backend calls go: SERVER_URL takes the place of SERVER_IP in LunchAPI's URLs
    // (RetrofitClient), CONFIG_URL is the config JSON; runs and tests point them at this machine.
    public static String SERVER_URL = SERVER_IP;
    public static String CONFIG_URL = "https://config.example/config.json?v=1.0";

    public static RequestBody getBase64RequestJson(String jsonString) {
        // Example: {"a":1} becomes {"postData":"eyJhIjoxfQ=="}. NO_WRAP keeps the encoded text
        // free of line breaks, which would otherwise end up inside the JSON string value.
        jsonString = "{\"postData\":\"" + Base64.encodeToString(jsonString.getBytes(), Base64.NO_WRAP) + "\"}";
        Log.d("msg", "" + jsonString);
        LogsHelper.writeStringToFileInDoccumentsFolder("########## Payload : "+jsonString);
        MediaType mediaType = MediaType.parse("application/json");
        return RequestBody.create(mediaType, jsonString);
    }

    public static String getStringFromEncodedBase64String(String encodedString){
        try {
            byte[] decodedBytes = Base64.decode(encodedString,Base64.DEFAULT);
            return new String(decodedBytes);
        }catch (Exception e){
            // Malformed Base64 makes decode throw, and the caller gets an empty string rather than
            // an exception.
            return "";
        }
    }

    public static final String ACTION_BROADCAST = ".kioskbroadcast";
    public static final String ACTION_BROADCAST_RECEIVE = ".receivebroadcast";

}
