/*
 * Holds one city's name, population, coordinates, icon position, justification codes and
 * visibility flag as plain public fields without behavior.
 */
package com.BradaNex.Radar.Overlays;

public class CityData {
	public String name;
	public int population;
	public float lat;
	public float lon;
	public short iconlocx;
	public short iconlocy;
	public short textjustification;		//Text Justification
	public short iconjustification; 	//Icon Justification
	public float glux;
	public float gluy;
	public boolean inView;
}
