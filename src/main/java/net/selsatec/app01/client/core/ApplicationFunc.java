/*
 * Static helpers that let code without an activity reference show messages, drive the page, or
 * report errors. Each helper looks up the current MainActivity through MainActivity.getInstance()
 * and forwards the call to it. When that lookup returns null, most helpers do nothing, so a call
 * made while no activity exists is lost. displayMessage falls back to an application toast
 * instead. Error reports are posted to the server's "api/error-report" endpoint with a null
 * callback, so the server's reply is never examined.
 */
package net.selsatec.app01.client.core;

import android.webkit.ValueCallback;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import net.selsatec.app01.client.activity.MainActivity;
import net.selsatec.app01.client.connection.ApiConnection;

public class ApplicationFunc {

    public static void displayMessage(String strMessage) {
        displayMessage(strMessage, null, false);
    }

    /**
     * A toast is used when there is no activity or it is paused; in that case url and
     * finishActivity are dropped and only the text is shown.
     */
    public static void displayMessage(String strMessage, String url, boolean finishActivity) {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity == null || mainActivity.isPaused()) {
            AppsChatApplication.getInstance().showToastText(strMessage);
        } else {
            mainActivity.displayMessage(strMessage, url, finishActivity);
        }
    }

    /**
     * Does nothing when no MainActivity instance exists, so the message is lost rather than
     * queued.
     */
    public static void errorMessage(String strMessage) {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            mainActivity.errorMessage(strMessage);
        }
    }

    public static void errorMessage(String strMessage, ValueCallback<Void> callbackRetryFunction) {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            mainActivity.errorMessage(strMessage, callbackRetryFunction);
        }
    }

    public static void loadPage(String relativeUrl) {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            mainActivity.loadPage(relativeUrl);
        }
    }

    public static void showConnecting() {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            mainActivity.showConnecting();
        }
    }

    public static void hideConnecting() {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            mainActivity.hideConnecting();
        }
    }

    public static void rebootApp() {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            mainActivity.reboot();
        }
    }

    public static void reloadPage() {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            mainActivity.reloadPage();
        }
    }

    /**
     * Sends only when ServerConnection.SERVER.DEV_SERVER is set; the new Exception() is not an
     * error, it just records the caller's stack at this point so the report shows where the trace
     * was requested.
     */
    public static void doSendDevTrace(Object obj) {
        if (ServerConnection.SERVER.DEV_SERVER) {
            Map<String, Object> param = new HashMap<>();
            param.put("trace", toStackTraceString(new Exception()));
            param.put("object", String.valueOf(obj));
            ApiConnection.executeJson("api/error-report", param, null);
        }
    }

    /**
     * e.getMessage() may be null; the report is still sent with whatever the map holds.
     */
    public static void doSendException(Exception e) {
        Map<String, Object> param = new HashMap<>();
        param.put("message", e.getMessage());
        param.put("trace", toStackTraceString(e));
        ApiConnection.executeJson("api/error-report", param, null);
    }

    /**
     * The error report is sent even when no activity exists to show the message, so server-side
     * reporting does not depend on the UI being present.
     */
    public static void catchException(Exception e) {
        MainActivity mainActivity = MainActivity.getInstance();
        if (mainActivity != null) {
            mainActivity.errorMessage("重大なエラーが発生しました。アプリを再起動します。" + e.getMessage());
        }
        doSendException(e);
    }

    /**
     * Renders the full printed stack trace into a String; the flush makes sure everything written
     * through the PrintWriter has reached the StringWriter before it is read.
     */
    private static String toStackTraceString(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }
}
