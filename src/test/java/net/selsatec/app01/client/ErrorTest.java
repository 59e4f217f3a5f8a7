/*
 * Drives two failure paths of the logged-in app under Robolectric: an exception thrown inside an
 * ApiConnection reply callback and passed to ApplicationFunc.catchException, and an SSL error
 * reported to WebViewClientWrapper. Each test logs in, triggers the fault, runs the main looper
 * and then checks what follows. In the first case that is an error report on the stub server and
 * an alarm that relaunches the activity; in the second, a cancelled load and a dialog.
 */
package net.selsatec.app01.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;

import net.selsatec.app01.client.connection.ApiConnection;
import net.selsatec.app01.client.core.ApplicationFunc;
import net.selsatec.app01.client.core.WebViewClientWrapper;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

/** Errors. */
public class ErrorTest extends AppTestBase {

    @Test
    public void exceptionInAReplyShowsReportsAndRestarts() {
        launchAndLogin();
        // Counting the reports before the call lets the test read the new one as get(reports),
        // even if earlier reports exist.
        int reports = server.errorReports.size();
        ApiConnection.executeJson("api/point-info", null, value -> {
            try {
                // Reading a missing field throws, so the trace sent with the report names
                // noSuchField.
                value.getString("noSuchField");
            } catch (Exception e) {
                ApplicationFunc.catchException(e);
            }
        });
        waitFor("error dialog", () -> dialogMessages().stream().anyMatch(
                m -> m.startsWith("重大なエラーが発生しました。アプリを再起動します。")) && server.errorReports.size() > reports);
        assertTrue(server.errorReports.get(reports).optString("trace").contains("noSuchField"));
        ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("message_dialog")).dismiss();
        idle();
        // Once the dialog is dismissed, an alarm must be set that fires within one second of now
        // and targets this activity's component, while the current activity finishes.
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm restart = alarms.getNextScheduledAlarm();
        assertNotNull(restart);
        long delay = restart.getTriggerAtMs() - System.currentTimeMillis();
        assertTrue(delay > 0 && delay <= 1000);
        assertEquals(activity.getComponentName(), shadowOf(restart.operation).getSavedIntent().getComponent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sslErrorCancelsTheLoadAndShowsItsMessage() {
        launchAndLogin();
        // A one-element array lets the anonymous handler record the cancel call, since an inner
        // class can only capture effectively final locals.
        boolean[] cancelled = {false};
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        WebView webView = activity.findViewById(R.id.webView);
        // The wrapper is called directly with an untrusted-certificate error for the base URL; a
        // null certificate is enough because only the cancel and the shown message are checked.
        new WebViewClientWrapper().onReceivedSslError(webView, handler, new SslError(SslError.SSL_UNTRUSTED, (android.net.http.SslCertificate) null, BASE));
        idle();
        assertTrue(cancelled[0]);
        assertTrue(dialogMessages().contains("このページへのアクセスはできません"));
    }
}
