/*
 * Builds the app's settings screen from an XML preference resource and stores every value in one
 * private SharedPreferences file, named in onCreate before inflation. onCreate then wires each
 * entry to its behaviour. HandleADSB may hide the ADSB and premium entries. Color pickers show
 * their ARGB value as the summary. Maintenance entries delete files under Constants.appPath or
 * rows in the app database. Pairs of checkboxes are kept either mutually exclusive or mirrored.
 * Other entries run the SpotterNetwork login, open the purchase screen, or download a radar site
 * list. Destructive actions put a FORCEQUIT extra into the launching intent and set it as this
 * activity's result, so the caller learns it must quit once the screen closes.
 */
package com.BradaNex.Radar.Full;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.widget.Toast;

import com.BradaNex.Backup.BackupRestore;
import com.BradaNex.Dialogs.ChangeLog;
import com.BradaNex.FeatureManager.AddonFeatureManager;
import com.BradaNex.Internet.FileUtilities;
import com.BradaNex.Internet.PYKFile;
import com.BradaNex.Internet.PYKL3WebView;
import com.BradaNex.OnScreenButtons.CaptureScreenShot;
import com.BradaNex.SpotterNetwork.SpotterNetworkLogin;
import com.BradaNex.Sql.RDAINFO;
import com.BradaNex.Sql.SqlManager;
import com.android.vending.billing.InAppStatus;
import com.koushikdutta.async.future.FutureCallback;

import java.io.File;

import net.margaritov.preference.colorpicker.ColorPickerPreference;

/**
 * The class-level click listener is a fallback only; each entry set up in onCreate is given its
 * own anonymous listener instead.
 */
public class PreferencesFromXml extends PreferenceActivity implements Preference.OnPreferenceClickListener {

	/**
	 * Reacts only to the purchase screen started with CLOSE_FOR_PURCHASE. A returned FORCEEXIT of
	 * 1 closes this screen too; a missing extra falls back to RESULT_CANCELED (0), which does not
	 * match, so the screen stays open.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		
		super.onActivityResult(requestCode, resultCode, data);
		 
		 // CLOSE_FOR_PURCHASE and INAPP_PURCHASE_EXIT are both 1, but the first is compared with
		 // the request code and the second with the FORCEEXIT extra, so they are separate checks.
		 if (requestCode == CLOSE_FOR_PURCHASE){
			 
				if(data!=null){
				
					int result = data.getIntExtra("FORCEEXIT", RESULT_CANCELED);
					
					 if(result == INAPP_PURCHASE_EXIT){
						 
						 finish();
					 }
				}
				else{
					// When the purchase screen returns no intent, the event is only logged and
					// this screen stays open.
					Log.w("INAPP", "result of data was null");
				}

		 }
		
	}

	/**
	 * Request code passed to startActivityForResult when the in-app purchase entry is tapped.
	 */
	public static final int CLOSE_FOR_PURCHASE = 1;
	/**
	 * The FORCEEXIT value the purchase screen must return for this settings screen to finish as
	 * well.
	 */
	public static final int INAPP_PURCHASE_EXIT = 1;
	private Context mContext;
  private static final String LOG_TAG = PreferencesFromXml.class.getSimpleName();
  /**
   * Set to true by restore, full reset and GIS deletion, always together with the FORCEQUIT extra
   * placed on the result intent.
   */
  public boolean RESTART = false;
	/**
	 * Loaded in onCreate before HandleADSB runs, because HandleADSB passes it to the feature
	 * check; it is null when PREF_UNIQUE_ID was never stored.
	 */
	private String UNIQUE_ID;
  private String prefresetkey = "resetPreferences";
  private String killgiskey  = "killgis";
  private String deletefavoriteskey = "deletefavorites";
  private String reloadRadarSiteskey = "deleteRadarSites";
  private String screenshotfolderkey = "screenshot_dir";
  private String clearcachekey = "clearcache";
  private String deleteTableskeys = "deleteTables";
  private String clearScreenshotskey = "clearScreenshots";
  private String sendlogkey = "sendlog";
  private String enable_locationkey = "map_location_enabled";
  private String enable_gpskey = "forceGPS";
  /**
   * Scratch references reassigned inside each checkbox listener to whichever partner checkbox is
   * being forced; they carry no state between clicks.
   */
  private CheckBoxPreference CKBOX1_CK;
  private CheckBoxPreference CKBOX2_CK;
  /**
   * Set to this in onCreate; FileUtilities, SqlManager, SendToast and ShowUrl all rely on it, so
   * none of them may run before onCreate.
   */
  private Context context = null;
  private String crwwatch_enabled = "caprockweather_watches_enabled";
  private String ahwatch_enabled = "allisonhouse_watches_enabled";
  private String crwradar_enabled = "caprockweather_radar_enabled";
  private String ahradar_enabled = "allisonhouse_radar_enabled";
  private String crwswody_enabled = "caprockweather_day1_enabled";
  private String ahswody_enabled = "allisonhouse_day1_enabled" ;
  private String crwswodywind_enabled = "crw_swody_wind_enable";
  private String crwswodyhail_enabled = "crw_swody_hail_enable";
  private String crwswodytor_enabled = "crw_swody_tor_enable";
  private String ahswodywind_enabled = "ah_swody_wind_enable";
  private String ahswodyhail_enabled = "ah_swody_hail_enable";
  private String ahswodytor_enabled = "ah_swody_tor_enable";
  String crwlsr_enabled = "caprockweather_lsr_enabled";
  String ahlsr_enabled = "allisonhouse_lsr_enabled";
  String key_spotternetwork = "key_spotternetwork";
  private String changelog_key = "viewchangelog";
  SharedPreferences prefs;
public int c_r1;
public int c_r2;
public int c_r3;
public int c_r4;
public int c_cwa;
public int c_atc;
public int c_urban;
public int c_state;
public int c_county;
public int c_location;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
	  	
	// Assigned before super.onCreate so that later callbacks, which cast it to Activity for
	// runOnUiThread and use it for downloads and the purchase intent, always see this activity.
	mContext = this;
    Log.d(LOG_TAG, "Preference Create");
    
