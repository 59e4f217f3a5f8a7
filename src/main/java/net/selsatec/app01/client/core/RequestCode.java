package net.selsatec.app01.client.core;

/**
 * 要求コードの定義管理。
 * 要求コードは管理上集約する。
 */
public class RequestCode {

    /** ギャラリー */
    public static final int PICKUP_IMAGE = 10002;

    /** IAP */
    public static final int IAP = 10001;

}
