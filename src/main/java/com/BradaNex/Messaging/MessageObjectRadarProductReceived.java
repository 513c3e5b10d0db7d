/*
 * Holds a radar data Bundle given at construction; getData returns that same Bundle reference.
 */
package com.BradaNex.Messaging;

import android.os.Bundle;

public class MessageObjectRadarProductReceived {

    private Bundle bRadarData;

    public MessageObjectRadarProductReceived(Bundle b) {
        this.bRadarData = b;
    }

    public Bundle getData() {
        return bRadarData;
    }
}
