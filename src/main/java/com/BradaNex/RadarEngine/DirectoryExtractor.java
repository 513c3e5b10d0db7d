package com.BradaNex.RadarEngine;

import android.util.Log;

import com.BradaNex.Internet.HTTPDirectory;
import com.BradaNex.Radar.Full.Logger;
import com.BradaNex.Radar.Full.ProductVariables;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Turns a directory listing into the file names of a product: the newest becomes the current
 * file and the next 23 the previous files 1..23 of the same ProductVariables, which is returned
 * (null when the listing holds no file).
 */
public class DirectoryExtractor {

	private static final String LOG_TAG = DirectoryExtractor.class.getSimpleName();

	private boolean verbose = false;

	public DirectoryExtractor() {
	}

	/**
	 * NWS listing: every sn.NNNN file with its time; sn.last is the newest again and is left out.
	 */
	public ProductVariables parseHttpDirectoryListing(HTTPDirectory dir, ProductVariables pv) {

		final ArrayList<Integer> order = new ArrayList<Integer>();

		for (int i = 0; i < dir.numberOfFiles; i++) {
			if (!dir.files[i].equals("sn.last")) order.add(i);
		}

		// newest first
		final long[] times = dir.timestamps;
		Collections.sort(order, new Comparator<Integer>() {
			@Override
			public int compare(Integer a, Integer b) {
				return Long.compare(times[b], times[a]);
			}
		});

		ArrayList<String> names = new ArrayList<String>();
		for (int i : order) names.add(dir.files[i]);

		return setFileNames(pv, names);
	}

	/**
	 * Vendor list file: one file name per line, oldest first.
	 */
	public ProductVariables ParseDirectoryListings(int provider, ProductVariables pv, String fullPathOfListFile) {

		ArrayList<String> names = new ArrayList<String>();

		try {
			BufferedReader reader = new BufferedReader(new FileReader(fullPathOfListFile));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.trim().length() > 0) names.add(0, line.trim());
			}
			reader.close();
		} catch (Exception e) {
			new Logger(LOG_TAG).writeException(e);
			return null;
		}

		return setFileNames(pv, names);
	}

	/**
	 * names is newest first
	 */
	private ProductVariables setFileNames(ProductVariables pv, ArrayList<String> names) {

		if (names.isEmpty()) {
			Log.e(LOG_TAG, "No files in the listing for " + pv.getSite() + " PC:" + pv.getProductCode());
			return null;
		}

		String[] f = new String[24];
		for (int i = 0; i < f.length; i++) f[i] = i < names.size() ? names.get(i) : "";

		if (verbose) Log.d(LOG_TAG, "Current file " + f[0] + " of " + names.size() + " PC:" + pv.getProductCode());

		pv.setCurrentfile(f[0]);
		pv.setPrevFile1(f[1]);
		pv.setPrevFile2(f[2]);
		pv.setPrevFile3(f[3]);
		pv.setPrevFile4(f[4]);
		pv.setPrevFile5(f[5]);
		pv.setPrevFile6(f[6]);
		pv.setPrevFile7(f[7]);
		pv.setPrevFile8(f[8]);
		pv.setPrevFile9(f[9]);
		pv.setPrevFile10(f[10]);
		pv.setPrevFile11(f[11]);
		pv.setPrevFile12(f[12]);
		pv.setPrevFile13(f[13]);
		pv.setPrevFile14(f[14]);
		pv.setPrevFile15(f[15]);
		pv.setPrevFile16(f[16]);
		pv.setPrevFile17(f[17]);
		pv.setPrevFile18(f[18]);
		pv.setPrevFile19(f[19]);
		pv.setPrevFile20(f[20]);
		pv.setPrevFile21(f[21]);
		pv.setPrevFile22(f[22]);
		pv.setPrevFile23(f[23]);
		pv.setDirectoryListingParsed(true);

		return pv;
	}
}
