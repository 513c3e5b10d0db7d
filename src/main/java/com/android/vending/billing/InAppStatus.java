/*
 * Shows the app's in-app products as a list, each row giving the product's upper-cased SKU, its
 * price and whether it was bought. onCreate installs the row click handler and calls startserver,
 * which binds to the billing service. When the connection arrives, getListOfFeatures fills
 * mProdlist from a SKU details query, getPurchaseStatus marks the owned products, and one row is
 * built per product in the same order. That order matters, because purchases only mark products
 * already in mProdlist. Tapping an unbought row closes the screen and, two seconds later,
 * broadcasts a buy request carrying the SKU and price.
 */
package com.android.vending.billing;

import android.app.ListActivity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.BradaNex.Radar.Full.Constants;
import com.BradaNex.Radar.Full.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppStatus extends ListActivity
{
	private ServiceConnection mBillingServiceConn;
	private IInAppBillingService mService;
	private final String mLogTag = InAppStatus.class.getSimpleName();
	private static final boolean mVerbose = false;
	/**
	 * Row texts, filled on connection with one entry per product in mProdlist order, so row
	 * position i shows product i.
	 */
	private ArrayList<String> mListItems;
	private ArrayList<InAppProduct> mProdlist = new ArrayList<InAppProduct>();
	private ArrayAdapter<String> arrayAdapter;
	private ListView mList;
	private InAppStatus mContext;
	

	@Override
	protected void onResume()
	{
		super.onResume();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mListItems = new ArrayList<String>();
		mContext = this;
		mList = this.getListView();
		mList.setOnItemClickListener( new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{

				// Rows and products share indexes, so the position picks the product; positions
				// past the product count do nothing.
				if (position < mProdlist.size())
				{
					InAppProduct iap = mProdlist.get(position);
					TextView  tv = (TextView) view;
					// Only rows built with the not-purchased text start a purchase; tapping a
					// purchased row does nothing.
					if (tv.getText().toString().contains("Tap to learn"))
					{
						Intent i = new Intent();
						i.putExtra("FORCEEXIT", 1);
						// The caller receives result code 1 with FORCEEXIT set to 1, and the
						// screen closes before the purchase broadcast goes out.
						InAppStatus.this.setResult(1, i);
						InAppStatus.this.finish();
						final String buysku = iap.sku;
						final String price = iap.price;
						Thread t = new Thread()
						{
							public void run()
							{
								try
								{
									// Waits 2000 ms so the broadcast follows the finish; if
									// interrupted, the trace is printed and the broadcast is still
									// sent.
									sleep(2000);
								}
								catch (InterruptedException e)
								{
									e.printStackTrace();
								}		
								Intent intent = new Intent();
								// Lets the broadcast reach receivers in packages that are in the
								// stopped state.
								intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
								intent.setAction("com.BradaNex.Radar.Full.RadarMain.BUY");
								intent.putExtra("sku", buysku);
								intent.putExtra("price", price);
								InAppStatus.this.getApplicationContext().sendBroadcast(intent);
								Log.d(mLogTag, "Launching Broadcast Intent to start purchase of " + buysku);
							}	//run()							
						};
						t.start();
					}
				}
			}
		});
		startserver(mListItems);	 
	}
	
	private void startserver(ArrayList<String> listItems)
	{
		
		mBillingServiceConn = new ServiceConnection()
		{
	
			@Override
			public void onServiceDisconnected(ComponentName name)
			{

				new Logger(mLogTag).writeLog("In app billing server disconnected");		
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				
				new Logger(mLogTag).writeLog("In App Billing Server Connected");
				mService = IInAppBillingService.Stub.asInterface(service);		
				// getListOfFeatures must run first, since getPurchaseStatus only flags entries it
				// finds in mProdlist.
				getListOfFeatures(mBillingServiceConn, mService);
				getPurchaseStatus(mBillingServiceConn, mService);
				for (int i = 0; i < mProdlist.size(); i++)
				{
					String pstat;
					InAppProduct iap = mProdlist.get(i);
					if (iap.featureActive)
					{
						SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm");
						// The timestamp is the purchase time in milliseconds; month names follow
						// the device's default locale, while String.format itself uses Locale.US.
						pstat = String.format(Locale.US, " Purchased on %s", sdf.format(new Date(iap.timestamp)));
					}
					else
					{
						pstat = " Not purchased - Tap to learn more";
					}
					// Both status texts start with a space, so two spaces follow the closing
					// parenthesis; for SKU evaps a row begins EVAPS followed by the price in
					// parentheses.
					listItems.add(String.format("%s (%s) %s", iap.sku.toUpperCase(Locale.US), iap.price, pstat));        
					
					Log.d(mLogTag, listItems.get(listItems.size() - 1));
					
				}	//each product in the list			
				arrayAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, listItems);
				setListAdapter(arrayAdapter);			
			}

		};		//serviceconnection
		
		if (mBillingServiceConn != null)
		{
			Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
			serviceIntent.setPackage("com.android.vending");
			// Bound through the application context with BIND_AUTO_CREATE, so the service is
			// created if it is not running.
			this.getApplicationContext().bindService(serviceIntent, mBillingServiceConn, Context.BIND_AUTO_CREATE);       
		}
	}


	/**
	 * The parameters shadow the fields of the same names; the service parameter must be non-null,
	 * as it is called directly.
	 */
	private void getPurchaseStatus(ServiceConnection mBillingServiceConn,
			IInAppBillingService mService)
	{
		ArrayList<PurchaseStatus> status = new ArrayList<PurchaseStatus>();
		Bundle ownedItems = null;
		new Logger(mLogTag);
		try
		{
			// API version 3, product type inapp and a null continuation token, which requests the
			// first page of owned items.
			ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
		}
		catch (RemoteException e1)
		{
			e1.printStackTrace();
		}
		if (ownedItems != null)
		{
			int response = ownedItems.getInt("RESPONSE_CODE");
			// Zero is the billing success code; any other code leaves every product unpurchased.
			if (response == 0)
			{
				ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
				ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE");
				ownedItems.getString("INAPP_CONTINUATION_TOKEN");
				if (ownedSkus != null)
						Log.d(mLogTag, "BM INAPP Owned item count " + ownedSkus.size());
				if (purchaseDataList != null)
				{
					for (int i = 0; i < purchaseDataList.size(); i++)
					{
						try
						{
							PurchaseStatus pc = new PurchaseStatus();
							// The SKU, purchase data and signature lists are read as parallel by
							// index, with placeholder values when a list is missing.
							if (ownedSkus != null)
								pc.feature_id = ownedSkus.get(i);
							else 
								pc.feature_id = "XXX";
							
							if (purchaseDataList != null)
								pc.purchaseData = purchaseDataList.get(i);
							else
								pc.purchaseData = "";
							if (signatureList != null)
								pc.signature = signatureList.get(i);
							else 
								pc.signature = "NONE";
							// A missing JSON key or an unparseable time throws and lands in the
							// catch below, so that purchase marks no product.
							JSONObject json = new JSONObject(pc.purchaseData);
							pc.purchaseTime = Long.parseLong(json.getString("purchaseTime"));
							pc.purchaseState = json.getString("purchaseState");
							pc.devPayload = json.getString("developerPayload");
							// Every product whose SKU equals the owned item id is marked active
							// and takes this purchase time.
							for (int k = 0; k < mProdlist.size(); k++)
							{
								InAppProduct iap = mProdlist.get(k);
								if (pc.feature_id.equals(iap.sku))
								{
									iap.featureActive = true;
									iap.timestamp = pc.purchaseTime;
								}
							}
							
							status.add(pc);
						}
						catch (Exception e)
						{
							e.printStackTrace();
							new Logger(mLogTag).writeException(e);        
						}
						try
						{
							String s = purchaseDataList.get(i);
							String signature = "X";
							if (signatureList != null)
								signature = signatureList.get(i);
							String sku = ownedSkus.get(i);
							if (sku.equals("evaps"))
							{
								signature.equals(Constants.APP_SIGNATURE);
							}
						}
						catch (Exception e)
						{
							new Logger(mLogTag).writeLog("Exception verifying purchases" + e.getMessage());
							e.printStackTrace();
						}
					}
				}
			}
		}
	}


	@Override
	protected void onPause()
	{
		super.onPause();
		mBillingServiceConn = null;				
	}

	
	/**
	 * Queries details for the single SKU evaps and appends one InAppProduct for each returned
	 * entry that has both productId and price.
	 */
	private void getListOfFeatures(ServiceConnection mBillingServiceConn,
			IInAppBillingService mService)
	{
		// In app products
		ArrayList<String> skuList = new ArrayList<String>();
		skuList.clear();
		Bundle skuDetails = null;
		skuList.add("evaps");
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		try
		{
			skuDetails = mService.getSkuDetails(3, getPackageName(), "inapp", querySkus);
		}
		catch (RemoteException e1)
		{
			e1.printStackTrace();
			new Logger(mLogTag).writeLog("BM Error finding skuDetails");
		}
		if (skuDetails == null)
		{
			new Logger(mLogTag).writeLog("skuDetails = NULL");
		}
		else
		{
			int response = skuDetails.getInt("RESPONSE_CODE");
			// Products are added only on response code 0; a null bundle or any other code leaves
			// mProdlist unchanged.
			if (response == 0)
			{
				ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
				for (String thisResponse : responseList)
				{
					InAppProduct iap = new InAppProduct();
					JSONObject object = null;
					try
					{
						object = new JSONObject(thisResponse);
					}
					catch (JSONException e1)
					{
						e1.printStackTrace();
						new Logger(mLogTag).writeLog("Error creating JSON Object");
						new Logger(mLogTag).writeException(e1);
					}
					try
					{
						String sku = object.getString("productId");
						String price = object.getString("price");
						iap.sku = sku;
						iap.price = price;
						mProdlist.add(iap);
						sku.equals("evaps");
					}
					catch (JSONException e)
					{
						new Logger(mLogTag).writeLog("BM Error extracting JSON");
						e.printStackTrace();
					}
					
				}
			}
		}
	}

	
	
	
}	//class