    super.onCreate(savedInstanceState);
    
    context = this;
    // The file name and mode must be set before addPreferencesFromResource, or the inflated
    // entries would read and write the default preferences file. The same name is reused at the
    // getSharedPreferences calls, so every read here hits one store.
    getPreferenceManager().setSharedPreferencesName("com.BradaNex.Radar.Full_preferences");
    getPreferenceManager().setSharedPreferencesMode(MODE_PRIVATE);
    addPreferencesFromResource(R.xml.preferences);
    setTitle(R.string.settings);
    SharedPreferences prefs = getSharedPreferences("com.BradaNex.Radar.Full_preferences", MODE_PRIVATE);
  
	UNIQUE_ID = prefs.getString("PREF_UNIQUE_ID", null);
   
    boolean ADSBENABLED = true;
    
    // HandleADSB removes the adsb entry itself when the feature is off; its result also decides
    // whether the premium entry is kept.
    ADSBENABLED = HandleADSB(prefs);
    
    if(ADSBENABLED){
    	Preference premium = (Preference) findPreference("premium");
    	premium.setEnabled(true);
    }
    
    else{
    	// With the add-on disabled, the premium entry is disabled and then removed.
    	// removePreference on the root screen only finds direct children, so this assumes premium
    	// sits at the top level of the XML.
    	Preference premium = (Preference) findPreference("premium");
    	premium.setEnabled(false);
	    PreferenceScreen ps = getPreferenceScreen();
	    ps.removePreference(premium);
    }

	
	    // findPreference returns null for a key missing from the XML, and the cast fails for a key
	    // bound to another preference type; either way onCreate throws here.
	    ColorPickerPreference sc = (ColorPickerPreference) findPreference("statecolor");

