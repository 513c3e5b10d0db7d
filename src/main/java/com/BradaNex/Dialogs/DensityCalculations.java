package com.BradaNex.Dialogs;

import com.BradaNex.Radar.Full.RadarMain;

/*
 * Helper that derives the screen density scale from the larger of the x and y dpi values
 */
public class DensityCalculations {

	/**
	 * Scale against the 160 dpi baseline, e.g. 320 dpi gives 2.0.
	 */
	public static float getDensity(RadarMain rm){
		float xdpi = rm.getResources().getDisplayMetrics().xdpi;
		float ydpi = rm.getResources().getDisplayMetrics().ydpi;
		float normal = 0;
		if (xdpi > ydpi) normal=xdpi;
		else normal=ydpi;
		return normal / 160;
	}

}
