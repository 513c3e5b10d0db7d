/*
 * Downloads and decodes radar files for one product code at one site, choosing between the NWS
 * server and two vendor providers. WatchDog posts a message to a main-thread handler, which starts
 * a GetCurrentProduct background task; DownloadHistoryFiles starts a HistoryLoad task that fetches
 * the prior files used for looping. Both tasks take the same single-permit semaphore, so only one
 * at a time reads or replaces the shared ProductVariables object. That object is replaced whenever
 * a directory listing is parsed, and it carries the next-download epoch that WatchDog checks. Each
 * file goes to a temp path, RadarAcquisitionDecoder decodes it, and the product-changed listener
 * is then told the product code, a sound flag and the current volume scan number.
 */
package com.BradaNex.RadarEngine;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.BradaNex.FileUtilites.FileUtils;
import com.BradaNex.Internet.HTTPDirectory;
import com.BradaNex.Internet.PYKFile;
import com.BradaNex.NexradDecode.RadarOptions;
import com.BradaNex.Radar.Full.Constants;
import com.BradaNex.Radar.Full.ExternalFileManager;
import com.BradaNex.Radar.Full.Logger;
import com.BradaNex.Radar.Full.ProductVariables;
import com.BradaNex.Radar.Full.RadarConfig;
import com.BradaNex.Radar.Full.Tools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;

/**
 * This class regulates the acquisition of radar data from the provider (s)
 * for a single product code: directory listings, the latest file and the
 * prior files needed for looping.
 */
public class RadarFileAcquisitionManager {
	/**
	 * Bundle key for the trigger message that WatchDog posts; the handler reads it, but whether a
	 * download starts depends only on the service's updates-disabled flag.
	 */
	private static final String MSG_KEY = "94";
	/**
	 * Bound to the main looper, so the message WatchDog posts is handled on the UI thread, which
	 * only launches background work.
	 */
	private final Handler mHandler;
	/**
	 * Per-product state: site, site type, file names, epochs and the active flag. The directory
	 * parsers replace this reference with a new object, so never keep a copy of it across a
	 * GetDirectoryListing call.
	 */
	ProductVariables pv;
	/**
	 * Decoder shared by every decode; after DecodeRadar, its public fields hold the product time,
	 * next download epoch, scan number and radar position.
	 */
	RadarAcquisitionDecoder rad;
	private RadarAcquisitionService RAS;
	/**
	 * Site the background tasks build URLs and local file names from; WatchDog and setRadar both
	 * overwrite it.
	 */
	private String currentSelectedRadar;
	Timer myTimer;
	/**
	 * Holds the same service object as RAS, since the constructor assigns both from c.
	 */
	private final RadarAcquisitionService mRas;
	/**
	 * Copied from the decoder after each decode, so it reflects whichever file was decoded last,
	 * current or prior.
	 */
	protected int vcp = 0;
	/**
	 * One fair permit, so HistoryLoad and GetCurrentProduct for this product run one after
	 * another, in the order they asked.
	 */
	private Semaphore acquireSemaphore;
	/**
	 * Per-product tag, set in the constructor from the class name and product code.
	 */
	private String LOG_TAG;
	private final Context mContext;
	private RadarOptions mRo;
	private boolean verbose = false;
	private boolean mInprogress = false;
	private RadarConfig radarConf;
	/**
	 * Prior-file URLs whose decode gave a nonzero product time, each with the wall-clock
	 * millisecond time it was added; alreadyReceivedFile prunes entries older than four hours.
	 */
	ArrayList<AcquiredUrls> retrievedfilelist;
	/**
	 * getPriors always tries priors 1 and 2 and tries prior n (n ≥ 3) only while this exceeds n;
	 * with the default 6, priors 1 to 5 are fetched, giving six frames with the current file.
	 */
	public int maxloopingframes = 6;
	/**
	 * 0 selects the NWS directories; 1 and 2 select vendor URLs built from DataProviderKey;
	 * GetDirectoryListing rejects any other value.
	 */
	private int RADAR_DATA_PROVIDER = 0;
	protected OnProductChangedListener mOnProductChangedListener;
	protected OnNotificationListener mOnNotificationListener;
	/**
	 * Stored and returned by its accessors only; nothing else in this class reads it.
	 */
	boolean loopingDataPulled;
	boolean HistoryRequested = false;
	/**
	 * Last path segment of the vendor directory-listing URL built in GetDirectoryListing.
	 */
	public String directoryFileName = "";
	public String DataProviderKey = "";
	/**
	 * When true, getPriorFile replaces the site with freeVersionRadar for every prior-file URL.
	 */
	public boolean FreeVersion = false;
	public String freeVersionRadar = "";
	private ExternalFileManager fm = null;
	/**
	 * Reread from the nws_https_enable preference before each network step, so toggling the
	 * setting takes effect on the next download.
	 */
	private Boolean mUseNwsHttps;
	/**
	 * Updated in place with the decoded radar latitude and longitude after every decode.
	 */
	public Location radarLocation = new Location(""); 
	/**
	 * Supplies the friendly product name in the prior-file status text; GetCurrentProduct makes
	 * its own instance.
	 */
	Tools tool = new Tools(LOG_TAG);

