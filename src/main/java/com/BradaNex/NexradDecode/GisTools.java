package com.BradaNex.NexradDecode;

/**
 * Great-circle helpers on a spherical earth, one degree of arc taken as 60 NM as on the map.
 */
public class GisTools {

	private static final double EARTH_RADIUS_NM = 10800.0 / Math.PI;

	/**
	 * The point at a bearing (degrees from north) and distance (nautical miles) from lat/lon.
	 * @return {lat, lon} in degrees
	 */
	public double[] latlonFromRadialDist(double lat, double lon, double bearing, double distance) {
		double d = distance / EARTH_RADIUS_NM;
		double b = Math.toRadians(bearing);
		double lat1 = Math.toRadians(lat);
		double lon1 = Math.toRadians(lon);
		double lat2 = Math.asin(Math.sin(lat1) * Math.cos(d) + Math.cos(lat1) * Math.sin(d) * Math.cos(b));
		double lon2 = lon1 + Math.atan2(Math.sin(b) * Math.sin(d) * Math.cos(lat1), Math.cos(d) - Math.sin(lat1) * Math.sin(lat2));
		return new double[]{Math.toDegrees(lat2), Math.toDegrees(lon2)};
	}
}
