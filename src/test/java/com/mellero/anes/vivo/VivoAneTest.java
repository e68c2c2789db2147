/*
 * Checks the extension under Robolectric by playing the AIR runtime's part. host starts the order
 * server, routes AsyncTask work to a paused executor and hands an activity to the wrapper, and
 * call invokes a context function with one string argument. Background tasks wait in that executor
 * until they are run, so settle lets a test check state both before and after a network round
 * trip. Status events are read back from log lines under the AIR tag. load gives each test a fresh
 * activity and context, and unload disposes the context and resets the paid answer.
 */
package com.mellero.anes.vivo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.adobe.air.AndroidActivityWrapper;
import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.mellero.anes.PapoClient;
import com.vivo.unionsdk.open.VivoUnionSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import orderserver.OrderServer;

@RunWith(RobolectricTestRunner.class)
public class VivoAneTest {

    /**
     * Static because host and settle are static; queued AsyncTask work stays here until runAll
     * runs it.
     */
    private static final PausedExecutorService tasks = new PausedExecutorService();
    private static final KeyEvent BACK = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);

    private Activity activity;
    private final VivoAneExtension extension = new VivoAneExtension();
    private FREContext context;

    /** Plays the AIR runtime's start: the order server, an activity handed to the wrapper. */
    static Activity host() throws Exception {
        // start returns at once while the server is running, so calling host before every test
        // starts the server only once.
        OrderServer.start();
        ShadowPausedAsyncTask.overrideExecutor(tasks);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AndroidActivityWrapper.GetAndroidActivityWrapper().setActivity(activity);
        return activity;
    }

    /** Runs the requests and their answers on the main looper until none is left. */
    static void settle() {
        do {
            // Idling the looper can queue new tasks, and running tasks can post results back to
            // the looper, so the loop ends only on a pass that runs nothing. For example, one
            // queued request makes the first runAll return 1, the next idle handles what it
            // posted, and a second runAll returning 0 ends the loop.
            shadowOf(getMainLooper()).idle();
        } while (tasks.runAll() > 0);
    }

    static void call(FREContext context, String function, String arg) {
        // Passes the single string as the args array; a function name that is not registered makes
        // get return null, and the call then throws NullPointerException.
        context.getFunctions().get(function).call(context, new FREObject[]{FREObject.newObject(arg)});
    }

    /** The status events dispatched so far, as "CODE level". */
    static List<String> events() {
        List<String> events = new ArrayList<>();
        // dispatchStatusEventAsync logs each event as "code level" under the AIR tag, so this tag
        // holds every event in order.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AIR")) {
            events.add(item.msg);
        }
        return events;
    }

    @Before
    public void load() throws Exception {
        activity = host();
        extension.initialize();
        context = extension.createContext("");
    }

    @After
    public void unload() {
        // The check lets a test that has already disposed the context skip a second dispose.
        if (VivoAneExtension.context != null) {
            extension.dispose();
        }
        // The paid answer is static, so without this reset a paid answer would carry over into
        // later tests.
        VivoUnionSDK.answerPaid(false);
    }

    private int overlays() {
        // Counts the children of the content view; a pay request adds an overlay while it runs, so
        // 0 means nothing was left behind.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildCount();
    }

    @Test
    public void appStartsSdkWithAppIdLessFirstCharacter() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        // Reads the first VivoUnionSDK log, written at application start without any init call.
        assertEquals("initSdk 105512345", ShadowLog.getLogsForTag("VivoUnionSDK").get(0).msg);
    }

    @Test
    public void loadServesFunctionsAndBackKeyUntilDispose() {
        assertTrue(context.getFunctions().keySet().containsAll(List.of("init", "pay")));
        assertTrue(AndroidActivityWrapper.GetAndroidActivityWrapper().dispatchKeyEvent(BACK));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        extension.dispose();
        // reset clears the dialog record, so a null latest dialog after the next back key shows
        // that dispose stopped the key handling.
        ShadowAlertDialog.reset();
        assertFalse(AndroidActivityWrapper.GetAndroidActivityWrapper().dispatchKeyEvent(BACK));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void initDispatchesProductsOrRefusal() {
        call(context, "init", "mygame");
        settle();
        // Exactly one PRODUCTS event per init; the regex needs gold100 first and gold600 after it
        // in the product list.
        assertEquals(1, events().size());
        assertTrue(events().get(0), events().get(0).matches("PRODUCTS \\{\"result\":0,\"products\":\\[\\{\"id\":\"gold100\".*gold600.*"));

        // An app id missing from the server's app table gets result 1 and the refusal message, as
        // a second event.
        call(context, "init", "nogame");
        settle();
        assertEquals("PRODUCTS {\"result\":1,\"message\":\"未知的应用\"}", events().get(1));
    }

    @Test
    public void payUnpaidToastsWithoutEvent() {
        call(context, "init", "mygame");
        settle();
        call(context, "pay", "gold100");
        settle();
        // With pay answering unpaid, only a toast appears, and the event count stays at the one
        // PRODUCTS event.
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertEquals(1, events().size());
        assertEquals(0, overlays());
    }

    @Test
    public void payPaidDispatchesPurchases() {
        // Must come before pay, because the flag is read when VivoUnionSDK.pay answers.
        VivoUnionSDK.answerPaid(true);
        call(context, "init", "mygame");
        settle();
        call(context, "pay", "gold600");
        settle();
        assertTrue(ShadowToast.showedToast("支付成功"));
        // The event holds the product exactly as checkOrder returns it, in a one-element array.
        assertEquals("PURCHASES [{\"id\":\"gold600\",\"name\":\"600金币\",\"description\":\"一箱金币\",\"price\":\"30.00\"}]", events().get(1));
        assertEquals(0, overlays());
    }

    @Test
    public void payRefusedShowsMessageAndEmptyNameDoesNothing() {
        call(context, "init", "mygame");
        settle();
        // An empty name adds no overlay and queues no task, so it never reaches the server.
        call(context, "pay", "");
        assertEquals(0, overlays());
        assertFalse(tasks.hasQueuedTasks());

        // A real name shows the overlay at once; the server refuses the unknown product only after
        // settle.
        call(context, "pay", "gold999");
        assertEquals(1, overlays());
        settle();
        assertEquals("没有这个商品", ShadowToast.getTextOfLatestToast());
        assertEquals(0, overlays());
    }

    @Test
    public void backKeyConfirmFinishesCancelKeeps() {
        assertFalse(((VivoAneContext) context).onKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        // Only a back key going down is handled; other keys and ACTION_UP return false.
        assertFalse(((VivoAneContext) context).onKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));

        assertTrue(((VivoAneContext) context).onKeyEvent(BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle();
        assertFalse(activity.isFinishing());

        assertTrue(((VivoAneContext) context).onKeyEvent(BACK));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void papoClientHandsBodyOrError() {
        List<String> answers = new ArrayList<>();
        PapoClient.IResultListener listener = new PapoClient.IResultListener() {
            @Override
            public void onComplete(String response) {
                answers.add("complete " + response);
            }

            @Override
            public void onError(String message) {
                answers.add("error");
            }
        };
        // Over https the server's JSON body reaches onComplete.
        new PapoClient().start("https://pay.vendor.example/vivo/query/?app_id=mygame", "GET", listener);
        settle();
        assertTrue(answers.get(0), answers.get(0).startsWith("complete {\"result\":0,"));

        // Plain http fails, and the test expects onError followed by onComplete with null, in that
        // order.
        new PapoClient().start("http://pay.vendor.example/vivo/query/?app_id=mygame", "GET", listener);
        settle();
        assertEquals(List.of("error", "complete null"), answers.subList(1, 3));
    }

    @Test
    public void failedRequestToastsErrorAndRemovesOverlay() throws Exception {
        call(context, "init", "mygame");
        settle();
        // Stopping the server makes the order request fail; finally restarts it so that later
        // tests still have a server.
        OrderServer.stop();
        try {
            call(context, "pay", "gold100");
            settle();
        } finally {
            OrderServer.start();
        }
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Error "));
        assertEquals(0, overlays());
    }

    @Test
    public void initThenPayAtOnceBothAnswer() {
        // No settle between the calls, so both requests are queued together and one settle must
        // answer both.
        call(context, "init", "mygame");
        call(context, "pay", "gold100");
        settle();
        assertTrue(events().get(0).startsWith("PRODUCTS {\"result\":0,"));
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
    }
}
