/*
 * Android background service that keeps one RadarFileAcquisitionManager per radar product code for
 * the selected site. It drives those managers from a periodic timer, relays their product-changed
 * and notification events to bound clients, and sends SpotterNetwork position reports built from
 * location updates. Clients bind with the ISecondary action and use mSecondaryBinder to choose the
 * site, activate products, set the data provider and pause work; those calls only change fields
 * and manager state. Each tick of the timer built by adjustTimer runs timerActivity, which first
 * sends a position report if one is due. Unless WAIT is set or the provider and config gating
 * fails, the tick then calls WatchDog on the managers and serves any pending history request. A
 * provider change flags a config download that the next tick runs on its own thread, and a nonzero
 * provider keeps acquisition idle until that download succeeds.
 */
package com.BradaNex.RadarEngine;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.BradaNex.Internet.PYKFile;
import com.BradaNex.NexradDecode.RadarOptions;
import com.BradaNex.Radar.Full.Constants;
import com.BradaNex.Radar.Full.ExternalFileManager;
import com.BradaNex.Radar.Full.IRemoteServiceCallback;
import com.BradaNex.Radar.Full.ISecondary;
import com.BradaNex.Radar.Full.Logger;
import com.BradaNex.Radar.Full.R;
import com.BradaNex.Radar.Full.RadarConfig;
import com.BradaNex.Radar.Full.RadarMain;
import com.BradaNex.Radar.Full.Tools;
import com.BradaNex.Radar.Full.VolumeMetaData;
import com.BradaNex.SpotterNetwork.SpotterNetworkPositionReport;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class RadarAcquisitionService extends Service implements LocationListener {
    /**
     * Value placed in Message.arg1 to ask messageHandler to rebuild the timer. arg2 then picks the
     * rate: 1 gives the 5 s period used while data updates are disabled, and 0 gives 1 s.
     * disableUpdates builds these messages.
     */
    protected static final int TIMER_ADJUST = 1001;
    private static final String mLogTag = RadarAcquisitionService.class.getSimpleName();
    /**
     * Obtained from the system in onCreate. Every location method checks it for null first, so
     * without a LocationManager, subscribing and removing updates simply do nothing.
     */
    LocationManager lm;
    /**
     * arg1 value, also placed in what, that makes messageHandler show the Bundle's TEXT string as
     * a long toast. SendShortToast builds these messages.
     */
    private static int TOAST_MESSAGE = 100;
    /**
     * Static context set to the service in onCreate and overwritten with the base context whenever
     * showToast runs. The position report, the config download and the notification call all read
     * it, so it must be set before any of them run.
     */
    private static Context mContext;

    private boolean verbose=false;
    /**
     * Set by the constructor to the newest instance. messageHandler reaches the service's fields
     * and methods through this static field rather than through the enclosing instance.
     */
    public static RadarAcquisitionService rasContext;
    /**
     * Set by EnableSpotterNetwork. timerActivity sends a position report only while this is true,
     * and manageIcon and subscribeToLocationUpdates read it to pick the notification text and the
     * location setup.
     */
    private boolean mSpotterNetworkUpdatesEnabled=false;
    /**
     * Epoch second after which the next position report is due. Starting at 0 means the first tick
     * with reports enabled sends at once.
     */
    private long nextSpotterNetworkIssuance=0;
    /**
     * Null until the first SetRadarSite call; timerActivity runs no acquisition and serves no
     * history while it is null.
     */
    private String currentSelectedRadar = null;
    /**
     * Replaced on every adjustTimer call and cancelled in onUnbind.
     */
    private Timer timer = null;
    /**
     * True between onBind and onUnbind. disableUpdates asks for a timer rate change only while
     * this is set.
     */
    private boolean mBound;
    /**
     * Copy of the site type, assigned together with radarType in SetRadarSite; the type branches
     * there test this copy.
     */
    private int radarTYPE;
    /**
     * Timer period in milliseconds. adjustTimer always overwrites this starting value with 1000 or
     * 5000 before scheduling, so the starting value never reaches the timer.
     */
    private int INTERVAL = 250;
    /**
     * SetRadarSite stores the site type here and in radarTYPE; its early-return check and
     * timerActivity read this field.
     */
    public int radarType = 0;
    /**
     * One-shot flag raised by requestHistory. The next tick that passes the acquisition gating
     * clears it and asks a single manager, chosen by currentRequestedProduct, for its history
     * files.
     */
    private boolean HistoryRequested;
    /**
     * The report-enable value as it was at the last manageIcon call. manageIcon compares it with
     * mSpotterNetworkUpdatesEnabled to detect a change.
     */
    private boolean mSpotterNetworkActiveState;
    /**
     * Reloaded from shared preferences and trimmed on each send attempt; a key shorter than two
     * characters means no report is sent.
     */
    String key_spotternetwork = "0";
    boolean reportsActive = false;
    boolean LOCATIONACTIVE = false;
    /**
     * When true, subscribeToLocationUpdates asks the GPS provider with a 100 m minimum distance;
     * otherwise it asks the network provider with 500 m.
     */
    private boolean FORCEGPS;
    /**
     * Epoch second of the most recent send attempt that had a usable key. GetLatestUpdateTime
     * returns it.
     */
    private long lastSnEventepoch = 0;
    float direction;
    float speed;
    // This is an integer that specifies the product number requested by the client

    private int currentRequestedProduct = 00000;

    public boolean ismRadarUpdatesDisabled() {
		return mRadarUpdatesDisabled;
	}

	// This is a callback registry to allow communication back into the client
    final RemoteCallbackList<IRemoteServiceCallback> mRaCallbacks = new RemoteCallbackList<IRemoteServiceCallback>();
    int mValue = 0;
    
    /**
     * Replaced by each onLocationChanged call. SendSpotterNetworkUpdate sends whatever object is
     * stored here, which is an empty Location until the first fix arrives.
     */
    private Location myLocation=new Location(""); 
    /**
     * Returned to clients by getRadarLocation.
     */
    private Location radarLocation=new Location("");

    // reference to a volume metadata block
    VolumeMetaData vcbref = new VolumeMetaData();
    private int ALERT_MESSAGE=1;
    private int PROGRESS_DIALOG=3;
    Logger log=new Logger("RAS");
    
    // the WAIT state is used to pause background activities for all products
    private boolean WAIT=true;
    /**
     * Set by SetRadarDataProvider when the provider or key changes. The next tick that gets past
     * the WAIT and type checks clears it and starts the config download on a new thread.
     */
    private boolean reloadRadarConfigFile=false;
    /**
     * Must be true before timerActivity runs any manager while the provider is above 0.
     * RetrieveConfigFile clears it on entry and sets it only after a download, parse and directory
     * lookup that all succeed.
     */
    private boolean configFileObtained=false;
    /**
     * Checked by both sound players before anything plays. timerActivity also copies it into the
     * rad objects of zTilt0 and tdwrzTilt0 on every tick.
     */
    private boolean soundsEnabled=true; 
    boolean freeVersion;
    String freeVersionRadar;
    /**
     * Key for the selected provider. RetrieveConfigFile treats "0" as no valid key for providers 1
     * and 2.
     */
    private String DataProviderKey="0"; 	
    /**
     * Set by disableUpdates. While this is true, timerActivity skips every WatchDog call and
     * history request, and manageIcon uses it to pick the notification text.
     */
    private boolean mRadarUpdatesDisabled=false;
   	/**
   	 * Set in onUnbind and never cleared in this class. Once it is set, manageIcon only shows the
   	 * stopping notifications and returns.
   	 */
   	private boolean STOPSERVICE=false;

   	// radar decoding options
    private RadarOptions mRo= new RadarOptions();
    /**
     * Provider 0 needs no config file and is polled immediately. Providers 1 and 2 each need a key
     * and a downloaded, parsed config before timerActivity polls any manager.
     */
    private int RADAR_DATA_PROVIDER=0;
    
    // a database object for radar configuration settings
    private RadarConfig radarConf;

    Tools tool=new Tools(mLogTag);

    // the reflectivity tilts
    RadarFileAcquisitionManager zTilt0,zTilt1,zTilt2,zTilt3;
    /**
     * Starts true while mRadarUpdatesDisabled starts false. As a result the first manageIcon call
     * sees a change and posts the Data Active notification.
     */
    private boolean mRadarUpdateDisabledState=true;


	/**
	 * One fair permit that serializes sendStatusMessage, TriggerCallback and sendRadarProductInfo.
	 * RemoteCallbackList refuses a second beginBroadcast while another broadcast is still open.
	 */
	private Semaphore broadcastSemaphore=new Semaphore(1,true);

    RadarFileAcquisitionManager vTilt0,vTilt1,vTilt2,vTilt3;
    RadarFileAcquisitionManager swTilt0;
    RadarFileAcquisitionManager srmTilt0,srmTilt1,srmTilt2,srmTilt3;
    RadarFileAcquisitionManager vil,echoTops;
    RadarFileAcquisitionManager tdwrzTilt0,tdwrzTilt1,tdwrzTilt2;
    RadarFileAcquisitionManager tdwrvTilt0,tdwrvTilt1,tdwrvTilt2;
    RadarFileAcquisitionManager tdwrlr;
    RadarFileAcquisitionManager ohp,thp,stp;
    RadarFileAcquisitionManager dzdTilt0,dzdTilt1,dzdTilt2,dzdTilt3;
    RadarFileAcquisitionManager dccTilt0,dccTilt1,dccTilt2,dccTilt3;
    RadarFileAcquisitionManager dkdTilt0,dkdTilt1,dkdTilt2,dkdTilt3;
    RadarFileAcquisitionManager dhcTilt0,dhcTilt1,dhcTilt2,dhcTilt3;
    RadarFileAcquisitionManager cr,lrm;
    RadarFileAcquisitionManager sti,hi,md,tvs;
    RadarFileAcquisitionManager ccTilt0,compositez,kdpTilt0,zdrTilt0;

	/**
	 * Built with the no-argument Handler constructor, so it runs on the looper of the thread that
	 * constructs the service. Work posted here, such as location subscription, timer rebuilds and
	 * toasts, therefore leaves the binder and timer threads. The arg1 values tested below are
	 * distinct, so one message triggers at most one action.
	 */
	private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            int value=msg.arg1;
            // arg1 1 comes from EnableSpotterNetwork when reports are switched on, so subscribing
            // happens on this handler's thread.
            if(value==1){
            	if(rasContext.verbose)Log.d("SNSEND","HIT THE HANDLER TO UPDATE POSITION TYPE");
        
            	rasContext.subscribeToLocationUpdates();
            	}
            if(value==TIMER_ADJUST){
            	// arg2 1 selects the slow 5 s period used while data updates are disabled; any
            	// other value gives 1 s.
            	if(msg.arg2==0)adjustTimer(false);
            	else adjustTimer(true);
            	}
            
            if(value==TOAST_MESSAGE){
    			// The text travels in the message Bundle under the key TEXT, which is where
    			// SendShortToast puts it.
    			Bundle b=msg.getData();
    			Toast.makeText(rasContext,b.getString("TEXT"), Toast.LENGTH_LONG).show();
            }

        	}
        }; 
    /**
     * Binder interface that onBind hands to clients whose intent action is the ISecondary class
     * name. Its methods set fields and manager state that timerActivity later reads on the timer
     * thread. They do no downloading themselves.
     */
    private final ISecondary.Stub mSecondaryBinder = new ISecondary.Stub() {
	    	public long returnTime(){
	    		// Whole seconds since the Unix epoch, truncated by integer division; for example,
	    		// 12345678 ms gives 12345.
	    		long seconds=System.currentTimeMillis()/1000;
	    		if(verbose)Log.d(mLogTag,"Current time requested " + seconds);
	    		log.writeLog("Current Time Requested");
	    		return seconds;
	    	}
	    	public void requestHistory(){
	    		// Only raises the flag. The next tick that passes the gating in timerActivity
	    		// performs the download for whatever currentRequestedProduct holds at that moment.
	    		HistoryRequested=true;
	    		log.writeLog("History Requested in RadarAcquisitionService RDA:" + currentSelectedRadar + " PROD " + currentRequestedProduct);
	    		if(verbose)Log.d(mLogTag,"*****History was requested");
	    		}

	    	public void setSounds(boolean snd) {
	    		// Writes into the rad objects of zTilt0 and tdwrzTilt0 only. timerActivity also
	    		// reapplies the flag to those two on every tick that gets past its early returns.
	    		soundsEnabled=snd;		
	    		zTilt0.rad.soundsEnabled=soundsEnabled;
	    		tdwrzTilt0.rad.soundsEnabled=soundsEnabled;
	    		if(verbose)Log.d(mLogTag,"Set Sounds");
	    		}
	    	// this routine sets the radar ID (site).  tracks only the primary site, RDA.
	    	// We also do some housekeeping to ensure each product source is primed and ready to start
	    	// accepting new data for the new RDA ID.
	    	public void SetRadarSite(String site,int type) {
	    		// A call with the same site and type returns before anything is reset, so a
	    		// repeated call keeps the managers and their loops intact. A new site, or a new
	    		// type alone, runs the full reset below.
	    		log.writeLog("Set Radar Site Was " +  currentSelectedRadar + " Is now " + site + " Type=" + type);
	    		// site must be non-null.
	    		if(site.equals(currentSelectedRadar) && type==radarType){
	    			if(verbose)Log.d(mLogTag,"Quit Setting the SetRadarSite!");
	    			return;
	    			}
	    		// Both type fields take the new value before the branches, which test radarTYPE.
	    		currentSelectedRadar=site;
	    		radarTYPE=radarType=type;
	    		verifyRda(currentSelectedRadar);
				if(verbose)Log.d(mLogTag,"Radar Type " +  radarType + "  " + currentSelectedRadar);
	    		// Type 10 stops acquisition. zTilt0 is deactivated and pointed at the placeholder
	    		// site XXXX, and the requested product becomes 0. timerActivity also returns early
	    		// for this type, after the position report check.
	    		if(radarTYPE==10){
	    			currentRequestedProduct=0;
	    			zTilt0.pv.setActive(false);
	    			zTilt0.setRadar("XXXX", radarTYPE);
	    			}
		    	// Type 0 makes zTilt0 (code 940) the active primary product and resets tdwrzTilt0;
		    	// type 1 does the mirror image with tdwrzTilt0 (code 1810). Any type other than 0,
		    	// 1 and 10 leaves both primary managers and currentRequestedProduct untouched.
		    	if(radarTYPE==0){
	    			currentRequestedProduct=940;
	    			zTilt0.pv.setActive(true);
	    			zTilt0.pv.setProductCode(currentRequestedProduct);
	    			zTilt0.setRadar(currentSelectedRadar,radarTYPE);
	    			tdwrzTilt0.Reset();
	    			}
	        	if(radarTYPE==1){
	    			currentRequestedProduct=1810;
	    			tdwrzTilt0.pv.setActive(true);
	    			tdwrzTilt0.pv.setProductCode(currentRequestedProduct);
	    			tdwrzTilt0.setRadar(currentSelectedRadar, radarTYPE);
	    			zTilt0.Reset();
	    			}
	        	if(verbose)Log.d(mLogTag,"*****SET RDA TO " +  currentSelectedRadar + " RADAR TYPE=" + radarTYPE + " PRODCODE " + currentRequestedProduct + " and reset ******");
	 
	    		// Each remaining manager is reset and given the new site and type. setActive is
	    		// not called for them here, except for the four managers at the end. Some groups
	    		// call Reset before setRadar and others call setRadar before Reset.
	    		tdwrzTilt1.Reset();tdwrzTilt1.setRadar(currentSelectedRadar, type);
	    		tdwrzTilt2.Reset();tdwrzTilt2.setRadar(currentSelectedRadar, type);
	    		tdwrvTilt0.Reset();tdwrvTilt0.setRadar(currentSelectedRadar, type);
	    		tdwrvTilt1.Reset();tdwrvTilt1.setRadar(currentSelectedRadar, type);
	    		tdwrvTilt2.Reset();tdwrvTilt2.setRadar(currentSelectedRadar, type);
	    		tdwrlr.Reset();tdwrlr.setRadar(currentSelectedRadar, type);
	    		zTilt1.Reset();zTilt1.setRadar(currentSelectedRadar, type);
	    		zTilt2.Reset();zTilt2.setRadar(currentSelectedRadar, type);
	    		zTilt3.Reset();zTilt3.setRadar(currentSelectedRadar, type);
	    		vTilt0.Reset();vTilt0.setRadar(currentSelectedRadar, type);;
	    		vTilt1.Reset();vTilt1.setRadar(currentSelectedRadar, type);;
	    		vTilt2.Reset();vTilt2.setRadar(currentSelectedRadar, type);;
	    		vTilt3.Reset();vTilt3.setRadar(currentSelectedRadar, type);
	    		swTilt0.Reset();swTilt0.setRadar(currentSelectedRadar, type);
	    		srmTilt0.Reset();srmTilt0.setRadar(currentSelectedRadar, type);
	    		srmTilt1.Reset();srmTilt1.setRadar(currentSelectedRadar, type);
	    		srmTilt2.Reset();srmTilt2.setRadar(currentSelectedRadar, type);
	    		srmTilt3.Reset();srmTilt3.setRadar(currentSelectedRadar, type);
	    		vil.Reset();vil.setRadar(currentSelectedRadar, type);;
	    		echoTops.Reset();echoTops.setRadar(currentSelectedRadar, type);;
	    		ohp.Reset();ohp.setRadar(currentSelectedRadar, type);;
	    		thp.Reset();thp.setRadar(currentSelectedRadar, type);;
	    		stp.Reset();stp.setRadar(currentSelectedRadar, type);
	      		dzdTilt0.setRadar(currentSelectedRadar, type);  dzdTilt0.Reset();
	      		dzdTilt1.setRadar(currentSelectedRadar, type);  dzdTilt1.Reset();
	      		dzdTilt2.setRadar(currentSelectedRadar, type);  dzdTilt2.Reset();
	      		dzdTilt3.setRadar(currentSelectedRadar, type);  dzdTilt3.Reset();
	       		dccTilt0.setRadar(currentSelectedRadar, type);  dccTilt0.Reset();
	      		dccTilt1.setRadar(currentSelectedRadar, type);  dccTilt1.Reset();
	      		dccTilt2.setRadar(currentSelectedRadar, type);  dccTilt2.Reset();
	      		dccTilt3.setRadar(currentSelectedRadar, type);  dccTilt3.Reset();
	      		dkdTilt0.setRadar(currentSelectedRadar, type);  dkdTilt0.Reset();
	      		dkdTilt1.setRadar(currentSelectedRadar, type);  dkdTilt1.Reset();
	      		dkdTilt2.setRadar(currentSelectedRadar, type);  dkdTilt2.Reset();
	      		dkdTilt3.setRadar(currentSelectedRadar, type);  dkdTilt3.Reset();
	      		dhcTilt0.setRadar(currentSelectedRadar, type);  dhcTilt0.Reset();
	      		dhcTilt1.setRadar(currentSelectedRadar, type);  dhcTilt1.Reset();
	      		dhcTilt2.setRadar(currentSelectedRadar, type);  dhcTilt2.Reset();
	      		dhcTilt3.setRadar(currentSelectedRadar, type);  dhcTilt3.Reset();
	      		cr.setRadar(currentSelectedRadar, type);  cr.Reset();
	      		lrm.setRadar(currentSelectedRadar, type);  lrm.Reset();
	      		// sti, hi, md and tvs are switched active on every site change, whatever the
	      		// client had set for them before.
	      		sti.Reset();
	    		sti.setRadar(currentSelectedRadar, type);
	    		sti.pv.setActive(true);
	      		hi.Reset();
	    		hi.setRadar(currentSelectedRadar, type);
	    		hi.pv.setActive(true);
	    		md.Reset();
	    		md.setRadar(currentSelectedRadar, type);
	    		md.pv.setActive(true);
	    		tvs.Reset();
	    		tvs.setRadar(currentSelectedRadar, type);
	    		tvs.pv.setActive(true);
	    	
	    		}
	    	// indicates whether the free version is being used
	    	public void FreeVersionInfo(boolean freeVer,String freeVersionSite){
	    		if(verbose)Log.d(mLogTag,"Free version=" + freeVer + " FreeSite:" + freeVersionSite);
	    		freeVersion=freeVer;
	    		freeVersionRadar=freeVersionSite;
	    		log.writeLog("FreeversionInfo " + freeVer);
	    		}
	    	public void DrawingParameters(){
	    		}
	    	// the SetRequestedProduct function activates the modules responsible for generating
	    	// the products which are actually being used.
	    	public void setRequestedProduct(int productNumber){
	    		log.writeLog("setRequestedProduct "+ productNumber);
	    		// The field starts from the literal 00000, which is an octal zero. The new code is
	    		// stored even when it matches no manager below, and timerActivity uses it to pick
	    		// the manager for the next history request.
	    		currentRequestedProduct=productNumber;
	    		if(verbose)Log.d(mLogTag,"SetRequested Product to " + currentRequestedProduct);
	    		
	    		// Each branch only activates the matching manager and nothing is deactivated, so
	    		// products requested earlier stay active until a Set… method turns them off. For
	    		// example, 1591 activates dzdTilt1 alone. The codes are the ones each manager
	    		// received in onCreate.
	    		if(productNumber==990){
	    			vTilt0.pv.setActive(true);
	    			if(verbose)Log.d(mLogTag,"Request vTilt0" + productNumber);
	    			}
	    		if(productNumber==991){
	    			vTilt1.pv.setActive(true);
	    			if(verbose)Log.d(mLogTag,"Request vTilt1" + productNumber);
	    			}
	    		if(productNumber==992){
	    			vTilt2.pv.setActive(true);
	    			if(verbose)Log.d(mLogTag,"Request vTilt2" + productNumber);
	    			}
	    		if(productNumber==993){
	    			vTilt3.pv.setActive(true);
	    			if(verbose)Log.d(mLogTag,"Request vTilt3" + productNumber);
	    			}	    		
	    		if(productNumber==1820){
	    			tdwrvTilt0.pv.setActive(true);
	    			if(verbose)Log.d(mLogTag,"Request tdwrvTilt0" + productNumber);
	    			}
	    		if(productNumber==1821){
	    			tdwrvTilt1.pv.setActive(true);
	    			if(verbose)Log.d(mLogTag,"Request tdwrvTilt1" + productNumber);
	    			}
	    		if(productNumber==1822){
	    			tdwrvTilt2.pv.setActive(true);
	    			if(verbose)Log.d(mLogTag,"Request tdwrvTilt2" + productNumber);
	    			}
	    		if(productNumber==940){
	    			zTilt0.pv.setActive(true);
	    			if(verbose)Log.d(mLogTag,"Request zTilt0" + productNumber);
	    			}
	    		if(productNumber==941){
	    			zTilt1.pv.setActive(true);
	    			if(verbose)Log.d(mLogTag,"Request zTilt1" + productNumber);
	    			}
	    		if(productNumber==942){
	    			zTilt2.pv.setActive(true);
	    			if(verbose)Log.d(mLogTag,"Request zTilt2" + productNumber);
	    			}
	    		if(productNumber==943){
	    			zTilt3.pv.setActive(true);
	    			if(verbose)Log.d(mLogTag,"Request zTilt3" + productNumber);
	    			}
	    		if(productNumber==1810){
	    			tdwrzTilt0.pv.setActive(true);
	    			if(verbose)Log.d(mLogTag,"Request tdwrzTilt0" + productNumber);
	    			}
	    		if(productNumber==1811){
	    			tdwrzTilt1.pv.setActive(true);
	    			if(verbose)Log.d(mLogTag,"Request tdwrzTilt1" + productNumber);
	    			}
	    		if(productNumber==1812){
	    			tdwrzTilt2.pv.setActive(true);
	    			if(verbose)Log.d(mLogTag,"Request tdwrzTilt2" + productNumber);
	    			}
	    		if(productNumber==300){
	    			swTilt0.pv.setActive(true);
	    			if(verbose)Log.d(mLogTag,"Request swTilt0" + productNumber);
	    			}
	    		if(productNumber==560){
	    			srmTilt0.pv.setActive(true);
	    			if(verbose)Log.d(mLogTag,"Request srmTilt0" + productNumber);
	    			}
	    		if(productNumber==561){
	    			srmTilt1.pv.setActive(true);
	    			if(verbose)Log.d(mLogTag,"Request srmTilt1" + productNumber);
	    			}
	    		if(productNumber==562){
	    			srmTilt2.pv.setActive(true);
	    			if(verbose)Log.d(mLogTag,"Request srmTilt2" + productNumber);
	    			}
	    		if(productNumber==563){
	    			srmTilt3.pv.setActive(true);
	    			if(verbose)Log.d(mLogTag,"Request srmTilt3" + productNumber);
	    			}
	    		if(productNumber==134){
	    			vil.pv.setActive(true);
	    			if(verbose)Log.d(mLogTag,"Request vil" + productNumber);
	    			}
	    		if(productNumber==135){
	    			echoTops.pv.setActive(true);
	    			if(verbose)Log.d(mLogTag,"Request echoTops" + productNumber);
	    			}
	    		if(productNumber==78){
	    			ohp.pv.setActive(true);
	    			if(verbose)Log.d(mLogTag,"Request OHP" + productNumber);
	    			}
	    		if(productNumber==79){
	    			thp.pv.setActive(true);
	    			if(verbose)Log.d(mLogTag,"Request THP" + productNumber);
	    			}
	    		if(productNumber==80){
	    			stp.pv.setActive(true);
	    			if(verbose)Log.d(mLogTag,"Request STP" + productNumber);
	    			}
	    		if(productNumber==1590){
	    			dzdTilt0.pv.setActive(true);
	    			if(verbose)Log.d(mLogTag,"Request DZD0" + productNumber);
	    		}
	    		if(productNumber==1591){
	    			dzdTilt1.pv.setActive(true);
	    			if(verbose)Log.d(mLogTag,"Request DZD1" + productNumber);
	    		}

	    		if(productNumber==1592){
	    			dzdTilt2.pv.setActive(true);
	    			if(verbose)Log.d(mLogTag,"Request DZD2" + productNumber);
	    		}
	    		if(productNumber==1593){
	    			dzdTilt3.pv.setActive(true);
	    			if(verbose)Log.d(mLogTag,"Request DZD3" + productNumber);
	    		}
	    		
	    		
	    		if(productNumber==1610){
	    			dccTilt0.pv.setActive(true);
	    			if(verbose)Log.d(mLogTag,"Request dcc0" + productNumber);
	    		}
	    		if(productNumber==1611){
	    			dccTilt1.pv.setActive(true);
	    			if(verbose)Log.d(mLogTag,"Request dcc1" + productNumber);
	    		}
	    		if(productNumber==1612){
	    			dccTilt2.pv.setActive(true);
	    			if(verbose)Log.d(mLogTag,"Request dcc2" + productNumber);
	    		}
	    		if(productNumber==1613){
	    			dccTilt3.pv.setActive(true);
	    			if(verbose)Log.d(mLogTag,"Request dcc3" + productNumber);
	    		}

	    		if(productNumber==1630){
	    			dkdTilt0.pv.setActive(true);
	    			if(verbose)Log.d(mLogTag,"Request dkd0" + productNumber);
	    		}
	    		if(productNumber==1631){
	    			dkdTilt1.pv.setActive(true);
	    			if(verbose)Log.d(mLogTag,"Request dkd1" + productNumber);
	    		}
	    		if(productNumber==1632){
	    			dkdTilt2.pv.setActive(true);
	    			if(verbose)Log.d(mLogTag,"Request dkd2" + productNumber);
	    		}
	    		if(productNumber==1633){
	    			dkdTilt3.pv.setActive(true);
	    			if(verbose)Log.d(mLogTag,"Request dkd3" + productNumber);
	    		}
	    		
	    		if(productNumber==1650){
	    			dhcTilt0.pv.setActive(true);
	    			if(verbose)Log.d(mLogTag,"Request dhc0" + productNumber);
	    		}
	    		if(productNumber==1651){
	    			dhcTilt1.pv.setActive(true);
	    			if(verbose)Log.d(mLogTag,"Request dhc1" + productNumber);
	    		}
	    		if(productNumber==1652){
	    			dhcTilt2.pv.setActive(true);
	    			if(verbose)Log.d(mLogTag,"Request dhc2" + productNumber);
	    		}
	    		if(productNumber==1653){
	    			dhcTilt3.pv.setActive(true);
	    			if(verbose)Log.d(mLogTag,"Request dhc3" + productNumber);
	    		}

	    		
	    		if(productNumber==37){
	    			cr.pv.setActive(true);
	    			if(verbose)Log.d(mLogTag,"Request cr" + productNumber);
	    			}
	    		if(productNumber==90){
	    			lrm.pv.setActive(true);
	    			if(verbose)Log.d(mLogTag,"Request lrm" + productNumber);
	    			}
	    		if(productNumber==58){
	    			sti.pv.setActive(true);
	    			if(verbose)Log.d(mLogTag,"Request sti" + productNumber);
	    			}
	    		if(productNumber==59){
	    			hi.pv.setActive(true);
	    			if(verbose)Log.d(mLogTag,"Request hi" + productNumber);
	    			}
	    		if(productNumber==141){
	    			md.pv.setActive(true);
	    			if(verbose)Log.d(mLogTag,"Request md" + productNumber);
	    			}
	    		if(productNumber==61){
	    			tvs.pv.setActive(true);
	    			if(verbose)Log.d(mLogTag,"Request tvs" + productNumber);
	    			}
	    		if(productNumber==186){
	    			tdwrlr.pv.setActive(true);
	    			if(verbose)Log.d(mLogTag,"Request tdwrlr" + productNumber);
	    			}
	    		
	    		}
	    	
	    	public int requestCurrentScanNumber() {
	    		log.writeLog("requestCurrentScanNumber");
	    		if(verbose)Log.e(mLogTag,"SHOULD NOT HAVE HIT THIS requestCurrentScanNumber 0");
	    		return 0;
	    		}
	    	public void basicTypes(int anInt,long aLong,boolean aBool,float aFloat,double aDouble,String aString){
	    		return;
	    		}
	    	public Location getRadarLocation() {
	    		log.writeLog("getRadarLocation " + radarLocation.getLatitude() + "/" + radarLocation.getLongitude());
	    		if(verbose)Log.e(mLogTag,"getRadarLocation " + radarLocation.getLatitude() + "/" + radarLocation.getLongitude());
	    		return radarLocation;
	    		}
	    	public int getPid() {
	    		return 0;
	    		}
	    	
	    	// the following routines activate or deactivate the indicated products.  Deactivating products
	    	// which are no longer needed saves bandwidth
	    	
	    	public void shutDown() {
	    		if(verbose)Log.e(mLogTag,"shutDown called");
	    		log.writeLog("Shutdown called");
	    		}
	    	// Each Set… method below switches one manager on or off through its pv flag. Unlike
	    	// setRequestedProduct, these methods can deactivate, and they leave
	    	// currentRequestedProduct unchanged, so they do not affect which manager serves
	    	// history.
	    	public void SetzTilt0(boolean f) {
	    		log.writeLog("setZTilt0 " + f);
	    		if(verbose)Log.d(mLogTag,"SETZTILT0");
	    		zTilt0.pv.setActive(f);
	    		}
	    	public void SetzTilt1(boolean f) {
	    		if(verbose)Log.d(mLogTag,"SETZTILT1");
	    		zTilt1.pv.setActive(f);
	    		}
	    	public void SetzTilt2(boolean f) {
	    		if(verbose)Log.d(mLogTag,"SETZTILT2");
	    		zTilt2.pv.setActive(f);
	    		}
	    	public void SetzTilt3(boolean f) {
	    		if(verbose)Log.d(mLogTag,"SETZTILT3");
	    		zTilt3.pv.setActive(f);
	    		}
	    	public void SetvTilt0(boolean f) {
	    		if(verbose)Log.d(mLogTag,"SETVTILT0");
	    		vTilt0.pv.setActive(f);
	    		}
	    	public void SetvTilt1(boolean f) {
	    		if(verbose)Log.d(mLogTag,"SETVTILT1");
	    		vTilt1.pv.setActive(f);
	    		}
	    	public void SetvTilt2(boolean f) {
	    		if(verbose)Log.d(mLogTag,"SETVTILT2");
	    		vTilt2.pv.setActive(f);
	    		}
	    	public void SetvTilt3(boolean f) {
	    		if(verbose)Log.d(mLogTag,"SETVTILT3");
	    		vTilt3.pv.setActive(f);
	    		}
	    	public void SetsrmTilt0(boolean f) {
	    		if(verbose)Log.d(mLogTag,"SETSRMTILT0");
	    		srmTilt0.pv.setActive(f);
	    		}
	    	public void SetsrmTilt1(boolean f) {
	    		if(verbose)Log.d(mLogTag,"SETSRMTILT1");
	    		srmTilt1.pv.setActive(f);
	    		}
	    	public void SetsrmTilt2(boolean f) {
	    		if(verbose)Log.d(mLogTag,"SETSRMTILT2");
	    		srmTilt2.pv.setActive(f);
	    		}
	    	public void SetsrmTilt3(boolean f) {
	    		if(verbose)Log.d(mLogTag,"SETSRMTILT3");
	    		srmTilt3.pv.setActive(f);
	    		}
	    	public void SetswTilt0(boolean f) {
	    		if(verbose)Log.d(mLogTag,"SETSWTILT0");
	    		swTilt0.pv.setActive(f);
	    		}
	    	public void SetVil(boolean f) {
	    		if(verbose)Log.d(mLogTag,"SETVIL");
	    		vil.pv.setActive(f);
	    		}
	    	public void SetEet(boolean f) {
	    		if(verbose)Log.d(mLogTag,"SetEET");
	    		echoTops.pv.setActive(f);
	    		}
			public void SetOhp(boolean f) {
				if(verbose)Log.d(mLogTag,"SETOHP");
				ohp.pv.setActive(f);
				}
			public void SetThp(boolean f) {
				if(verbose)Log.d(mLogTag,"SETTHP");
				thp.pv.setActive(f);
				}
			public void SetStp(boolean f) {
				if(verbose)Log.d(mLogTag,"SETSTP");
				stp.pv.setActive(f);
				}
			public void SetdzdTilt0(boolean f) {
				if(verbose)Log.d(mLogTag,"SETDZD0");
				dzdTilt0.pv.setActive(f);
				}
			public void SetdzdTilt1(boolean f) {
				if(verbose)Log.d(mLogTag,"SETDZD1");
				dzdTilt1.pv.setActive(f);
				}
			public void SetdzdTilt2(boolean f) {
				if(verbose)Log.d(mLogTag,"SETDZD2");
				dzdTilt2.pv.setActive(f);
				}
			public void SetdzdTilt3(boolean f) {
				if(verbose)Log.d(mLogTag,"SETDZD3");
				dzdTilt3.pv.setActive(f);
				}
		
			public void SetdccTilt0(boolean f) {
				if(verbose)Log.d(mLogTag,"SETdcc0");
				dccTilt0.pv.setActive(f);
				}
			public void SetdccTilt1(boolean f) {
				if(verbose)Log.d(mLogTag,"SETdcc1");
				dccTilt1.pv.setActive(f);
				}
			public void SetdccTilt2(boolean f) {
				if(verbose)Log.d(mLogTag,"SETdcc2");
				dccTilt2.pv.setActive(f);
				}
			public void SetdccTilt3(boolean f) {
				if(verbose)Log.d(mLogTag,"SETdcc3");
				dccTilt3.pv.setActive(f);
				}
			
			public void SetdkdTilt0(boolean f) {
				if(verbose)Log.d(mLogTag,"SETdkd0");
				dkdTilt0.pv.setActive(f);
				}
			public void SetdkdTilt1(boolean f) {
				if(verbose)Log.d(mLogTag,"SETdkd1");
				dkdTilt1.pv.setActive(f);
				}
			public void SetdkdTilt2(boolean f) {
				if(verbose)Log.d(mLogTag,"SETdkd2");
				dkdTilt2.pv.setActive(f);
				}
			public void SetdkdTilt3(boolean f) {
				if(verbose)Log.d(mLogTag,"SETdkd3");
				dkdTilt3.pv.setActive(f);
				}
			
			public void SetdhcTilt0(boolean f) {
				if(verbose)Log.d(mLogTag,"SETdhc0");
				dhcTilt0.pv.setActive(f);
				}
			public void SetdhcTilt1(boolean f) {
				if(verbose)Log.d(mLogTag,"SETdhc1");
				dhcTilt1.pv.setActive(f);
				}
			public void SetdhcTilt2(boolean f) {
				if(verbose)Log.d(mLogTag,"SETdhc2");
				dhcTilt2.pv.setActive(f);
				}
			public void SetdhcTilt3(boolean f) {
				if(verbose)Log.d(mLogTag,"SETdhc3");
				dhcTilt3.pv.setActive(f);
				}
			
			
			public void Setcr(boolean f) {
				if(verbose)Log.d(mLogTag,"SETcr");
				cr.pv.setActive(f);
				}
			
			
			public void Setlrm(boolean f) {
				if(verbose)Log.d(mLogTag,"SetLRM");
				lrm.pv.setActive(f);
				}
			
			
			public void SetSti(boolean f) {
				if(verbose)Log.d(mLogTag,"SETSTI");
				sti.pv.setActive(f);
				}

			public void SetHi(boolean f) {
				if(verbose)Log.d(mLogTag,"SETHI");
				hi.pv.setActive(f);
				}	

				public void SetMd(boolean f) {
				if(verbose)Log.d(mLogTag,"SETMD");
				md.pv.setActive(f);
				}

				public void SetTvs(boolean f) {
				if(verbose)Log.d(mLogTag,"SETTvs");
				tvs.pv.setActive(f);
				}
			
			
			
			public void SetTdwrzTilt0(boolean f) {
				log.writeLog("setTdwrZTilt0" + f);
				if(verbose)Log.d(mLogTag,"SETTDWRZ0");
				tdwrzTilt0.pv.setActive(f);
				}
			public void SetTdwrzTilt1(boolean f) {
				if(verbose)Log.d(mLogTag,"SETTDWRZ1");
				tdwrzTilt1.pv.setActive(f);
				}
			public void SetTdwrzTilt2(boolean f) {
				if(verbose)Log.d(mLogTag,"DETTDWRZ2");
				tdwrzTilt2.pv.setActive(f);
				}
			
			
			
			public void SetTdwrvTilt0(boolean f) {
				if(verbose)Log.d(mLogTag,"SETTDWRV0");
				tdwrvTilt0.pv.setActive(f);
				}
			public void SetTdwrvTilt1(boolean f) {
				if(verbose)Log.d(mLogTag,"SETTDWRV1");
				tdwrvTilt1.pv.setActive(f);
				}
			public void SetTdwrvTilt2(boolean f) {
				if(verbose)Log.d(mLogTag,"SETTDWRV2");
				tdwrvTilt2.pv.setActive(f);
				}
			public void SetTdwrLr(boolean f) {
				if(verbose)Log.d(mLogTag,"SETtdwrlr");
				tdwrlr.pv.setActive(f);
				}
			// SetMeso, SetHail and SetScit toggle the same managers as SetMd, SetHi and SetSti, so
			// whichever call of a pair comes last decides the state.
			public void SetMeso(boolean f) {
				if(verbose)Log.d(mLogTag,"SETMD");
				md.pv.setActive(f);
				}
			public void SetHail(boolean f) {
				if(verbose)Log.d(mLogTag,"SETHI");
				hi.pv.setActive(f);
				}
			public void SetScit(boolean f) {
				if(verbose)Log.d(mLogTag,"SETsti");
				sti.pv.setActive(f);
				}
			
			// This routine is key in turning on and off Spotter Network Reports
			 public void EnableSpotterNetwork(boolean loc_enabled,boolean gps_enabled){
				 	log.writeLog("enableSpotterNetwork " + loc_enabled + "  GPS " + gps_enabled);
				    if(verbose)Log.d(mLogTag,"Enabled SPotterNetwork=" + loc_enabled);
				    // needUpdate becomes true when either flag differs from its stored value, and
				    // only then is a message posted. arg1 is 1 when reports are on, so
				    // messageHandler subscribes to location updates on its own thread. A change of
				    // FORCEGPS alone while reports stay on also resubscribes through that message.
				    boolean needUpdate=false;
					   if(mSpotterNetworkUpdatesEnabled!=loc_enabled)needUpdate=true;
					   if(FORCEGPS!=gps_enabled)needUpdate=true;
					   mSpotterNetworkUpdatesEnabled=loc_enabled;
					   FORCEGPS=gps_enabled;
					   if(needUpdate){
						   mSpotterNetworkUpdatesEnabled=loc_enabled;
						   Message msg=new Message();
						   if(loc_enabled)msg.arg1=1;
						   else msg.arg1=0;
	            	    	messageHandler.sendMessage(msg);
	            	    	if(verbose)Log.d("SNSEND","ENABLE SPOTTER NETWORK NEED UPDATE");
	            	    	}
					 // Runs on every call. manageIcon compares against the states it last
					 // recorded, so the notification changes, and location updates are removed
					 // when reports turn off, only on a real change.
					 manageIcon();
					            }			
	    	public void disableUpdates(boolean dataDisable,boolean shutdown){
   			 	log.writeLog("Disable Updates Called with " + dataDisable);
	    		if(verbose)Log.d(mLogTag,"disableUpdates=" + dataDisable);
	    		// The timer is rebuilt only while a client is bound, and the request goes through
	    		// messageHandler with arg2 1 asking for the 5 s period. The flag itself is set
	    		// after the message is posted, and later ticks read it.
	    		if(mBound){
	    	    	Message msg=new Message();
	    	    	msg.arg1=TIMER_ADJUST;
	    	    	if(dataDisable)msg.arg2=1;else msg.arg2=0;
	    	    		messageHandler.sendMessage(msg);
	    	    	}
	    		mRadarUpdatesDisabled=dataDisable;
				manageIcon();
	    		}


			@Override
			public void SetEvaps(boolean evapEnable) {
				// Sets the evaps flag on the RadarOptions object that onCreate passed to every
				// manager at construction.
				mRo.evaps=evapEnable;
				new Logger(mLogTag).writeLog("EVAPS enabled = " + evapEnable);
			}

			public void SetRadarDataProvider(int rdp, String key) throws RemoteException {
				if(verbose)Log.d(mLogTag,"SetRadarDataProvider=" + rdp + " Key=" + key);
				
				// A nonzero provider without a key falls back to provider 0 and returns before the
				// managers are told and before a config reload is flagged.
				if(rdp>0 && key==null ){
					RADAR_DATA_PROVIDER=0;
					return;
					}

				// Null-safe key comparison: when both the provider and the key match the stored
				// ones, nothing happens, so repeating a call does not trigger another download.
				// Example: (1, "k") after (0, "0") passes this test, and a second (1, "k") returns
				// here.
				if(RADAR_DATA_PROVIDER==rdp && (key==null ? DataProviderKey==null : key.equals(DataProviderKey)))return;
				RADAR_DATA_PROVIDER=rdp;
				DataProviderKey=key;
				UpdateDataProviderInfo();
				// The download does not happen here. The next timer tick that passes the WAIT and
				// type checks starts SpawnConfigFileRetrieval on its own thread.
				reloadRadarConfigFile=true;							
				}
			// a routine to allow the number of looping frames to be adjusted
			public void SetMaxLoopingFrames(int loopframes){
				log.writeLog("Set Max Loop Frames " + loopframes);
				if(verbose)Log.i(mLogTag,"Maximum Number of Looping Frames Set to " + loopframes);
				// The same value goes to every manager, stored without range checks; each manager
				// decides what to do with it.
				zTilt0.maxloopingframes=loopframes;
				zTilt1.maxloopingframes=loopframes;
				zTilt2.maxloopingframes=loopframes;
				zTilt3.maxloopingframes=loopframes;

				tdwrzTilt0.maxloopingframes=loopframes;
				tdwrzTilt1.maxloopingframes=loopframes;
				tdwrzTilt2.maxloopingframes=loopframes;
				tdwrlr.maxloopingframes=loopframes;

				vTilt0.maxloopingframes=loopframes;
				vTilt1.maxloopingframes=loopframes;
				vTilt2.maxloopingframes=loopframes;
				vTilt3.maxloopingframes=loopframes;

				tdwrvTilt0.maxloopingframes=loopframes;
				tdwrvTilt1.maxloopingframes=loopframes;
				tdwrvTilt2.maxloopingframes=loopframes;

				srmTilt0.maxloopingframes=loopframes;
				srmTilt1.maxloopingframes=loopframes;
				srmTilt2.maxloopingframes=loopframes;
				srmTilt3.maxloopingframes=loopframes;

				swTilt0.maxloopingframes=loopframes;
				vil.maxloopingframes=loopframes;
				echoTops.maxloopingframes=loopframes;
				ohp.maxloopingframes=loopframes;
				thp.maxloopingframes=loopframes;
				stp.maxloopingframes=loopframes;

				dzdTilt0.maxloopingframes = loopframes;
				dzdTilt1.maxloopingframes = loopframes;
				dzdTilt2.maxloopingframes = loopframes;
				dzdTilt3.maxloopingframes = loopframes;

				dccTilt0.maxloopingframes = loopframes;
				dccTilt1.maxloopingframes = loopframes;
				dccTilt2.maxloopingframes = loopframes;
				dccTilt3.maxloopingframes = loopframes;

				dkdTilt0.maxloopingframes = loopframes;
				dkdTilt1.maxloopingframes = loopframes;
				dkdTilt2.maxloopingframes = loopframes;
				dkdTilt3.maxloopingframes = loopframes;

				dhcTilt0.maxloopingframes = loopframes;
				dhcTilt1.maxloopingframes = loopframes;
				dhcTilt2.maxloopingframes = loopframes;
				dhcTilt3.maxloopingframes = loopframes;

				cr.maxloopingframes=loopframes;
				lrm.maxloopingframes=loopframes;
				sti.maxloopingframes=loopframes;
				hi.maxloopingframes=loopframes;
				md.maxloopingframes=loopframes;
				tvs.maxloopingframes=loopframes;

				}

			public void SetFiltering(boolean f){
				log.writeLog("setFiltering" + f);
				// Only zTilt0, tdwrzTilt0 and tdwrlr receive the low-return filter setting.
				zTilt0.rad.filter_low_returns=f;
				tdwrzTilt0.rad.filter_low_returns=f;
				tdwrlr.rad.filter_low_returns=f;		
				}
			
			public void SetWait(boolean f){
				log.writeLog("Set Wait " + f);
				if(verbose)Log.d(mLogTag,"Set Wait = " + f);
				// WAIT starts true, so no product is acquired until a client calls SetWait(false).
				// Setting it true pauses acquisition from the next tick on, while position reports
				// continue because their check comes before the WAIT return.
				WAIT=f;
				}
	
	    	public void registerCallback(IRemoteServiceCallback cb) {
	    		log.writeLog("registerCallback");
	    		Log.d(mLogTag,"registerCallback IremoteServiceCallback");
	            // Null callbacks are ignored. Registering is the only way a client starts
	            // receiving productChanged, status strings and product bundles.
	            if (cb != null) mRaCallbacks.register(cb);
	        	}
	    	public void unregisterCallback(IRemoteServiceCallback cb) {
	    		log.writeLog("unregisterCallback");
	    		Log.d(mLogTag,"unregisterCallback IremoteServiceCallback");
	            if (cb != null) mRaCallbacks.unregister(cb);
	        	}


	    };

	public RadarAcquisitionService(){
		if(verbose)Log.d(mLogTag,"Initializing RadarAcquisitionService instance");
		// Runs before onCreate. Publishing this instance here is what lets messageHandler reach
		// the service.
		rasContext=this;
		}
	    

 	/**
 	 * Posts to a Handler on the main looper, so the toast is shown there whatever thread calls
 	 * this method. The posted Runnable reads the static mContext when it runs, not when it was
 	 * posted.
 	 */
 	void showToast(String msg){
		   final String text=msg;
		   mContext=getBaseContext();
		   if (mContext != null) {
			   Handler handler = new Handler(Looper.getMainLooper());
			   handler.post(new Runnable() {
			        public void run() {
						 Toast.makeText(mContext, text, Toast.LENGTH_LONG).show();
			        }
			   });
		   } else {
			 Log.w(mLogTag, "Context was null");
		   }
 	}
    
    // ***********************************************************************************************************************
 	// Once the service is created, we create the many product objects whose data is displayed by the client.
 	// ***********************************************************************************************************************
	@Override
    public void onCreate() {
       super.onCreate();
   		log.writeLog("onCreate");
		if(verbose)Log.i(mLogTag,"Create Radar Acquisition Service");
		  radarLocation=myLocation;
    	  // fm and radarConf are shared by every manager created below. mContext must be set here
    	  // before any download or notification uses it.
    	  mContext=this;    	  
    	  fm=new ExternalFileManager();
    	  radarConf=new RadarConfig();
    	  // create all the radar objects.  Only those actually activated will do anything
   	  	  zTilt0=new RadarFileAcquisitionManager(940,fm,radarConf,this, mRo);
   	  	  // Each manager is built with the product code it serves. setRequestedProduct,
   	  	  // SetRadarSite and the history dispatch in timerActivity compare against these same
   	  	  // codes, so changing a code here means changing it in those places too.
   	  	  zTilt1=new RadarFileAcquisitionManager(941,fm,radarConf,this,mRo);
   	  	  zTilt2=new RadarFileAcquisitionManager(942,fm,radarConf,this,mRo);
   	  	  tdwrzTilt0=new RadarFileAcquisitionManager(1810,fm,radarConf,this,mRo);
   	  	  tdwrzTilt1=new RadarFileAcquisitionManager(1811,fm,radarConf,this,mRo);
   	  	  tdwrzTilt2=new RadarFileAcquisitionManager(1812,fm,radarConf,this,mRo);
   	  	  zTilt3=new RadarFileAcquisitionManager(943,fm,radarConf,this,mRo);
   	  	  vTilt0=new RadarFileAcquisitionManager(990,fm,radarConf,this,mRo);
   	  	  vTilt1=new RadarFileAcquisitionManager(991,fm,radarConf,this,mRo);
   	  	  vTilt2=new RadarFileAcquisitionManager(992,fm,radarConf,this,mRo);
   	  	  tdwrvTilt0=new RadarFileAcquisitionManager(1820,fm,radarConf,this,mRo);
   	  	  tdwrvTilt1=new RadarFileAcquisitionManager(1821,fm,radarConf,this,mRo);
   	  	  tdwrvTilt2=new RadarFileAcquisitionManager(1822,fm,radarConf,this,mRo);
   	  	  vTilt3=new RadarFileAcquisitionManager(993,fm,radarConf,this,mRo);
   	  	  swTilt0=new RadarFileAcquisitionManager(300,fm,radarConf,this,mRo);
   	  	  srmTilt0=new RadarFileAcquisitionManager(560,fm,radarConf,this,mRo);
   	  	  srmTilt1=new RadarFileAcquisitionManager(561,fm,radarConf,this,mRo);
   	  	  srmTilt2=new RadarFileAcquisitionManager(562,fm,radarConf,this,mRo);
   	  	  srmTilt3=new RadarFileAcquisitionManager(563,fm,radarConf,this,mRo);
   	  	  echoTops=new RadarFileAcquisitionManager(135,fm,radarConf,this,mRo);
   	  	  vil=new RadarFileAcquisitionManager(134,fm,radarConf,this,mRo);
   	  	  ohp=new RadarFileAcquisitionManager(78,fm,radarConf,this,mRo);
   	  	  thp=new RadarFileAcquisitionManager(79,fm,radarConf,this,mRo);
   	  	  stp=new RadarFileAcquisitionManager(80,fm,radarConf,this,mRo);
    	  dzdTilt0 = new RadarFileAcquisitionManager(1590, fm, radarConf,this,mRo);

	      dccTilt0 = new RadarFileAcquisitionManager(1610, fm, radarConf,this,mRo);
	      dkdTilt0 = new RadarFileAcquisitionManager(1630, fm, radarConf,this,mRo);
	      dhcTilt0 = new RadarFileAcquisitionManager(1650, fm, radarConf,this,mRo);
		  
	      dzdTilt1 = new RadarFileAcquisitionManager(1591, fm, radarConf,this,mRo);
	      dccTilt1 = new RadarFileAcquisitionManager(1611, fm, radarConf,this,mRo);
	      dkdTilt1 = new RadarFileAcquisitionManager(1631, fm, radarConf,this,mRo);
	      dhcTilt1 = new RadarFileAcquisitionManager(1651, fm, radarConf,this,mRo);

   	  	  dzdTilt2 = new RadarFileAcquisitionManager(1592, fm, radarConf,this,mRo);
	      dccTilt2 = new RadarFileAcquisitionManager(1612, fm, radarConf,this,mRo);
		  dkdTilt2 = new RadarFileAcquisitionManager(1632, fm, radarConf,this,mRo);
		  dhcTilt2 = new RadarFileAcquisitionManager(1652, fm, radarConf,this,mRo);
		  
		  dzdTilt3 = new RadarFileAcquisitionManager(1593, fm, radarConf,this,mRo);
	      dccTilt3 = new RadarFileAcquisitionManager(1613, fm, radarConf,this,mRo);
		  dkdTilt3 = new RadarFileAcquisitionManager(1633, fm, radarConf,this,mRo);
		  dhcTilt3 = new RadarFileAcquisitionManager(1653, fm, radarConf,this,mRo);
		  
   	  	  cr=new RadarFileAcquisitionManager(37,fm,radarConf,this,mRo);
   	  	  lrm=new RadarFileAcquisitionManager(90,fm,radarConf,this,mRo);

   	  	  sti=new RadarFileAcquisitionManager(58,fm,radarConf,this,mRo);
   	  	  hi=new RadarFileAcquisitionManager(59,fm,radarConf,this,mRo);
   	  	  md=new RadarFileAcquisitionManager(141,fm,radarConf,this,mRo);
   	  	  tvs=new RadarFileAcquisitionManager(61,fm,radarConf,this,mRo);

   	  	  tdwrlr=new RadarFileAcquisitionManager(186,fm,radarConf,this,mRo);
   	  	
	      
	       // start the main acquisition service here.  All subsequent requests come from the binder which returns
	       // the Service object to the client.
	       // also subscribe to location updates here if possible
	       startservice();
	       // manageIcon, run inside startservice above, saw lm still null, so its location call
	       // did nothing; the subscription happens only when the system returns a LocationManager.
	       lm=(LocationManager) this.getSystemService(LOCATION_SERVICE);
	       // With FORCEGPS starting false, this call ends in the network-provider branch of
	       // subscribeToLocationUpdates, which makes a request even while reports are off.
	       if(lm!=null)subscribeToLocationUpdates();
	 	   
	 	   if(verbose)Log.d(mLogTag,"Instantiating Product Listeners");
	 	   
	 	   // Every manager gets the same pair of listeners. A product change becomes a
	 	   // TriggerCallback broadcast to all clients, with an optional sound. A notification
	 	   // becomes a ShowNotificationIcon call.
	 	   zTilt0.setOnProductChangedListener(
	                new RadarFileAcquisitionManager.OnProductChangedListener(){
		                public void onProductChanged(int pc,int sound,int scanNumber){
		                  TriggerCallback(pc,sound,scanNumber);
		                  }
		                });
	 	   zTilt0.setOnNotificationListener(
		                new RadarFileAcquisitionManager.OnNotificationListener(){
			                public void onProductNotification(int code,String text){
			                  ShowNotificationIcon(code,text);
			                  }
			            });	   
	 	   zTilt1.setOnProductChangedListener(
	                new RadarFileAcquisitionManager.OnProductChangedListener(){
		                public void onProductChanged(int pc,int sound,int scanNumber){
		                  TriggerCallback(pc,sound,scanNumber);
		                  }
		                });
	 	   zTilt1.setOnNotificationListener(
		                new RadarFileAcquisitionManager.OnNotificationListener(){
			                public void onProductNotification(int code,String text){
			                  ShowNotificationIcon(code,text);
			                  }
			            });
	 	   zTilt2.setOnProductChangedListener(
	                new RadarFileAcquisitionManager.OnProductChangedListener(){
		                public void onProductChanged(int pc,int sound,int scanNumber){
		                  TriggerCallback(pc,sound,scanNumber);
		                  }
		                });
	 	   zTilt2.setOnNotificationListener(
		                new RadarFileAcquisitionManager.OnNotificationListener(){
			                public void onProductNotification(int code,String text){
			                  ShowNotificationIcon(code,text);
			                  }
			           });	 	   
	 	   zTilt3.setOnProductChangedListener(
	                new RadarFileAcquisitionManager.OnProductChangedListener(){
		                public void onProductChanged(int pc,int sound,int scanNumber){
		                  TriggerCallback(pc,sound,scanNumber);
		                  }
		                });
	 	   zTilt3.setOnNotificationListener(
		                new RadarFileAcquisitionManager.OnNotificationListener(){
			                public void onProductNotification(int code,String text){
			                  ShowNotificationIcon(code,text);
			                  }
			            });
	 	   tdwrzTilt0.setOnProductChangedListener(
	              new RadarFileAcquisitionManager.OnProductChangedListener(){
		               public void onProductChanged(int pc,int sound,int scanNumber){
		            	   TriggerCallback(pc,sound,scanNumber);
		            	   }
		               });
	 	   tdwrzTilt0.setOnNotificationListener(
	               new RadarFileAcquisitionManager.OnNotificationListener(){
		                public void onProductNotification(int code,String text){
		                  ShowNotificationIcon(code,text);
		                  }
		           });	  
	 	   
	 	  tdwrzTilt1.setOnProductChangedListener(
	              new RadarFileAcquisitionManager.OnProductChangedListener(){
		               public void onProductChanged(int pc,int sound,int scanNumber){
		            	   TriggerCallback(pc,sound,scanNumber);
		            	   }
		               });
	 	   tdwrzTilt1.setOnNotificationListener(
	               new RadarFileAcquisitionManager.OnNotificationListener(){
		                public void onProductNotification(int code,String text){
		                  ShowNotificationIcon(code,text);
		                  }
		           });	 
	 	   
	 	   tdwrzTilt2.setOnProductChangedListener(
	              new RadarFileAcquisitionManager.OnProductChangedListener(){
		               public void onProductChanged(int pc,int sound,int scanNumber){
		            	   TriggerCallback(pc,sound,scanNumber);
		            	   }
		               });
	 	   tdwrzTilt2.setOnNotificationListener(
	               new RadarFileAcquisitionManager.OnNotificationListener(){
		                public void onProductNotification(int code,String text){
		                  ShowNotificationIcon(code,text);
		                  }
		           });	  
	 	   
	 	   
	 	   vTilt0.setOnProductChangedListener(
	              new RadarFileAcquisitionManager.OnProductChangedListener(){
		               public void onProductChanged(int pc,int sound,int scanNumber){
		            	   TriggerCallback(pc,sound,scanNumber);
		            	   }
		               });
	 	   vTilt0.setOnNotificationListener(
	               new RadarFileAcquisitionManager.OnNotificationListener(){
		                public void onProductNotification(int code,String text){
		                  ShowNotificationIcon(code,text);
		                  }
		           });	  
	 	   vTilt1.setOnProductChangedListener(
	              new RadarFileAcquisitionManager.OnProductChangedListener(){
		               public void onProductChanged(int pc,int sound,int scanNumber){
		            	   TriggerCallback(pc,sound,scanNumber);
		            	   }
		               });
	 	   vTilt1.setOnNotificationListener(
	               new RadarFileAcquisitionManager.OnNotificationListener(){
		                public void onProductNotification(int code,String text){
		                  ShowNotificationIcon(code,text);
		                  }
		           });	  
	 	   vTilt2.setOnProductChangedListener(
	              new RadarFileAcquisitionManager.OnProductChangedListener(){
		               public void onProductChanged(int pc,int sound,int scanNumber){
		            	   TriggerCallback(pc,sound,scanNumber);
		            	   }
		               });
	 	   vTilt2.setOnNotificationListener(
	               new RadarFileAcquisitionManager.OnNotificationListener(){
		                public void onProductNotification(int code,String text){
		                  ShowNotificationIcon(code,text);
		                  }
		           });	 	   vTilt3.setOnProductChangedListener(
	              new RadarFileAcquisitionManager.OnProductChangedListener(){
		               public void onProductChanged(int pc,int sound,int scanNumber){
		            	   TriggerCallback(pc,sound,scanNumber);
		            	   }
		               });
	 	   vTilt3.setOnNotificationListener(
	               new RadarFileAcquisitionManager.OnNotificationListener(){
		                public void onProductNotification(int code,String text){
		                  ShowNotificationIcon(code,text);
		                  }
		           });	  
	 	   
	 	   
	 	   tdwrvTilt0.setOnProductChangedListener(
	              new RadarFileAcquisitionManager.OnProductChangedListener(){
		               public void onProductChanged(int pc,int sound,int scanNumber){
		            	   TriggerCallback(pc,sound,scanNumber);
		            	   }
		               });
	 	   tdwrvTilt0.setOnNotificationListener(
	               new RadarFileAcquisitionManager.OnNotificationListener(){
		                public void onProductNotification(int code,String text){
		                  ShowNotificationIcon(code,text);
		                  }
		           });	  
	 	   tdwrvTilt1.setOnProductChangedListener(
	              new RadarFileAcquisitionManager.OnProductChangedListener(){
		               public void onProductChanged(int pc,int sound,int scanNumber){
		            	   TriggerCallback(pc,sound,scanNumber);
		            	   }
		               });
	 	   tdwrvTilt1.setOnNotificationListener(
	               new RadarFileAcquisitionManager.OnNotificationListener(){
		                public void onProductNotification(int code,String text){
		                  ShowNotificationIcon(code,text);
		                  }
		           });	  
	 	   tdwrvTilt2.setOnProductChangedListener(
	              new RadarFileAcquisitionManager.OnProductChangedListener(){
		               public void onProductChanged(int pc,int sound,int scanNumber){
		            	   TriggerCallback(pc,sound,scanNumber);
		            	   }
		               });
	 	   tdwrvTilt2.setOnNotificationListener(
	               new RadarFileAcquisitionManager.OnNotificationListener(){
		                public void onProductNotification(int code,String text){
		                  ShowNotificationIcon(code,text);
		                  }
		           });	 	   

	 	   srmTilt0.setOnProductChangedListener(
	              new RadarFileAcquisitionManager.OnProductChangedListener(){
		               public void onProductChanged(int pc,int sound,int scanNumber){
		            	   TriggerCallback(pc,sound,scanNumber);
		            	   }
		               });
	 	   srmTilt0.setOnNotificationListener(
	               new RadarFileAcquisitionManager.OnNotificationListener(){
		                public void onProductNotification(int code,String text){
		                  ShowNotificationIcon(code,text);
		                  }
		           });	  
	 	   srmTilt1.setOnProductChangedListener(
	              new RadarFileAcquisitionManager.OnProductChangedListener(){
		               public void onProductChanged(int pc,int sound,int scanNumber){
		            	   TriggerCallback(pc,sound,scanNumber);
		            	   }
		               });
	 	   srmTilt1.setOnNotificationListener(
	               new RadarFileAcquisitionManager.OnNotificationListener(){
		                public void onProductNotification(int code,String text){
		                  ShowNotificationIcon(code,text);
		                  }
		           });	  
	 	   srmTilt2.setOnProductChangedListener(
	              new RadarFileAcquisitionManager.OnProductChangedListener(){
		               public void onProductChanged(int pc,int sound,int scanNumber){
		            	   TriggerCallback(pc,sound,scanNumber);
		            	   }
		               });
	 	   srmTilt2.setOnNotificationListener(
	               new RadarFileAcquisitionManager.OnNotificationListener(){
		                public void onProductNotification(int code,String text){
		                  ShowNotificationIcon(code,text);
		                  }
		           });	 	   srmTilt3.setOnProductChangedListener(
	              new RadarFileAcquisitionManager.OnProductChangedListener(){
		               public void onProductChanged(int pc,int sound,int scanNumber){
		            	   TriggerCallback(pc,sound,scanNumber);
		            	   }
		               });
	 	   srmTilt3.setOnNotificationListener(
	               new RadarFileAcquisitionManager.OnNotificationListener(){
		                public void onProductNotification(int code,String text){
		                  ShowNotificationIcon(code,text);
		                  }
		           });	  
	 	   swTilt0.setOnProductChangedListener(
	              new RadarFileAcquisitionManager.OnProductChangedListener(){
		               public void onProductChanged(int pc,int sound,int scanNumber){
		            	   TriggerCallback(pc,sound,scanNumber);
		               }
	               });
	 	   swTilt0.setOnNotificationListener(
	               new RadarFileAcquisitionManager.OnNotificationListener(){
		                public void onProductNotification(int code,String text){
		                  ShowNotificationIcon(code,text);
		                  }
		           });	  
	 	   vil.setOnProductChangedListener(
	              new RadarFileAcquisitionManager.OnProductChangedListener(){
		               public void onProductChanged(int pc,int sound,int scanNumber){
		            	   TriggerCallback(pc,sound,scanNumber);
		               }
	               });
	 	   vil.setOnNotificationListener(
	               new RadarFileAcquisitionManager.OnNotificationListener(){
		                public void onProductNotification(int code,String text){
		                  ShowNotificationIcon(code,text);
		                  }
		           });	  
	 	   echoTops.setOnProductChangedListener(
	              new RadarFileAcquisitionManager.OnProductChangedListener(){
		               public void onProductChanged(int pc,int sound,int scanNumber){
		            	   TriggerCallback(pc,sound,scanNumber);
		               }
	               });
	 	   echoTops.setOnNotificationListener(
	               new RadarFileAcquisitionManager.OnNotificationListener(){
		                public void onProductNotification(int code,String text){
		                  ShowNotificationIcon(code,text);
		                  }
		           });	  
	 	   
	 	   
	 	   if(verbose)Log.d(mLogTag,"Instantiating Product Listeners complete");
	 	   
		   ohp.setOnProductChangedListener(
		              new RadarFileAcquisitionManager.OnProductChangedListener(){
			               public void onProductChanged(int pc,int sound,int scanNumber){
			            	   TriggerCallback(pc,sound,scanNumber);
			            	   }
			               });
				ohp.setOnNotificationListener(
			               new RadarFileAcquisitionManager.OnNotificationListener(){
				                public void onProductNotification(int code,String text){
				                  ShowNotificationIcon(code,text);
				                  }
				           });	  
		 	   thp.setOnProductChangedListener(
		              new RadarFileAcquisitionManager.OnProductChangedListener(){
			               public void onProductChanged(int pc,int sound,int scanNumber){
			            	   TriggerCallback(pc,sound,scanNumber);
			            	   }
			               });
					thp.setOnNotificationListener(
				               new RadarFileAcquisitionManager.OnNotificationListener(){
					                public void onProductNotification(int code,String text){
					                  ShowNotificationIcon(code,text);
					                  }
					           });	  
			 	   stp.setOnProductChangedListener(
			              new RadarFileAcquisitionManager.OnProductChangedListener(){
				               public void onProductChanged(int pc,int sound,int scanNumber){
				            	   TriggerCallback(pc,sound,scanNumber);
				            	   }
				               });
						stp.setOnNotificationListener(
					               new RadarFileAcquisitionManager.OnNotificationListener(){
						                public void onProductNotification(int code,String text){
						                  ShowNotificationIcon(code,text);
						                  }
						           });
						
						
						
						
						// The four tilts of each dzd, dcc, dkd and dhc group are wired the same
						// way. timerActivity polls these groups only when radarType is 0.
						dzdTilt0.setOnProductChangedListener(
								new RadarFileAcquisitionManager.OnProductChangedListener(){
									public void onProductChanged(int pc,int sound,int scanNumber){
										TriggerCallback(pc,sound,scanNumber);
										}
									});
						dzdTilt0.setOnNotificationListener(
								new RadarFileAcquisitionManager.OnNotificationListener(){
									public void onProductNotification(int code,String text){
										ShowNotificationIcon(code,text);
										}
									});
						dzdTilt1.setOnProductChangedListener(
								new RadarFileAcquisitionManager.OnProductChangedListener(){
									public void onProductChanged(int pc,int sound,int scanNumber){
										TriggerCallback(pc,sound,scanNumber);
										}
									});
						dzdTilt1.setOnNotificationListener(
								new RadarFileAcquisitionManager.OnNotificationListener(){
									public void onProductNotification(int code,String text){
										ShowNotificationIcon(code,text);
										}
									});
						dzdTilt2.setOnProductChangedListener(
								new RadarFileAcquisitionManager.OnProductChangedListener(){
									public void onProductChanged(int pc,int sound,int scanNumber){
										TriggerCallback(pc,sound,scanNumber);
										}
									});
						dzdTilt2.setOnNotificationListener(
								new RadarFileAcquisitionManager.OnNotificationListener(){
									public void onProductNotification(int code,String text){
										ShowNotificationIcon(code,text);
										}
									});
						dzdTilt3.setOnProductChangedListener(
								new RadarFileAcquisitionManager.OnProductChangedListener(){
									public void onProductChanged(int pc,int sound,int scanNumber){
										TriggerCallback(pc,sound,scanNumber);
										}
									});
						dzdTilt3.setOnNotificationListener(
								new RadarFileAcquisitionManager.OnNotificationListener(){
									public void onProductNotification(int code,String text){
										ShowNotificationIcon(code,text);
										}
									});

						dccTilt0.setOnProductChangedListener(
								new RadarFileAcquisitionManager.OnProductChangedListener(){
									public void onProductChanged(int pc,int sound,int scanNumber){
										TriggerCallback(pc,sound,scanNumber);
										}
									});
						dccTilt0.setOnNotificationListener(
								new RadarFileAcquisitionManager.OnNotificationListener(){
									public void onProductNotification(int code,String text){
										ShowNotificationIcon(code,text);
										}
									});
						dccTilt1.setOnProductChangedListener(
								new RadarFileAcquisitionManager.OnProductChangedListener(){
									public void onProductChanged(int pc,int sound,int scanNumber){
										TriggerCallback(pc,sound,scanNumber);
										}
									});
						dccTilt1.setOnNotificationListener(
								new RadarFileAcquisitionManager.OnNotificationListener(){
									public void onProductNotification(int code,String text){
										ShowNotificationIcon(code,text);
										}
									});
						dccTilt2.setOnProductChangedListener(
								new RadarFileAcquisitionManager.OnProductChangedListener(){
									public void onProductChanged(int pc,int sound,int scanNumber){
										TriggerCallback(pc,sound,scanNumber);
										}
									});
						dccTilt2.setOnNotificationListener(
								new RadarFileAcquisitionManager.OnNotificationListener(){
									public void onProductNotification(int code,String text){
										ShowNotificationIcon(code,text);
										}
									});
						dccTilt3.setOnProductChangedListener(
								new RadarFileAcquisitionManager.OnProductChangedListener(){
									public void onProductChanged(int pc,int sound,int scanNumber){
										TriggerCallback(pc,sound,scanNumber);
										}
									});
						dccTilt3.setOnNotificationListener(
								new RadarFileAcquisitionManager.OnNotificationListener(){
									public void onProductNotification(int code,String text){
										ShowNotificationIcon(code,text);
										}
									});
						
						dkdTilt0.setOnProductChangedListener(
								new RadarFileAcquisitionManager.OnProductChangedListener(){
									public void onProductChanged(int pc,int sound,int scanNumber){
										TriggerCallback(pc,sound,scanNumber);
										}
									});
						dkdTilt0.setOnNotificationListener(
								new RadarFileAcquisitionManager.OnNotificationListener(){
									public void onProductNotification(int code,String text){
										ShowNotificationIcon(code,text);
										}
									});
						dkdTilt1.setOnProductChangedListener(
								new RadarFileAcquisitionManager.OnProductChangedListener(){
									public void onProductChanged(int pc,int sound,int scanNumber){
										TriggerCallback(pc,sound,scanNumber);
										}
									});
						dkdTilt1.setOnNotificationListener(
								new RadarFileAcquisitionManager.OnNotificationListener(){
									public void onProductNotification(int code,String text){
										ShowNotificationIcon(code,text);
										}
									});
						dkdTilt2.setOnProductChangedListener(
								new RadarFileAcquisitionManager.OnProductChangedListener(){
									public void onProductChanged(int pc,int sound,int scanNumber){
										TriggerCallback(pc,sound,scanNumber);
										}
									});
						dkdTilt2.setOnNotificationListener(
								new RadarFileAcquisitionManager.OnNotificationListener(){
									public void onProductNotification(int code,String text){
										ShowNotificationIcon(code,text);
										}
									});
						dkdTilt3.setOnProductChangedListener(
								new RadarFileAcquisitionManager.OnProductChangedListener(){
									public void onProductChanged(int pc,int sound,int scanNumber){
										TriggerCallback(pc,sound,scanNumber);
										}
									});
						dkdTilt3.setOnNotificationListener(
								new RadarFileAcquisitionManager.OnNotificationListener(){
									public void onProductNotification(int code,String text){
										ShowNotificationIcon(code,text);
										}
									});

						dhcTilt0.setOnProductChangedListener(
								new RadarFileAcquisitionManager.OnProductChangedListener(){
									public void onProductChanged(int pc,int sound,int scanNumber){
										TriggerCallback(pc,sound,scanNumber);
										}
									});
						dhcTilt0.setOnNotificationListener(
								new RadarFileAcquisitionManager.OnNotificationListener(){
									public void onProductNotification(int code,String text){
										ShowNotificationIcon(code,text);
										}
									});
						dhcTilt1.setOnProductChangedListener(
								new RadarFileAcquisitionManager.OnProductChangedListener(){
									public void onProductChanged(int pc,int sound,int scanNumber){
										TriggerCallback(pc,sound,scanNumber);
										}
									});
						dhcTilt1.setOnNotificationListener(
								new RadarFileAcquisitionManager.OnNotificationListener(){
									public void onProductNotification(int code,String text){
										ShowNotificationIcon(code,text);
										}
									});
						dhcTilt2.setOnProductChangedListener(
								new RadarFileAcquisitionManager.OnProductChangedListener(){
									public void onProductChanged(int pc,int sound,int scanNumber){
										TriggerCallback(pc,sound,scanNumber);
										}
									});
						dhcTilt2.setOnNotificationListener(
								new RadarFileAcquisitionManager.OnNotificationListener(){
									public void onProductNotification(int code,String text){
										ShowNotificationIcon(code,text);
										}
									});
						dhcTilt3.setOnProductChangedListener(
								new RadarFileAcquisitionManager.OnProductChangedListener(){
									public void onProductChanged(int pc,int sound,int scanNumber){
										TriggerCallback(pc,sound,scanNumber);
										}
									});
						dhcTilt3.setOnNotificationListener(
								new RadarFileAcquisitionManager.OnNotificationListener(){
									public void onProductNotification(int code,String text){
										ShowNotificationIcon(code,text);
										}
									});
						
						
						
						
						cr.setOnProductChangedListener(
								new RadarFileAcquisitionManager.OnProductChangedListener(){
									public void onProductChanged(int pc,int sound,int scanNumber){
										TriggerCallback(pc,sound,scanNumber);
										}
									});
								cr.setOnNotificationListener(
									 new RadarFileAcquisitionManager.OnNotificationListener(){
										public void onProductNotification(int code,String text){
											ShowNotificationIcon(code,text);
											}
										});
								lrm.setOnProductChangedListener(
										new RadarFileAcquisitionManager.OnProductChangedListener(){
											public void onProductChanged(int pc,int sound,int scanNumber){
												TriggerCallback(pc,sound,scanNumber);
												}
											});
										lrm.setOnNotificationListener(
											 new RadarFileAcquisitionManager.OnNotificationListener(){
												public void onProductNotification(int code,String text){
													ShowNotificationIcon(code,text);
													}
												});
										
										
								sti.setOnProductChangedListener(
										new RadarFileAcquisitionManager.OnProductChangedListener(){
											public void onProductChanged(int pc,int sound,int scanNumber){
												TriggerCallback(pc,sound,scanNumber);
												}
									        });
								sti.setOnNotificationListener(
								 		new RadarFileAcquisitionManager.OnNotificationListener(){
											public void onProductNotification(int code,String text){
												ShowNotificationIcon(code,text);
												}
								 			});
								hi.setOnProductChangedListener(
										new RadarFileAcquisitionManager.OnProductChangedListener(){
											public void onProductChanged(int pc,int sound,int scanNumber){
												TriggerCallback(pc,sound,scanNumber);
												}
										        });
								hi.setOnNotificationListener(
								 		new RadarFileAcquisitionManager.OnNotificationListener(){
											public void onProductNotification(int code,String text){
												ShowNotificationIcon(code,text);
												}
								 			});
								md.setOnProductChangedListener(
										new RadarFileAcquisitionManager.OnProductChangedListener(){
											public void onProductChanged(int pc,int sound,int scanNumber){
												TriggerCallback(pc,sound,scanNumber);
												}
										        });
								md.setOnNotificationListener(
								 		new RadarFileAcquisitionManager.OnNotificationListener(){
											public void onProductNotification(int code,String text){
												ShowNotificationIcon(code,text);
												}
								 			});
											
											
								tdwrlr.setOnProductChangedListener(
										new RadarFileAcquisitionManager.OnProductChangedListener(){
											public void onProductChanged(int pc,int sound,int scanNumber){
												TriggerCallback(pc,sound,scanNumber);
												}
									        });
								tdwrlr.setOnNotificationListener(
									 new RadarFileAcquisitionManager.OnNotificationListener(){
										public void onProductNotification(int code,String text){
											ShowNotificationIcon(code,text);
											}
									  });
										
											
								tvs.setOnProductChangedListener(
										new RadarFileAcquisitionManager.OnProductChangedListener(){
											public void onProductChanged(int pc,int sound,int scanNumber){
												TriggerCallback(pc,sound,scanNumber);
												}
									        });
								tvs.setOnNotificationListener(
								 		new RadarFileAcquisitionManager.OnNotificationListener(){
											public void onProductNotification(int code,String text){
												ShowNotificationIcon(code,text);
												}
								 			});
											
					    }
       // monitor low memory performance
		@Override
		public void onLowMemory() {
			// Only logs before the default handling; nothing held by the managers is released
			// here.
			log.writeLog("onLowMemory");
			super.onLowMemory();
		}

		// monitor trim memory settings, passed on for API 14 and newer
		@SuppressLint("NewApi")
		@Override
		public void onTrimMemory(int level) {
			if(verbose)log.writeLog("onTrimMemory " + level);
			// onTrimMemory on Service exists from API level 14, hence the version check around the
			// super call.
			if(Build.VERSION.SDK_INT>=14){
				super.onTrimMemory(level);
			}
		}

		@Override
		public void onRebind(Intent intent) {
			log.writeLog("onRebind");
			super.onRebind(intent);
		}

		@SuppressLint("NewApi")
		@Override
		public void onTaskRemoved(Intent rootIntent) {
			log.writeLog("onTaskremoved");
			// onTaskRemoved exists from API level 14, so the super call is guarded the same way.
			if(Build.VERSION.SDK_INT>=14){
				super.onTaskRemoved(rootIntent);
			}
		}

	/**
	 * Shared file manager created in onCreate and handed to every acquisition manager.
	 */
	ExternalFileManager fm;
	    /**
	     * Only logs and refreshes the notification through manageIcon. The timer that drives
	     * acquisition is created in onBind through adjustTimer.
	     */
	    private void startservice() {
	    	log.writeLog("StartService and create timer task");
	    	if(verbose)Log.d(mLogTag,"Start Radar Acquisition Service");
	        manageIcon();
	    	}
	    // ***********************************************************************************************************************
	    // Runs on each timer tick.  Sends SpotterNetwork reports when due and drives the acquisition of all
	    // products.  Once a minute the current time and the next time the BREF data becomes available are logged.
	    //
	    private void timerActivity(){
	    if(verbose)Log.d(mLogTag,"Timer Activity Radar Provider " + RADAR_DATA_PROVIDER + " key=" + DataProviderKey  + " Type=" + radarType + " RDA:" + currentSelectedRadar);
        // Whole-second epoch shared by the report check, the once-a-minute log and every WatchDog
        // call on this tick.
        long epoch= System.currentTimeMillis()/1000;;
        // The test is strictly greater: with the next issuance at 1120, the report goes out on the
        // first tick at 1121. The check comes before the WAIT and type returns, so reports keep
        // flowing while acquisition is paused or the type is 10.
        if(epoch>nextSpotterNetworkIssuance){
        	if(verbose)Log.d("SNSEND","Lat:" + myLocation.getLatitude() + " Lon:" + myLocation.getLongitude() + " Alt:" + myLocation.getAltitude() + "Provider:" + myLocation.getProvider());
        	if(mSpotterNetworkUpdatesEnabled)SendSpotterNetworkUpdate();
        	}
	    if(WAIT){ // pause all product acquisition
	    	if(verbose)Log.d(mLogTag,"WAIT... " + RADAR_DATA_PROVIDER);
	    	return;
	    	}
	    // zTilt0 is checked as the marker that onCreate has built the managers, since they are all
	    // created in one block there.
	    if(zTilt0==null){
	    	// radar products should have been instantiated
	    	Log.e(mLogTag,"Error:  Radar products not yet instantiated");
	    	return;
	    	}
	    // Type 10 sites stop here, after the report check, so nothing is polled or downloaded for
	    // them.
	    if(radarType==10)return;
	    // The flag is cleared before the thread starts, so one provider change yields one download
	    // attempt. A failed attempt leaves configFileObtained false and is not started again here
	    // until SetRadarDataProvider flags a new reload.
	    if(reloadRadarConfigFile){
	    	reloadRadarConfigFile=false;
	    	try{
	    		// Runs on a new thread so the download and parse do not hold up the timer thread.
	    		// The try covers only starting the thread, not failures inside it.
	    		new Thread(){
	    			public void run(){
    	    			if(verbose)Log.d(mLogTag,"Spawning Radar config file retrieval");
    	    			SpawnConfigFileRetrieval();
	    			}
	    		}.start();
	    	}
	    	catch(Exception e){
	   		 Log.e(mLogTag,"Exception with SpawnConfigFileRetrieval " + RADAR_DATA_PROVIDER + "/" + DataProviderKey);
	   		 e.printStackTrace();
			 log.writeException(e);
	   			}
	    	}
	    // Reapplied on every tick, guarded by null checks, in addition to the direct writes in
	    // setSounds.
	    if(zTilt0.rad!=null)zTilt0.rad.soundsEnabled=soundsEnabled;
        if(tdwrzTilt0.rad!=null)tdwrzTilt0.rad.soundsEnabled=soundsEnabled;
       
		// General summary status Output/Logging Every Minute
	     if(epoch%60==0 && verbose)
	          Log.d(mLogTag,"Time now : " + Tools.hrMinFromEpoch(epoch) + " Next BREF:" + Tools.hrMinFromEpoch(zTilt0.pv.getNextDownloadEpoch()));
	    
	    // Gating: && binds tighter than ||, so this reads as (config obtained and provider above
	    // 0) or provider 0. Provider 0 runs at once, while provider 1 or 2 waits for
	    // RetrieveConfigFile to succeed. With updates disabled or no site selected, nothing below
	    // runs, including history.
	    if(!mRadarUpdatesDisabled && currentSelectedRadar!=null
	    		&& (configFileObtained && RADAR_DATA_PROVIDER>0 || RADAR_DATA_PROVIDER==0)){
	           		if(!mRadarUpdatesDisabled){
	           			if(verbose)Log.d("WATCHDOG","Sending WatchDog data to each instance of RadarAcquisitionManager");
	           			// ZVS
			            zTilt0.WatchDog(epoch,currentSelectedRadar);
			            // Every manager below gets the same epoch and site on each tick. Managers
			            // are called whether or not they are active; what WatchDog does with an
			            // inactive manager is decided inside RadarFileAcquisitionManager.
			            zTilt1.WatchDog(epoch,currentSelectedRadar);
			            zTilt2.WatchDog(epoch,currentSelectedRadar);
			            zTilt3.WatchDog(epoch,currentSelectedRadar);
			            // TDWRZVS
			            tdwrzTilt0.WatchDog(epoch,currentSelectedRadar);
			            tdwrzTilt1.WatchDog(epoch,currentSelectedRadar);
			            tdwrzTilt2.WatchDog(epoch,currentSelectedRadar);
		                // SCIT
		                sti.WatchDog(epoch,currentSelectedRadar);
			            // N0U			                
			            vTilt0.WatchDog(epoch,currentSelectedRadar);
			            vTilt1.WatchDog(epoch,currentSelectedRadar);
			            vTilt2.WatchDog(epoch,currentSelectedRadar);
			            // TDWRVEL
			            tdwrvTilt0.WatchDog(epoch,currentSelectedRadar);
			            tdwrvTilt1.WatchDog(epoch,currentSelectedRadar);
			            tdwrvTilt2.WatchDog(epoch,currentSelectedRadar);
		            
			            vTilt3.WatchDog(epoch,currentSelectedRadar);
			            srmTilt0.WatchDog(epoch,currentSelectedRadar);
			            srmTilt1.WatchDog(epoch,currentSelectedRadar);
			            srmTilt2.WatchDog(epoch,currentSelectedRadar);
			            srmTilt3.WatchDog(epoch,currentSelectedRadar);
			            swTilt0.WatchDog(epoch,currentSelectedRadar);
			            
			            vil.WatchDog(epoch,currentSelectedRadar);
			            echoTops.WatchDog(epoch,currentSelectedRadar);
			            ohp.WatchDog(epoch,currentSelectedRadar);
			            thp.WatchDog(epoch,currentSelectedRadar);
			            stp.WatchDog(epoch,currentSelectedRadar);
			            
			            // The dzd, dcc, dkd and dhc groups are polled only for type 0 sites. For
			            // other types, SetRadarSite still sets them up, but no tick reaches them.
			            if(radarType==0) {
							dzdTilt0.WatchDog(epoch, currentSelectedRadar);
							dzdTilt1.WatchDog(epoch, currentSelectedRadar);
							dzdTilt2.WatchDog(epoch, currentSelectedRadar);
							dzdTilt3.WatchDog(epoch, currentSelectedRadar);

							dccTilt0.WatchDog(epoch, currentSelectedRadar);
							dccTilt1.WatchDog(epoch, currentSelectedRadar);
							dccTilt2.WatchDog(epoch, currentSelectedRadar);
							dccTilt3.WatchDog(epoch, currentSelectedRadar);

							dkdTilt0.WatchDog(epoch, currentSelectedRadar);
							dkdTilt1.WatchDog(epoch, currentSelectedRadar);
							dkdTilt2.WatchDog(epoch, currentSelectedRadar);
							dkdTilt3.WatchDog(epoch, currentSelectedRadar);

							dhcTilt0.WatchDog(epoch, currentSelectedRadar);
							dhcTilt1.WatchDog(epoch, currentSelectedRadar);
							dhcTilt2.WatchDog(epoch, currentSelectedRadar);
							dhcTilt3.WatchDog(epoch, currentSelectedRadar);
						}


			            cr.WatchDog(epoch,currentSelectedRadar);

			            lrm.WatchDog(epoch,currentSelectedRadar);

			            if(zTilt0.vcp!=31 && zTilt0.vcp!=32){
			            // hail,meso,tvs are skipped with vcp 31 and 32
			            	hi.WatchDog(epoch,currentSelectedRadar);
			            
			            	md.WatchDog(epoch,currentSelectedRadar);
			            
			            	tvs.WatchDog(epoch,currentSelectedRadar);
			            	}
			            // tdwrlr is polled for every site type that reaches this point, outside
			            // both the type and VCP checks.
			            tdwrlr.WatchDog(epoch, currentSelectedRadar);
	           		} // not mRadarUpdatesDisabled
		                
		            // History requests are served here, inside the gating, on the first tick after
		            // requestHistory. The flag is cleared first, so the request is dropped if
		            // currentRequestedProduct matches no branch. Examples are 0 after a type 10
		            // site, or 59, 141 or 61 while zTilt0 reports VCP 31 or 32.
		            if(HistoryRequested){
		            	HistoryRequested=false;
		            	Log.i("WATCHDOG","History Requested for product " + currentRequestedProduct + " RDA:" + currentSelectedRadar);
		            	if(currentRequestedProduct==940)zTilt0.DownloadHistoryFiles();
		            	else if(currentRequestedProduct==941)zTilt1.DownloadHistoryFiles();
		            	else if(currentRequestedProduct==942)zTilt2.DownloadHistoryFiles();
		            	else if(currentRequestedProduct==943)zTilt3.DownloadHistoryFiles();
		            	else if(currentRequestedProduct==186)tdwrlr.DownloadHistoryFiles();
		            	else if(currentRequestedProduct==1810)tdwrzTilt0.DownloadHistoryFiles();
		            	else if(currentRequestedProduct==1811)tdwrzTilt1.DownloadHistoryFiles();
		            	else if(currentRequestedProduct==1812)tdwrzTilt2.DownloadHistoryFiles();
		            	else if(currentRequestedProduct==990)vTilt0.DownloadHistoryFiles();
		            	else if(currentRequestedProduct==991)vTilt1.DownloadHistoryFiles();
		            	else if(currentRequestedProduct==992)vTilt2.DownloadHistoryFiles();
		            	else if(currentRequestedProduct==1820)tdwrvTilt0.DownloadHistoryFiles();
		            	else if(currentRequestedProduct==1821)tdwrvTilt1.DownloadHistoryFiles();
		            	else if(currentRequestedProduct==1822)tdwrvTilt2.DownloadHistoryFiles();
		            	else if(currentRequestedProduct==993)vTilt3.DownloadHistoryFiles();
		            	else if(currentRequestedProduct==560)srmTilt0.DownloadHistoryFiles();
		            	else if(currentRequestedProduct==561)srmTilt1.DownloadHistoryFiles();
		            	else if(currentRequestedProduct==562)srmTilt2.DownloadHistoryFiles();
		            	else if(currentRequestedProduct==563)srmTilt3.DownloadHistoryFiles();
		            	else if(currentRequestedProduct==300)swTilt0.DownloadHistoryFiles();
		            	else if(currentRequestedProduct==134)vil.DownloadHistoryFiles();
		            	else if(currentRequestedProduct==135)echoTops.DownloadHistoryFiles();
		            	else if(currentRequestedProduct==78)ohp.DownloadHistoryFiles();
		            	else if(currentRequestedProduct==79)thp.DownloadHistoryFiles();
		            	else if(currentRequestedProduct==80)stp.DownloadHistoryFiles();
		            	
		            	else if(currentRequestedProduct==1590)dzdTilt0.DownloadHistoryFiles();
		            	else if(currentRequestedProduct==1591)dzdTilt1.DownloadHistoryFiles();
		            	else if(currentRequestedProduct==1592)dzdTilt2.DownloadHistoryFiles();
		            	else if(currentRequestedProduct==1593)dzdTilt3.DownloadHistoryFiles();
		            	
		            	else if(currentRequestedProduct==1610)dccTilt0.DownloadHistoryFiles();
		            	else if(currentRequestedProduct==1611)dccTilt1.DownloadHistoryFiles();
		            	else if(currentRequestedProduct==1612)dccTilt2.DownloadHistoryFiles();
		            	else if(currentRequestedProduct==1613)dccTilt3.DownloadHistoryFiles();

		            	else if(currentRequestedProduct==1630)dkdTilt0.DownloadHistoryFiles();
		            	else if(currentRequestedProduct==1631)dkdTilt1.DownloadHistoryFiles();
		            	else if(currentRequestedProduct==1632)dkdTilt2.DownloadHistoryFiles();
		            	else if(currentRequestedProduct==1633)dkdTilt3.DownloadHistoryFiles();
		            	
		            	else if(currentRequestedProduct==1650)dhcTilt0.DownloadHistoryFiles();
		            	else if(currentRequestedProduct==1651)dhcTilt1.DownloadHistoryFiles();
		            	else if(currentRequestedProduct==1652)dhcTilt2.DownloadHistoryFiles();
		            	else if(currentRequestedProduct==1653)dhcTilt3.DownloadHistoryFiles();

		            	else if(currentRequestedProduct==37)cr.DownloadHistoryFiles();
		            	else if(currentRequestedProduct==90)lrm.DownloadHistoryFiles();
		            	else if(currentRequestedProduct==58)sti.DownloadHistoryFiles();
		            	else if(currentRequestedProduct==59  && zTilt0.vcp!=31 && zTilt0.vcp!=32)hi.DownloadHistoryFiles();
		            	else if(currentRequestedProduct==141  && zTilt0.vcp!=31 && zTilt0.vcp!=32)md.DownloadHistoryFiles();
		            	else if(currentRequestedProduct==61 && zTilt0.vcp!=31 && zTilt0.vcp!=32)tvs.DownloadHistoryFiles();
		            	
		            	}
	    	}
	    }

		@Override
	    public IBinder onBind(Intent intent) {
			if(verbose)Log.d(mLogTag,"onBind " + intent.toString());
			log.writeLog("onBind");
	        // Select the interface to return.
			mBound=true;	
			// Each bind restarts the timer at the 1 s rate, even if updates had been disabled.
			// disableUpdates switches the rate only while bound.
			adjustTimer(false);
			log.writeLog("onIBinder " + intent.getPackage() + " ACTION:" + intent.getAction() + " TYPE:" + intent.getType());
	        // Only an intent whose action is the ISecondary class name gets the binder; any other
	        // action shows a toast and gets null.
	        if (ISecondary.class.getName().equals(intent.getAction())) {
	            return mSecondaryBinder;
	        }
	        Log.e(mLogTag,"Service Binder returned null");
	       	Toast.makeText(this,"Unable to bind Radar Acquisition Service",Toast.LENGTH_LONG).show();
			return null;
	    	}

		
		 
		@Override
		public boolean onUnbind(Intent intent){
				log.writeLog("onUnbind  ACTION:" + intent.getAction());
				Log.i(mLogTag,"onUnbind");
				// Unbinding stops the service's work. STOPSERVICE is set before manageIcon so the
				// stopping notifications appear; then location updates are removed and kill
				// unregisters every callback.
				mBound=false;
				STOPSERVICE=true;
				timer.cancel();
				manageIcon();
				removeLocationUpdates();
				mRaCallbacks.kill();
				if(verbose)Log.d(mLogTag,"killed mRaCallbacks");
				// Removes queued handler messages whose what is 0, which includes the location and
				// timer messages built without setting what. Toast messages carry what 100 and
				// stay queued.
				messageHandler.removeMessages(0);
				if(verbose)Log.d(mLogTag,"Removed Message Handler Messages");
			return super.onUnbind(intent);
		}


		@Override
		public void onDestroy() {
			super.onDestroy();
			if(verbose)Log.d(mLogTag,"onDestroy");
			log.writeLog("ondestroy");
	
			if(verbose)Log.d(mLogTag,"Final notification icon sent");
            // The timer, callbacks and location updates are released in onUnbind; here only a
            // short toast is shown.
            Toast.makeText(this, "Radar Acquisition Service Halted", Toast.LENGTH_SHORT).show();
            if(verbose)Log.d(mLogTag,"onDestroy RA Service");
		}
		
		@Override
		public void onStart(Intent intent, int startid) {
			if(verbose)Log.d(mLogTag,"Radar Acquisition Service onStart. ");
			log.writeLog("OnStart");
			// Only refreshes the notification through startservice.
			startservice();
			return;
		}
		
		// a timer to invoke the timerActivity function, slower while data updates are disabled
		private void adjustTimer(boolean dataDisabled){
        	// The old timer is cancelled before a new one is made, so ticks from the previous
        	// timer stop. The new Timer runs as a daemon thread whose name carries the creation
        	// time in milliseconds, and its first tick runs immediately. Example:
        	// adjustTimer(true) ticks every 5000 ms, and adjustTimer(false) every 1000 ms.
        	if(timer!=null)timer.cancel();;
			timer = null;
			timer = timer = new Timer("PYKL3_RAS " + System.currentTimeMillis(), true);
			if(dataDisabled)INTERVAL=5000;else INTERVAL=1000;
			// timerActivity runs on the Timer's own thread, not the main thread. With fixed-rate
			// scheduling, ticks that ran late are executed back to back to catch up.
			timer.scheduleAtFixedRate(new TimerTask() { @Override public void run() { timerActivity(); } }, 0, INTERVAL);
			if(verbose)Log.i(mLogTag,"Timer rate slow = " + dataDisabled);
			}
	
		@Override
		public int onStartCommand(Intent intent, int flags, int startId) {
	            log.writeLog("OnStartCmd");
	            if(verbose)Log.d(mLogTag, "RX start id " + startId + ": " + intent);
	            // START_STICKY asks the system to recreate the service after it is killed; the
	            // intent itself is only logged.
	            return START_STICKY;
	    }

		// ***********************************************************************************************************************
		// General purpose routine used to retrieve a file from a URL
	    //
	    public void getData(String site,String destinationfile,boolean NeedUnzipping,Context context,ProgressBar dlg, boolean ungziptar,boolean needSize, long newerThan){
	    	if(verbose)Log.d(mLogTag,"Get URL " + site + " to " + destinationfile);
	    	log.writeLog("Get URL " + site + " to " + destinationfile);
	    	// The result is only logged here and nothing is returned; callers that need the error
	    	// code call getDataModal directly.
	    	short error=getDataModal(site,destinationfile,NeedUnzipping,context,dlg,ungziptar,needSize,newerThan);
	    	if(verbose)Log.d(mLogTag,"Done! Get URL " + site + " to " + destinationfile + " " + error);
	    	}
	    //
	    // ***********************************************************************************************************************
	    // Area to display and update the notification icon which depends on the state of the RADAR (up or down) 
	    // and SPOTTER NETWORK (up or down).
	    // 
	    protected void manageIcon() {
			// Once STOPSERVICE is set, code 11 with the stopping text and code 0 are sent on every
			// call, and the recorded states are left as they were.
			if(STOPSERVICE){
				ShowNotificationIcon(11,"Stopping Radar/SN Service");
				ShowNotificationIcon(0,"Stopping");
				return;
				}
	    	// Acts only when either flag differs from the value recorded on the previous call, so
	    	// repeated calls with no change do nothing. First call after creation: updates
	    	// enabled, reports off, recorded states true and false, so the Data Active branch
	    	// runs.
	    	if(mRadarUpdatesDisabled!=mRadarUpdateDisabledState ||
	    	   mSpotterNetworkUpdatesEnabled!=mSpotterNetworkActiveState){
	    		// Location updates are removed whenever reports are off and subscribed whenever
	    		// they are on; the radar flag only changes the text.
	    		if(!mSpotterNetworkUpdatesEnabled && mRadarUpdatesDisabled){
	    			ShowNotificationIcon(0,"");
	    			removeLocationUpdates();
	    			}
	        	else if(mSpotterNetworkUpdatesEnabled && mRadarUpdatesDisabled){
	        		ShowNotificationIcon(11,"SpotterNetwork Active");
	        		subscribeToLocationUpdates();
	        		}
	        	else if(mSpotterNetworkUpdatesEnabled && !mRadarUpdatesDisabled){
	        		ShowNotificationIcon(11,"Data + SpotterNetwork Active");
	        		subscribeToLocationUpdates();
	        		}
	        	else if(!mSpotterNetworkUpdatesEnabled && !mRadarUpdatesDisabled){
	        		ShowNotificationIcon(11,"Data Active");
	        		removeLocationUpdates();
	        		}
	        	else ShowNotificationIcon(11,"Undefined state");
	    		}
	    	// Recorded after every change check, so the next call compares against the state just
	    	// handled.
	    	mRadarUpdateDisabledState=mRadarUpdatesDisabled;
	    	mSpotterNetworkActiveState=mSpotterNetworkUpdatesEnabled;
	    		
	    	}
	
	    //
	    // ***********************************************************************************************************************
	    // downloads a file with PYKFile and unzips it if requested
	    //
	    public short getDataModal(String site,String destinationfile,boolean NeedUnzipping,Context context,ProgressBar dlg,boolean ungziptar,boolean needSize, long newerThan){
	    if(verbose)Log.d(mLogTag,"Get DataModal " + destinationfile + " URL:" + site);
	    log.writeLog("Get DataModal " + destinationfile + " URL:" + site);
	    // The destination name is relative to Constants.appPath.
	    String destfile=Constants.appPath + destinationfile;
	    short errorflag=new  PYKFile().getFile(context,site, destfile);
	    // Any result of zero or below counts as success and is returned as 0. A positive error
	    // code is returned unchanged and skips unzipping. Example: -1 returns 0, and 3 returns 3.
	    if(errorflag <= 0){
		    if(verbose)Log.d(mLogTag,"URL complete");
        	if(NeedUnzipping){
        		if(verbose)Log.d(mLogTag,"Unzip Started");
        		// Archives are always extracted into tmp/ under the app path, whatever directory
        		// destinationfile names. The downloaded archive is deleted afterwards even if
        		// extraction failed, because UnZip catches its own exceptions.
        		UnZip(destfile,"tmp/");
        		File bkup=new File(destfile);
        		bkup.delete();
        		if(verbose)Log.d(mLogTag,"Unzip Complete");
        		}
        	if(verbose)Log.d(mLogTag,"HTTP Download Complete " + destinationfile);
        	errorflag=0;
    		}
       return errorflag;
       }
    //
    // ***********************************************************************************************************************
    // unzipping routine, extracts all entries of the zip file into the given path below the app path
    //
    public void UnZip(String file, String prepath){
    	FileInputStream fis = null;
    	ZipInputStream zis = null;
    	BufferedOutputStream dest = null;
    	try  { 
    		int BUFFER = 8192;
    		int count;
    		String outputFileName;
    		// Canonical target directory with a trailing separator, so the prefix test below
    		// cannot match a sibling directory whose name merely starts the same way.
    		String targetDir=new File(Constants.appPath + prepath).getCanonicalPath() + File.separator;
    		fis = new FileInputStream(file);
    		zis = new ZipInputStream(new BufferedInputStream(fis, BUFFER));
    		ZipEntry entry; 
    		while((entry = zis.getNextEntry()) != null){ 
    			if(verbose)Log.d(mLogTag,"unZIP Extracting: " +entry); 
    			// A fresh buffer is allocated for each entry.
    			byte data[] = new byte[BUFFER]; 
    		// Write the files to the disk 
    			outputFileName=Constants.appPath + prepath + entry.getName();
    			// Example: with prepath tmp/, an entry named ../x.cfg resolves to x.cfg directly
    			// under the app path. It fails the prefix test below and is skipped, and
    			// ZipInputStream moves past its data on the next getNextEntry.
    			File outputFile=new File(outputFileName);
    			// skip entries that would be written outside the target directory
    			if(!outputFile.getCanonicalPath().startsWith(targetDir))continue;
    			// Any exception while opening or writing an entry ends the whole extraction in the
    			// catch below; files already written stay on disk.
    			FileOutputStream fos = new FileOutputStream(outputFile);
    			dest = new BufferedOutputStream(fos, BUFFER);
    			while ((count = zis.read(data, 0, BUFFER))!= -1) { 
    				dest.write(data, 0, count);
    			}
    			dest.flush(); 
    			dest.close(); 
    		} 
    		fis.close(); 
    		zis.close(); 
    	} 
    	catch(Exception e){ 
    		 e.printStackTrace();
    		 log.writeException(e);
    		 if(verbose)Log.d(mLogTag,"***Exception in Unzip: " + e);
    		 // The streams are closed quietly here because the normal close calls above are
    		 // skipped once an exception is thrown.
    		 Tools.closeQuietly(dest);
    		 Tools.closeQuietly(zis);
    		 Tools.closeQuietly(fis);
    	} 	
    }
	// ***********************************************************************************************************************
	// plays the update sound file, only when the ringer is in normal mode
    private void PlayNotificationSound(){
    	if(verbose)Log.d(mLogTag,"Play Notification Sound");
    	// Both sound methods return early when sounds are off, and they play only in normal ringer
    	// mode, so silent and vibrate stay quiet.
    	if(!soundsEnabled){
    		if(verbose)Log.i(mLogTag,"Play Notification Sound did not play - intentionally disabled");
    		return;
    		}
        try{
    		// update.mp3 is read from the app path, not from packaged resources; a missing file
    		// throws, and the outer catch logs it.
    		String filename=Constants.appPath + "update.mp3";
              	if(verbose)Log.i(mLogTag,"Audio file " + filename);
      		    AudioManager am=(AudioManager) getSystemService(Context.AUDIO_SERVICE);
      		    switch(am.getRingerMode()){
      		    case AudioManager.RINGER_MODE_NORMAL:	   
  				 	FileInputStream fis=new FileInputStream(filename);
      		    	MediaPlayer mp=new MediaPlayer();
      		    	// The completion listener releases the player after playback, so each call
      		    	// creates and frees its own MediaPlayer.
      		    	mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
      		    		public void onCompletion(MediaPlayer p){ p.release(); }
      		    		});
  				 	try{
  				 		mp.setDataSource(fis.getFD());
  				 		mp.prepare();
  				 		}
  				 	catch(Exception ex){
  				 		// A failed setup releases the player and rethrows to the outer catch, and
  				 		// the finally closes the stream whether setup worked or not.
  				 		mp.release();
  				 		throw ex;
  				 		}
  				 	finally{
  				 		fis.close();
  				 		}
  				 	mp.start();
      		    	break;
      		    default:
      		    	break;
      		    }		    	   
         } catch(Exception e){log.writeException(e);e.printStackTrace();};
  		}
    
    // ***********************************************************************************************************************
	// plays the tick sound, only when the ringer is in normal mode
    private void PlayTickSound(){
    	if(verbose)Log.d(mLogTag,"Play Tick Sound");
    	if(!soundsEnabled){
    		if(verbose)Log.i(mLogTag,"Play Tick Sound did not play - intentionally disabled");
    		return;
    		}
	   	try{    
		    AudioManager am=(AudioManager) getSystemService(Context.AUDIO_SERVICE);
		    switch(am.getRingerMode()){
		    case AudioManager.RINGER_MODE_SILENT:
		    	break;
		    case AudioManager.RINGER_MODE_VIBRATE:
		    	break;
		    case AudioManager.RINGER_MODE_NORMAL:	   
		    	// The tick comes from the packaged raw resource. MediaPlayer.create returns null
		    	// on failure, and the exception that follows is caught and logged below.
		    	MediaPlayer mp=MediaPlayer.create(this, R.raw.tick);
		    	mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
		    		public void onCompletion(MediaPlayer p){ p.release(); }
		    		});
	    	    mp.start();
		    	break;
		    }		    	   
      } catch(Exception e){e.printStackTrace();log.writeException(e);};
   	}
    
    /**
     * Logs the active flag of every manager when verbose; it changes nothing.
     */
    private void ShowStatus(){
	if(verbose)Log.d(mLogTag,"zTilt0=" + zTilt0.pv.getActive());
    if(verbose)Log.d(mLogTag,"zTilt1=" + zTilt1.pv.getActive());
    if(verbose)Log.d(mLogTag,"zTilt2=" + zTilt2.pv.getActive());
    if(verbose)Log.d(mLogTag,"zTilt3=" + zTilt3.pv.getActive());
    if(verbose)Log.d(mLogTag,"tdwrzTilt0=" + tdwrzTilt0.pv.getActive());
    if(verbose)Log.d(mLogTag,"tdwrzTilt1=" + tdwrzTilt1.pv.getActive());
    if(verbose)Log.d(mLogTag,"tdwrzTilt2=" + tdwrzTilt2.pv.getActive());
    if(verbose)Log.d(mLogTag,"vTilt0=" + vTilt0.pv.getActive());
    if(verbose)Log.d(mLogTag,"vTilt1=" + vTilt1.pv.getActive());
    if(verbose)Log.d(mLogTag,"vTilt2=" + vTilt2.pv.getActive());
    if(verbose)Log.d(mLogTag,"vTilt3=" + vTilt3.pv.getActive());
	if(verbose)Log.d(mLogTag,"tdwrvTilt0=" + tdwrvTilt0.pv.getActive());
	if(verbose)Log.d(mLogTag,"tdwrvTilt1=" + tdwrvTilt1.pv.getActive());
	if(verbose)Log.d(mLogTag,"tdwrvTilt2=" + tdwrvTilt2.pv.getActive());
    if(verbose)Log.d(mLogTag,"swTilt0=" + swTilt0.pv.getActive());
    if(verbose)Log.d(mLogTag,"srmTilt0=" + srmTilt0.pv.getActive());
    if(verbose)Log.d(mLogTag,"srmTilt1=" + srmTilt1.pv.getActive());
    if(verbose)Log.d(mLogTag,"srmTilt2=" + srmTilt2.pv.getActive());
    if(verbose)Log.d(mLogTag,"srmTilt3=" + srmTilt3.pv.getActive());
    if(verbose)Log.d(mLogTag,"vil=" + vil.pv.getActive());
    if(verbose)Log.d(mLogTag,"echoTops=" + echoTops.pv.getActive());
    if(verbose)Log.d(mLogTag,"ohp=" + ohp.pv.getActive());
    if(verbose)Log.d(mLogTag,"thp=" + thp.pv.getActive());
    if(verbose)Log.d(mLogTag,"stp=" + stp.pv.getActive());
    
    if(verbose)Log.d(mLogTag,"dzdTilt0=" + dzdTilt0.pv.getActive());
    if(verbose)Log.d(mLogTag,"dzdTilt1=" + dzdTilt1.pv.getActive());
    if(verbose)Log.d(mLogTag,"dzdTilt2=" + dzdTilt2.pv.getActive());
    if(verbose)Log.d(mLogTag,"dzdTilt3=" + dzdTilt3.pv.getActive());
    
    if(verbose)Log.d(mLogTag,"dccTilt0=" + dccTilt0.pv.getActive());
    if(verbose)Log.d(mLogTag,"dccTilt1=" + dccTilt1.pv.getActive());
    if(verbose)Log.d(mLogTag,"dccTilt2=" + dccTilt2.pv.getActive());
    if(verbose)Log.d(mLogTag,"dccTilt3=" + dccTilt3.pv.getActive());
    
    if(verbose)Log.d(mLogTag,"dkdTilt0=" + dkdTilt0.pv.getActive());
    if(verbose)Log.d(mLogTag,"dkdTilt1=" + dkdTilt1.pv.getActive());
    if(verbose)Log.d(mLogTag,"dkdTilt2=" + dkdTilt2.pv.getActive());
    if(verbose)Log.d(mLogTag,"dkdTilt3=" + dkdTilt3.pv.getActive());
    
    if(verbose)Log.d(mLogTag,"dhcTilt0=" + dhcTilt0.pv.getActive());
    if(verbose)Log.d(mLogTag,"dhcTilt1=" + dhcTilt1.pv.getActive());
    if(verbose)Log.d(mLogTag,"dhcTilt2=" + dhcTilt2.pv.getActive());
    if(verbose)Log.d(mLogTag,"dhcTilt3=" + dhcTilt3.pv.getActive());
    
    if(verbose)Log.d(mLogTag,"cr=" + cr.pv.getActive());
    if(verbose)Log.d(mLogTag,"lrm=" + lrm.pv.getActive());
    if(verbose)Log.d(mLogTag,"sti=" + sti.pv.getActive());
    if(verbose)Log.d(mLogTag,"hi=" + hi.pv.getActive());
    if(verbose)Log.d(mLogTag,"md=" + md.pv.getActive());
    if(verbose)Log.d(mLogTag,"tvs=" + tvs.pv.getActive());
    if(verbose)Log.d(mLogTag,"tdwrlr=" + tdwrlr.pv.getActive());
   
    	}
    
    //
    // ***********************************************************************************************************************
    // SpotterNetwork Outbound Position Report Section
    //
	private void SendSpotterNetworkUpdate(){
    	Log.d("SNSEND","SendSpotterNetworkUpdate");
    	// The key is read from the named preferences file on every attempt, so a key changed in
    	// settings takes effect on the next due tick.
    	key_spotternetwork=getSharedPreferences("com.BradaNex.Radar.Full_preferences",Context.MODE_PRIVATE).getString("key_spotternetwork", "0");
  	   	key_spotternetwork=key_spotternetwork.trim();
    	// Without a key of two or more characters, this returns before nextSpotterNetworkIssuance
    	// moves, so the check repeats on each later tick while reports are enabled.
    	if(key_spotternetwork.length()<2){
    		new Logger(mLogTag).writeLog("SpotterNetwork Send attempted with no key");
    		return;
    		}
    	long epoch= System.currentTimeMillis()/1000;
    	// The next send is scheduled 120 s out, and a true result from SendPosition pulls it back
    	// by 110 s. Example: at epoch 1000 the next is 1120, or 1010 after a true result; the tick
    	// check then sends at 1121 or 1011.
    	nextSpotterNetworkIssuance=epoch + 120;
    	// Records the attempt time before sending, so GetLatestUpdateTime reports the last attempt
    	// whatever its outcome.
    	SetNewEpoch(epoch);
    	SpotterNetworkPositionReport snp=new SpotterNetworkPositionReport(mContext);
    	// Messages from the report go through showToast, which moves them onto the main looper.
    	snp.setOnSnTransmitListener(
	          new SpotterNetworkPositionReport.OnSnTransmitListener(){
		          public void sendToast(String notice){
		        	  showToast(notice);
		        	  }
		        });
    	
    	if(snp.SendPosition(key_spotternetwork, myLocation)){
    		nextSpotterNetworkIssuance-=110;
    		}
    	}
    
    private void SetNewEpoch(long epoch){
    	if(verbose)Log.d(mLogTag,"Set New Epoch " + epoch);
    	lastSnEventepoch= epoch;
    	}
    public long  GetLatestUpdateTime(){
    	if(verbose)Log.d(mLogTag,"GetLatestUpdateTime " +lastSnEventepoch);
    	log.writeLog("Latest Update Time " + lastSnEventepoch);
    	return lastSnEventepoch;
    	}
	//
    // ***********************************************************************************************************************
    // functions for various events related to the LocationManager service.  If no updates are being requested, the 
    // listener is removed.
	@Override
	public void onLocationChanged(Location location) {
		// Replaces the reference that the timer thread reads when sending; reports always send the
		// latest object received.
		myLocation=location;
	}

	@Override
	public void onProviderDisabled(String provider) {
		if(verbose)Log.d("SNSEND","provider disabled " + provider);
	}

	@Override
	public void onProviderEnabled(String provider) {
		if(verbose)Log.d("SNSEND","provider enabled " + provider);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		if(verbose)Log.d("SNSEND","Status Changed " + provider + " [" + status + "] ");
	}
	
	public void removeLocationUpdates(){
    	// Does nothing without a LocationManager. Any exception from the system call is logged and
    	// swallowed.
    	if(lm!=null){
    		try{
        		lm.removeUpdates(this);
  		    	}
  		    catch(Exception e){
  		    	e.printStackTrace();
  		    	log.writeException(e);
  		    	}
    		if(verbose)Log.d("SNSEND","REMOVED LOCATION UPDATES");
    		}
		}
	
	public void subscribeToLocationUpdates(){
    	// Minimum time between updates in milliseconds. The distance is 100 m for GPS and raised
    	// to 500 m for the network provider.
    	int MIN_TIME=15000;   // 15 seconds
         int MIN_DIST=100;     // at least 100 meters so not constantly updated    
         
         if(verbose)Log.d("SNSEND","subscribeToLocationUpdates:" + mSpotterNetworkUpdatesEnabled + " ForceGPS=" + FORCEGPS);
         // Execution continues past this block either way, so the provider request below still
         // runs when reports are off.
         if(!mSpotterNetworkUpdatesEnabled){
        	 if(lm==null)return;
        	 try{
        		 lm.removeUpdates(this);
        	 	 }
     		catch(Exception e){
		    	e.printStackTrace();
		    	log.writeException(e);
		    	}
        	 if(verbose)Log.d("SNSEND","REMOVED LOCATION UPDATES");
        	 }
         // The GPS branch requests updates without removing the earlier registration first, while
         // the network branch removes first. A disabled provider gets no request, and the method
         // ends without a subscription.
         if(FORCEGPS){ // forcing GPS changes the settings
    	         try{
    	        	 if(lm==null)return;
    		         if (lm.isProviderEnabled (LocationManager.GPS_PROVIDER)){
    		        	 lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 
    		        			 MIN_TIME, 
    		        			 MIN_DIST, 
    		        			 this);
    		        	 }
    		    	 }
    		     catch(Exception e){
    		    	 e.printStackTrace();
    		    	 log.writeException(e);}
    			
        		if(verbose)Log.d("SNSEND","REQUESTED GPS UPDATES");
        		}
         else{
        	 MIN_DIST=500;
        	 try{
        		 	if(lm==null)return;
        		 	lm.removeUpdates(this);
	   		        if (lm.isProviderEnabled (LocationManager.NETWORK_PROVIDER)){
	   		        	 lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 
	   		        			 MIN_TIME, 
	   		        			 MIN_DIST, 
	   		        			 this);
	   		        	 }
	    		 }
    		 catch(Exception e){
				e.printStackTrace();
				log.writeException(e);}
	   			
        		 	if(verbose)Log.d("SNSEND","REQUESTED NETWORK BASED UPDATES");
	 
            }
         }
    public void sendStatusMessage(String msg){
		if(verbose)Log.d("STATUSMESSAGE","SENDING " + msg);
		// acquired records whether the permit was taken, so an interrupted acquire does not
		// release a permit it never got.
		boolean acquired = false;
		try{
			broadcastSemaphore.acquire();
			acquired = true;
			int N = mRaCallbacks.beginBroadcast();
			// A RemoteException from one client is logged, and the loop continues with the
			// remaining clients.
			for (int i=0; i<N; i++) {
			      try {
			    	  mRaCallbacks.getBroadcastItem(i).displayStatusString(msg);
			    	  }
			      catch (RemoteException e1) {
						e1.printStackTrace();
						log.writeException(e1);
			    	  }
			      }
			// finishBroadcast closes the broadcast before the finally block releases the permit,
			// so the next broadcast can begin.
			mRaCallbacks.finishBroadcast();
			}
		catch(Exception e){
			 e.printStackTrace();
    		 new Logger(mLogTag).writeException(e);
			}
		finally{
			if (acquired) broadcastSemaphore.release();
			}
    	}
	    // ***********************************************************************************************************************
		// TRIGGER CALLBACK SPECIFIC TO RADAR ACQUISITION
		private void TriggerCallback(int pc,int sound,int scanNumber){
			if(verbose)Log.d("STATUSMESSAGE","TRIGGERCALLBACK  " + pc);
        	if(verbose)Log.d(mLogTag,"TriggerCallback PC=" + pc + " Sound=" + sound);
        	// Same acquire, broadcast and release pattern as sendStatusMessage, delivering the
        	// product code and scan number to productChanged on each client.
        	boolean acquired = false;
        	try {
				broadcastSemaphore.acquire();
				acquired = true;
        	    int N = mRaCallbacks.beginBroadcast();
        	    for (int i=0; i<N; i++) {
        	        try {
        	        	mRaCallbacks.getBroadcastItem(i).productChanged(pc,scanNumber);
        	        	// The sound is played inside the loop, after each client that accepted
        	        	// productChanged. With two clients it plays twice, and with none it does
        	        	// not play; 1 selects the notification sound and 2 the tick.
        	        	if(sound==1)PlayNotificationSound();
        	        	if(sound==2)PlayTickSound();
        	           }
        	        catch (RemoteException e1) {
						e1.printStackTrace();
						log.writeException(e1);
        	            }
        	        }
        	    mRaCallbacks.finishBroadcast();
        		}
			catch(Exception e){
				 e.printStackTrace();
	    		 new Logger(mLogTag).writeException(e);
				}
			finally{
				if (acquired) broadcastSemaphore.release();
				}
        	}
	   // ***********************************************************************************************************************
		// sends radar product info to all registered clients
		public void sendRadarProductInfo(Bundle b){
        	// Same broadcast pattern under the shared semaphore, delivering the Bundle to
        	// receivedUpdate on each registered client.
        	boolean acquired = false;
        	try {
    				broadcastSemaphore.acquire();
    				acquired = true;
    				int N = mRaCallbacks.beginBroadcast();
    				for (int i=0; i<N; i++) {
    					try {
    						mRaCallbacks.getBroadcastItem(i).receivedUpdate(b);
    						}
    					catch (RemoteException e1) {
    						e1.printStackTrace();
    						log.writeException(e1);
    						}
    					}
    				mRaCallbacks.finishBroadcast();
    				}
    			catch(Exception e){
    				 e.printStackTrace();
    	    		 new Logger(mLogTag).writeException(e);
    				}
    			finally{
    				if (acquired) broadcastSemaphore.release();
    				}
	       	}
    
    
    
    
    
    private void verifyRda(String rda){
      	if(verbose)Log.d(mLogTag,"VerifyRDA " + rda);
      	// Asks the radar config whether the site is listed; with provider 0 the site counts as
      	// found.
      	boolean found=radarConf.checkSite(rda);
      	if(RADAR_DATA_PROVIDER==0)found=true;
      	if(!found && verbose)Log.d(mLogTag,"RDA Found " + rda);
      }
  
