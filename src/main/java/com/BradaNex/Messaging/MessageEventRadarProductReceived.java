/*
 * Event carrying one radar-product message object, stored by the constructor and returned
 * unchanged by getObject.
 */
package com.BradaNex.Messaging;

public class MessageEventRadarProductReceived {

    private MessageObjectRadarProductReceived mROR;

    public MessageEventRadarProductReceived(MessageObjectRadarProductReceived mROR) {
        this.mROR = mROR;
    }

    public MessageObjectRadarProductReceived getObject() {
        return mROR;
    }
}
