/*
 * Uses version 3 of the bound in-app billing service to price the single "evaps" SKU, check
 * whether the user owns it, and start its purchase. The constructor calls queryDetails, which on a
 * worker thread caches prices, refills the shared available-feature list, then runs
 * checkForPurchases and resets the main menu. checkForPurchases sets or clears the flags on the
 * shared EVAPS record and grants or revokes the feature key. purchaseEvaps launches the buy flow
 * with request code 10001, and that result must be routed back through handleActivityResult.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.BradaNex.Dialogs.WebviewInquiry;
import com.BradaNex.FeatureManager.AddonFeatureManager;
import com.BradaNex.Radar.Full.Constants;
import com.BradaNex.Radar.Full.Logger;
import com.BradaNex.Radar.Full.R;
import com.BradaNex.Radar.Full.RadarMain;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingManager  {
	private static final boolean mVerbose = false;
	private static final String LOG_TAG = InAppBillingManager.class.getSimpleName();
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	private ServiceConnection mBillingServiceConn;
	private boolean avail_augmented_reality;
	private boolean auth_augmented_reality;
	private RadarMain rm;
	/**
	 * Price cache read by getPriceOf. queryDetails empties it on the calling thread and refills it
	 * later on its worker thread.
	 */
	ArrayList<InAppProduct> mInAppProducts = new ArrayList<InAppProduct>();
	
	/**
	 * Null arguments are only logged; with a null service, queryDetails logs and starts no query.
	 */
	public InAppBillingManager(IInAppBillingService mServ,ServiceConnection mServConn,RadarMain rr)
	{
		mService=mServ;
		mServiceConn=mServConn;
		rm=rr;
		if(mService==null)
			Log.d(LOG_TAG,"BM Inservice null");
		
		if (mServiceConn ==null)
				Log.d(LOG_TAG,"BM ServiceConnection null");
		queryDetails();
	}
	
	public void queryDetails(){
		mInAppProducts.clear();
		if(mService!=null)
		{
			// The binder calls run off the calling thread, so this method returns before any
			// prices or flags are updated.
			final Thread th = new Thread() {
			    public void run() {
			    	ArrayList<String> skuList = new ArrayList<String> ();
			    	skuList.clear();
			    	Bundle skuDetails=null;
			    	skuList.add("evaps");  
			        Bundle querySkus = new Bundle();
			        querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
			        
			        try {
						// Asks for details of the "inapp" type. On RemoteException skuDetails
						// stays null, and the null branch below only logs.
						skuDetails = mService.getSkuDetails(3,rm.getPackageName(), 
								"inapp", querySkus);
					} catch (RemoteException e) {
						e.printStackTrace();
						new Logger(LOG_TAG).writeLog("BM Error finding skuDetails");
					}
			        if (skuDetails==null)
			        {
			        	new Logger(LOG_TAG).writeLog("skuDetails = NULL");
			        }
			        else
			        {
			        	// A code of 0 means success. Any other code skips parsing but still
			        	// reaches checkForPurchases and the menu reset below.
			        	int response = skuDetails.getInt("RESPONSE_CODE");
			        	
			        	if (response == 0) 
			        	{
			        		ArrayList<String> responseList =
			        				skuDetails.getStringArrayList("DETAILS_LIST");
			        		
			        		// Emptied only after a successful response, so a failed query leaves
			        		// the earlier entries in place.
			        		rm.getIaf().clearFeatureList();
			        		// Each entry is a JSON string whose productId and price go both into a
			        		// Bundle in the shared list and into the local cache. For example
			        		// {"productId":"evaps","price":"1.99"} adds one Bundle and one
			        		// InAppProduct holding those two strings.
			        		for (String thisResponse : responseList) 
			        		{
			        			JSONObject object=null;
			        			try {
									object = new JSONObject(thisResponse);
									Bundle info=new Bundle();
									info.putString("productId", object.getString("productId"));
									info.putString("price",object.getString("price"));
									rm.getIaf().getAvailableFeatures().add(info);
									
									InAppProduct iap = new InAppProduct();
									iap.sku=object.getString("productId");
									iap.price=object.getString("price");
									mInAppProducts.add(iap);
									
								} catch (JSONException e) {
									e.printStackTrace();
									new Logger(LOG_TAG).writeLog("Error creating JSON Object");
									new Logger(LOG_TAG).writeException(e);
								}
			        			 
			        			
			        			
			        			// Second pass over the same parsed object: a productId of "evaps"
			        			// marks the feature as offered. A JSON error is logged and the
			        			// loop moves to the next entry.
			        			try
			        			{
			        				String sku=object.getString("productId");
			        				object.getString("price");
			        				if(sku.equals("evaps"))
			        				{
			        					rm.getIaf().EVAPS.featureFoundInAvailableList=true;
			        					
			        				}
			        					
			        					
			        				
			        				
			        			} catch (JSONException e) {
			        				new Logger(LOG_TAG).writeLog("BM Error extracting JSON");
									e.printStackTrace();
								}
			        		}			        	
			        	}
			        	// Runs after the cache is filled, so the getPriceOf call inside
			        	// checkForPurchases can find the price.
			        	checkForPurchases();
			        	rm.sendMessageResetMainMenu();	
			        }
			    }
			};
			th.start();
		}
		else
		{
			new Logger(LOG_TAG).writeLog("BM Service is null");
		}	
	}
	
	/**
	 * Returns one PurchaseStatus for each owned purchase whose JSON parses. It also updates the
	 * EVAPS flags, generates or removes the feature key and pushes settings to the remote side.
	 * The list is empty when the service call fails, the code is non-zero or the data list is
	 * missing.
	 */
	public ArrayList<PurchaseStatus> checkForPurchases()
	{
		ArrayList<PurchaseStatus> status = new ArrayList<PurchaseStatus>();
		Bundle ownedItems=null;
		new Logger(LOG_TAG);


		try {
			ownedItems = mService.getPurchases(3,rm.getPackageName(), 
					"inapp",null);
		} catch (RemoteException e) {
			rm.sendAlertBox("Error", "BM Unable to obtain In-App Purchases");
			e.printStackTrace();
		}
		if(ownedItems!=null)
		{
			int response = ownedItems.getInt("RESPONSE_CODE");
			if (response == 0) 
			{
				ArrayList<String> ownedSkus=null;
				ArrayList<String> purchaseDataList=null;
				ArrayList<String> signatureList=null;
				String continuationToken="";
				
				// Reset first, so the flag ends true only if this response holds an "evaps"
				// purchase.
				rm.getIaf().EVAPS.featureActive=false;
				ownedSkus  = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				purchaseDataList  = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				signatureList  = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
				continuationToken  = ownedItems.getString("INAPP_CONTINUATION_TOKEN");
				// An empty list means nothing is owned. Because force is false, the prompt appears
				// only if the user already asked for EVAPS.
				if (purchaseDataList!=null &&  purchaseDataList.size()==0)
				{
					String productPrice = this.getPriceOf("evaps");
					notifyUserOfNeedToPurchaseEVAPS(false,productPrice);
				}
				if (ownedSkus!=null){Log.d(LOG_TAG,"BM INAPP Owned item count " + ownedSkus.size());}
				// Returning here also skips SendParmsToRemote and the revoke check below.
				if(purchaseDataList==null)
				{
					Log.w(LOG_TAG,"BM INAPP Purchase data list was null");
					return status;
				}
				
				for (int i=0;i<purchaseDataList.size();i++)
				{
					try
					{
						// Examine all purchases and store them
						PurchaseStatus pc = new PurchaseStatus();
						if (ownedSkus!=null){
							pc.feature_id  = ownedSkus.get(i);}
						else
							pc.feature_id = "XXX";
						if(purchaseDataList!=null)
							pc.purchaseData = purchaseDataList.get(i);
						else
							pc.purchaseData ="";
						if(signatureList!=null)
							pc.signature = signatureList.get(i);
						else
							pc.signature="NONE";

						// A record missing purchaseTime, purchaseState or developerPayload throws,
						// is logged, and is left out of the returned list.
						JSONObject json = new JSONObject(pc.purchaseData);
						pc.purchaseTime = Long.parseLong(json.getString("purchaseTime"));
						pc.purchaseState = json.getString("purchaseState");
						pc.devPayload = json.getString("developerPayload");
						status.add(pc);

					}
					catch(Exception e)
					{
						e.printStackTrace();
						new Logger(LOG_TAG).writeException(e);

					}
					// Runs independently of the block above, so a purchase whose JSON fails to
					// parse can still activate the feature when its SKU matches. The three lists
					// are read at the same index.
					try
					{
						// Go through the purchases one by one and mark
						// owned features as active
						String s = purchaseDataList.get(i);
						String signature="X";
						
						if(signatureList!=null)
							signature= signatureList.get(i);
					
						String sku = ownedSkus.get(i);


						// Marks the feature active and calls GenerateFeatureKey with the SKU and
						// rm.uniqueID.
						if (sku.equals("evaps"))
						{
							rm.getIaf().EVAPS.featureActive=true;
							AddonFeatureManager fm = new AddonFeatureManager();
							fm.GenerateFeatureKey("evaps",rm.uniqueID,rm);
							signature.equals(Constants.APP_SIGNATURE);
						}	
					}
					catch(Exception e)
					{
						rm.sendShortToast("Exception verifying purchases " + e.getMessage());
						new Logger(LOG_TAG).writeLog("Exception verifying purchases" + e.getMessage());
						e.printStackTrace();
					}	
				}

				for (int i=0;i<status.size();i++)
				{
					PurchaseStatus status1 = status.get(i);
					
					SimpleDateFormat s = new SimpleDateFormat("dd M yyyy HH:mm");
				}

				rm.SendParmsToRemote();
			}
			
			// Offered but not owned, and EVAPS.sku must be set. Any non-null response reaches this
			// check; after a non-zero code, featureActive keeps its earlier value.
			if( (rm.getIaf().EVAPS.featureFoundInAvailableList==true) &&
					(rm.getIaf().EVAPS.featureActive==false)&&rm.getIaf().EVAPS.sku!=null)
			{
				/*
				 * Feature is offered but not owned, so revoke it
				 * and notify user.
				 */
				AddonFeatureManager fm = new AddonFeatureManager();
				fm.RemoveFeaturePrivilege(rm.getIaf().EVAPS.sku,rm);
				rm.sendAlertBox("Feature not available", "Feature " + rm.getIaf().EVAPS.sku + " was found to be non-extant in your Google Play profile.  If you believe this is an error, please contact support@radarapp.example");
				new Logger(LOG_TAG).writeLog("Revoked feature " + rm.getIaf().EVAPS.sku);
				rm.SendParmsToRemote();
			
			}
		}
		return status;
	}
	
	/**
	 * Linear search that returns the first match's price, or an empty string when the SKU is
	 * absent or the cache is not filled yet.
	 */
	private String getPriceOf(String skuToCheck)
	{
		String price="";
		for (int i=0;i<mInAppProducts.size();i++)
		{
			InAppProduct iap = mInAppProducts.get(i);
			if (iap.sku.equals(skuToCheck))
			{
				price = iap.price;
				break;
			}
		}
		return price;		
	}
	
	/**
	 * Shows the purchase dialog only when force is true or the user already asked for EVAPS. Any
	 * non-null pricefix, including an empty string, replaces the stored price first.
	 */
	public void notifyUserOfNeedToPurchaseEVAPS(boolean force,String pricefix)
	{
		if(force==true||rm.getIaf().EVAPS.featureRequested==true)
		{
		
			if(pricefix!=null)
				rm.getIaf().EVAPS.price=pricefix;
			final String price = rm.getIaf().EVAPS.price;
			// The dialog is built on the UI thread because checkForPurchases may call this from
			// the billing worker thread.
			rm.runOnUiThread(new Runnable() {
				public void run() {
					
					
					final WebviewInquiry wvi = new WebviewInquiry(rm,
							"http://radarapp.example/dialogs/evaps.php", "Add EVAPS " + price + " \n(One Time)", rm.getString(R.string.maybe_later));
					
					wvi.setOnResultListener(new WebviewInquiry.OnResultListener() {
						public void returnResult(boolean result) {
							// Accepting starts the purchase. Declining clears featureRequested and
							// saves it, so later calls without force show nothing, and then alerts
							// the user.
							if (result) {
								purchaseEvaps(rm);
							}
							else
							{
								rm.getIaf().EVAPS.featureRequested=false;
								rm.SavePreferences();
								
							}
							if(result==false)
								rm.sendAlertBox("Maybe later...", "Thank you for considering EVAPS.  If you'd like to add it in the future, just visit Menu>Settings>In App Purchases");
										
								}
					});
					wvi.show();

				}
			});	
		}
	}
	
	/**
	 * Must be fed from the activity's onActivityResult. Only code 10001 is handled, and results
	 * other than RESULT_OK are ignored.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		
		// 10001 is the request code used by purchaseEvaps
		if(requestCode==10001)
		{
			String sku = "";
			int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
		    String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		
			if (resultCode == Activity.RESULT_OK) 
			{	
				try {
					// The purchase JSON's productId picks the feature. For "evaps" it generates
					// the key and reruns checkForPurchases so the flags and remote settings update
					// at once; a parse error is reported as a failed purchase.
					JSONObject jo = new JSONObject(purchaseData);
					sku = jo.getString("productId");
					if(sku.equals("evaps"))
					{
						rm.sendAlertBox("Thank you", "You have purchased: " + this.lookupSku(sku) + "\nPlease exit via the back key and restart the program to enable the feature.  The feature is enabled via Menu>Settings/General Preferences/EVAPS");
						AddonFeatureManager fm = new AddonFeatureManager();
						fm.GenerateFeatureKey(sku, rm.uniqueID,rm);
						checkForPurchases();
					}
					
					new Logger(LOG_TAG).writeLog("BM Succesfully Purchased" + lookupSku(sku));	
				} catch (JSONException e) {
					rm.sendAlertBox("We're sorry", "Your attempt to purchase " + this.lookupSku(sku) + 
							" did not succeed");
					new Logger(LOG_TAG).writeLog("BM Attempt to purchase " + lookupSku(sku) + " did not succeed");
					e.printStackTrace();
				}
		    }
		}
	}
	/**
	 * Requests a buy intent for "evaps" with rm.uniqueID as the developer payload, then launches
	 * it with code 10001 so the result reaches handleActivityResult. A non-zero response code does
	 * nothing.
	 */
	public void purchaseEvaps(RadarMain rm)
	{
        if (mService != null)
        {
        	try {
            	Bundle buyIntentBundle = mService.getBuyIntent(3, rm.getPackageName(), "evaps", "inapp", rm.uniqueID);
                int response = buyIntentBundle.getInt("RESPONSE_CODE");
                if (response == 0){
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    rm.startIntentSenderForResult(pendingIntent.getIntentSender(), 10001,
                    	new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                    	Integer.valueOf(0));
                }
        	} catch (RemoteException e) {
        		rm.sendAlertBox("Error", "Unable to initiate In-App purchase due to Remote Exception");
        		new Logger(LOG_TAG).writeException(e);
        		e.printStackTrace();
        	} catch (IntentSender.SendIntentException e) {
        		rm.sendAlertBox("Error", "Unable to initiate In-App purchase due to SendIntent Exception");
        		new Logger(LOG_TAG).writeException(e);
        	 	e.printStackTrace();
        	}
        }
        else 
        {
        	rm.sendAlertBox("Error", "Unable to initiate In-App purchase");
        	new Logger(LOG_TAG).writeLog("Unable to initiate In-App purchase");
        }

	}
	/**
	 * Maps "evaps" to its display name; any other SKU gives "NONE".
	 */
	private String lookupSku(String sku)
	{
		String s="NONE";
		if(sku.equals("evaps"))
			s="EVAPS";
		return s;
	}
}
