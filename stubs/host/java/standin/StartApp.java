package standin;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.BradaNex.FileAcquisition.FileAcquisitionManager;
import com.BradaNex.Internet.FileUtilities;
import com.BradaNex.Radar.Full.Constants;
import com.BradaNex.Radar.Full.ISecondary;
import com.BradaNex.Radar.Full.RadarMain;
import com.BradaNex.Radar.Full.RadarRenderer;
import com.BradaNex.Radar.Full.R;
import com.BradaNex.Radar.Full.introScreen;
import com.BradaNex.Radar.Overlays.RadarPlotTex;
import com.BradaNex.RadarEngine.RadarAcquisitionService;
import com.BradaNex.Sql.RadarData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

/**
 * The start command (host side, not part of the app): under Robolectric it starts the stand-in server,
 * hands the real RadarAcquisitionService's binder to the app's bindService and the billing stand-in
 * (unpaid) to its bind of the store's billing, launches introScreen as the
 * launcher does, lets the first-run download and the EULA run, arrives at RadarMain, picks the site and
 * product given as -Dsite and -Dproduct (a name of the product menu) the way a user does, lets the
 * service fetch data and draws frames through the GL stand-in. It prints what the screen says and saves
 * window.png and radar.png into -Dout (default: the temp dir). The run fails unless a radar frame was
 * drawn from data the service fetched. The tests use its steps too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h600dp-mdpi")
public class StartApp {

	public static final int WIDTH = 800, HEIGHT = 600;

	/** Runs the main looper's posted work. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ServiceController<RadarAcquisitionService> service;
	private static ActivityController<RadarMain> main;

	/** RadarMain brought up on its own, after an earlier one is ended; stop() ends it. */
	public static RadarMain radarMain() {
		if (main != null) main.pause().stop().destroy();
		main = Robolectric.buildActivity(RadarMain.class).setup();
		return main.get();
	}

	/** The host's part of bindService: the real service, created here, answers the app's bind. */
	public static RadarAcquisitionService registerService() {
		Application app = RuntimeEnvironment.getApplication();
		service = Robolectric.buildService(RadarAcquisitionService.class).create();
		IBinder binder = service.get().onBind(new Intent(ISecondary.class.getName()));
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadarAcquisitionService.class), binder);
		return service.get();
	}

	/** Ends the radar screen and the service as the system would, so their timers stop. */
	public static void stop() {
		try {
			if (main != null) main.pause().stop().destroy();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		try {
			if (service != null) service.unbind().destroy();   // as the system does once no client is bound
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		main = null;
		service = null;
	}

	/** The store's part: the billing stand-in answers the app's bind of the store's billing intent. */
	public static void registerBilling(BillingStandIn billing) {
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", BillingStandIn.class.getName()), billing);
	}

	/** The service made by the last registerService, or null. */
	public static RadarAcquisitionService service() {
		return service == null ? null : service.get();
	}

	/** The activity that a started activity asked for, built and brought up. */
	private static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		assertNotNull("nothing started from " + from, started);
		assertTrue(started.intent.getComponent().getClassName(), started.intent.getComponent().getClassName().equals(cls.getName()));
		return Robolectric.buildActivity(cls, started.intent).setup();
	}

	/** Runs the launcher's intro screen until it has started the next screen (or timeoutMs passed). */
	public static introScreen launch() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(introScreen.class, launcher).setup().get();
	}

	/**
	 * A fresh install's first start: introScreen through the first-run download and the EULA gate to
	 * RadarMain, as a user goes:
	 * the download screen runs to its end, then the Start button is pressed if it is shown.
	 */
	public static RadarMain startToRadarMain() throws Exception {
		return startToRadarMain(new BillingStandIn());
	}

	/** As startToRadarMain(), with the store's billing answered by the stand-in given. */
	public static RadarMain startToRadarMain(BillingStandIn billing) throws Exception {
		StandInServer.start();
		stop();   // an app that an earlier test left running would keep fetching into the same folder
		// A fresh install: files that an earlier run in this JVM left under Constants.appPath are removed.
		FileUtilities.RemoveAll(Constants.appPath);
		// the app folder and the storage root agree, as on a device (appPath is fixed by the first test of this sandbox)
		ShadowEnvironment.setExternalStorageDirectory(new File(Constants.appPath).getParentFile().toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		registerService();
		registerBilling(billing);
		introScreen intro = launch();
		ShadowActivity si = shadowOf(intro);
		ShadowActivity.IntentForResult started = si.peekNextStartedActivityForResult();
		if (started != null && started.intent.getComponent().getClassName().equals(FileAcquisitionManager.class.getName())) {
			FileAcquisitionManager fam = next(intro, FileAcquisitionManager.class).get();
			for (int i = 0; i < 1200 && !fam.isFinishing(); i++) {
				idle();
				Thread.sleep(100);
			}
			assertTrue("first-run download did not end", fam.isFinishing());
			si.receiveResult(started.intent, shadowOf(fam).getResultCode(), shadowOf(fam).getResultIntent());
		}
		// StartDelay (700 ms on a pool thread) posts STARTUP; then the EULA gate.
		for (int i = 0; i < 100 && si.peekNextStartedActivityForResult() == null; i++) {
			idle();
			View start = intro.findViewById(R.id.startButton);
			if (start != null && start.getVisibility() == View.VISIBLE) start.performClick();
			Thread.sleep(50);
		}
		main = next(intro, RadarMain.class);
		return main.get();
	}

	/** The GL surface as the device would make it. */
	public static StandInGL surface(RadarMain rm) {
		StandInGL gl = new StandInGL();
		rm.radarRenderer.onSurfaceCreated(gl.gl, null);
		rm.radarRenderer.onSurfaceChanged(gl.gl, WIDTH, HEIGHT);
		return gl;
	}

	/** One frame: posted UI work first, then the renderer. */
	public static void frame(RadarMain rm, StandInGL gl) {
		idle();
		rm.radarRenderer.onDrawFrame(gl.gl);
		idle();
	}

	public static RadarPlotTex radarPlot(RadarMain rm) throws Exception {
		Field f = RadarRenderer.class.getDeclaredField("pl");
		f.setAccessible(true);
		return (RadarPlotTex) f.get(rm.radarRenderer);
	}

	/** True when the last frames drew the radar image: a loaded frame and a textured triangle draw. */
	public static boolean radarDrawn(RadarMain rm, StandInGL gl) throws Exception {
		if (!radarPlot(rm).loadedImage(0)) return false;
		for (StandInGL.Call c : gl.calls("glDrawElements"))
			if (c.intArg(0) == GL10.GL_TRIANGLES && c.texture != 0) return true;
		return false;
	}

	/** Draws frames until the radar image of the shown product is drawn, for at most seconds. */
	public static boolean drawUntilRadar(RadarMain rm, StandInGL gl, int seconds) throws Exception {
		for (int i = 0; i < seconds * 10; i++) {
			gl.calls.clear();
			frame(rm, gl);
			if (radarDrawn(rm, gl)) return true;
			Thread.sleep(100);
		}
		return false;
	}

	/**
	 * The colour that the last frame drew of the radar image at map point (x, y): the pixel of the newest
	 * decoded image at the texture coordinates of the radar triangle covering the point; 0 where none does.
	 */
	public static int radarColourAt(RadarMain rm, StandInGL gl, float x, float y) throws Exception {
		Field f = RadarPlotTex.class.getDeclaredField("radartextures");
		f.setAccessible(true);
		int[] names = (int[]) f.get(radarPlot(rm));
		Bitmap image = BitmapFactory.decodeFile(RadarData.getFileList(rm.sql, rm.mCurrentSelectedRadar, rm.mRequestedProductCode, 1)[0]);
		for (StandInGL.Call c : gl.calls("glDrawElements")) {
			float[] v = c.vertices, t = c.texCoords;
			if (c.intArg(0) != GL10.GL_TRIANGLES || c.texture == 0 || !Arrays.stream(names).anyMatch(n -> n == c.texture)) continue;
			for (int i = 0; i + 5 < v.length; i += 6) {
				// the point's barycentric weights in the triangle
				float d = (v[i + 3] - v[i + 5]) * (v[i] - v[i + 4]) + (v[i + 4] - v[i + 2]) * (v[i + 1] - v[i + 5]);
				float a = ((v[i + 3] - v[i + 5]) * (x - v[i + 4]) + (v[i + 4] - v[i + 2]) * (y - v[i + 5])) / d;
				float b = ((v[i + 5] - v[i + 1]) * (x - v[i + 4]) + (v[i] - v[i + 4]) * (y - v[i + 5])) / d;
				if (d == 0 || a < 0 || b < 0 || a + b > 1) continue;
				float s = a * t[i] + b * t[i + 2] + (1 - a - b) * t[i + 4], u = a * t[i + 1] + b * t[i + 3] + (1 - a - b) * t[i + 5];
				return image.getPixel(Math.min(image.getWidth() - 1, (int) (s * image.getWidth())), Math.min(image.getHeight() - 1, (int) (u * image.getHeight())));
			}
		}
		return 0;
	}

	public static String text(RadarMain rm, int viewId) {
		View v = rm.findViewById(viewId);
		return (v instanceof TextView) ? ((TextView) v).getText().toString() : "";
	}

	/** Chooses a product (its name, in any case) from the product menu of the shown site's radar type. */
	public static void chooseProduct(RadarMain rm, String product) {
		String[] menu = (rm.mRadarType == 1) ? Constants.productsTdwr : Constants.products88d;
		for (int i = 0; i < menu.length; i++)
			if (menu[i].equalsIgnoreCase(product.trim())) {
				shadowOf(rm).clickMenuItem((rm.mRadarType == 1 ? Constants.productsTdwrBase : Constants.products88dBase) + i);
				return;
			}
		throw new IllegalArgumentException("no product " + product + " in the menu of radar type " + rm.mRadarType);
	}

	@Test
	public void start() throws Exception {
		String site = System.getProperty("site", "ktlx").toLowerCase();
		String product = System.getProperty("product", "Reflectivity Tilt 1");
		File out = new File(System.getProperty("out", new File(System.getProperty("java.io.tmpdir"), "pykl3-start").getPath()));
		out.mkdirs();

		RadarMain rm = startToRadarMain();
		StandInGL gl = surface(rm);
		rm.setRDA(site, "start command");
		chooseProduct(rm, product);
		boolean drawn = drawUntilRadar(rm, gl, 120);
		for (int i = 0; i < 3; i++) frame(rm, gl);

		System.out.println("SITE:      " + rm.mCurrentSelectedRadar.toUpperCase());
		System.out.println("PRODUCT:   " + rm.getSupportActionBar().getSubtitle() + " (" + rm.mRequestedProductCode + ")");
		System.out.println("INFO:      " + text(rm, 10).replace('\n', ' '));
		System.out.println("TIMESTAMP: " + text(rm, 9));
		System.out.println("STATUS:    " + text(rm, 12));

		View root = rm.getWindow().getDecorView();
		Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		try (FileOutputStream fo = new FileOutputStream(new File(out, "window.png"))) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, fo);
		}
		List<String> images = Arrays.asList(RadarData.getFileList(rm.sql, rm.mCurrentSelectedRadar, rm.mRequestedProductCode, 1));
		if (!images.isEmpty())
			Files.copy(new File(images.get(0)).toPath(), new File(out, "radar.png").toPath(), StandardCopyOption.REPLACE_EXISTING);
		System.out.println("SAVED:     " + new File(out, "window.png") + (images.isEmpty() ? "" : ", " + new File(out, "radar.png")));

		stop();
		assertTrue("no radar frame was drawn from fetched data", drawn && !images.isEmpty());
	}
}
