/*
 * Holds the game's permission list and the calls the host makes. On create it registers itself as
 * PermissionProvider's activity, and PermissionProvider issues every request through it. It hands
 * each permission answer that Android delivers back to PermissionProvider, which runs the callback
 * stored for that request code.
 */
package com.melrerix.snake;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.melrerix.snake.permission.PermissionProvider;

public class MainActivity extends Activity {
    public static final String[] Permissions = new String[]{
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PermissionProvider.activity = this;
    }

    /**
     * Returns false at the first permission not granted, without checking the rest; an empty array
     * gives true.
     */
    public boolean hasAllPermissionsGranted(String[] permissions) {
        for (String p : permissions) {
            if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    /**
     * The plain game has no account service: nothing to sign in to.
     */
    public void Login() {
    }

    public void Exit() {
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionProvider.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}
