package com.BradaNex.FileAcquisition;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import com.BradaNex.Internet.FileUtilities;
import com.BradaNex.Radar.Full.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;

import standin.StandInServer;
import standin.StartApp;

/**
 * The first-run download from the stand-in server: the activity returns OK once the files are on disk, and
 * the next start goes past it.
 */
@RunWith(RobolectricTestRunner.class)
public class FileAcquisitionManagerTest {

	@Test
	public void firstRunFilesArriveBeforeOk() throws Exception {
		StandInServer.start();
		FileUtilities.RemoveAll(Constants.appPath);   // a fresh install: nothing an earlier test left

		FileAcquisitionManager fam = Robolectric.buildActivity(FileAcquisitionManager.class).setup().get();
		for (int i = 0; i < 600 && !fam.isFinishing(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}

		assertEquals("OK", shadowOf(fam).getResultIntent().getStringExtra("returnedData"));
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/www.radar-files.example/files_0f/radar_site.dat").toPath()),
				Files.readAllBytes(new File(Constants.appPath + "radar_site.dat").toPath()));
		for (String f : new String[] { "officecodes.1.dat", "pal/z.pal", "wfo.txt", "products.txt", "icons/mda_lo_a.png", "icons/rdaots.png" }) {
			assertTrue(f, new File(Constants.appPath + f).length() > 0);
		}

		// the next start from the launcher (storage mounted) finds every file and opens no download screen
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowActivity.IntentForResult next = shadowOf(StartApp.launch()).peekNextStartedActivityForResult();
		assertTrue(next == null || !next.intent.getComponent().getClassName().equals(FileAcquisitionManager.class.getName()));
	}
}
