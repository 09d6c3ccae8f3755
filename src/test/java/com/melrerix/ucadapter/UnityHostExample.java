/*
 * Follows one launch from the launcher through the permission dialog, the hand-delivered answer
 * and the four Unity calls, printing after each step instead of asserting. idle() is what makes
 * each step's output appear, since SDK events wait on the main looper.
 */
package com.melrerix.ucadapter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.melrerix.snake.MainActivity;
import com.melrerix.snake.view.PermissionActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: Android launches the app and the person grants its permissions, then Unity calls the
 * adapter. Prints what Unity is sent and each toast. Run with mvn -q test -Dtest=UnityHostExample.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
    /**
     * How many Unity log entries are already printed; idle prints only the ones after it, so each
     * message appears once.
     */
    private int printed;

    @Test
    public void play() throws Exception {
        Activity launcher = Robolectric.buildActivity(PermissionActivity.class,
                new Intent(Intent.ACTION_MAIN, Uri.parse("snake://pullup?room=7"))).setup().get();
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        System.out.println("Launcher opened " + opened.getComponent().getShortClassName() + " with " + opened.getData());
        UCAdapter adapter = (UCAdapter) Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName())
                .asSubclass(Activity.class), opened).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Dialog: " + shadowOf(dialog).getMessage());
        // The positive button makes the request; the answer is then delivered by hand with every
        // permission granted, as UCAdapterTest does.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        System.out.println("Permission request " + shadowOf(adapter).getLastRequestedPermission().requestCode
                + ": " + String.join(", ", shadowOf(adapter).getLastRequestedPermission().requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivity.Permissions);
        adapter.onRequestPermissionsResult(45, MainActivity.Permissions, new int[]{0, 0, 0});
        System.out.println("UCAdapter PullupInfo: " + adapter.PullupInfo);

        System.out.println("Unity: Initialize");
        adapter.Initialize(adapter, null, null);
        idle();
        System.out.println("Unity: CheckLoginAtStart");
        // Called after Initialize has been idled, so by UCAdapterTest it answers "0".
        adapter.CheckLoginAtStart();
        idle();
        System.out.println("Unity: Payment(\"order-1\", 65, \"Skin\", \"skin_01\")");
        // By UCAdapterTest this prints OnPayment("1"): 65 reaches UCGameSdk as 6.50, and no
        // payment is ever completed.
        adapter.Payment("order-1", 65, "Skin", "skin_01");
        idle();
        System.out.println("Unity: Exit");
        adapter.Exit();
        idle();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
        for (; printed < ShadowLog.getLogsForTag("Unity").size(); printed++)
            System.out.println("  sent to Unity: " + ShadowLog.getLogsForTag("Unity").get(printed).msg);
        // Only the latest toast is printed, and reset keeps it from printing again after the next
        // step; two toasts in one step would show only the second.
        if (ShadowToast.getTextOfLatestToast() != null)
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }
}
