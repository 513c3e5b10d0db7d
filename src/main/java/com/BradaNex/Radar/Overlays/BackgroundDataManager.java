/*
 * Schedules background refreshes of the radar's overlay data and runs each refresh on its own
 * worker thread. A one-second Timer compares each task's stored deadline with the current time and
 * posts a Message to eventHandler for each task that is due. The handler starts a thread that
 * calls InitiateDownload, which routes the message to one of the DownloadAndProcess methods; each
 * one updates its overlays and then asks the renderer to redraw. Deadlines are saved in
 * SharedPreferences, so a restart resumes the saved schedule. SetPointers must run before onStart,
 * because the timer, SaveTimes and GetTimes use the context and overlay references it sets.
 */
package com.BradaNex.Radar.Overlays;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.BradaNex.ADSB.ADSB;
import com.BradaNex.FileUtilites.FileUtils;
import com.BradaNex.Radar.Full.ExternalFileManager;
import com.BradaNex.Radar.Full.Logger;
import com.BradaNex.Radar.Full.Projector;
import com.BradaNex.Radar.Full.RadarMain;
import com.BradaNex.Radar.Full.RadarRenderer;
import com.BradaNex.Radar.Full.Tools;

import java.util.Timer;
import java.util.TimerTask;

public class BackgroundDataManager extends Thread {

	// Msg Handler Selectors,  These indicate which task to perform
	// DO NOT CHANGE DEFINED VALUES
	protected static final int DOWNLOAD = 1; 
	/**
	 * InitiateDownload switches on these values, but OnTimer sends the general refresh with a
	 * literal what of 1, so it relies on DOWNLOAD being 1; OnTimer never posts PROCESS.
	 */
	protected static final int PROCESS = 2;
	protected static final int DOWNLOADCONUS = 3;
	protected static final int DOWNLOADSN = 4;
	protected static final int DOWNLOADMETAR = 5;
	protected static final int DOWNLOADADSB =6;
	protected static final int DOWNLOADNEXRADSTAT = 7;

	private static String LOG_TAG = BackgroundDataManager.class.getSimpleName();

	//DEBUG

	private boolean verbose=false;

	private RadarRenderer rr;
	private RadarMain rm;
	private boolean LOCKED;
	/**
	 * Set by eventHandler before a worker starts and cleared when that worker ends; OnTimer does
	 * not queue any task while it is true, and Process returns at once if it is set.
	 */
	private boolean BUSY;
	/**
	 * Refreshed on each tick from Tools.isOnline when a context is set; while context is null it
	 * keeps its last value, which starts as false, so nothing is scheduled.
	 */
	public boolean DATA_ON;
	/**
	 * Public and assigned from outside; passed to the storm cell, lightning, SN and ADSB overlays
	 * for projection.
	 */
	public Projector mProjector;
	// Config
	long NEXT_UPDATE_TIME;
	/**
	 * Like NEXT_UPDATE_TIME, each of these holds an epoch-millisecond deadline; 0 or any past time
	 * makes the task due on the next tick that also passes the other guards.
	 */
	long NEXT_SN_UPDATE_TIME;
	long NEXT_CONUS_UPDATE_TIME;
	long NEXT_METAR_UPDATE_TIME;
    long NEXT_ADSB_UPDATE_TIME;
	long NEXT_NEXRAD_STATUS_UPDATE_TIME;

	/**
	 * SetUpdateInterval stores its argument here unchanged, and the SN interval is derived from
	 * it, never below MIN_SN_INTERVAL.
	 */
	private long UPDATE_INTERVAL= 60000; //Milliseconds
	private long SN_UPDATE_INTERVAL= 2*60000;
	/**
	 * SetAdsbUpdateInterval takes seconds, so passing 15 gives 15000 ms here.
	 */
	private long ADSB_UPDATE_INTERVAL = 10000;

	private float ZOOM;
	/**
	 * SetRda compares the incoming id with this one and does nothing when they are equal.
	 */
	private String currentSelectedRadar="";
	/**
	 * Null until the first SetRda; the verbose logs in InitiateDownload read its latitude and
	 * longitude.
	 */
	Location radarLoc;

	static final long CONUS_UPDATE_INTERVAL = 10*60000; //10 min
	static long MIN_SN_INTERVAL = 2*60000; //2 minutes
	static final long METAR_UPDATE_INTERVAL = 10*60000; //10 min
	static final long NEXRAD_STATUS_UPDATE_INTERVAL = 5*60000; //5 min

