/*
 * Checks how ApiConnection.executeJson handles each outcome: a failing call, an error result, a
 * server exception, and an error message with a redirect. Every request goes through send, whose
 * callback only sets called, so each test can tell whether the success callback ran. closeDialogs
 * advances the main looper by two seconds so auto-closing dialogs close and their follow-up loads
 * happen.
 */
package net.selsatec.app01.client.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.DialogFragment;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.selsatec.app01.client.AppTestBase;

import org.junit.Test;

/** Every call through ApiConnection. */
public class ServerReplyTest extends AppTestBase {
    /**
     * Set only by the reply callback; JUnit creates a new test object for each method, so it
     * starts false in every test.
     */
    private final AtomicBoolean called = new AtomicBoolean();

    private void send(String path, Map<String, Object> params) {
        ApiConnection.executeJson(path, params, value -> called.set(true));
    }

    private void closeDialogs() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        idle();
    }

    @Test
    public void failedCallsRetryFiveTimesThenAskAndRetryFiveMore() {
        launchAndLogin();
        send("api/no-such-path", null);
        waitFor("first five tries", () -> dialogMessages().contains("通信に失敗しました。再接続を行います。"));
        // An unknown path fails every time: five attempts come before the reconnect message, and
        // dismissing it starts five more, ten in all, ending with the same message shown again.
        assertEquals(5, server.count("api/no-such-path"));
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("message_dialog")).dismiss();
        waitFor("five more, then asking again", () -> server.count("api/no-such-path") == 10
                && dialogMessages().lastIndexOf("通信に失敗しました。再接続を行います。") > dialogMessages().indexOf("通信に失敗しました。再接続を行います。"));
        assertFalse(called.get());
    }

    @Test
    public void errorResultRunsNoCallback() throws Exception {
        launchAndLogin();
        Map<String, Object> params = new HashMap<>();
        // An invalid partner id of -1 makes the server answer with an error result.
        params.put("oppUserId", -1L);
        int before = server.count("api/msg");
        send("api/msg", params);
        waitFor("reply", () -> server.count("api/msg") > before);
        // The pause and idle let any callback posted after the reply run, so the assertion cannot
        // pass just because it was checked too early.
        Thread.sleep(300);
        idle();
        assertFalse(called.get());
    }

    @Test
    public void exceptionShowsItsMessageThenLoadsForwardUrlAndFinishes() {
        launchAndLogin();
        // A suspended account makes the server raise an exception; the app shows its message,
        // loads the forward page once the dialog closes, and finishes the activity.
        me().suspended = true;
        send("api/point-info", null);
        waitFor("message", () -> dialogMessages().contains("このアカウントは利用停止中です"));
        // Clearing urls ensures the entrance page seen afterwards comes from the redirect, not
        // from login.
        urls.clear();
        closeDialogs();
        assertTrue(urls.contains("page/entrance"));
        assertTrue(activity.isFinishing());
        assertFalse(called.get());
    }

    @Test
    public void errorMessageIsShownRedirectsAndTheCallbackStillRuns() throws Exception {
        launchAndLogin();
        // With no points the voice upload returns an error message with a redirect to the point
        // shop; unlike an exception, the callback still runs and the activity stays open.
        me().points = 0;
        Map<String, Object> params = new HashMap<>();
        params.put("oppUserId", server.users.get(registerPartner()).id);
        send("api/voice-upload", params);
        waitFor("message", () -> dialogMessages().contains("ポイントが足りません") && called.get());
        closeDialogs();
        assertTrue(urls.contains("page/point-shop"));
        assertFalse(activity.isFinishing());
    }
}
