package com.zentero.augmentedreality;

public class CameraCalculations {
	
	public CameraCalculations() {

	}
	
	/*
	 * Returns the angle from x and a diagonal offset z
	 */
	public static double getAngleFromXZ(double x, double z) {
		// Full angle subtended by width x at distance z. For example, x=2 and z=1 gives π/2.
		return 2*Math.atan(x / (2d*z));
	}
	
	/* 
	 * Returns gaze x from angle and z
	 */
	public static double getXFromAngleZ(double angle, double z) {
		return (double) (2d*z*Math.tan(angle/2d));
	}
	
	/*
	 * Returns the angle corrected for camera zoom
	 */
	public static double angleCorrectedForZoom(double angle, double zoompct) {
		// A zoompct of 100 leaves angle unchanged.
		return 2 * Math.atan( (100d/zoompct) * Math.tan( angle/2d ) );
	}

}