	private WarningPlotter ahwp;
	private LsrPlot ahlsr;
	private SwodyPlot ahswody;
	private WatchPlot ahwatches;
	private AHScitPlotter ahscit;
	private AHLightningPlotter ahlp;
	private SpotterNetworkPlotter sn;
	private ConusRadar conus;
	private MetarPlot metar;
    private ADSB adsb;
	private RdaPlotter rdaplot;

	/**
	 * sendKeys copies these into the overlays before each general download: crwkey goes to
	 * provider 1 and ahkey to provider 2, and ahkey also goes to the storm cell and lightning
	 * plotters.
	 */
	public String ahkey; 
	public String crwkey; 

	/**
	 * Gates CONUS both when its task is scheduled and inside Process and DownloadAndProcessCONUS.
	 */
	public boolean enable_conus_download;
	private ExternalFileManager fm;


	private boolean SUSPENDED=true;
	/**
	 * Created again on each onStart, and null after StopTimer.
	 */
	private Timer bdmTimer;

	private int screenWidth=240;
	private int screenHeight=360;
	/**
	 * Stamped once per tick, so all six deadline checks in that tick compare against the same
	 * time.
	 */
	private long epochtime;

    /**
     * Separate from BUSY; a new ADSB pass skips its download when the previous pass has not yet
     * cleared this flag.
     */
    private boolean ADSB_BUSY=false;
	/**
	 * Public; every scheduled task waits until this is true.
	 */
	public boolean radarLoaded;
	private Context context;

	/**
	 * Only keeps the renderer and main references; the overlays, context and file manager come
	 * later through SetPointers and SetFileManager.
	 */
	public BackgroundDataManager(RadarRenderer r, RadarMain rmr) {

		rr= r;
		rm = rmr;
		Log.d(LOG_TAG, "BDM Instantiation");

	}

	private void StartTimer() {

		// The thread name includes the current time, so the timer threads from each restart can be
		// told apart.
		bdmTimer = new Timer("BackgroundDataTimer " + System.currentTimeMillis());
		// Check every second whether any update is due
		bdmTimer.schedule(new TimerTask() {@Override public void run() {
			OnTimer();

		}}, 0 , 1000);

		if (verbose) Log.d(LOG_TAG, "Timer started" );
		// Restores the saved deadlines. It reads context, so SetPointers must already have run.
		GetTimes();
	}

	private void StopTimer() {

		// cancel stops future ticks, and nulling the field makes a second StopTimer call do
		// nothing.
		if (bdmTimer != null) bdmTimer.cancel();
		bdmTimer = null;
		if (verbose) Log.d(LOG_TAG, "Timer Stopped" );

	}

