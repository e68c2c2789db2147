/*
 * Differs from the init function only in the command name "pay"; the args array reaches doCommand
 * untouched, and a context that is not a VivoAneContext fails the cast.
 */
package com.mellero.anes.vivo.functions;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.mellero.anes.vivo.VivoAneContext;

/**
 * ActionScript's call("pay", ...): handed on to the context's doCommand.
 */
public class PayVivoFunction implements FREFunction {

    @Override
    public FREObject call(FREContext context, FREObject[] args) {
        return ((VivoAneContext) context).doCommand("pay", context, args);
    }
}
