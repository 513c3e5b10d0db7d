package com.BradaNex.OnScreenButtons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import com.BradaNex.Radar.Full.R;
import com.BradaNex.Radar.Full.RadarMain;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import standin.StandInGL;
import standin.StartApp;

/**
 * Capture as the app joins it: the menu's share items (GetScreenShot and GetAnimation) set the renderer's flags,
 * the next frames drawn through the GL stand-in hand their pixels to CaptureScreenShot, which writes
 * the PNG (with the overlay, texts and watermark) or, once every loop frame is in, the GIF, into the
 * folder chosen in Settings, and shares it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureScreenShotTest {

	@After
	public void stop() {
		StartApp.stop();
	}

	private static File[] files(String dir, String regex) {
		File[] f = new File(dir).listFiles((d, n) -> n.matches(regex));
		return f == null ? new File[0] : f;
	}

	@Test
	public void screenshotAndAnimationAreWrittenFromRenderedFramesAndShared() throws Exception {
		// the folder chosen in Settings
		String dir = new File(Environment.getExternalStorageDirectory(), "chosen-captures").getPath() + "/";
		new File(dir).mkdirs();
		RuntimeEnvironment.getApplication().getSharedPreferences("com.BradaNex.Radar.Full_preferences", 0).edit().putString("screenshot_dir", dir).commit();
		RadarMain rm = StartApp.startToRadarMain();
		StandInGL gl = StartApp.surface(rm);
		assertTrue(StartApp.drawUntilRadar(rm, gl, 60));

		// A screenshot shared from the menu: the frame's pixels, upright, under the watermark.
		shadowOf(rm).clickMenuItem(R.id.sharescreenshot);
		StartApp.frame(rm, gl);
		File[] shots = files(dir, "KFWS_\\d{8}_\\d{6}\\.png");
		assertEquals(1, shots.length);
		Bitmap shot = BitmapFactory.decodeFile(shots[0].getPath());
		assertEquals(StartApp.WIDTH, shot.getWidth());
		assertEquals(StartApp.HEIGHT, shot.getHeight());
		Bitmap wm = BitmapFactory.decodeResource(rm.getResources(), R.drawable.ic_pykl3watermark);
		int wmLeft = rm.mOverlayView.getWidth() - (int) (wm.getWidth() * 1.2);
		assertEquals(wm.getPixel(wm.getWidth() / 2, wm.getHeight() / 2) | 0xff000000,
				shot.getPixel(wmLeft + (int) (wm.getWidth() * 0.375), (int) (wm.getHeight() * 0.375)) | 0xff000000);
		Intent share = shadowOf(rm).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(Uri.fromFile(shots[0]), share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(shots[0].getPath()));

		// GL keeps rows from the bottom and RGBA bytes: a red run on its first row is red at the image's foot.
		java.util.Arrays.fill(gl.pixels, (byte) 0);
		for (int x = 0; x < 10; x++) {
			gl.pixels[x * 4] = (byte) 0xff;
			gl.pixels[x * 4 + 3] = (byte) 0xff;
		}
		rm.css.capture("kfws", gl.gl, true, 99);
		Bitmap f = BitmapFactory.decodeFile(dir + "tmp/99.png");
		assertEquals(Color.RED, f.getPixel(2, StartApp.HEIGHT - 1));
		new File(dir + "tmp/99.png").delete();

		// An animation shared from the menu: one capture per loop frame, then the GIF, the last frame held three times.
		shadowOf(rm).clickMenuItem(R.id.shareanimation);
		File[] gifs = new File[0];
		for (int i = 0; i < 1200 && gifs.length == 0; i++) {
			StartApp.frame(rm, gl);
			gifs = files(dir, "KFWS_\\d{8}_\\d{6}\\.gif");
			Thread.sleep(50);
		}
		assertEquals(1, gifs.length);
		int loopFrames = StartApp.radarPlot(rm).maxloopingframes;
		try (ImageInputStream in = ImageIO.createImageInputStream(gifs[0])) {
			ImageReader r = ImageIO.getImageReadersByFormatName("gif").next();
			r.setInput(in);
			assertEquals(loopFrames + 3, r.getNumImages(true));
			assertEquals(StartApp.WIDTH, r.getWidth(0));
		}
		assertFalse(new File(dir + "tmp").exists());
		share = shadowOf(rm).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(Uri.fromFile(gifs[0]), share.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, rm.getRequestedOrientation());

		// The menu's "view images" opens the folder.
		shadowOf(rm).clickMenuItem(R.id.viewimages);
		Intent open = shadowOf(rm).getNextStartedActivity();
		Intent view = open.getParcelableExtra(Intent.EXTRA_INTENT);
		assertNotNull(view);
		assertEquals(Uri.parse("file://" + dir), view.getData());
	}
}
