package com.BradaNex.Radar.Full;

import com.BradaNex.NexradDecode.GisTools;
import com.zentero.gis.Polygon;

/**
 * Converts between latitude/longitude and map units. The map is an azimuthal equidistant
 * projection about the radar, in tenths of a nautical mile (Constants.scalingfactor), with one
 * degree of arc taken as 60 NM. XYLOC.x is the north offset and XYLOC.y the east offset.
 */
public class CoordinateConversion
{
	private static final double EARTHRADIUSNM = 10800.0 / Math.PI;

	public static class XYLOC
	{
		public int x;
		public int y;
	}

	public CoordinateConversion()
	{
	}

	public XYLOC latLonToGl(double lat0, double lon0, float lat, float lon)
	{
		return latLonToGl(lat0, lon0, (double) lat, (double) lon);
	}

	public XYLOC latLonToGl(double lat0, double lon0, double lat, double lon)
	{
		double p0 = Math.toRadians(lat0);
		double p1 = Math.toRadians(lat);
		double dl = Math.toRadians(lon - lon0);
		double sdp = Math.sin((p1 - p0) / 2);
		double sdl = Math.sin(dl / 2);
		double a = sdp * sdp + Math.cos(p0) * Math.cos(p1) * sdl * sdl;
		double dist = EARTHRADIUSNM * 2 * Math.asin(Math.min(1.0, Math.sqrt(a)));
		double bearing = Math.atan2(Math.sin(dl) * Math.cos(p1),
				Math.cos(p0) * Math.sin(p1) - Math.sin(p0) * Math.cos(p1) * Math.cos(dl));
		XYLOC xy = new XYLOC();
		xy.x = (int) Math.round(Constants.scalingfactor * dist * Math.cos(bearing));
		xy.y = (int) Math.round(Constants.scalingfactor * dist * Math.sin(bearing));
		return xy;
	}

	/**
	 * Even-odd test in (lon, lat). Pairs of 0,0 are unused slots of a padded array and are skipped.
	 */
	public boolean isPointWithinPolygon(float[] lats, float[] lons, double lat, double lon)
	{
		Polygon polygon = new Polygon();
		for (int i = 0; i < Math.min(lats.length, lons.length); i++)
		{
			if (lats[i] != 0 || lons[i] != 0) polygon.addPoint(lats[i], lons[i]);
		}
		return polygon.contains(lat, lon);
	}

	/** The inverse of latLonToGl: the point at a bearing and distance in nautical miles. Returns {lat, lon}. */
	public double[] latlonFromRadialDist(double lat, double lon, double bearingDeg, double distNm)
	{
		return new GisTools().latlonFromRadialDist(lat, lon, bearingDeg, distNm);
	}
}
