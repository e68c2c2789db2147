/*
 * Stand-in for the phone vendor's union payment SDK, a billing service that can't be had here.
 * initSdk logs the app id it is given; pay logs the order and answers unpaid, unless a test's own
 * call to answerPaid(true) has said otherwise; exit shows a dialog whose buttons call back.
 */
package com.vivo.unionsdk.open;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

public class VivoUnionSDK {

    private static final String TAG = "VivoUnionSDK";
    private static boolean paid;

    /** For a test's own call only: whether pay answers paid. */
    public static void answerPaid(boolean paid) {
        VivoUnionSDK.paid = paid;
    }

    public static void initSdk(Context context, String appId, boolean debug) {
        Log.i(TAG, "initSdk " + appId);
    }

    public static void pay(Activity activity, VivoPayInfo info, VivoPayCallback callback) {
        Log.i(TAG, "pay order " + info.orderNumber + ": " + info.name + ", " + info.price + " (app " + info.appId + ")");
        callback.onVivoPayResult(info.orderNumber, paid, paid ? "paid" : "unpaid");
    }

    public static void exit(Activity activity, final VivoExitCallback callback) {
        new AlertDialog.Builder(activity)
            .setMessage("退出游戏?")
            .setPositiveButton("退出", (dialog, which) -> callback.onExitConfirm())
            .setNegativeButton("取消", (dialog, which) -> callback.onExitCancel())
            .show();
    }
}
