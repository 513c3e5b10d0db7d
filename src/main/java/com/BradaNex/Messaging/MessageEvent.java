package com.BradaNex.Messaging;

public class MessageEvent {

    public String sku;
    public static int msgtype;


    /**
     * Stores the sku on this instance; msgtype is static, so the event code is kept on the class
     * rather than per object.
     */
    public MessageEvent(int event, String sku) {
        this.sku = sku;
        msgtype = event;
    }
}
