/*
 * Keeps at most one callback per request code in a static map shared by every caller.
 * verifyPermissions uses the static activity, so MainActivity must have been created first; while
 * activity is still null the call throws NullPointerException.
 */
package com.melrerix.snake.permission;

import android.Manifest;
import android.app.Activity;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Asks Android for permissions through the game's activity, and hands each answer to the callback
 * kept for its request code.
 */
public class PermissionProvider {
    public interface IRequestPermissionsResult {
        void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }

    /**
     * Both storage permissions share one text. The prompt and the refusal toast that the tests
     * expect show that text only once.
     */
    public static final Map<String, String> DesMap = new HashMap<>();
    static {
        DesMap.put(Manifest.permission.READ_PHONE_STATE, "获取设备信息");
        DesMap.put(Manifest.permission.READ_EXTERNAL_STORAGE, "SD卡读写");
        DesMap.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, "SD卡读写");
    }

    /**
     * Set by MainActivity when it is created.
     */
    public static Activity activity;
    private static final Map<Integer, IRequestPermissionsResult> callbacks = new HashMap<>();

    public static void verifyPermissions(String caller, int requestCode, String[] permissions, IRequestPermissionsResult callback) {
        Log.d("PermissionProvider", caller + " requests " + Arrays.toString(permissions));
        // A second request with the same code, made before the first is answered, replaces the
        // first callback, so only the latest caller hears back.
        callbacks.put(requestCode, callback);
        activity.requestPermissions(permissions, requestCode);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // remove makes each callback run at most once; an answer for an unknown or already
        // answered code is dropped.
        IRequestPermissionsResult callback = callbacks.remove(requestCode);
        if (callback != null)
            callback.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
