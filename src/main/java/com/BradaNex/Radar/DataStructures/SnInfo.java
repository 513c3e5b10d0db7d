/*
 * Public data record for one named point with coordinates, ids, a view flag, an epoch and a screen
 * position.
 */
package com.BradaNex.Radar.DataStructures;

public class SnInfo {
	
	public String name;
	public double lat;
	public double lon;
	public double video;
	public int id;
	public int icontype;
	public String usertype;
	public boolean inview;
	public long epochtime;
	public short x;
	public short y;
	public short direction;
	
	public SnInfo(){
		super();
	}
	
	/**
	 * Sets only name and coordinates; other fields keep zero, false or null.
	 */
	public SnInfo(String name, double lat, double lon){
		this.name = name;
		this.lat = lat;
		this.lon = lon;
	}

}
