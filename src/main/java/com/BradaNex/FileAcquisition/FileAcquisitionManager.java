/*
 * Downloads every file in this activity's built-in list that has no local copy under
 * Constants.appPath, showing per-file and overall progress, then finishes with a result for the
 * caller. On creation it checks each hard-coded (URL, local name) pair for an existing local copy
 * and builds a table of only the missing ones. It shares that table with an inner AsyncTask
 * through the fileList field. The task walks the table on a pool thread, fetching each entry
 * through PYKFile and publishing progress that the UI thread applies to two bars and a text line.
 * When the task ends the activity returns returnedData "OK"; confirming the back-button dialog
 * returns "STOP" instead.
 */
package com.BradaNex.FileAcquisition;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.BradaNex.Internet.PYKFile;
import com.BradaNex.Radar.Full.Constants;
import com.BradaNex.Radar.Full.Logger;
import com.BradaNex.Radar.Full.R;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.ProgressCallback;

import java.io.File;
import java.lang.reflect.Array;
import java.util.Locale;

public class FileAcquisitionManager extends Activity
{	
	/**
	 * Tag for this activity's own log lines; the inner task uses its own tag, so downloader
	 * messages can be told apart from activity messages.
	 */
	private static String LOG_TAG = FileAcquisitionManager.class.getSimpleName();
	/**
	 * Gates most debug logging in the activity and its task; the per-file "Downloading" line and
	 * the timeout error are logged regardless of this flag.
	 */
	private boolean mVerbose=false;
	/**
	 * Status line showing which file is being fetched; the background task writes to it through
	 * runOnUiThread, not through the TextView passed to its constructor.
	 */
	public TextView fileline;
	/**
	 * Overall bar on a 0-100 scale, advanced once per finished file by the background task.
	 */
	private ProgressBar totalProgress;
	/**
	 * Per-file bar on a 0-100 scale, reset to 0 when each file starts and driven by the download's
	 * progress callback.
	 */
	private ProgressBar fileProgress;
	/**
	 * One row per file that FileCheck found missing, in check order, or null when nothing is
	 * missing; onCreate sets it before the task starts and the task only reads it.
	 */
	private String[][] fileList;
	
	//Format:   Url, Local Name

    private Context mContext;

