/*
 * Stand-in for the payment SDK's order to pay, built from the order server's answer. It keeps what
 * the stand-in's pay logs.
 */
package com.vivo.unionsdk.open;

public class VivoPayInfo {

    final String name, price, appId, orderNumber;

    public VivoPayInfo(String name, String desc, String price, String accessKey, String appId,
                       String orderNumber, String extra) {
        this.name = name;
        this.price = price;
        this.appId = appId;
        this.orderNumber = orderNumber;
    }
}
