/*
 * Runs the launch sequence that comes before the radar map. onCreate checks storage and
 * connectivity. FinishInit then either starts FileAcquisitionManager for a result or schedules a
 * short delay, and every path ends in a STARTUP message. The static messageHandler routes that
 * message to Startup on introContext, which counts the run, sends version info through
 * ExternalFileManager, and either calls StartProgram or shows the start and EULA buttons.
 * StartProgram loads the site and office tables into SQL, then opens RadarMain and finishes. State
 * shared across these steps lives in the com.BradaNex.Radar.Full_preferences file and in static
 * fields.
 */
package com.BradaNex.Radar.Full;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.BradaNex.FileAcquisition.FileAcquisitionManager;
import com.BradaNex.Internet.FileUtilities;
import com.BradaNex.Internet.PYKL3WebView;
import com.BradaNex.Sql.OfficeCodes;
import com.BradaNex.Sql.RadarSites;
import com.BradaNex.Sql.SqlManager;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.TimerTask;
import java.util.UUID;

public class introScreen extends FragmentActivity {
	/**
	 * Set by the constructor so the static messageHandler can call Startup on the most recently
	 * created instance; a newer instance replaces the older one.
	 */
	private static introScreen introContext;
	private boolean verbose = false;
	private static final String LOG_TAG = introScreen.class.getSimpleName();
	private String VERSION = "2.3TestC";
    boolean initialized = false;
	private boolean runonce = false;
	/**
	 * Per-install identifier, loaded or created in FinishInit and stored under PREF_UNIQUE_ID.
	 */
	private static String uniqueID = null;
	private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
	private static Context context = null;
	/**
	 * Serves as the Message what for messageHandler and also as the request code for
	 * FileAcquisitionManager, which onActivityResult checks.
	 */
	private static final int STARTUP = 1;
	/**
	 * Seconds left in the TTask countdown; each tick lowers it by one.
	 */
	public int counter = 15;
	private int timesRun; //number of times the app has been opened
	private boolean firstTimeRun = true;
	private AlertDialog alertDialog;
	private AlertDialog.Builder alertDialogBuilder;
	private Button mAlertButton;
	private long starttime;
	int versionCode;
	String versionName;
	private SharedPreferences sp;
	/**
	 * Start button, shown by Startup when eula_ok is false. It stores eula_ok=true so later
	 * launches skip the buttons, then continues to StartProgram.
	 */
	View.OnClickListener mStartListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (verbose)  Log.i("EULA", "License Accepted");
		    SharedPreferences settings = getSharedPreferences("com.BradaNex.Radar.Full_preferences", Context.MODE_PRIVATE);
		    SharedPreferences.Editor editor = settings.edit();
		    boolean licenseaccepted = true;
	      	editor.putBoolean("eula_ok", licenseaccepted);
	      	//Commit the edits!
	      	editor.commit();
	      	StartProgram();
		} //end onclick
	}; //end startListener
	/**
	 * Only the negative button acts, closing this screen; the positive button just lets the dialog
	 * close.
	 */
	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        switch (which){
	        case DialogInterface.BUTTON_POSITIVE:
	            break;
	        case DialogInterface.BUTTON_NEGATIVE:
	            //No button clicked
	        	finish();
	            break;
	        }
	    }
	};
	/**
	 * Clearing fm makes any later Startup call skip GetVersionInfo, since Startup tests fm for
	 * null.
	 */
	View.OnClickListener mEulaStartListener = new View.OnClickListener() {
		public void onClick(View v) {
			fm = null;
			if (verbose) Log.i("EULA", "Viewing Eula");			
			String url = "http://www.stormviewer.example/eula.php";
			ShowUrl(url);
			
		} //end onclick
	}; //end eulaStartListener
	/**
	 * Static, so FinishInit and the AsyncTask callbacks can post to it without an activity
	 * reference. It forwards STARTUP to introContext.Startup and throws on any other what, so each
	 * new message type needs a case here.
	 */
	public static Handler messageHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {			    
				case STARTUP:
					introContext.Startup();
					break;
				default:
					Log.e(LOG_TAG, "Invalid Message Received by Handler!!!!");
					throw new RuntimeException("handleMessage: unknown message " + msg);
			} //switch
		} //end handleMessage
	}; //end handler
	public ExternalFileManager fm = new ExternalFileManager();
	public introScreen() {
		introContext = this;
	} //end constructor
	@Override public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    this.starttime = System.currentTimeMillis();
	    // When the launcher starts this activity in a task where it is not the root, it finishes
	    // at once instead of stacking a second intro screen.
	    if (!isTaskRoot()) {
	        Intent intent = getIntent();
	        String intentAction = intent.getAction();
	        if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && intentAction != null && intentAction.equals(Intent.ACTION_MAIN)) {
	        	Log.w(LOG_TAG, "Main Activity is not the root.  Finishing Main Activity instead of launching.");
	        	new Logger(LOG_TAG).writeLog("Main Activity is not the root.  Finishing Main Activity instead of launching.");
	            finish();
	            return;
	        }
	    } //end if taskroot
	    // runonce is an instance field that starts false, so it guards only repeated onCreate
	    // calls on the same object, not a recreated activity.
	    if (runonce == false) {
	    	runonce = true;
			if (verbose) Log.i(LOG_TAG, ">>>INTRO SCREEN START<<<");
			introScreen.context = this;
		 	try{
		        // Replaces the hard-coded VERSION with the installed versionName. If the lookup
		        // fails, the default string stays and is shown below.
		        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
		        VERSION = pInfo.versionName;
		    }catch(PackageManager.NameNotFoundException e){
		        e.printStackTrace();	
		    }
			setContentView(R.layout.introscreen);
	        try {									    	
				// Removes the WebView database files. A failure is caught and logged, so startup
				// continues.
				deleteDatabase("webview.db");
		    	deleteDatabase("webviewCache.db");
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(LOG_TAG, "No databases to delete");
			}
	        String errorstring = null;
			// Being offline only raises a warning; startup still continues, and FinishInit later
			// takes its offline branch.
			if (Tools.isOnline(this) == false) {
				SendToast("Internet connectivity not detected.  Please restart PYKL3Radar when data is available to re-enable third party providers");
			} //end if		
			//EXTERNAL STORAGE TEST
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) == false) {
				errorstring = "PYKL3 Radar is unable to access storage.  Please ensure device is not connected to USB";
			}
			TextView tv = (TextView) findViewById(R.id.introVersion);
		    tv.setText(VERSION);
		    if (errorstring == null) {
    			sp = getSharedPreferences("com.BradaNex.Radar.Full_preferences", Context.MODE_PRIVATE);
    			FinishInit();
			} //end if errorstring null
		    else { //STOPPING
    			SendToast(errorstring);
    			new Notifier().execute(errorstring);
    		}
	    } //end if first run
	} //end onCreate
	public void FinishInit() {
		// When online, GetSupplementalFiles arranges for STARTUP to arrive later, through an
		// activity result or StartDelay. The rest of this method runs first.
		if (Tools.isOnline(this)) GetSupplementalFiles();
		sp = getSharedPreferences("com.BradaNex.Radar.Full_preferences", Context.MODE_PRIVATE);
		introScreen.uniqueID = sp.getString(introScreen.PREF_UNIQUE_ID, null);
		// On first run no ID is stored, so a random UUID is created and committed; later runs
		// reuse the same value.
		if (introScreen.uniqueID == null) {
		     introScreen.uniqueID = UUID.randomUUID().toString();
		     SharedPreferences.Editor editor = sp.edit();
		     editor.putString(introScreen.PREF_UNIQUE_ID, introScreen.uniqueID);
		     editor.commit();
		} //end if uniqueID == null
		if (Tools.isOnline(this)) {
            FileUtilities fu = new FileUtilities(context);
			// tmp and radarData are passed to RemoveOldFiles with 150, and each listed colorbar
			// palette file with 0.
			fu.RemoveOldFiles(Constants.appPath + "tmp/", 150);
			fu.RemoveOldFiles(Constants.appPath + "radarData/", 150);
			if ((fm != null) && (fu != null) && (Constants.appPath != null)) {		
				try {
					fu.RemoveOldFiles(Constants.appPath + "colorbar/z.pal", 0);
					fu.RemoveOldFiles(Constants.appPath + "colorbar/lrm.pal", 0);
					fu.RemoveOldFiles(Constants.appPath + "colorbar/cr.pal", 0);
					fu.RemoveOldFiles(Constants.appPath + "colorbar/vil.pal", 0);
					fu.RemoveOldFiles(Constants.appPath + "colorbar/eet.pal", 0);
					fu.RemoveOldFiles(Constants.appPath + "colorbar/w.pal", 0);
					fu.RemoveOldFiles(Constants.appPath + "colorbar/v.pal", 0);
					fu.RemoveOldFiles(Constants.appPath + "colorbar/srm.pal", 0);
					fu.RemoveOldFiles(Constants.appPath + "colorbar/ohp.pal", 0);
					fu.RemoveOldFiles(Constants.appPath + "colorbar/thp.pal", 0);
					fu.RemoveOldFiles(Constants.appPath + "colorbar/stp.pal", 0);
					fu.RemoveOldFiles(Constants.appPath + "colorbar/zdr.pal", 0);
					fu.RemoveOldFiles(Constants.appPath + "colorbar/cc.pal", 0);
					fu.RemoveOldFiles(Constants.appPath + "colorbar/kdp.pal", 0);
					fu.RemoveOldFiles(Constants.appPath + "colorbar/kdp.pal", 0);
					fu.RemoveOldFiles(Constants.appPath + "colorbar/hc2.pal", 0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} //end if online
		else {
				// When offline there is no file check or delay, so STARTUP is posted straight to
				// the handler. sendMessage only queues it on the handler's looper, so Startup runs
				// afterwards.
				Message msg = new Message();
	    		msg.arg1 = 0;
	    		msg.what = STARTUP;
	    		introScreen.messageHandler.sendMessage(msg);
		}
      } //end FinishInit	
	/**
	 * A non-null list from FileCheck starts FileAcquisitionManager, whose result returns to
	 * onActivityResult under STARTUP. A null list runs only the 700 ms StartDelay before STARTUP.
	 */
	private void GetSupplementalFiles() {
		FileAcquisitionManager fam = new FileAcquisitionManager();
		String[][] filelist = fam.FileCheck();
		if (filelist != null) {
    		Intent intent = new Intent();	
		    intent.setClass(this, FileAcquisitionManager.class);
		    startActivityForResult(intent, STARTUP);
		}
		else {
			new StartDelay().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	} //end GetSupplementalFiles
	/**
	 * Reached only through the STARTUP message. Each call bumps timesRun before sending version
	 * info, so the count sent includes this launch; location is sent as 0,0.
	 */
	private void Startup() {
		float lat = 0f;
		float lon = 0f;
		UpdateTimesRun();
		try {
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if (fm != null) {
				// Errors from the version report are printed and ignored, so the eula_ok check
				// below still runs.
				fm.GetVersionInfo(this, lat, lon, false, tm, this.VERSION, this.uniqueID, timesRun);
			} //end if fm != null
		} //end try		
		catch (Exception e) {
			e.printStackTrace();
		}
			sp = getSharedPreferences("com.BradaNex.Radar.Full_preferences", Context.MODE_PRIVATE);
		    // eula_ok defaults to false, so a fresh install or a reset shows the buttons. Once it
		    // is set, startup goes straight to StartProgram.
		    boolean eula_ok = sp.getBoolean("eula_ok", false);
		    if (eula_ok == true) {
		    	StartProgram();
		    }
		    else {
				// Both buttons share one fade-in animation and are made visible before it starts.
				Animation myFadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);
				Button button = (Button) findViewById(R.id.startButton);
				button.setOnClickListener(mStartListener);
				button.setVisibility(View.VISIBLE);
				Button buttoneula = (Button) findViewById(R.id.eulaButton);
				buttoneula.setOnClickListener(mEulaStartListener); 				
				buttoneula.setVisibility(View.VISIBLE);
				button.startAnimation(myFadeInAnimation);
				buttoneula.startAnimation(myFadeInAnimation);
		    } //end if eula_ok startprogram else
	} //end Startup
	private void SendToast(String s) {
		Toast.makeText(this, s, Toast.LENGTH_LONG).show();
	} //end SendToast
	/**
	 * Returns true for either a file or a directory, because File.exists does not tell them apart.
	 */
	public boolean FileOrDirectoryExists(String filename) {
		File file = new File(filename); 
		boolean exist = file.exists();
		return exist;
	} //end FileExists	
	@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// Inflate the menu items for use in the action bar
		    MenuInflater inflater = getMenuInflater();
		    inflater.inflate(R.menu.startmenu, menu);
		    return true;
	} //end onCreateOptionsMenu	
	@Override
	protected void onStop() {
		super.onStop(); if (verbose) Log.i(LOG_TAG, ">>>INTROSCREEN STOP<<<");
	} //end onStop	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        boolean handled = true;
    	// reset clears every preference, including eula_ok, timesRun and the unique ID, then
    	// closes. The next launch therefore behaves like a first run.
    	if (item.getItemId() == R.id.quit) {
        	finish();
        }
        else if (item.getItemId() == R.id.reset) {
        	ResetPreferences();
        	finish();
        }
        else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    } //end onOptionsItemSelected
	
	/**
	 * Builds RadarSites and OfficeCodes from the dat files under Constants.appPath into the
	 * SqlManager database. On any exception it shows the dialog and toast, deletes the database
	 * named SqlManager.dbName, and returns with this screen still open and RadarMain not started.
	 */
	private void StartProgram() {
        try {
	        SqlManager sql = new SqlManager(context);
	        new RadarSites(Constants.appPath + "radar_site.dat", context, sql);
			new OfficeCodes(Constants.appPath + "officecodes.1.dat", context, sql);
			sql.close();
        }
        catch (Exception e){
        	this.DialogBox("SQL Error", "PYKL3 Will now attempt to revert to previous database version. If the program crashes on startup, please uninstall and reinstall the program");
        	Toast.makeText(context , "Error INT001 Please contact support@stormviewer.example for assistance", Toast.LENGTH_LONG).show();
        		deleteDatabase(SqlManager.dbName);
                return;
        }
            	Intent myIntent = new Intent();
	    		myIntent.setClass(this, RadarMain.class);
	    		// This screen finishes at once, so no result comes back under code 2; RadarMain
	    		// ends the app itself (initializeQuit).
	    		startActivityForResult(myIntent, 2);
	    		finish(); 
        
	} //end StartProgram
	
	/**
	 * Sends version info with the last known GPS location, or the network location if GPS gives
	 * none, then returns the integer on the first line of version.info. A missing file, a line
	 * starting with <!DOC, or any read or parse failure yields 0; a line " 42 " trims to 42.
	 */
	private int getLatestVersionInfo(ExternalFileManager fm) {
		int v1and = 0;
		if ((fm == null) == true) {
			v1and = 0;
		}
		else {
			//TELEPHONY
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			//GPS
			double lat = 0;
			double lon = 0;    
			LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// Starts as an empty Location, but a null from getLastKnownLocation replaces it, which
			// is why the network lookup tests for null.
			Location loc = new Location(""); 
			boolean isGpsEnabled = getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
			if (isGpsEnabled) loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (loc == null && getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_NETWORK)) loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			// With no fix from either provider, lat and lon stay 0.
			if (loc != null) {
				lat = loc.getLatitude();
				lon = loc.getLongitude();
			} //end if loc		
			this.UpdateTimesRun();
			fm.GetVersionInfo(this, lat, lon, false, tm, this.VERSION, this.uniqueID, timesRun);
			try {
				File versionfile = new File(Constants.appPath + "version.info");
				if (versionfile.exists() == false) {
					v1and = 0;
				} //end if
				else {
					FileInputStream fstream = new FileInputStream(Constants.appPath + "version.info");
					if (fstream == null) {
						v1and = 0;
					}
					else {
						DataInputStream in = new DataInputStream(fstream);
						if (in==null) {
							v1and = 0;
						}
						else {
							BufferedReader br = new BufferedReader(new InputStreamReader(in), 8192);
							if (br==null) {
								v1and = 0;
							}
							else {							
								String strLine;
								// Only the first line is read. For an empty file readLine returns
								// null, trim throws, and the outer catch leaves 0.
								strLine = br.readLine().trim();
								if (strLine.startsWith("<!DOC")) { //NOT A VERSION FILE
									br.close();
									v1and = 0;
								} //end if
								else {
									try {
										v1and = Integer.parseInt(strLine.trim());
									} catch (Exception e) {
										e.printStackTrace();
									} //end catch							
									in.close();
									fstream.close();
									br.close();
								} //end else
							} //end else
						} //end else
					} //end else
				} //end else
			} //end try		
			catch (Exception e) {
				e.printStackTrace();
			}//end catch	
		} //end else
		return v1and;
	} //end getLatestVersionInfo
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// fm is cleared on every result, so Startup skips GetVersionInfo after a return from
		// FileAcquisitionManager.
		fm = null;	
		super.onActivityResult(requestCode, resultCode, data);
		if (verbose) Log.i(LOG_TAG, "onActivity Result " + requestCode + " " + resultCode);
		// if we got our result
		if (resultCode == RESULT_OK && requestCode == STARTUP ) {
			String msg = data.getStringExtra("returnedData");			
			if (msg.equals("STOP")) {
				if (verbose) Log.i(LOG_TAG, "onActivity Result STOP");
				finish();
				System.exit(0);
			}
			else if (msg.equals("OK")) {
				if (verbose) Log.i(LOG_TAG, "onActivity Result OK");
				new StartDelay().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				return;
	        }
			else {
		        finish(); 
		        System.exit(0);
			}
		} //end resultcode initialize		
		// Not reached for RadarMain: StartProgram finishes this screen as it starts RadarMain.
		if (resultCode == RESULT_OK && requestCode == 2) { //KILLEM!
			if (verbose) Log.i(LOG_TAG, "onActivity from RadarMain Ended.  Stopping!");
			finish();
			System.exit(0);
		} //end if			
		if (verbose) Log.i(LOG_TAG, "onActivity Result Why did I get here?");
	} //end onActivityResult	
	/**
	 * Opens the URL in the app's own PYKL3WebView activity, passing it in the
	 * com.BradaNex.Radar.webview.url extra.
	 */
	public void ShowUrl(String url) {
	      Intent urlactivity = new Intent(this, PYKL3WebView.class);
	      urlactivity.setClass(this, PYKL3WebView.class);
	      urlactivity.putExtra("com.BradaNex.Radar.webview.url", url);
	      Log.d("WEBVIEW", "Webview startActivity>" + url);
		  startActivity(urlactivity);
	}
	public void ResetPreferences() {
    		SharedPreferences settings = getSharedPreferences("com.BradaNex.Radar.Full_preferences", Context.MODE_PRIVATE);
    	    SharedPreferences.Editor editor = settings.edit();
    	    editor.clear();
	      	editor.commit();
	}
	/**
	 * Reads, increments and commits the launch count, so the first call stores 1. The new value is
	 * also kept in timesRun for the version report.
	 */
	private void UpdateTimesRun() {
		SharedPreferences sp = getSharedPreferences("com.BradaNex.Radar.Full_preferences", Context.MODE_PRIVATE);
		this.timesRun = sp.getInt("timesRun", 0);
		this.timesRun++;
    	SharedPreferences.Editor editor = sp.edit();
	    editor.putInt("timesRun", timesRun);
      	//Commit the edits!
      	editor.commit();
	}
	/**
	 * Each tick lowers counter and shows the remaining seconds in the title of alertDialog; both
	 * alertDialog and mAlertButton must exist before scheduling. The title runnables read counter
	 * when they run on the UI thread, which may be after the timer thread has already lowered it.
	 * Once counter drops below 0, the task cancels itself and enables mAlertButton.
	 */
	public class TTask extends TimerTask {		  
	    public void run() { 
	        runOnUiThread(new Runnable() {
	            public void run() {
	            	alertDialog.setTitle(String.format("Please read (%d seconds remaining)", counter));
	            	
	            	if (counter < 1) {
	            		alertDialog.setTitle("Thank you for your patience");
	            	}

	            }
	        });
	    	counter--;
	        if (counter < 0) {
	            cancel();
	            runOnUiThread(new Runnable() {
		            public void run() {
		            	mAlertButton.setEnabled(true);
		            }
		        });
	        } //end if < 0
	      }

	} //end class TTask
	
	/**
	 * Used only on the storage-error path: keeps the screen and its toast up for 7 seconds on a
	 * pool thread, then finishes the activity.
	 */
	class Notifier extends AsyncTask<String, Integer, Integer> {		
		@Override
		protected Integer doInBackground(String... arg0) {
			Looper.prepare();
		Thread.currentThread().setName("introScreen Notifier");
			try {
				Thread.sleep(7000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			Log.d(LOG_TAG, "LOG: " + arg0);
			introScreen.this.finish();
			return 1;
	    } //end doInBackground
	} //end Notifier

	/**
	 * Shows a cancelable dialog whose single OK button only dismisses it; the method returns at
	 * once without waiting for the user.
	 */
	public void DialogBox(String title, String text) {
		if (verbose) { Log.i(LOG_TAG, "Displaying Dialog Box ");
		Log.i(LOG_TAG, "Title=" + title); Log.i(LOG_TAG, "Dialog BOX=" + text); }
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setIcon(R.drawable.rdaicon);
		builder.setMessage(text)
    	       .setCancelable(true)
    	       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
    	           public void onClick(DialogInterface dialog, int id) {
    	                dialog.cancel();
    	           } //end onClick
    	       });
    	AlertDialog alert = builder.create();
    	alert.show();
	} //end displaybox
	
    /**
     * Sleeps 700 ms on a pool thread. onPostExecute then runs on the UI thread and posts STARTUP,
     * so Startup runs through messageHandler.
     */
    class StartDelay extends AsyncTask<Void, Void, Void> {
    	@Override
    	protected Void doInBackground(Void... arg0) {
			Thread.currentThread().setName("IntroScreen Start Delay");
    		try {
    			Thread.sleep(700);
    		} //end try 
    		catch (InterruptedException e) {e.printStackTrace();}
			return null;
    	} //end doInBackground
    	@Override
    	protected void onPostExecute(Void result) {
    		// hand the startup back to the UI handler
    		Message msg = new Message();
    		msg.arg1 = 0;
    		msg.what = STARTUP;
    		introScreen.messageHandler.sendMessage(msg);
    		super.onPostExecute(result);
    	} //end onPostExecute
    } //end asynctask    
} //end class Intro