	private void OnTimer() {

		// Do not run if program is not active or if now is before the next update
		//Is Data ON?
		Tools t = new Tools(LOG_TAG);


		try {

			// An exception here is logged and DATA_ON keeps its previous value for this tick.
			if (context != null) DATA_ON = Tools.isOnline(context);

		}catch(Exception e) {
			Logger log = new Logger(LOG_TAG);
			log.writeException(e);
			e.printStackTrace();

		}

		if (DATA_ON) {

			epochtime = System.currentTimeMillis();


			// Each block moves its deadline forward before posting, so a task is queued at most
			// once per interval. BUSY is only set when the Handler handles a message, so several
			// tasks can be posted in the same tick, for example all of them right after
			// SetPointers zeroes the deadlines.
			if (NEXT_UPDATE_TIME < epochtime && !BUSY && DATA_ON && radarLoaded) {
				// For example, with now at 1,000,000 and the default 60000, the next general
				// refresh is due after 1,060,000.
				NEXT_UPDATE_TIME = epochtime + UPDATE_INTERVAL;
				Message msg = new Message();
				msg.arg1=1;
				msg.what = 1;
				eventHandler.sendMessage(msg);
				// Writes all six deadlines, not only the one that changed.
				SaveTimes();
			}

			if (NEXT_SN_UPDATE_TIME < epochtime && !BUSY && DATA_ON && radarLoaded) {

			 // SN_UPDATE_INTERVAL is never less than MIN_SN_INTERVAL (two minutes) when it comes
			 // from SetUpdateInterval.
			 NEXT_SN_UPDATE_TIME = epochtime + SN_UPDATE_INTERVAL;
			 Message msg = new Message();
			 msg.arg1=2;
			 msg.what = DOWNLOADSN;
			 eventHandler.sendMessage(msg);
			 SaveTimes();
			}

			// CONUS also requires enable_conus_download, so while that is off its deadline stays
			// where it is.
			if (NEXT_CONUS_UPDATE_TIME < epochtime && !BUSY && DATA_ON && enable_conus_download && radarLoaded) {

				NEXT_CONUS_UPDATE_TIME = epochtime + CONUS_UPDATE_INTERVAL;
				Message msg = new Message();
				msg.arg1=3;
				msg.what = DOWNLOADCONUS;
				eventHandler.sendMessage(msg);
				SaveTimes();

			}

			if (NEXT_METAR_UPDATE_TIME < epochtime && !BUSY && DATA_ON && radarLoaded) {

				NEXT_METAR_UPDATE_TIME = epochtime + METAR_UPDATE_INTERVAL;
				Message msg = new Message();
				msg.arg1=4;
				msg.what = DOWNLOADMETAR;
				eventHandler.sendMessage(msg);
				SaveTimes();

			}

			if (NEXT_NEXRAD_STATUS_UPDATE_TIME < epochtime && !BUSY && DATA_ON && radarLoaded) {

				// Every five minutes, although DownloadAndProcessNexradStatus can bring this
				// forward to ten seconds from now.
				NEXT_NEXRAD_STATUS_UPDATE_TIME = epochtime + NEXRAD_STATUS_UPDATE_INTERVAL;
				Message msg = new Message();
				msg.arg1=4;
				msg.what = DOWNLOADNEXRADSTAT;
				eventHandler.sendMessage(msg);
				SaveTimes();

			}
			
			if (NEXT_ADSB_UPDATE_TIME < epochtime && !BUSY && DATA_ON && radarLoaded) {

				// Ten seconds by default; the fastest of the scheduled tasks.
				NEXT_ADSB_UPDATE_TIME = epochtime + ADSB_UPDATE_INTERVAL;
				Message msg = new Message();
				msg.arg1=5;
				msg.what = DOWNLOADADSB;
				eventHandler.sendMessage(msg);
				SaveTimes();


			}

		}


	}


	/**
	 * Only logs; the timer keeps running until onStop.
	 */
	public void onResume() {
		if (verbose) Log.i(LOG_TAG, "***onResume");
	}

	public void onPause() {
		if (verbose) Log.i(LOG_TAG, "***onPause");
	}


	/**
	 * Stops the timer only; messages already queued and worker threads already running carry on.
	 */
	public void onStop() {

		if (verbose) Log.i(LOG_TAG, "***onStop");

		try {	
			StopTimer();
		}catch(Exception e) {
			Logger log = new Logger(LOG_TAG);
			log.writeException(e);
			e.printStackTrace();	
		}

	}

	/**
	 * Each call creates a fresh Timer, so it should be paired with onStop.
	 */
	public void onStart() {


		if (verbose) Log.i(LOG_TAG, "***onStart");
		StartTimer();

	}

	/**
	 * These sizes are passed to the storm cell, lightning, ADSB and METAR processing.
	 */
	public void SetScreenSize(int w, int h) {
		screenWidth = w;
		screenHeight = h;
	}

	/**
	 * Also resets every deadline to 0 and saves them, so the saved schedule is overwritten and all
	 * tasks become due on the first tick that meets their guards.
	 */
	public void SetPointers(Context ct, WarningPlotter warningPlotter, LsrPlot lsrPlot, SwodyPlot swodyPlot,
			WatchPlot watchPlot, AHScitPlotter scitPlotter, AHLightningPlotter lightningPlotter, SpotterNetworkPlotter spotterNetworkPlotter,
			ConusRadar conusRadar, MetarPlot metarPlot, ADSB adsbPlot, RdaPlotter rdaPlotter) {
		
		//Set the Pointers from Radar Renderer
        context = ct;
		ahwp = warningPlotter;
		ahlsr = lsrPlot;
		ahswody = swodyPlot;
		ahwatches = watchPlot;
		ahscit = scitPlotter;
		ahlp = lightningPlotter;
		sn = spotterNetworkPlotter;
		conus = conusRadar;
		metar = metarPlot;
		adsb = adsbPlot;
		rdaplot = rdaPlotter;

		//And set the update interval to 0 for the immediate update
		NEXT_UPDATE_TIME = 0;
		NEXT_SN_UPDATE_TIME = 0;
		NEXT_CONUS_UPDATE_TIME = 0;
		NEXT_METAR_UPDATE_TIME = 0;
	    NEXT_ADSB_UPDATE_TIME = 0;
		NEXT_NEXRAD_STATUS_UPDATE_TIME = 0;
		SaveTimes();
		

	}

