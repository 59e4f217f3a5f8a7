/*
 * Wires ButtonDefines entries to the activity's views and keeps a pressed look on the focused
 * button of each group. Touch listeners swap a button between its up and down drawable while it is
 * pressed, except when it is already focused in its group; menu-group buttons always swap. focus
 * stores one button per group in focusButtons, releases the old one and remembers it in lastFocus
 * so backToLastFocus can return to it.
 */
package net.selsatec.app01.client.activity;

import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;

public class ButtonManager {
    
    public final static int BUTTON_GROUP_NONE   = 0;
    public final static int BUTTON_GROUP_HEADER = 1;
    public final static int BUTTON_GROUP_MENU = 2;
    
    private final MainActivity activity;

    private final HashMap<Integer, ButtonDefines> focusButtons;
    
    private ButtonDefines lastFocus;
    
    public ButtonManager(MainActivity activity) {
        this.activity = activity;
        focusButtons = new HashMap<>();
    }
    
    public void initButtonAction(final ButtonDefines btnDefine, final View.OnClickListener onclick) {
        // The view must already be in the activity's layout, because a null result makes the next
        // call throw.
        final View vBtn = activity.findViewById(btnDefine.id);
        vBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                if (!isFocused(btnDefine) || isMenuButton(btnDefine)) {
                    int action = e.getAction();
                    switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        changeImage(btnDefine, true);
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        changeImage(btnDefine, false);
                        break;
                    }
                }
                // Returning false leaves the event unconsumed, so the click listener below still
                // fires.
                return false;
            }
        });
        vBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onclick != null) {
                    onclick.onClick(v);
                }
            }
        });
        
    }

    
    public void initButtonAction(final ButtonDefines btnDefine, final String path) {
        initButtonAction(btnDefine, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page loads first, then focus records the button, but only when its group is
                // not NONE.
                activity.loadPage(path);
                focus(btnDefine);
            }
        });
    }
    
    public boolean isFocused(ButtonDefines btnDef) {
        // Each group holds at most one entry, so this is true only for the button last passed to
        // focus in that group.
        return focusButtons.get(btnDef.groupId) == btnDef;
    }
    
    public boolean isMenuButton(ButtonDefines btnDef) {
        if (btnDef.groupId == BUTTON_GROUP_MENU) {
            return true;
        }
        return false;
    }
    
    public void backToLastFocus() {
        // Does nothing before any focus change, since lastFocus stays null until a focused button
        // is replaced.
        focus(lastFocus);
    }
    
    public void focus(ButtonDefines btnDef) {
        // Buttons in BUTTON_GROUP_NONE are never recorded, so isFocused stays false for them.
        if (btnDef == null || btnDef.groupId == BUTTON_GROUP_NONE) {
            return;
        }
        int groupId = btnDef.groupId;
        ButtonDefines oldFocus = focusButtons.get(groupId);
        if (oldFocus == btnDef) {
            return;
        }
        if (oldFocus != null) {
            changeImage(oldFocus, false);
            lastFocus = oldFocus;
        }
        if (btnDef != null) {
            changeImage(btnDef, true);
        }
        focusButtons.put(btnDef.groupId, btnDef);
    }

    private void changeImage(ButtonDefines btnDef, boolean down) {
        int imgId = down ? btnDef.imgDown : btnDef.imgUp;
        if (imgId != 0) {
            activity.findViewById(btnDef.id).setBackgroundResource(imgId);
        }
    }
}
