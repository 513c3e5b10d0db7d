package com.BradaNex.Messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.BradaNex.Radar.Full.RadarMain;

public class Receiver extends BroadcastReceiver{
    private String mLogTag = Receiver.class.getSimpleName();

    private final Context mContext;

    public Receiver(Context ctxt) {
        mContext = ctxt;
    }

    //This method will be called when receiving an Intent broadcast.
    //First argument, context, used to start other activities or perform filtering
    //Second argument is the Intent that is broadcast.
    @Override
    public void onReceive(Context context, Intent intent) {
        final String sku = intent.getExtras().getString("sku");
        final String price = intent.getExtras().getString("price");
        // The cast assumes this receiver was registered with a RadarMain as context; any other
        // context throws ClassCastException.
        final RadarMain rm = (RadarMain) context;

        Log.d(mLogTag, "Receiver got intent for " + sku);

        //Depending on result, notify user of purchase requirement
        if (sku.equals("evaps")) {
            // The billing prompt touches UI, so it is posted through runOnUiThread.
            rm.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    rm.getIaf().getBillingMgr().notifyUserOfNeedToPurchaseEVAPS(true, price);
                }
            });
        }

    }
}
