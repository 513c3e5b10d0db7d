package com.android.vending.billing;

//object to hold purchase data

public class PurchaseStatus	
{
	public String feature_id;
	public String purchaseData;
	public String signature;
	public String purchaseState;
	public String devPayload;
	public long purchaseTime;
	
	
}