	/**
	 * In each pair below, index 1 is a path relative to Constants.appPath, and several local names
	 * differ from the remote file name (for example officecodes.1.dat or pykl3lsr.png). The
	 * existence check uses only index 1, so renaming it causes a fresh download even if the old
	 * file is present.
	 */
	private String[] radarSites={"http://www.radar-files.example/files_0f/radar_site.dat","radar_site.dat"};		
	private String[] zpal={"http://www.radar-files.example/files_0f/z.pal","pal/z.pal"};
	private String[] lrmpal={"http://www.radar-files.example/files_0f/lrm.pal","pal/lrm.pal"};
	private String[] crpal={"http://www.radar-files.example/files_0f/cr.pal","pal/cr.pal"};
	private String[] vilpal={"http://www.radar-files.example/files_0f/vil.pal","pal/vil.pal"};
	private String[] eetpal={"http://www.radar-files.example/files_0f/eet.pal","pal/eet.pal"};
	private String[] vpal={"http://www.radar-files.example/files_0f/v.pal","pal/v.pal"};
	private String[] srmpal={"http://www.radar-files.example/files_0f/srm.pal","pal/srm.pal"};
	private String[] wpal={"http://www.radar-files.example/files_0f/w.pal","pal/w.pal"};  
	private String[] ohppal={"http://www.radar-files.example/files_0f/ohp.pal","pal/ohp.pal"};
	private String[] thppal={"http://www.radar-files.example/files_0f/thp.pal","pal/thp.pal"};
	private String[] stppal={"http://www.radar-files.example/files_0f/stp.pal","pal/stp.pal"};
	private String[] location={"http://www.radar-files.example/files_0f/icons/location_b.png","icons/location_b.png"};
	private String[] hdg_tick={"http://www.radar-files.example/files_0f/icons/hdg_ticks_b.png","icons/hdg_ticks_b.png"};
	private String[] hdgbug={"http://www.radar-files.example/files_0f/icons/hdgbug_b.png","icons/hdgbug_b.png"};
	private String[] zdrpal={"http://www.radar-files.example/files_0f/zdr.pal","pal/zdr.pal"};
    private String[] ccpal={"http://www.radar-files.example/files_0f/cc.pal","pal/cc.pal"};
    private String[] kdppal={"http://www.radar-files.example/files_0f/kdp.pal","pal/kdp.pal"};
    private String[] hcpal={"http://www.radar-files.example/files_0f/hc2.pal","pal/hc2.pal"};
	private String[] updatewav={"http://www.radar-files.example/files_0f/update.mp3","update.mp3"};
	private String[] lsrpngpykl={"http://www.radar-files.example/files_0f/LSRIcons.png","pykl3lsr.png"};
	private String[] lsrpng={"http://www.radar-files.example/files_0f/lsr.png","lsr.png"};
	private String[] wfocodes = {"http://www.radar-files.example/files_0f/officecodes.dat","officecodes.1.dat"};
	private String[] conuslegend={"http://www.radar-files.example/files_0f/conuslegend.dat","colorbar/conuslegend.dat"};
	private String[] conusbar={"http://www.radar-files.example/files_0f/conus.dat","colorbar/conus.dat"};
	private String[] greenbutton={"http://www.radar-files.example/files_0f/icons/greenbutton_a.png","icons/greenbutton_a.png"};
	private String[] greenbuttonv={"http://www.radar-files.example/files_0f/icons/greenbuttonv_a.png","icons/greenbuttonv_a.png"};
	private String[] bluebutton={"http://www.radar-files.example/files_0f/icons/bluebutton_a.png","icons/bluebutton_a.png"};
	private String[] adsb={"http://www.radar-files.example/files_0f/icons/adsb.png","icons/adsb.png"};
	private String[] redbutton={"http://www.radar-files.example/files_0f/icons/redbutton_a.png","icons/redbutton_a.png"};
	private String[] city={"http://www.radar-files.example/files_0f/icons/city_a.png","icons/city_a.png"};
	private String[] userpoint={"http://www.radar-files.example/files_0f/icons/userpoint_a.png","icons/userpoint_a.png"};
	private String[] lightning1={"http://www.radar-files.example/files_0f/icons/lightning1_a.png","icons/lightning1_a.png"};
	private String[] lightning2={"http://www.radar-files.example/files_0f/icons/lightning2_a.png","icons/lightning2_a.png"};
	private String[] lightning3={"http://www.radar-files.example/files_0f/icons/lightning3_a.png","icons/lightning3_a.png"};
	private String[] lightning4={"http://www.radar-files.example/files_0f/icons/lightning4_a.png","icons/lightning4_a.png"};
	private String[] r88d={"http://www.radar-files.example/files_0f/icons/r88d_a.png","icons/r88d_a.png"};
	private String[] tdwr={"http://www.radar-files.example/files_0f/icons/tdwr_a.png","icons/tdwr_a.png"};
	private String[] cellpoint={"http://www.radar-files.example/files_0f/icons/cellpoint_a.png","icons/cellpoint_a.png"};
	private String[] cellposition={"http://www.radar-files.example/files_0f/icons/cellposition_a.png","icons/cellposition_a.png"};
	private String[] hail_sm_hi={"http://www.radar-files.example/files_0f/icons/hail_sm_hi_a.png","icons/hail_sm_hi_a.png"};
	private String[] hail_sm_lo={"http://www.radar-files.example/files_0f/icons/hail_sm_lo_a.png","icons/hail_sm_lo_a.png"};
	private String[] hail_svr_hi={"http://www.radar-files.example/files_0f/icons/hail_svr_hi_a.png","icons/hail_svr_hi_a.png"};
	private String[] hail_svr_lo={"http://www.radar-files.example/files_0f/icons/hail_svr_lo_a.png","icons/hail_svr_lo_a.png"};
	private String[] meso={"http://www.radar-files.example/files_0f/icons/meso_a.png","icons/meso_a.png"};
	private String[] circ_3dcs={"http://www.radar-files.example/files_0f/icons/circ-3dcs_a.png","icons/circ_3dcs_a.png"};
	private String[] mda_lo={"http://www.radar-files.example/files_0f/icons/mda-lo_a.png","icons/mda_lo_a.png"};
	private String[] mda_hi={"http://www.radar-files.example/files_0f/icons/mda-hi_a.png","icons/mda_hi_a.png"};
	private String[] mda_wk={"http://www.radar-files.example/files_0f/icons/mda-wk_a.png","icons/mda_wk_a.png"};
	private String[] tvs={"http://www.radar-files.example/files_0f/icons/tvs_a.png","icons/tvs_a.png"};
	private String[] etvs={"http://www.radar-files.example/files_0f/icons/etvs_a.png","icons/etvs_a.png"};
	private String[] afos ={"http://www.radar-files.example/files_0f/afos_lookup_table.dat","afos.txt"};
	private String[] wfo ={"http://www.radar-files.example/files_0f/WFO_LIST.txt","wfo.txt"};
	private String[] products={"http://radar-files.example/files_0f/products.txt","products.txt"};
	private String[] outline={"http://radar-files.example/GIS_0f/outline_region.shp","gis/outline_region.shp"};
	private String[] counties={"http://radar-files.example/GIS_0f/county_region.csv","gis/county_region.csv"};
	private String[] cwa={"http://radar-files.example/GIS_0f/cwa_region.shp","gis/cwa_region.shp"};
	private String[] gisdb={"http://radar-files.example/GIS_0f/gissql","database/gissql"};
	private String[] rdaots={"http://www.radar-files.example/files_0x3/icons/rdaots.png","icons/rdaots.png"};
	
