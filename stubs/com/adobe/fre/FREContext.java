/*
 * Stand-in for the AIR runtime's FREContext (the runtime can't be had here). The ActionScript side
 * is absent, so a status event is handed on as a log line, tag "AIR": "<code> <level>".
 */
package com.adobe.fre;

import android.util.Log;

import java.util.Map;

public abstract class FREContext {

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public void dispatchStatusEventAsync(String code, String level) {
        Log.i("AIR", code + " " + level);
    }
}