	/**
	 * ProductCode - Code of the product this manager is handling
	 * f = external file manipulation utilities
	 * rc = radar configuration properties for decoding purposes
	 * c = acquisition service
	 * ro = Radar Options for user's decoding options
	 */
	public RadarFileAcquisitionManager(int ProductCode, ExternalFileManager f, RadarConfig rc, RadarAcquisitionService c, RadarOptions ro) {

		// Keep up w/options
		retrievedfilelist = new ArrayList<AcquiredUrls>();
		// Fairness makes a waiting history load and a waiting current-product load take turns in
		// arrival order.
		acquireSemaphore = new Semaphore(1, true);
		mRo = ro;
				
		// Context that PYKFile uses for every download this manager makes.
		mContext = c.getBaseContext();
		mRas = c;
		
		// Product code 940 gives the tag RadarFileAcquisitionManager940; Locale.US keeps the
		// digits ASCII on every device.
		LOG_TAG = RadarFileAcquisitionManager.class.getSimpleName() + String.format(Locale.US, "%d", ProductCode);

		// File Manager
		fm = f;
		radarConf = rc;
		RAS = c;

		// The decoder is bound to the acquisition service passed in as c.
		rad = new RadarAcquisitionDecoder(RAS);

		pv = new ProductVariables();
		// The product code is set only here; the directory parsers receive the current pv when
		// they build its replacement.
		pv.setProductCode(ProductCode);

		// Handler on the main looper starts the current product retrieval
		mHandler = new Handler(Looper.getMainLooper()) {

			// Runs on the main thread for each message WatchDog posts, and does nothing but start
			// a background task, so network and decoding never block the UI.
			@SuppressWarnings("deprecation")
			@Override
			public void handleMessage(Message msg) {
				// The payload is fetched, but the branch below does not use it.
				String aResponse = msg.getData().getString(MSG_KEY);

				// When the service has updates disabled, the message is dropped; WatchDog has
				// already moved the next epoch 30 seconds ahead, so the next try comes after that.
				if (!mRas.ismRadarUpdatesDisabled()) {
					GetCurrentProduct cp = new GetCurrentProduct();
					// Running on the thread pool lets managers for different products download in
					// parallel, while this manager's semaphore keeps its own tasks in sequence.
					cp.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
				super.handleMessage(msg);
			}
		};
	}

	/**
	 * Set the radar data provider and its access key
	 */
	public void SetRadarDataProvider(int mRadarDataProvider, String dataProviderKey) {
		// Only the provider number and key change here; URLs are rebuilt from them on each
		// download.
		RADAR_DATA_PROVIDER = mRadarDataProvider;
		DataProviderKey = dataProviderKey;

		// Zeroing the next-download epoch makes the next WatchDog call with a positive time
		// eligible at once, so the new provider is tried without waiting.
		pv.setNextDownloadEpoch(0);

	}

	/**
	 * Receive an product changed callback listener
	 */
	public void setOnProductChangedListener(OnProductChangedListener l) {
		// Called from getlatest and getPriors through TriggerCallback, on the background thread,
		// not the main thread.
		mOnProductChangedListener = l;
	}

	/**
	 * Receive an product notification callback listener
	 */
	public void setOnNotificationListener(OnNotificationListener l) {
		// Stored only; nothing in this class calls the notification listener.
		mOnNotificationListener = l;
	}

	/**
	 * Look for new volume scans for this product code
	 */
	public void WatchDog(long EpochTime, String currentSelectedRadar) {
		// A null site is logged and ignored, so no download can be scheduled until a site is
		// given.
		if (currentSelectedRadar == null) {
			Log.e(LOG_TAG, "WatchDog NULL CurrentSelectedRadar " + pv.getProductCode());
			return;
		}

		// Stored before the time check, so a later history load uses this site even when no
		// download starts now.
		this.currentSelectedRadar = currentSelectedRadar;

		// Is it time to update the file for this site with this product code
		if (EpochTime > pv.getNextDownloadEpoch() && pv.getActive()) {

			if (verbose) Log.i(LOG_TAG, ">*>*>Request Current Product " + pv.getProductCode() + " @ " + currentSelectedRadar);

			// Site type 10 is handled differently, no request is sent
			if (pv.getSiteType() != 10) {

				// The check below uses the wall clock, not the caller's EpochTime, so both must
				// pass the stored next-download epoch.
				try {

					if (System.currentTimeMillis() / 1000 > pv.getNextDownloadEpoch()) {

						// Pushing the epoch 30 seconds ahead before posting blocks duplicate
						// requests: posting at 1000 s sets 1030, so a tick at 1010 fails the
						// check. The background task later overwrites the epoch with its own
						// result.
						pv.setNextDownloadEpoch((System.currentTimeMillis() / 1000 + (30)));

						// The bundle carries only the trigger string; the handler decides what to
						// run.
						Message msg = mHandler.obtainMessage();
						Bundle bun = new Bundle();
						bun.putString(MSG_KEY, "GO");
						msg.setData(bun);
						mHandler.sendMessage(msg);
					}
				} catch (RejectedExecutionException e) {
					e.printStackTrace();
				}
			}
		} 
	}

	/**
	 * Download historical file priors
	 */
	public void DownloadHistoryFiles() {
		// get the history
		Log.d(LOG_TAG, "Download History Files" + " " + " CurrentSelectedRadar:" + currentSelectedRadar);

		// The task blocks on the shared semaphore, so it starts only after any in-flight
		// current-product download finishes.
		new HistoryLoad().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

	}

	/**
	 * Set the radar site for this product
	 */
	public void setRadar(String isite, int isiteType) {
		// Clearing product state first means file names and epochs from the old site are never
		// reused for the new one.
		pv.Reset();
		pv.setSite(isite);
		pv.setSiteType(isiteType);

		// Kept here as well as in pv, because URLs and local cache file names use this field.
		currentSelectedRadar = isite;

		if (verbose) Log.d(LOG_TAG, "Set Radar to " + isite.toUpperCase() + " and Type = " + isiteType);

	}

	/**
	 * Delegates to ProductVariables.Reset, the same reset setRadar performs before assigning a new
	 * site, but leaves the site fields here as they are.
	 */
	public void Reset() {
		if (verbose) Log.d(LOG_TAG, "RadarFileAcquisition Manager Reset " + pv.getProductCode());

		pv.Reset();
	}

	/**
	 * Set whether the looping data is needed
	 */
	public void setLoopingDataPulled(boolean ld) {
		if (verbose) Log.d(LOG_TAG, "setLoopingDataPulled " + ld);

		// Stored only; nothing else in this class reads it except through the getter.
		loopingDataPulled = ld;
	}

	/**
	 * Return status of the looping data
	 */
	public boolean getLoopingDataPulled() {
		if (verbose) Log.d(LOG_TAG, "getLoopingDataPulled " + loopingDataPulled);

		return loopingDataPulled;
	}


	/**
	 * Get the current volume scan number we're working on
	 */
	public int GetCurrentFileNumber() {
		if (verbose) Log.d(LOG_TAG, "GetCurrentFileNumber " + pv.getCurrentFileNumber());

		// Set from the decoder's latest volume scan number after each current-file decode;
		// getPriors counts back from it to name cached prior files.
		return pv.getCurrentFileNumber();
	}

	/**
	 * Enable or disable detailed logging
	 */
	public void setVerbose(boolean verb) {
		verbose = verb;
	}

	/**
	 * Convert from a product code to a directory where files are kept
	 */
	public String GetProductDirectory(int PC, int siteType) {

		// Remains null for any code the branches do not list; GetProduct and getPriorFile both
		// treat null as nothing to fetch and return -9999.
		String ProductDirectory = null; // Used for k,s,p products

		// Callers pass 1 for sites whose first letter is t (other than tjua) and 0 otherwise; any
		// other value returns null without logging.
		if (siteType == 0) {

			// A type-0 site asked for code 1810 is served the 940 directory, DS.p94r0.
			if (PC == 1810) PC = 940;
			// Several codes share a directory; for example 560 and 990 both map to DS.p99v0.
			if (PC == 940) ProductDirectory = "DS.p94r0";
			else if (PC == 941) ProductDirectory = "DS.p94r1";
			else if (PC == 942) ProductDirectory = "DS.p94r2";
			else if (PC == 943) ProductDirectory = "DS.p94r3";
			else if (PC == 1810) ProductDirectory = "DS.181r0";
			else if (PC == 1811) ProductDirectory = "DS.181r1";
			else if (PC == 1812) ProductDirectory = "DS.181r2";
			else if (PC == 186) ProductDirectory = "DS.186zl";
			else if (PC == 990) ProductDirectory = "DS.p99v0";
			else if (PC == 991) ProductDirectory = "DS.p99v1";
			else if (PC == 992) ProductDirectory = "DS.p99v2";
			else if (PC == 993) ProductDirectory = "DS.p99v3";
			else if (PC == 1820) ProductDirectory = "DS.182v0";
			else if (PC == 1821) ProductDirectory = "DS.182v1";
			else if (PC == 1822) ProductDirectory = "DS.182v2";
			else if (PC == 300) ProductDirectory = "DS.p30sw";

			else if (PC == 560) ProductDirectory = "DS.p99v0";
			else if (PC == 561) ProductDirectory = "DS.p99v1";
			else if (PC == 562) ProductDirectory = "DS.p99v2";
			else if (PC == 563) ProductDirectory = "DS.p99v3";

			else if (PC == 134) ProductDirectory = "DS.134il";
			else if (PC == 135) ProductDirectory = "DS.135et";

			else if (PC == 78) ProductDirectory = "DS.78ohp";
			else if (PC == 79) ProductDirectory = "DS.79thp";
			else if (PC == 80) ProductDirectory = "DS.80stp";

			else if (PC == 1590) ProductDirectory = "DS.159x0";
			else if (PC == 1591) ProductDirectory = "DS.159x1";
			else if (PC == 1592) ProductDirectory = "DS.159x2";
			else if (PC == 1593) ProductDirectory = "DS.159x3";

			else if (PC == 1610) ProductDirectory = "DS.161c0";
			else if (PC == 1611) ProductDirectory = "DS.161c1";
			else if (PC == 1612) ProductDirectory = "DS.161c2";
			else if (PC == 1613) ProductDirectory = "DS.161c3";

			else if (PC == 1630) ProductDirectory = "DS.163k0";
			else if (PC == 1631) ProductDirectory = "DS.163k1";
			else if (PC == 1632) ProductDirectory = "DS.163k2";
			else if (PC == 1633) ProductDirectory = "DS.163k3";

			else if (PC == 1650) ProductDirectory = "DS.165h0";
			else if (PC == 1651) ProductDirectory = "DS.165h1";
			else if (PC == 1652) ProductDirectory = "DS.165h2";
			else if (PC == 1653) ProductDirectory = "DS.165h3";

			else if (PC == 37) ProductDirectory = "DS.p37cr"; // composite reflectivity
			else if (PC == 90) ProductDirectory = "DS.90lrm";

			else if (PC == 58) ProductDirectory = "DS.58sti";
			else if (PC == 59) ProductDirectory = "DS.p59hi";
			else if (PC == 141) ProductDirectory = "DS.141md";

			else if (PC == 61) ProductDirectory = "DS.61tvs";
			else
				Log.e(LOG_TAG, "Product Not Accounted For >  " + PC);

		}

		// Deal with Direct TDWR Products
		if (siteType == 1) {

			// The reverse swap: code 940 at a type-1 site is served DS.181r0. Type-1 sites have a
			// shorter table, so codes such as 990 log an error and return null.
			if (PC == 940) PC = 1810;
			if (PC == 1810) ProductDirectory = "DS.181r0";
			else if (PC == 1811) ProductDirectory = "DS.181r1";
			else if (PC == 1812) ProductDirectory = "DS.181r2";

			else if (PC == 1820) ProductDirectory = "DS.182v0";
			else if (PC == 1821) ProductDirectory = "DS.182v1";
			else if (PC == 1822) ProductDirectory = "DS.182v2";
			else if (PC == 186) ProductDirectory = "DS.186zl";

			else if (PC == 78) ProductDirectory = "DS.78ohp";
			else if (PC == 79) ProductDirectory = "DS.79thp";
			else if (PC == 80) ProductDirectory = "DS.80stp";

			else if (PC == 37) ProductDirectory = "DS.p37cr"; // composite reflectivity
			else if (PC == 58) ProductDirectory = "DS.58sti";
			else if (PC == 59) ProductDirectory = "DS.p59hi";
			else if (PC == 61) ProductDirectory = "DS.61tvs";
			else if (PC == 141) ProductDirectory = "DS.141md";
			else
				Log.e(LOG_TAG, "Product Not Accounted For >  " + PC);
		}

		// Logs the code after any swap, so it can differ from the code passed in.
		if (verbose) Log.d(LOG_TAG, "GetProductDirectory " + PC + " maps to " + ProductDirectory);

		return ProductDirectory;
	}

	/**
	 * Convert from a product code to the product name used by the
	 * vendor data providers
	 */
	public String GetOndasProductDirectory(int PC) {
		// Vendor providers name products with three-letter codes, looked up here without regard to
		// site type. Codes 560 to 563 share names with 990 to 993.
		String ProductDirectory = null; // Used for k,s,p products

		if (PC == 940) 	ProductDirectory = "N0Q";
		else if (PC == 941) ProductDirectory = "N1Q";
		else if (PC == 942) ProductDirectory = "N2Q";
		else if (PC == 943) ProductDirectory = "N3Q";
		else if (PC == 1810) ProductDirectory = "TR0";
		else if (PC == 1811) ProductDirectory = "TR1";
		else if (PC == 1812) ProductDirectory = "TR2";
		else if (PC == 186) ProductDirectory = "TZL";
		else if (PC == 990) ProductDirectory = "N0U";
		else if (PC == 991) ProductDirectory = "N1U";
		else if (PC == 992) ProductDirectory = "N2U";
		else if (PC == 993) ProductDirectory = "N3U";
		else if (PC == 1820) ProductDirectory = "TV0";
		else if (PC == 1821) ProductDirectory = "TV1";
		else if (PC == 1822) ProductDirectory = "TV2";
		else if (PC == 300) ProductDirectory = "NSW";

		else if (PC == 560) ProductDirectory = "N0U";
		else if (PC == 561) ProductDirectory = "N1U";
		else if (PC == 562) ProductDirectory = "N2U";
		else if (PC == 563) ProductDirectory = "N3U";

		else if (PC == 134) ProductDirectory = "DVL";
		else if (PC == 135) ProductDirectory = "EET";

		else if (PC == 78) ProductDirectory = "N1P";
		else if (PC == 79) ProductDirectory = "N3P";
		else if (PC == 80) ProductDirectory = "NTP";

		else if (PC == 1590) ProductDirectory = "N0X";
		else if (PC == 1591) ProductDirectory = "N1X";
		else if (PC == 1592) ProductDirectory = "N2X";
		else if (PC == 1593) ProductDirectory = "N3X";

		else if (PC == 1610) ProductDirectory = "N0C";
		else if (PC == 1611) ProductDirectory = "N1C";
		else if (PC == 1612) ProductDirectory = "N2C";
		else if (PC == 1613) ProductDirectory = "N3C";

		else if (PC == 1630) ProductDirectory = "N0K";
		else if (PC == 1631) ProductDirectory = "N1K";
		else if (PC == 1632) ProductDirectory = "N2K";
		else if (PC == 1633) ProductDirectory = "N3K";

		else if (PC == 1650) ProductDirectory = "N0H";
		else if (PC == 1651) ProductDirectory = "N1H";
		else if (PC == 1652) ProductDirectory = "N2H";
		else if (PC == 1653) ProductDirectory = "N3H";

		else if (PC == 37) ProductDirectory = "NCR"; // composite reflectivity
		else if (PC == 90) ProductDirectory = "NHL";

		else if (PC == 58) ProductDirectory = "NST";
		else if (PC == 141) ProductDirectory = "NMD";
		else if (PC == 59) ProductDirectory = "NHI";
		else if (PC == 61) ProductDirectory = "NTV";
		else 
			Log.e(LOG_TAG, "Product Not Accounted For -" + PC);

		// An unmapped code returns null; buildFilePathForRadar passes that null straight to the
		// radar config lookup.
		if (verbose) Log.d(LOG_TAG, "GetOndasProductDirectory " + PC + " maps to " + ProductDirectory);

		return ProductDirectory;

	}


	/**
	 * Runs only inside HistoryLoad, under the semaphore. It refreshes the directory listing first
	 * so the prior file names in pv match what the server has now.
	 */
	private void SpawnPriorsThread() {

		if (verbose) Log.d(LOG_TAG, "SpawnPriorsThread " + pv.getProductCode());

		// GetDirectoryListing returns true on failure, in which case no prior file is tried.
		if (GetDirectoryListing(currentSelectedRadar)) {
			Log.e(LOG_TAG, "Error in Priors GetDirectoryListing");
			return;
		}

		// Check results

		int err = getPriors();

		// The count covers only priors whose decode returned zero; skipped or already-received
		// files are not counted.
		if  (err > 0) Log.e(LOG_TAG,"Error processing a total of " + err + " files");

		if (verbose) Log.d(LOG_TAG,"SpawnPriorsThread complete  -unlocked");

	}

	/**
	 * Returns true on failure and false on success. On success pv has been replaced by the parsed
	 * listing, so its file names and the directory-parsed flag are fresh.
	 */
	public boolean GetDirectoryListing(String site) {

		// The preference decides whether the NWS listing is read over https or http.
		mUseNwsHttps = FileUtils.readPreference(RAS.getBaseContext(), "nws_https_enable");
		
		// Starts from the stored site type, but the test below can override it from the site name.
		int type = pv.getSiteType();

		if (verbose) Log.d(LOG_TAG, "Attempting to get directory for " + site + " TYPE " + type + " PC=" + pv.getProductCode() + " VENDOR=" + RADAR_DATA_PROVIDER+ " DFN:"+directoryFileName);

		if (verbose) Log.d(LOG_TAG, "Site Type " + type);
		// Any site beginning with t, except tjua, is treated as type 1 for the directory lookup,
		// whatever pv holds.
		if (site.substring(0, 1).toLowerCase(Locale.US).equals("t") && !site.toLowerCase(Locale.US).equals("tjua")) type = 1;

		// Execute a call for this file
		String url = null;

		// Products 79, 300, 90, 59 and 61 always come from the NWS site

		if (RADAR_DATA_PROVIDER == 0 || pv.getProductCode() == 79 || pv.getProductCode() == 300 || pv.getProductCode() == 90 ||pv.getProductCode() == 59 ||pv.getProductCode() == 61){
			// path of the NWS directory for the product we need
			url = "/SL.us008001/DF.of/DC.radar/" + GetProductDirectory(pv.getProductCode(), type) + "/SI." + site;
		} else if (RADAR_DATA_PROVIDER== 1) {

			// Vendor 1 listing URL: provider key, then the configured product path for this site,
			// then directoryFileName. Products 79, 300, 90, 59 and 61 never get here.
			url = String.format("http://data.caprockweather.com/%s/%s/%s", DataProviderKey, buildFilePathForRadar(), directoryFileName);

		}else if (RADAR_DATA_PROVIDER== 2) {

			url = String.format("http://level3.allisonhouse.com/level3/%s/%s/%s", DataProviderKey, buildFilePathForRadar(), directoryFileName);

		} else {
			// An unknown provider fails immediately, and the next-download epoch is left as it
			// was.
			Log.e(LOG_TAG, "Invalid RADAR_DATA_PROVIDER! " + RADAR_DATA_PROVIDER);
			return true;
		}

		if (verbose) Log.d(LOG_TAG, "URL TO GET>" + url);

		if (url == null) {
			Log.e(LOG_TAG, "NO Directory URL was available");

			return true;
		}


		// Remove old directory contents file.

		// Directory List File
		String FNI = Constants.appPath + "tmp/dir.list" + pv.getProductCode() + site;

		// Listing path per product and site: product 940 at site kabc gives tmp/dir.list940kabc
		// under the app path. Deleting the old copy means the parser never reads a listing left by
		// an earlier download.
		File old_dir = new File(FNI);

		if (old_dir.exists()) {
			old_dir.delete();

			if (verbose) Log.d(LOG_TAG, "DELETED OLD DIRECTORY FILE " + FNI);
		}

		// Determine style of acquisition
		if (verbose) Log.i(LOG_TAG, "GetDirectoryListing URL " + url + " FNI " + FNI);

		// The negated form of the NWS test above: the vendor branch runs only for provider 1 or 2
		// and only for products that are not forced to NWS.
		if (RADAR_DATA_PROVIDER != 0 && pv.getProductCode() != 79 && pv.getProductCode() != 300 && pv.getProductCode() != 90 && pv.getProductCode() != 59 && pv.getProductCode() != 61){

			// Vendor directory file
			
			new PYKFile().getFile(mContext, url, FNI);
			// Records each vendor listing fetch in the GETsFILE log, tagged LOC 1.
			new Logger("GETsFILE").writeLog("LOC 1 GetDirList " + pv.getProductCode() + " " + currentSelectedRadar);

			if (FNI == null) {
				if (verbose) Log.e(LOG_TAG, "No new directory file was returned ");
				return true;
			}

			if (verbose) Log.d(LOG_TAG, "Directory Downloaded " + pv.getSite() + " PC:" + pv.getProductCode());

			// Parse this directory listing, get filename and file timestamp
			boolean result = ParseDirectory(site, FNI);

			// A parse failure sets a retry 60 seconds out and reports failure, so getlatest does
			// not run for this attempt.
			if (result) {
				pv.setNextDownloadEpoch(System.currentTimeMillis() / 1000 + 60); // Try again in 60 seconds = inital guess
				Log.e(LOG_TAG, "Error Parsing Directory Info.  Try again at " + Tools.hrMinFromEpoch(pv.getNextDownloadEpoch()));

				return true;
			}
		} else { // NWS
			
			// The NWS branch lists the directory over HTTP instead of downloading a listing file.
			HTTPDirectory httpdir = new HTTPDirectory(RAS);
			
			int numFiles = 0;
			
			try {
				// Get directory HTTP/HTTPS for radar
				if (mUseNwsHttps) {
					// The base host is chosen by preference; url holds only the path, for example
					// /SL.us008001/DF.of/DC.radar/DS.p94r0/SI.kabc.
					numFiles = httpdir.GetHttpDirectoryListing("https://tgftp.nws.noaa.gov", url);	
				} else {
					numFiles = httpdir.GetHttpDirectoryListing("http://tgftp.nws.noaa.gov", url);					
				}

			} catch (IOException e) {
				// An IOException leaves numFiles at 0, so it falls into the 60-second retry below.
				Log.e(LOG_TAG,"Error Getting HTTPS RADAR Directory " + e.toString());
				e.printStackTrace();
			}


			// No entries, whether from an error or an empty directory, means a retry 60 seconds
			// out.
			if (numFiles == 0) {
				Log.e(LOG_TAG, "Did not receive directory info");
				pv.setNextDownloadEpoch(System.currentTimeMillis() / 1000 + 60); // Try again in 60 seconds
				return true;
			}

			// Unlike the vendor branch, a parse failure here leaves the next-download epoch as it
			// was.
			if (ParseHTTPDirectory(httpdir, pv.getSite())) {
				return true;
			}
		}

		if (verbose) Log.d(LOG_TAG, "Directory Acquisition Done and unlocked");

		// False means success: a listing was fetched and parsed into the new pv.
		return false;
	}

	/**
	 * Perform logic to determine if the file passed in as a sequence number actually needs to be downloaded again to
	 * the device
	 */
	private boolean NeedToGetFileCheck(int seq) {

		// Volume scan numbers wrap at 80, so a negative offset is folded back: current file 2
		// minus 3 gives -1, which becomes 79.
		if (seq < 0) seq = 80 + seq;


		// Check for product download eligibility
		String filename = String.format(Locale.US, "%sradarData/%s.%d.%d.dat", Constants.appPath, currentSelectedRadar.toLowerCase(Locale.US), pv.getProductCode(), seq);

		// Cache name, for example radarData/kabc.940.79.dat under the app path; the site is
		// lower-cased with Locale.US so the name is stable across locales.
		File f = new File(filename);

		if (verbose) Log.d(LOG_TAG, "Checking for need to download=" + !f.exists() + " for " + filename);

		String filenameattr = String.format(Locale.US, "%sradarData/%s.%d.%d.attr", Constants.appPath, currentSelectedRadar.toLowerCase(Locale.US), pv.getProductCode(), seq);

		File fAttr = new File(filenameattr);

		if (verbose) Log.d(LOG_TAG, "Checking for need to download=" + !fAttr.exists() + " for " + filenameattr);

		// A prior is downloaded again unless both its data file and its attribute file are already
		// cached.
		if (!f.exists() || !fAttr.exists()) {
			return true;
		}

		return false;

	}

	/**
	 * Extract the prior radar files for displaying in looping mode
	 */
	int getPriors() {

		// Each block below follows one pattern: check the cache, fetch the named prior, count zero
		// results as errors, and set Callback on a positive product time.
		String filename = null;
		// Don't allow a priors thread to happen again until this one has ended
		HistoryRequested = false;

		// Reread here because getPriorFile builds NWS URLs from this flag.
		mUseNwsHttps = FileUtils.readPreference(RAS.getBaseContext(), "nws_https_enable");

		// getPriorFile returns 0 on a failed decode, -9999 when it skips a file, and the product
		// time on success; only 0 counts as an error.
		int errorCount = 0;

		Log.d(LOG_TAG, "Priors " + pv.getProductCode() + " MaxLoopingFrames=" + maxloopingframes);


		long result = 0;

		// Set only when at least one prior decoded with a positive product time, so the listener
		// is not told of a redraw when nothing new arrived.
		boolean Callback = false;

		// The number from the latest current-file decode; offsets from it name the cached prior
		// files.
		int currentFile = pv.getCurrentFileNumber();

		// PRIOR FILE 1 
		// ==============
		if (NeedToGetFileCheck(currentFile - 1)) {
			// The prior file names come from the most recently parsed directory listing stored in
			// pv.
			filename = pv.getPrevFile1();

			// The loop number appears only in the status text, as Loading Loop 2 for prior 1.
			result = getPriorFile(currentSelectedRadar, pv.getProductCode(), filename, 1);

			// A zero result means the download or decode produced no product time.
			if (result == 0) errorCount++;

			if (result > 0) Callback = true;

		}

		// PRIOR FILE 2
		// =============
		if (NeedToGetFileCheck(currentFile - 2)) {

			filename = pv.getPrevFile2();

			result = getPriorFile(currentSelectedRadar, pv.getProductCode(), filename, 2);

			if (result == 0) errorCount++;

			if (result > 0) Callback = true;

		}		

		// PRIOR FILE 3
		// =============
		if (NeedToGetFileCheck(currentFile - 3) && maxloopingframes > 3) {

			// From prior 3 onward the block runs only while maxloopingframes exceeds its index;
			// the cache check is evaluated first either way.
			filename = pv.getPrevFile3();

			result = getPriorFile(currentSelectedRadar, pv.getProductCode(), filename, 3);

			if (result == 0) errorCount++;

			if (result > 0) Callback = true;

		}		

		// PRIOR FILE 4
		// =============
		if (NeedToGetFileCheck(currentFile - 4) && maxloopingframes > 4) {

			filename = pv.getPrevFile4();

			result = getPriorFile(currentSelectedRadar, pv.getProductCode(), filename, 4);

			if (result == 0) errorCount++;

			if (result > 0) Callback = true;
		}	

		// PRIOR FILE 5
		// =============
		if (NeedToGetFileCheck(currentFile - 5) && maxloopingframes > 5) {

			filename = pv.getPrevFile5();

			result = getPriorFile(currentSelectedRadar, pv.getProductCode(), filename, 5);

			if (result == 0) errorCount++;

			if (result > 0) Callback = true;
		}

		// PRIOR FILE 6
		// =============
		if (NeedToGetFileCheck(currentFile - 6) && maxloopingframes > 6) {

			filename = pv.getPrevFile6();

			// Prior 6 needs maxloopingframes of at least 7, so the default of 6 stops before this
			// block.
			result = getPriorFile(currentSelectedRadar, pv.getProductCode(), filename, 6);

			if (result == 0) errorCount++;

			if (result > 0) Callback = true;
		}


		// PRIOR FILE 7
		// =============
		if (NeedToGetFileCheck(currentFile - 7) && maxloopingframes > 7) {

			filename = pv.getPrevFile7();

			result = getPriorFile(currentSelectedRadar, pv.getProductCode(), filename, 7);

			if (result == 0) errorCount++;

			if (result > 0) Callback = true;
		}


		// PRIOR FILE 8
		// =============
		if (NeedToGetFileCheck(currentFile - 8) && maxloopingframes > 8) {

			filename = pv.getPrevFile8();

			result = getPriorFile(currentSelectedRadar, pv.getProductCode(), filename, 8);

			if (result == 0) errorCount++;

			if (result > 0) Callback = true;
		}


		// PRIOR FILE 9
		// =============
		if (NeedToGetFileCheck(currentFile - 9) && maxloopingframes > 9) {

			filename = pv.getPrevFile9();

			result = getPriorFile(currentSelectedRadar, pv.getProductCode(), filename, 9);

			if (result == 0) errorCount++;

			if (result > 0) Callback = true;
		}


		// PRIOR FILE 10
		// =============
		if (NeedToGetFileCheck(currentFile - 10) && maxloopingframes > 10) {

			filename = pv.getPrevFile10();

			result = getPriorFile(currentSelectedRadar, pv.getProductCode(), filename, 10);

			if (result == 0) errorCount++;

			if (result > 0) Callback = true;
		}


		// PRIOR FILE 11
		// =============
		if (NeedToGetFileCheck(currentFile - 11) && maxloopingframes > 11) {

			filename = pv.getPrevFile11();

			result = getPriorFile(currentSelectedRadar, pv.getProductCode(), filename, 11);

			if (result == 0) errorCount++;

			if (result > 0) Callback = true;
		}



		// PRIOR FILE 12
		// =============
		if (NeedToGetFileCheck(currentFile - 12) && maxloopingframes > 12) {

			filename = pv.getPrevFile12();

			result = getPriorFile(currentSelectedRadar, pv.getProductCode(), filename, 12);

			if (result == 0) errorCount++;

			if (result > 0) Callback = true;
		}


		// PRIOR FILE 13
		// =============
		if (NeedToGetFileCheck(currentFile - 13) && maxloopingframes > 13) {

			filename = pv.getPrevFile13();

			result = getPriorFile(currentSelectedRadar, pv.getProductCode(), filename, 13);

			if (result == 0) errorCount++;

			if (result > 0) Callback = true;
		}


		// PRIOR FILE 14
		// =============
		if (NeedToGetFileCheck(currentFile - 14) && maxloopingframes > 14) {

			filename = pv.getPrevFile14();

			result = getPriorFile(currentSelectedRadar, pv.getProductCode(), filename, 14);

			if (result == 0) errorCount++;

			if (result > 0) Callback = true;
		}


		// PRIOR FILE 15
		// =============
		if (NeedToGetFileCheck(currentFile - 15) && maxloopingframes > 15) {

			filename = pv.getPrevFile15();

			result = getPriorFile(currentSelectedRadar, pv.getProductCode(), filename, 15);

			if (result == 0) errorCount++;

			if (result > 0) Callback = true;
		}


		// PRIOR FILE 16
		// =============
		if (NeedToGetFileCheck(currentFile - 16) && maxloopingframes > 16) {

			filename = pv.getPrevFile16();

			result = getPriorFile(currentSelectedRadar, pv.getProductCode(), filename, 16);

			if (result == 0) errorCount++;

			if (result > 0) Callback = true;
		}


		// PRIOR FILE 17
		// =============
		if (NeedToGetFileCheck(currentFile - 17) && maxloopingframes > 17) {

			filename = pv.getPrevFile17();

			result = getPriorFile(currentSelectedRadar, pv.getProductCode(), filename, 17);

			if (result == 0) errorCount++;

			if (result > 0) Callback = true;
		}

		// PRIOR FILE 18
		// =============
		if (NeedToGetFileCheck(currentFile - 18) && maxloopingframes > 18) {

			filename = pv.getPrevFile18();

			result = getPriorFile(currentSelectedRadar, pv.getProductCode(), filename, 18);

			if (result == 0) errorCount++;

			if (result > 0) Callback = true;
		}


		// PRIOR FILE 19
		// =============
		if (NeedToGetFileCheck(currentFile - 19) && maxloopingframes > 19) {

			filename = pv.getPrevFile19();

			result = getPriorFile(currentSelectedRadar, pv.getProductCode(), filename, 19);

			if (result == 0) errorCount++;

			if (result > 0) Callback = true;
		}

		// PRIOR FILE 20
		// =============
		if (NeedToGetFileCheck(currentFile - 20) && maxloopingframes > 20) {

			filename = pv.getPrevFile20();

			result = getPriorFile(currentSelectedRadar, pv.getProductCode(), filename, 20);

			if (result == 0) errorCount++;

			if (result > 0) Callback = true;
		}


		// PRIOR FILE 21
		// =============
		if (NeedToGetFileCheck(currentFile - 21) && maxloopingframes > 21) {

			filename = pv.getPrevFile21();

			result = getPriorFile(currentSelectedRadar, pv.getProductCode(), filename, 21);

			if (result == 0) errorCount++;

			if (result > 0) Callback = true;
		}

		// PRIOR FILE 22
		// =============
		if (NeedToGetFileCheck(currentFile - 22) && maxloopingframes > 22) {

			filename = pv.getPrevFile22();

			result = getPriorFile(currentSelectedRadar, pv.getProductCode(), filename, 22);

			if (result == 0) errorCount++;

			if (result > 0) Callback = true;
		}

		// PRIOR FILE 23
		// =============
		if (NeedToGetFileCheck(currentFile - 23) && maxloopingframes > 23) {

			// Prior 23 is the last block, so a loop holds at most 24 frames however large
			// maxloopingframes is set.
			filename = pv.getPrevFile23();

			result = getPriorFile(currentSelectedRadar, pv.getProductCode(), filename, 23);

			if (result == 0) errorCount++;

			if (result > 0) Callback = true;
		}


		// Marked loaded even when some priors failed; the error count returned below is the only
		// record of failures.
		pv.loopFramesLoaded = true;

		// Sending a callback lets the listener redraw with the new priors
		if (Callback) TriggerCallback(pv.getProductCode(), 0);

		// Logged even when Callback was false and no trigger was sent.
		if (verbose) Log.v(LOG_TAG, "Initiated Callback Trigger>" + pv.getProductCode());

		// Returned to SpawnPriorsThread, which only logs it.
		return errorCount;
	}

	/**
	 * Retrieves a prior file from the missing files necessary to make up full looping dataset
	 */
	private long getPriorFile(String site, int PC, String Pfilename, int LoopNumber) {

		// Returns 0 on failure, -9999 when the file is skipped, or the decoded product time, which
		// is positive on success.
		if (verbose) Log.d(LOG_TAG, "getpriorfile " + site + " PC:" + PC + " File:" + Pfilename);

		long result = 0;

		// bogus data error
		if (!pv.getDirectoryListingParsed()) {
			// Without a parsed listing the prior file names may be stale, so the fetch is refused
			// and counted as an error.
			Log.e(LOG_TAG, "Prior File directory info not ready");
			return result;
		}

		String ProductDirectory = null;
		// Same site-type rule as GetDirectoryListing: a leading t, other than tjua, means type 1.
		short siteType = 0;

		// Determine very first character for NEXRAD or TDWR
		if (site.substring(0, 1).toLowerCase().equals("t") && !site.toLowerCase(Locale.US).equals("tjua")) siteType = 1;

		// NWS products use the default directory names, vendors use the ONDAS product list
		if (RADAR_DATA_PROVIDER == 0 || PC == 300 || PC == 79 || PC == 90 || PC == 59 || PC == 61) {
			if (verbose) Log.d(LOG_TAG, "retrieve product directory for vendor 0");
			// The directory is looked up from pv's product code; every caller in this class passes
			// that same code as PC.
			ProductDirectory = GetProductDirectory(pv.getProductCode(), siteType);
		} else {

			// Providers 1 and 2 share the vendor three-letter product names; any other provider
			// leaves the directory null.
			if (RADAR_DATA_PROVIDER == 1) {
				if (verbose) Log.d(LOG_TAG, "retrieve product directory for vendor 1");
				ProductDirectory = GetOndasProductDirectory(pv.getProductCode());
			} else if (RADAR_DATA_PROVIDER == 2) {
				if (verbose) Log.d(LOG_TAG, "retrieve product directory for vendor 2");
				ProductDirectory = GetOndasProductDirectory(pv.getProductCode());
			}
		}

		// Code 0 or an unmapped directory returns -9999, which getPriors treats as a skip, not an
		// error.
		if (pv.getProductCode() != 0 && ProductDirectory != null) {

			// Free mode snaps back to your main choice for all archived files
			if (FreeVersion) site = freeVersionRadar;

			if (verbose) Log.d(LOG_TAG, "Retrieving Prior File " + Pfilename);

			// The vendor path is built for provider 1 or 2 unless PC is 300, 79 or 90; for 59 and
			// 61 it is built as well, though those still take the NWS URL below.
			String bfpfr = null;
			if (RADAR_DATA_PROVIDER != 0 && PC != 300 && PC != 79 && PC != 90) {
				bfpfr = buildFilePathForRadar();
			}

			String url = null;
			String filename = Pfilename;

			if (RADAR_DATA_PROVIDER != 0 && PC != 300 && PC != 79 && PC != 90 && PC != 59 && PC != 61) {
				if (RADAR_DATA_PROVIDER == 1 && bfpfr != null) {
					// Vendor 1 prior URL: key, configured path, then the prior file name from the
					// listing.
					url = String.format(Locale.US, "http://data.caprockweather.com/%s/%s/%s", DataProviderKey, bfpfr , filename);		
				} else if (RADAR_DATA_PROVIDER == 2 && bfpfr != null) {
					url = String.format("http://level3.allisonhouse.com/level3/%s/%s/%s", DataProviderKey, bfpfr, filename);
				} 
			} else {
				
				// NWS prior URL: server, the product directory, SI. plus the site, then the file
				// name, for example .../DS.p94r0/SI.kabc/<filename>.
				if (mUseNwsHttps) {
					url = "https://tgftp.nws.noaa.gov/SL.us008001/DF.of/DC.radar/" + ProductDirectory + "/SI." + site + "/" + filename;
				} else {
					url = "http://tgftp.nws.noaa.gov/SL.us008001/DF.of/DC.radar/" + ProductDirectory + "/SI." + site + "/" + filename;					
				}
			}

			if (verbose) Log.d(LOG_TAG, "Prior File URL=" + url + "  Build path=" + bfpfr);

			// See if we even had an url back
			if (url == null && bfpfr == null) {
				Log.e(LOG_TAG, "Null url encountered");

				return result;
			}

			// A URL decoded successfully in the last four hours returns -9999, so it is neither
			// downloaded again nor counted as an error.
			if (alreadyReceivedFile(url)) {
				Log.d(LOG_TAG, "Already got: " + url);
				return -9999;
			}

			// Same temp path GetProduct uses for this product; the shared semaphore keeps the two
			// tasks from writing it at the same time.
			String destfile = "tmp/sn" + PC + ".tmp";

			// Update to the user
			RAS.sendStatusMessage("Loading Loop " + (LoopNumber + 1) + "..." + tool.FriendlyName(pv.getProductCode()));

			// Downloads to the app path plus the temp name; a failed download is detected only by
			// the decode result.
			new PYKFile().getFile(mContext, url, Constants.appPath + destfile);

			new Logger("GETsFILE").writeLog("LOC 2 Priors " + pv.getProductCode() + " " + currentSelectedRadar);

			String file = null;

			file = Constants.appPath + destfile;

			if (file == null) {
				if (verbose) Log.e(LOG_TAG, "Aborting Retrieval-File download Failed");

				return result;
			}

			if (verbose) Log.d(LOG_TAG, "***Decoding Prior " + file);

			// Historical mode with the current product epoch, so the decoder knows this file is a
			// prior rather than the newest scan.
			Bundle bun = DecodeRadar(file, pv.getProdEpoch(), true);

			// Zero here means no usable product, and getPriors counts it as an error.
			result = bun.getLong("PRODTIME");

			// remember the url if decoding was successful
			if (result != 0) {
				// Only successful decodes are remembered, so a failed prior is retried on the next
				// history load.
				addReceivedFile(url);
			}

			if (verbose) Log.d(LOG_TAG, "getPriorFile Retrieval complete " + result);

		} else {
			return -9999;
		}

		return result;

	}

	/**
	 * Stamps the entry in milliseconds, the unit alreadyReceivedFile compares with.
	 */
	private void addReceivedFile(String url) {

		AcquiredUrls au = new AcquiredUrls();
		au.epochtime = System.currentTimeMillis();
		au.url = url;

		retrievedfilelist.add(au);
	}

	/**
	 * Scans and prunes in one pass: expired entries are removed as they are met, and the index is
	 * stepped back so the next entry is not skipped.
	 */
	private boolean alreadyReceivedFile(String url) {

		for (int i = 0; i < retrievedfilelist.size(); i++) {
			AcquiredUrls au = retrievedfilelist.get(i);
			String tu = au.url;

			// Remove records older than four hours
			if (System.currentTimeMillis() - au.epochtime > (1000 * 3600 * 4)) {
				retrievedfilelist.remove(i--);
				continue;
			}

			// Exact string match, so the same file fetched over http and over https counts as two
			// different URLs.
			if (tu.equals(url))
				return true;
		}

		return false;

	}

	/**
	 * Asks the radar config for the vendor path of this product and site, using the vendor
	 * three-letter product name.
	 */
	private String buildFilePathForRadar() {
		if (verbose) Log.d(LOG_TAG, "BuildFilePathForRadar " + pv.getProductCode() + " RDA:" + currentSelectedRadar + " VENDOR=" + RADAR_DATA_PROVIDER);

		String result = null;

		result = radarConf.getPath(GetOndasProductDirectory(pv.getProductCode()), currentSelectedRadar);

		// A missing path becomes an error string rather than null, so the URL is still built and
		// the download simply finds nothing.
		if (result == null) {
			result = "ERROR on product " + pv.getProductCode();
			Log.e(LOG_TAG, "buildFilePathForRadar No Vendor files - Provider=" + RADAR_DATA_PROVIDER);
		}

		if (verbose) Log.d(LOG_TAG, "buildFilePathForRadar " + result);

		return result;

	}

	/** True when the download failed (GetProduct gave -9999), so the caller does not record the file as loaded. */
	private boolean getlatest() {

		if (verbose) Log.d(LOG_TAG, "GetLatest " + pv.getProductCode());

		// 0 means no sound; 1 means a new 940 or 1810 file arrived; 2 means the same or an older
		// 940 or 1810 file.
		int doPlaySound = 0;

		// With no decoder the method returns false, which the caller treats as success and records
		// the file name as loaded.
		if (rad == null) {

			return false;
		}
 
		// Vendor providers need a parsed listing to name the current file, except product 300;
		// without it the next try waits five minutes (300 s).
		if (!pv.getDirectoryListingParsed() && RADAR_DATA_PROVIDER != 0 && pv.getProductCode() != 300) {
			Log.i(LOG_TAG, "Directory was not properly loaded. DIRLOAD=" + pv.getDirectoryListingParsed() + " PROVIDER=" + RADAR_DATA_PROVIDER);

			// Set time out for a new try no matter what happened
			pv.setNextDownloadEpoch(System.currentTimeMillis() / 1000 + (60 * 5));

			return false;
		}

		long e = 0;

		if (verbose) Log.d(LOG_TAG, "Attempting to Get:  Next FileGrab " + pv.getNextDownloadEpoch());

		if (verbose) Log.d(LOG_TAG, "getlatest PC=" + pv.getProductCode() + " @ " + currentSelectedRadar);

		// GetProduct returns the decoder's next-download epoch, 0 for a decode that gave none, or
		// -9999 for a skipped or missing file.
		e = GetProduct(currentSelectedRadar, pv.getProdEpoch());

		if (e == -9999) {
			// Returning true stops the caller from recording this file name as loaded, so the same
			// file is tried again after 60 seconds.
			pv.setNextDownloadEpoch(System.currentTimeMillis() / 1000 + 60); // Try again in 60 seconds, as before
			return true;
		}

		// Zero means the decoder gave no next epoch; the retry is pushed five minutes out.
		if (e == 0) { // An error occurred during retrieval. Wait five minutes and try again

			// Set time out for a new try no matter what happened
			pv.setNextDownloadEpoch(System.currentTimeMillis() / 1000 + (60 * 5));

			// Codes 1501 to 1653 are turned off after such a failure, and WatchDog skips inactive
			// products from then on.
			if (pv.getProductCode() > 1500 && pv.getProductCode() < 1654) pv.setActive(false);

		} else {

			if (verbose) Log.d(LOG_TAG, "JUST PROCESSED FILE FROM: " + Tools.hrMinFromEpoch(e) + " next DLEpoch is " + Tools.hrMinFromEpoch(pv.getNextDownloadEpoch()));

			// We got a new file !
			if (e > pv.getNextDownloadEpoch()) {
				// GetProduct has already set the epoch to now + 30, so this compares against that.
				// At now = 1000 s the epoch is 1030; a decoded next time of 1300 becomes the new
				// epoch and sets sound 1.
				pv.setNextDownloadEpoch(e); // just update this to the new file time

				if (verbose) Log.d(LOG_TAG, "Got a new file!.  Next download:" + Tools.hrMinFromEpoch(pv.getNextDownloadEpoch()));

				if (pv.getProductCode() == 940 || pv.getProductCode() == 1810) doPlaySound = 1;

			} else if (e == pv.getNextDownloadEpoch()) {
				// A next time exactly equal to now + 30, for example 1030 in the case above, is
				// treated as the same file, and the retry moves to 60 seconds from now.
				pv.setNextDownloadEpoch(System.currentTimeMillis() / 1000 + 60); // Try again in 60 seconds = inital guess
				if (verbose) Log.d(LOG_TAG, "Downloaded same file again.  Next try:" + Tools.hrMinFromEpoch(pv.getNextDownloadEpoch()));

				if (pv.getProductCode() == 940 || pv.getProductCode() == 1810) doPlaySound = 2;

			} else {
				// A next time earlier than now + 30 also falls back to a 60-second retry.
				pv.setNextDownloadEpoch(System.currentTimeMillis() / 1000 + 60); // Try again in 60 seconds = inital guess
				if (verbose) Log.e(LOG_TAG, "Some other case occurred  Next try:" + Tools.hrMinFromEpoch(pv.getNextDownloadEpoch()));

				if (pv.getProductCode() == 940 || pv.getProductCode() == 1810) doPlaySound = 2;

			}

			if (verbose) Log.d(LOG_TAG, "SETTING NEXT DOWNLOAD ATTEMPT TO :" + Tools.hrMinFromEpoch(pv.getNextDownloadEpoch()) + "  e=" + e);

			if (verbose) Log.d(LOG_TAG, "Attempting to Get - Complete");

			// Sent for every nonzero result, so the listener is told even when the same file was
			// pulled again.
			TriggerCallback(pv.getProductCode(), doPlaySound);

			if (verbose) Log.i(LOG_TAG, "Just Downloaded " + pv.getCurrentFile() + " " + pv.getProductCode());

		}
		return false;
	}

	/**
	 * Downloads the current file named in pv and decodes it; returns the decoder's next-download
	 * epoch or -9999.
	 */
	private long GetProduct(String site, long Prodtime) {

		if (verbose) Log.d(LOG_TAG, "getProduct " + site + " PC:" + pv.getProductCode() + " Data provider " + RADAR_DATA_PROVIDER);

		// Reread so the NWS URL below matches the current preference.
		mUseNwsHttps = FileUtils.readPreference(RAS.getBaseContext(), "nws_https_enable");
		String ProductDirectory = null;
		short siteType = 0;

		// Determine very first character for NEXRAD or TDWR
		if (site.substring(0, 1).toLowerCase(Locale.US).equals("t") && !site.toLowerCase(Locale.US).equals("tjua")) siteType = 1;

		// NWS products use the default directory names, vendors use the ONDAS product list
		if (RADAR_DATA_PROVIDER == 0 || pv.getProductCode() == 79 || pv.getProductCode() == 300 || pv.getProductCode() == 90 || pv.getProductCode() == 59 || pv.getProductCode() == 61) {
			// Forced-NWS products and provider 0 use the NWS directory table keyed by site type.
			ProductDirectory = GetProductDirectory(pv.getProductCode(), siteType);
		} else {

			if (RADAR_DATA_PROVIDER == 1) {
				ProductDirectory = GetOndasProductDirectory(pv.getProductCode());
			} else if (RADAR_DATA_PROVIDER == 2) {
				ProductDirectory = GetOndasProductDirectory(pv.getProductCode());
			} else {
				// An invalid provider leaves the directory null, so the method returns -9999
				// below.
				Log.e(LOG_TAG, "INVALID RADAR_DATA_PROVIDER " + RADAR_DATA_PROVIDER);
			}
		}

		// A zero code or an unmapped directory skips the download and returns -9999.
		if (pv.getProductCode() != 0 && ProductDirectory != null) {

			// assemble proper file and directory for the site requested
			if (verbose) Log.d(LOG_TAG, "Product Directory=" + ProductDirectory + " Product Code is " + pv.getProductCode() + " Site=" + currentSelectedRadar);

			// Get filename
			String filename = String.format(Locale.US, "%s", pv.getCurrentFile());

			// Get the current file directory listing path we need to pull from.
			String filepath = "";

			// The vendor path is built only for providers above 0 and for products not forced to
			// NWS.
			if (RADAR_DATA_PROVIDER > 0 && pv.getProductCode() != 79 && pv.getProductCode() != 300 && pv.getProductCode() != 90 && pv.getProductCode() != 59 && pv.getProductCode() != 61) {
				filepath = buildFilePathForRadar();
			}

			if (verbose) Log.d(LOG_TAG, "Retrieving (" + filename + ") in " + filepath);

			String url = null;
			// The same exemption list as the directory step, so the latest file and its listing
			// always come from the same source.
			if (RADAR_DATA_PROVIDER != 0 && pv.getProductCode() != 300 && pv.getProductCode() != 79 && pv.getProductCode() != 90 && pv.getProductCode() != 59 && pv.getProductCode() != 61) {
				if (RADAR_DATA_PROVIDER == 1) {
					url = String.format(Locale.US, "http://data.caprockweather.com/%s/%s/%s", DataProviderKey, filepath, filename);
				} else if (RADAR_DATA_PROVIDER == 2) {
					url = String.format("http://level3.allisonhouse.com/level3/%s/%s/%s", DataProviderKey, filepath, filename);
				}					
			} else { // NWS

				// With provider 0 the file name is sn.last, so the URL ends in SI.<site>/sn.last.
				if (mUseNwsHttps) {
					url = "https://tgftp.nws.noaa.gov/SL.us008001/DF.of/DC.radar/" + ProductDirectory + "/" + "SI." + site + "/" + filename;
				} else {
					url = "http://tgftp.nws.noaa.gov/SL.us008001/DF.of/DC.radar/" + ProductDirectory + "/" + "SI." + site + "/" + filename;					
				}

			} 

			if (verbose) Log.d(LOG_TAG, url);

			if (verbose) Log.d(LOG_TAG, "Going to pull  " + pv.getProductCode() + " and has to be newerthan " + Tools.hrMinFromEpoch(Prodtime));

			String file = null;

			// Both branches download to the same temp file and set the next epoch to now + 30
			// before decoding; getlatest compares the decoded result against that value.
			if (RADAR_DATA_PROVIDER == 0) {
				file = "tmp/sn" + pv.getProductCode() + ".tmp";
				new PYKFile().getFile(mContext, url, Constants.appPath+file);
				new Logger("GETsFILE").writeLog("LOC 3 GetProduct " + pv.getProductCode() + " " + currentSelectedRadar);
				pv.setNextDownloadEpoch(System.currentTimeMillis()/1000 + 30);
			} else {
				file = "tmp/sn" + pv.getProductCode() + ".tmp";
				new PYKFile().getFile(mContext, url, Constants.appPath+file);
				new Logger("GETsFILE").writeLog("LOC 4 GetProduct " + pv.getProductCode() + " " + currentSelectedRadar);

				pv.setNextDownloadEpoch(System.currentTimeMillis()/1000 + 30);
			}

			if (verbose) Log.d(LOG_TAG, "Just got:" + Constants.appPath+file);

			// Stays 0 only if the decoder reports no next time, which getlatest treats as an
			// error.
			long nextepoch = 0;

			if (file == null) {
				if (verbose) Log.d(LOG_TAG, "Aborting Retrieval");
				return -9999;
			}

			if (verbose) Log.d(LOG_TAG, "***Decoding Radar");

			// Existence is checked because a failed download leaves no file to decode.
			File f = new File(Constants.appPath + file);

			if (f.exists()) {
				if (verbose) Log.d(LOG_TAG, "File Exists " + Constants.appPath + file);
				// Seconds, to compare with the product epoch.
				long lastmod = f.lastModified() / 1000;

				// A file last modified before the stored product time, or with a zero timestamp,
				// is skipped as -9999. For example, a product epoch of 5000 and a file time of
				// 4990 skips it.
				if (lastmod < pv.getProdEpoch() || lastmod == 0) {
					if (verbose) Log.d(LOG_TAG, "FILE TOO OLD TO PROCESS " + lastmod + " " + Tools.hrMinFromEpoch(lastmod));
					return -9999;
				}

				if (verbose) Log.d(LOG_TAG, "FileTimeStamp OK " + lastmod + " " + Tools.hrMinFromEpoch(lastmod));

				// Non-historical decode, so the decoder treats this as the newest scan.
				Bundle bun = DecodeRadar(Constants.appPath + file, pv.getProdEpoch(), false);
				nextepoch = bun.getLong("NEXTTIME");
				// The volume scan number that getPriors later counts back from.
				pv.setCurrentFileNumber(bun.getInt("FILENUMBER"));
				// Becomes the threshold for the next freshness check above and the last product
				// time passed to prior decodes.
				pv.setProdEpoch(bun.getLong("PRODTIME"));

				if (verbose) Log.d(LOG_TAG, "Set the Product Epoch to: " + Tools.hrMinFromEpoch(pv.getProdEpoch()));

				if (verbose) Log.d(LOG_TAG, "***Decoding Radar complete.  Next Epoch=" + nextepoch);
			} else {
				if (verbose) Log.d(LOG_TAG, "File Did not exist!!!! " + Constants.appPath + file);
				// A missing file returns -9999, which getlatest turns into a 60-second retry
				// without recording the file as loaded.
				nextepoch = -9999;
			}

			return nextepoch;
		} else {
			return -9999;
		}

	}

	/******************************************************
	 * Update the directory structure for the requested site from an HTTP listing
	 */

	private boolean ParseHTTPDirectory(HTTPDirectory ftp, String site) {

		// Builds a new ProductVariables from the HTTP listing and the current pv; a null result
		// means the listing could not be used.
		DirectoryExtractor de = new DirectoryExtractor();

		ProductVariables temp = de.parseHttpDirectoryListing(ftp, pv);

		// Returns true on failure and leaves the old pv in place.
		if (temp == null) {
			Log.e(LOG_TAG, "ParseDirectory Error (NULL result) for site " + site + " PC:" + pv.getProductCode());
			return true;
		}

		// These logs show the file names before pv is replaced.
		if (verbose) Log.d(LOG_TAG, "Current File " + pv.getCurrentFile());
		if (verbose) Log.d(LOG_TAG, "Current File1 " + pv.getPrevFile1());
		if (verbose) Log.d(LOG_TAG, "Current File2 " + pv.getPrevFile2());
		if (verbose) Log.d(LOG_TAG, "Current File3 " + pv.getPrevFile3());
		if (verbose) Log.d(LOG_TAG, "Current File4 " + pv.getPrevFile4());
		if (verbose) Log.d(LOG_TAG, "Current File5 " + pv.getPrevFile5());
		if (verbose) Log.d(LOG_TAG, "Current File5 " + pv.getPrevFile6());
		if (verbose) Log.d(LOG_TAG, "Current File5 " + pv.getPrevFile7());
		if (verbose) Log.d(LOG_TAG, "Current File5 " + pv.getPrevFile8());
		if (verbose) Log.d(LOG_TAG, "Current File5 " + pv.getPrevFile9());
		if (verbose) Log.d(LOG_TAG, "Current File5 " + pv.getPrevFile10());
		if (verbose) Log.d(LOG_TAG, "Current File5 " + pv.getPrevFile11());

		// From here every method sees the parsed object, including its file names and
		// directory-parsed flag.
		pv = temp;

		return false;
	}

	/******************************************************
	 * Update the directory structure for the requested site
	 */

	private boolean ParseDirectory(String site, String DirectoryFileName) {

		if (verbose) Log.d(LOG_TAG, "ParseDirectory " + DirectoryFileName + " for site " + site + " PC:" + pv.getProductCode() + " File:" + DirectoryFileName);

		// The provider number lets the extractor pick the listing format.
		DirectoryExtractor de = new DirectoryExtractor();

		// Reads the downloaded listing file at the path passed in.
		ProductVariables temp = de.ParseDirectoryListings(RADAR_DATA_PROVIDER, pv, DirectoryFileName);

		if (temp == null) {
			Log.e(LOG_TAG, "ParseDirectory Error (NULL result)" + DirectoryFileName + " for site " + site + " PC:" + pv.getProductCode() + " File:" + DirectoryFileName + " PROV=" + RADAR_DATA_PROVIDER);
			return true;
		}

		if (verbose) Log.d(LOG_TAG, "Current File " + pv.getCurrentFile());
		if (verbose) Log.d(LOG_TAG, "Current File1 " + pv.getPrevFile1());
		if (verbose) Log.d(LOG_TAG, "Current File2 " + pv.getPrevFile2());
		if (verbose) Log.d(LOG_TAG, "Current File3 " + pv.getPrevFile3());
		if (verbose) Log.d(LOG_TAG, "Current File4 " + pv.getPrevFile4());
		if (verbose) Log.d(LOG_TAG, "Current File5 " + pv.getPrevFile5());
		if (verbose) Log.d(LOG_TAG, "Current File5 " + pv.getPrevFile6());
		if (verbose) Log.d(LOG_TAG, "Current File5 " + pv.getPrevFile7());
		if (verbose) Log.d(LOG_TAG, "Current File5 " + pv.getPrevFile8());
		if (verbose) Log.d(LOG_TAG, "Current File5 " + pv.getPrevFile9());
		if (verbose) Log.d(LOG_TAG, "Current File5 " + pv.getPrevFile10());
		if (verbose) Log.d(LOG_TAG, "Current File5 " + pv.getPrevFile11());

		// Replaces the shared product state with the parsed listing.
		pv = temp;

		// Remove dir file from tmp
		File dir = new File(Constants.appPath + DirectoryFileName);

		// The delete runs on the app path plus the name passed in.
		dir.delete();

		return false;

	}


	/******************************************************
	 * Decode a file retrieved
	 */

	private Bundle DecodeRadar(String file, long LastProdTime, boolean historical) {
		// Returns a bundle with NEXTTIME, VSETIME, PRODTIME and FILENUMBER read from the decoder
		// after it runs.
		if (verbose) Log.d(LOG_TAG, "DecodeRadar " + file + " PC:" + pv.getProductCode() + " Historical:" + historical);

		Bundle result = new Bundle();

		// Without a decoder or location, zero times are returned, so callers take their error
		// path; file number 9999 marks the result as unusable.
		if (rad == null || radarLocation == null) {
			Log.e(LOG_TAG, "No data for Decode Radar pl=" + rad + " filename=" + file);

			result.putLong("NEXTTIME", 0); // Never change the radar refresh date
			result.putLong("PRODTIME",0);
			result.putInt("FILENUMBER",9999);

			return result;
		}

		if (verbose) Log.d(LOG_TAG, "Starting Decodefile " + currentSelectedRadar + " " + file);

		// Start time for the duration logged after decoding.
		long t = System.currentTimeMillis();

		// Decodes into the app path for this site and product, with the user's decoding options;
		// historical tells it whether this is a prior.
		rad.DecodeFile(Constants.appPath, currentSelectedRadar, pv.getProductCode(), file, LastProdTime, historical, mRo);

		// Copied from the decoder for the last file decoded.
		vcp = rad.vcp;

		if (verbose) Log.d(LOG_TAG, "Finished Decodefile PT=" + rad.ProductTime + " VSE=" + rad.volumeScanEpoch + " PC=" + rad.productCode + " ms " + (System.currentTimeMillis() - t));
		// Any exception while copying the position is logged, and the bundle is still filled
		// below.
		try {
			radarLocation.setLatitude(rad.radarlat);		
			radarLocation.setLongitude(rad.radarlon);

		} catch (Exception e) {
			e.printStackTrace();
			Log.d(LOG_TAG, "Exception NULL rad.");
		}
		// VSETIME is stored, but no caller in this class reads it.
		try {
			result.putLong("NEXTTIME", rad.nextRadarDownloadEpoch);
			result.putLong("VSETIME", rad.volumeScanEpoch);
			result.putLong("PRODTIME", rad.ProductTime);
			result.putInt("FILENUMBER", rad.getLatestVolumeScanNumber());
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (verbose) Log.d(LOG_TAG, "VSE " + Tools.hrMinFromEpoch(rad.volumeScanEpoch) + " PRODTIME=" + Tools.hrMinFromEpoch(rad.ProductTime) + " / Scan Number " + (int) rad.volumeScanNumber + " Next:" + Tools.hrMinFromEpoch(rad.nextRadarDownloadEpoch));

		// If the try above failed, some keys may be missing, and getLong then returns 0.
		return result;
	}

	/**
	 * Notify the product changed listener
	 */
	private void TriggerCallback(int pc, int dosound) {

		// The listener receives pv's product code and file number; the pc argument is used only in
		// this log.
		if (verbose) Log.d(LOG_TAG, "TriggerCallback" + " PC:" + pc + " Sound:" + dosound + " ProductCode:" + pv.getProductCode());

		if (mOnProductChangedListener != null)
			mOnProductChangedListener.onProductChanged(pv.getProductCode(), dosound, pv.getCurrentFileNumber());

	}

	/**
	 * Listener for product changes made known to the acquisition service
	 */
	public interface OnProductChangedListener {
		/**
		 * fileNumber is the volume scan number of the newest decoded file; soundplay follows
		 * getlatest's 0, 1, 2 scheme, and getPriors sends 0.
		 */
		void onProductChanged(int productCode, int soundplay, int fileNumber);
	}

	/**
	 * Threaded retrieval for history loading
	 */
	private class HistoryLoad    
	extends AsyncTask<Void, Void, Void> {

		/**
		 * Background body of a history load; it waits for the semaphore so it never overlaps a
		 * current-product download.
		 */
		@Override  
		protected Void doInBackground(Void... rdda) {

			// Tracks whether acquire succeeded, so an interrupted wait does not release a permit
			// it never took.
			boolean acquired = false;
			try {
				Log.i(LOG_TAG, "Semaphore History Product Request " + pv.getProductCode() + "/" + currentSelectedRadar);
				// Blocks this background thread until any running task for this product finishes.
				acquireSemaphore.acquire();
				acquired = true;
				Log.i(LOG_TAG, "Semaphore History Product Captured" + "/" + currentSelectedRadar);

				// The site is checked only after acquiring, because a task that held the permit
				// may have changed it.
				if (currentSelectedRadar != null) {
					Log.i(LOG_TAG, "Request History Product to Thread");
					SpawnPriorsThread();
				} else {
					new Logger(LOG_TAG).writeLog("ERROR: The current selected radar was null trying to load history");
				}

			} catch (InterruptedException e) {
				e.printStackTrace();
				new Logger(LOG_TAG).writeLog(" >****< Semaphore History request exception " + pv.getProductCode() + "/" + currentSelectedRadar);

			} finally {
				Log.i(LOG_TAG, "Semaphore (finally) History Product Released " + pv.getProductCode() + "/" + currentSelectedRadar);
				// Released only when acquired, keeping the semaphore at one permit.
				if (acquired) acquireSemaphore.release();                 
			}		

			return null; 
		}
	}

	/**
	 * Threaded retrieval of the current product file
	 */
	private class GetCurrentProduct    
	extends AsyncTask<Void, Void, Void> {

		/**
		 * Background body of a current-product load, started by the main-thread handler.
		 */
		@Override  
		protected Void doInBackground(Void... rdda) {

			// Make exclusive access happen
			boolean acquired = false;
			// The acquired flag guards the release in finally, as in HistoryLoad.
			try {
				Log.i(LOG_TAG, "Semaphore Current Product Request " + pv.getProductCode() + "/" + currentSelectedRadar);
				acquireSemaphore.acquire();
				acquired = true;
				Log.i(LOG_TAG, "Semaphore Current Product Acquired " + pv.getProductCode() + "/" + currentSelectedRadar);

				// A local instance gives this task's status text its own tag.
				Tools tool = new Tools(LOG_TAG);

				// Status text shown while loading; it is cleared on each normal exit below.
				mRas.sendStatusMessage("Loading ... " + tool.FriendlyName(pv.getProductCode()));

				if (verbose) Log.i(LOG_TAG, "Spwned Product Code " + pv.getProductCode());

				// If we require directory information from provider. load it first
				if (RADAR_DATA_PROVIDER > 0) {

					// Vendors need a fresh listing to learn the newest file name before
					// downloading.
					if (verbose) Log.d(LOG_TAG, "SpawnCurrentProductThread Radar Data Provider needs dir.list");

					// On failure, products above 1500 are turned off, which stops WatchDog from
					// scheduling them again.
					if (GetDirectoryListing(currentSelectedRadar)) {
						Log.e(LOG_TAG, "Error GetDirectoryListing");

						// Products above 1500 are turned off on a directory error
						if (pv.getProductCode() > 1500) pv.setActive(false);

						mRas.sendStatusMessage("");

						return null;
					}
				}

				// The NWS site always provides the latest file as sn.last
				if (RADAR_DATA_PROVIDER == 0) {
					// NWS always serves the newest file under the fixed name sn.last, so no
					// listing is needed.
					pv.setCurrentfile("sn.last");
				}

				if (verbose) Log.d(LOG_TAG, "filename to pull->" + pv.getCurrentFile());

				boolean doit = false;

				// sn.last is always pulled, because its name never changes between scans.
				if (pv.getCurrentFile().equals("sn.last")) {
					doit = true;
				}

				// For vendors, a listing that names a different file from the last one loaded
				// means a new scan is available.
				if (!pv.latestLoadedfile.equals(pv.getCurrentFile())) doit = true;

				// A vendor listing with an unchanged newest file skips the download.
				if (doit) {

					// getlatest returns false unless GetProduct returned -9999, so the name is
					// recorded after any attempt that was not skipped.
					if (verbose) Log.d(LOG_TAG, "Trying to acquire latest file via getLatest()" + pv.getCurrentFile());

					// record which file was pulled
					if (!getlatest()) pv.latestLoadedfile = pv.getCurrentFile();

				} else {
					// Nothing new to pull, try again in a minute
					pv.setNextDownloadEpoch(System.currentTimeMillis() / 1000 + 60);

					// The epoch was just set one minute ahead, so WatchDog does not post again
					// before then.
					if (verbose) Log.i(LOG_TAG, ">>>Extending time to download by one minute for product " + pv.getProductCode() + " New download time " + Tools.hrMinFromEpoch(pv.getNextDownloadEpoch()));
				}

				// Clears the status line after both the download and the no-change path.
				mRas.sendStatusMessage("");


			} catch (InterruptedException e) {
				// An interrupted wait skips the download; the next WatchDog tick after the stored
				// epoch tries again.
				e.printStackTrace();
				new Logger(LOG_TAG).writeLog(" >****< Error: Get current product exception " + pv.getProductCode() + "/" + currentSelectedRadar);

			} finally {

				Log.i(LOG_TAG, "Semaphore (in finally) Current Product Released " + pv.getProductCode() + "/" + currentSelectedRadar);
				// Released only when acquired, so the single permit is never inflated.
				if (acquired) acquireSemaphore.release();          

			}		

			// The result goes only to shared state and the listener, so nothing is returned.
			return null; 
		}
	}

	/**
	 * Notification Listener trigger.  
	 */
	public interface OnNotificationListener {
		/**
		 * Stored by setOnNotificationListener; no call to it occurs in this class.
		 */
		void onProductNotification(int msgId, String msg);
	}

}
