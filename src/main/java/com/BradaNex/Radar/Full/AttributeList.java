/*
 * Holds a filter flag and float level, false and 0 by default.
 */
package com.BradaNex.Radar.Full;

public class AttributeList {
	
	public boolean filter;
	public float filter_level;
	
}
