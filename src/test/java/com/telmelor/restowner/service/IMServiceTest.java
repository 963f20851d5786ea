package com.telmelor.restowner.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.telmelor.restowner.AppHost;
import com.telmelor.restowner.IMServiceModule;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.MessageBuilder;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class IMServiceTest {

    /**
     * Full JID including the businessCenter resource, so each chat goes to the app's
     * device-specific account and session.
     */
    private static final String APP_JID = "imtap_" + AppHost.ANDROID_ID + "@im.chat-service.example/businessCenter";

    /**
     * A new empty folder per test, deleted by JUnit afterwards, so files from one test never reach
     * the next.
     */
    @Rule
    public TemporaryFolder served = new TemporaryFolder();

    private BackendServer backend;
    private XMPPTCPConnection kitchen;

    @Before
    public void start() throws Exception {
        // The backend serves files from this folder, so config.json has to be copied in before the
        // app is launched.
        Files.copy(new File("stubs/backend/config.json").toPath(), served.getRoot().toPath().resolve("config.json"));
        backend = new BackendServer(AppHost.BACKEND_PORT, served.getRoot());
        // SecurityMode.required makes the connection fail unless the server offers TLS.
        kitchen = new XMPPTCPConnection(XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain("im.chat-service.example").setHost("127.0.0.1").setPort(5222)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setUsernameAndPassword("kitchen", "kitchen").build());
        // login() only works on a connected connection, hence connect() first.
        kitchen.connect().login();
    }

    @After
    public void stop() {
        kitchen.disconnect();
        backend.stop();
    }

    /** Sends the chat message every 3 s until JavaScript has the event (the app may be connecting). */
    private boolean sendUntilReceived(String body, String event, long ms) throws Exception {
        // Each pass sends once and then waits up to 3 s, so ms 15000 allows about five sends. The
        // last wait can run past the deadline.
        long deadline = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < deadline) {
            kitchen.sendStanza(MessageBuilder.buildMessage().to(JidCreate.from(APP_JID)).ofType(Message.Type.chat)
                    .setBody(body).build());
            if (AppHost.waitFor(() -> AppHost.events.contains(event), 3000)) {
                return true;
            }
        }
        return false;
    }

    /** The app started, the IM service asked for at 10 s and created as Android creates it. */
    private ServiceController<IMService> startAppAndIMService() throws Exception {
        AppHost.launch();
        AppHost.idle(10000);
        // peekNextStartedService only looks at the queue; getNextStartedService on the next line
        // takes the intent off it.
        assertTrue(AppHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null, 10000));
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // create() then startCommand(0, 1) runs onCreate and the first onStartCommand, the order
        // Android uses.
        return Robolectric.buildService(IMService.class, start).create().startCommand(0, 1);
    }

    @Test
    public void orderAlertsFromTheChatReachJavaScript() throws Exception {
        startAppAndIMService();
        // Gives the service time to log in; sendUntilReceived still resends in case it is not
        // ready.
        AppHost.idle(12000);

        assertTrue(sendUntilReceived("{\"alertType\":\"1\",\"orderNumber\":\"A17\"}",
                "IMServerListener {alertType=1, orderNumber=A17}", 15000));
        // The expected event for alertType 3 has an empty orderNumber, while alertType 1 keeps
        // A17.
        assertTrue(sendUntilReceived("{\"alertType\":\"3\",\"orderNumber\":\"A18\"}",
                "IMServerListener {alertType=3, orderNumber=}", 15000));
    }

    @Test
    public void afterTheServerDropsTheConnectionThePingReconnects() throws Exception {
        ServiceController<IMService> service = startAppAndIMService();
        Thread ping = service.get().conT;
        // A second start command (startId 2) must keep the same conT thread rather than start
        // another.
        service.startCommand(0, 2);
        assertSame(ping, service.get().conT);
        AppHost.idle(12000);
        assertTrue(sendUntilReceived("{\"alertType\":\"1\",\"orderNumber\":\"B4\"}",
                "IMServerListener {alertType=1, orderNumber=B4}", 15000));

        // Restarting the XMPP server drops every session, the app's and the kitchen's alike; exit
        // code 0 means prosodyctl succeeded.
        Process restart = new ProcessBuilder("prosodyctl", "--config", new File("target/xmpp/prosody.cfg.lua").getAbsolutePath(), "restart")
                .redirectErrorStream(true).start();
        assertEquals(0, restart.waitFor());
        // The kitchen's own session was dropped too, so it logs in again before sending.
        kitchen.disconnect();
        kitchen.connect().login();

        // 40 s, about thirteen sends, leaves the app's ping time to notice the lost connection and
        // reconnect.
        assertTrue(sendUntilReceived("{\"alertType\":\"1\",\"orderNumber\":\"B5\"}",
                "IMServerListener {alertType=1, orderNumber=B5}", 40000));
    }

    @Test
    public void startServiceFromJavaScriptStoresTheLoginAndStartsTheService() throws Exception {
        AppHost.launch();
        SharedPreferences imenu = RuntimeEnvironment.getApplication().getSharedPreferences("imenu", Context.MODE_PRIVATE);
        ((IMServiceModule) AppHost.module("IMServiceModule")).startService("42");

        assertTrue(AppHost.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null, 10000));
        assertEquals(IMService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        // The login stored for the app is built from the argument, "42" giving imtap_42 as both
        // username and password.
        assertEquals("imtap_42", imenu.getString("IMusername", ""));
        assertEquals("imtap_42", imenu.getString("IMpassword", ""));
        assertTrue(imenu.contains("IMHost"));

        AppHost.idle(10000);
        // After the started service was taken off the queue above, a further 10 s of app time and
        // a short wait must bring no second start request.
        Thread.sleep(500);
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
    }
}
