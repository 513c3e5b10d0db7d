/*
 * Runs the app from its launcher with saved settings up to a drawn radar frame. It then waits,
 * frame by frame in until(), for BackgroundDataManager's timer to fill the SQL tables from the
 * local test servers and for the plotters to draw. drawnBy() isolates one layer's draw calls by
 * drawing with its displayArray flag on and then off. List screens opened from RadarMain's menu
 * are brought up by screen(), which keeps their intent in started so the result can be handed
 * back. Long presses and canvas draws check the info dialogs and OverlayView. The @After hook
 * stops the app and its service timer.
 */
package com.BradaNex.Radar.Overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.BradaNex.Internet.PYKL3WebView;
import com.BradaNex.Radar.Full.Constants;
import com.BradaNex.Radar.Full.CoordinateConversion;
import com.BradaNex.Radar.Full.PreferencesFromXml;
import com.BradaNex.Radar.Full.R;
import com.BradaNex.Radar.Full.RadarMain;
import com.BradaNex.Radar.Full.RadarRenderer;
import com.BradaNex.RadarEngine.RadarProductTypes;
import com.BradaNex.Sql.RadarSites;
import com.BradaNex.Tables.LsrDisplay;
import com.BradaNex.Tables.LsrTable;
import com.BradaNex.Tables.WarningTable;
import com.sun.net.httpserver.HttpHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

import standin.StandInGL;
import standin.StandInServer;
import standin.StartApp;

/**
 * The online overlays from the app's start: BackgroundDataManager's timer fetches each feed from the
 * stand-in servers, the plotters fill their tables and draw through the GL stand-in (or OverlayView's
 * canvas), and the list screens, tap info and long-press items read the same data back to RadarMain.
 */
@RunWith(RobolectricTestRunner.class)
public class OverlayFeedsTest {

	/**
	 * The default shared preferences file, which the start-up settings and the Settings changes
	 * are written to.
	 */
	private static final String PREFS = "com.BradaNex.Radar.Full_preferences";
	/**
	 * Used as the paid provider's key; the login route in the provider test answers with it.
	 */
	private static final String KEY = "0123456789abcdef";

	private RadarMain rm;
	private StandInGL gl;
	/**
	 * The intent of the last screen() call, needed to hand that screen's result back to RadarMain.
	 */
	private Intent started;

	/**
	 * A condition that may throw, so lambdas can run queries and reflection inside until().
	 */
	private interface Cond {
		boolean ok() throws Exception;
	}

	/** Settings as the user left them, then the app from its launcher to a drawn radar frame (viewset 4). */
	private void start(Object... prefs) throws Exception {
		SharedPreferences.Editor e = RuntimeEnvironment.getApplication().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit();
		e.putInt("viewset", 3);
		for (int i = 0; i < prefs.length; i += 2) {
			if (prefs[i + 1] instanceof Boolean) e.putBoolean((String) prefs[i], (Boolean) prefs[i + 1]);
			else e.putString((String) prefs[i], (String) prefs[i + 1]);
		}
		e.commit();
		rm = StartApp.startToRadarMain();
		gl = StartApp.surface(rm);
		assertTrue("no radar frame", StartApp.drawUntilRadar(rm, gl, 90));
	}

	/** The app ends as its process would: the service's timer stops too, so no later test shares it. */
	@After
	public void stop() {
		StartApp.stop();
	}

	/** Frames until the condition holds. */
	private void until(String what, int seconds, Cond c) throws Exception {
		// Up to seconds × 10 frames, 100 ms apart. The calls are cleared before each frame so the
		// condition sees that frame alone, and the test fails with the message when time runs out.
		for (int i = 0; i < seconds * 10; i++) {
			gl.calls.clear();
			StartApp.frame(rm, gl);
			if (c.ok()) return;
			Thread.sleep(100);
		}
		fail(what);
	}