	    sc.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
	    {
	      public boolean onPreferenceChange(Preference preference, Object newValue)
	      {

	        // newValue arrives as the picked color; String.valueOf and Integer.valueOf turn it
	        // into an int, and convertToARGB formats it for the summary, so opaque red (-65536) is
	        // shown as #FFFF0000. Returning true lets the new value be saved.
	        preference.setSummary(ColorPickerPreference.convertToARGB(Integer.valueOf(String.valueOf(newValue)).intValue()));

	        return true;
	      }
	    });
	    // With the alpha slider on, the stored color may be translucent, so the summary always
	    // carries the alpha byte.
	    sc.setAlphaSliderEnabled(true);
	    
	    Preference backup = (Preference) findPreference("backup");
	    
	    backup.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
	    {
	      public boolean onPreferenceClick(Preference pref)
	      {

	        Log.d(PreferencesFromXml.LOG_TAG, "Preference Click! Backup" + pref.getKey());
	       
	        String prefName = pref.getKey();
	        BackupRestore b = new BackupRestore();
	        // Backup is handed off entirely to BackupRestore with this activity. Returning true
	        // marks the click as handled.
	        b.backupUserPrefs(PreferencesFromXml.this);
	        
	        return true;
	      }
	    });
	    
	    Preference restore = (Preference) findPreference("restore");
	    
	    restore.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
	    {
	      public boolean onPreferenceClick(Preference pref)
	      {

	        Log.d(PreferencesFromXml.LOG_TAG, "Preference Click! Backup" + pref.getKey());
	       
	        String prefName = pref.getKey();
	        
	        BackupRestore b = new BackupRestore();
	        // After the restore, the screen's in-memory entries may not match the restored file,
	        // so the app is told to quit instead of carrying on.
	        b.restoreUserPrefs(PreferencesFromXml.this);
	        
	        RESTART = true;
	        
			
			// getIntent returns the intent that launched this screen; it is changed in place and
			// handed back as the result, so the caller sees FORCEQUIT=true when this activity
			// finishes.
			Intent intent  = getIntent();
			
			intent.putExtra("FORCEQUIT", true);
			setResult(RESULT_CANCELED, intent);
			
			
	        
	        return true;
	      }
	    });
	    
	    Preference changelog = (Preference) findPreference(changelog_key);
	    
	    changelog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
	        {
	          public boolean onPreferenceClick(Preference pref)
	          {

	            Log.d(PreferencesFromXml.LOG_TAG, "CHANGE_LOG");
	           
	            ChangeLog cl = new ChangeLog(PreferencesFromXml.this);
	    		// ChangeLog builds its dialog from this activity, and it is shown right away on
	    		// every tap.
	    		cl.getLogDialog().show();
	            
	            return true;
	          }
	        });
	    
	    Preference p3folder = (Preference) findPreference("viewp3folder");
	    
	    p3folder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
	        {
	          public boolean onPreferenceClick(Preference pref)
	          {

	        	  // The folder path is built from the external storage root each time the entry is
	        	  // tapped, so it follows the current mount point.
	        	  String folder = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PYKL3Radar/";
	        	  
	        	  Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

	        	  Uri uri = Uri.parse(folder);

	        	  intent.setDataAndType(uri, "*/*");
	        	  startActivity(Intent.createChooser(intent, "Open folder"));
	        	  
	            return true;
	          }
	        });

   // The county, road, urban, cwa and atc pickers below use the same summary listener and alpha
   // setting as statecolor; each key must be a ColorPickerPreference in the XML.
   ColorPickerPreference cc = (ColorPickerPreference) findPreference("countycolor");

    cc.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
    {
      public boolean onPreferenceChange(Preference preference, Object newValue)
      {

        preference.setSummary(ColorPickerPreference.convertToARGB(Integer.valueOf(String.valueOf(newValue)).intValue()));

        return true;
      }
    });
    cc.setAlphaSliderEnabled(true);

    
    
    ColorPickerPreference rc1 = (ColorPickerPreference) findPreference("roads1color");

    rc1.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
    {
      public boolean onPreferenceChange(Preference preference, Object newValue)
      {

        preference.setSummary(ColorPickerPreference.convertToARGB(Integer.valueOf(String.valueOf(newValue)).intValue()));

        return true;
      }
    });
    rc1.setAlphaSliderEnabled(true);
    
    
    ColorPickerPreference uc = (ColorPickerPreference) findPreference("urbancolor");

    uc.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
    {
      public boolean onPreferenceChange(Preference preference, Object newValue)
      {

        preference.setSummary(ColorPickerPreference.convertToARGB(Integer.valueOf(String.valueOf(newValue)).intValue()));

        return true;
      }
    });
    uc.setAlphaSliderEnabled(true);
    

    
    ColorPickerPreference rc2 = (ColorPickerPreference) findPreference("roads2color");

    rc2.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
    {
      public boolean onPreferenceChange(Preference preference, Object newValue)
      {

        preference.setSummary(ColorPickerPreference.convertToARGB(Integer.valueOf(String.valueOf(newValue)).intValue()));

        return true;
      }
    });
    rc2.setAlphaSliderEnabled(true);
    
    
    ColorPickerPreference rc3 = (ColorPickerPreference) findPreference("roads3color");

    rc3.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
    {
      public boolean onPreferenceChange(Preference preference, Object newValue)
      {

        preference.setSummary(ColorPickerPreference.convertToARGB(Integer.valueOf(String.valueOf(newValue)).intValue()));

        return true;
      }
    });
    rc3.setAlphaSliderEnabled(true);
    
    
    ColorPickerPreference rc4 = (ColorPickerPreference) findPreference("roads4color");

    rc4.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
    {
      public boolean onPreferenceChange(Preference preference, Object newValue)
      {

        preference.setSummary(ColorPickerPreference.convertToARGB(Integer.valueOf(String.valueOf(newValue)).intValue()));

        return true;
      }
    });
    rc4.setAlphaSliderEnabled(true);

    
    ColorPickerPreference cwa = (ColorPickerPreference) findPreference("cwacolor");

    cwa.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
    {
      public boolean onPreferenceChange(Preference preference, Object newValue)
      {

        preference.setSummary(ColorPickerPreference.convertToARGB(Integer.valueOf(String.valueOf(newValue)).intValue()));

        return true;
      }
    });
    cwa.setAlphaSliderEnabled(true);
    
    ColorPickerPreference atc = (ColorPickerPreference) findPreference("atccolor");

    atc.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
    {
      public boolean onPreferenceChange(Preference preference, Object newValue)
      {

        preference.setSummary(ColorPickerPreference.convertToARGB(Integer.valueOf(String.valueOf(newValue)).intValue()));

        return true;
      }
    });
    atc.setAlphaSliderEnabled(true);
    



    // Full reset, in order: delete the known subfolders and files, then whatever else is left
    // under appPath along with the folder itself. Next the whole preferences file is cleared, and
    // finally the caller is flagged to quit.
    Preference prefreset = (Preference) findPreference(prefresetkey);
    
    prefreset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    {
      public boolean onPreferenceClick(Preference pref)
      {

        Log.d(PreferencesFromXml.LOG_TAG, "Reset All Preferences" + pref.getKey());
       
        FileUtilities f = new FileUtilities(context);
        
        ExternalFileManager ext = new ExternalFileManager();
        
        FileUtilities.RemoveAll(Constants.appPath + "gis/"); 
        FileUtilities.RemoveAll(Constants.appPath + "colorbar/");
        FileUtilities.RemoveAll(Constants.appPath + "icons/");
        FileUtilities.RemoveAll(Constants.appPath + "pal/");
        FileUtilities.RemoveAll(Constants.appPath + "radarData/");
        FileUtilities.RemoveAll(Constants.appPath + "tmp/");
        FileUtilities.RemoveAll(Constants.appPath + "resources/");
        FileUtilities.RemoveAll(Constants.appPath + "screenshots/");
        FileUtilities.RemoveAll(Constants.appPath + "database/");
        
        f.DeleteFile(Constants.appPath + "favorites.txt");
        f.DeleteFile(Constants.appPath + "layer.dat");
        f.DeleteFile(Constants.appPath + "viewsetnames.dat");
        f.DeleteFile(Constants.appPath + "viewset.xml");
        FileUtilities.RemoveAll(Constants.appPath);
        f.RemoveDir(Constants.appPath);
        
        // The toast is queued before the preferences are cleared, so its message appears even
        // though the clearing runs after it.
        SendToast("All Preferences Reset\n\nPYKL3 Will quit when exiting the preference screens\n\nThen...restart PYKL3");
        
        SharedPreferences settings = PreferencesFromXml.this.getSharedPreferences("com.BradaNex.Radar.Full_preferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.clear();
        // commit writes synchronously, so the cleared preferences are on disk before the FORCEQUIT
        // result can make the app quit.
        editor.commit();
        
        RESTART = true;
        
        Intent intent  = getIntent();
		
		intent.putExtra("FORCEQUIT", true);
		setResult(RESULT_CANCELED, intent);
        
        return true;
      }
    });
    
    
    // Only the viewset.xml file is deleted; viewset names and layers stay. Returning false leaves
    // the click unhandled, so the platform's default handling for this entry still runs.
    Preference resetViewsets = (Preference) findPreference("resetViewsets");
    
    resetViewsets.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    {
      public boolean onPreferenceClick(Preference preference)
      {
        FileUtilities f = new FileUtilities(context);
        ExternalFileManager ext = new ExternalFileManager();
        f.DeleteFile(Constants.appPath + "viewset.xml");
        return false;
      }
    });
    
    
    Preference screenshotfolder = (Preference) findPreference(screenshotfolderkey);
    // The summary shows the stored folder, or CaptureScreenShot's default when no screenshot_dir
    // value has been saved yet.
    String path = prefs.getString("screenshot_dir",CaptureScreenShot.getScreenshotFolder(this));
    screenshotfolder.setSummary(path + " Note: Changing may hamper abiity to access screenshots on device");
    
    

    screenshotfolder.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    {
      public boolean onPreferenceClick(Preference pref)
      {

        // Tapping replaces the summary with a fixed note before the default handling runs, because
        // this listener returns false.
        findPreference(screenshotfolderkey).setSummary("Path modified ");
       
        return false;
      }
    });

    
    Preference rdareset = (Preference) findPreference(reloadRadarSiteskey);
    
    rdareset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    {
      public boolean onPreferenceClick(Preference pref)
      {

        Log.d(PreferencesFromXml.LOG_TAG, "Reload RDA Data" + pref.getKey());
       
        String prefName = pref.getKey();
        // The RDA table is cleared through the helper's open database and the helper is closed
        // straight away; per the toast, the data is rebuilt on the next start.
        SqlManager sql = new SqlManager(context);
        RDAINFO rda  = new RDAINFO();
        rda.cleanRDAINFO(sql.db);
        sql.closeDb();
        SendToast("Erased RDA Data - Restart to re-initialize");
        
        return true;
      }
    });
    
    Preference gisreset = (Preference) findPreference(killgiskey);
    
    gisreset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    {
      public boolean onPreferenceClick(Preference pref)
      {

        Log.d(PreferencesFromXml.LOG_TAG, "Delete all GIS files" + pref.getKey());
       
        FileUtilities f = new FileUtilities(context);
        ExternalFileManager ext = new ExternalFileManager();
        // For both gis and database, the contents are removed first and then the empty folder, and
        // the caller is then told to quit.
        FileUtilities.RemoveAll(Constants.appPath + "gis/");
        f.RemoveDir(Constants.appPath + "gis/");
        FileUtilities.RemoveAll(Constants.appPath + "database/");
        f.RemoveDir(Constants.appPath + "database/");
        
        SendToast("Deleted GIS Files");
        
        RESTART = true;
        
        Intent intent  = getIntent();
		
		intent.putExtra("FORCEQUIT", true);
		setResult(RESULT_CANCELED, intent);
        
        return true;
      }
    });
    
    Preference delfav = (Preference) findPreference(deletefavoriteskey);
    
    delfav.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    {
      public boolean onPreferenceClick(Preference pref)
      {

        Log.d(PreferencesFromXml.LOG_TAG, "Delete the Favorites" + pref.getKey());
       
        
        // The toast appears before the deletion, so it shows even if the deletion below fails.
        SendToast("Deleted favorites");
        
        FileUtilities f = new FileUtilities(context);
        ExternalFileManager ext = new ExternalFileManager();
        f.DeleteFile(Constants.appPath + "database/favorites.json");
        SqlManager sql = new SqlManager(context);
        // A null where clause with null arguments makes SQLiteDatabase.delete remove every row in
        // FAVORITES. The JSON copy is deleted as well, so neither source keeps old favorites.
        sql.db.delete("FAVORITES", null, null);
        sql.closeDb();
        
        return true;
      }
    });

    Preference clearcache = (Preference) findPreference(clearcachekey);
    
    clearcache.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    {
      public boolean onPreferenceClick(Preference pref)
      {

        Log.d(PreferencesFromXml.LOG_TAG, "Clear Cachefiles" + pref.getKey());
       
        SendToast("Cleared cache files");
        
        FileUtilities fu = new FileUtilities(context);
        ExternalFileManager ext = new ExternalFileManager();
        // Only the radarData and tmp folders are passed to RemoveOldFiles, so GIS, palettes and
        // the database are kept.
        fu.RemoveOldFiles(Constants.appPath + "radarData/",0L);
        fu.RemoveOldFiles(Constants.appPath + "tmp/",0L);
        
        return true;
      }
    });
    
    Preference sendlog = (Preference) findPreference(sendlogkey);
    
    sendlog.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    {
      public boolean onPreferenceClick(Preference pref)
      {

        Log.d(PreferencesFromXml.LOG_TAG, "Send log file" + pref.getKey());
        
        // The recipient, subject and body are fixed; the user is expected to add details of the
        // issue in the mail app before sending.
        String[] TO = {"support@mail.example"};
        
        SendToast("Be sure to add details about your issue");
        
        ExternalFileManager ext = new ExternalFileManager();
        
        File f = new File(Constants.appPath + "logs/pykl3.log");
        	  
        		Intent email = new Intent(Intent.ACTION_SEND);
        	  
        		email.setData(Uri.parse("mailto:"));
        	  
        	  email.setType("text/plain");
        	  email.putExtra(Intent.EXTRA_EMAIL, TO);
        	  email.putExtra(Intent.EXTRA_SUBJECT, "Log file submission");
        	  email.putExtra(Intent.EXTRA_TEXT, "Please provide detail here regarding the issue so we can help you more effectively.  The more you can provide, the quicker we're often able to help.");

        	  // The log file is attached as a file Uri through EXTRA_STREAM. The chooser lets the
        	  // user pick which app sends it.
        	  email.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
        	  
        	  startActivity(Intent.createChooser(email, "Send email..."));
        
        return true;
      }
    });
    
    
    
    Preference deleteTables = (Preference) findPreference(deleteTableskeys);
    
    deleteTables.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    {
      public boolean onPreferenceClick(Preference pref)
      {

        Log.d(PreferencesFromXml.LOG_TAG, "Clear Tables" + pref.getKey());
       
        SendToast("Cleared Table Files\n\nPlease restart PYKL3Radar");
        
        FileUtilities fu = new FileUtilities(context);
        ExternalFileManager ext = new ExternalFileManager();
        // These six table files are deleted directly; the toast asks for a restart so they can be
        // fetched or built again.
        fu.DeleteFile(Constants.appPath + "client.txt");
        fu.DeleteFile(Constants.appPath + "metar.txt");
        fu.DeleteFile(Constants.appPath + "products.txt");
        fu.DeleteFile(Constants.appPath + "radar_site.dat");
        fu.DeleteFile(Constants.appPath + "wfo.txt");
        fu.DeleteFile(Constants.appPath + "officecodes.1.dat");
        
        return true;
      }
      
        
    });
    
    Preference GPS_ENABLED = (Preference) findPreference(enable_gpskey);
    
    GPS_ENABLED.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    {
      public boolean onPreferenceClick(Preference pref)
      {

    	  // Preference.performClick toggles and saves a checkbox before calling this listener, so
    	  // sp already holds the new value. Turning GPS on forces location on; turning it off
    	  // leaves location as it was.
    	  SharedPreferences sp = GPS_ENABLED.getSharedPreferences();
    	  
    	  Log.d(LOG_TAG, "Toggle " + pref.getKey() + " now " + sp.getBoolean(enable_gpskey, false));
    	  
    	  
    	if(sp.getBoolean(enable_gpskey, false)){
        	
		 	Log.d(LOG_TAG, "Forcing locationkey to true");
		 	
		 	// setChecked saves the partner's value but does not call the partner's click listener,
		 	// so the two handlers cannot trigger each other.
		 	CKBOX1_CK = (CheckBoxPreference)findPreference(enable_locationkey);	  
		 	CKBOX1_CK.setChecked(true);
        }
    	
        return true;
        
      }
    });
    

    
    Preference LOCATION_ENABLED = (Preference) findPreference(enable_locationkey);
    
    LOCATION_ENABLED.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    {
      public boolean onPreferenceClick(Preference pref)
      {

    	  SharedPreferences sp = LOCATION_ENABLED.getSharedPreferences();
    	  
    	  Log.d(LOG_TAG, "Toggle " + pref.getKey() + " now " + sp.getBoolean(enable_locationkey, false));
    	  
        // The opposite rule: turning location off forces GPS off. Clicks alone can therefore never
        // leave GPS on with location off; for example, location on/GPS on followed by unchecking
        // location gives false/false.
        if(!sp.getBoolean(enable_locationkey, false)){
        	
		 	Log.d(LOG_TAG, "Forcing gpskey to false");
		 	
		 	CKBOX2_CK = (CheckBoxPreference)findPreference(enable_gpskey);	  
		 	CKBOX2_CK.setChecked(false);
		 	
        }
        
        return true;
      }
    });
    
    
    
    Preference CRW_WATCHES = (Preference) findPreference(crwwatch_enabled);
    
    CRW_WATCHES.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    {
      public boolean onPreferenceClick(Preference pref)
      {

    	  SharedPreferences sp = CRW_WATCHES.getSharedPreferences();
    	  
    	  Log.d(LOG_TAG, "Toggle " + pref.getKey() + " now " + sp.getBoolean(crwwatch_enabled, false));
    	  
        // The watch checkboxes are mutually exclusive. Turning crw on unchecks ah, but turning crw
        // off leaves ah as it was, so both may end up off, never both on.
        if(sp.getBoolean(crwwatch_enabled, false)){
        	
		 	Log.d(LOG_TAG, "Forcing ahwatch to false");
		 	
		 	CKBOX1_CK = (CheckBoxPreference)findPreference(ahwatch_enabled);	  
		 	CKBOX1_CK.setChecked(false);
		 	
        }
        
        return true;
      }
    });
    
    Preference AH_WATCHES = (Preference) findPreference(ahwatch_enabled);
    
    AH_WATCHES.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    {
      public boolean onPreferenceClick(Preference pref)
      {

    	  SharedPreferences sp = AH_WATCHES.getSharedPreferences();
    	  
    	  Log.d(LOG_TAG, "Toggle " + pref.getKey() + " now " + sp.getBoolean(ahwatch_enabled, false));
    	  
        // The same exclusive rule in the other direction: checking ah watches unchecks crw
        // watches.
        if(sp.getBoolean(ahwatch_enabled, false)){
        	
		 	Log.d(LOG_TAG, "Forcing crw to false");
		 	
		 	CKBOX1_CK = (CheckBoxPreference)findPreference(crwwatch_enabled);	  
		 	CKBOX1_CK.setChecked(false);
		 	
        }
        
        return true;
      }
    });
    
    Preference CRW_SWODY = (Preference) findPreference(crwswody_enabled);
    
    CRW_SWODY.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    {
      public boolean onPreferenceClick(Preference pref)
      {

    	  SharedPreferences sp = CRW_SWODY.getSharedPreferences();
    	  
    	  Log.d(LOG_TAG, "Toggle " + pref.getKey() + " now " + sp.getBoolean(crwswody_enabled, false));
    	  
        // The day 1 outlook pair keeps the same exclusive rule as the watches pair.
        if(sp.getBoolean(crwswody_enabled, false)){
        	
		 	Log.d(LOG_TAG, "Forcing ahswody to false");
		 	
		 	CKBOX1_CK = (CheckBoxPreference)findPreference(ahswody_enabled);	  
		 	CKBOX1_CK.setChecked(false);
		 	
        }
        
        return true;
      }
    });
    
    Preference AH_SWODY = (Preference) findPreference(ahswody_enabled);
    
    AH_SWODY.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    {
      public boolean onPreferenceClick(Preference pref)
      {

    	  SharedPreferences sp = AH_SWODY.getSharedPreferences();
    	  
    	  Log.d(LOG_TAG, "Toggle " + pref.getKey() + " now " + sp.getBoolean(ahswody_enabled, false));
    	  
        if(sp.getBoolean(ahswody_enabled, false)){
        	
		 	Log.d(LOG_TAG, "Forcing crw to false");
		 	
		 	CKBOX1_CK = (CheckBoxPreference)findPreference(crwswody_enabled);	  
		 	CKBOX1_CK.setChecked(false);
		 	
        }
        
        return true;
      }
    });
    
    Preference CRW_RADAR = (Preference) findPreference(crwradar_enabled);
    
    CRW_RADAR.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    {
      public boolean onPreferenceClick(Preference pref)
      {

    	  SharedPreferences sp = CRW_RADAR.getSharedPreferences();
    	  
    	  Log.d(LOG_TAG, "Toggle " + pref.getKey() + " now " + sp.getBoolean(crwradar_enabled, false));
    	  
        // The radar pair is also exclusive; with the handler below, checking either one clears the
        // other.
        if(sp.getBoolean(crwradar_enabled, false)){
        	
		 	Log.d(LOG_TAG, "Forcing ahradar to false");
		 	
		 	CKBOX1_CK = (CheckBoxPreference)findPreference(ahradar_enabled);	  
		 	CKBOX1_CK.setChecked(false);
		 	
        }
        
        return true;
      }
    });
    
    Preference AH_RADAR = (Preference) findPreference(ahradar_enabled);
    
    AH_RADAR.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    {
      public boolean onPreferenceClick(Preference pref)
      {

    	  SharedPreferences sp = AH_RADAR.getSharedPreferences();
    	  
    	  Log.d(LOG_TAG, "Toggle " + pref.getKey() + " now " + sp.getBoolean(ahradar_enabled, false));
    	  
        if(sp.getBoolean(ahradar_enabled, false)){
        	
		 	Log.d(LOG_TAG, "Forcing crwradar to false");
		 	
		 	CKBOX1_CK = (CheckBoxPreference)findPreference(crwradar_enabled);	  
		 	CKBOX1_CK.setChecked(false);
		 	
        }
        
        return true;
      }
    });
    
    Preference CRW_SWODY_WIND = (Preference) findPreference(crwswodywind_enabled);
    
    CRW_SWODY_WIND.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    {
      public boolean onPreferenceClick(Preference pref)
      {

    	  SharedPreferences sp = CRW_SWODY_WIND.getSharedPreferences();
    	  
    	  Log.d(LOG_TAG, "Toggle " + pref.getKey() + " now " + sp.getBoolean(crwswodywind_enabled, false));
    	  
    	  // mirror this state on the paired option
        if(sp.getBoolean(crwswodywind_enabled, false)){
        	
		 	CKBOX1_CK = (CheckBoxPreference)findPreference(ahswodywind_enabled);	  
		 	CKBOX1_CK.setChecked(true);
        }
        
        else{
        	
		 	CKBOX1_CK = (CheckBoxPreference)findPreference(ahswodywind_enabled);	  
		 	CKBOX1_CK.setChecked(false);
        }
        
        return true;
      }
    });
    
    Preference AH_SWODY_WIND = (Preference) findPreference(ahswodywind_enabled);
    
    AH_SWODY_WIND.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    {
      public boolean onPreferenceClick(Preference pref)
      {

    	  SharedPreferences sp = AH_SWODY_WIND.getSharedPreferences();
    	  
    	  Log.d(LOG_TAG, "Toggle " + pref.getKey() + " now " + sp.getBoolean(ahswodywind_enabled, false));
    	  
    	  // mirror this state on the paired option
        if(sp.getBoolean(ahswodywind_enabled, false)){
        	
		 	CKBOX1_CK = (CheckBoxPreference)findPreference(crwswodywind_enabled);	  
		 	CKBOX1_CK.setChecked(true);
        }
        
        else{
        	
		 	CKBOX1_CK = (CheckBoxPreference)findPreference(crwswodywind_enabled);	  
		 	CKBOX1_CK.setChecked(false);
        }
        
        return true;
      }
    });
    
    Preference CRW_SWODY_HAIL = (Preference) findPreference(crwswodyhail_enabled);
    
    CRW_SWODY_HAIL.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    {
      public boolean onPreferenceClick(Preference pref)
      {

    	  SharedPreferences sp = CRW_SWODY_HAIL.getSharedPreferences();
    	  
    	  Log.d(LOG_TAG, "Toggle " + pref.getKey() + " now " + sp.getBoolean(crwswodyhail_enabled, false));
    	  
    	  // mirror this state on the paired option
        if(sp.getBoolean(crwswodyhail_enabled, false)){
        	
		 	CKBOX1_CK = (CheckBoxPreference)findPreference(ahswodyhail_enabled);	  
		 	CKBOX1_CK.setChecked(true);
        }
        
        else{
        	
		 	CKBOX1_CK = (CheckBoxPreference)findPreference(ahswodyhail_enabled);	  
		 	CKBOX1_CK.setChecked(false);
        }
        
        return true;
      }
    });
    
    Preference AH_SWODY_HAIL = (Preference) findPreference(ahswodyhail_enabled);
    
    AH_SWODY_HAIL.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    {
      public boolean onPreferenceClick(Preference pref)
      {

    	  SharedPreferences sp = AH_SWODY_HAIL.getSharedPreferences();
    	  
    	  Log.d(LOG_TAG, "Toggle " + pref.getKey() + " now " + sp.getBoolean(ahswodyhail_enabled, false));
    	  
    	  // mirror this state on the paired option
        if(sp.getBoolean(ahswodyhail_enabled, false)){
        	
		 	CKBOX1_CK = (CheckBoxPreference)findPreference(crwswodyhail_enabled);	  
		 	CKBOX1_CK.setChecked(true);
        }
        
        else{
        	
		 	CKBOX1_CK = (CheckBoxPreference)findPreference(crwswodyhail_enabled);	  
		 	CKBOX1_CK.setChecked(false);
        }
        
        return true;
      }
    });
    
    Preference CRW_SWODY_TOR = (Preference) findPreference(crwswodytor_enabled);
    
    CRW_SWODY_TOR.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    {
      public boolean onPreferenceClick(Preference pref)
      {

    	  SharedPreferences sp = CRW_SWODY_TOR.getSharedPreferences();
    	  
    	  Log.d(LOG_TAG, "Toggle " + pref.getKey() + " now " + sp.getBoolean(crwswodytor_enabled, false));
    	  
    	  // mirror this state on the paired option
        if(sp.getBoolean(crwswodytor_enabled, false)){
        	
		 	CKBOX1_CK = (CheckBoxPreference)findPreference(ahswodytor_enabled);	  
		 	CKBOX1_CK.setChecked(true);
        }
        
        else{
        	
		 	CKBOX1_CK = (CheckBoxPreference)findPreference(ahswodytor_enabled);	  
		 	CKBOX1_CK.setChecked(false);
        }
        
        return true;
      }
    });
    
    Preference AH_SWODY_TOR = (Preference) findPreference(ahswodytor_enabled);
    
    AH_SWODY_TOR.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    {
      public boolean onPreferenceClick(Preference pref)
      {

    	  SharedPreferences sp = AH_SWODY_TOR.getSharedPreferences();
    	  
    	  Log.d(LOG_TAG, "Toggle " + pref.getKey() + " now " + sp.getBoolean(ahswodytor_enabled, false));
    	  
    	  // mirror this state on the paired option
        if(sp.getBoolean(ahswodytor_enabled, false)){
        	
		 	CKBOX1_CK = (CheckBoxPreference)findPreference(crwswodytor_enabled);	  
		 	CKBOX1_CK.setChecked(true);
        }
        
        else{
        	
		 	CKBOX1_CK = (CheckBoxPreference)findPreference(crwswodytor_enabled);	  
		 	CKBOX1_CK.setChecked(false);
        }
        
        return true;
      }
    });
    
    Preference CRW_LSR = (Preference) findPreference(crwlsr_enabled);
    
    CRW_LSR.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    {
      public boolean onPreferenceClick(Preference pref)
      {

    	  SharedPreferences sp = CRW_LSR.getSharedPreferences();
    	  
    	  Log.d(LOG_TAG, "Toggle " + pref.getKey() + " now " + sp.getBoolean(crwlsr_enabled, false));
    	  
        // The LSR pair goes back to the exclusive rule: checking one unchecks the other.
        if(sp.getBoolean(crwlsr_enabled, false)){
        	
		 	CKBOX1_CK = (CheckBoxPreference)findPreference(ahlsr_enabled);	  
		 	CKBOX1_CK.setChecked(false);
		 	
        }
        
        return true;
      }
    });
    
    Preference AH_LSR = (Preference) findPreference(ahlsr_enabled);
    
    AH_LSR.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    {
      public boolean onPreferenceClick(Preference pref)
      {

    	  SharedPreferences sp = AH_LSR.getSharedPreferences();
    	  
    	  Log.d(LOG_TAG, "Toggle " + pref.getKey() + " now " + sp.getBoolean(ahlsr_enabled, false));
    	  
        if(sp.getBoolean(ahlsr_enabled, false)){
        	
		 	CKBOX1_CK = (CheckBoxPreference)findPreference(crwlsr_enabled);	  
		 	CKBOX1_CK.setChecked(false);
		 	
        }
        
        return true;
      }
    });
    
    
    
    Preference SN_KEY = (Preference) findPreference("sn_retrievedkey");
    SN_KEY.setTitle("SpotterNetwork credentials");
    SharedPreferences sp = SN_KEY.getSharedPreferences();
    
    // "0" is the default when no key has been stored, and it is shown as not authorized; any other
    // stored value is shown as the key in use.
    String val = sp.getString(key_spotternetwork, "0");
    
    if(val.equals("0")){
    	SN_KEY.setSummary("Not Authorized");
    }
    else{
    	SN_KEY.setSummary("Authorized using key " + val);
    }
    
    SN_KEY.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			
			SpotterNetworkLogin snl = new SpotterNetworkLogin(PreferencesFromXml.this);
			// The username and password are read from the preferences store, defaulting to empty
			// strings. The login helper reports back through SNListener, and only the summary
			// reflects the outcome here.
			snl.DoSnLoginWithReply(findPreference("sn_username").getSharedPreferences().getString("sn_username", ""), findPreference("sn_password").getSharedPreferences().getString("sn_password", ""), new SpotterNetworkLogin.SNListener() {

				@Override
				public void result(boolean success, final String result) {
					
					if(success){
						
						((Activity) mContext).runOnUiThread(new Runnable(){

							@Override
							public void run() {
								SN_KEY.setSummary("SpotterNetwork credentials accepted.  Using applicationID " + result);
							}
							
						});
					}
					else{
						((Activity) mContext).runOnUiThread(new Runnable(){

							@Override
							public void run() {
								SN_KEY.setSummary("SpotterNetwork credentials were rejected.  Please check and try again.");
							}
							
						});
					}
					
				}
				
			});
			
			// Returning false lets the platform's default click handling for this entry run after
			// the login request has started.
			return false;
		}
	});
    
    Preference IAP = (Preference) findPreference("menu_inapppurchase");
    
    IAP.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			
			Intent i = new Intent(mContext, InAppStatus.class);
			
			// Starting the purchase screen for a result lets onActivityResult close settings when
			// that screen returns FORCEEXIT=1.
			startActivityForResult(i,CLOSE_FOR_PURCHASE);
			
			return false;
		}
	});
    
    Preference SN_USER = (Preference) findPreference("sn_username");
    
    SN_USER.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			
			// Editing the username makes the shown authorization stale, so the summary asks the
			// user to tap the key entry to validate again.
			SN_KEY.setSummary("Tap here to validate SpotterNetwork credentials");
			
			return false;
		}
	});
    
    Preference SN_PASS = (Preference) findPreference("sn_password");
    
    SN_PASS.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			
			// The password entry resets the summary in the same way, so either credential change
			// asks for validation again.
			SN_KEY.setSummary("Tap here to validate SpotterNetwork credentials");
			
			return false;
		}
	});
    
    
    Preference evaps = (Preference) findPreference("enable_evaps");
   
    Preference VERSION_NAME = (Preference) findPreference("versionmenu");
    
    // "N/A" stays as the version shown when the package manager cannot find this app's own
    // package.
    String VERSION = "N/A";
    
    try {
        PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        VERSION = pInfo.versionName;

    } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
    }
    
    VERSION_NAME.setSummary("Version: " + VERSION);
    
    Preference INTL_SITES = (Preference) findPreference("international");
    
    INTL_SITES.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
		
		@Override
		public boolean onPreferenceClick(Preference pref) {

	    	  SharedPreferences sp = INTL_SITES.getSharedPreferences();
	    	  
	    	  Log.d(LOG_TAG, "Toggle " + pref.getKey());
	    	  
	        // The checkbox has already toggled, so the new state picks which site list to
	        // download. Both branches delete radar_site.dat first and then write the download to
	        // the same path.
	        if(sp.getBoolean("international", false)){
	        	
	        	//We need to go fetch the international site file
	        	
	        	//FIRST, delete the existing
	        	ExternalFileManager ext = new ExternalFileManager();
	        	FileUtilities fu = new FileUtilities(context);
	        	fu.DeleteFile(Constants.appPath + "radar_site.dat");
	     	    
	    	    FutureCallback<File> fcb = new FutureCallback<File>()
	    	    {
	    	      public void onCompleted(Exception e, File result)
	    	      {

	    	    	  try{
	    	    		  // On a failed download the summary asks the user to toggle again.
	    	    		  // Because the old file was already deleted, radar_site.dat may be
	    	    		  // missing until a retry succeeds.
	    	    		  if(e != null){
	    	    			  INTL_SITES.setSummary("Radar site download failed - Please toggle again to retry");
	    	    			  return;
	    	    		  }
	    	    		  // A restart is requested because the new site list is only picked up
	    	    		  // when the app starts, as the summary tells the user.
	    	    		  INTL_SITES.setSummary("International Enabled - Please restart PYKL3Radar");
	    	    	  }
	    	    	  catch(Exception E){
	    	    		  E.printStackTrace();
	    	    	  }
	    	    	      
	    	      }

	    	    };
	    	    
	        
	    	    PYKFile p = new PYKFile();
	    	    p.getFileCallbackWithProgress(mContext, "http://files.example/files_0f/radar_site_intl.dat", Constants.appPath+ "radar_site.dat", fcb, null);
	    	    
	        }
	        
	        else{
	        	
	        	ExternalFileManager ext = new ExternalFileManager();
	        	FileUtilities fu = new FileUtilities(context);
	        	fu.DeleteFile(Constants.appPath + "radar_site.dat");
	        	
	        	FutureCallback<File> fcb = new FutureCallback<File>()
	    	    {
	    	      public void onCompleted(Exception e, File result)
	    	      {

	    	    	  try{
	    	    		  if(e != null){
	    	    			  INTL_SITES.setSummary("Radar site download failed - Please toggle again to retry");
	    	    			  return;
	    	    		  }
	    	    		  // Disabling downloads the domestic list back into the same file and asks
	    	    		  // for a restart in the same way.
	    	    		  INTL_SITES.setSummary("International Disabled - Please restart PYKL3Radar");
	    	    	  }
	    	    	  catch(Exception E){
	    	    		  E.printStackTrace();
	    	    	  }
	    	    	  
	    	      }

	    	    };
	    	    
	    	    PYKFile p = new PYKFile();
	    	    p.getFileCallbackWithProgress(mContext, "http://files.example/files_0f/radar_site.dat", Constants.appPath + "radar_site.dat", fcb, null);	        }
	        
	        return true;
		}
	});
    
}
  
  /**
   * Decides whether the ADSB add-on is available, keeping or removing its entry, and returns the
   * result to onCreate. The add-on is enabled only when a stored ADSB key exists and
   * AddonFeatureManager accepts it together with UNIQUE_ID. For example, with no ADSB key stored
   * the check is skipped, the result is false, and both the adsb and premium entries are removed.
   */
  private boolean HandleADSB(SharedPreferences p) {
	  //get addon manager status
	    boolean ADSBENABLED = false;
	    
	   
	    String adsbkey = p.getString("ADSB", null);
	    
	    Preference adsb_master = (Preference) findPreference("adsb");
	    
	    if(adsbkey != null){
	    	
	    	AddonFeatureManager afm = new AddonFeatureManager();
	    	
	    	boolean adsb = afm.RetrieveFeatureStatusFromPreferences("ADSB", adsbkey, UNIQUE_ID);
		    
		    Log.d(LOG_TAG,"ADSBKEY RESULT " + adsb);

		    
		    if(adsb == true){
		    	
		    	ADSBENABLED = true;
		    	adsb_master.setEnabled(true);
		    	adsb_master.setSummary("Automatic Dependent Broadcast Service");
		    	   	
		    }
	    }
	    
	    if(!ADSBENABLED){
	    
	    	// The entry is disabled and given a summary before removal, in case it is not a direct
	    	// child of the root screen and so stays visible.
	    	adsb_master.setEnabled(false);
	    	adsb_master.setSummary("Not available");
 
		    PreferenceScreen ps = getPreferenceScreen();
		    ps.removePreference(adsb_master);
	    } 
	    
	    return ADSBENABLED;
}

