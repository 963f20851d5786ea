/*
 * A background service that keeps an XMPP chat connection to a host read from shared preferences
 * and turns incoming chat messages into app actions. onCreate builds the connection, a connection
 * listener that logs in after each connect, and a chat listener that hands each message body to
 * onMessage. onStartCommand starts a thread that pings the server every 15 seconds and calls
 * IMConnect on failure, as the ping-failed listener also does. onMessage parses the body as JSON,
 * wakes the screen when the app is registered, and dispatches on alertType to PrintService or
 * PushPlugin.
 */
package com.telmelor.restowner;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.plugin.gcm.PushPlugin;

import java.io.IOException;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;
import org.json.JSONException;
import org.json.JSONObject;

public class IMService extends Service{

	/**
	 * Shared by the listeners, the reconnect thread and IMConnect; it is built once in
	 * createConfig and reused across every reconnect.
	 */
	AbstractXMPPConnection connection;
	 
	 String username;
	 String password;
	 String deviceId;
	 Thread conT;
	 
	 XMPPTCPConnectionConfiguration.Builder configBuilder;
	 
	 PingManager pm;
	 
	/**
	 * Must run before startConListen, startChat and startReconnect, which all use connection and
	 * pm. Missing preferences become empty strings, and the connect timeout is 10000 ms, i.e. 10
	 * seconds.
	 */
	public void createConfig(){
		
		final SharedPreferences prefs = getApplicationContext().getSharedPreferences("imenu", Context.MODE_PRIVATE);
	    String IMResource = prefs.getString("IMResource", "");
	    String IMServiceName = prefs.getString("IMServiceName", "");
	    String IMHost = prefs.getString("IMHost", "");
		
	    
	    SmackConfiguration.DEBUG = true;
	    
		configBuilder = XMPPTCPConnectionConfiguration.builder();
		
		configBuilder.setResource(IMResource);
		configBuilder.setServiceName(IMServiceName);
		configBuilder.setConnectTimeout(10000);
		configBuilder.setHost(IMHost);
		
		// With security mode required, the connection fails unless TLS is negotiated.
		configBuilder.setSecurityMode(ConnectionConfiguration.SecurityMode.required);
		connection = new XMPPTCPConnection(configBuilder.build());
		
		// The ping manager is tied to this one connection, so building a new connection would also
		// need a new manager.
		pm = PingManager.getInstanceFor(connection);
		pm.registerPingFailedListener(new PingFailedListener() {
			
			@Override
			public void pingFailed() {
				//reconnect now
				OrderUtil.logToServer("ping failed"+connection.isConnected(), getApplicationContext());
				// IMConnect is synchronized, so this callback and the reconnect thread never
				// disconnect or connect at the same time.
				IMConnect();
			}
		});
		OrderUtil.logToServer("CreateConfig-connection created"+connection.isConnected(), getApplicationContext());
		
	}
	 
	 @Override
	 public IBinder onBind(Intent intent) {
	  // The service is only ever started; binding to it throws.
	  throw new UnsupportedOperationException("Not yet implemented");
	  
	 }
	 
	 @Override
	 public void onCreate() {
		 OrderUtil.logToServer("On-create", getApplicationContext());
		 
		 super.onCreate();
		 
		 createConfig();
		 
		 // Nothing connects here. The listener is added first, so the connected event that
		 // triggers login is not missed when the reconnect thread's first ping throws
		 // NotConnectedException and calls IMConnect.
		 startConListen();
		 
		 startChat();

		
	 }
	 
	 @Override
	 public int onStartCommand(Intent intent, int flags, int startId){  
		 OrderUtil.logToServer("On-startCommand", getApplicationContext());
		 
		 // A start command starts the reconnect thread only when none is running.
		 if(conT == null || !conT.isAlive())
			 startReconnect();
		 
		 // START_STICKY makes the system recreate the service after it is killed and call this
		 // again, which restarts the reconnect thread.
		 return START_STICKY;
		 
	 }
	 
	   private void startChat() {

				OrderUtil.logToServer("startChat", getApplicationContext());
 
				ChatManager chatManager = ChatManager.getInstanceFor(connection);
				
				chatManager.addChatListener(new ChatManagerListener() {
				
				@Override
				public void chatCreated(Chat chat, boolean createdLocally) {
				
					 // Every chat, whether created locally or by the server side, gets a listener
					 // that forwards its messages.
					 chat.addMessageListener(new ChatMessageListener() {
					 
					 @Override
					 public void processMessage(Chat chat,Message message) {
					
						 Log.i("tapmessage", message.getBody());
  
							// getTo gives the full address, and onMessage cuts it at '@'.
							onMessage(message.getBody(), message.getTo());
					 
					 }
				 });
				}
			});
			
	  }

