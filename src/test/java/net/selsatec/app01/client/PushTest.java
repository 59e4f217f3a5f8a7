/*
 * Plays Firebase Messaging by calling MessagingListenerService directly: a data bundle becomes a
 * RemoteMessage, and onNewToken delivers tokens. One test follows a notification tap into the app
 * and, after login, on to the chat with the sender. The other checks that a token reaches the stub
 * server whether it is issued before or after login.
 */
package net.selsatec.app01.client;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import net.selsatec.app01.client.activity.MainActivity;
import net.selsatec.app01.client.notification.MessagingListenerService;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Push notifications; the test plays Firebase Messaging. */
public class PushTest extends AppTestBase {

    @Test
    public void notificationOpensTheChatWithTheSenderAfterLogin() throws Exception {
        Bundle data = new Bundle();
        // The gcm.n keys make RemoteMessage treat the bundle as a notification with a title and
        // body; sendUserId names the sender whose chat should open.
        data.putString("gcm.n.e", "1");
        data.putString("gcm.n.title", "新着メッセージ");
        data.putString("gcm.n.body", "こんにちは");
        data.putString("sendUserId", "1234");
        Robolectric.setupService(MessagingListenerService.class).onMessageReceived(new RemoteMessage(data));
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.notification_channel_id), notification.getChannelId());
        assertEquals("新着メッセージ", shadowOf(notification).getContentTitle());
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        // Launching with the tapped intent first shows the friends page; the chat with the sender
        // opens only after the page reports through transNeedInfo, and those are the last two
        // loads.
        launch(tap);
        waitFor("friends page", () -> urls.contains("page/friends/0"));
        activity.getAppsChatObject().transNeedInfo("友達", false);
        waitFor("chat page", () -> urls.contains("page/chat/?oppUserId=1234"));
        assertEquals("[page/friends/0, page/chat/?oppUserId=1234]", urls.subList(urls.size() - 2, urls.size()).toString());
    }

    @Test
    public void tokensReachTheServerAtLoginAndOnceLoggedInAtOnce() {
        MessagingListenerService service = Robolectric.setupService(MessagingListenerService.class);
        // A token that arrives before login is kept and sent at login; a later one is sent at
        // once, and neither loads another page.
        service.onNewToken("token-before-login");
        launchAndLogin();
        waitFor("token at login", () -> "token-before-login".equals(me().pushToken));
        service.onNewToken("token-after-login");
        waitFor("new token", () -> "token-after-login".equals(me().pushToken));
        assertEquals("[page/entrance]", urls.toString());
    }
}