	public void SetFileManager(ExternalFileManager f) {
		if (verbose) Log.d(LOG_TAG, "Set file Manager");
		fm = f;
	}


	/**
	 * Reprocesses the overlays' current data for radarLoc without downloading, then redraws once.
	 */
	private void Process() {

		try {

			//Don't do anything if there is already a process working
			if (BUSY) return;
			// Marks the work as running so that another Process call that starts meanwhile returns
			// early.
			BUSY = true;
			if (verbose) Log.d(LOG_TAG, "Process DATA");


			if(ahwp.FEATURE_ENABLED) ahwp.Process(radarLoc);


			if (ahswody.FEATURE_ENABLED) {

				ahswody.Process(radarLoc);
			}

			if (ahwatches.FEATURE_ENABLED) ahwatches.Process(radarLoc);


			if (ahscit.FEATURE_ENABLED)	ahscit.Process(mProjector, radarLoc, screenWidth, screenHeight);

			if (ahlp.FEATURE_ENABLED) ahlp.Process(radarLoc);

            //Process ADSB

            if (adsb.FEATURE_ENABLED) adsb.Process(radarLoc, screenWidth, screenHeight);


			if (conus.FEATURE_ENABLED && enable_conus_download)	conus.Process(radarLoc);


			//Process METAR DATA If METAR Is ON

			if (fieldEnabled(rr.displayArray[13])) {

				metar.Process(radarLoc, screenWidth, screenHeight);

			}


			// A single redraw after all overlays have been updated.
			rr.HandleUpdate();

		}catch(Exception e) {
			Logger log = new Logger(LOG_TAG);
			log.writeException(e);
			Log.e(LOG_TAG, "Unhandled Exception in Process " + e.toString());
			e.printStackTrace();
		}

		// Placed after the catch, so an exception in any overlay does not leave BUSY stuck at
		// true.
		BUSY = false;

	}

	/**
	 * Refreshes the overlays that share NEXT_UPDATE_TIME; sendKeys runs first so each overlay
	 * downloads with the current keys.
	 */
	private void DownloadAndProcess() {


		try {

			sendKeys();

			Log.d(LOG_TAG, "DownloadAndProcess Normal");
			FileUtils.getHotSite(rm, rm);

			if(ahwp.FEATURE_ENABLED) ahwp.DownloadAndProcess(fm, radarLoc);
			if(ahlsr.FEATURE_ENABLED) ahlsr.DownloadAndProcess(fm, radarLoc);
			if (ahswody.FEATURE_ENABLED) {
				ahswody.DownloadAndProcess(fm, radarLoc);
			}

			if (ahwatches.FEATURE_ENABLED) ahwatches.DownloadAndProcess(fm, radarLoc);
			if (ahlp.FEATURE_ENABLED) ahlp.DownloadAndProcess(mProjector, fm, radarLoc, screenWidth, screenHeight);
			if (ahscit.FEATURE_ENABLED) ahscit.DownloadAndProcess(mProjector, fm, radarLoc, screenWidth, screenHeight);

			// Runs only when nothing before it threw; an exception skips the redraw.
			rr.HandleUpdate();

		}catch(Exception e) {
			Logger log = new Logger(LOG_TAG);
			log.writeException(e);
			Log.e(LOG_TAG, "Unhandled Exception in Process " + e.toString());
			e.printStackTrace();

		}

	}

	/**
	 * Spotter network refresh, run every SN_UPDATE_INTERVAL.
	 */
	private void DownloadAndProcessSN() {

		try {

			if (sn.FEATURE_ENABLED) sn.DownloadAndProcess(mProjector, fm, radarLoc);

			rr.HandleUpdate();
		}catch(Exception e) {
			Logger log = new Logger(LOG_TAG);
			log.writeException(e);
			Log.e(LOG_TAG, "Unhandled Exception in Process " + e.toString());
			e.printStackTrace();

		}

	}

