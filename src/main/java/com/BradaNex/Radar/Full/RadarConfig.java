/*
 * Loads a radar data provider's config file into in-memory product and site lists, then answers
 * lookups against them. ParseFile clears and refills both lists under a one-permit fair semaphore,
 * and deletes the file once a pass completes without an exception. getPath turns a product's path
 * template into a site-specific path, and checkSite tests whether a site was listed. getSite only
 * builds the URL of the config file to fetch.
 */
package com.BradaNex.Radar.Full;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Semaphore;

public class RadarConfig
{
	boolean												verbose		= false;
	final String									LOG_TAG		= RadarConfig.class.getSimpleName();
	String												baseurl		= null;
	/**
	 * Set from a LISTFILE line during ParseFile, which does not reset it, so a value from an
	 * earlier parse stays if the new file has none.
	 */
	public String									listFile	= null;
	ArrayList<ProductList>	productList	= new ArrayList<ProductList>();
	ArrayList<SiteList>		siteList	= new ArrayList<SiteList>();
	/**
	 * A fair single permit, taken only by ParseFile, so overlapping parses run one at a time in
	 * arrival order; getPath and checkSite read the lists without taking it.
	 */
	private Semaphore							radSemaphore	= new Semaphore(1, true);

	// **********SITE Information Class********
	public class SiteList
	{
		String	site;
	}

	public class ProductList
	{
		String	product, path;
	}

	// *************************
	public String directoryFileName()
	{
		return listFile;
	}

	// *************************
	public String getSite(int RADAR_DATA_PROVIDER, String key)
	{
		// An empty key is only logged and the URL is still built around it; a null key throws
		// here.
		if (key.equals(""))
		{
			Log.e(LOG_TAG, "ERROR ASCERTAINING KEY! for DATA PROVIDER " + RADAR_DATA_PROVIDER);
		}
		String url = null;
		// Provider 0 gives an empty string, 1 and 2 each give a config.cfg URL on their own host,
		// and any other number gives null.
		if (RADAR_DATA_PROVIDER == 0)
			url = "";
		else
		{
			if (RADAR_DATA_PROVIDER == 1)
				url = "http://data.caprockweather.com/" + key + "/config.cfg";
			if (RADAR_DATA_PROVIDER == 2)
				url = "http://" + "level3.allisonhouse.com/level3/" + key + "/config.cfg";
			if (verbose)
				Log.d(LOG_TAG, "URL TO GET:" + url);
		}
		return url;
	}

	// ***********************
	public boolean checkSite(String rda)
	{
		int numsites = siteList.size();
		SiteList site = new SiteList();
		boolean found = false;
		for (int i = 0; i < numsites; i++)
		{
			site = siteList.get(i);
			if (site.site.toUpperCase().equals(rda.toUpperCase()))
			{
				found = true;
			}
		}
		return found;
	}

	// ***********************
	public String getPath(String product, String site)
	{
		String path = null;
		// Drops the first character of the site code, so the site must be non-empty or substring
		// throws; e.g. XABC becomes ABC.
		site = site.substring(1);
		String RdaSite = site.toUpperCase(); // Assures the site is
												// all capital
		int numproducts = productList.size();
		ProductList list = new ProductList();
		boolean found = false;
		int startofsite;
		String firstpart, lastpart;

		if (verbose)
			Log.d(LOG_TAG, "Getting Path for " + product + " Site:" + RdaSite + " Total of " + numproducts + " products");
		for (int i = 0; i < numproducts; i++)
		{
			list = productList.get(i);
			if (list != null)
			{
				// Case-insensitive match; the loop does not stop at a hit, so if a product appears
				// twice the last entry's path wins.
				if (list.product.toUpperCase().equals(product.toUpperCase()))
				{
					String filepath = list.path;
					startofsite = filepath.indexOf("SSS"); // does file path
															// have SSS

					if (startofsite == -1)
						return ""; // Path doesn't have site
									// code
					firstpart = filepath.substring(0, startofsite);
					lastpart = filepath.substring(startofsite + 3);
					// Only the first SSS is replaced, e.g. template a/SSS/b with site XABC gives
					// a/ABC/b.
					path = String.format(Locale.US, "%s%s%s", firstpart, RdaSite, lastpart);
					if (verbose)
						Log.d(LOG_TAG, "Found Entry for " + product + " Path=" + path);
					found = true;
				}
			}
			else
			{
				// A null entry ends the whole search with null, even if an earlier entry already
				// matched.
				if (verbose) Log.e(LOG_TAG, "***Product List length was 0***");
				return null;
			}
		}
		if (!found)
		{
			Log.e(LOG_TAG, "Product " + product + " not found in config file");
			path = null;
		}
		return path;
	}

