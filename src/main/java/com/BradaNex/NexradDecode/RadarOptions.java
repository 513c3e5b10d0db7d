/*
 * Options carried through symbology decoding into DataDisplayPackets.
 */
package com.BradaNex.NexradDecode;

public class RadarOptions {
	
	public boolean evaps;
}