	/**
	 * Row count of a query; the cursor is closed before returning.
	 */
	private int count(String sql) {
		Cursor c = rm.sql.db.rawQuery(sql, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** Draw calls of a kind (mode -1: any) that a layer adds to a frame: drawn with it on minus with it off. */
	private int drawnBy(int layer, String call, int mode) {
		RadarRenderer rr = rm.radarRenderer;
		int[] n = new int[2];
		for (int on = 1; on >= 0; on--) {
			rr.displayArray[layer][rr.viewSet] = on == 1;
			gl.calls.clear();
			StartApp.frame(rm, gl);
			for (StandInGL.Call c : gl.calls(call)) if (mode < 0 || c.intArg(0) == mode) n[on]++;
		}
		rr.displayArray[layer][rr.viewSet] = true;
		return n[1] - n[0];
	}

	private static void idle(long ms) {
		// Moves the main looper's clock forward and runs whatever falls due, without real waiting.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The activity RadarMain started for a result, brought up, its background rows loaded. */
	private <T extends Activity> T screen(Class<T> cls, int table, int rows) throws Exception {
		// Consumes RadarMain's last request for a result and builds the screen from it, so it gets
		// the same extras.
		started = shadowOf(rm).getNextStartedActivityForResult().intent;
		assertEquals(cls.getName(), started.getComponent().getClassName());
		T a = Robolectric.buildActivity(cls, started).setup().get();
		LinearLayout t = (LinearLayout) a.findViewById(table);
		// Rows load in the background, so this waits up to about five seconds for them, then
		// requires the exact count.
		for (int i = 0; i < 100 && t.getChildCount() < rows; i++) {
			Thread.sleep(50);
			StartApp.idle();
		}
		assertEquals(rows, t.getChildCount());
		return a;
	}

	/**
	 * Row index picks a child of the table layout, column index a child of that row.
	 */
	private static TextView cell(Activity a, int table, int row, int col) {
		return (TextView) ((LinearLayout) ((LinearLayout) a.findViewById(table)).getChildAt(row)).getChildAt(col);
	}

	/** A long press at the middle of the map, after centring it on a place: the long-press menu. */
	private AlertDialog longPressAt(double lat, double lon) {
		Location l = new Location("");
		l.setLatitude(lat);
		l.setLongitude(lon);
		// Centring on the place puts it at the middle of the screen, and a frame is drawn so the
		// renderer works from the new view before the touch.
		rm.setCenter(l);
		StartApp.frame(rm, gl);
		long down = SystemClock.uptimeMillis();
		rm.mGLView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, StartApp.WIDTH / 2f, StartApp.HEIGHT / 2f, 0));
		// Holding for 2000 ms of looper time lets the long-press timer fire before the finger is
		// lifted.
		idle(2000);
		rm.mGLView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, StartApp.WIDTH / 2f, StartApp.HEIGHT / 2f, 0));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void pick(AlertDialog menu, String start) {
		CharSequence[] items = shadowOf(menu).getItems();
		int i = 0;
		while (i < items.length - 1 && !items[i].toString().startsWith(start)) i++;
		assertTrue(java.util.Arrays.toString(items), items[i].toString().startsWith(start));
		shadowOf(menu).clickOnItem(i);
		StartApp.idle();
	}