	/**
	 * Order matters here: requestWindowFeature must run before setContentView, as Android
	 * requires, and setFeatureDrawableResource only after it. fileList must be built before the
	 * task is started because doInBackground reads it.
	 */
	@Override
	public void onCreate (Bundle savedInstanceState)
	{
		if (mVerbose) Log.i(LOG_TAG, ">>>FileAcquisitionManager START<<<");
		// Stored before any other work so the progress callback, which runs later on another
		// thread, always finds a valid context.
		mContext=this;
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_RIGHT_ICON);  
		setContentView(R.layout.downloader); 
        setFeatureDrawableResource(Window.FEATURE_RIGHT_ICON, R.drawable.rdaicon);
        // Keeps the display awake for the whole download; both ways out, EndManager and the "Yes"
        // button of the back dialog, clear the flag again.
        setScreenLock(true);
        
    	fileline=(TextView)findViewById(R.id.filenametext);
    	fileline.setText("Acquiring Files ... Please wait");
    	
		fileProgress = (ProgressBar)findViewById(R.id.famprogressBar1);
    	fileProgress.setMax(100);
     	fileProgress.setProgress(0);

    	totalProgress = (ProgressBar)findViewById(R.id.totalprogressBar);
    	totalProgress.setMax(100);
     	totalProgress.setProgress(0);

     	// Runs on the UI thread and touches the file system once per listed file before the task
     	// starts; a null result means the task ends at once and the activity returns "OK".
     	fileList=FileCheck();
     	
