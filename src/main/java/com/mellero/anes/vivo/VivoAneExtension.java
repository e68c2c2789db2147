/*
 * Gives the runtime a new VivoAneContext on each createContext call and keeps the latest one in a
 * static field, which dispose disposes and then clears.
 */
package com.mellero.anes.vivo;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class VivoAneExtension implements FREExtension
{
    public static  VivoAneContext context;
    @Override
    public void initialize() {

    }

    @Override
    public FREContext createContext(String s) {
        context=new VivoAneContext();
        return context;
    }

    @Override
    public void dispose() {
        context.dispose();
        context=null;
    }
}
