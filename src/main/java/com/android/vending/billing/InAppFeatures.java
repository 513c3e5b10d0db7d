/*
 * Binds to the in-app billing service and, once connected, builds an InAppBillingManager around
 * the binder. It owns the shared EVAPS record and the available-feature list that the manager
 * fills. startBillingServer must run first: until the connection callback fires, getBillingSvc and
 * getBillingMgr return null.
 */
package com.android.vending.billing;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.BradaNex.Radar.Full.Logger;
import com.BradaNex.Radar.Full.RadarMain;

import java.util.ArrayList;

public class InAppFeatures 
{
	protected InAppBillingManager mBillingMgr;
	
	private static boolean verbose=false;
	private static String LOG_TAG = InAppProduct.class.getSimpleName();
	private ServiceConnection mBillingServiceConn;
	private IInAppBillingService mService;
	public InAppProduct EVAPS = new InAppProduct();
	private ArrayList<Bundle>mAvailableFeatures = new ArrayList<Bundle>();
	private Context mContext;
	
	public ArrayList<Bundle> getAvailableFeatures()
	{
		return this.mAvailableFeatures;
	}

	/**
	 * The context must be a RadarMain, because the connection callback casts it to build the
	 * manager.
	 */
	public InAppFeatures(Context rm)
	{
		mContext = rm;

	}
	public ServiceConnection getServiceConnection()
	{
		return this.mBillingServiceConn;
	}
	public InAppBillingManager getBillingMgr()
	{
		return this.mBillingMgr;
	}
	public IInAppBillingService getBillingSvc()
	{
		return this.mService;
	}
	public void startBillingServer()
	{
		Log.d(LOG_TAG,"BM Start billing server");
		if (verbose)Log.d(LOG_TAG,"Starting Billing Server");
		mBillingServiceConn = new ServiceConnection() 
		{
			@Override
			public void onServiceDisconnected(ComponentName name) 
			{
				new Logger(LOG_TAG).writeLog("In app billing server disconnected");
				// getBillingSvc then returns null; the existing manager keeps its own binder
				// reference.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) 
			{
				new Logger(LOG_TAG).writeLog("In App Billing Server Connected");
				mService = IInAppBillingService.Stub.asInterface(service);
				// A new manager is built on each connect, and its constructor starts a SKU query
				// at once.
				mBillingMgr = new InAppBillingManager(mService, mBillingServiceConn, (RadarMain) mContext);


				
			}
		};
		
		if (this.mBillingServiceConn!=null)
		{
			// Targets the billing service's bind action inside the store package; BIND_AUTO_CREATE
			// creates the service if it is not running.
			Intent serviceIntent =  new Intent("com.android.vending.billing.InAppBillingService.BIND");
			serviceIntent.setPackage("com.android.vending");
			mContext.bindService(serviceIntent, this.mBillingServiceConn,  Context.BIND_AUTO_CREATE);
		}
		Log.d(LOG_TAG,"BM connection = " + this.mBillingServiceConn); 
	}
	public void clearFeatureList()
	{
		mAvailableFeatures.clear();
	}
}