	// ***********************
	public boolean ParseFile(String path, String name)
	{
		// Returns true when the file is missing, cannot be opened or throws while being read, and
		// false after a full pass or when interrupted while waiting; acquired lets finally release
		// only a permit that was actually taken.
		boolean acquired = false;
		try
		{
			if (verbose) Log.v(LOG_TAG, "Semaphore Acquire");
			radSemaphore.acquire();
			acquired = true;
			productList.clear();
			siteList.clear();
			String filename = path + name;
			File file = new File(filename);
			if (!file.exists())
			{
				Log.i(LOG_TAG, "Config file not found " + filename);
				return true;
			}
			BufferedReader bufRdr = null;

			// open file
			try
			{
				bufRdr = new BufferedReader(new FileReader(filename), 1024 * 16);
			}
			catch (FileNotFoundException e1)
			{
				e1.printStackTrace();
				if (verbose) Log.e(LOG_TAG, "Error Opening User Point Info File " + filename);
				return true;
			}

			String line, newline, temp;
			boolean parsed = true;
			try
			{
				while ((line = bufRdr.readLine()) != null)
				{
					temp = line.toUpperCase();
					// Keys are found anywhere in the upper-cased line and the three tests are
					// independent, so one line can feed more than one list; the value is the text
					// after the first colon, and a line without one throws, which ends the read
					// with parsed false.
					if (temp.contains("LISTFILE"))
					{
						listFile = Tools.BreakPacket(line, ":")[1].trim();
						if (verbose) Log.d(LOG_TAG, "Directory List " + listFile);
					}
					if (temp.contains("PRODUCT"))
					{
						ProductList plist = new ProductList();
						newline = Tools.BreakPacket(line, ":")[1].trim();
						// Splits on single spaces; the product is the first token and the path the
						// fourth, so fewer than four tokens throws and stops the read.
						String[] values = Tools.BreakPacket(newline, "\\ ");
						plist.product = values[0].trim();
						plist.path = values[3].trim();
						if (values[3].length() < 2)
							Log.e(LOG_TAG, "Error determining a Directory for product " + values[0]);
						productList.add(plist);
						if (verbose)
							Log.d(LOG_TAG, "Added " + plist.product + " Path:" + plist.path);
					}
					if (temp.contains("SITE"))
					{
						SiteList site = new SiteList();
						site.site = Tools.BreakPacket(line, ":")[1].trim().toUpperCase();
						siteList.add(site);
						if (verbose) Log.d(LOG_TAG, "Added " + site.site);
					}
				}// end while
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, "Exception reading " + filename);
				e.printStackTrace();
				parsed = false;
			}

			try
			{
				bufRdr.close();
			}
			catch (IOException e)
			{
				Log.e(LOG_TAG, "Error Reading File " + filename);
				e.printStackTrace();
			}
			// A failed read returns before the delete, so the file stays on disk.
			if (!parsed)
				return true;
			if (file.exists()) file.delete();
		}
		catch (InterruptedException e)
		{
			return false;
		}
		finally
		{
			if (verbose) Log.v(LOG_TAG, "Semaphore Release");
			if (acquired) radSemaphore.release();
		}
		return false;
	}

	public void setVerbose(boolean v)
	{
		verbose = v;
	}
}
