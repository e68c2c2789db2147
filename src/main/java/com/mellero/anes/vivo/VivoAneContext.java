/*
 * Bridges ActionScript calls to the Vivo union SDK and to a payment server over HTTPS. doCommand
 * routes "init", which queries the server's product list and dispatches it as a PRODUCTS status
 * event, and "pay", which needs the client created by init. A pay request asks the server for an
 * order and passes the returned fields to VivoUnionSDK.pay. After a reported success it checks the
 * order once and dispatches the purchased products as a PURCHASES event. A translucent waiting
 * overlay covers the screen during order requests, and the back key opens the SDK's exit prompt.
 */
package com.mellero.anes.vivo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.adobe.air.AndroidActivityWrapper;
import com.adobe.air.VivoInputCallback;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.mellero.anes.PapoClient;
import com.mellero.anes.vivo.functions.InitVivoFunction;
import com.mellero.anes.vivo.functions.PayVivoFunction;
import com.vivo.unionsdk.open.VivoExitCallback;
import com.vivo.unionsdk.open.VivoPayCallback;
import com.vivo.unionsdk.open.VivoPayInfo;
import com.vivo.unionsdk.open.VivoUnionSDK;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registers itself for input events on construction and unregisters in dispose.
 */
public class VivoAneContext extends FREContext implements VivoInputCallback {



    private static final String TAG = "VivoAne";
    /**
     * Base URL for the query/, requestOrder/ and checkOrder/ endpoints, each called with the
     * client id as a query parameter.
     */
    private final String SERVER = "https://pay.vendor.example/vivo/";
    private Activity activity;
    private String appId;
    private String vivoAppId;
    /**
     * Device-derived id from getUUID, sent with every server request.
     */
    private String clientId;

    /**
     * Created only in initVivo; doPay and checkOrderStatus use it without a null check, so init
     * must run before pay.
     */
    private PapoClient papoClient;

    private ProgressBar waitingBar;
    private FrameLayout waitingBarContainer;
    private AlertDialog alertDialog;

    /**
     * The activity captured here is used later for every toast, for the overlay and for the SDK
     * calls.
     */
    public VivoAneContext() {
        this.clientId = getUUID();

        this.activity = AndroidActivityWrapper.GetAndroidActivityWrapper().getActivity();

        AndroidActivityWrapper.GetAndroidActivityWrapper().addInputEventListner(this);


    }


    @Override
    public boolean onKeyEvent(final KeyEvent event) {
        boolean handled = false;

        // Only the key-down of Back is consumed, so the matching key-up is returned unhandled. The
        // SDK shows its exit prompt, and only onExitConfirm finishes the activity.
        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN) {

            VivoUnionSDK.exit(activity, new VivoExitCallback() {
                @Override
                public void onExitConfirm() {

                    activity.finish();
                }

                @Override
                public void onExitCancel() {

                }
            });

            handled = true;
        }