	@Test
	public void warningsAreDrawnListedByTypeAndExpiryAndLeadToTheMapAndTheirText() throws Exception {
		start();
		// The feed holds more warnings than the three kept, and the expired one is not stored.
		until("warnings stored", 60, () -> count("SELECT * FROM WARNINGS") == 3);
		assertEquals("the expired warning is dropped", 0, count("SELECT * FROM WARNINGS WHERE ETN=31"));

		// The tornado polygon is drawn where its first stored point lies.
		Cursor c = rm.sql.db.rawQuery("SELECT POINTS, avglat, avglon FROM WARNINGS WHERE type=1", null);
		assertTrue(c.moveToFirst());
		// The first point of POINTS is "lat,lon" in hundredths of a degree with the longitude
		// west-positive, so "3512,9730" becomes 35.12, -97.30.
		String[] p = c.getString(0).split(":")[0].split(",");
		double lat = c.getDouble(1), lon = c.getDouble(2);
		c.close();
		Location site = rm.radarRenderer.GetRdaLocation();
		CoordinateConversion.XYLOC xy = new CoordinateConversion().latLonToGl(site.getLatitude(), site.getLongitude(),
				Double.parseDouble(p[0]) / 100, -Double.parseDouble(p[1]) / 100);
		// The polygon is a four-vertex line loop whose first vertex is that point as (y, x).
		until("tornado warning drawn", 20, () -> {
			for (StandInGL.Call d : gl.calls("glDrawArrays"))
				if (d.intArg(0) == GL10.GL_LINE_LOOP && d.vertices.length == 8 && d.vertices[0] == xy.y && d.vertices[1] == xy.x) return true;
			return false;
		});

		shadowOf(rm).clickMenuItem(R.id.warnings);
		// Rows come in type order: tornado, severe thunderstorm, flash flood.
		WarningTable wt = screen(WarningTable.class, R.id.warningtableheader, 3);
		assertEquals("TORNADO", cell(wt, R.id.warningtableheader, 0, 2).getText().toString());
		assertEquals("SVR TSTM", cell(wt, R.id.warningtableheader, 1, 2).getText().toString());
		assertEquals("FLASH FLOOD", cell(wt, R.id.warningtableheader, 2, 2).getText().toString());
		// The radar site lies in the tornado warning: its row is marked.
		assertEquals(0xFFCC9F0A, ((ColorDrawable) cell(wt, R.id.warningtableheader, 0, 0).getBackground()).getColor());

		// Sorting by expiry reloads the rows, so the wait for three rows repeats before the new
		// order is read.
		wt.findViewById(R.id.b_expiry).performClick();
		LinearLayout t = (LinearLayout) wt.findViewById(R.id.warningtableheader);
		for (int i = 0; i < 100 && t.getChildCount() < 3; i++) {
			Thread.sleep(50);
			StartApp.idle();
		}
		assertEquals(3, t.getChildCount());
		assertEquals("SVR TSTM", cell(wt, R.id.warningtableheader, 0, 2).getText().toString());
		assertEquals("TORNADO", cell(wt, R.id.warningtableheader, 1, 2).getText().toString());

		// Clicking a type cell opens that warning's text page; clicking column 3 finishes the
		// screen with its location.
		cell(wt, R.id.warningtableheader, 1, 2).performClick();
		Intent page = shadowOf(wt).getNextStartedActivity();
		assertEquals(PYKL3WebView.class.getName(), page.getComponent().getClassName());
		assertEquals("http://primary-feed.example/ww.php?id=KFWD:0012:TO", page.getStringExtra("com.BradaNex.Radar.webview.url"));

		cell(wt, R.id.warningtableheader, 1, 3).performClick();
		assertTrue(wt.isFinishing());
		Intent result = shadowOf(wt).getResultIntent();
		assertEquals(lat, result.getDoubleExtra("lat", 0), 1e-4);
		// RadarMain pans to the warning's average point once the result reaches it.
		shadowOf(rm).receiveResult(started, Activity.RESULT_OK, result);
		StartApp.idle();
		assertEquals(lat, rm.pancenter.getLatitude(), 1e-4);
		assertEquals(lon, rm.pancenter.getLongitude(), 1e-4);
	}

