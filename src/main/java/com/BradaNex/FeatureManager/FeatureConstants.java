/*
 * Holds a compile-time flag for the ADSB feature, set to true.
 */
package com.BradaNex.FeatureManager;

public class FeatureConstants {
	public static final boolean ADSB = true;
	
}
