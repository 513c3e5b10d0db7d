/*
 * Gives a fixed answer: checkDualPol returns true for any site string, null included, and the
 * constructor keeps nothing from its RadarMain argument.
 */
package com.BradaNex.Internet;

import com.BradaNex.Radar.Full.RadarMain;

public class DualPolCheck {
	private static boolean verbose = false;
	private String[] sites = new String[200];
	private int sitecount = 0;
	private static String applicationFilePath = null;
	private final String LOG_TAG = DualPolCheck.class.getSimpleName();

	public DualPolCheck(RadarMain rm) {
	}

	public boolean checkDualPol( String site) {
		return true;
	}
}
