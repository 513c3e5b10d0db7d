/*
 * One color range: fromvalue to tovalue maps to fromColor to toColor; -9999 and transparent mark
 * unset.
 */
package com.BradaNex.Radar.Full;

public class ColorEntry {
	
	public float fromvalue = -9999.0f;
	public float tovalue = -9999.0f;
	public int fromColor = Constants.COLOR_TRANSPARENT;
	public int toColor = Constants.COLOR_TRANSPARENT;
	String label = "";

}
