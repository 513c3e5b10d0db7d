/*
 * Drives the whole app under Robolectric through StartApp: each test reaches RadarMain by the real
 * start-up path, draws frames into StandInGL, and then acts as the user would, with touches sent
 * to mGLView, menu clicks and dialog item clicks. The fields rm and gl are set by start(), or
 * assigned directly, and the gesture helpers read them, so one of these must come first. Time is
 * driven by hand: idleFor moves the main looper's clock, and loops of StartApp.frame with
 * Thread.sleep wait for background fetches. Each of those loops has a count limit, so a missing
 * reply ends in a failed assertion rather than a hang.
 */
package com.BradaNex.Radar.Full;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.view.menu.MenuBuilder;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.BradaNex.Dialogs.ColorTableActivity;
import com.BradaNex.Internet.PYKL3WebView;
import com.BradaNex.Sql.RadarData;
import com.BradaNex.Sql.RadarSites;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import standin.StandInGL;
import standin.StartApp;

/**
 * The radar screen as the app joins itself: launcher, first run, EULA, RadarMain with the real
 * service behind its bind, frames drawn through the GL stand-in, and the user's touches and menus.
 */
@RunWith(RobolectricTestRunner.class)
public class RadarMainTest {

	/**
	 * Name of the default preferences file, read and written directly to check what the app
	 * stored.
	 */
	private static final String PREFS = "com.BradaNex.Radar.Full_preferences";

	/**
	 * Set by start() or by the test itself before any helper that touches the map runs.
	 */
	private RadarMain rm;
	private StandInGL gl;

	/** Up to the radar drawn from fetched data. */
	private void start() throws Exception {
		rm = StartApp.startToRadarMain();
		gl = StartApp.surface(rm);
		// The message carries the row count for the current site and product and the renderer's
		// status string, so a failed draw shows whether any data arrived.
		assertTrue("no radar frame drawn; rows " + RadarData.getFileList(rm.sql, rm.mCurrentSelectedRadar, rm.mRequestedProductCode, 5).length
				+ ", status '" + rm.radarRenderer.displayStatusString + "'", StartApp.drawUntilRadar(rm, gl, 60));
	}

	@After
	public void stop() {
		// Runs after every test, failed ones included.
		StartApp.stop();
	}

	private static void idleFor(long ms) {
		// Moves the paused main looper's clock by ms and runs whatever falls due, which is how the
		// debounce and long-press timers fire here.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private static MotionEvent event(long down, int action, float x, float y) {
		// Event time is the current uptime while callers pass one down time for every event of a
		// gesture, so idleFor between events sets how long the gesture lasts.
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
	}

