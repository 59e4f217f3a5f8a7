package net.selsatec.app01.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.webkit.WebView;

import net.selsatec.app01.client.activity.MainActivity;
import net.selsatec.app01.client.utils.Installation;

import org.junit.Test;

/** Jobs 1 to 3: start, register on first start, log in. */
public class AppStartTest extends AppTestBase {

    @Test
    public void startRegistersLogsInAndLoadsEntrance() throws Exception {
        MainActivity activity = launch(null);
        assertSame(activity, MainActivity.getInstance());
        assertNotNull(app.getSystemService(NotificationManager.class)
                .getNotificationChannel(app.getString(R.string.notification_channel_id)));
        WebView webView = activity.findViewById(R.id.webView);
        assertSame(activity.getAppsChatObject(), shadowOf(webView).getJavascriptInterface("ClientObject"));
        waitFor("page/entrance", () -> urls.contains("page/entrance"));
        assertEquals(1, server.count("api/register"));
        assertEquals(1, server.count("api/login"));
        assertNotNull(me());
        assertEquals(Installation.get(), new String(java.nio.file.Files.readAllBytes(
                new java.io.File(app.getFilesDir(), "inst-AC002").toPath())));
    }
}
