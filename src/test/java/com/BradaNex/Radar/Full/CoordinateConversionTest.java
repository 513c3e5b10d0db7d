/*
 * Checks CoordinateConversion against one fixed origin, LAT0 and LON0: latLonToGl turns a point
 * into integer map offsets, x north and y east, latlonFromRadialDist steps out along a bearing and
 * a distance and maps back to the same offsets, and isPointWithinPolygon tests polygons held in
 * fixed-size arrays padded with zeros.
 */
package com.BradaNex.Radar.Full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Map units around the radar (overlays.md 2.2): the worked values, the inverse, and the zero
 * padding of WatchPlot's polygon arrays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CoordinateConversionTest {

	private static final double LAT0 = 35.3331, LON0 = -97.2778;

	private final CoordinateConversion cc = new CoordinateConversion();

	private void assertXy(int x, int y, CoordinateConversion.XYLOC xy) {
		assertEquals("north", x, xy.x);
		assertEquals("east", y, xy.y);
	}

	@Test
	public void latLonToGlGivesTenthsOfNauticalMilesNorthAndEast() {
		// One degree of latitude north is 60 NM, which is 600 map units of 0.1 NM, with no east
		// offset.
		assertXy(600, 0, cc.latLonToGl(LAT0, LON0, 36.3331, -97.2778));
		// The float overload, one degree east at the same latitude: the pinned result is 2 north
		// and 489 east.
		assertXy(2, 489, cc.latLonToGl(LAT0, LON0, 35.3331f, -96.2778f));
		assertXy(-796, -608, cc.latLonToGl(LAT0, LON0, 34.0, -98.5));
		assertXy(0, 0, cc.latLonToGl(LAT0, LON0, LAT0, LON0));
	}

	@Test
	public void latlonFromRadialDistIsTheInverseOfTheMap() {
		double[] p = cc.latlonFromRadialDist(LAT0, LON0, 45, 100);
		// Bearing 45 and 100 NM is 1000 map units, so each axis gets 1000 times sin 45, about
		// 707.1, and the map gives back 707 north and 707 east.
		assertEquals(36.5028, p[0], 1e-4);
		assertEquals(-95.8117, p[1], 1e-4);
		CoordinateConversion.XYLOC back = cc.latLonToGl(LAT0, LON0, p[0], p[1]);
		assertEquals(707, back.x);
		assertEquals(707, back.y);
	}

	@Test
	public void zeroPaddingOfAWatchPolygonAddsNoEdges() {
		// Only the first five slots hold the closed square; the other fifteen stay 0 and must not
		// act as a vertex at (0,0).
		float[] lats = new float[20], lons = new float[20];
		float[][] square = { { 35, -98 }, { 35, -97 }, { 36, -97 }, { 36, -98 }, { 35, -98 } };
		for (int i = 0; i < square.length; i++) {
			lats[i] = square[i][0];
			lons[i] = square[i][1];
		}
		assertTrue(cc.isPointWithinPolygon(lats, lons, 35.5, -97.5));
		assertFalse(cc.isPointWithinPolygon(lats, lons, 35.5, -96.5));
		// Between the edges a (0,0) vertex would add: inside them, but not in the watch.
		assertFalse(cc.isPointWithinPolygon(lats, lons, 18.0, -49.7));
	}
}