	private void DownloadAndProcessCONUS() {


		// The whole refresh is skipped when the renderer's radarTYPE is 10.
		if (rr.radarTYPE !=10) {

			try {	
				if (conus.FEATURE_ENABLED && enable_conus_download) conus.DownloadAndProcess(fm, radarLoc);

				//Process the canvas
				rr.HandleUpdate();
				//Force any pending updates to run immediately
				if (!enable_conus_download) NEXT_CONUS_UPDATE_TIME = 0;
			}catch(Exception e) {
				Logger log = new Logger(LOG_TAG);
				log.writeException(e);
				Log.e(LOG_TAG, "Unhandled Exception in Process " + e.toString());
				e.printStackTrace();
			}

		}

	}


	/**
	 * Passes the renderer's radarTYPE together with the screen size to the METAR plot.
	 */
	private void DownloadAndProcessMETAR() {

		try {

			if (metar.FEATURE_ENABLED) metar.DownloadAndProcess(fm, radarLoc, screenWidth, screenHeight, rr.radarTYPE);

			//Process the canvas
			rr.HandleUpdate();
		}catch(Exception e) {
			Logger log = new Logger(LOG_TAG);
			log.writeException(e);
			Log.e(LOG_TAG, "Unhandled Exception in Process " + e.toString());
			e.printStackTrace();
		}

	}

    /**
     * ADSB refresh, guarded by ADSB_BUSY.
     */
    private void DownloadAndProcessADSB() {

        //don't run if it is busy
        if (!ADSB_BUSY) {

            ADSB_BUSY = true;
            try {

                if (adsb.FEATURE_ENABLED) adsb.DownloadAndProcess(mProjector, fm, radarLoc, screenWidth, screenHeight);

                //Process the canvas
                rr.HandleUpdate();

            } catch (Exception e) {

                Logger log = new Logger(LOG_TAG);
                log.writeException(e);
                Log.e(LOG_TAG, "Unhandled Exception in Process " + e.toString());
                e.printStackTrace();


            }

            // Outside the try, so a failed pass does not block later ones.
            ADSB_BUSY = false;

        }


    }

	public void SetAdsbUpdateInterval(long interval) {

        ADSB_UPDATE_INTERVAL = 1000*interval;
    }

	/**
	 * The SN interval becomes the larger of the two values: 60000 gives an SN interval of 120000,
	 * and 300000 gives 300000.
	 */
	public void SetUpdateInterval(long interval) {

		if (verbose) Log.d(LOG_TAG, "Set Interval Update " + interval + " seconds");
		UPDATE_INTERVAL = interval;

		//Is spotter network interval greater than Max Rate?
		if (interval < MIN_SN_INTERVAL) {

			SN_UPDATE_INTERVAL = MIN_SN_INTERVAL;
		}
		else
		{
			SN_UPDATE_INTERVAL = interval;
		}


	}


	/**
	 * Runs only when the radar id changes. It resets the general and METAR deadlines but not SN,
	 * CONUS, ADSB or NEXRAD status, informs the overlays, and recalculates the CONUS vertices for
	 * the new location.
	 */
	public void SetRda(String csr, Location rloc) {
		try {


			//ONLY RUN if RDA changed
			if (!currentSelectedRadar.equals(csr)) {

			//notify overlays of SET RDA
				if (verbose) Log.d(LOG_TAG,"(BDM) Set RDA to " + csr);

			currentSelectedRadar = csr;
			radarLoc = rloc;
			//And set the update interval to 0 for the immediate update
			NEXT_UPDATE_TIME=0;
			NEXT_METAR_UPDATE_TIME=0;


			ahwp.SetRda(csr);
			ahlsr.SetRda(csr);
			ahswody.SetRda(csr);
			ahwatches.SetRda(csr);
			ahscit.SetRda(csr);
			ahlp.SetRda(csr);
			metar.SetRda(csr);

            SaveTimes();

            //Recalculate the CONUS Canvas objects
            conus.RecalculateVertices(radarLoc);

			if (verbose) Log.d(LOG_TAG,"(BDM2) SET RDA to " + csr + "  Location: " + rloc.getLatitude() + "/" + rloc.getLongitude());


			//Process
			Thread t = new Thread("PROCESS BDM - Site:" + csr){ public void run(){ Process(); BUSY = false;}};
			t.start();

			}

		}catch(Exception e) {
			Logger log = new Logger(LOG_TAG);
			log.writeException(e);
			Log.e(LOG_TAG, "Unhandled Exception in Process " + e.toString());
			e.printStackTrace();
		}

	}

