/*
 * Covers spending and buying points: the unlock confirmation popup opened through AppsChatObject,
 * and purchases that IapManager handles against a stub billing service. Points and unlock flags
 * are read back from the stub ChatServer, and reloads counts WebView reloads to confirm the page
 * is refreshed after an unlock or a delivered purchase. The purchase tests also check that nothing
 * reaches api/purchase when a buy is cancelled or its signature is refused.
 */
package net.selsatec.app01.client.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import net.selsatec.app01.client.AppTestBase;
import net.selsatec.app01.client.R;
import net.selsatec.app01.client.core.AppsChatObject;
import net.selsatec.app01.client.core.RequestCode;

import org.junit.Test;

import stub.ChatServer;

/** Unlocking a message with points, and buying points. */
public class PointsTest extends AppTestBase {

    /**
     * Counts reloads of the main WebView since launch, so a test expecting one refresh compares
     * with 1.
     */
    private int reloads() {
        return shadowOf((WebView) activity.findViewById(R.id.webView)).getReloadInvocations();
    }

    @Test
    public void confirmPopupUnlocksWithTheRightButtonAndOnlyClosesWithTheLeft() throws Exception {
        launchAndLogin();
        ChatServer.Msg photo = server.addMsg(server.users.get(registerPartner()), me(), "image");
        // The message's own price matches the image price the page registers with setUnlockPoint.
        photo.unlockPoint = ChatServer.UNLOCK_IMAGE_POINTS;
        AppsChatObject page = activity.getAppsChatObject();
        page.setUnlockPoint("image", ChatServer.UNLOCK_IMAGE_POINTS);
        page.openUnlockWindow(photo.id, "image", me().points);
        idle();
        // With a 10-point unlock and 100 points held, the popup names both amounts; the left
        // button reads cancel and only closes the popup.
        assertEquals("画像を見るには10ptが必要です。\n現在の保有ポイント：100pt",
                ((TextView) activity.findViewById(R.id.popup_confirm_text)).getText().toString());
        assertEquals("キャンセル", ((TextView) activity.findViewById(R.id.popup_confirm_btn_left_text)).getText().toString());
        activity.findViewById(R.id.popup_confirm_btn_left).performClick();
        idle();
        assertNull(activity.findViewById(R.id.popup_confirm));
        assertFalse(photo.unlocked);

        page.openUnlockWindow(photo.id, "image", me().points);
        idle();
        // The right button unlocks on the server, leaving START_POINTS minus UNLOCK_IMAGE_POINTS;
        // it then shows a message, closes the popup and reloads the page once.
        activity.findViewById(R.id.popup_confirm_btn_right).performClick();
        waitFor("unlocked", () -> dialogMessages().contains("画像のロックを解除しました") && reloads() == 1);
        assertTrue(photo.unlocked);
        assertEquals(ChatServer.START_POINTS - ChatServer.UNLOCK_IMAGE_POINTS, me().points);
        assertNull(activity.findViewById(R.id.popup_confirm));

        // Asking to unlock a video with 0 points opens no popup.
        page.openUnlockWindow(photo.id, "video", 0);
        idle();
        assertNull(activity.findViewById(R.id.popup_confirm));
    }

    @Test
    public void buyPointStartsTheStoreBuyAndACancelledBuyDeliversNothing() {
        launchAndLogin();
        int purchases = server.count("api/purchase");
        activity.getAppsChatObject().buyPoint(500);
        // buyPoint starts the store's purchase as an intent sender tagged with RequestCode.IAP,
        // and its result comes back through onActivityResult.
        assertEquals(RequestCode.IAP, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        shadowOf(activity).callOnActivityResult(RequestCode.IAP, Activity.RESULT_CANCELED, billing.buyResult());
        idle();
        // A cancelled result ends the checking state and sends nothing; a result with another
        // request code is reported as not handled.
        assertFalse(IapManager.isChecking());
        assertEquals(purchases, server.count("api/purchase"));
        assertFalse(IapManager.getInstance().handleActivityResult(RequestCode.PICKUP_IMAGE, Activity.RESULT_OK, null));
    }

    @Test
    public void theLicenseKeyRefusesPaidPurchasesBeforeTheServer() throws Exception {
        // A purchase owned before launch is checked at startup; its signature fails the license
        // key check, so the refusal appears and nothing is sent.
        String[] owned = billing.addPurchase("point_500");
        int purchases = server.count("api/purchase");
        launchAndLogin();
        waitFor("refusal", () -> dialogMessages().contains("購入情報を確認できませんでした"));
        Intent paid = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", owned[0]).putExtra("INAPP_DATA_SIGNATURE", owned[1]);
        shadowOf(activity).callOnActivityResult(RequestCode.IAP, Activity.RESULT_OK, paid);
        idle();
        // The startup check and the paid result are each refused once, giving two messages, and
        // the purchase stays owned because nothing was consumed.
        assertEquals(2, dialogMessages().stream().filter("購入情報を確認できませんでした"::equals).count());
        assertEquals(purchases, server.count("api/purchase"));
        assertTrue(billing.owns(owned[0]));
    }

    @Test
    public void deliveryCreditsThePointsAndConsumesBeforeCheckingEnds() throws Exception {
        launchAndLogin();
        String[] owned = billing.addPurchase("point_500");
        // deliverPurchase sets the checking state at once; it clears only after the server has
        // credited 500 points and the purchase is consumed, and then the page reloads.
        IapManager.getInstance().deliverPurchase(owned[0], owned[1]);
        assertTrue(IapManager.isChecking());
        waitFor("delivered", () -> !IapManager.isChecking());
        assertEquals(ChatServer.START_POINTS + 500, me().points);
        assertFalse(billing.owns(owned[0]));
        waitFor("reload", () -> reloads() == 1);
    }
}
