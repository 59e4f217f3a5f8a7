/*
 * Object handed to the WebView so page JavaScript can call the @JavascriptInterface methods. Most
 * calls are forwarded to the owning MainActivity or its ChatController, which may be null, in
 * which case the call does nothing. Others post to server endpoints through ApiConnection and
 * report the outcome by showing a message, reloading the page or evaluating a JavaScript callback.
 * Uploads run in three steps: a picker or recorder returns a FileData, that file is posted as a
 * form, and then the response is handled. Two kinds of state last between calls: message versions
 * already shown, and per-type unlock costs. setUnlockPoint must run before openUnlockWindow,
 * otherwise the popup shows a cost of 0.
 */
package net.selsatec.app01.client.core;

import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import net.selsatec.app01.client.R;
import net.selsatec.app01.client.activity.MainActivity;
import net.selsatec.app01.client.connection.ApiConnection;
import net.selsatec.app01.client.connection.FileData;
import net.selsatec.app01.client.payment.ShopFunc;
import net.selsatec.app01.client.utils.ReturnValueFunction;

import org.json.JSONObject;

public class AppsChatObject {

    public static final String IMG_TYPE_CHAT = "CHAT_MESSAGE";
    public static final String IMG_TYPE_ICON = "MY_ICON";

    private static final String TAG = "AppsChatObject";

    private static final String MSG_TYPE_VOICE = "voice";
    private static final String MSG_TYPE_IMAGE = "image";

    /**
     * Every bridge call is forwarded to this activity; it is fixed at construction.
     */
    private MainActivity activity;
    /**
     * Receives the unread count after each successful noread-count request.
     */
    private BadgeController badge = new BadgeController();
    /**
     * Versions already shown by the three-argument displayMessage; entries are only ever added, so
     * the set grows for the lifetime of this object.
     */
    private HashSet<String> messageVersionSet = new HashSet<>();

    /**
     * Costs for the image and voice types; both stay 0 until the page calls setUnlockPoint for
     * that type.
     */
    private int unlockPointImage = 0;
    private int unlockPointVoice = 0;