	/**
	 * Passes the zoom to the watch and warning overlays when it differs from ZOOM; only these two
	 * react.
	 */
	public void setZoom(float newzoom) {

		if (verbose) Log.d(LOG_TAG, "Update zoom " + newzoom);
		if (ZOOM!= newzoom) {

			ahwatches.HandleZoom(newzoom);

			//Handle warning zoom
			ahwp.HandleZoom(newzoom);
		}

	}


	/**
	 * Zeroing the deadline only when switching from off to on makes the data load on the next tick
	 * instead of a full interval later; turning it off leaves the schedule as it is.
	 */
	public void SetMetarPlotEnabled(boolean enabled) {

		if (verbose) Log.i(LOG_TAG, "Setting METAR to " + enabled);
		//turn on?
		if (!metar.FEATURE_ENABLED && enabled) NEXT_METAR_UPDATE_TIME = 0;
		metar.FEATURE_ENABLED = enabled;


	}

    public void SetAdsbPlotEnabled(boolean enabled) {

		if (verbose) Log.i(LOG_TAG, "Setting ADSB to " + enabled);

		//turn on?
		if (!adsb.FEATURE_ENABLED && enabled) NEXT_ADSB_UPDATE_TIME = 0;
		adsb.FEATURE_ENABLED = enabled;


	}

	/**
	 * Lightning, warnings, LSR, SWODY, watches and storm cells all share NEXT_UPDATE_TIME, because
	 * DownloadAndProcess refreshes them together.
	 */
	public void SetAHLightningPlotEnabled(boolean enabled) {

		if (verbose) Log.i(LOG_TAG, "Setting AHLP to " + enabled);
		//turn on?
		if (!ahlp.FEATURE_ENABLED && enabled) NEXT_UPDATE_TIME = 0;
		ahlp.FEATURE_ENABLED = enabled;


	}

	public void SetAHWarningPlotEnabled(boolean enabled) {

		if (verbose) Log.i(LOG_TAG, "Setting AHWP to " + enabled);
		//turn on?
		if (!ahwp.FEATURE_ENABLED && enabled) NEXT_UPDATE_TIME = 0;
		ahwp.FEATURE_ENABLED = enabled;

	}

	public void SetAHLSREnabled(boolean enabled) {

		if (verbose) Log.i(LOG_TAG, "Setting AHLSR to " + enabled);
		//turn on?
		if (!ahlsr.FEATURE_ENABLED && enabled) NEXT_UPDATE_TIME = 0;
		ahlsr.FEATURE_ENABLED = enabled;

	}

	public void SetAHSwodyEnabled(boolean enabled) {

		if (verbose) Log.i(LOG_TAG, "Setting AHSWODY to " + enabled);
		//turn on?
		if (!ahswody.FEATURE_ENABLED && enabled) NEXT_UPDATE_TIME = 0;
		ahswody.FEATURE_ENABLED = enabled;


	}

	public void SetAHWatchesEnabled(boolean enabled) {
		if (verbose) Log.i(LOG_TAG, "Setting AHWATCHES to " + enabled);
		//turn on?
		if (!ahwatches.FEATURE_ENABLED && enabled) NEXT_UPDATE_TIME = 0;
		ahwatches.FEATURE_ENABLED = enabled;


	}

	public void SetAHScitEnabled(boolean enabled) {

		if (verbose) Log.i(LOG_TAG, "Setting AHScit to " + enabled);
		//turn on?
		if (!ahscit.FEATURE_ENABLED && enabled) NEXT_UPDATE_TIME = 0;
		ahscit.FEATURE_ENABLED = enabled;


	}


	/**
	 * SN uses its own deadline, so enabling it forces only the SN task.
	 */
	public void SetSnEnabled(boolean enabled) {

		if (verbose) Log.i(LOG_TAG, "Setting SN to " + enabled);
		//turn on?
		if (!sn.FEATURE_ENABLED && enabled) NEXT_SN_UPDATE_TIME = 0;
		sn.FEATURE_ENABLED=enabled;
	}