	/** A finger tap on an on-screen button, after the buttons' debounce time. */
	private static void tapButton(View b) {
		// Waits out the debounce first, then keeps the finger down for 50 ms before the up.
		idleFor(1000);
		long down = SystemClock.uptimeMillis();
		b.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, 5, 5));
		idleFor(50);
		b.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, 5, 5));
		// Runs the work the tap posted before the caller checks its result.
		StartApp.idle();
	}

	/** A finger tap on the map and the dialog it opened; tapped again, a little later, if the app's clock moved past a tap (200 ms) meanwhile. */
	private Dialog tapMap(float x, float y) {
		Dialog before = ShadowDialog.getLatestDialog();
		// Up to ten tries, stopping once a new dialog is the latest; each retry first waits 300
		// ms, past the 200 ms tap window, so the next down and up count as a fresh tap.
		for (int i = 0; i < 10 && ShadowDialog.getLatestDialog() == before; i++) {
			if (i > 0) idleFor(300);
			long down = SystemClock.uptimeMillis();
			// Down and up go in back to back, with no idle between them, so the pair stays inside
			// the tap window.
			rm.mGLView.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, x, y));
			rm.mGLView.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, x, y));
			StartApp.idle();
		}
		// Returns the latest dialog even if no new one opened, so callers check its type
		// themselves.
		return ShadowDialog.getLatestDialog();
	}

	private void drag(float x0, float y0, float x1, float y1) {
		long down = SystemClock.uptimeMillis();
		rm.mGLView.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, x0, y0));
		// Five equal steps from start to end; from (300,300) to (400,250) each step moves 20 right
		// and 10 up.
		for (int i = 1; i <= 5; i++)
			rm.mGLView.dispatchTouchEvent(event(down, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5));
		rm.mGLView.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, x1, y1));
		StartApp.idle();
	}

	private static MotionEvent twoFingers(long down, int action, float spread) {
		MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			pp[i] = new MotionEvent.PointerProperties();
			pp[i].id = i;
			pc[i] = new MotionEvent.PointerCoords();
			// Pointer 0 sits spread pixels left of x 400 and pointer 1 the same distance right, so
			// the fingers are 2 times spread apart; a spread going from 50 to 100 doubles the
			// distance from 100 to 200.
			pc[i].x = 400 + (i == 0 ? -spread : spread);
			pc[i].y = 300;
		}
		// One event carrying both pointers, with the two-pointer count passed explicitly.
		return MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void firstRunFromTheLauncherReachesTheRadarDrawnFromFetchedData() throws Exception {
		start();
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(new File(Constants.appPath + "radar_site.dat").length() > 0);
		SharedPreferences sp = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		assertTrue(sp.getBoolean("eula_ok", false));
		assertEquals(sp.getString("PREF_UNIQUE_ID", null), rm.uniqueID);
		assertEquals("kfws", rm.mCurrentSelectedRadar);
		assertEquals(1, RadarData.getFileList(rm.sql, "kfws", 940, 5).length > 0 ? 1 : 0);
		assertTrue(StartApp.text(rm, 9).contains("UTC"));
		assertTrue(StartApp.text(rm, 10).startsWith("KFWS Dallas/Fort Worth"));
		assertEquals("Z 0.5", String.valueOf(rm.getSupportActionBar().getSubtitle()).trim());
	}

	@Test
	public void aProductChosenFromTheMenuIsFetchedAndShown() throws Exception {
		start();
		MenuBuilder menu = new MenuBuilder(rm);
		rm.onCreateOptionsMenu(menu);
		MenuItem velocity = menu.findItem(R.id.selectProductButton).getSubMenu().findItem(Constants.products88dBase + 1);
		assertEquals("Velocity Tilt 1", velocity.getTitle().toString());
		rm.onOptionsItemSelected(velocity);
		assertEquals(990, rm.mRequestedProductCode);
		for (int i = 0; i < 600 && RadarData.getFileList(rm.sql, "kfws", 990, 1).length == 0; i++) {
			StartApp.frame(rm, gl);
			Thread.sleep(100);
		}
		assertTrue(StartApp.drawUntilRadar(rm, gl, 30));
		assertEquals("V 0.5", String.valueOf(rm.getSupportActionBar().getSubtitle()).trim());
	}

	@Test
	public void aSiteChosenInTheSelectionDialogBecomesTheRadarShown() throws Exception {
		start();
		shadowOf(rm).clickMenuItem(R.id.SelectRda);
		StartApp.idle();
		Fragment f = rm.getFragmentManager().findFragmentByTag("RadarSelection");
		Button nearest = null;
		for (int id : new int[] { R.id.button_rda1, R.id.button_rda2, R.id.button_rda3 }) {
			nearest = (Button) f.getView().findViewById(id);
			if (nearest.getText().toString().startsWith("K")) break;   // the nearest WSR-88D
		}
		String site = nearest.getText().toString().substring(0, 4).toLowerCase(Locale.US);
		assertNotEquals("kfws", site);
		nearest.performClick();
		StartApp.idle();
		assertEquals(site, rm.mCurrentSelectedRadar);
		Location l = RadarSites.getRadarLocation(rm.sql, site);
		assertEquals(l.getLatitude(), rm.radarRenderer.GetRdaLocation().getLatitude(), 1e-6);
		assertTrue(f.isRemoving() || !f.isAdded());
		assertEquals(site, rm.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("rda", null));
		for (int i = 0; i < 600 && RadarData.getFileList(rm.sql, site, rm.mRequestedProductCode, 5).length == 0; i++) {
			StartApp.frame(rm, gl);
			Thread.sleep(100);
		}
		assertTrue("no radar data for the new site", RadarData.getFileList(rm.sql, site, rm.mRequestedProductCode, 5).length > 0);
		assertTrue(StartApp.drawUntilRadar(rm, gl, 60));
	}

	@Test
	public void touchPansAndPinchesTheMapAndTheButtonsZoomAndGoHome() throws Exception {
		start();
		float x0 = rm.radarRenderer.centerx, y0 = rm.radarRenderer.centery;
		drag(300, 300, 400, 250);
		StartApp.frame(rm, gl);
		// Dragging 100 right and 50 up must raise both centerx and centery.
		assertTrue(rm.radarRenderer.centerx > x0);
		assertTrue(rm.radarRenderer.centery > y0);

		float z = rm.radarRenderer.zoom;
		long down = SystemClock.uptimeMillis();
		// The first finger goes down at x 350, where pointer 0 of twoFingers sits at spread 50, so
		// the second finger's down keeps it in place.
		rm.mGLView.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, 350, 300));
		// The pointer index 1 goes into the action bits, marking the second finger as the one
		// going down.
		rm.mGLView.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50));
		for (int s = 60; s <= 100; s += 10)
			rm.mGLView.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_MOVE, s));
		rm.mGLView.dispatchTouchEvent(twoFingers(down, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100));
		// The finger distance doubles, so zoom must come out at twice its start, within a
		// tolerance of 0.2 times that start.
		assertEquals(z * 2, rm.radarRenderer.zoom, z * 0.2);

		z = rm.radarRenderer.zoom;
		tapButton(rm.findViewById(2));   // zoom in
		assertTrue(rm.radarRenderer.zoom > z);
		tapButton(rm.findViewById(3));   // zoom out
		tapButton(rm.findViewById(3));
		assertTrue(rm.radarRenderer.zoom < z);

		tapButton(rm.findViewById(16));  // home: no fix yet, so the radar at the centre
		assertEquals(0f, rm.radarRenderer.centerx, 0f);
		assertEquals(0.4f, rm.radarRenderer.zoom, 0f);
	}

	@Test
	public void loopFetchesHistoryAndNextPrevLatestStepTheFrames() throws Exception {
		start();
		tapButton(rm.findViewById(4));   // loop
		assertTrue(rm.radarRenderer.isLooping());
		assertEquals(GLSurfaceView.RENDERMODE_CONTINUOUSLY, rm.mGLView.getRenderMode());
		// Polls up to 600 frames, 100 ms apart, until three stored frames of kfws history exist.
		for (int i = 0; i < 600 && RadarData.getFileList(rm.sql, "kfws", 940, 3).length < 3; i++) {
			StartApp.frame(rm, gl);
			Thread.sleep(100);
		}
		assertEquals(3, RadarData.getFileList(rm.sql, "kfws", 940, 3).length);

		tapButton(rm.findViewById(6));   // prev
		assertFalse(rm.radarRenderer.isLooping());
		// loopindex counts back from the latest frame: the first prev stops the loop and gives 1,
		// a second prev 2, next goes back to 1, and latest returns to 0.
		assertEquals(1, rm.radarRenderer.loopindex);
		tapButton(rm.findViewById(6));
		assertEquals(2, rm.radarRenderer.loopindex);
		tapButton(rm.findViewById(7));   // next
		assertEquals(1, rm.radarRenderer.loopindex);
		tapButton(rm.findViewById(5));   // latest
		assertEquals(0, rm.radarRenderer.loopindex);
		// Leaving the loop puts the view back to drawing only when asked.
		assertEquals(GLSurfaceView.RENDERMODE_WHEN_DIRTY, rm.mGLView.getRenderMode());
	}

	@Test
	public void aTapOnTheColourBarOpensTheLegendAndOneNearAStormItsPopup() throws Exception {
		start();
		// A tap two pixels above the bottom edge lands on the colour bar.
		Dialog d = tapMap(400, StartApp.HEIGHT - 2);
		assertTrue(String.valueOf(d), d instanceof ColorTableActivity);
		assertTrue(d.isShowing());
		d.dismiss();

		// storm cell A of the stand-in, 40 km north-east of KFWS, in the middle of the map
		double[] ll = new CoordinateConversion().latlonFromRadialDist(rm.radarloc.getLatitude(), rm.radarloc.getLongitude(), 45, 40 / 1.852);
		// latlonFromRadialDist takes nautical miles, hence 40 km divided by 1.852; bearing 45 is
		// north-east.
		Location storm = new Location("");
		storm.setLatitude(ll[0]);
		storm.setLongitude(ll[1]);
		// Centring the map on the storm puts it under the screen centre that the next tap hits.
		rm.setCenter(storm);
		StartApp.frame(rm, gl);
		d = tapMap(StartApp.WIDTH / 2f, StartApp.HEIGHT / 2f);
		assertTrue(String.valueOf(d), d instanceof com.BradaNex.Dialogs.TapDialog);
		String cities = ((TextView) d.findViewById(R.id.textCities)).getText().toString();
		// Every line must read as a whole number, "mi", a compass direction and a place name
		// ending in a newline, and both Dallas and Fort Worth must be among them.
		assertTrue(cities, cities.matches("(\\d+ mi [NSEW]+ of [A-Za-z ]+\n)+") && cities.contains(" of Dallas\n") && cities.contains(" of Fort Worth\n"));
		// The text holds two heights, each followed by an apostrophe and a word in capitals;
		// splitting on that pattern leaves the two numbers.
		String[] beam = ((TextView) d.findViewById(R.id.textBeamHt)).getText().toString().split("' [A-Z]+ ?");
		float site = StartApp.radarPlot(rm).rdaAltitude;
		assertTrue(site > 0);
		// The two heights must differ by the site's altitude, to within 1.
		assertEquals(site, Float.parseFloat(beam[0]) - Float.parseFloat(beam[1]), 1f);
	}

	@Test
	public void aLongPressOpensItsMenuAndSelectSiteSwitchesToTheSiteThere() throws Exception {
		start();
		rm.setCenter(RadarSites.getRadarLocation(rm.sql, "ktlx"));
		StartApp.frame(rm, gl);
		long down = SystemClock.uptimeMillis();
		rm.mGLView.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, StartApp.WIDTH / 2f, StartApp.HEIGHT / 2f));
		// Holding the finger for 2000 ms of looper time fires the long press, which opens the item
		// menu.
		idleFor(2000);
		assertTrue(rm.mGLView.LONG_PRESS_DETECTED);
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence first = shadowOf(menu).getItems()[0];
		// The first item names the site under the centre, KTLX here.
		assertTrue(first.toString(), first.toString().startsWith("Select RDA/Location:\nKTLX"));
		rm.mGLView.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, StartApp.WIDTH / 2f, StartApp.HEIGHT / 2f));
		// Lifting the finger clears the long-press flag and must not also open a TapDialog.
		assertFalse(rm.mGLView.LONG_PRESS_DETECTED);
		assertFalse(ShadowDialog.getLatestDialog() instanceof com.BradaNex.Dialogs.TapDialog);

		shadowOf(menu).clickOnItem(0);
		StartApp.idle();
		assertEquals("ktlx", rm.mCurrentSelectedRadar);
		assertEquals(35.3331, rm.radarRenderer.GetRdaLocation().getLatitude(), 1e-4);

		// The same site again: no change of zoom (the site ids differ only in case).
		rm.radarRenderer.zoom = 2.0f;
		StartApp.frame(rm, gl);   // the frame after a site change only releases textures
		StartApp.frame(rm, gl);
		rm.mGLView.dispatchTouchEvent(event(SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, StartApp.WIDTH / 2f, StartApp.HEIGHT / 2f));
		idleFor(2000);
		menu = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(menu).getItems()[0].toString().startsWith("Select RDA/Location:\nKTLX"));
		shadowOf(menu).clickOnItem(0);
		StartApp.idle();
		assertEquals("ktlx", rm.mCurrentSelectedRadar);
		// The zoom set before the second pick survives choosing the site already shown.
		assertEquals(2.0f, rm.radarRenderer.zoom, 0f);
	}

	@Test
	public void resetOnTheStartMenuClearsTheSettings() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// eula_ok and rda are seeded so the reset has something to clear.
		app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("eula_ok", true).putString("rda", "ktlx").commit();
		introScreen intro = StartApp.launch();
		shadowOf(intro).clickMenuItem(R.id.reset);
		assertTrue(intro.isFinishing());
		// After reset the start screen finishes and no preference is left.
		assertTrue(app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getAll().isEmpty());
	}

	@Test
	public void quitFromTheMenuUnbindsTheServiceAndEnds() throws Exception {
		start();
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(rm).clickMenuItem(R.id.quit);
		assertTrue(rm.isFinishing());
		// Quitting must release exactly one service connection and leave the current site stored
		// as rda.
		assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
		assertEquals("kfws", app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("rda", null));
	}

	/** Long-presses the map centre and picks the menu item whose label starts with label. */
	private void choose(String label) {
		// The frame is drawn before the press, after any setCenter the caller made.
		StartApp.frame(rm, gl);
		long down = SystemClock.uptimeMillis();
		rm.mGLView.dispatchTouchEvent(event(down, MotionEvent.ACTION_DOWN, StartApp.WIDTH / 2f, StartApp.HEIGHT / 2f));
		idleFor(2000);
		rm.mGLView.dispatchTouchEvent(event(down, MotionEvent.ACTION_UP, StartApp.WIDTH / 2f, StartApp.HEIGHT / 2f));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		CharSequence[] items = shadowOf(menu).getItems();
		int i = 0;
		while (i < items.length && !items[i].toString().startsWith(label)) i++;
		assertTrue(label + " not in " + Arrays.toString(items), i < items.length);
		shadowOf(menu).clickOnItem(i);
		StartApp.idle();
	}

	private String shownUrl() {
		// Each call takes one started intent, which must open PYKL3WebView, and returns the page
		// it was given.
		Intent i = shadowOf(rm).getNextStartedActivity();
		assertEquals(PYKL3WebView.class.getName(), i.getComponent().getClassName());
		return i.getStringExtra(PYKL3WebView.EXTRA_URL);
	}

	@Test
	public void theOtherLongPressItemsOpenTheirPagesAndSetTheView() throws Exception {
		// Granted before start(), ahead of the location fix simulated later in this test.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		start();
		rm.setCenter(RadarSites.getRadarLocation(rm.sql, "ktlx"));
		choose("Radar Status-KTLX");
		assertEquals("http://data.caprockweather.com/ftms/FTMTLX", shownUrl());
		choose("Conditions/Forecast");
		Uri u = Uri.parse(shownUrl());
		assertEquals("mobile.weather.gov", u.getHost());
		// The forecast page gets the map point's latitude and longitude, KTLX's, to within 0.01.
		assertEquals(35.3331, Double.parseDouble(u.getQueryParameter("lat")), 0.01);
		assertEquals(-97.2778, Double.parseDouble(u.getQueryParameter("lon")), 0.01);
		choose("Query screen touchpoint");   // no warning, watch, report or spotter there
		assertEquals("No item selected", ShadowToast.getTextOfLatestToast());

		SharedPreferences sp = rm.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		choose("Orientation toggle");
		// The toggle forces landscape and stores the choice as forceLandscape.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, rm.getRequestedOrientation());
		assertTrue(sp.getBoolean("forceLandscape", false));

		choose("Center on me = Off");
		// The item reads Off before the choice, and choosing it stores centerScreenOnLocation as
		// true.
		assertTrue(sp.getBoolean("centerScreenOnLocation", false));
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		Location kfws = RadarSites.getRadarLocation(rm.sql, "kfws");
		fix.setLatitude(kfws.getLatitude());
		fix.setLongitude(kfws.getLongitude());
		fix.setTime(System.currentTimeMillis());
		// A fresh GPS fix at KFWS; afterwards the long press at the centre must offer KFWS as its
		// site.
		shadowOf((LocationManager) rm.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		StartApp.idle();
		choose("Select RDA/Location:\nKFWS");
		assertEquals("kfws", rm.mCurrentSelectedRadar);
	}

	@Test
	public void startUpShowsTheServerStatusStoresTheHotSiteAndLaterAlertsAndTakesTheInbox() throws Exception {
		List<DataSource> played = new ArrayList<>();
		// Records every media source played, so the two alert sounds can be checked at the end.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> { played.add(ds); return new ShadowMediaPlayer.MediaInfo(); });
		rm = StartApp.startToRadarMain();
		String status = "Stand-in status: all data feeds are running.\n";
		// Polls up to 100 times, 100 ms apart, until the hot site is set and the server status
		// toast has shown.
		for (int i = 0; i < 100 && (rm.hotrda == null || !ShadowToast.showedToast(status)); i++) {
			StartApp.idle();
			Thread.sleep(100);
		}
		assertEquals("KTLX", rm.hotrda);
		assertTrue(ShadowToast.showedToast(status));
		SharedPreferences sp = rm.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// On this start evaps_thresh is stored as two more than timesRun.
		assertEquals(sp.getInt("timesRun", 0) + 2, sp.getInt("evaps_thresh", 0));

		// The third run as the start screen counts it, with files dropped into the inbox.
		StartApp.stop();
		// A second start of the app, with timesRun preset to 3 and files placed before RadarMain
		// opens.
		StartApp.registerService();
		sp.edit().putInt("timesRun", 3).commit();
		File inbox = new File(Environment.getExternalStorageDirectory(), "PYKL3Radar/incoming");
		inbox.mkdirs();
		// nav.txt must be moved to the sibling tmp folder unchanged, and other.txt must leave the
		// inbox too.
		Files.write(new File(inbox, "nav.txt").toPath(), "35.3,-97.3".getBytes());
		Files.write(new File(inbox, "other.txt").toPath(), "x".getBytes());
		// the start-up feature-key request: its reply takes the place of this file and is read (and removed)
		File rdaInfo = new File(Constants.appPath + "tmp/rda.info");
		// Written beforehand, this file is then waited on until the start-up has removed it, up to
		// about 10 seconds.
		Files.write(rdaInfo.toPath(), "left by an earlier start".getBytes());
		RadarMain again = StartApp.radarMain();
		for (int i = 0; i < 100 && rdaInfo.exists(); i++)
			Thread.sleep(100);
		assertFalse(rdaInfo.exists());
		StartApp.idle();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("New feature!", shadowOf(alert).getTitle().toString());
		// The start that shows the feature alert leaves evaps_thresh at 999999.
		assertEquals(999999, sp.getInt("evaps_thresh", 0));
		assertEquals("35.3,-97.3", new String(Files.readAllBytes(new File(inbox.getParentFile(), "tmp/nav.txt").toPath())));
		// Nothing may remain in the inbox after start-up.
		assertEquals(0, inbox.list().length);
		// Both raw sounds, pickup and ignore, must have been handed to the media player.
		assertTrue(played.contains(DataSource.toDataSource("android.resource://" + again.getPackageName() + "/" + R.raw.pickup)));
		assertTrue(played.contains(DataSource.toDataSource("android.resource://" + again.getPackageName() + "/" + R.raw.ignore)));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void productsOfEachKindFromTheMenuAreDrawnWhereTheStormIs() throws Exception {
		start();
		// the storm's strongest cell, 40 km out at 45 degrees, in map units (0.1 NM); across the site there is no echo
		float xy = (float) (40 / 1.852 * 10 * Math.sin(Math.toRadians(45)));
		String[][] shown = {{"kfws", "Reflectivity Tilt 1"}, {"kfws", "Velocity Tilt 1"}, {"kfws", "One Hour Precip"},
				{"kfws", "Composite Reflectivity"}, {"kfws", "Corr Coeff Tilt 2"}, {"tdfw", "Velocity Tilt 1"}, {"tdfw", "Long Range Reflectivity"}};
		for (String[] p : shown) {
			// setRDA is called only when the next product belongs to another site.
			if (!p[0].equals(rm.mCurrentSelectedRadar)) rm.setRDA(p[0], "test");
			StartApp.chooseProduct(rm, p[1]);
			int storm = 0;
			// Polls up to 600 frames, 100 ms apart, until the pixel at the storm is fully opaque.
			for (int i = 0; i < 600 && Color.alpha(storm) == 0; i++) {
				// Cleared before each frame, so the draw checks that follow see only that frame's
				// GL calls.
				gl.calls.clear();
				StartApp.frame(rm, gl);
				if (RadarData.getFileList(rm.sql, p[0], rm.mRequestedProductCode, 1).length > 0 && StartApp.radarDrawn(rm, gl))
					storm = StartApp.radarColourAt(rm, gl, xy, xy);
				Thread.sleep(100);
			}
			assertEquals(p[0] + " " + p[1], 255, Color.alpha(storm));
			// The point mirrored across the site must stay fully transparent.
			assertEquals(p[0] + " " + p[1], 0, Color.alpha(StartApp.radarColourAt(rm, gl, -xy, -xy)));
			if (p[1].endsWith("Tilt 2")) assertEquals("CC 0.9", rm.getSupportActionBar().getSubtitle().toString().trim()); // VCP 212's second tilt
		}
		// on the TDWR the Z button turns a reflectivity tilt into the velocity of the same tilt
		StartApp.chooseProduct(rm, "Reflectivity Tilt 2");
		tapButton(rm.findViewById(8));   // Z
		// The product code must become 1821 after the Z tap.
		assertEquals(1821, rm.mRequestedProductCode);
	}
}
