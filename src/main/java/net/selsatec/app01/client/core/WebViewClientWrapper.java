/*
 * Controls navigation and errors for the app's WebView: http and https links reload in the same
 * view with headers from ServerConnection, SSL errors cancel the load and show a message, and a
 * finished page restarts the app while IapManager reports a check in progress.
 */
package net.selsatec.app01.client.core;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.selsatec.app01.client.activity.MainActivity;
import net.selsatec.app01.client.payment.IapManager;

/**
 * WebViewクライアントクラスのラッパー
 */
public class WebViewClientWrapper extends WebViewClient {

    @Override
    public void onPageFinished(WebView view, String url) {
        // Any page that finishes loading while a purchase check runs triggers rebootApp.
        if (IapManager.isChecking()) {
            ApplicationFunc.rebootApp();
        }
    }
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        if (url == null) {
            return false;
        }

        // The view loads the URL itself with the headers and returns true so WebView does not load
        // it again; null and other schemes return false for default handling.
        if (url.startsWith("http:") || url.startsWith("https:")) {
            view.loadUrl(url, ServerConnection.getHeaderParams()); // ヘッダー情報を付けて読み込む
            return true;
        }

        return false;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        return super.shouldInterceptRequest(view, request);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

        // The message is shown only if a MainActivity instance exists; the load is cancelled
        // either way.
        MainActivity activity = MainActivity.getInstance();
        if (activity != null) {
            activity.displayMessage("このページへのアクセスはできません", false);
        }

        // SSLエラー時は接続をキャンセルする
        handler.cancel();
    }
}
