/*
 * Mutable per-SKU record of price plus offered, owned and requested flags.
 */
package com.android.vending.billing;

public class InAppProduct 
{
	public boolean featureFoundInAvailableList;
	public boolean featureActive;
	public boolean featureRequested;
	public String sku;
	public String price;
	public long timestamp;
}
