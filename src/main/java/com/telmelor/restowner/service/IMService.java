/*
 * Keeps an XMPP connection to the chat server alive from a sticky background service and forwards
 * incoming message stanzas to React Native as "IMServerListener" events. The host, resource and
 * login credentials come from the "imenu" SharedPreferences. onCreate builds the connection and
 * its ping-failed listener, registers the connection listener that logs in once connected, and
 * adds the message listener 12 seconds later. onStartCommand starts a thread that pings every 15
 * seconds. The only connect call is in IMConnect, which is reached from that thread or from the
 * ping-failed listener, and both share the connection and pm fields.
 */
package com.telmelor.restowner.service;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.IOException;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SASLAuthentication;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.PresenceBuilder;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.json.JSONException;
import org.json.JSONObject;
import org.jxmpp.jid.Jid;
import org.jxmpp.stringprep.XmppStringprepException;

public class IMService extends Service {

    /**
     * username and password are refilled from preferences each time IMLogin runs.
     */
    String username, password, deviceId;
    /**
     * connection and pm are created together in createConfig and stay null if it fails, in which
     * case the ping thread exits at once.
     */
    AbstractXMPPConnection connection;
    XMPPTCPConnectionConfiguration.Builder configBuilder;

    PingManager pm;
    Thread conT;

    /**
     * Builds a new connection from preferences, using empty strings for unset keys. It uses port
     * 5222 with a 10000 ms connect timeout, requires TLS through SecurityMode.required, and sends
     * presence at login. SmackConfiguration.DEBUG is a global Smack switch, so it applies to every
     * connection in the process.
     */
    public void createConfig() throws XmppStringprepException
    {
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("imenu", Context.MODE_PRIVATE);

        String resource = sharedPreferences.getString("IMResource", "");
        sharedPreferences.getString("IMServiceName","");
        String host = sharedPreferences.getString("IMHost", "");

        SASLAuthentication.getRegisterdSASLMechanisms();

        SmackConfiguration.DEBUG = true;

        configBuilder = XMPPTCPConnectionConfiguration.builder();
        configBuilder.setResource(resource);
        configBuilder.setConnectTimeout(10000);
        configBuilder.setHost(host);
        configBuilder.setPort(5222);
        configBuilder.setSendPresence(true);
        configBuilder.setXmppDomain("im.chat-service.example");

        configBuilder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);

        connection = new XMPPTCPConnection(configBuilder.build());
        // PingManager is tied to one connection, so it is fetched only after the connection
        // exists; a failed ping leads to a full disconnect and connect.
        pm = PingManager.getInstanceFor(connection);
        pm.registerPingFailedListener(new PingFailedListener() {
            @Override
            public void pingFailed() {
                OrderUtil.logToServer("ping failed"+connection.isConnected(), getApplicationContext());

                IMConnect();
            }
        });
        OrderUtil.logToServer("CreateConfig-connection created"+connection.isConnected(), getApplicationContext());

    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound; binding throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        // Exceptions from setup are swallowed so the service itself is still created;
        // super.onCreate runs after the first log call, inside the same try.
        try {
            OrderUtil.logToServer("On-create", getApplicationContext());

            super.onCreate();
            try {

                // If the config fails, connection stays null. The error is logged, startConListen
                // then throws, and the outer catch skips the delayed startChat.
                createConfig();
            }catch (Exception e){
                e.printStackTrace();
                OrderUtil.logToServer("CreateConfig error"+OrderUtil.exceptionToString(e), getApplicationContext());
            }

            startConListen();
            // The no-argument Handler binds to the looper of the thread that runs onCreate, which
            // is the main thread for a service. Stanzas that arrive before startChat runs 12000 ms
            // later have no listener and are not forwarded.
            Handler handler = new Handler();

            handler.postDelayed(this::startChat, 12000);

        }catch (Exception e){


        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        OrderUtil.logToServer("On-startCommand", getApplicationContext());

        try {

            // A start command starts the ping thread only when none is running.
            if (conT == null || !conT.isAlive())
                startReconnect();
        }catch (Exception e){

        }

        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate again and builds a new connection.
        return START_STICKY;
    }

