package com.BradaNex.Radar.Overlays;

public class PointIcons {

	/**
	 * These receive the converted GL position from addPoint, with y stored here and x below.
	 */
	int ICONx; // Location in OpenGL space
	int ICONy; // Location in OpenGL space
	double lat;
	double lon;
	boolean inView;
	String name;
	boolean showName;
	short iconNumber;
	
}
