/*
 * Stand-in for the AIR runtime's AndroidActivityWrapper: holds the activity that hosts the AIR app
 * and hands key events to the registered listeners. setActivity and dispatchKeyEvent are the
 * runtime's own part, played by the tests and the start.
 */
package com.adobe.air;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public class AndroidActivityWrapper {

    private static final AndroidActivityWrapper wrapper = new AndroidActivityWrapper();
    private final List<InputEventCallback> listeners = new ArrayList<>();
    private Activity activity;

    public static AndroidActivityWrapper GetAndroidActivityWrapper() {
        return wrapper;
    }

    public Activity getActivity() {
        return activity;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void addInputEventListner(InputEventCallback callback) {
        listeners.add(callback);
    }

    public void removeInputEventListner(InputEventCallback callback) {
        listeners.remove(callback);
    }

    /** Hands the event to the listeners until one consumes it; true when one did. */
    public boolean dispatchKeyEvent(KeyEvent event) {
        for (InputEventCallback listener : listeners) {
            if (listener.onKeyEvent(event)) {
                return true;
            }
        }
        return false;
    }

    interface InputEventCallback {

        boolean onKeyEvent(KeyEvent event);

        boolean onGenericMotionEvent(MotionEvent event);
    }
}