	   private void startConListen() {

			OrderUtil.logToServer("startConListen", getApplicationContext());
 
			connection.addConnectionListener(new ConnectionListener() {
	    
				@Override
				public void connected(XMPPConnection conn) {
					Log.i("ImConnection","connected");
					OrderUtil.logToServer("connected", getApplicationContext());
					
					// connected fires after every connect, including those from IMConnect, so
					// login runs each time the link comes back unauthenticated.
					if(!connection.isAuthenticated()){
						IMLogin();
					}
					
				}
		
				@Override
				public void authenticated(XMPPConnection connection, boolean resumed) {
				
					OrderUtil.logToServer("authenticated", getApplicationContext());
					
					Log.i("ImConnection","auth");
				
				}
			
				@Override
				public void connectionClosed() {
				
					OrderUtil.logToServer("connectionClosed", getApplicationContext());
				
					Log.i("ImConnection","closed");
				 
				}
			
			@Override
			public void connectionClosedOnError(Exception e) {
			
				OrderUtil.logToServer("connectionClosedOnError", getApplicationContext());
			
				Log.i("ImConnection","closedonerror");
			}
			
				@Override
				public void reconnectionSuccessful() {
				Log.i("ImConnection","reconnectSuccess");
		}
			
			@Override
			public void reconnectingIn(int seconds) {
			Log.i("ImConnection","reconnecting");
		}
			
			@Override
			public void reconnectionFailed(Exception e) {
			Log.i("ImConnection","reconnectfailed");
			}
			});
			
			}
 
		private void startReconnect() {
			OrderUtil.logToServer("startReconnect", getApplicationContext());
			
            conT = new Thread(new Runnable() {
                @Override
                public void run() {
                	
                	OrderUtil.logToServer("startReconnect-thread isconnected="+connection.isConnected()+"islogin="+connection.isAuthenticated(), getApplicationContext());
                	
                	   // The loop has no exit, so the thread lives as long as the process;
                	   // onStartCommand checks isAlive so that only one such thread runs.
                	   while(true) {
                	      
                	      try{
                	    	  
                	    	  pm.pingMyServer(true);//noresponse will restart the connection
                	        
                	      }catch(SmackException.NotConnectedException e){
                	        
                	      // A ping on a closed connection throws NotConnectedException, and that
                	      // is how the first connect after onCreate happens.
                	      OrderUtil.logToServer("startReconnect-thread error1"+OrderUtil.exceptionToString(e), getApplicationContext());
                	          
                	    	  IMConnect();

                	      } catch (Exception e) {
                	    	  
                	    	  OrderUtil.logToServer("startReconnect-thread error2"+OrderUtil.exceptionToString(e), getApplicationContext());
                	          
                	          e.printStackTrace();
                	    	  
                	    	  IMConnect();
                				
                   		}
                	      
                	      try{
                	    	  
                	    	  // 15 seconds between pings, so a dropped link is noticed within
                	    	  // about one interval plus the ping timeout; an interrupt is ignored.
                	    	  Thread.sleep(15000);
                	      
                	      }catch(Exception e){
                	    	  
                	      }
                	  
                	   }
                	}

			});

			conT.start();

		}
		
		
		/**
		 * Disconnect and connect are caught separately, so a connect is still tried when
		 * disconnect throws. Login follows through the connected listener, not through this
		 * method.
		 */
		private synchronized void IMConnect() {
    		
    		try {
				connection.disconnect();
			} catch (Exception e) {
				OrderUtil.logToServer("IMconnect-disconnect"+OrderUtil.exceptionToString(e), getApplicationContext());
			}
    		
    		try {
				connection.connect();
			} catch (Exception e) {
				OrderUtil.logToServer("IMconnect-connect"+OrderUtil.exceptionToString(e), getApplicationContext());
			}

		}
	   
