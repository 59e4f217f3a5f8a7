/*
 * Calls AppsChatObject methods the way the page's script does and checks their effects on the
 * app's views, dialogs, the stub server and the scripts run back in the page. It also covers
 * displayMessage's once-per-version rule and automatic closing, the page's JavaScript alerts and
 * the unread badge's text.
 */
package net.selsatec.app01.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import net.selsatec.app01.client.core.AppsChatObject;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The page's calls on ClientObject. */
public class PageCallTest extends AppTestBase {

    @Test
    public void pageCallsReachTheAppAndTheServer() throws Exception {
        launchAndLogin();
        AppsChatObject page = activity.getAppsChatObject();
        page.displayMessage("お知らせ");
        page.transNeedInfo("マイページ", false);
        String partner = registerPartner();
        long partnerId = server.users.get(partner).id;
        // The relation change goes to the server, and then the named page callback is run with the
        // partner id as a quoted string and the new relation value 2.
        page.changeRelation(String.valueOf(partnerId), 2, "onRelation");
        waitFor("relation callback", () -> scripts.contains("onRelation(\"" + partnerId + "\",2);"));
        assertEquals(Integer.valueOf(2), me().relations.get(partnerId));
        assertEquals("マイページ", ((TextView) activity.findViewById(R.id.text_bar)).getText().toString());
        assertTrue(dialogMessages().contains("お知らせ"));

        int checks = server.count("api/client-check/register");
        page.callClientCheck("register");
        // A message from the partner creates one unread item, so after callCheckNoReadCount the
        // badge must read 1, and the client check must have reached the server.
        call(partner, "api/msg/upload", new JSONObject().put("oppUserId", me().id).put("msgText", "こんにちは"));
        page.callCheckNoReadCount();
        TextView badge = activity.findViewById(R.id.batch_text);
        waitFor("badge", () -> "1".contentEquals(badge.getText()) && server.count("api/client-check/register") > checks);
    }

    @Test
    public void versionedMessagesShowOnceAndShortOnesCloseAfterTwoSeconds() {
        launchAndLogin();
        AppsChatObject page = activity.getAppsChatObject();
        // A version is shown only once: the second v2 call adds no dialog while v3 is new, so
        // three messages appear in total.
        page.displayMessage("新機能", null, "v2");
        page.displayMessage("新機能", null, "v2");
        page.displayMessage("新機能3", null, "v3");
        page.displayMessage("移動します", "page/point-shop");
        idle();
        assertEquals(Arrays.asList("新機能", "新機能3", "移動します"), dialogMessages());
        // After 2000 ms the short messages have closed by themselves, and the one given a path has
        // loaded it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        idle();
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
        assertEquals("page/point-shop", urls.get(urls.size() - 1));
        page.displayMessage("すぐ閉じます");
        idle();
        // A short message still open when the activity stops and is destroyed must not fail when
        // its two-second close comes due.
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        controller.destroy();
    }

    @Test
    public void anAlertOfThePageIsAnswered() {
        launchAndLogin();
        WebView webView = activity.findViewById(R.id.webView);
        boolean[] answered = {false};
        // The result's listener records the answer; the alert must be confirmed without any user
        // tap.
        shadowOf(webView).getWebChromeClient().onJsAlert(webView, BASE, "注意", new JsResult(result -> answered[0] = true));
        assertTrue(answered[0]);
    }

    @Test
    public void badgeShowsTheCountUpTo99PlusAndHidesAtZero() {
        launchAndLogin();
        TextView badge = activity.findViewById(R.id.batch_text);
        // Worked values: counts up to 99 show as they are, 100 becomes 99+, and 0 hides the badge
        // as INVISIBLE without its text being checked.
        int[] counts = {5, 99, 100, 0};
        String[] shown = {"5", "99", "99+", null};
        for (int i = 0; i < counts.length; i++) {
            activity.setNoReadCount(counts[i]);
            activity.changeChatBadge();
            idle();
            if (shown[i] == null) {
                assertEquals(View.INVISIBLE, badge.getVisibility());
            } else {
                assertEquals(shown[i], badge.getText().toString());
                assertEquals(View.VISIBLE, badge.getVisibility());
            }
        }
    }
}
