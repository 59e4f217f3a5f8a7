/*
 * Checks a set of runtime permissions and reports one boolean to a callback, asking the user only
 * if at least one is not granted. A single instance, made on first use, holds the pending
 * callback. When a request is made, the activity must forward its permission result to
 * onRequestPermissionsResult on that instance so the callback runs. evalCallback clears the
 * callback after calling it, so each callback runs at most once.
 */
package net.selsatec.app01.client.core;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.webkit.ValueCallback;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * 権限をチェックする。
 */
public class PermissionChecker {

    /** デフォルト権限一覧 */
    public static final String[] DEFAULT_PERMISSIONS = new String[] {
    };

    /** カメラ権限一覧 */
    public static final String[] CAMERA_PERMISSIONS = new String[] {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Lets onRequestPermissionsResult tell this checker's requests apart from others.
     */
    public static final int PERMISSION_REQUEST_CODE = 62734;


    /** インスタンス */
    private static PermissionChecker instance;

    /**
     * Only one pending callback is kept; a new check replaces one still waiting.
     */
    private ValueCallback<Boolean> mCallback = null;

    public static PermissionChecker getInstance() {
        if (instance == null) {
            instance = new PermissionChecker();
        }
        return instance;
    }

    private void evalCallback(boolean checkOK) {
        if (mCallback != null) {
            mCallback.onReceiveValue(checkOK);
            mCallback = null;
        }
    }


    /**
     * 権限をチェックし、未許可の場合は要求する
     *
     * @param callback
     */
    public static void checkPermission(Activity activity, String permission, ValueCallback<Boolean> callback) {
        // Wraps the single permission in an array for the array overload.
        checkPermission(activity, new String[]{permission}, callback);
    }


    /**
     * 権限をチェックし、未許可の場合は要求する
     *
     * @param callback
     */
    public static void checkPermission(Activity activity, String[] permissions, ValueCallback<Boolean> callback) {
        getInstance()._checkPermission(activity, permissions, callback);
    }

    private void _checkPermission(Activity activity, String[] permissions, ValueCallback<Boolean> callback) {
        // Stored before any request so the later result can reach it.
        mCallback = callback;

        boolean requestExec = false;
        // An empty list such as DEFAULT_PERMISSIONS skips the loop and reports true at once.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) !=
                    PackageManager.PERMISSION_GRANTED) {
                requestExec = true;
                break;
            }
        }
        if (requestExec) {
            // The whole list is requested, including permissions already granted.
            ActivityCompat.requestPermissions(activity, permissions, PERMISSION_REQUEST_CODE);
            return;
        }

        // 権限チェックOK
        evalCallback(true);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results for other codes are ignored, and the pending callback stays set.
        if (requestCode != PERMISSION_REQUEST_CODE) {
            return;
        }
        // A single denial reports false, and so does an empty grantResults array, which a
        // cancelled request gives.
        if (grantResults.length == 0) {
            evalCallback(false);
            return;
        }
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                // 一つでも OUTならその場で処理をぬける
                evalCallback(false);
                return;
            }
        }
        // 権限チェックOK
        evalCallback(true);
    }
}
