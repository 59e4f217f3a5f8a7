package net.selsatec.app01.client;

import org.junit.Test;

/**
 * The README's start: the app as Android starts it, against the stub chat server, until it has
 * loaded the entrance page. Not part of the default test run.
 */
public class StartApp extends AppTestBase {
    @Test
    public void start() {
        launchAndLogin();
        System.out.println("Stub chat server got: " + server.requests);
        for (String url : urls) {
            System.out.println("WebView loaded: " + BASE + url);
        }
    }
}
