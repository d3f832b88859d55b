/*
 * Runs one in-process HTTP server shared by all tests through static fields: each request is
 * answered from answers, or with "N", and then queued in requests for tests to take with next.
 * start creates the server on its first call and, on every call, repoints the JVM's http proxy at
 * it, clears both stores and sets an ANDROID_ID, so it must run before the app is launched.
 * launch, web, follow and awaitMain drive MainActivity and its WebView under Robolectric.
 */
package com.belrilio;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/** The shop's servers on 127.0.0.1: the JVM's http proxy settings send the app's requests here. */
public class TestShop {
    /**
     * Taken from the app's own page table, so expected addresses match what the app builds.
     */
    public static final String DOMAIN = TFS_PAGE.APP_DOMAIN.getValue();

    /**
     * One recorded exchange; url is the request URI as the server received it, which for a proxied
     * request is the absolute address.
     */
    public static class Request {
        public final String method;
        public final String url;
        public final byte[] body;

        Request(String method, String url, byte[] body) {
            this.method = method;
            this.url = url;
            this.body = body;
        }

        /**
         * Parses the body as a urlencoded form: split on "&", then at the first "=", value
         * decoded; for example "token=tok1&push_yn=Y" gives token=tok1 and push_yn=Y. Every pair
         * needs an "=", and a repeated key keeps its last value.
         */
        public Map<String, String> form() throws Exception {
            Map<String, String> form = new LinkedHashMap<>();
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
            }
            return form;
        }
    }

    /**
     * Filled on the server's threads and drained by next on the test thread.
     */
    public static final BlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    /** Answer bodies by a part of the address; anything else gets "N". */
    public static final Map<String, byte[]> answers = new ConcurrentHashMap<>();
    /**
     * Created once per JVM and reused by every later test.
     */
    private static HttpServer server;

    public static synchronized void start() throws Exception {
        if (server == null) {
            // Port 0 lets the system pick a free port; the chosen port is read back for the proxy
            // setting.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                String url = exchange.getRequestURI().toString();
                InputStream in = exchange.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                byte[] answer = "N".getBytes();
                // When several keys match, the last one in the map's unordered iteration wins, so
                // keys should not overlap for one address.
                for (Map.Entry<String, byte[]> entry : answers.entrySet()) {
                    if (url.contains(entry.getKey())) answer = entry.getValue();
                }
                exchange.sendResponseHeaders(200, answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
                // Queued only after the answer is written, so a request taken by next has already
                // been answered.
                requests.add(new Request(exchange.getRequestMethod(), url, body.toByteArray()));
            });
            server.start();
        }
        // Set on every call, so the app's HTTP clients that honour these properties reach this
        // server.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // Tests add their answers after start, because it empties both stores.
        requests.clear();
        answers.clear();
        // a device always has an ANDROID_ID; Robolectric's has none
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
    }

    /** The next request whose address contains the given part, waiting up to ten seconds. */
    public static Request next(String part) throws InterruptedException {
        // One ten-second deadline for the whole search, not for each poll.
        long end = System.currentTimeMillis() + 10000;
        Request request;
        // Each poll waits only the time left and returns null once the deadline passes;
        // non-matching requests are consumed and lost.
        while ((request = requests.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (request.url.contains(part)) return request;
        }
        throw new AssertionError("no request to " + part);
    }

    /** MainActivity as the launcher starts it. */
    public static ActivityController<MainActivity> launch() {
        // The package manager's launch intent gives the activity the same intent as the home
        // screen; setup runs it through create, start and resume.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.belrilio");
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    public static ShadowWebView web(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webView));
    }

    /** Follows a link as the web view would, through the client that MainActivity installed. */
    public static boolean follow(MainActivity activity, String url) {
        WebView view = activity.findViewById(R.id.webView);
        // Calls the installed client directly; true means the app handles the address itself.
        return shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    /** Runs on the main thread what background threads post there, for a second. */
    public static void awaitMain() throws InterruptedException {
        // Fifty rounds of 20 ms add up to about one second; each idle runs what is queued, and
        // each sleep gives background threads time to post more.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
