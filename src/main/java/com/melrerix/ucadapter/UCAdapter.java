/*
 * Main game activity that bridges the Unity player and the UC game SDK. onCreate checks runtime
 * permissions and, once they are settled, initSDK registers eventReceiver and captures the launch
 * intent's data string. A later call to Initialize starts SDK initialization, and the SDK's events
 * drive the rest: successful init sets Initialized and starts login, and login, payment and exit
 * results are sent back to the Unity object through InformUnity, using "0" for success and "1" for
 * failure. The flags Initialized, Logined and IsPaying are shared between the public entry points,
 * the lifecycle callbacks and the event handlers.
 */
package com.melrerix.ucadapter;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.open.ParamInfo;
import cn.gundam.sdk.shell.open.UCOrientation;
import cn.gundam.sdk.shell.param.SDKParams;
import cn.uc.gamesdk.UCGameSdk;

import com.melrerix.snake.MainActivity;
import com.melrerix.snake.data.CheckAndGrantPermissionCmdData;
import com.melrerix.snake.permission.PermissionProvider;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

public class UCAdapter extends MainActivity {


    public static final String LOG_TAG = "UCAdapter";
    public static final String Unity_Gameobject_Name = "AndroidSDKAdapter";

    /**
     * Set in onCreate; Payment uses it to switch onto the UI thread, so Payment must not run
     * before onCreate.
     */
    private static Activity m_Activity;

    /**
     * Parsed with Integer.parseInt in initUCGameSdk, so it must stay a plain decimal number or
     * initialization throws NumberFormatException.
     */
    String AppID = "743829";
    String AppKey;

    String PullupInfo;

