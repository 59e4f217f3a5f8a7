/*
 * Logs JavaScript alerts and console messages from a WebView to standard output instead of showing
 * alert dialogs.
 */
package net.selsatec.app01.client.core;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * WebViewサポートクラスのラッパー
 */
public class WebChromeClientWrapper extends WebChromeClient {

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        System.out.println("OnAlert:" + message);
        // Confirming the result and returning true tells WebView the alert was handled, so no
        // dialog appears and the script continues.
        result.confirm();
        return true;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {

        System.out.println("OnConsole:" + consoleMessage.message());

        // Returning false also leaves the message to WebView's default console handling.
        return false;
    }
}
