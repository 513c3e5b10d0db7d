/*
 * Plain data record for one report: icon screen position, place and text fields, coordinates,
 * issue epoch and item indices.
 */
package com.BradaNex.Radar.DataStructures;

public class LSRData {
	public int ICONx;
	public int ICONy;
	public String city;
	public String county;
	public String state;
	public String source;
	public String remarks;
	public String type;
	public String magnitude;
	public float lat;
	public float lon;
	public long issueEpoch;
	public int itemType;
	public int itemNumber;

}
