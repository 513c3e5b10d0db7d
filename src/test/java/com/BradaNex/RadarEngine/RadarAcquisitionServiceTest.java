/*
 * Binds the real RadarAcquisitionService through an Intent and registers a callback that records
 * each productChanged(pc, scanNumber). Each test then sets a site and product and releases the
 * wait. It follows the main-looper-idling loop in awaitProduct until the expected code arrives, or
 * it checks the database, files, seen codes or toasts. bind must finish, including the palette
 * download, before any test drives the service, and unbind stops it afterwards.
 */
package com.BradaNex.RadarEngine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import com.BradaNex.Internet.PYKFile;
import com.BradaNex.Radar.Full.Constants;
import com.BradaNex.Radar.Full.IRemoteServiceCallback;
import com.BradaNex.Radar.Full.ISecondary;
import com.BradaNex.Sql.SqlManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import standin.Level3Encoder;
import standin.StandInServer;
import standin.StartApp;

/**
 * The real service, bound as RadarMain binds it, with a registered callback, fetching from the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class RadarAcquisitionServiceTest {

	/**
	 * Filled from the callback's binder thread and drained by awaitProduct.
	 */
	private final LinkedBlockingQueue<int[]> changed = new LinkedBlockingQueue<int[]>();
	/**
	 * Every product code ever reported, including codes that awaitProduct pulled from the queue
	 * and discarded.
	 */
	private final Set<Integer> seen = Collections.synchronizedSet(new HashSet<Integer>());
	private ISecondary service;
	private RadarAcquisitionService ras;
	private Application app;

	@Before
	public void bind() throws Exception {
		StandInServer.start();
		app = RuntimeEnvironment.getApplication();

		ras = StartApp.registerService();

		// A one-element array lets the anonymous connection hand the binder back to this method.
		final ISecondary[] bound = new ISecondary[1];
		app.bindService(new Intent(app, RadarAcquisitionService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder b) {
				bound[0] = ISecondary.Stub.asInterface(b);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// onServiceConnected is delivered through the main looper, so bound[0] stays null until it
		// is idled.
		shadowOf(Looper.getMainLooper()).idle();
		service = bound[0];
		assertNotNull(service);

		service.registerCallback(new IRemoteServiceCallback.Stub() {
			@Override
			public void displayStatusString(String msg) {
			}

			@Override
			public void productChanged(int pc, int scanNumber) {
				seen.add(pc);
				changed.add(new int[] { pc, scanNumber });
			}

			@Override
			public void receivedUpdate(Bundle b) {
			}
		});

		// the reflectivity palette, as the first run leaves it
		assertEquals(0, new PYKFile().getFile(app, "http://www.radar-files.example/files_0f/z.pal", Constants.appPath + "pal/z.pal"));
	}

	@After
	public void unbind() {
		StartApp.stop();   // the client unbinds and the service ends, so its timer stops
	}

	/** Waits (idling the main looper) for productChanged of pc; null when none came in time. */
	private int[] awaitProduct(int pc, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			// Waits at most 100 ms per round; events for other product codes are dropped here but
			// remain in seen.
			int[] c = changed.poll(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			if (c != null && c[0] == pc) return c;
		}
		return null;
	}

	private int rows(String site, int pc) {
		// Opens a new SqlManager for each count and gives the number of RADARPRODUCT rows for that
		// site and code.
		Cursor c = new SqlManager(app).db.rawQuery("SELECT COUNT(*) FROM RADARPRODUCT WHERE rda=? AND productCode=?",
				new String[] { site, String.valueOf(pc) });
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	@Test
	public void latestVolumeEndsInProductChangedWithRowAndImage() throws Exception {
		service.SetRadarSite("ktlx", 0);
		service.setRequestedProduct(940);
		service.SetWait(false);

		int[] c = awaitProduct(940, 60000);
		assertNotNull("no productChanged(940)", c);

		// Rounds the clock down to a 300 s volume. For example, 1766000123 becomes 1766000100, and
		// the scan number of that volume or the one before is accepted.
		long volume = System.currentTimeMillis() / 1000 / 300 * 300;
		assertTrue(c[1] == Level3Encoder.volumeScanNumber(volume * 1000) || c[1] == Level3Encoder.volumeScanNumber((volume - 300) * 1000));
		assertEquals(1, rows("ktlx", 940));
		Bitmap png = BitmapFactory.decodeFile(Constants.appPath + "radarData/ktlx.940." + c[1] + ".dat");
		assertNotNull(png);
		// The service's image is expected to be 2048 pixels high.
		assertEquals(2048, png.getHeight());
	}

	@Test
	public void requestHistoryBringsPriorVolumes() throws Exception {
		service.SetRadarSite("kinx", 0);
		service.setRequestedProduct(940);
		service.SetWait(false);
		int[] c = awaitProduct(940, 60000);
		assertNotNull(c);

		service.requestHistory();
		assertNotNull("no productChanged after the history", awaitProduct(940, 60000));

		// After the history request, at least three volumes must have rows.
		assertTrue(rows("kinx", 940) >= 3);
		// Scan numbers wrap from 1 back to 80, so the prior volume of 1 is 80 and that of 17 is
		// 16.
		assertTrue(new File(Constants.appPath + "radarData/kinx.940." + (c[1] == 1 ? 80 : c[1] - 1) + ".dat").exists());
	}

	@Test
	public void siteTheServerLacksGivesNoRow() throws Exception {
		service.SetRadarSite("kabc", 0);
		service.setRequestedProduct(940);
		service.SetWait(false);

		// With no file on the server for kabc, no callback may arrive within 15 s, and no row or
		// file may be written.
		assertNull("no product changed without a file", awaitProduct(940, 15000));
		assertEquals(0, rows("kabc", 940));
		for (String f : new File(Constants.appPath + "radarData").list()) assertFalse(f, f.startsWith("kabc."));
	}

	@Test
	public void dualPolIsNotFetchedForATdwrSite() throws Exception {
		service.SetRadarSite("tokc", 1);
		service.setRequestedProduct(1810);
		// Dual-pol at tilt 0 is requested, yet for this site type code 1590 must never be
		// reported.
		service.SetdzdTilt0(true);
		service.SetWait(false);

		assertNotNull(awaitProduct(1810, 30000));
		// Gives a possible 1590 report 3 s to arrive; seen records it even if it comes in after
		// this wait ends.
		awaitProduct(1590, 3000);
		assertFalse(seen.contains(1590));
	}

	@Test
	public void providerWithoutKeyRevertsToNwsWithAToast() throws Exception {
		service.SetRadarSite("ktlx", 0);
		service.SetRadarDataProvider(1, "0");
		service.SetWait(false);

		// Polls up to 100 times, about 10 s, and idles the main looper each time so a toast posted
		// there is shown.
		for (int i = 0; i < 100 && ShadowToast.getTextOfLatestToast() == null; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		assertTrue(ShadowToast.getTextOfLatestToast().contains("Reverting to NWS server"));
	}
}
