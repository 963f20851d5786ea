/*
 * Receives Firebase Cloud Messaging tokens and data messages for the app. onNewToken stores each
 * new token in the "_" preferences under "fb", and getToken_2 reads it back from there.
 * onMessageReceived acts only when the "imenu" preferences mark the app as registered. It then
 * wakes the screen and routes the message by its "alertType" data value, either to a PrintService
 * start or to a PushPlugin call. Exceptions during handling are printed and reported through
 * OrderUtil.logToServer instead of being thrown.
 */
package com.plugin.gcm;

import android.annotation.SuppressLint;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.telmelor.restowner.OrderUtil;
import com.telmelor.restowner.PrintService;

import org.json.JSONException;
import org.json.JSONObject;

public class FCMMessaging extends FirebaseMessagingService {
    /**
     * Both are overwritten on every handled message and read only by the type "2" check, so they
     * carry nothing from one message to the next.
     */
    String MsgTo, username;

    @Override
    public void onNewToken(@NonNull String s) {
        super.onNewToken(s);
        Log.e("NEW_TOKEN",s);
        // apply() writes asynchronously, and the newest token replaces any earlier one.
        getSharedPreferences("_", MODE_PRIVATE).edit().putString("fb", s).apply();
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Log.e("FCM MSG", remoteMessage.getData().get("alertType"));
        Log.e("FCM MSG", remoteMessage.getData().get("message"));
        try {
        // Messages are acted on only when "isRegister" is exactly "1"; any other or no stored
        // value drops the message.
        String isregister = getSharedPreferences("imenu", Context.MODE_PRIVATE).getString("isRegister",null);
        // Copies the data map so the whole payload can be forwarded as one string and its
        // "message" read with getString.
        JSONObject msgJson = new JSONObject(remoteMessage.getData());
            if("1".equals(isregister)){
        // Wake the device and dismiss the keyguard so the incoming push is noticed
        try {
            KeyguardManager.KeyguardLock keyguardLock;
            KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
            keyguardLock = km.newKeyguardLock(KEYGUARD_SERVICE);
            PowerManager powerManager;
            powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            @SuppressLint("InvalidWakeLockTag") PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
            keyguardLock.disableKeyguard();
            // Released by its own timeout, as nothing here calls release().
            wakeLock.acquire(10*60*1000L /*10 minutes*/);

        } catch (Exception e) {
            e.printStackTrace();
            OrderUtil.logToServer("onwake error1 " + OrderUtil.exceptionToString(e), getApplicationContext());
        }

                // A missing username defaults to an empty string, so a type "2" message then
                // passes only for an empty recipient.
                username = getApplicationContext().getSharedPreferences("imenu", Context.MODE_PRIVATE).getString("IMusername", "");
                MsgTo = remoteMessage.getTo();

                // A missing "alertType" makes these comparisons throw NullPointerException, which
                // the generic catch logs as "onMessage error2". Each type is tested separately,
                // but one value can match at most one branch.
                if(remoteMessage.getData().get("alertType").equals("1")){
                    Intent i = new Intent(FCMMessaging.this, PrintService.class);
                    i.putExtra("orderNumber", remoteMessage.getData().get("message"));
                    i.putExtra("source","NOTI");
                    i.putExtra("msgJson", msgJson.toString());
                    PushPlugin.fetchOrderList(getApplicationContext());
                    // The order-list refresh is requested first. Starting PrintService with the
                    // order number, the source "NOTI" and the full JSON is then handed to a new
                    // thread.
                    Thread t = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            startService(i);
                        }
                    });
                    t.start();
                }
                if (remoteMessage.getData().get("alertType").equals("2") &&
                        username.toLowerCase().equals(MsgTo.toLowerCase())) {
                    PushPlugin.receiveGlobalMsg(getApplicationContext());
                }
                if (remoteMessage.getData().get("alertType").equals("3")) {
                    PushPlugin.updateConfig(getApplicationContext());
                }
                if (remoteMessage.getData().get("alertType").equals("4")) {
                    // getString throws JSONException if "message" is absent, which is logged as
                    // "onMessage error1". Values other than these two names do nothing.
                    if(msgJson.getString("message").toLowerCase().equals("orderconfirmed"))
                        PushPlugin.fetchOrderListOnConfirm(getApplicationContext());
                    if(msgJson.getString("message").toLowerCase().equals("ordercancelled"))
                        PushPlugin.fetchOrderListOnCancel(getApplicationContext());
                }
                if (remoteMessage.getData().get("alertType").equals("6")) {
                    PushPlugin.restartNotification(getApplicationContext());
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            OrderUtil.logToServer("onMessage error1" + OrderUtil.exceptionToString(e), getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
            OrderUtil.logToServer("onMessage error2" + OrderUtil.exceptionToString(e), getApplicationContext());
        }
    }

    public static String getToken_2(Context c)  {
        // Returns "empty" until onNewToken has stored a token.
        String token = c.getSharedPreferences("_", MODE_PRIVATE).getString("fb", "empty");
        return token;
    }
}
