package com.BradaNex.Messaging;

public class MessageEvent {

    public String sku;
    public int msgtype;


    /**
     * Stores the sku and the event code on this instance, so each event keeps its own type.
     */
    public MessageEvent(int event, String sku) {
        this.sku = sku;
        msgtype = event;
    }
}
