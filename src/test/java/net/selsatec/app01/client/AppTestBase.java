/*
 * Base for the app's Robolectric tests. Before each test it starts the stub chat server once per
 * JVM, resets the client's static state and registers a stub billing service for the store's bind
 * intent. Setup must therefore run before launch, so the app's bindService finds the stub. Tests
 * drive the main looper only through idle or waitFor, which record each URL the WebView loads and
 * each script it evaluates. Helpers read the dialog messages shown so far and send requests as
 * another user.
 */
package net.selsatec.app01.client;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.selsatec.app01.client.activity.MainActivity;
import net.selsatec.app01.client.core.PingTimer;
import net.selsatec.app01.client.core.ServerConnection;
import net.selsatec.app01.client.notification.MessagingListenerService;
import net.selsatec.app01.client.utils.Installation;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import stub.BillingService;
import stub.ChatServer;

/**
 * Shared setup: the stub chat server on the port that appschat.baseUrl names, a fresh install
 * with the billing stand-in bound as the phone would, and MainActivity from its launcher intent.
 * idle() runs the main looper one task at a time and records every URL and script the WebView got.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    public static final String BASE = ServerConnection.SERVER.BASE_URL;
    /**
     * Static, so one server, with its users and request counts, outlives every test; tests compare
     * counts against values read first.
     */
    protected static ChatServer server;
    protected Application app;
    protected BillingService billing;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected final List<String> urls = new ArrayList<>();
    protected final List<String> scripts = new ArrayList<>();
    private String lastUrl, lastScript;

    @Before
    public void setUpApp() throws Exception {
        if (server == null) {
            server = new ChatServer(URI.create(BASE).getPort());
        }
        // The client keeps the installation id, push token and login flag in static fields, which
        // would otherwise carry over from one test into the next.
        setStatic(Installation.class, "sID", null);
        setStatic(MessagingListenerService.class, "token", null);
        setStatic(MessagingListenerService.class, "loggedIn", false);
        app = RuntimeEnvironment.getApplication();
        billing = new BillingService(app);
        for (Object[] item : ChatServer.SHOP) {
            // Each shop entry is {points, store item id}, and its price in micros is points times
            // 1,000,000, so a 500-point pack costs 500,000,000 micros.
            billing.prices.put((String) item[1], (Integer) item[0] * 1000000L);
        }
        // Robolectric then answers the client's bindService for this exact intent with the stub's
        // binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "InAppBillingService"), billing);
    }

    @After
    public void tearDownApp() {
        PingTimer.stopTimer();
        if (controller != null && MainActivity.getInstance() == activity) {
            controller.pause().stop().destroy();
        }
    }

    /**
     * Writes a static field by reflection, private or not.
     */
    public static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected MainActivity launch(Intent extras) {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extras != null) intent.putExtras(extras);
        controller = Robolectric.buildActivity(MainActivity.class, intent);
        activity = controller.get();
        // setup runs create, start, post-create, resume and visible, so the app's start logic has
        // begun when this returns.
        controller.setup();
        return activity;
    }

    /** Starts the app and waits until it has logged in and loaded the entrance page. */
    protected MainActivity launchAndLogin() {
        launch(null);
        // Login counts as done once the entrance page has loaded and the connecting popup is gone
        // from the view tree.
        waitFor("page/entrance", () -> urls.contains("page/entrance") && activity.findViewById(R.id.popup_connecting) == null);
        return activity;
    }

    protected void waitFor(String what, BooleanSupplier done) {
        // Polls every 20 ms for up to 20 seconds, running the queued main-looper tasks before each
        // check so that callbacks posted from network threads execute. A timeout fails with every
        // URL and script recorded so far.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what + "; urls " + urls + ", scripts " + scripts);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected void idle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (!looper.isIdle()) {
            // Recording after each task catches a URL or script that a later task in the same run
            // would overwrite.
            looper.runOneTask();
            record();
        }
        record();
    }

    /** New loads and scripts are told apart by identity, so that a repeated one counts again. */
    private void record() {
        // Before setup or after destroy there is no window or WebView, and nothing is recorded.
        WebView webView = activity == null || activity.getWindow() == null ? null : activity.findViewById(R.id.webView);
        if (webView == null) return;
        ShadowWebView web = shadowOf(webView);
        String url = web.getLastLoadedUrl();
        if (url != null && url != lastUrl) {
            // URLs on the server are stored relative to BASE, so BASE plus page/entrance is
            // recorded as page/entrance.
            urls.add(url.startsWith(BASE) ? url.substring(BASE.length()) : url);
            lastUrl = url;
        }
        String script = web.getLastEvaluatedJavascript();
        if (script != null && script != lastScript) {
            scripts.add(script);
            lastScript = script;
        }
    }

    /** The messages of every dialog shown so far, oldest first. */
    protected static List<String> dialogMessages() {
        List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) {
                CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
                // A dialog without a message contributes null, which keeps the positions of the
                // others.
                messages.add(message == null ? null : message.toString());
            }
        }
        return messages;
    }

    protected ChatServer.User me() {
        // The server's user for the installation id the client currently holds.
        return server.users.get(Installation.get());
    }

    /** A request of another client of the chat server, such as the chat partner's. */
    public static JSONObject call(String puid, String path, JSONObject body) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(BASE + path).openConnection();
        conn.setDoOutput(true);
        // X-PUID identifies the calling user; registerPartner sends an empty one.
        conn.setRequestProperty("X-PUID", puid);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream os = conn.getOutputStream()) {
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        // A non-2xx answer makes getInputStream throw, so the calling test fails.
        return new JSONObject(new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Registers a second user, who plays the chat partner; returns its puid. */
    protected static String registerPartner() throws Exception {
        String puid = UUID.randomUUID().toString();
        // The answer is ignored; the UUID is the handle for later calls as this user.
        call("", "api/register", new JSONObject().put("puid", puid));
        return puid;
    }
}
