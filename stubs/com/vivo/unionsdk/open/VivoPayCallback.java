/*
 * Stand-in for the payment SDK's answer to pay.
 */
package com.vivo.unionsdk.open;

public interface VivoPayCallback {

    void onVivoPayResult(String orderNumber, boolean isSuccess, String message);
}
