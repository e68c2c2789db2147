/*
 * Forwards the runtime's arguments unchanged, with the command name "init" and the same context,
 * to VivoAneContext.doCommand; any other FREContext type fails the cast with ClassCastException.
 */
package com.mellero.anes.vivo.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.mellero.anes.vivo.VivoAneContext;

/**
 * ActionScript's call("init", ...): handed on to the context's doCommand.
 */
public class InitVivoFunction implements FREFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        return ((VivoAneContext) context).doCommand("init", context, args);
    }
}
