/*
 * Checks how the header and footer buttons, the Back key and external links move the WebView,
 * using the urls list of loaded paths and ShadowWebView's counters and headers. The ButtonManager
 * test builds its own manager on the logged-in activity to check focus groups and pressed images
 * separately from the activity's own button handlers.
 */
package net.selsatec.app01.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import net.selsatec.app01.client.activity.ButtonDefines;
import net.selsatec.app01.client.activity.ButtonManager;
import net.selsatec.app01.client.utils.Installation;

import org.junit.Test;
import org.robolectric.shadows.ShadowWebView;

/** Header and footer buttons, Back, external links. */
public class NavigationTest extends AppTestBase {

    /**
     * Clicks the view whose id the ButtonDefines entry holds, then runs the main looper so the
     * resulting load is recorded.
     */
    private void click(ButtonDefines button) {
        activity.findViewById(button.id).performClick();
        idle();
    }

    @Test
    public void buttonsLoadTheirPagesWithTheHeaderParameters() {
        launchAndLogin();
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.webView));
        click(ButtonDefines.HEADER_HELP);
        click(ButtonDefines.HEADER_CONF);
        click(ButtonDefines.FOOTER_SEARCH);
        click(ButtonDefines.FOOTER_FRIENDS);
        click(ButtonDefines.FOOTER_HOME);
        // The list starts with the entrance page loaded at login, followed by one path per click
        // in click order.
        assertEquals("[page/entrance, page/doc-faq, page/setting, page/search/empty, page/friends/0, page/home]", urls.toString());
        // Loads carry the installation id in the X-PUID header.
        assertEquals(Installation.get(), web.getLastAdditionalHttpHeaders().get("X-PUID"));
        click(ButtonDefines.FOOTER_RELOAD);
        assertEquals(1, web.getReloadInvocations());
    }

    @Test
    public void focusStaysOnOneButtonOfAGroupAndPressedImagesShow() {
        launchAndLogin();
        ButtonManager buttons = new ButtonManager(activity);
        // HEADER_HELP and FOOTER_HOME share a focus group, so focusing the second clears the
        // first; CHAT_IMG never keeps focus, and backToLastFocus returns to the button focused
        // before the current one, here HEADER_HELP.
        buttons.focus(ButtonDefines.HEADER_HELP);
        buttons.focus(ButtonDefines.FOOTER_HOME);
        assertTrue(buttons.isFocused(ButtonDefines.FOOTER_HOME));
        assertFalse(buttons.isFocused(ButtonDefines.HEADER_HELP));
        buttons.focus(ButtonDefines.CHAT_IMG);
        assertFalse(buttons.isFocused(ButtonDefines.CHAT_IMG));
        buttons.backToLastFocus();
        assertTrue(buttons.isFocused(ButtonDefines.HEADER_HELP));

        // With a null click listener the touch handling is still installed; clearing the
        // background first shows that ACTION_DOWN alone sets the pressed drawable.
        buttons.initButtonAction(ButtonDefines.CHAT_NICE, (View.OnClickListener) null);
        View nice = activity.findViewById(R.id.send_nice_btn);
        nice.setBackground(null);
        nice.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(R.drawable.btn_chat_02, shadowOf(nice.getBackground()).getCreatedFromResId());
    }

    @Test
    public void backGoesBackInTheWebViewElseHome() {
        launchAndLogin();
        ShadowWebView web = shadowOf((WebView) activity.findViewById(R.id.webView));
        // When the WebView cannot go back, Back loads the home page and never calls goBack; once
        // it can, Back calls goBack exactly once.
        web.setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals("page/home", urls.get(urls.size() - 1));
        assertEquals(0, web.getGoBackInvocations());
        web.setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(1, web.getGoBackInvocations());
    }

    @Test
    public void httpPathsOpenTheBrowser() {
        launchAndLogin();
        // A full https address goes to the browser through ACTION_VIEW and is not loaded in the
        // WebView, so urls still holds only the entrance page.
        activity.loadPage("https://example.com/help");
        idle();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/help", browser.getDataString());
        assertEquals("[page/entrance]", urls.toString());
    }
}
