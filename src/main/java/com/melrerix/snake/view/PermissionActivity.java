/*
 * Relies on targetClass being set before launch, as BaseApplication.onCreate does.
 */
package com.melrerix.snake.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher. Opens targetClass with the data that launched the app, then finishes.
 */
public class PermissionActivity extends Activity {
    public static Class<? extends Activity> targetClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, targetClass);
        intent.setData(getIntent().getData());
        startActivity(intent);
        finish();
    }
}
