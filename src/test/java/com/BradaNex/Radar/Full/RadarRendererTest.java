package com.BradaNex.Radar.Full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.BradaNex.FileAcquisition.FileAcquisitionManager;
import com.BradaNex.Sql.OfficeCodes;
import com.BradaNex.Sql.RadarSites;
import com.BradaNex.Sql.SqlManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import javax.microedition.khronos.opengles.GL10;

import standin.StandInGL;
import standin.StandInServer;
import standin.StartApp;

/**
 * A whole frame of KTLX through the GL stand-in: after the first-run files, the site's map download
 * and a decoded radar product from the stand-in servers, onDrawFrame draws the radar texture, the
 * county lines at their map units and the colour bar.
 */
@RunWith(RobolectricTestRunner.class)
public class RadarRendererTest {

	private static final double LAT0 = 35.3331, LON0 = -97.2778;

	@After
	public void stop() {
		StartApp.stop();
	}

	@Test
	public void frameDrawsRadarImageCountyLinesAndColourBar() throws Exception {
		StandInServer.start();
		Application app = RuntimeEnvironment.getApplication();
		FileAcquisitionManager fam = Robolectric.buildActivity(FileAcquisitionManager.class).setup().get();
		for (int i = 0; i < 600 && !fam.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		SqlManager sql = new SqlManager(app);
		new RadarSites(Constants.appPath + "radar_site.dat", app, sql);
		new OfficeCodes(Constants.appPath + "officecodes.1.dat", app, sql);
		app.getSharedPreferences("com.BradaNex.Radar.Full_preferences", 0).edit().putString("rda", "ktlx").commit();
		StartApp.registerService();
		RadarMain rm = StartApp.radarMain();

		StandInGL stand = StartApp.surface(rm);
		StandInGL.Call radar = null, county = null, bar = null;
		CoordinateConversion.XYLOC corner = new CoordinateConversion().latLonToGl(LAT0, LON0, 33.0, -99.5);
		for (int i = 0; i < 600 && (radar == null || county == null || bar == null); i++) {
			stand.calls.clear();
			StartApp.frame(rm, stand);
			for (StandInGL.Call c : stand.calls("glDrawElements")) {
				if (c.intArg(0) == GL10.GL_TRIANGLES && c.texture != 0 && isCentredFan(c.vertices)) radar = c;
				if (c.intArg(0) == GL10.GL_LINE_LOOP && c.vertices.length > 1
						&& c.vertices[0] == corner.y && c.vertices[1] == corner.x) county = c;
			}
			for (StandInGL.Call c : stand.calls("glDrawArrays"))
				if (c.intArg(0) == GL10.GL_TRIANGLE_STRIP && c.texture != 0 && c.vertices.length == 8
						&& c.vertices[2] == -1 && c.vertices[3] == -1 && c.vertices[6] == 1) bar = c;
			Thread.sleep(100);
		}
		assertNotNull("radar texture drawn", radar);
		assertNotNull("county lines drawn", county);
		assertNotNull("colour bar drawn", bar);
		// The colour bar is drawn in NDC (identity modelview), the map in map units under the frame transform.
		assertEquals(1.0f, bar.modelView[0], 0);
		assertEquals(-1000f, radar.modelView[14], 0.01);
		assertTrue(bar.vertices[1] > -1 && bar.vertices[1] < -0.8);
	}

	/** A radar fan: includes the site (0,0) and reaches as far east as west. */
	private static boolean isCentredFan(float[] v) {
		boolean origin = false;
		float minX = 0, maxX = 0;
		for (int i = 0; i + 1 < v.length; i += 2) {
			if (v[i] == 0 && v[i + 1] == 0) origin = true;
			minX = Math.min(minX, v[i]);
			maxX = Math.max(maxX, v[i]);
		}
		return origin && maxX > 100 && Math.abs(maxX + minX) <= 2;
	}
}
