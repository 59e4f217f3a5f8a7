/*
 * Sets or clears the launcher icon's badge count through ShortcutBadger. Each change runs as a
 * task posted to the Handler made at construction, so it happens on the looper of the thread that
 * built the controller. A launcher without badge support raises ShortcutBadgeException, which is
 * only logged at debug level.
 */
package net.selsatec.app01.client.core;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import me.leolin.shortcutbadger.ShortcutBadgeException;
import me.leolin.shortcutbadger.ShortcutBadger;

import net.selsatec.app01.client.notification.MessagingListenerService;

public class BadgeController {

    private static final String TAG = MessagingListenerService.class.getSimpleName();
    private Handler mHandler;

    public BadgeController() {
        mHandler = new Handler();
    }

    public void displayBadge(final Context context, final int count) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    ShortcutBadger.applyCountOrThrow(context, count);
                } catch (ShortcutBadgeException e) {
                    Log.d(TAG, e.getMessage(), e);
                }
            }
        });
    }

    public void deleteBadge(final Context context) {
        // A count of zero is what removes the badge.
        displayBadge(context, 0);
    }
}
