package com.BradaNex.Radar.DataStructures;

/**
 * A named map point and where it last landed on the screen (x, y in canvas pixels).
 */
public class Label {

	public String name;
	public double lat;
	public double lon;
	public short x;
	public short y;
	public boolean inview;

	public Label(String name, double lat, double lon){
		this.name = name;
		this.lat = lat;
		this.lon = lon;
	}
}