	@Test
	public void anEmptyWarningListSaysNoneInEffect() throws Exception {
		// An empty server address gives an empty list; no RadarMain is needed for this screen.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), WarningTable.class)
				.putExtra("warningserver", "").putExtra("USERLAT", 32.57).putExtra("USERLON", -97.30);
		WarningTable wt = Robolectric.buildActivity(WarningTable.class, i).setup().get();
		LinearLayout t = (LinearLayout) wt.findViewById(R.id.warningtableheader);
		for (int n = 0; n < 100 && t.getChildCount() == 0; n++) {
			Thread.sleep(50);
			StartApp.idle();
		}
		assertEquals(1, t.getChildCount());
		// The single row's three cells together read "None in effect".
		assertEquals("None in effect", cell(wt, R.id.warningtableheader, 0, 0).getText() + " "
				+ cell(wt, R.id.warningtableheader, 0, 2).getText() + " " + cell(wt, R.id.warningtableheader, 0, 3).getText());
	}

	@Test
	public void metarStationModelsAreDrawnAroundTheSite() throws Exception {
		start();
		// Layer 13, the station models, must add exactly three textured draws to a frame.
		until("three station models drawn", 60, () -> drawnBy(13, "glDrawTexiOES", -1) == 3);
	}

	@Test
	public void spotterNetworkLoginShowsSpottersTheirInfoAndReportsOwnPosition() throws Exception {
		// The permission and an enabled network provider let the service listen for the device's
		// own position.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		start("sn_username", "spotter1", "sn_password", "storm-chaser", "spotternetworkposition_enabled", true);
		// A key longer than one character means the login succeeded.
		until("logged in", 30, () -> rm.key_spotternetwork.length() > 1);
		until("positions stored", 60, () -> count("SELECT * FROM SN2") == 3);

		// Once the map is moved, fresh and half-hour-old spotters are shown with their names, the
		// two-hour-old one is not.
		Location between = new Location("");
		between.setLatitude(34.0);
		between.setLongitude(-97.3);
		// Moving and zooming brings the spotters into view; OverlayView draws on a Robolectric
		// canvas, whose text history gives the names drawn.
		rm.setCenter(between);
		rm.ZoomHandler(0.15f);
		StringBuilder names = new StringBuilder();
		until("spotters drawn", 20, () -> {
			Canvas canvas = new Canvas(Bitmap.createBitmap(StartApp.WIDTH, StartApp.HEIGHT, Bitmap.Config.ARGB_8888));
			rm.mOverlayView.draw(canvas);
			names.setLength(0);
			for (int t = 0; t < shadowOf(canvas).getTextHistoryCount(); t++) names.append(shadowOf(canvas).getDrawnTextEvent(t).text).append(' ');
			return names.indexOf("Lee") >= 0;
		});
		assertTrue(names.toString(), names.indexOf("Ray") >= 0 && names.indexOf("Old") < 0);

		// Long press on Ann Lee, "Query screen touchpoint", then her entry.
		pick(longPressAt(32.68, -97.20), "Query");
		pick(ShadowAlertDialog.getLatestAlertDialog(), "Spotter");
		String info = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(info, info.contains("FirstName: Ann") && info.contains("Frequency: 146.520"));

		// The service reports the device's own position once it has a fix, at its next try (10 s of app time
		// after one without a fix; the app's clock moves only when the test moves it). With "Use GPS only"
		// off it listens to the network provider.
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLatitude(32.9);
		fix.setLongitude(-97.0);
		fix.setTime(System.currentTimeMillis());
		until("position reported", 60, () -> {
			// The fix is offered again on every try, and idle(1000) moves the app's clock, because
			// the service retries only on app time.
			shadowOf(lm).simulateLocation(fix);
			idle(1000);
			return ShadowToast.showedToast("SpotterNetwork: position reported");
		});

		// A wrong password checked from the settings screen is refused there.
		rm.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("sn_password", "wrong").commit();
		// The settings screen is built directly, with the wrong password now saved.
		PreferencesFromXml settings = Robolectric.buildActivity(PreferencesFromXml.class).setup().get();
		Preference check = settings.findPreference("sn_retrievedkey");
		check.getOnPreferenceClickListener().onPreferenceClick(check);
		until("refusal shown", 30, () -> String.valueOf(check.getSummary()).contains("rejected"));
		assertTrue(ShadowToast.showedToast("SpotterNetwork error: Invalid username or password"));
	}

