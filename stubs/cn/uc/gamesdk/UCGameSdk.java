package cn.uc.gamesdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import cn.gundam.sdk.shell.even.SDKEventReceiver;
import cn.gundam.sdk.shell.even.Subscribe;
import cn.gundam.sdk.shell.exception.AliLackActivityException;
import cn.gundam.sdk.shell.exception.AliNotInitException;
import cn.gundam.sdk.shell.param.SDKParams;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the UC game SDK, a sign-in and billing service. Each call answers later on the main
 * looper with an event: init succeeds, anyone is signed in, no payment is ever made, exit succeeds.
 */
public class UCGameSdk {
    private static final UCGameSdk sdk = new UCGameSdk();
    private final List<SDKEventReceiver> receivers = new ArrayList<>();
    private boolean initialized;

    public static UCGameSdk defaultSdk() {
        return sdk;
    }

    public void registerSDKEventReceiver(SDKEventReceiver receiver) {
        receivers.add(receiver);
    }

    public void unregisterSDKEventReceiver(SDKEventReceiver receiver) {
        receivers.remove(receiver);
    }

    public void initSdk(Activity activity, SDKParams params) throws AliLackActivityException {
        if (activity == null)
            throw new AliLackActivityException();
        initialized = true;
        post(1, null);
    }

    /**
     * In this stub, login signs in at once and answers with a random UUID, whereas the UC SDK
     * shows its own sign-in screen.
     */
    public void login(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        check(activity);
        post(4, UUID.randomUUID().toString());
    }

    /**
     * In this stub, pay only checks amount and order id and always reports the order unpaid,
     * whereas the UC SDK shows its payment page.
     */
    public void pay(Activity activity, SDKParams params) throws AliLackActivityException, AliNotInitException {
        check(activity);
        if (params == null || params.get("order_amount") == null || params.get("cp_order_id") == null)
            throw new IllegalArgumentException("order_amount and cp_order_id are required");
        post(8, "order " + params.get("cp_order_id") + " of " + params.get("order_amount") + " not paid");
    }

    public void exit(Activity activity, SDKParams params) {
        post(15, null);
    }

    private void check(Activity activity) throws AliLackActivityException, AliNotInitException {
        if (activity == null)
            throw new AliLackActivityException();
        if (!initialized)
            throw new AliNotInitException();
    }

    /**
     * Delivers an event, with its argument, to each receiver's @Subscribe methods for it.
     */
    public void post(final int event, final Object arg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (SDKEventReceiver receiver : new ArrayList<>(receivers)) {
                    for (Method method : receiver.getClass().getDeclaredMethods()) {
                        Subscribe subscribe = method.getAnnotation(Subscribe.class);
                        if (subscribe == null || subscribe.event() != event)
                            continue;
                        method.setAccessible(true);
                        try {
                            method.invoke(receiver, method.getParameterCount() == 0 ? new Object[0] : new Object[]{arg});
                        } catch (ReflectiveOperationException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }
            }
        });
    }
}
