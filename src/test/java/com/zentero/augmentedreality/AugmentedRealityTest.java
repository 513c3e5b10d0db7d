/*
 * Runs the augmented-reality screen end to end under Robolectric with native graphics and the
 * FocusingCamera shadow. The test grants camera and GPS, adds accelerometer and magnetic sensors,
 * and gives the camera a JPEG frame. It then renders RadarMain frames until storm cells for kfws
 * are stored and opens AugmentedReality from the menu's intent. A simulated GPS fix and the face
 * helper's sensor readings aim the view, and hudTexts records what the HUD draws. After a settings
 * change, a capture is pressed and the test polls ArUploadHandler.DIR for the uploaded picture and
 * fields, comparing them with the saved screenshot.
 */
package com.zentero.augmentedreality;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.BradaNex.OnScreenButtons.CaptureScreenShot;
import com.BradaNex.Radar.Full.R;
import com.BradaNex.Radar.Full.RadarMain;
import com.BradaNex.Sql.SCIT;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import standin.ArUploadHandler;
import standin.StandInGL;
import standin.StartApp;

/**
 * The augmented-reality screen from RadarMain's menu, on the host's camera, sensors and GPS: its HUD
 * draws the storms of the site and the cities around the user, its settings change what is drawn,
 * and a capture is saved and uploaded to the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AugmentedRealityTest.FocusingCamera.class)
public class AugmentedRealityTest {

	@After
	public void stop() {
		StartApp.stop();
	}

	/** The host's camera: it focuses at once and its picture is a JPEG frame (Robolectric's gives no bytes). */
	@Implements(Camera.class)
	public static class FocusingCamera extends ShadowCamera {
		/**
		 * The camera being shadowed, handed back to the app's callbacks.
		 */
		@RealObject
		private Camera real;
		/**
		 * Static because Robolectric creates the shadow instances; the test sets the bytes before
		 * the activity opens the camera.
		 */
		static byte[] jpeg;

		@Implementation
		protected void autoFocus(Camera.AutoFocusCallback cb) {
			// Reports success synchronously, so the app's focus callback runs before autoFocus
			// returns.
			cb.onAutoFocus(true, real);
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpg) {
			// The raw callback is never called; the JPEG callback receives the bytes set in jpeg.
			if (shutter != null) shutter.onShutter();
			if (jpg != null) jpg.onPictureTaken(jpeg, real);
		}
	}

	/**
	 * Used both for the simulated GPS fix and as the latitude the uploaded fields must carry.
	 */
	private static final double USER_LAT = 32.55, USER_LON = -97.05;   // east of KFWS, south of both cities

	/** The texts the HUD draws in one frame. */
	private static List<String> hudTexts(ArHUD hud) {
		final List<String> texts = new ArrayList<String>();
		// Only this drawText overload is recorded; text drawn through other overloads is not
		// collected.
		Canvas c = new Canvas(Bitmap.createBitmap(hud.getWidth(), hud.getHeight(), Bitmap.Config.ARGB_8888)) {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				texts.add(text);
				super.drawText(text, x, y, paint);
			}
		};
		// onDraw is called directly, but createBitmap throws if the HUD has not been laid out to a
		// non-zero size.
		hud.onDraw(c);
		return texts;
	}

	/** The phone held upright in landscape, its camera towards heading (degrees), long enough for the app's low-pass filter. */
	private static void face(SensorManager sm, double heading) {
		double h = Math.toRadians(heading);
		float[] gravity = {9.81f, 0f, 0f};
		// Gravity stays on x while the horizontal field turns in the y-z plane: heading 0 gives
		// {-40, 0, -20}, heading 90 gives {-40, 20, 0}.
		float[] field = {-40f, (float) (20 * Math.sin(h)), (float) (-20 * Math.cos(h))};
		// Thirty rounds of both sensors with timestamps 1 to 30 let the filtered values settle on
		// these readings; clone gives each event its own array.
		for (int i = 0; i < 30; i++) {
			for (Sensor s : new Sensor[] {sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)})
				shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(s)
						.setValues((s.getType() == Sensor.TYPE_ACCELEROMETER ? gravity : field).clone()).setTimestamp(i + 1).build());
		}
	}

	@Test
	public void arFromTheMenuShowsStormsAndCitiesAndUploadsACapture() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Permissions, features and sensors are all set before the AR activity is created.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
		frame.eraseColor(Color.rgb(90, 120, 200));
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// A solid frame compressed as JPEG starts with bytes FF D8, which ArUploadHandler requires
		// of the image part.
		frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		FocusingCamera.jpeg = jpeg.toByteArray();

		// The radar screen (KFWS) until its storm table holds the cells of the latest volume.
		RadarMain rm = StartApp.startToRadarMain();
		StandInGL gl = StartApp.surface(rm);
		// At most 900 rendered frames with 100 ms pauses, about 90 s; an epoch of 0 means no cells
		// stored yet.
		for (int i = 0; i < 900 && SCIT.getMostRecentScitEpoch(rm.sql.db, "kfws") == 0; i++) {
			StartApp.frame(rm, gl);
			Thread.sleep(100);
		}
		assertTrue("no storm cells stored", SCIT.getMostRecentScitEpoch(rm.sql.db, "kfws") > 0);

		shadowOf(rm).clickMenuItem(R.id.augreal);
		Intent i = shadowOf(rm).getNextStartedActivity();
		// Skips any other activities RadarMain started until the AR one.
		while (i != null && !i.getComponent().getClassName().equals(AugmentedReality.class.getName()))
			i = shadowOf(rm).getNextStartedActivity();
		assertNotNull(i);
		assertEquals("kfws", i.getStringExtra("rda"));
		// setup takes the activity through create, start and resume.
		ActivityController<AugmentedReality> ctl = Robolectric.buildActivity(AugmentedReality.class, i).setup();
		AugmentedReality ar = ctl.get();
		assertFalse(ar.isFinishing());

		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(USER_LAT);
		here.setLongitude(USER_LON);
		here.setAltitude(360);
		here.setTime(System.currentTimeMillis());
		// Delivers the fix to the location listeners; the idle lets the app handle it.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
		StartApp.idle();

		// Towards north-west Fort Worth; towards north-north-east Dallas and the storm cells of KFWS.
		ArHUD hud = (ArHUD) ((RelativeLayout) ar.findViewById(R.id.hud_layout)).getChildAt(0);
		face(sm, 320);
		assertEquals("320", ((TextView) ar.findViewById(R.id.ar_heading_indicator)).getText().toString().trim());
		List<String> nw = hudTexts(hud);
		// At 320 degrees Fort Worth is in view; Dallas and cell A0 lie outside it.
		assertTrue(nw.toString(), nw.contains("Fort Worth") && !nw.contains("Dallas") && !nw.contains("A0"));
		// At 25 degrees Dallas and cells A0 and B1 are in view, Fort Worth is not.
		face(sm, 25);
		List<String> ne = hudTexts(hud);
		assertTrue(ne.toString(), ne.contains("Dallas") && ne.contains("A0") && ne.contains("B1") && !ne.contains("Fort Worth"));

		// Settings: no city names, and a contact to share.
		ar.findViewById(R.id.ar_button_settings).performClick();
		// Settings is built from the recorded intent, as Robolectric does not start it.
		Intent s = shadowOf(ar).getNextStartedActivity();
		ArSettings settings = Robolectric.buildActivity(ArSettings.class, s).setup().get();
		((CheckBox) settings.findViewById(R.id.ar_city_name)).setChecked(false);
		((TextView) settings.findViewById(R.id.ar_contact_info)).setText("spotter 42");
		settings.onBackPressed();
		assertTrue(settings.isFinishing());
		// Pausing and resuming lets the AR screen take up the changed settings, which the next
		// check relies on.
		ctl.pause().resume();
		StartApp.idle();
		face(sm, 25);
		// Looked up again after the resume so the check reads the view now in hud_layout.
		hud = (ArHUD) ((RelativeLayout) ar.findViewById(R.id.hud_layout)).getChildAt(0);
		ne = hudTexts(hud);
		assertTrue(ne.toString(), !ne.contains("Dallas") && ne.contains("A0"));

		// Capture: the picture is saved with its label and uploaded with where and how it was taken.
		String id = app.getSharedPreferences("com.BradaNex.Radar.Full_preferences", 0).getString("PREF_UNIQUE_ID", "");
		assertTrue(id.length() > 0);
		ar.findViewById(R.id.ar_button_capture).performClick();
		File[] sent = new File[0];
		// Polls up to 300 times 100 ms until both the .jpg and the .txt are present.
		for (int k = 0; k < 300 && sent.length < 2; k++) {
			StartApp.idle();
			Thread.sleep(100);
			File[] f = ArUploadHandler.DIR.listFiles((d, n) -> n.startsWith(id + "_"));
			if (f != null) sent = f;
		}
		assertEquals("the stand-in took no upload", 2, sent.length);
		Properties fields = new Properties();
		// listFiles gives no order, so the .txt is picked by its name.
		File txt = sent[0].getName().endsWith(".txt") ? sent[0] : sent[1];
		try (FileInputStream in = new FileInputStream(txt)) {
			// Properties reads the name=value lines ArUploadHandler writes.
			fields.load(in);
		}
		assertEquals(USER_LAT, Double.parseDouble(fields.getProperty("lat")), 1e-4);
		// Heading must be within 1 degree of the 25 the phone last faced.
		assertEquals(25, Double.parseDouble(fields.getProperty("hdg")), 1);
		assertEquals("spotter 42", fields.getProperty("contact"));
		// Exactly one screenshot named IMG_ with eight digits, underscore, six digits is expected.
		File[] pics = new File(CaptureScreenShot.getScreenshotFolder(ar)).listFiles((d, n) -> n.matches("IMG_\\d{8}_\\d{6}\\.jpg"));
		assertEquals(1, pics.length);
		// The saved picture must match the uploaded one byte for byte; its path is the .txt path
		// with .jpg.
		assertArrayEquals(Files.readAllBytes(pics[0].toPath()), Files.readAllBytes(new File(txt.getPath().replace(".txt", ".jpg")).toPath()));
	}
}
