/*
 * Lists each tappable button with its focus group, its view id and the drawables shown when it is
 * released and when it is pressed; ButtonManager reads these fields to attach listeners and swap
 * backgrounds.
 */
package net.selsatec.app01.client.activity;

import net.selsatec.app01.client.R;

public enum ButtonDefines {
    
    HEADER_HELP     (ButtonManager.BUTTON_GROUP_HEADER  , R.id.main_btn_help, 0, 0),
    HEADER_CONF     (ButtonManager.BUTTON_GROUP_HEADER  , R.id.main_btn_config, 0, 0),
    HEADER_PROF_LINK(ButtonManager.BUTTON_GROUP_HEADER  , R.id.prof_link_btn , 0, 0),
    
    CHAT_IMG        (ButtonManager.BUTTON_GROUP_NONE    , R.id.send_img_btn  , R.drawable.btn_chat_01, R.drawable.btn_chat_01),
    CHAT_NICE       (ButtonManager.BUTTON_GROUP_NONE    , R.id.send_nice_btn  , R.drawable.btn_chat_02, R.drawable.btn_chat_02),
    CHAT_MSG        (ButtonManager.BUTTON_GROUP_NONE    , R.id.send_msg_btn  , R.drawable.btn_chat_03, R.drawable.btn_chat_03),
    CHAT_STAMP      (ButtonManager.BUTTON_GROUP_NONE    , R.id.btn_stamp, R.drawable.btn_stamp, R.drawable.btn_stamp),
    
    /**
     * The footer entries use the header group, so header and footer buttons all share one focus
     * slot, and focusing any one of them releases whichever was focused before.
     */
    FOOTER_RELOAD   (ButtonManager.BUTTON_GROUP_HEADER  , R.id.btn_reload, 0, 0),
    
    FOOTER_SEARCH   (ButtonManager.BUTTON_GROUP_HEADER  , R.id.btn_search, 0, 0),
    FOOTER_FRIENDS  (ButtonManager.BUTTON_GROUP_HEADER  , R.id.btn_friends, 0, 0),
    FOOTER_HOME     (ButtonManager.BUTTON_GROUP_HEADER  , R.id.btn_home, 0, 0),
    
    ;
    public final int groupId;
    public final int id;
    /**
     * Zero means no drawable, and ButtonManager then leaves the background unchanged.
     */
    public final int imgUp;
    public final int imgDown;

    ButtonDefines(int group, int id, int imgUp, int imgDown) {
        groupId = group;
        this.id = id;
        this.imgUp = imgUp;
        this.imgDown = imgDown;
    }
    
}
