/*
 * Robolectric tests of app start against the stub chat server. They cover the main screen's setup,
 * registration of an installation UUID on first start and its retries, login with a saved id, and
 * the dialogs shown when registration or login fails. Each test launches MainActivity through
 * AppTestBase. It then polls with waitFor until the recorded WebView URLs or dialog messages reach
 * the expected state.
 */
package net.selsatec.app01.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;

import net.selsatec.app01.client.activity.ButtonDefines;
import net.selsatec.app01.client.activity.MainActivity;
import net.selsatec.app01.client.payment.ShopItem;
import net.selsatec.app01.client.utils.Installation;

import org.json.JSONObject;
import org.junit.Test;

/** Start, register on first start, log in. */
public class AppStartTest extends AppTestBase {

    @Test
    public void startBuildsTheMainScreen() {
        MainActivity activity = launch(null);
        assertSame(activity, MainActivity.getInstance());
        assertNotNull(app.getSystemService(NotificationManager.class)
                .getNotificationChannel(app.getString(R.string.notification_channel_id)));
        WebView webView = activity.findViewById(R.id.webView);
        // The page's JavaScript bridge is registered under the name ClientObject and is the
        // activity's own AppsChatObject.
        assertSame(activity.getAppsChatObject(), shadowOf(webView).getJavascriptInterface("ClientObject"));
        for (ButtonDefines button : new ButtonDefines[]{ButtonDefines.HEADER_HELP, ButtonDefines.HEADER_CONF,
                ButtonDefines.FOOTER_RELOAD, ButtonDefines.FOOTER_HOME, ButtonDefines.FOOTER_SEARCH, ButtonDefines.FOOTER_FRIENDS}) {
            assertTrue(activity.findViewById(button.id).hasOnClickListeners());
        }
        // Loading page/entrance is the sign that login has finished.
        waitFor("login", () -> urls.contains("page/entrance"));
    }

    @Test
    public void firstStartRegistersAFreshUuidThenLogsIn() throws Exception {
        // The server and its counters are static and shared by all tests, so the test compares
        // against the count read before launch.
        int logins = server.count("api/login");
        launchAndLogin();
        String puid = server.registeredPuids.get(server.registeredPuids.size() - 1);
        assertEquals(puid, Installation.get());
        // The UUID is also persisted in the file inst-AC002 of the app's files directory.
        assertEquals(puid, new String(Files.readAllBytes(new File(app.getFilesDir(), "inst-AC002").toPath())));
        assertEquals(logins + 1, server.count("api/login"));
    }

    @Test
    public void savedIdLogsInAndKeepsTheShopItems() throws Exception {
        String puid = registerPartner();
        Installation.save(app, puid);
        int registers = server.count("api/register");
        launchAndLogin();
        assertEquals(registers, server.count("api/register"));
        // The shop packs handed over at login map 500 points to point_500.
        assertEquals("point_500", ShopItem.getStoreItemId(500));
    }

    @Test
    public void mismatchOrRefusalRegistersAgainWithANewUuid() {
        // One mismatched and one busy registration make the client register three times, each time
        // with a different UUID, and the third UUID is the one kept.
        server.mismatchRegistrations = 1;
        server.busyRegistrations = 1;
        int before = server.registeredPuids.size();
        launchAndLogin();
        List<String> sent = server.registeredPuids.subList(before, server.registeredPuids.size());
        assertEquals(3, new HashSet<>(sent).size());
        assertEquals(sent.get(2), Installation.get());
    }

    @Test
    public void sixthFailedRegistrationShowsItsMessage() {
        server.busyRegistrations = 6;
        int before = server.registeredPuids.size();
        launch(null);
        waitFor("failure message", () -> dialogMessages().contains(
                "初回起動に失敗しました。何度アプリを起動しても動作しない場合は、サポートまでお問合わせください。"));
        // After six refusals the client stops: exactly six registrations were sent and the
        // entrance page never loaded.
        assertEquals(6, server.registeredPuids.size() - before);
        assertFalse(urls.contains("page/entrance"));
    }

    @Test
    public void userResetRegistersAgain() throws Exception {
        String puid = registerPartner();
        // A user flagged for reset makes login register again with a new UUID, under which the
        // server then knows a user.
        server.users.get(puid).reset = true;
        Installation.save(app, puid);
        launchAndLogin();
        assertNotEquals(puid, Installation.get());
        assertNotNull(me());
    }

    @Test
    public void loginResultsOtherThanOkShowTheirMessages() throws Exception {
        Installation.save(app, "no-such-user");
        launch(null);
        waitFor("no account", () -> dialogMessages().contains("ユーザーアカウントがありません"));
        // The first activity is destroyed before launching again with another saved id.
        controller.pause().stop().destroy();

        String puid = registerPartner();
        // A suspended user gets a login result that shows the second message, and no entrance page
        // loads.
        server.users.get(puid).suspended = true;
        Installation.save(app, puid);
        launch(null);
        waitFor("server problem", () -> dialogMessages().contains("サーバーで問題が発生しています"));
        assertFalse(urls.contains("page/entrance"));
    }
}
