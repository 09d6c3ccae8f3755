package cn.gundam.sdk.shell.even;

/**
 * Stand-in for the UC game SDK: receives the SDK's events through its @Subscribe methods.
 */
public class SDKEventReceiver {
}
