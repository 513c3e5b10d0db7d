package com.BradaNex.RadarEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.BradaNex.Internet.HTTPDirectory;
import com.BradaNex.Radar.Full.ProductVariables;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * The NWS listing of the stand-in, fetched over https by HTTPDirectory, gives the newest sn.NNNN as the
 * current file and the older ones in order, in the same ProductVariables.
 */
@RunWith(RobolectricTestRunner.class)
public class DirectoryExtractorTest {

	@Test
	public void nwsListingNewestFirstWithoutSnLast() throws Exception {
		StandInServer.start();
		HTTPDirectory dir = new HTTPDirectory(RuntimeEnvironment.getApplication());
		int n = dir.GetHttpDirectoryListing("https://tgftp.nws.noaa.gov", "/SL.us008001/DF.of/DC.radar/DS.p94r0/SI.ktlx");
		// More than 24 entries are needed for the current file plus prevFile1 through prevFile23
		// checked below.
		assertTrue(n > 24);

		ProductVariables pv = new ProductVariables();
		assertSame(pv, new DirectoryExtractor().parseHttpDirectoryListing(dir, pv));

		assertTrue(pv.getDirectoryListingParsed());
		assertTrue(pv.getCurrentFile().matches("sn\\.\\d{4}"));
		long newest = 0;
		for (int i = 0; i < n; i++) {
			// When sn.last is listed, it must carry the same timestamp as the file chosen as
			// current.
			if (dir.files[i].equals("sn.last")) assertEquals(dir.timestamps[i], timeOf(dir, pv.getCurrentFile()));
			newest = Math.max(newest, dir.timestamps[i]);
		}
		assertEquals(newest, timeOf(dir, pv.getCurrentFile()));
		assertNotEquals(pv.getCurrentFile(), pv.getPrevFile1());
		assertTrue(timeOf(dir, pv.getPrevFile1()) < newest);
		// Previous files run from newer to older, so prevFile23 is older than prevFile22.
		assertTrue(timeOf(dir, pv.getPrevFile23()) < timeOf(dir, pv.getPrevFile22()));
	}

	/**
	 * Scans only the first numberOfFiles entries and gives -1 when the name is not among them.
	 */
	private static long timeOf(HTTPDirectory dir, String name) {
		for (int i = 0; i < dir.numberOfFiles; i++) if (dir.files[i].equals(name)) return dir.timestamps[i];
		return -1;
	}
}
