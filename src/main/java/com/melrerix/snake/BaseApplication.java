/*
 * Before any activity starts, points the launcher at MainActivity, then calls initApplicationSdk,
 * a public hook that a subclass may override to start its own SDK.
 */
package com.melrerix.snake;

import android.app.Application;

import com.melrerix.snake.view.PermissionActivity;

public class BaseApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        PermissionActivity.targetClass = MainActivity.class;
        initApplicationSdk();
    }

    /**
     * Where a channel build starts its SDK. The plain game has none.
     */
    public void initApplicationSdk() {
    }
}
