/*
 * Receives Firebase Cloud Messaging events: it hands the latest push token to the server and turns
 * each incoming notification message into a system notification that opens MainActivity. The token
 * and the login flag are static, so every instance shares them. onLogin sets the flag and sends
 * any token already known, while onNewToken sends at once only once the flag is set. Whichever of
 * the two comes second therefore triggers the upload.
 */
package net.selsatec.app01.client.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import net.selsatec.app01.client.R;
import net.selsatec.app01.client.activity.MainActivity;
import net.selsatec.app01.client.connection.ApiConnection;

/**
 * プッシュ通知の受信
 */
public class MessagingListenerService extends FirebaseMessagingService {
    private static final String TAG = MessagingListenerService.class.getSimpleName();

    /** The latest token; it reaches the server at each login and, once logged in, at once. */
    private static String token;
    private static boolean loggedIn = false;

    public static void onLogin() {
        loggedIn = true;
        sendToken();
    }

    private static void sendToken() {
        if (token == null) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("token", token);
        // With a null callback, the server's answer to the token upload is not read.
        ApiConnection.executeJson("api/push-token", params, null);
    }

    @Override
    public void onNewToken(@NonNull String newToken) {
        Log.d(TAG, "onNewToken");
        token = newToken;
        if (loggedIn) {
            sendToken();
        }
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // Data-only messages carry no notification part and produce nothing here.
        if (notification == null) {
            return;
        }
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String sendUserId = remoteMessage.getData().get("sendUserId");
        if (sendUserId != null) {
            // The sender id travels as a long extra; a value that is not a decimal number makes
            // Long.parseLong throw.
            intent.putExtra("sendUserId", Long.parseLong(sendUserId));
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and swaps in the newest
        // extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                this, getString(R.string.notification_channel_id))
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(notification.getTitle())
                .setContentText(notification.getBody())
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // A fixed id of 0 means each new notification replaces the one still shown instead of
        // stacking.
        getSystemService(NotificationManager.class).notify(0, builder.build());
    }
}