/**
 * Opens the given URL in the app's web view activity, passing it as the
 * com.BradaNex.Radar.webview.url extra. It depends on context, which is set in onCreate.
 */
public void ShowUrl(String url)
  {
    Intent urlActivity = new Intent(this.context, PYKL3WebView.class);
    urlActivity.setClass(this.context, PYKL3WebView.class);
    urlActivity.putExtra("com.BradaNex.Radar.webview.url", url);
    Log.d("WEBVIEW", "Webview startActivity>" + url);
    startActivity(urlActivity);
  }

/**
 * Logs the key and returns false, leaving the platform's default click handling in place.
 */
@Override
public boolean onPreferenceClick(Preference pref) {
    Log.d(LOG_TAG, "Preference Click! SHOULD NOT HAVE HIT THIS " + pref.getKey());
  	return false;
  }
  
  /**
   * Logs a color split into its channels; for example, 0x80FF0000 is logged as A:128 R:255 G:0
   * B:0.
   */
  void AnnounceColor(String key, int color)
  {
    Log.i(LOG_TAG, "Color for " + key + " set to A:" + Color.alpha(color) + " R:" + Color.red(color) + " G:" + Color.green(color) + " B:" + Color.blue(color));
  }
 
  void SendToast(String display)
  {
    // A duration of 0 equals Toast.LENGTH_SHORT, so every message here uses the short display
    // time.
    int len = 0;
    Toast toast = Toast.makeText(this.context, display, len);
    toast.show();
  }
}
