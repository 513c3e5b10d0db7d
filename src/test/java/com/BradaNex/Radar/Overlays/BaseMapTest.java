/*
 * Builds the KTLX base map from the files the local test servers hand out and checks where it
 * lands. The first test downloads the site's shapefile archive, unpacks it into gis/ktlx/, and
 * checks that ShapePlotter's county loops reach StandInGL at the map units CoordinateConversion
 * gives. The second test loads the GIS database and has CountyPlotter and CityPlotter place their
 * names through a Projector set up like RadarRenderer's frame. Those positions are compared with
 * canvasPixel, which works the same perspective out by hand, and PlotText is shown to skip a layer
 * with no names. frameProjector and canvasPixel share W, H and ZOOM and must agree.
 */
package com.BradaNex.Radar.Overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.location.Location;
import android.opengl.GLU;

import com.BradaNex.Internet.PYKFile;
import com.BradaNex.Radar.DataStructures.Label;
import com.BradaNex.Radar.Full.ColorStyleManager;
import com.BradaNex.Radar.Full.Constants;
import com.BradaNex.Radar.Full.CoordinateConversion;
import com.BradaNex.Radar.Full.Projector;
import com.BradaNex.Sql.GisSqlManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import standin.StandInGL;
import standin.StandInServer;

/**
 * The base map of KTLX from the stand-in map servers: county lines drawn from the site's shapefile
 * archive at their map units, and county and city names placed on the screen by OverlayView's plotters.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BaseMapTest {

	/**
	 * The site, and so the origin of map units: latLonToGl(LAT0, LON0, lat, lon) gives a place's
	 * offset from it.
	 */
	private static final double LAT0 = 35.3331, LON0 = -97.2778;
	/**
	 * Viewport size, used by the projector, the plotters and canvasPixel alike.
	 */
	private static final int W = 800, H = 600;
	private static final float ZOOM = 0.4f;

	/**
	 * The servers are started once for the whole class.
	 */
	@BeforeClass
	public static void server() throws Exception {
		StandInServer.start();
	}

	/**
	 * A new Location each call, so no test sees another's changes.
	 */
	private static Location site() {
		Location l = new Location("");
		l.setLatitude(LAT0);
		l.setLongitude(LON0);
		return l;
	}

	@Test
	public void countyLinesOfTheSiteArchiveAreDrawnAtMapUnits() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		PYKFile pf = new PYKFile();
		String archive = Constants.appPath + "gis/ktlx.tar.gz";
		// getFile returns 0 here when the download succeeds.
		assertEquals(0, pf.getFile(ctx, "http://www.gisfiles.example/GIS_0f/roads_a/ktlx/ktlx.tar.gz", archive));
		// Gunzips the archive, then untars the result under gis/ktlx/, where shapePlot looks for
		// "ktlx/ktlx".
		pf.untar(pf.unGzip(ctx, archive), Constants.appPath + "gis/ktlx/");

		ShapePlotter cp = new ShapePlotter(40002, "c", 1200, "counties");
		cp.shapePlot(site(), "ktlx/ktlx", "c");
		cp.setColor(0xffc0c0c0, 1);
		StandInGL stand = new StandInGL();
		// The plotter draws into the recording GL, so its calls can be read back in order.
		cp.draw(stand.gl);

		List<StandInGL.Call> loops = stand.calls("glDrawElements");
		// One loop per cell of the served county grid.
		assertEquals(81, loops.size());   // 9 x 9 county cells of 0.5 degree
		CoordinateConversion cc = new CoordinateConversion();
		// First cell: from 33.0 N, 99.5 W (four cells south-west of the site's cell).
		double[][] corners = { { 33.0, -99.5 }, { 33.5, -99.5 }, { 33.5, -99.0 }, { 33.0, -99.0 } };
		StandInGL.Call first = loops.get(0);
		assertEquals(GL10.GL_LINE_LOOP, first.intArg(0));
		for (int i = 0; i < corners.length; i++) {
			CoordinateConversion.XYLOC xy = cc.latLonToGl(LAT0, LON0, corners[i][0], corners[i][1]);
			// Exact match with a tolerance of 0, since both sides come from the same conversion.
			assertEquals(xy.y, first.vertices[2 * i], 0);
			assertEquals(xy.x, first.vertices[2 * i + 1], 0);
		}
	}

	@Test
	public void countyAndCityNamesArePlacedOverTheMap() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		assertEquals(0, new PYKFile().getFile(ctx, "http://radar-files.example/GIS_0f/gissql", Constants.appPath + "database/gissql"));
		GisSqlManager gis = new GisSqlManager(ctx);
		// The downloaded database needs no further setup here, and initializeGisSql returns false
		// for it.
		assertFalse(gis.initializeGisSql());

		StandInGL stand = new StandInGL();
		Projector proj = frameProjector(stand.gl);
		int[] viewport = { 0, 0, W, H };

		CountyPlotter counties = new CountyPlotter(ctx, gis.sqlgis);
		assertFalse(counties.UpdateView(viewport, proj, site(), site(), W, H, ZOOM, null));
		Label oklahoma = null;
		for (Label l : counties.label) if (l.name.equals("Oklahoma")) oklahoma = l;
		assertNotNull(oklahoma);
		// The plotters keep pixels as shorts, so the expected float is cast the same way before
		// comparing.
		float[] expected = canvasPixel(35.5514, -97.4075);
		assertEquals((short) expected[0], oklahoma.x);
		assertEquals((short) expected[1], oklahoma.y);
		assertTrue(oklahoma.inview);

		CityPlotter cities = new CityPlotter(ctx, gis.sqlgis);
		cities.UpdateView(viewport, proj, site(), site(), W, H, ZOOM, new ColorStyleManager());
		CityData okc = null;
		for (CityData c : cities.cda) if (c.name.equals("Oklahoma City")) okc = c;
		assertNotNull(okc);
		expected = canvasPixel(35.4676f, -97.5164f);
		assertEquals((short) expected[0], okc.glux, 0);
		assertEquals((short) expected[1], okc.gluy, 0);

		// a label layer handed no names yet is skipped, and its labels are built once they come
		PlotText names = new PlotText(W, H, 12f, 0xffffffff, "T", 0, 0, (short) 0);
		names.PlotStrings(stand.gl, site(), null, null, null);
		names.PlotStrings(stand.gl, site(), new String[]{"Oklahoma City"}, new float[]{35.4676f}, new float[]{-97.5164f});
		assertTrue(names.labelsReadyToPlot);
	}

	/** The projector as RadarRenderer leaves it: perspective and the frame's modelview, no pan. */
	private static Projector frameProjector(GL10 gl) {
		// Matches the frame: a 45 degree perspective from 1 to 1000, then a move of 1000 along -z,
		// scaled by ZOOM and by the aspect ratio on x and y, with no pan.
		Projector p = new Projector();
		p.setCurrentView(0, 0, W, H);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		GLU.gluPerspective(gl, 45.0f, (float) W / H, 1f, 1000f);
		p.getCurrentProjection(gl);
		p.getCurrentModelView(gl);
		gl.glLoadIdentity();
		gl.glTranslatef(0, 0, -1000);
		gl.glScalef(ZOOM, ZOOM, ZOOM);
		gl.glScalef((float) W / H, (float) W / H, 1);
		p.getCurrentModelView(gl);
		return p;
	}

	/** Canvas pixel (y down) of a place, from the perspective of the frame worked by hand. */
	private static float[] canvasPixel(double lat, double lon) {
		CoordinateConversion.XYLOC xy = new CoordinateConversion().latLonToGl(LAT0, LON0, lat, lon);
		// f is the perspective's cotangent of half the 45 degree field, about 2.414. The map's y
		// goes to eye x and minus its x to eye y, both scaled by ZOOM and the aspect; dividing by
		// the depth of 1000 gives normalised coordinates, then pixels. The site itself, (0, 0),
		// lands at (400, 300), the middle of the 800 x 600 view.
		double f = 1 / Math.tan(Math.toRadians(22.5)), aspect = (double) W / H;
		double ex = ZOOM * aspect * xy.y, ey = -ZOOM * aspect * xy.x;
		return new float[] { (float) (W / 2.0 * (1 + f / aspect * ex / 1000)), (float) (H / 2.0 * (1 + f * ey / 1000)) };
	}
}