        return handled;
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        // Motion events are never consumed.
        return false;
    }

    @Override
    public Map<String, FREFunction> getFunctions() {
        // A fresh map is built on each call; its keys are the function names ActionScript calls.
        Map<String, FREFunction> map = new HashMap<>();

        map.put("init", new InitVivoFunction());
        map.put("pay", new PayVivoFunction());

        return map;
    }

    @Override
    public void dispose() {
        // Undoes the registration made in the constructor, so a disposed context no longer
        // receives back-key events.
        AndroidActivityWrapper.GetAndroidActivityWrapper().removeInputEventListner(this);
    }

    /**
     * 获取UUID号
     */
    private String getUUID() {
        // Starts with "35" and appends the last digit of each of 13 Build field lengths. For
        // example, a 7-character BRAND contributes 7 and a 12-character MODEL contributes 2.
        String devIdShort = "35" +
            (Build.BOARD.length() % 10) +
            (Build.BRAND.length() % 10) +
            (Build.CPU_ABI.length() % 10) +
            (Build.DEVICE.length() % 10) +
            (Build.DISPLAY.length() % 10) +
            (Build.HOST.length() % 10) +
            (Build.ID.length() % 10) +
            (Build.MANUFACTURER.length() % 10) +
            (Build.MODEL.length() % 10) +
            (Build.PRODUCT.length() % 10) +
            (Build.TAGS.length() % 10) +
            (Build.TYPE.length() % 10) +
            (Build.USER.length() % 10);
        String uuid;
        try {
            // SERIAL is read by reflection. The two int hashes are widened to fill the UUID's high
            // and low halves, so the same device values always give the same id.
            String serial = Build.class.getField("SERIAL").get(null).toString();
            uuid = new UUID(devIdShort.hashCode(), serial.hashCode()).toString();
        } catch (Exception e) {
            // If reading SERIAL throws, a random value takes its place, and the id then differs
            // for each new context.
            String randomSerial = "serial " + Math.random() % 10000;
            uuid = new UUID(devIdShort.hashCode(), randomSerial.hashCode()).toString();
        }
        return uuid;

    }

    /**
     * Builds the overlay once and reuses it. Later calls only re-attach the container when
     * hideWaitingBar has detached it, so repeated calls never stack overlays.
     */
    private void createWaitingBar() {
        if(waitingBar==null){

            waitingBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleLargeInverse);

            // The spinner sits in the centre.
            FrameLayout.LayoutParams barParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            barParams.gravity = Gravity.CENTER;

            waitingBarContainer = new FrameLayout(activity);
            // A half-transparent black layer covers the whole content area.
            FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            waitingBarContainer.setBackgroundColor(Color.argb(0x7f, 0, 0, 0));

            // The container is attached above the existing content first; the spinner is added to
            // it afterwards.
            activity.addContentView(waitingBarContainer, containerParams);

            waitingBarContainer.addView(waitingBar, barParams);


        }else if(waitingBarContainer.getParent()==null){
            FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            activity.addContentView(waitingBarContainer, containerParams);

        }
    }

    private void hideWaitingBar() {
        // Does nothing if the overlay was never built or is already detached, so every callback
        // can call it unconditionally.
        if (waitingBarContainer != null && waitingBarContainer.getParent() != null) {
            ViewGroup parent = (ViewGroup) waitingBarContainer.getParent();
            parent.removeView(waitingBarContainer);
        }
    }

    /**
     * Always returns null, and any other action is ignored. For "pay", args[0] is the product id
     * sent to requestOrder.
     */
    public FREObject doCommand(String action, FREContext context, FREObject[] args) {

        switch (action) {
            case "init":
                initVivo(args);
                break;
            case "pay":
                String productName = getString(args[0]);
                doPay(productName);
                break;
        }

        return null;
    }

    private void sendProducts2As(String result) {
        // Forwards the raw query/ response body unchanged as the level of the PRODUCTS event.
        dispatchStatusEventAsync("PRODUCTS", result);
    }


    private void initVivo(FREObject[] args) {

        // args[0] is the app id sent to query/; getString yields null if the conversion fails.
        appId = getString(args[0]);


        try {

            // This is the same manifest entry that MainApplication uses, and it is only logged
            // here. A missing entry throws inside the try and leaves vivoAppId as it was.
            vivoAppId = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("appId");

            vivoAppId=vivoAppId.substring(1);

        } catch (Exception e) {
            e.printStackTrace();

        }

        Log.d(TAG,"appId "+appId+",vivoId="+vivoAppId);

        // A new client replaces any earlier one on each init call.
        papoClient = new PapoClient();

        papoClient.start(SERVER + "query/?client=" + clientId + "&app_id=" + appId, "GET", new PapoClient.IResultListener() {
            @Override
            public void onComplete(String result) {
                Log.d(TAG,"papo response "+result);

                // Null or empty bodies, which come from failures and non-200 replies, are dropped
                // without an event; exceptions already raised a toast in onError.
                if(!TextUtils.isEmpty(result)){
                    sendProducts2As(result);
                }

            }

            @Override
            public void onError(String message) {
                Log.d(TAG,"error"+message);
                Toast.makeText(activity, "Error " + message, Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Runs after the SDK reports a successful payment and queries checkOrder a single time, with
     * no retry.
     */
    private void checkOrderStatus(final String orderNo) {

        Log.d(TAG,"check order "+orderNo);

        createWaitingBar();
        papoClient.start(SERVER + "checkOrder/?client=" + clientId + "&order=" + orderNo, "GET", new PapoClient.IResultListener() {
            @Override
            public void onComplete(String result) {

                hideWaitingBar();

                if(TextUtils.isEmpty(result)){
                    Toast.makeText(activity, "出错了", Toast.LENGTH_SHORT).show();
                }else{
                    try {
                        // A body that is not JSON, or that lacks result, goes into the empty
                        // catch, and by then the overlay is already hidden.
                        JSONObject jsonObject = new JSONObject(result);

                        // Expects result 0 with a products array, or a non-zero result with a
                        // message. For example, {"result":0,"products":[]} only shows a toast and
                        // dispatches nothing.
                        int res = jsonObject.getInt("result");

                        if(res==0){

                            JSONArray purchases = jsonObject.getJSONArray("products");

                            if(purchases.length()==0){
                                Toast.makeText(activity, "稍后再试吧", Toast.LENGTH_SHORT).show();
                            }else{
                                Log.d(TAG,"获取到了订单");

                                onProductsUpdate(purchases);
                            }

                        }else{

                            Toast.makeText(activity, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                    }

                }

            }

            @Override
            public void onError(String message) {
                hideWaitingBar();
                Toast.makeText(activity, "稍后再试", Toast.LENGTH_SHORT).show();
                Log.d(TAG, "check order failed "+message);
            }
        });

    }



    private void onProductsUpdate(JSONArray jsonArray) {


        // The products array is re-serialised as the level of the PURCHASES event.
        dispatchStatusEventAsync("PURCHASES", jsonArray.toString());
    }


    /**
     * Parses the requestOrder reply. With result 0 it needs name, desc, price, accessKey, appId
     * and orderNumber; a missing key throws into the catch, so no payment starts.
     */
    private void requestPay(String result) {

        try {
            JSONObject jsonObject = new JSONObject(result);

            int res = jsonObject.getInt("result");

            if (res == 0) {

                // orderNumber also serves as the SDK order id. It is final so that the pay
                // callback can pass it to checkOrderStatus.
                final String orderNo = jsonObject.getString("orderNumber");

                VivoPayInfo payInfo = new VivoPayInfo(
                    jsonObject.getString("name"),
                    jsonObject.getString("desc"),
                    jsonObject.getString("price"),
                    jsonObject.getString("accessKey"),
                    jsonObject.getString("appId"),
                    orderNo, "");

                VivoUnionSDK.pay(activity, payInfo, new VivoPayCallback() {
                    @Override
                    public void onVivoPayResult(String s, boolean isSuccess, String msg) {
                        // Only a reported success leads to the server check; a failure just shows
                        // a toast and the order is never queried.
                        if (isSuccess) {
                            Toast.makeText(activity, "支付成功", Toast.LENGTH_SHORT).show();
                            checkOrderStatus(orderNo);
                        } else {
                            Toast.makeText(activity, "支付失败", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

            } else {
                Toast.makeText(activity, jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                Log.d(TAG, jsonObject.getString("message"));
            }

        } catch (Exception e) {
            e.printStackTrace();

            Log.d(TAG,"parse server response error " + e.getMessage());
        }
    }

    private void doPay(final String name) {

        // A null or empty product id, for example after a failed FREObject conversion, sends no
        // request and gives no feedback.
        if (!TextUtils.isEmpty(name)) {

            createWaitingBar();
            papoClient.start(SERVER + "requestOrder/?client=" + clientId + "&productId=" + name, "GET", new PapoClient.IResultListener() {
                @Override
                public void onComplete(String result) {
                    // requestPay receives null after a failure or a non-200 reply; parsing then
                    // fails, and requestPay only logs the exception.
                    hideWaitingBar();
                    requestPay(result);
                }

                @Override
                public void onError(String message) {
                    hideWaitingBar();
                    Toast.makeText(activity, "Error " + message, Toast.LENGTH_SHORT).show();
                }
            });


        }
    }


    /**
     * Returns null instead of throwing when the object is null or not a string.
     */
    private String getString(FREObject object) {
        String str = null;

        try {
            str = object.getAsString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return str;
    }
}