	@Test
	public void aRefusedProviderLoginFallsBackToNwsAndAnAcceptedOneHandsItsKeyToTheFeeds() throws Exception {
		// with the key an earlier start saved
		start("allisonhouse_enabled", true, "allisonhouse_radar_enabled", true, "AllisonHouseUserName", "paid", "AllisonHousePassword", "secret",
				"key_allisonhouse", "saved-key", "allisonhouse_watches_enabled", true);
		// The saved key is refused, so the error dialog appears and RadarMain falls back to the
		// NWS radar with the provider off and its key cleared.
		until("login refused", 30, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Login error".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		assertFalse(rm.allisonhouse_enabled);
		assertEquals("", rm.key_allisonhouse);
		assertEquals("NWS", rm.radarRenderer.RadarProvider);
		// The paid overlays must also drop the saved key and turn off.
		until("paid overlays without the saved key", 10, () -> rm.radarRenderer.bdm.ahkey.isEmpty()
				&& !rm.radarRenderer.allisonhouse_lightning_enabled && !rm.radarRenderer.allisonhouse_watches_enabled);

		// Ticked again in Settings, and this time the account is accepted (an answer this test gives for the
		// login address): with no key saved, the login's key reaches the overlays without another visit.
		RadarRenderer rr = rm.radarRenderer;
		HttpHandler[] feeds = new HttpHandler[1];
		// route() returns the handler it replaces; the lambda reads feeds[0] when called, so the
		// login path gets KEY plus a newline while every other path goes to the old handler.
		feeds[0] = StandInServer.route("pykl3.allisonhouse.com", ex -> {
			if (!ex.getRequestURI().getPath().endsWith("/login.php")) feeds[0].handle(ex);
			else {
				byte[] key = (KEY + "\n").getBytes("UTF-8");
				ex.sendResponseHeaders(200, key.length);
				ex.getResponseBody().write(key);
			}
		});
		try {
			shadowOf(rm).clickMenuItem(R.id.preferences);
			// The boxes are ticked as Settings would, and an OK result is handed back as if the
			// screen had closed.
			rm.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("allisonhouse_enabled", true)
					.putBoolean("allisonhouse_radar_enabled", true).commit();
			shadowOf(rm).receiveResult(shadowOf(rm).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
			until("the login's key handed to the overlays", 30, () -> KEY.equals(rr.bdm.ahkey));
			// Layers 14, 9 and 7 each add their expected draws once the key reaches the feeds.
			until("lightning drawn", 60, () -> drawnBy(14, "glDrawTexiOES", -1) == 8);
			until("cell tracks drawn", 20, () -> drawnBy(9, "glDrawArrays", GL10.GL_LINE_STRIP) == 2);
			until("watches drawn", 60, () -> drawnBy(7, "glDrawArrays", GL10.GL_LINE_STRIP) == 2);
			// The provider's volumes are stamped a minute after the NWS ones.
			until("provider radar decoded", 120,
					() -> count("SELECT * FROM RADARPRODUCT WHERE rda LIKE 'kfws' AND productCode=940 AND volumeScanEpoch % 300 = 60") > 0);
			assertEquals("AllisonHouse", rr.RadarProvider);
		} finally {
			// The original handler is restored even if a wait fails, so later tests use the normal
			// routes.
			StandInServer.route("pykl3.allisonhouse.com", feeds[0]);
		}
	}

	@Test
	public void watchesOutlookAndStormReportsAreDrawnAndTheReportsListedWithDetails() throws Exception {
		start();
		RadarRenderer rr = rm.radarRenderer;
		// The provider is switched on directly, with the key set on RadarMain, the renderer's
		// plotters and the background manager, without any login.
		rm.key_allisonhouse = KEY;
		rm.allisonhouse_enabled = rm.allisonhouse_lsr_enabled = true;
		rr.allisonhouse_watches_enabled = rr.allisonhouse_day1_enabled = rr.allisonhouse_lsr_enabled = true;
		rr.ahwatches.SetDataProvider(2, KEY);
		rr.plotswody.SetDataProvider(2, KEY);
		rr.ahlsr.SetDataProvider(2, KEY);
		rr.bdm.ahkey = KEY;
		rr.bdm.SetAHWatchesEnabled(true);
		rr.bdm.SetAHSwodyEnabled(true);
		rr.bdm.SetAHLSREnabled(true);

		until("storm reports stored", 60, () -> count("SELECT * FROM LSR") == 4);
		until("watches drawn", 20, () -> drawnBy(7, "glDrawArrays", GL10.GL_LINE_STRIP) == 2);
		until("outlook drawn", 20, () -> drawnBy(8, "glDrawArrays", GL10.GL_LINE_STRIP) == 2);
		until("storm reports drawn", 20, () -> drawnBy(16, "glDrawTexiOES", -1) > 0);

		shadowOf(rm).clickMenuItem(R.id.lsrlist);
		// Four reports are stored, but only three fall within the six-hour window.
		LsrTable lt = screen(LsrTable.class, R.id.lsrtableheader, 3);   // the ten-hour-old report is outside the 6 hours
		// The type texts end in a space.
		assertEquals("HAIL ", cell(lt, R.id.lsrtableheader, 0, 2).getText().toString());
		assertEquals("TSTM WND GST ", cell(lt, R.id.lsrtableheader, 1, 2).getText().toString());
		assertEquals("TORNADO ", cell(lt, R.id.lsrtableheader, 2, 2).getText().toString());

		cell(lt, R.id.lsrtableheader, 0, 2).performClick();
		Intent details = shadowOf(lt).getNextStartedActivity();
		LsrDisplay d = Robolectric.buildActivity(LsrDisplay.class, details).setup().get();
		assertEquals("1.75", ((TextView) d.findViewById(R.id.ld_magnitude)).getText().toString());
		assertEquals("ARLINGTON, TX", ((TextView) d.findViewById(R.id.ld_citystate)).getText().toString());
		assertEquals("TARRANT County", ((TextView) d.findViewById(R.id.ld_county)).getText().toString());
		assertEquals("Remarks:\nQUARTER SIZE HAIL", ((TextView) d.findViewById(R.id.ld_remarks)).getText().toString());

		// a tap due north of the hail report finds it a little inside the touch tolerance (metres), not a little outside
		Cursor c = rm.sql.db.rawQuery("SELECT lat, lon FROM LSR WHERE city = ?", new String[]{"ARLINGTON"});
		assertTrue(c.moveToFirst());
		float tolerance = rm.calculateTouchTolerance();
		Location tap = new Location("");
		tap.setLongitude(c.getDouble(1));
		for (double f : new double[]{0.9, 1.1}) {
			// Tolerance times display_density gives metres; a degree of latitude is 60 nautical
			// miles of 1852 m, so 1852 m moves the tap 1/60 of a degree north. At 0.9 of the
			// tolerance the report is found, at 1.1 it is not.
			tap.setLatitude(c.getDouble(0) + f * tolerance * rr.display_density / 1852 / 60);
			assertEquals(String.valueOf(f), f < 1, rr.ahlsr.getClosest(tap, tolerance).startsWith("HAIL:"));
		}
		c.close();

		// Column 3 of the tornado row returns its location, 35.23 N.
		cell(lt, R.id.lsrtableheader, 2, 3).performClick();
		Intent result = shadowOf(lt).getResultIntent();
		assertTrue(lt.isFinishing());
		shadowOf(rm).receiveResult(started, Activity.RESULT_OK, result);
		StartApp.idle();
		assertEquals(35.23, rm.pancenter.getLatitude(), 1e-4);

		// Day 1 hail unticked in Settings: the outlook's next parse hides the hail area.
		rm.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("ah_swody_hail_enable", false)
				.putBoolean("ah_swody_wind_enable", true).putBoolean("ah_swody_tor_enable", true).commit();
		shadowOf(rm).clickMenuItem(R.id.preferences);
		shadowOf(rm).receiveResult(shadowOf(rm).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		assertFalse(rr.plotswody.hailRisk);
		assertTrue(rr.plotswody.windRisk && rr.plotswody.torRisk);
	}

	@Test
	public void mesocyclonesAndVortexSignaturesOfTheMesoProductAreDrawnWithTheirIcons() throws Exception {
		start();
		RadarRenderer rr = rm.radarRenderer;
		Location site = rr.GetRdaLocation();
		// a product 141 file as RadarMain takes it from the service: rda, epoch, scan, lat, lon, feature type (3 MESO, 7 TVS), name
		String file = rm.mCurrentSelectedRadar + ".141.1";
		// One MESO 0.2 degrees north of the site and one TVS 0.2 degrees south, stamped now, in
		// the order the reader takes.
		Files.write(new File(Constants.appPath + "radarData/" + file).toPath(), String.format(Locale.US,
				"%1$s,%2$d,1,%3$.3f,%4$.3f,3,MESO\n%1$s,%2$d,1,%5$.3f,%4$.3f,7,TVS\n", rm.mCurrentSelectedRadar,
				System.currentTimeMillis() / 1000, site.getLatitude() + 0.2, site.getLongitude(), site.getLatitude() - 0.2).getBytes());
		rr.mesoplot.readMESOFile(rm.sql, file);
		// Reading the file and then announcing the MESO update lets the renderer draw both
		// features.
		rr.HandleProductUpdate(RadarProductTypes.MESO);
		until("both drawn", 20, () -> drawnBy(12, "glDrawTexiOES", -1) >= 2);

		List<Integer> textures = new ArrayList<Integer>();
		// Textures of the frame with the layer on are added and one copy of each texture drawn
		// with it off is removed, leaving the layer's own icons; they must be real, non-zero
		// textures.
		for (int on = 1; on >= 0; on--) {
			rr.displayArray[12][rr.viewSet] = on == 1;
			gl.calls.clear();
			StartApp.frame(rm, gl);
			for (StandInGL.Call c : gl.calls("glDrawTexiOES")) if (on == 1) textures.add(c.texture); else textures.remove((Integer) c.texture);
		}
		rr.displayArray[12][rr.viewSet] = true;
		assertTrue(textures.toString(), textures.size() >= 2 && !textures.contains(0));
	}

	@Test
	public void aStaleSitesOutageMarkerFlashesWithTheScreensTick() throws Exception {
		start();
		RadarRenderer rr = rm.radarRenderer;
		// Layer 1 is switched on in the current viewset so the site markers are drawn.
		rr.displayArray[1][rr.viewSet] = true;   // the radar sites
		rm.setCenter(RadarSites.getRadarLocation(rm.sql, "kama"));   // silent for three hours in the status feed
		// mFlashState is private, so it is read by reflection to sort each canvas draw into its
		// flash phase.
		Field flash = OverlayView.class.getDeclaredField("mFlashState");
		flash.setAccessible(true);
		String[] drawn = new String[2];
		until("outage marker flashes", 30, () -> {
			Canvas canvas = new Canvas(Bitmap.createBitmap(StartApp.WIDTH, StartApp.HEIGHT, Bitmap.Config.ARGB_8888));
			rm.mOverlayView.draw(canvas);
			// Each draw is kept under its phase; the flashing phase must describe more drawing
			// than the other, which means the outage marker appears only then.
			drawn[flash.getBoolean(rm.mOverlayView) ? 1 : 0] = shadowOf(canvas).getDescription();
			return drawn[0] != null && drawn[1] != null && drawn[1].length() > drawn[0].length();
		});
	}
}
