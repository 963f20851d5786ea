/*
 * Checks OrderUtil.logToServer against a loopback HttpServer on a free port, switched on through
 * the "imenu" preferences doLog and LogToServerURL. A first batch goes to port 1, where nothing
 * answers. A second gets HTTP 500 and a third HTTP 200. The accepted form body must hold all
 * thirty lines of those three batches exactly once each. The next body must not repeat the refused
 * lines.
 */
package com.telmelor.restowner.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;
import com.telmelor.restowner.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class OrderUtilLogTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /** Ten lines, the batch that logToServer sends, each line with the form's own characters. */
    private void logBatch(String name) {
        for (int i = 0; i < 10; i++) {
            // &, =, + and % would split or change form data if sent unencoded, so their coming
            // back intact proves the text was encoded.
            OrderUtil.logToServer(name + " a&b=c+d%" + i, app);
        }
    }

    private static int occurrences(String text, String part) {
        // Pattern.quote keeps + and % literal, and limit -1 keeps trailing empty pieces, so the
        // count is pieces minus one: "xax" split on "x" gives three pieces, two occurrences.
        return text.split(Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void failedLogBatchesAreSentAgainOnceEachWithTheirTextEncoded() throws Exception {
        List<String> bodies = new CopyOnWriteArrayList<>();
        // Read on the server's thread, set on the test thread, hence atomic.
        AtomicInteger status = new AtomicInteger(500);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/logs", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Length -1 answers with no body.
            exchange.sendResponseHeaders(status.get(), -1);
            exchange.close();
        });
        server.start();
        try {
            // commit() writes synchronously, so the next logBatch already sees the new URL.
            app.getSharedPreferences("imenu", Context.MODE_PRIVATE).edit().putString("doLog", "1")
                    .putString("LogToServerURL", "http://127.0.0.1:1/logs").commit();
            logBatch("unreachable");
            Thread.sleep(1000);
            app.getSharedPreferences("imenu", Context.MODE_PRIVATE).edit()
                    .putString("LogToServerURL", "http://127.0.0.1:" + server.getAddress().getPort() + "/logs").commit();

            logBatch("refused");
            // Only one body has arrived by then, so the batch sent to port 1 never reached this
            // server.
            assertTrue(AppHost.waitFor(() -> bodies.size() == 1, 5000));
            Thread.sleep(1000);
            status.set(200);
            logBatch("taken");
            assertTrue(AppHost.waitFor(() -> bodies.size() == 2, 5000));
            logBatch("after");
            assertTrue(AppHost.waitFor(() -> bodies.size() == 3, 5000));

            String taken = bodies.get(1);
            assertTrue(taken.startsWith("message="));
            String text = URLDecoder.decode(taken.substring("message=".length()), StandardCharsets.UTF_8);
            for (String batch : new String[]{"unreachable", "refused", "taken"}) {
                for (int i = 0; i < 10; i++) {
                    // Each line comes back as "-" plus its text and a newline, e.g. "-taken
                    // a&b=c+d%3\n", counted on the decoded text.
                    assertEquals(1, occurrences(text, "-" + batch + " a&b=c+d%" + i + "\n"));
                }
            }
            // "refused" has no characters that encoding changes, so the raw third body can be
            // searched directly.
            assertEquals(0, occurrences(bodies.get(2), "refused"));
        } finally {
            server.stop(0);
        }
    }
}
