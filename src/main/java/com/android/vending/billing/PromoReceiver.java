/*
 * On any broadcast, asks the billing manager to check for purchases if one exists; the manager is
 * reached through the constructor's context, which must be a RadarMain, not through the context
 * onReceive gets.
 */
package com.android.vending.billing;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.BradaNex.Radar.Full.RadarMain;

public class PromoReceiver extends BroadcastReceiver
{
	private final Context mContext;
	@Override
	public void onReceive(Context context, Intent intent)
	{
		RadarMain rm = (RadarMain) mContext;
		InAppBillingManager billmgr = rm.getIaf().getBillingMgr();
		if (billmgr != null)
			billmgr.checkForPurchases();  

	}	//OnReceive
	
	public PromoReceiver (Context ctxt)
	{
		mContext = ctxt;
	}

}
