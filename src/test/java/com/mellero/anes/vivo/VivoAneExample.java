/*
 * Drives the extension end to end as a JUnit run, printing what a user would see. It hosts an
 * activity and loads one context, calls init with the app property and then pay for each listed
 * product, and finally presses back and confirms the exit dialog. A settle after each call lets
 * that call's requests and answers finish before anything is printed.
 */
package com.mellero.anes.vivo;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;

import com.adobe.air.AndroidActivityWrapper;
import com.adobe.fre.FREContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: plays the AIR runtime's part under Robolectric, with the order server stand-in
 * running. mvn -q test -Dtest=VivoAneExample -Dapp=mygame -Dproducts=gold100,gold600
 */
@RunWith(RobolectricTestRunner.class)
public class VivoAneExample {

    /**
     * Number of toasts already reported; step prints only when a call raised this count, and then
     * only the latest text.
     */
    private int toasts;

    @Test
    public void run() throws Exception {
        Activity activity = VivoAneTest.host();
        VivoAneExtension extension = new VivoAneExtension();
        extension.initialize();
        FREContext context = extension.createContext("");
        ShadowLog.stream = System.out;

        step(context, "init", System.getProperty("app"));
        // A missing products property makes split throw NullPointerException; an empty one gives a
        // single empty product name.
        for (String product : System.getProperty("products").split(",")) {
            step(context, "pay", product);
        }

        System.out.println("back key consumed: " + AndroidActivityWrapper.GetAndroidActivityWrapper()
            .dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        VivoAneTest.settle();
        System.out.println("activity finished: " + activity.isFinishing());
        extension.dispose();
    }

    private void step(FREContext context, String function, String arg) {
        System.out.println("call(\"" + function + "\", \"" + arg + "\")");
        VivoAneTest.call(context, function, arg);
        VivoAneTest.settle();
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }
}