    public AppsChatObject(MainActivity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public void displayMessage(String strMessage) {
        activity.displayMessage(strMessage);
    }

    @JavascriptInterface
    public void displayMessage(String strMessage, String url) {
        activity.displayMessage(strMessage, url, false);
    }

    /**
     * Shows a message at most once per version: a first call with version "v1" shows and records
     * it, and a second call with "v1" is skipped. A null version is also recorded, because HashSet
     * accepts null.
     */
    @JavascriptInterface
    public void displayMessage(String strMessage, String url, String version) {
        if (!messageVersionSet.contains(version)) {
            messageVersionSet.add(version);
            activity.displayMessage(strMessage, url, false);
        }
    }

    @JavascriptInterface
    public void buyPoint(int point) {
        ShopFunc.doStartPayment(point, this.activity);
    }

    /**
     * Switches the footer to chat mode for this user, then refreshes the unread count.
     */
    @JavascriptInterface
    public void changeChatMode(long oppUserId) {
        activity.changeFooterMode(FooterMode.CHAT, oppUserId);
        checkNoReadCount();
    }

    @JavascriptInterface
    public void setChatBlock(String msg, String link) {
        ChatController chatController = activity.getChatController();
        if (chatController != null) {
            chatController.setChatBlock(msg, link);
        }
    }

    /**
     * Not annotated, so JavaScript reaches it only through callCheckNoReadCount. The value goes
     * through toString before parsing, so both 3 and "3" parse to 3. A missing or non-numeric
     * noReadCount throws, and the exception is passed to catchException, which shows the
     * fatal-error message and reports it.
     */
    public void checkNoReadCount() {
        ApiConnection.executeJson("api/chat/noread-count", new HashMap<String, Object>(), new ValueCallback<JSONObject>() {
            @Override
            public void onReceiveValue(JSONObject value) {
                try {
                    int noReadCount = Integer.parseInt(value.get("noReadCount").toString());
                    activity.setNoReadCount(noReadCount);
                    activity.changeChatBadge();
                    badge.displayBadge(activity, noReadCount);
                } catch (Exception e) {
                    ApplicationFunc.catchException(e);
                }
            }
        });
    }

    @JavascriptInterface
    public void callCheckNoReadCount() {
        checkNoReadCount();
    }

    /**
     * Menu mode takes no chat partner, so 0L is passed as the user id.
     */
    @JavascriptInterface
    public void changeNormalMode() {
        activity.changeFooterMode(FooterMode.MENU, 0L);
    }

    @JavascriptInterface
    public void onInsertMsg(long oppUserId) {
        ChatController chatController = activity.getChatController();
        if (chatController != null) {
            chatController.onInsertMsg(oppUserId);
        }
    }

    @JavascriptInterface
    public void getOldMsg() {
        ChatController chatController = activity.getChatController();
        if (chatController != null) {
            chatController.getOldMsgList();
        }
    }

    /**
     * The loaded flag is set last, after the title and back-button state have been applied.
     */
    @JavascriptInterface
    public void transNeedInfo(String pageTitle, boolean isBetweenList) {
        activity.setPageTitle(pageTitle);
        activity.setVisibilityForBackButton(isBetweenList);
        // ページ読み込み処理が完了したことを伝える
        activity.setLoadedPageFlag(true);
    }

    /**
     * The connecting indicator is shown before the request and hidden first in the response
     * handler. The page callback is invoked whatever the response contains.
     */
    @JavascriptInterface
    public void changeRelation(final String oppUserId, final int relationType, final String callBack) {
        activity.showConnecting();

        Map<String, Object> params = new HashMap<>();
        params.put("targetUserId", oppUserId);
        params.put("relationType", relationType);
        ApiConnection.executeJson("api/relation-change", params, new ValueCallback<JSONObject>() {
            @Override
            public void onReceiveValue(JSONObject jsonObj) {
                activity.hideConnecting();
                try {
                    // Builds a call to the named page function. For example, callBack "onRel",
                    // oppUserId "12" and relationType 1 give onRel("12",1); JSONObject.quote adds
                    // the quotes and escapes the id.
                    String script = String.format("%s(%s,%d);", callBack, JSONObject.quote(oppUserId), relationType);
                    activity.evaluateJavascript(script);
                } catch (Exception e) {
                    ApplicationFunc.catchException(e);
                }
            }
        });
    }

    @JavascriptInterface
    public void imgUpload(String imgType, long userId) {
        // Only the exact MY_ICON string selects the icon type; any other string is treated as a
        // chat image.
        ImgUploadType imgUploadType = imgType.equals(IMG_TYPE_ICON) ? ImgUploadType.MY_ICON : ImgUploadType.CHAT_MESSAGE;
        imgUpload(imgUploadType, userId, new ValueCallback<JSONObject>() {
            @Override
            public void onReceiveValue(JSONObject value) {
                try {
                    // An icon change reloads the page so the new picture is shown, while a chat
                    // image only gets a message; any result other than "OK" shows nothing.
                    if (value.getString("result").equals("OK")) {
                        if (imgType.equals(IMG_TYPE_ICON)) {
                            activity.displayMessage("写真を変更しました");
                            activity.reloadPage();
                        } else {
                            activity.displayMessage("画像を投稿しました");
                        }
                    }
                } catch (Exception e) {
                    // Failures in this step are only logged; the user sees no error.
                    Log.d(TAG, e.getMessage(), e);
                }
            }
        });
    }

    /**
     * The dev trace is sent before the null check, so a null FileData is also traced. A null
     * FileData ends the flow before the indicator is shown, so no hideConnecting is needed on that
     * path.
     */
    private void imgUpload(final ImgUploadType imgUploadType, final long userId, final ValueCallback<JSONObject> callback) {
        ImagePickupManager.getInstance().request(new ValueCallback<FileData>() {
            @Override
            public void onReceiveValue(FileData fileData) {
                ApplicationFunc.doSendDevTrace(fileData);
                if (fileData == null) {
                    return;
                }

                activity.showConnecting();

                Map<String, Object> params = new HashMap<>();
                params.put("file", fileData);
                params.put("imgType", imgUploadType);
                // The user id is sent as a string form field.
                params.put("oppUserId", String.valueOf(userId));
                ApiConnection.executeForm("api/img-upload", params, new ValueCallback<JSONObject>() {
                    @Override
                    public void onReceiveValue(JSONObject value) {
                        // The indicator is hidden before the callback runs, so it is cleared even
                        // if the callback throws.
                        activity.hideConnecting();
                        try {
                            if (callback != null) {
                                callback.onReceiveValue(value);
                            }
                        } catch (Exception e) {
                            ApplicationFunc.catchException(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Same request flow as the image upload, but with no type field, a different endpoint and a
     * fixed success message.
     */
    @JavascriptInterface
    public void voiceUpload(final long userId) {
        VoiceRecorder.getInstance().request(new ValueCallback<FileData>() {
            @Override
            public void onReceiveValue(FileData fileData) {
                if (fileData == null) {
                    return;
                }

                activity.showConnecting();

                Map<String, Object> params = new HashMap<>();
                params.put("file", fileData);
                params.put("oppUserId", String.valueOf(userId));
                ApiConnection.executeForm("api/voice-upload", params, new ValueCallback<JSONObject>() {
                    @Override
                    public void onReceiveValue(JSONObject value) {
                        activity.hideConnecting();
                        try {
                            if (value.getString("result").equals("OK")) {
                                activity.displayMessage("音声を投稿しました");
                            }
                        } catch (Exception e) {
                            ApplicationFunc.catchException(e);
                        }
                    }
                });
            }
        });
    }

    /**
     * An unrecognised type is ignored. A stored cost stays in place until it is set again for the
     * same type.
     */
    @JavascriptInterface
    public void setUnlockPoint(String type, int point) {
        if (MSG_TYPE_IMAGE.equals(type)) {
            this.unlockPointImage = point;
        }
        if (MSG_TYPE_VOICE.equals(type)) {
            this.unlockPointVoice = point;
        }
    }

    /**
     * Texts and cost for the unlock confirmation popup, built for one message type at a time.
     */
    private static class UnlockInfo {
        String action;
        String target;
        String cancel;
        int unlockPoint;
    }

    /**
     * Returns null for any type other than "image" or "voice", which makes openUnlockWindow return
     * without showing a popup.
     */
    private UnlockInfo getUnlockInfo(String type) {
        if (MSG_TYPE_IMAGE.equals(type)) {
            UnlockInfo info = new UnlockInfo();
            info.action = "画像を見る";
            info.target = "画像";
            info.cancel = "キャンセル";
            info.unlockPoint = this.unlockPointImage;
            return info;
        }
        if (MSG_TYPE_VOICE.equals(type)) {
            UnlockInfo info = new UnlockInfo();
            info.action = "音声を再生する";
            info.target = "音声";
            info.cancel = "キャンセル";
            info.unlockPoint = this.unlockPointVoice;
            return info;
        }
        return null;
    }

    @JavascriptInterface
    public void openUnlockWindow(final long msgId, String type, int currentPoint) {
        final UnlockInfo info = getUnlockInfo(type);
        if (info == null) {
            return;
        }
        MainActivity.PopupConfirmSetting setting = new MainActivity.PopupConfirmSetting();
        // For example, type "image" with unlockPointImage 50 and currentPoint 120 fills
        // msg_unlock_confirm with ("画像を見る", 50, 120).
        setting.text = activity.getString(R.string.msg_unlock_confirm, info.action, info.unlockPoint, currentPoint);
        setting.leftBtnText = info.cancel;
        setting.rightBtnText = info.action;
        // The right button sends the unlock request; the reply is handled later in the
        // asynchronous callback, so the returned true does not depend on the outcome.
        setting.rightBtnCallback = new ReturnValueFunction<Boolean>() {
            @Override
            public Boolean apply() {
                Map<String, Object> params = new HashMap<>();
                // The message id becomes part of the path, for example api/msg/unlock/42; no body
                // parameters are sent.
                ApiConnection.executeJson("api/msg/unlock/" + msgId, params, new ValueCallback<JSONObject>() {
                    @Override
                    public void onReceiveValue(JSONObject value) {
                        try {
                            if (value.getString("result").equals("OK")) {
                                // On success the page is reloaded so the unlocked content is
                                // shown.
                                displayMessage(activity.getString(R.string.msg_unlocked, info.target));
                                activity.reloadPage();
                            }
                        } catch (Exception e) {
                            Log.d(TAG, e.getMessage(), e);
                            ApplicationFunc.displayMessage("Error:" + e.getMessage());
                        }
                    }
                });
                return true;
            }
        };
        activity.showPopupConfirm(setting);
    }

    @JavascriptInterface
    public void doSendStamp(int stampId) {
        ChatController chatController = activity.getChatController();
        if (chatController != null) {
            chatController.sendStamp(stampId);
        }
    }

    /**
     * Only the "register" action sends a request; any other action is only logged.
     */
    @JavascriptInterface
    public void callClientCheck(String action) {
        Log.i(TAG, "callClientCheck:" + action);
        if ("register".equals(action)) {
            ApiConnection.executeJson("api/client-check/register", null, new ValueCallback<JSONObject>() {
                @Override
                public void onReceiveValue(JSONObject value) {
                    try {
                        if (value.getString("result").equals("OK")) {
                            // 登録完了イベントをAdjustへ送信する
                            AdjustEvent adjustEvent = new AdjustEvent(AppDefines.ADJUST_EVENT_REGISTER);
                            // The registration event reaches Adjust only after the server answers
                            // "OK".
                            Adjust.trackEvent(adjustEvent);
                        }
                    } catch (Exception e) {
                        Log.d(TAG, e.getMessage(), e);
                        ApplicationFunc.displayMessage("Error:" + e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Annotated so JavaScript can call it as well; it always returns the fixed name.
     */
    @JavascriptInterface
    @Override
    public String toString() {
        return "AppsChatObject";
    }

    /**
     * CHAT is used together with a partner user id, while MENU is used with 0L.
     */
    public enum FooterMode {
        CHAT, MENU;
    }

    /**
     * Sent as the imgType form field of an image upload.
     */
    public enum ImgUploadType {
        MY_ICON, CHAT_MESSAGE;
    }
}
