/*
 * Re-declares the activity wrapper's input-event callback as its own interface, which the
 * extension context implements.
 */
package com.adobe.air;

public interface VivoInputCallback extends AndroidActivityWrapper.InputEventCallback {
}
