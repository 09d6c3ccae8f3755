/*
 * Application subclass that, on creation, points PermissionActivity at UCAdapter as its target
 * class, and logs when the inherited SDK initialization hook runs.
 */
package com.melrerix.ucadapter;

import android.util.Log;

import com.melrerix.snake.BaseApplication;
import com.melrerix.snake.view.PermissionActivity;

public class MyApplication extends BaseApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        PermissionActivity.targetClass = UCAdapter.class;
    }

    @Override
    public void initApplicationSdk() {
        super.initApplicationSdk();

        Log.d("MyApplication", "initApplicationSdk");

    }
}