	public void SetConusViewEnabled(boolean enabled) {

		if (verbose) Log.i(LOG_TAG, "Setting CONUSVIEW to " + enabled);

		//turn on?
		if (!conus.FEATURE_ENABLED && enabled) NEXT_CONUS_UPDATE_TIME = 0;
		conus.FEATURE_ENABLED=enabled;
	}

	/**
	 * A provider other than 1 or 2 leaves that overlay's key unchanged.
	 */
	public void sendKeys() {

		if (verbose) Log.i(LOG_TAG, "Send Keys to Overlays");


		if (ahswody.GetDataProvider()==1) ahswody.SetDataProvider(1, crwkey); 
		if (ahswody.GetDataProvider()==2) ahswody.SetDataProvider(2, ahkey); 


		if (ahwatches.GetDataProvider()==1) ahwatches.SetDataProvider(1, crwkey); 
		if (ahwatches.GetDataProvider()==2) ahwatches.SetDataProvider(2, ahkey); 


		if (ahlsr.GetDataProvider()==1) ahlsr.SetDataProvider(1, crwkey); 
		if (ahlsr.GetDataProvider()==2) ahlsr.SetDataProvider(2, ahkey);


		ahscit.ahkey = ahkey;
		ahlp.ahkey = ahkey;

	}