    public ReactApplicationContext getReactContext() {
        Application applicationContext = getApplication();
        ReactInstanceManager reactInstanceManager = ((ReactApplication) applicationContext).getReactNativeHost().getReactInstanceManager();
        ReactContext reactContext = reactInstanceManager.getCurrentReactContext();
        return (ReactApplicationContext) reactContext;
    }

    /**
     * Adds an asynchronous listener that receives Message stanzas only. If alertType or
     * orderNumber is missing, whatever was read before the failure is kept and the rest stays "".
     * Example: {"alertType":"3","orderNumber":"42"} emits alertType "3" with orderNumber "", while
     * a body that is not JSON throws JSONException and emits nothing.
     */
    private void startChat(){
        OrderUtil.logToServer("startChat", getApplicationContext());


        connection.addAsyncStanzaListener(new StanzaListener() {
            @Override
            public void processStanza(Stanza packet) {
                if (packet instanceof Message) {
                    Message fullMessage = (Message) packet;
                    Log.i("tapmessage", "Stanza received: " + fullMessage.getBody());
                    try {

                        JSONObject jsonObject = new JSONObject(fullMessage.getBody());
                        String alertType="";
                        String orderNumber="";
                        try {
                             alertType = jsonObject.getString("alertType");
                             orderNumber = jsonObject.getString("orderNumber");

                        }
                        catch (Exception ex)
                        {

                        }

                        WritableMap params = Arguments.createMap();
                        params.putString("alertType", alertType);


                        if(!alertType.equals("3")) {
                            params.putString("orderNumber", orderNumber);

                        }
                        else
                        {
                            params.putString("orderNumber", "");

                        }
                        sendEvent("IMServerListener", params);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                }
            }
        }, new StanzaTypeFilter(Message.class));

    }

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
     * Login happens here: each connected callback logs in unless already authenticated. The closed
     * callbacks only log, and reconnecting is left to the ping thread and the ping-failed
     * listener.
     */
    private void startConListen(){
        OrderUtil.logToServer("startConListen", getApplicationContext());

        connection.addConnectionListener(new ConnectionListener() {

            @Override
            public void connected(XMPPConnection connection) {
                Log.i("ImConnection", "connected");
                OrderUtil.logToServer("connected", getApplicationContext());

                // The callback parameter shadows the field, so the field is named through
                // IMService.this.
                if(!IMService.this.connection.isAuthenticated()){

                    IMLogin();
                }

            }

            @Override
            public void authenticated(XMPPConnection connection, boolean resumed) {
                OrderUtil.logToServer("authenticated", getApplicationContext());
                Log.i("ImConnection", "authenticated");

                // Follows the presence sent at login through setSendPresence with one of type
                // unavailable; a failure to send it is ignored.
                PresenceBuilder presenceBuilder = PresenceBuilder.buildPresence().ofType( Presence.Type.unavailable);

                try {
                    connection.sendStanza(presenceBuilder.build());
                }catch (Exception e){


                }




            }

            @Override
            public void connectionClosed() {
                OrderUtil.logToServer("connectionClosed", getApplicationContext());
                Log.i("ImConnection", "closed");

            }

            @Override
            public void connectionClosedOnError(Exception e) {
                OrderUtil.logToServer("connectionClosedOnError", getApplicationContext());
                Log.i("ImConnection", "closedonerror");

            }

        });

    }

    /**
     * The thread exits at once if connection is null, which leaves conT dead so the next
     * onStartCommand starts another. Otherwise the loop never ends on its own, and interrupts
     * during the 15000 ms sleep are swallowed.
     */
    private  void startReconnect(){

        OrderUtil.logToServer("startReconnect", getApplicationContext());

        // Keeps pinging the server and reconnects whenever the ping fails
        conT = new Thread(new Runnable() {
            @Override
            public void run() {
                if(connection == null)
                    return;
                OrderUtil.logToServer("startReconnect-thread "+
                        "isconnected="+connection.isConnected()+
                        "islogin="+connection.isAuthenticated(), getApplicationContext());
                while (true){
                    try {

                        // Passing true lets a failed ping also reach the ping-failed listener,
                        // which calls IMConnect as well. Any exception here leads to IMConnect
                        // too, and since that is the only place connect is called, the first
                        // connection is made this way.
                        pm.pingMyServer(true);

                    }catch (SmackException.NotConnectedException e){

                        OrderUtil.logToServer("startReconnect-thread error1" + OrderUtil.exceptionToString(e), getApplicationContext());
                        IMConnect();
                    }catch (Exception e){
                        OrderUtil.logToServer("startReconnect-thread error2" + OrderUtil.exceptionToString(e), getApplicationContext());
                        e.printStackTrace();
                        IMConnect();

                    }

                    try {
                        Thread.sleep(15000);
                    } catch (Exception e) {
                    }

                }



            }
        });
        conT.start();

    }

    /**
     * Disconnecting first resets a half-open connection before connecting. Both steps only log
     * their errors; the ping thread and the ping-failed listener take turns here.
     */
    private synchronized void IMConnect(){

        try{
            connection.disconnect();
        }
        catch (Exception e){
            OrderUtil.logToServer("IMconnect-disconnect" + OrderUtil.exceptionToString(e), getApplicationContext());

        }

        try{

            connection.connect();
        }
        catch (Exception e){
            OrderUtil.logToServer("IMconnect-connect" + OrderUtil.exceptionToString(e), getApplicationContext());

        }


    }

    /**
     * If either credential is empty no login is tried, and the connection stays unauthenticated
     * until a later connected callback finds them set. Each exception family is logged under its
     * own tag, error1 to error4, and none is rethrown.
     */
    private void IMLogin(){
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("imenu", Context.MODE_PRIVATE);

        username = sharedPreferences.getString("IMusername", "");
        password = sharedPreferences.getString("IMpassword", "");
        try{
            if(!username.equals("")&&!password.equals(""))
                connection.login(username, password);


        }
        catch (XMPPException e){
            e.printStackTrace();
            OrderUtil.logToServer("IMLogin error1"+OrderUtil.exceptionToString(e), getApplicationContext());
        }
        catch (SmackException e){
            e.printStackTrace();
            OrderUtil.logToServer("IMLogin error2"+OrderUtil.exceptionToString(e), getApplicationContext());
        }
        catch (IOException e){
            e.printStackTrace();
            OrderUtil.logToServer("IMLogin error3"+OrderUtil.exceptionToString(e), getApplicationContext());
        }
        catch (Exception e){
            e.printStackTrace();
            OrderUtil.logToServer("IMLogin error4"+OrderUtil.exceptionToString(e), getApplicationContext());
        }

    }

    /**
     * Marks the parsed message with "foreground": true when "isRegister" is "1"; the username is
     * read only for logging. A missing alertType throws JSONException, which is logged as error1.
     */
    protected void onMessage(String msg, Jid id) {
        try {
            JSONObject jsonObject = new JSONObject(msg);

            username = getApplicationContext().getSharedPreferences("imenu", Context.MODE_PRIVATE).getString("IMusername", "");
            Log.i("onMessage username", username);

            // An unset "isRegister" counts as not registered.
            if("1".equals(getApplicationContext().getSharedPreferences("imenu", Context.MODE_PRIVATE).getString("isRegister",null))){
                jsonObject.put("foreground", true);
            }

            Log.d("IMService", "RECIEVED: " + jsonObject);


            if (jsonObject.getString("alertType").equals("1")) {
                Log.d("IMService", "RECIEVED orderNumber: " + jsonObject.getString("orderNumber"));
            }

        } catch (JSONException e) {
            e.printStackTrace();
            OrderUtil.logToServer("onMessage error1"+OrderUtil.exceptionToString(e), getApplicationContext());


        }

        catch (Exception e) {
            e.printStackTrace();
            OrderUtil.logToServer("onMessage error2"+OrderUtil.exceptionToString(e), getApplicationContext());

        }

    }


}
