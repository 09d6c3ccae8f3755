/*
 * Runs UCAdapter as the app does: a launch through PermissionActivity, the permission prompt and
 * its answer, then the calls Unity makes. Each outcome is judged by the messages UnityPlayer logs
 * under the tag Unity, by the toasts and by the recorded permission requests. UCGameSdk answers
 * every call later on the main looper, so a test must run idle() before it reads results. Events
 * UCGameSdk never sends on its own, such as a refused login or a payment answer, are injected
 * through its public post.
 */
package com.melrerix.ucadapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import cn.uc.gamesdk.UCGameSdk;

import com.melrerix.snake.MainActivity;
import com.melrerix.snake.data.CheckAndGrantPermissionCmdData;
import com.melrerix.snake.view.PermissionActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UCAdapterTest {
    /**
     * The form UnityPlayer logs: game object, method and quoted argument; "0" is success and "1"
     * failure.
     */
    private static final String LOGIN_OK = "AndroidSDKAdapter.OnLogin(\"0\")";
    private static final String PAID = "AndroidSDKAdapter.OnPayment(\"0\")";
    private static final String NOT_PAID = "AndroidSDKAdapter.OnPayment(\"1\")";

    private Activity launcher;
    private ActivityController<? extends Activity> controller;

    @After
    public void destroy() {
        // Unregisters the SDK receiver, so later tests don't hear this activity.
        if (controller != null)
            controller.destroy();
    }

    /** Android launches the app through its launcher and starts the activity that it opens. */
    private UCAdapter launch(Uri data) throws Exception {
        // setup() runs the launcher's onCreate, which starts the target and finishes. Robolectric
        // only records the started Intent, so the test builds that activity itself.
        launcher = Robolectric.buildActivity(PermissionActivity.class, new Intent(Intent.ACTION_MAIN, data)).setup().get();
        Intent opened = shadowOf(launcher).getNextStartedActivity();
        controller = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup();
        return (UCAdapter) controller.get();
    }

    private UCAdapter started() throws Exception {
        // Granting all three before launch means UCAdapter shows no permission dialog, as the
        // first test asserts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivity.Permissions);
        return launch(Uri.parse("snake://pullup?room=7"));
    }

    private static void initialize(UCAdapter adapter) {
        // Idling delivers the init event and the login that follows it. Clearing the log then
        // leaves later assertions with only the messages their own calls cause.
        adapter.Initialize(adapter, null, null);
        idle();
        ShadowLog.clear();
    }

    private static void idle() {
        // Runs every queued main-looper task; UCGameSdk posts all its events there, so nothing
        // reaches UCAdapter until this runs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> logged(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            messages.add(item.msg);
        return messages;
    }

    /** What Unity was sent, as the Unity stand-in logs it. */
    private static List<String> unity() {
        return logged("Unity");
    }

    @Test
    public void launcherOpensUCAdapterWithThePullupData() throws Exception {
        UCAdapter adapter = started();
        assertTrue(launcher.isFinishing());
        assertEquals("snake://pullup?room=7", adapter.PullupInfo);
        // All granted already: no dialog, and the receiver is registered at once.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void permissionDialogRequestsAndTheAnswerRegistersTheSdk() throws Exception {
        UCAdapter adapter = launch(null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message names the two distinct DesMap texts; the two storage permissions share one,
        // which appears once.
        assertEquals("我们需要获取设备信息和SD卡读写权限，初始化九游SDK。", shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(45, shadowOf(adapter).getLastRequestedPermission().requestCode);
        assertArrayEquals(MainActivity.Permissions, shadowOf(adapter).getLastRequestedPermission().requestedPermissions);
        // The answer is delivered by hand. The grants are set first so that later
        // checkSelfPermission calls agree with the all-zero (PERMISSION_GRANTED) results, and a
        // full grant brings no toast.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivity.Permissions);
        adapter.onRequestPermissionsResult(45, MainActivity.Permissions, new int[]{0, 0, 0});
        assertNull(ShadowToast.getTextOfLatestToast());
        adapter.Initialize(adapter, null, null);
        idle();
        assertEquals(List.of(LOGIN_OK), unity());
    }

    @Test
    public void permissionRefusalEmptyDescriptionAndAllGranted() throws Exception {
        UCAdapter adapter = launch(null);
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        idle();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // 0 is PERMISSION_GRANTED and -1 PERMISSION_DENIED. The two refused storage permissions
        // share one description, so the toast lists it once.
        adapter.onRequestPermissionsResult(45, MainActivity.Permissions, new int[]{0, -1, -1});
        assertEquals("未能申请权限:\nSD卡读写\n请到 设置-> 应用管理 ->蛇蛇争霸，打开所需要的权限。", ShadowToast.getTextOfLatestToast());

        CheckAndGrantPermissionCmdData cmdData = new CheckAndGrantPermissionCmdData();
        cmdData.permissions = MainActivity.Permissions;
        cmdData.permissionDesc = new String[]{""};
        // Drops the dismissed dialog, so the assertNull below sees only a dialog that this call
        // shows.
        ShadowAlertDialog.reset();
        // 0 means not everything is granted and a request went out with the given code 46; a blank
        // description brings no dialog before it.
        assertEquals(0, adapter.CheckAndGrantPermissionAtStart(cmdData, 46));
        assertEquals(46, shadowOf(adapter).getLastRequestedPermission().requestCode);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(MainActivity.Permissions);
        assertEquals(1, adapter.CheckAndGrantPermissionAtStart(cmdData, 46));
    }

    @Test
    public void initializeLogsInByItself() throws Exception {
        UCAdapter adapter = started();
        adapter.Initialize(adapter, null, null);
        idle();
        assertEquals(List.of(LOGIN_OK), unity());
        UCGameSdk.defaultSdk().post(5, "refused");
        idle();
        assertEquals(List.of(LOGIN_OK, "AndroidSDKAdapter.OnLogin(\"1\")"), unity());
    }

    @Test
    public void checkLoginAtStartTellsWhetherLoggedIn() throws Exception {
        UCAdapter adapter = started();
        // The first check, made before Initialize, answers "1". The second "0" comes after the
        // login even though no idle follows it, so CheckLoginAtStart answers without waiting for
        // the looper.
        adapter.CheckLoginAtStart();
        adapter.Initialize(adapter, null, null);
        idle();
        adapter.CheckLoginAtStart();
        assertEquals(List.of("AndroidSDKAdapter.OnCheckloginAtStart(\"1\")", LOGIN_OK,
                "AndroidSDKAdapter.OnCheckloginAtStart(\"0\")"), unity());
    }

    @Test
    public void paymentAsksTheSdkForAmountInTenths() throws Exception {
        UCAdapter adapter = started();
        initialize(adapter);
        // The amount reaches the SDK as 65 / 10 with two decimals, 6.50. UCGameSdk's refusal is
        // logged under UCAdapter and reported to Unity as NOT_PAID.
        adapter.Payment("c1", 65, "skin", "g1");
        idle();
        assertTrue(logged("UCAdapter").contains("Pay failed msg = order c1 of 6.50 not paid"));
        assertEquals(List.of(NOT_PAID), unity());
    }

    @Test
    public void paymentBeforeInitWhilePendingAndOnResume() throws Exception {
        UCAdapter adapter = started();
        adapter.Payment("c1", 65, "skin", "g1");
        idle();
        assertEquals("请先初始化SDK再掉起支付", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), unity());

        initialize(adapter);
        // c2 starts while c1's answer is still queued, yet only one NOT_PAID arrives, so a payment
        // made while another is pending is refused.
        adapter.Payment("c1", 65, "skin", "g1");
        adapter.Payment("c2", 65, "skin", "g1");
        idle();
        assertEquals(List.of(NOT_PAID), unity());

        ShadowLog.clear();
        adapter.Payment("c3", 65, "skin", "g1");
        // Resuming with c3 pending makes the adapter report it as paid. The queued refusal for c3,
        // delivered by idle, adds nothing, so exactly one PAID is expected.
        controller.pause().resume();
        idle();
        assertEquals(List.of(PAID), unity());
    }

    @Test
    public void paidAnswerReportsOrderStatus() throws Exception {
        initialize(started());
        // Event 7 carries a Bundle whose response string is read as JSON: ORDER_STATUS 0 gives
        // PAID, 1 gives NOT_PAID, and text that does not parse also gives NOT_PAID.
        for (String response : new String[]{"{\"ORDER_STATUS\":0}", "{\"ORDER_STATUS\":1}", "not json"}) {
            Bundle data = new Bundle();
            data.putString("response", response);
            UCGameSdk.defaultSdk().post(7, data);
        }
        idle();
        assertEquals(List.of(PAID, NOT_PAID, NOT_PAID), unity());
    }

    @Test
    public void loginWorksOnlyAfterInit() throws Exception {
        UCAdapter adapter = started();
        adapter.Login();
        idle();
        assertEquals(List.of(), unity());
        // initialize clears the log, so the login that Initialize brings on its own is not
        // counted, and LOGIN_OK below comes from Login alone.
        initialize(adapter);
        adapter.Login();
        idle();
        assertEquals(List.of(LOGIN_OK), unity());
    }

    @Test
    public void exitWorksOnlyAfterInit() throws Exception {
        UCAdapter adapter = started();
        adapter.Exit();
        idle();
        assertEquals(List.of(), unity());
        initialize(adapter);
        adapter.Exit();
        idle();
        assertEquals(List.of("AndroidSDKAdapter.OnExit(\"\")"), unity());
    }
}
