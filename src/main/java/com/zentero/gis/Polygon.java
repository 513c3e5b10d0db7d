/*
 * Stores vertices as {lat, lon} pairs in insertion order, with the last point joined back to the
 * first, and tests a point by counting edge crossings.
 */
package com.zentero.gis;

import android.location.Location;

import java.util.ArrayList;

/**
 * A lat/lon polygon with an even-odd containment test (x = longitude, y = latitude).
 */
public class Polygon {

	private ArrayList<double[]> points = new ArrayList<>();

	public Polygon() {
	}

	public void clear() {
		points.clear();
	}

	public void addPoint(double lat, double lon) {
		points.add(new double[] { lat, lon });
	}

	/** Mean of the points, or null when there are none. */
	public Location getAverage() {
		if (points.isEmpty()) return null;
		double lat = 0, lon = 0;
		for (double[] p : points) {
			lat += p[0];
			lon += p[1];
		}
		Location l = new Location("");
		l.setLatitude(lat / points.size());
		l.setLongitude(lon / points.size());
		return l;
	}

	public boolean contains(Location loc) {
		return contains(loc.getLatitude(), loc.getLongitude());
	}

	public boolean contains(double lat, double lon) {
		boolean inside = false;
		int n = points.size();
		for (int i = 0, j = n - 1; i < n; j = i++) {
			double[] a = points.get(i);
			double[] b = points.get(j);
			// Only edges that straddle the point's latitude count, which also keeps b[0] - a[0]
			// from being zero. Each such edge whose longitude at that latitude lies east of the
			// point flips inside.
			if ((a[0] > lat) != (b[0] > lat) && lon < (b[1] - a[1]) * (lat - a[0]) / (b[0] - a[0]) + a[1])
				inside = !inside;
		}
		return inside;
	}
}