		/**
		 * Credentials are read again on every call, so changed preferences apply at the next
		 * connect; with either one empty, the connection stays unauthenticated.
		 */
		private void IMLogin() {
			
			 final SharedPreferences prefs = getApplicationContext().getSharedPreferences("imenu", Context.MODE_PRIVATE);
			    username = prefs.getString("IMusername", "");
			    password = prefs.getString("IMpassword", "");

			    try {
					if(!username.equals("") && !password.equals("")){//only log in when credentials are stored
						connection.login(username,password);
					}
				} catch (XMPPException e) {
					e.printStackTrace();
					OrderUtil.logToServer("IMLogin error1"+OrderUtil.exceptionToString(e), getApplicationContext());
				} catch (SmackException e) {
					e.printStackTrace();
					OrderUtil.logToServer("IMLogin error2"+OrderUtil.exceptionToString(e), getApplicationContext());
				} catch (IOException e) {
					e.printStackTrace();
					OrderUtil.logToServer("IMLogin error3"+OrderUtil.exceptionToString(e), getApplicationContext());
				}
				catch (Exception e) {
					e.printStackTrace();
					OrderUtil.logToServer("IMLogin error4"+OrderUtil.exceptionToString(e), getApplicationContext());
				}

		}
		
		
		/**
		 * The body must be JSON with an alertType key; a parse error or a missing key is caught by
		 * the JSONException handler and logged. A null MsgTo throws inside the try and ends in the
		 * last catch.
		 */
		protected void onMessage(String msgbody, String MsgTo) {
	
			try{
				JSONObject msgJson = new JSONObject(msgbody);

				// Keeps only the part before '@'; e.g. "shop1@host/res" becomes "shop1" for the
				// username comparison.
				if(MsgTo.contains("@"))
					MsgTo = MsgTo.substring(0, MsgTo.indexOf('@'));

				final SharedPreferences prefs = getApplicationContext().getSharedPreferences("imenu", Context.MODE_PRIVATE);
			    username = prefs.getString("IMusername", "");
			    
			    Log.i("onMessage MsgTo",MsgTo);
			    Log.i("onMessage username",username);
			    
			    String isregister = getApplicationContext().getSharedPreferences("imenu",Context.MODE_PRIVATE).getString("isRegister", null);
				
				// isregister defaults to null, so a message arriving before registration skips the
				// wake-up and is still dispatched.
				if(msgJson!=null&&"1".equals(isregister)){
					//App is registered
					
					try{
						KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		        	    KeyguardManager.KeyguardLock kl = km.newKeyguardLock("keyguard");
		        	    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		        	    // The wake lock releases itself after 10 minutes; the keyguard stays disabled
		        	    // after this.
		        	    PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "TAG");
		        	    wl.acquire(10*60*1000L /*10 minutes*/);
		        	    kl.disableKeyguard();
					}
					catch(Exception e){
						
						e.printStackTrace();
						
						OrderUtil.logToServer("onwake error1 "+OrderUtil.exceptionToString(e), getApplicationContext());
					}

					// Only a registered app's message carries foreground=true, and the flag
					// travels to PrintService inside the msgJson extra.
					msgJson.put("foreground",true);
					
				}
			
				//alertType
				//1: new Order
				//2: global message
				//3: reload config
				//4: confirm or cancel
				//6: restart notification

				if (msgJson.getString("alertType").equals("1")) {
					//process the order
					
					Intent i3 = new Intent(this, PrintService.class);
					// PrintService gets the order number, the source "NOTI" and the whole JSON,
					// including the foreground flag.
					i3.putExtra("orderNumber", msgJson.getString("orderNumber"));
					i3.putExtra("source", "NOTI");	
					i3.putExtra("msgJson", msgJson.toString());
			        
					// The order list refresh is requested on this thread before the print service
					// is started.
					PushPlugin.fetchOrderList(getApplicationContext());
					
					// start the print service from a new thread
					Thread t = new Thread(new Runnable() {
						@Override
						public void run() {
							startService(i3);
						}
					});
					t.start();
				}
				// A global message is acted on only when the recipient's local part matches the
				// stored username, ignoring case; e.g. "Shop1" matches "shop1".
				if(msgJson.getString("alertType").equals("2") && username.toLowerCase().equals(MsgTo.toLowerCase())){ //global message - get updated message list
					
					PushPlugin.receiveGlobalMsg(getApplicationContext());
					
				}
				if(msgJson.getString("alertType").equals("3")){ //reload config
					
					PushPlugin.updateConfig(getApplicationContext());
						
				}
				if(msgJson.getString("alertType").equals("4")){ //order confirmation status updated; or order cancelled
					// The message text is lowercased first, so "OrderConfirmed" and
					// "orderconfirmed" both match.
					if(msgJson.getString("message").toLowerCase().equals("orderconfirmed")){
						
						PushPlugin.fetchOrderListOnConfirm(getApplicationContext());//get list on confirm
						
					}
					if(msgJson.getString("message").toLowerCase().equals("ordercancelled")){
						
						PushPlugin.fetchOrderListOnCancel(getApplicationContext());//get list on cancel
					}
					
				}
				if(msgJson.getString("alertType").equals("6")){//restart notification
					
					PushPlugin.restartNotification(getApplicationContext());
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				OrderUtil.logToServer("onMessage error1"+OrderUtil.exceptionToString(e), getApplicationContext());
			}
			catch(Exception e){
				e.printStackTrace();
				OrderUtil.logToServer("onMessage error2"+OrderUtil.exceptionToString(e), getApplicationContext());
			}
			
		}
		 
}