	/**
	 * Needs a non-null context. commit writes synchronously on the calling thread, which is
	 * usually the timer thread.
	 */
	public void SaveTimes() {

		SharedPreferences settings = context.getSharedPreferences("com.BradaNex.Radar.Full_preferences", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = settings.edit();

		//SAVE THE OVERLAY UPDATE TIMES
		editor.putLong("OVERLAY_UPDATE_TIME", NEXT_UPDATE_TIME);
		editor.putLong("SN_UPDATE_TIME", NEXT_SN_UPDATE_TIME);
		editor.putLong("CONUS_UPDATE_TIME", NEXT_CONUS_UPDATE_TIME);
		editor.putLong("METAR_UPDATE_TIME", NEXT_METAR_UPDATE_TIME);
        editor.putLong("ADSB_UPDATE_TIME", NEXT_ADSB_UPDATE_TIME);
		editor.putLong("NEXRAD_STATUS_UPDATE_TIME", NEXT_NEXRAD_STATUS_UPDATE_TIME);

		editor.commit();
	}

	/**
	 * Missing keys default to 0, so on first run every task is due at once.
	 */
	private void GetTimes() {


		SharedPreferences settings = context.getSharedPreferences("com.BradaNex.Radar.Full_preferences", Context.MODE_PRIVATE);

		NEXT_UPDATE_TIME = settings.getLong("OVERLAY_UPDATE_TIME", 0);
		NEXT_SN_UPDATE_TIME = settings.getLong("SN_UPDATE_TIME", 0);
		NEXT_CONUS_UPDATE_TIME = settings.getLong("CONUS_UPDATE_TIME", 0);
		NEXT_METAR_UPDATE_TIME = settings.getLong("METAR_UPDATE_TIME", 0);
		NEXT_ADSB_UPDATE_TIME = settings.getLong("ADSB_UPDATE_TIME", 0);
        NEXT_NEXRAD_STATUS_UPDATE_TIME = settings.getLong("NEXRAD_STATUS_UPDATE_TIME", 0);



		// The remaining times are in whole seconds, and a negative value means the task is
		// overdue.
		if (verbose) {
			long time = System.currentTimeMillis();

			Log.d(LOG_TAG,  "NEXT_UPDATE_TIME       "   + NEXT_UPDATE_TIME  +  "  Til: " + (NEXT_UPDATE_TIME- time)/1000);
			Log.d(LOG_TAG,  "NEXT_SN_UPDATE_TIME    "   + NEXT_SN_UPDATE_TIME  +  "  Til: " + (NEXT_SN_UPDATE_TIME - time)/1000);
			Log.d(LOG_TAG,  "NEXT_CONUS_UPDATE_TIME "   + NEXT_CONUS_UPDATE_TIME  +  "  Til: " + (NEXT_CONUS_UPDATE_TIME - time)/1000);
			Log.d(LOG_TAG,  "NEXT_METAR_UPDATE_TIME "   + NEXT_METAR_UPDATE_TIME  +  "  Til: " + (NEXT_METAR_UPDATE_TIME - time)/1000);
			Log.d(LOG_TAG,  "NEXT_ADSB_UPDATE_TIME "   + NEXT_ADSB_UPDATE_TIME  +  "  Til: " + (NEXT_ADSB_UPDATE_TIME - time)/1000);
			Log.d(LOG_TAG,  "NEXT_NEXRAD_STATUS_UPDATE_TIME "   + NEXT_NEXRAD_STATUS_UPDATE_TIME  +  "  Til: " + (NEXT_NEXRAD_STATUS_UPDATE_TIME - time)/1000);
			Log.d(LOG_TAG,  "TIME NOW               "   + time);

		}
	}

    //EVENT HANDLER

    public Handler eventHandler = new Handler() {

        // Runs on the looper of the thread that created this manager. Only what is copied, because
        // the Looper recycles msg after this method returns. Each message gets its own worker
        // thread, which clears BUSY when it finishes.
        @Override
        public void handleMessage(Message msg) {

            BUSY = true;// Set the BUSY Flag
            final Message m = new Message();
            m.what = msg.what;

            Thread t = new Thread("BDM EventHandlerThread " + msg.what + " T=" + System.currentTimeMillis()){public void run() {

                InitiateDownload(m);
                BUSY = false;
            }};
            t.start();

        }

    };

	/**
	 * Checks connectivity again on the worker thread. When offline, the message is dropped; its
	 * deadline has already moved forward, so the task waits for its next interval.
	 */
	private void InitiateDownload (Message msg) {

		//If Phone isOnline?
		Tools t = new Tools(LOG_TAG);

		if (Tools.isOnline(context)) {


			switch(msg.what) {


				case DOWNLOAD:

					if (verbose) Log.d(LOG_TAG, "DOWNLOAD HANDLER " + currentSelectedRadar + " Loc:" + radarLoc.getLatitude() + "/" + radarLoc.getLongitude());

					DownloadAndProcess();

					break;

				case PROCESS:

					if (verbose) Log.d(LOG_TAG, "PROCESS HANDLER " + currentSelectedRadar + " Loc:" + radarLoc.getLatitude() + "/" + radarLoc.getLongitude());

					Process();

					break;

				case DOWNLOADCONUS:

					if (verbose) Log.d(LOG_TAG,  "DOWNLOAD CONUS HANDLER");
					DownloadAndProcessCONUS();
					break;

				case DOWNLOADSN:

					if (verbose) Log.d(LOG_TAG,  "DOWNLOAD SN HANDLER");
					DownloadAndProcessSN();
					break;

				case DOWNLOADMETAR:

					if (verbose) Log.d(LOG_TAG, "DOWNLOAD METAR HANDLER " + currentSelectedRadar + " Loc:" + radarLoc.getLatitude() + "/" + radarLoc.getLongitude());
					DownloadAndProcessMETAR();
					break;
					
				case DOWNLOADADSB:

					if (verbose) Log.d(LOG_TAG, "DOWNLOAD ADSB HANDLER " + currentSelectedRadar + " Loc:" + radarLoc.getLatitude() + "/" + radarLoc.getLongitude());

					DownloadAndProcessADSB();
					break;

				case DOWNLOADNEXRADSTAT:

					if (verbose) Log.d(LOG_TAG, "DOWNLOAD NEXRAD STATUS " + currentSelectedRadar);
					DownloadAndProcessNexradStatus();
					break;

				default: 
					if (verbose) Log.d(LOG_TAG, "Unhandled Message Case " + msg.what);

					break;
			}

		}
	}

	/**
	 * When no RDA plotter has been supplied, the retry is set ten seconds out, for example now
	 * 1,000,000 gives 1,010,000; otherwise the renderer's rda downloads and a redraw follows.
	 */
	private void DownloadAndProcessNexradStatus() {


		try {

			if (rdaplot == null) {

				NEXT_NEXRAD_STATUS_UPDATE_TIME = System.currentTimeMillis() + 10*1000;//Retry in 10 sec
				return;
			}

			rr.rda.DownloadAndProcess();

			//Process the canvas
			rr.HandleUpdate();
		}catch(Exception e) {
			Logger log = new Logger(LOG_TAG);
			log.writeException(e);
			Log.e(LOG_TAG, "Unhandled Exception in Process " + e.toString());
			e.printStackTrace();
		}

	}
	
	/**
	 * Returns true when any element is true, and false for an array with no elements.
	 */
	boolean fieldEnabled(boolean[] array) {

		for (int i=0;i<array.length;i++) {

			if (array[i]) return true;

		}
		return false;
	}

}