public void SpawnConfigFileRetrieval(){
		if(verbose)Log.d(mLogTag,"Data Provider Info Changed " + RADAR_DATA_PROVIDER + " / " + RADAR_DATA_PROVIDER + " Key:" + DataProviderKey + " / " + DataProviderKey);
	
	   	 // Provider 0 needs no config, so configFileObtained is left as it is, and timerActivity's
	   	 // gating passes on the provider test alone.
	   	 if (RADAR_DATA_PROVIDER!=0){
	 		 configFileObtained=false;
			 RetrieveConfigFile();
			 }
	   }
	
	private void RetrieveConfigFile(){
	
		String site,destinationfile,directoryFileName;
		boolean error;
		if(verbose)Log.d(mLogTag,"RetrieveConfigFile Started");
		// Cleared first so that timerActivity stops polling managers for this provider until the
		// new config has been downloaded and parsed.
		configFileObtained=false;
		if(RADAR_DATA_PROVIDER!=0){
			if(verbose)Log.d(mLogTag,"Attempting to get radar config file for provider " + RADAR_DATA_PROVIDER);
			site=null;
			// The file name carries the provider number, for example tmp/config2.cfg for provider
			// 2, under the app path.
			destinationfile=String.format(Locale.US,"tmp/config%d.cfg",RADAR_DATA_PROVIDER);
			if(RADAR_DATA_PROVIDER==1){
				// A key of "0" for provider 1 or 2 switches the service back to provider 0 and
				// posts a toast through messageHandler.
				if(DataProviderKey.equals("0")){
					Log.e(mLogTag,"Invalid Provider Key " + DataProviderKey);
					SendShortToast("Attemped to use CaprockWeather.com, but invalid key was obtained.  Reverting to NWS server. ");
					RADAR_DATA_PROVIDER=0;
					}
				site=radarConf.getSite(RADAR_DATA_PROVIDER,DataProviderKey);
				}
			else if (RADAR_DATA_PROVIDER==2){
				if(DataProviderKey.equals("0")){
					Log.e(mLogTag,"Invalid Provider Key " + DataProviderKey);
					SendShortToast("Attemped to use AllisonHouse.com, but invalid key was obtained.  Reverting to NWS server. ");
					RADAR_DATA_PROVIDER=0;
					}
				site=radarConf.getSite(RADAR_DATA_PROVIDER,DataProviderKey);
				}
		
			String fName=destinationfile;
	        short dlError=new PYKFile().getFile(mContext, site, Constants.appPath + destinationfile);
	        // A positive download error ends the attempt with configFileObtained false.
	        if(fName==null || dlError>0){
	        	Log.e(mLogTag,"The configuration file was not found " + site);
				configFileObtained=false; 
	        	return;
	        	}
        
			error=radarConf.ParseFile(Constants.appPath ,destinationfile);
			// A parse error is logged but does not return. The directory check below still runs,
			// and only the !error branch sets configFileObtained.
			if(error){
				Log.e(mLogTag,"Error Parsing file " + destinationfile);
				configFileObtained=false; 
				}
		
			directoryFileName=radarConf.directoryFileName();
			if(directoryFileName==null){
				Log.e(mLogTag,"An invalid directory fileName was detected " + directoryFileName);
				configFileObtained=false;
				return;
				}
			// On success, the directory file name from the config is pushed to the managers before
			// configFileObtained becomes true, so the first gated tick already sees it.
			if(!error)
			{ 
				if(verbose)Log.i(mLogTag,"Configuration Successfully obtained->Will use directory file " + directoryFileName);
				SetDirectoryFileName(directoryFileName);
				configFileObtained=true;
			}
			if(verbose)Log.d(mLogTag,"RetrieveConfigFile DONE");
			}
		}
	
	public void ShowNotificationIcon(int iconnumber,String text){
		if(verbose)Log.d(mLogTag,"ShowNotificationIcon #" + iconnumber + " Text:" + text);
    
        CharSequence tickerText=null;
        long when = System.currentTimeMillis();
        CharSequence contentTitle = null;
        CharSequence contentText = null;
        int icon=0;
        // Codes 4, 11 and 25 set an icon and text: 4 uses fixed text, and 25 uses the sn drawable.
        // Code 12, and any other code such as the 0 that manageIcon sends, leaves icon 0 and null
        // texts. The code itself is passed to Tools.SendNotification.
        if(iconnumber==4){
        	 icon=R.drawable.rdaicon;
        	 tickerText="Radar Acquisition Started";
        	 contentTitle="PYKL3 Radar";
        	 contentText="Radar Acquisition Started";
        	 }
        if(iconnumber==11){
       	 	icon=R.drawable.rdaicon;
       	 	tickerText=text;
       	 	contentTitle="PYKL3 Radar";
       	 	contentText=text;
      	 }
        if(iconnumber==25){
       	 	icon=R.drawable.sn;
       	 	tickerText=text;
       	 	contentTitle="PYKL3 Radar";
       	 	contentText=text;
      	 }
        if(iconnumber==12){ // used to cancel the existing icon
       	 	icon=0;
       	 	tickerText=null;
       	 	contentTitle=null;
       	 	contentText=null;
      	 }
       try{
    	   // Tapping the notification opens RadarMain, and CLEAR_TOP with SINGLE_TOP reuses an
    	   // existing instance at the top of the task.
    	   Intent notificationIntent = new Intent(this,RadarMain.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	   PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
    	   Tools.SendNotification(mContext, icon, tickerText, contentText, contentTitle, when, contentIntent,iconnumber);
       		}
       catch(Exception e){
    	   		e.printStackTrace();
    	   		log.writeException(e);
    	   		}
		}

	void UpdateDataProviderInfo(){
	if(verbose)Log.d(mLogTag,"Set Radar Data Provider to " + RADAR_DATA_PROVIDER);

	 // Pushes the provider and key to every manager; SetRadarDataProvider calls this before
	 // flagging the config reload.
	 zTilt0.SetRadarDataProvider(RADAR_DATA_PROVIDER,DataProviderKey);
	 zTilt1.SetRadarDataProvider(RADAR_DATA_PROVIDER,DataProviderKey);
	 zTilt2.SetRadarDataProvider(RADAR_DATA_PROVIDER,DataProviderKey);
	 zTilt3.SetRadarDataProvider(RADAR_DATA_PROVIDER,DataProviderKey);
	 tdwrzTilt0.SetRadarDataProvider(RADAR_DATA_PROVIDER,DataProviderKey);
	 tdwrzTilt1.SetRadarDataProvider(RADAR_DATA_PROVIDER,DataProviderKey);
	 tdwrzTilt2.SetRadarDataProvider(RADAR_DATA_PROVIDER,DataProviderKey);
	 vTilt0.SetRadarDataProvider(RADAR_DATA_PROVIDER,DataProviderKey);
	 vTilt1.SetRadarDataProvider(RADAR_DATA_PROVIDER,DataProviderKey);
	 vTilt2.SetRadarDataProvider(RADAR_DATA_PROVIDER,DataProviderKey);
	 vTilt3.SetRadarDataProvider(RADAR_DATA_PROVIDER,DataProviderKey);
	 tdwrvTilt0.SetRadarDataProvider(RADAR_DATA_PROVIDER,DataProviderKey);
	 tdwrvTilt1.SetRadarDataProvider(RADAR_DATA_PROVIDER,DataProviderKey);
	 tdwrvTilt2.SetRadarDataProvider(RADAR_DATA_PROVIDER,DataProviderKey);
	 vil.SetRadarDataProvider(RADAR_DATA_PROVIDER,DataProviderKey);
	 echoTops.SetRadarDataProvider(RADAR_DATA_PROVIDER,DataProviderKey);
	 swTilt0.SetRadarDataProvider(RADAR_DATA_PROVIDER,DataProviderKey);
	 srmTilt0.SetRadarDataProvider(RADAR_DATA_PROVIDER,DataProviderKey);
	 srmTilt1.SetRadarDataProvider(RADAR_DATA_PROVIDER,DataProviderKey);
	 srmTilt2.SetRadarDataProvider(RADAR_DATA_PROVIDER,DataProviderKey);
	 srmTilt3.SetRadarDataProvider(RADAR_DATA_PROVIDER,DataProviderKey);
	 
	 ohp.SetRadarDataProvider(RADAR_DATA_PROVIDER,DataProviderKey);
	 thp.SetRadarDataProvider(RADAR_DATA_PROVIDER,DataProviderKey);
	 stp.SetRadarDataProvider(RADAR_DATA_PROVIDER,DataProviderKey);
	 
	dzdTilt0.SetRadarDataProvider(RADAR_DATA_PROVIDER, DataProviderKey);
	dzdTilt1.SetRadarDataProvider(RADAR_DATA_PROVIDER, DataProviderKey);
	dzdTilt2.SetRadarDataProvider(RADAR_DATA_PROVIDER, DataProviderKey);
	dzdTilt3.SetRadarDataProvider(RADAR_DATA_PROVIDER, DataProviderKey);

	 
	 dccTilt0.SetRadarDataProvider(RADAR_DATA_PROVIDER,DataProviderKey);
	 dccTilt1.SetRadarDataProvider(RADAR_DATA_PROVIDER,DataProviderKey);
	 dccTilt2.SetRadarDataProvider(RADAR_DATA_PROVIDER,DataProviderKey);
	 dccTilt3.SetRadarDataProvider(RADAR_DATA_PROVIDER,DataProviderKey);
		

	dkdTilt0.SetRadarDataProvider(RADAR_DATA_PROVIDER,DataProviderKey);
	dkdTilt1.SetRadarDataProvider(RADAR_DATA_PROVIDER,DataProviderKey);
	dkdTilt2.SetRadarDataProvider(RADAR_DATA_PROVIDER,DataProviderKey);
	dkdTilt3.SetRadarDataProvider(RADAR_DATA_PROVIDER,DataProviderKey);
	dhcTilt0.SetRadarDataProvider(RADAR_DATA_PROVIDER,DataProviderKey);
	dhcTilt1.SetRadarDataProvider(RADAR_DATA_PROVIDER,DataProviderKey);
	dhcTilt2.SetRadarDataProvider(RADAR_DATA_PROVIDER,DataProviderKey);
	dhcTilt3.SetRadarDataProvider(RADAR_DATA_PROVIDER,DataProviderKey);
	
	cr.SetRadarDataProvider(RADAR_DATA_PROVIDER,DataProviderKey);
	 lrm.SetRadarDataProvider(RADAR_DATA_PROVIDER,DataProviderKey);
	 sti.SetRadarDataProvider(RADAR_DATA_PROVIDER,DataProviderKey);
	 md.SetRadarDataProvider(RADAR_DATA_PROVIDER,DataProviderKey);
	 hi.SetRadarDataProvider(RADAR_DATA_PROVIDER,DataProviderKey);
	 tvs.SetRadarDataProvider(RADAR_DATA_PROVIDER,DataProviderKey);
	 tdwrlr.SetRadarDataProvider(RADAR_DATA_PROVIDER,DataProviderKey);
	 
	}
	
	
	
	 void SetDirectoryFileName(String dfn){
		if(verbose)Log.d(mLogTag,"Setting Directory File Name in all instances to " + dfn);
		// Sets the same directory file name on every manager; RetrieveConfigFile calls this just
		// before setting configFileObtained.
		zTilt0.directoryFileName=dfn;
		zTilt1.directoryFileName=dfn;
		zTilt2.directoryFileName=dfn;
		zTilt3.directoryFileName=dfn;
		tdwrzTilt0.directoryFileName=dfn;
		tdwrzTilt1.directoryFileName=dfn;
		tdwrzTilt2.directoryFileName=dfn;
		tdwrlr.directoryFileName=dfn;
		vTilt0.directoryFileName=dfn;
		vTilt1.directoryFileName=dfn;
		vTilt2.directoryFileName=dfn;
		vTilt3.directoryFileName=dfn;
		tdwrvTilt0.directoryFileName=dfn;
		tdwrvTilt1.directoryFileName=dfn;
		tdwrvTilt2.directoryFileName=dfn;
		vil.directoryFileName=dfn;
		echoTops.directoryFileName=dfn;
		swTilt0.directoryFileName=dfn;
		srmTilt0.directoryFileName=dfn;
		srmTilt1.directoryFileName=dfn;
		srmTilt2.directoryFileName=dfn;
		srmTilt3.directoryFileName=dfn;
		ohp.directoryFileName=dfn;
		thp.directoryFileName=dfn;
		stp.directoryFileName=dfn;
		
		dzdTilt0.directoryFileName=dfn;
		dzdTilt1.directoryFileName=dfn;
		dzdTilt2.directoryFileName=dfn;
		dzdTilt3.directoryFileName=dfn;
		
		dccTilt0.directoryFileName=dfn;
		dccTilt1.directoryFileName=dfn;
		dccTilt2.directoryFileName=dfn;
		dccTilt3.directoryFileName=dfn;
		

		dkdTilt0.directoryFileName=dfn;
		dkdTilt1.directoryFileName=dfn;
		dkdTilt2.directoryFileName=dfn;
		dkdTilt3.directoryFileName=dfn;
		
		
		dhcTilt0.directoryFileName=dfn;
		dhcTilt1.directoryFileName=dfn;
		dhcTilt2.directoryFileName=dfn;
		dhcTilt3.directoryFileName=dfn;
		cr.directoryFileName=dfn;

		lrm.directoryFileName=dfn;
		sti.directoryFileName=dfn;
		hi.directoryFileName=dfn;
		md.directoryFileName=dfn;
		tvs.directoryFileName=dfn;
		
}

	public void setVerbose(boolean v) {
		// Turns on the verbose-guarded Log calls throughout the class; most Logger.writeLog calls
		// run regardless of this flag.
		verbose=v;		
		}
	public void SendAlertBox(String title,String Text){
		Bundle b=new Bundle();
		b.putString("TEXT",Text);
		b.putString("TITLE",title);
		Message msg=new Message();
		msg.arg1=0;
		msg.what=ALERT_MESSAGE;
		msg.setData(b);
		messageHandler.sendMessage(msg);
		}
	
	void SendShortToast(String Text){
		Bundle b=new Bundle();
		b.putString("TEXT",Text);
		Message msg=new Message();
		// arg1 holds TOAST_MESSAGE, which is what messageHandler tests. what is set to the same
		// value, which keeps these messages out of the removeMessages(0) call in onUnbind.
		msg.arg1=TOAST_MESSAGE;
		msg.what=TOAST_MESSAGE;
		msg.setData(b);
		messageHandler.sendMessage(msg);
		}
	void ShowProgressDialog(boolean show){
		Bundle b=new Bundle();
		b.putBoolean("SHOW",show);
		Message msg=new Message();
		msg.arg1=0;
		msg.what=PROGRESS_DIALOG;
		msg.setData(b);
		messageHandler.sendMessage(msg);
		}
}
