/*
 * Holds constant strings that other classes read at runtime: AppsChatApplication passes
 * ADJUST_APP_TOKEN to the Adjust SDK at startup, and AppsChatObject sends ADJUST_EVENT_REGISTER as
 * a tracked event.
 */
package net.selsatec.app01.client.core;

public class AppDefines {
    public static final String IAP_LICENSE_KEY = "YOUR_IAP_LICENSE_KEY";

    /**
     * 新規会員登録完了時
     */
    public static final String ADJUST_EVENT_REGISTER = "YOUR_ADJUST_EVENT_REGISTER";

    public static final String ADJUST_EVENT_REVENUE = "YOUR_ADJUST_EVENT_REVENUE";

    /**
     * 売上のカウント数
     */
    public static final String ADJUST_EVENT_PAYMENT_COUNT = "YOUR_ADJUST_EVENT_PAYMENT_COUNT";

    public static final String ADJUST_APP_TOKEN = "YOUR_ADJUST_APP_TOKEN";
}