    /**
     * Set only by the SDK's event 1 handler; Payment, Login and Exit do nothing until it is true.
     */
    boolean Initialized;
    boolean Logined;
    /**
     * Guards against overlapping payments; it is cleared by onResume, the event 7 handler and
     * SendPayFailed.
     */
    boolean IsPaying;
    public static final int PERMISSION_REQUEST_CODE = 45;
    private static final String[] permissionDesc = new String[]{
            "我们需要获取设备信息和SD卡读写权限，初始化九游SDK。"
    };
    private Handler uiHandler = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_Activity = this;
        // Bound to the main looper so that showToastTip can raise toasts from any thread; messages
        // without a "tip" string are ignored.
        uiHandler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.getData() == null)
                    return;
                String tip = msg.getData().getString("tip");
                if (tip != null) {

                    Toast.makeText(UCAdapter.this, tip, Toast.LENGTH_LONG).show();
                }

            }
        };
        // Below API 23 permissions are granted at install time, so the SDK is set up right away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            CheckAndGrantPermissionCmdData cmdData = new CheckAndGrantPermissionCmdData();
            cmdData.permissions = Permissions;
            cmdData.permissionDesc = permissionDesc;
            Fragment fragment = new Fragment();
            boolean needRequest = false;
            // Stops at the first permission that is not granted; one missing permission is enough
            // to start a request for the whole inherited Permissions array.
            for (String p : cmdData.permissions) {
                boolean needShow = fragment.shouldShowRequestPermissionRationale(p);
                Log.i(LOG_TAG, "checkSelfPermission " + p + " "
                        + checkSelfPermission(p) + " needShow:" + needShow);
                if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                    needRequest = true;
                    break;
                }
            }
            if (needRequest) {
                // A return value of 0 means a request or explanation dialog was started, and
                // initSDK then runs from the permission callback instead; 1 means everything was
                // already granted.
                needRequest = CheckAndGrantPermissionAtStart(cmdData,
                        PERMISSION_REQUEST_CODE) == 0;
            }
            if (!needRequest) {
                initSDK();
            }
        }else {
            initSDK();
        }
        Log.d(LOG_TAG, "onCreate");
    }

    public void CheckLoginAtStart() {
        Log.d(LOG_TAG, "CheckLoginedAtStart call");
        // The result string follows the bridge convention: "0" when the login event has already
        // arrived, otherwise "1".
        if (Logined) {
            UnityPlayer.UnitySendMessage(Unity_Gameobject_Name, "OnCheckloginAtStart", "0");
        } else {
            UnityPlayer.UnitySendMessage(Unity_Gameobject_Name, "OnCheckloginAtStart", "1");
        }

    }

    public int CheckAndGrantPermissionAtStart(final CheckAndGrantPermissionCmdData cmdData, final int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !hasAllPermissionsGranted(cmdData.permissions)) {
            // Only the first description is shown; with this class's single non-empty entry, the
            // dialog path is taken.
            String desc = cmdData.permissionDesc != null && cmdData.permissionDesc.length > 0 ? cmdData.permissionDesc[0] : "";
            if (TextUtils.isEmpty(desc)) {
                RequestPermissions(cmdData.permissions, requestCode);
                return 0;
            }

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
            // The request is triggered on any dismissal, whether by the button or by backing out,
            // so the user always reaches the system prompt.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    RequestPermissions(cmdData.permissions, requestCode);
                }
            });
            dialog.setMessage(desc);
            dialog.create().show();
            return 0;
        }
        return 1;
    }
    private void initSDK(){
        // Must run before initUCGameSdk, which passes this value as "pullup_info".
        PullupInfo = getIntent().getDataString();

        UCGameSdk.defaultSdk().registerSDKEventReceiver(eventReceiver);
    }
    @TargetApi(Build.VERSION_CODES.M)
    private void RequestPermissions(final String[] perms, final int requestCode){
        PermissionProvider.verifyPermissions("AndroidSDKAdapter", requestCode, perms, new PermissionProvider.IRequestPermissionsResult() {
            @Override
            public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
                // Results for other request codes are ignored, and initSDK is not called for them.
                if (requestCode == PERMISSION_REQUEST_CODE) {

                    // The SDK is set up whatever the user chose; denied permissions only produce
                    // the toast below.
                    initSDK();

                    StringBuilder builder = new StringBuilder();
                    builder.append("未能申请权限:\n");
                    int denyCounts = 0;
                    for (int i = 0; i < permissions.length; i++) {
                        if(checkSelfPermission(permissions[i])!= PackageManager.PERMISSION_GRANTED){
                            // Skips a description that is already in the text, so two permissions
                            // that map to the same description list it once.
                            if(!builder.toString().contains("" + PermissionProvider.DesMap.get(permissions[i]))) {
                                builder.append(PermissionProvider.DesMap.get(permissions[i]));
                                builder.append("\n");
                            }
                        }


                        // The toast appears only if at least one permission was refused.
                        if (grantResults[i] == PackageManager.PERMISSION_DENIED)
                            denyCounts++;
                    }
                    builder.append("请到 设置-> 应用管理 ->蛇蛇争霸，打开所需要的权限。");
                    if(denyCounts > 0 ) {
                        // Permission is not granted
                        Toast.makeText(UCAdapter.this, builder.toString(), Toast.LENGTH_LONG).show();
                    }

                }
            }
        });

    }
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "onResume");
        // A payment that is still flagged when the activity comes back is reported to Unity as "0"
        // and cleared, so a later event 8 handler call sends nothing, because SendPayFailed checks
        // the flag.
        if(IsPaying){
            IsPaying = false;
            InformUnity("OnPayment","0");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        Log.d(LOG_TAG, "onPause");
    }

    @Override
    protected void onDestroy() {
        Log.d(LOG_TAG, "onDestroy");
        super.onDestroy();
        // Pairs with the registration in initSDK.
        UCGameSdk.defaultSdk().unregisterSDKEventReceiver(eventReceiver);

    }

    @Override
    protected void onStart() {
        Log.d(LOG_TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onRestart() {
        Log.d(LOG_TAG, "onRestart");
        super.onRestart();
    }

    @Override
    protected void onStop() {
        Log.d(LOG_TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(LOG_TAG, "onNewIntent");
        super.onNewIntent(intent);
    }

    private void initUCGameSdk(){
        ParamInfo gameParamInfo = new ParamInfo();
        gameParamInfo.setGameId(Integer.parseInt(AppID));
        gameParamInfo.setOrientation(UCOrientation.LANDSCAPE);

        SDKParams sdkParams = new SDKParams();
        sdkParams.put("gameParams", gameParamInfo);
        // Null if the activity was started without an intent data URI.
        sdkParams.put("pullup_info",PullupInfo);

        try {

            // Only the missing-activity exception is caught; in that case Initialized stays false
            // and Login, Payment and Exit remain no-ops.
            UCGameSdk.defaultSdk().initSdk(UCAdapter.this, sdkParams);
        } catch (AliLackActivityException e) {

            e.printStackTrace();
        }
        Log.d(LOG_TAG, "Unity sdk init");
    }
    /**
     * The parameters are not read; the game id comes from the AppID field.
     */
    public void Initialize(Activity activity, String appId, String appKey) {
        Log.d(LOG_TAG, "SDK Initialize");
        initUCGameSdk();

    }



    @SuppressLint("DefaultLocale")
    public void Payment(final String cpOrder, final int amount, final String productDes, final String goodsId) {
        if(!Initialized){
            Log.d(LOG_TAG,"请先初始化SDK再掉起支付");
            showToastTip("请先初始化SDK再掉起支付");
            return;
        }
        // A second call while a payment is flagged is dropped silently, with no result sent to
        // Unity.
        if (IsPaying) return;

        IsPaying = true;
        // Divides by ten and keeps two decimals: amount 125 gives "12.50", and 60 gives "6.00".
        final String price = String.format("%.2f", amount / 10.0);
        Log.d(LOG_TAG, "Payment cpOrder :" + cpOrder);
        Log.d(LOG_TAG, "Payment amount :" + amount);
        Log.d(LOG_TAG, "Payment price :" + price);
        Log.d(LOG_TAG, "Payment productDes :" + productDes);
        Log.d(LOG_TAG, "Payment goodsId :" + goodsId);
        m_Activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // productDes is passed as both name and description; Pay only puts productName
                // into the parameters, so it becomes "product_name".
                Pay(price, productDes, productDes, cpOrder, goodsId);
            }
        });
    }
    @Override
    public void Exit() {
        // Before initialization nothing happens and Unity receives no OnExit message.
        if(Initialized){
            exit();
        }

    }

    @Override
    public void Login() {

        if(Initialized){
            doLogin();
        }


    }
    /**
     * goodsId travels as "attach_info", and the price string as "order_amount".
     */
    private void Pay(String price, String productName, String productDesc, String cpOrder, String goodsId){
        SDKParams sdkParams = new SDKParams();
        sdkParams.put("app_name", "蛇蛇争霸");
        sdkParams.put("product_name", productName);
        sdkParams.put("order_amount", price);
        sdkParams.put("cp_order_id", cpOrder);
        sdkParams.put("attach_info", goodsId);
        try {
            UCGameSdk.defaultSdk().pay(UCAdapter.this, sdkParams);
            IsPaying = true;
        } catch (IllegalArgumentException e) {
            // 参数是null，或者SDKParams中没有传入必须的字段
            e.printStackTrace();
        } catch (AliNotInitException e) {
            e.printStackTrace();
        } catch (AliLackActivityException e) {
            e.printStackTrace();
        }
    }
    private void exit(){

        try {
            // If the SDK call throws, Unity is still told OnExit so the game can close; on success
            // the event 15 handler sends it.
            UCGameSdk.defaultSdk().exit(UCAdapter.this, null);
        } catch (Exception e) {

            e.printStackTrace();
            InformUnity("OnExit","");
        }

    }
    public void doLogin() {
        Log.d(LOG_TAG, "login");
        try {
            //调用 ucgamesdk 登录接口
            UCGameSdk.defaultSdk().login(UCAdapter.this, null);
        } catch (AliLackActivityException e) {
            e.printStackTrace();
        } catch (AliNotInitException e) {
            e.printStackTrace();
        }

    }
    private SDKEventReceiver eventReceiver = new SDKEventReceiver() {
        @Subscribe(event = 1)
        private void onInitSucc() {
            Initialized = true;
            Log.d(LOG_TAG, "SDK Init Success");
            // Login starts automatically as soon as initialization succeeds.
            Login();
        }
        @Subscribe(event = 2)
        private void onInitFailed(String msg) {
            Log.d(LOG_TAG, "SDK Init Failed " + msg);
        }
        @Subscribe(event = 16)
        private void onExitCanceled(){
            Log.d(LOG_TAG, "onExitCanceled");

        }
        @Subscribe(event = 15)
        private void onExitSucc() {
            Log.d(LOG_TAG, "onExitSucc");
            InformUnity("OnExit","");
        }

        @Subscribe(event = 7)
        private void onPaySucc(Bundle data) {
            // Clearing the flag first keeps onResume from also reporting this payment.
            IsPaying = false;
            String PayResultMsg = data.getString("response");
            Log.d(LOG_TAG, "Pay Succ " + PayResultMsg);
            data.putString("result", "00");

            try {
                JSONObject JsonObj = new JSONObject(PayResultMsg);
                // A zero ORDER_STATUS is reported as "0", and any other value as "1"; an
                // unparsable response or a missing key falls into the catch and is reported as
                // "1".
                int OrderStatus = JsonObj.getInt("ORDER_STATUS");




                InformUnity("OnPayment",
                        OrderStatus == 0 ? "0" : "1"
                );
            } catch (Exception e) {

                e.printStackTrace();
                InformUnity("OnPayment","1");
            }


        }

        @Subscribe(event = 8)
        private void onPayFailed(String msg) {
            Log.d(LOG_TAG, "Pay failed msg = " + msg);
            // Reports a failure only if no other path has already cleared IsPaying.
            SendPayFailed();
        }
        @Subscribe(event = 4)
        private void onLoginSucc(String login) {
            // Login state changes and the Unity message are posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(LOG_TAG, "用户登录成功");
                    Logined = true;
                    InformUnity("OnLogin","0");
                }
            });
        }

        @Subscribe(event = 5)
        private void onLoginFailed(String msg) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(LOG_TAG, "登录失败");
                    Logined = false;
                    InformUnity("OnLogin","1");
                }
            });

        }
    };
    private void SendPayFailed(){
        // Checking and clearing the flag together makes sure at most one failure report is sent
        // per flagged payment.
        if(IsPaying){
            IsPaying = false;
            InformUnity("OnPayment","1");
        }
    }
    private void showToastTip(final String tip) {
        Message msg = new Message();
        Bundle b = new Bundle();// 存放数据
        b.putString("tip", tip);
        msg.setData(b);
        // uiHandler is created in onCreate, so this must not be called before then.
        uiHandler.sendMessage(msg);
    }
    public  void InformUnity(String pMethod,String pMsg){

        UnityPlayer.UnitySendMessage(Unity_Gameobject_Name,pMethod,pMsg);
    }
}