    	try {
        	BackgroundDownloader bdl=new BackgroundDownloader(fileProgress, totalProgress,fileline);
        	// Runs on the thread pool rather than the default serial executor, so this download
        	// does not wait behind other AsyncTasks queued in the app.
        	bdl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
	}
	/**
	 * Adds or clears FLAG_KEEP_SCREEN_ON on this window; passing true keeps the screen on while
	 * the activity is visible, and false lets it sleep normally.
	 */
	protected void setScreenLock(boolean on)
	{
		if(on)
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}
	/**
	 * Builds the download table. Each missing file's URL and local name go into the next free row
	 * of a 100-row staging array, and idx counts the rows filled. The filled rows are then copied
	 * into an array of exactly that size. The check order below is the download order, and a new
	 * entry needs a line here in addition to its field, or it is never fetched.
	 */
	public String[][] FileCheck()
	{
		
		if (mVerbose) Log.d(LOG_TAG,"FileCheck");
		// Fixed capacity of 100 rows; every check below can add at most one row, so the list of
		// checks must stay within that bound or the write past the end throws
		// ArrayIndexOutOfBoundsException.
		String[][] file_needed_window=(String[][]) Array.newInstance(String.class, new int[]{100, 2});

		int idx=0;
		// The local names have no leading separator, so appPath plus name gives the intended path
		// only if appPath ends with a separator.
		if(!FileOrDirectoryExists(Constants.appPath+meso[1])) {file_needed_window[idx][0]=meso[0]; file_needed_window[idx][1]=meso[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+radarSites[1])){file_needed_window[idx][0]=radarSites[0]; file_needed_window[idx][1]=radarSites[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+zpal[1])){file_needed_window[idx][0]=zpal[0]; file_needed_window[idx][1]=zpal[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+lrmpal[1])){file_needed_window[idx][0]=lrmpal[0]; file_needed_window[idx][1]=lrmpal[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+crpal[1])){file_needed_window[idx][0]=crpal[0]; file_needed_window[idx][1]=crpal[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+vilpal[1])){file_needed_window[idx][0]=vilpal[0]; file_needed_window[idx][1]=vilpal[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+eetpal[1])){file_needed_window[idx][0]=eetpal[0]; file_needed_window[idx][1]=eetpal[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+wpal[1])){file_needed_window[idx][0]=wpal[0]; file_needed_window[idx][1]=wpal[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+vpal[1])){file_needed_window[idx][0]=vpal[0]; file_needed_window[idx][1]=vpal[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+srmpal[1])){file_needed_window[idx][0]=srmpal[0]; file_needed_window[idx][1]=srmpal[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+ohppal[1])){file_needed_window[idx][0]=ohppal[0]; file_needed_window[idx][1]=ohppal[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+thppal[1])){file_needed_window[idx][0]=thppal[0]; file_needed_window[idx][1]=thppal[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+stppal[1])){file_needed_window[idx][0]=stppal[0]; file_needed_window[idx][1]=stppal[1];idx++;}

		if(!FileOrDirectoryExists(Constants.appPath+zdrpal[1])){file_needed_window[idx][0]=zdrpal[0]; file_needed_window[idx][1]=zdrpal[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+ccpal[1])){file_needed_window[idx][0]=ccpal[0]; file_needed_window[idx][1]=ccpal[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+kdppal[1])){file_needed_window[idx][0]=kdppal[0]; file_needed_window[idx][1]=kdppal[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+hcpal[1])){file_needed_window[idx][0]=hcpal[0]; file_needed_window[idx][1]=hcpal[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+afos[1])){file_needed_window[idx][0]=afos[0]; file_needed_window[idx][1]=afos[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+wfo[1])){file_needed_window[idx][0]=wfo[0]; file_needed_window[idx][1]=wfo[1];idx++;}		
		if(!FileOrDirectoryExists(Constants.appPath+products[1])){file_needed_window[idx][0]=products[0]; file_needed_window[idx][1]=products[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+location[1])){file_needed_window[idx][0]=location[0]; file_needed_window[idx][1]=location[1];idx++;}
		
		if(!FileOrDirectoryExists(Constants.appPath+hdg_tick[1])){file_needed_window[idx][0]=hdg_tick[0]; file_needed_window[idx][1]=hdg_tick[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+hdgbug[1])){file_needed_window[idx][0]=hdgbug[0]; file_needed_window[idx][1]=hdgbug[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+updatewav[1])){file_needed_window[idx][0]=updatewav[0]; file_needed_window[idx][1]=updatewav[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+lsrpng[1])){file_needed_window[idx][0]=lsrpng[0]; file_needed_window[idx][1]=lsrpng[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+lsrpngpykl[1])){file_needed_window[idx][0]=lsrpngpykl[0]; file_needed_window[idx][1]=lsrpngpykl[1];idx++;}
		
		if(!FileOrDirectoryExists(Constants.appPath+conusbar[1])){file_needed_window[idx][0]=conusbar[0]; file_needed_window[idx][1]=conusbar[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+conuslegend[1])){file_needed_window[idx][0]=conuslegend[0]; file_needed_window[idx][1]=conuslegend[1];idx++;}		
		if(!FileOrDirectoryExists(Constants.appPath+greenbutton[1])){file_needed_window[idx][0]=greenbutton[0]; file_needed_window[idx][1]=greenbutton[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+greenbuttonv[1])){file_needed_window[idx][0]=greenbuttonv[0]; file_needed_window[idx][1]=greenbuttonv[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+redbutton[1])){file_needed_window[idx][0]=redbutton[0]; file_needed_window[idx][1]=redbutton[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+city[1])){file_needed_window[idx][0]=city[0]; file_needed_window[idx][1]=city[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+userpoint[1])){file_needed_window[idx][0]=userpoint[0]; file_needed_window[idx][1]=userpoint[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+lightning1[1])){file_needed_window[idx][0]=lightning1[0]; file_needed_window[idx][1]=lightning1[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+lightning2[1])){file_needed_window[idx][0]=lightning2[0]; file_needed_window[idx][1]=lightning2[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+lightning3[1])){file_needed_window[idx][0]=lightning3[0]; file_needed_window[idx][1]=lightning3[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+lightning4[1])){file_needed_window[idx][0]=lightning4[0]; file_needed_window[idx][1]=lightning4[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+r88d[1])){file_needed_window[idx][0]=r88d[0]; file_needed_window[idx][1]=r88d[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+tdwr[1])){file_needed_window[idx][0]=tdwr[0]; file_needed_window[idx][1]=tdwr[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+cellpoint[1])){file_needed_window[idx][0]=cellpoint[0]; file_needed_window[idx][1]=cellpoint[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+hail_svr_lo[1])){file_needed_window[idx][0]=hail_svr_lo[0]; file_needed_window[idx][1]=hail_svr_lo[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+hail_svr_hi[1])){file_needed_window[idx][0]=hail_svr_hi[0]; file_needed_window[idx][1]=hail_svr_hi[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+hail_sm_lo[1])){file_needed_window[idx][0]=hail_sm_lo[0]; file_needed_window[idx][1]=hail_sm_lo[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+hail_sm_hi[1])){file_needed_window[idx][0]=hail_sm_hi[0]; file_needed_window[idx][1]=hail_sm_hi[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+circ_3dcs[1])){file_needed_window[idx][0]=circ_3dcs[0]; file_needed_window[idx][1]=circ_3dcs[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+mda_lo[1])){file_needed_window[idx][0]=mda_lo[0]; file_needed_window[idx][1]=mda_lo[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+mda_hi[1])){file_needed_window[idx][0]=mda_hi[0]; file_needed_window[idx][1]=mda_hi[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+mda_wk[1])){file_needed_window[idx][0]=mda_wk[0]; file_needed_window[idx][1]=mda_wk[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+tvs[1])){file_needed_window[idx][0]=tvs[0]; file_needed_window[idx][1]=tvs[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+etvs[1])){file_needed_window[idx][0]=etvs[0]; file_needed_window[idx][1]=etvs[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+bluebutton[1])){file_needed_window[idx][0]=bluebutton[0]; file_needed_window[idx][1]=bluebutton[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+adsb[1])){file_needed_window[idx][0]=adsb[0]; file_needed_window[idx][1]=adsb[1];idx++;}

		if(!FileOrDirectoryExists(Constants.appPath+outline[1])){file_needed_window[idx][0]=outline[0]; file_needed_window[idx][1]=outline[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+counties[1])){file_needed_window[idx][0]=counties[0]; file_needed_window[idx][1]=counties[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+cwa[1])){file_needed_window[idx][0]=cwa[0]; file_needed_window[idx][1]=cwa[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+cellposition[1])){file_needed_window[idx][0]=cellposition[0]; file_needed_window[idx][1]=cellposition[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+gisdb[1])){file_needed_window[idx][0]=gisdb[0]; file_needed_window[idx][1]=gisdb[1];idx++;}
		if(!FileOrDirectoryExists(Constants.appPath+wfocodes[1])){file_needed_window[idx][0]=wfocodes[0]; file_needed_window[idx][1]=wfocodes[1];idx++;}
        if(!FileOrDirectoryExists(Constants.appPath+rdaots[1])){file_needed_window[idx][0]=rdaots[0]; file_needed_window[idx][1]=rdaots[1];idx++;}

		// idx now equals the number of missing files, for example 3 if only z.pal, wfo.txt and
		// adsb.png were absent, and those three occupy rows 0 to 2 of the staging array.
		int num_total_files_window_to_download = idx;
		
		if (mVerbose) Log.d(LOG_TAG,"Total files to download " + num_total_files_window_to_download);

		String [][] total_file_needed_window;
		if (num_total_files_window_to_download>0)
		{
			// The copy has exactly as many rows as there are missing files, so fileList.length
			// gives the file count the task divides its progress by.
			total_file_needed_window=(String[][]) Array.newInstance(String.class, new int[]{num_total_files_window_to_download, 2});
			for(idx=0; idx<num_total_files_window_to_download; idx++) 
			{
				total_file_needed_window[idx][0]=file_needed_window[idx][0];
				total_file_needed_window[idx][1]=file_needed_window[idx][1];
				if (mVerbose) Log.d(LOG_TAG,"Need to download " + file_needed_window[idx][1] +"  Total missing = " + num_total_files_window_to_download);
			}
		} else
			total_file_needed_window=null;

		return total_file_needed_window;
	}
	/**
	 * Returns File.exists for the given path, so an existing directory with the expected name also
	 * counts as present and is not downloaded.
	 */
	public boolean FileOrDirectoryExists(String filename)
	{
		File file = new File(filename);
		boolean result; 
		if (file.exists())
		{
			result = true; 
		} else {
			result = false;
		}		
		return result;
	}
	/**
	 * Normal completion path, called from onPostExecute on the UI thread. It stores "OK" under
	 * returnedData on the launching intent and finishes with RESULT_OK.
	 */
	private void EndManager()
	{
		setScreenLock(false);
		Intent quitintent = getIntent();
		quitintent.putExtra("returnedData","OK");
		// The caller receives RESULT_OK both here and when the user quits early, so returnedData
		// ("OK" or "STOP") is the only way it can tell the two outcomes apart.
		setResult(RESULT_OK, quitintent);
		setScreenLock(false);
		finish(); 
	} 
    /**
     * Replaces the default back action with a confirmation dialog; the activity closes only when
     * the user answers "Yes".
     */
    @Override  
    public void onBackPressed()
    {   
		if (mVerbose) if (mVerbose) Log.d(LOG_TAG, "Prompting for Exit");
        AlertDialog.Builder builder=new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.PYKL3Theme));
		// setCancelable(false) means the dialog cannot be dismissed by back or an outside tap; one
		// of the two buttons must be chosen.
		builder.setMessage("Are you sure you want to quit without completing file download?")
		.setCancelable(false)
		.setIcon(R.drawable.rdaicon)
		.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int id) {
				setScreenLock(false);
				Intent quitintent = getIntent();
				// Marks the result as "STOP" so the caller knows the file set may be incomplete;
				// any files already fetched remain in place under appPath.
				quitintent.putExtra("returnedData","STOP");
				setResult(RESULT_OK, quitintent);
				setScreenLock(false);
				finish(); 
			}})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			// Empty handler: choosing "No" just closes the dialog and leaves the download running.
			public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int id) {			
			}});
		builder.create();
		builder.show();
	} 
    /**
     * Worker that fetches every row of fileList in order. doInBackground runs on a pool thread,
     * while onProgressUpdate and onPostExecute run on the UI thread. Each progress message is a
     * pair {file percent, total percent}.
     */
    public class BackgroundDownloader extends AsyncTask<Object, Integer, Object>
    {
    	private String mLogTag = BackgroundDownloader.class.getSimpleName();
    	private ProgressBar fpb=null;
    	private ProgressBar tpb=null;
    	/**
    	 * Last overall percentage reached; Update sends it alongside each file-level value, so
    	 * per-byte updates do not reset the total bar.
    	 */
    	private int totalprogress;
		
		public BackgroundDownloader(ProgressBar fileProgress, ProgressBar totalProgress,TextView fl) 
    	{
			fpb=fileProgress;
			tpb=totalProgress;
    	}

		/**
		 * Called from the progress callback to report a file-level percentage while the overall
		 * bar keeps its current value; publishProgress then delivers the pair to onProgressUpdate.
		 */
		public void Update(int value)
		{
			Integer[] data={value,totalprogress};
			publishProgress(data);
		}

        @Override
        protected Object doInBackground(Object... fileInput)		
        {
            int error = 0;
            
            if (fileList!=null) {

            	Thread.currentThread().setName("File Acq Manager BackgroundDownloader");
                // Gives the worker thread a Looper only if it has none, since Looper.prepare
                // throws when called twice on the same thread.
                if (Looper.myLooper() == null) Looper.prepare();
                int numfiles = fileList.length;
                // Share of the overall bar per file; for example with 4 missing files each
                // completed file adds 25, so the total reads 25, 50, 75 and then 100.
                double progincrement = 100.0F / numfiles;
                
                for (int i=0; i < numfiles; i++)
                {
                	Log.d(mLogTag,"Downloading ... "+Constants.appPath + fileList[i][1] +" \nfrom " +fileList[i][0]);

                    // Final copy of the loop index so the UI runnable, which may run after i has
                    // moved on, still shows this file's name.
                    final int fileIndex = i;
                    // Views may only be changed on the UI thread, so the file name and the reset
                    // of the file bar are posted there rather than set directly.
                    runOnUiThread(new Runnable() {
                        public void run() {
                        	fileline.setText(String.format(Locale.US,"Downloading ... %s",fileList[fileIndex][1]));
                        	fpb.setProgress(0);
                        }
                    });
                				
                	// Rows produced by FileCheck always have both entries set; a row missing
                	// either one is not downloaded, but still counts toward the overall progress
                	// below.
                	if(fileList[i][0] != null && fileList[i][1] != null) {
                        PYKFile pf=new PYKFile();
                        FutureCallback<File> fcb=new FutureCallback<File>() {
                        	@Override
                        	public void onCompleted(Exception e, @SuppressWarnings("unused") File file) {

                        		if (e!=null) { 
                        			new Logger(mLogTag).writeException(e);
                        		} 
                        	}
                        };
                        
          				final ProgressCallback pcb=new ProgressCallback()
                		{
                			@Override
                			public void onProgress(final long downloaded, final long total) {
                				// Percent of the current file; for example 512 of 2048 bytes gives
                				// 25.0, which Update truncates to 25 for the file bar.
                				final double progress=(double)downloaded/total*100;
                				
                        		if (fpb!=null) {
                        			((Activity)mContext).runOnUiThread(new Runnable() {
                        				public void run() {  
                        					if (mVerbose) Log.i(mLogTag,"Progress "+progress+" Downloaded "+downloaded+" total "+total);
                        					Update((int)progress);
                        	    		}
                        	    	});
                        		}
                			}
                        };
                        
                        try {
                        	// Passes null in the callback argument and only the progress callback.
                        	// The return code is kept in error for the timeout check below, and an
                        	// exception is printed without stopping the loop.
                        	error = pf.getFileCallbackWithProgress(mContext,fileList[i][0],Constants.appPath + fileList[i][1],null,pcb);
                        } catch (Exception ex) {
                        	ex.printStackTrace();
                        }
                	}
                	
                	Integer[] data =new Integer[2];

                	// A return code of 5 is reported as a timeout in the error log; the loop then
                	// moves on to the next file in any case.
                	if (error == 5)
                	{
                		Log.e(mLogTag,"URL timed out!");
                	}

                	// After each file the file bar is forced to 100, and the total is computed
                	// from the number of files processed, not from bytes. With 4 files and i = 2
                	// this gives (2 + 1) * 25 = 75.
                	data[0]=100;
            		totalprogress=(int) ((i + 1) * progincrement);
                	data[1]=totalprogress;
                	publishProgress(data);
                }
                
                if (mVerbose) Log.d(mLogTag,"Finished Downloading");
            }
			
            // The result is unused; onPostExecute runs after this return even when fileList was
            // null.
            return null;
        }
        
        @Override
        protected void onPostExecute(@SuppressWarnings("unused") Object result)
        {
			if (mVerbose) Log.d(mLogTag,"PostExecute ");
			// Only asks the runtime for a garbage collection before the activity is finished; it
			// is not required for the result.
			System.gc();
			EndManager();
        }

    	/**
    	 * Applies {file percent, total percent} pairs from both Update and the end-of-file step;
    	 * running on the UI thread is what makes these direct ProgressBar calls allowed.
    	 */
    	@Override
        protected void onProgressUpdate(Integer... values)	
        {
    		fpb.setProgress(values[0]);
    		tpb.setProgress(values[1]);
    		super.onProgressUpdate(values);
        }
    }
}
