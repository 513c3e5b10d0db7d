/*
 * Starts StandInServer, asks PYKFile.getFile for a path the server has no file for, and checks
 * both the short result code and that nothing was left at the target path.
 */
package com.BradaNex.Internet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.BradaNex.Radar.Full.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import standin.StandInServer;

/**
 * PYKFile against the stand-in server: a missing file gives code 1 and leaves no file.
 */
@RunWith(RobolectricTestRunner.class)
public class PYKFileTest {

	@Test
	public void notFoundGivesCode1AndNoFile() throws Exception {
		StandInServer.start();
		// The server is started first so the request gets the server's not-found reply; getFile
		// returns only a short code, so 1 is how that reply is told apart.
		short code = new PYKFile().getFile(RuntimeEnvironment.getApplication(),
				"http://www.radar-files.example/files_0f/nothing.dat", Constants.appPath + "tmp/nothing.dat");

		assertEquals(1, code);
		assertFalse(new File(Constants.appPath + "tmp/nothing.dat").exists());
	}
}
