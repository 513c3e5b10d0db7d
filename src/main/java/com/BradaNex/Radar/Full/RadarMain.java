/*
 * Runs the radar screen: onCreate reads the stored settings, opens the databases, builds the GL
 * view with its overlay and on-screen controls, picks the site through setRDA and binds the
 * acquisition service. Once connected, the service is sent the site, product, provider and
 * options, and its productChanged callback reaches HandleProductChanged on the main thread, which
 * loads storm files or redraws the radar. Menu, tap and location events become calls on
 * radarRenderer, whose zoom and centre fields this class sets directly. Work from other threads is
 * posted to messageHandler as a message code with text in a Bundle or a 1/0 flag in arg1.
 */
package com.BradaNex.Radar.Full;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.BradaNex.Dialogs.ColorTableActivity;
import com.BradaNex.Dialogs.DensityCalculations;
import com.BradaNex.Dialogs.DialogProductSelection;
import com.BradaNex.Dialogs.DialogRadarSelection;
import com.BradaNex.Dialogs.NewFeatureAlerts;
import com.BradaNex.Dialogs.TapDialog;
import com.BradaNex.Dialogs.Toaster;
import com.BradaNex.FeatureManager.FeatureMaster;
import com.BradaNex.FileAcquisition.IncomingInbox;
import com.BradaNex.FileUtilites.FileUtils;
import com.BradaNex.Fragments.RadarSelectionFragment;
import com.BradaNex.Internet.AHLogin;
import com.BradaNex.Internet.CRWLogin;
import com.BradaNex.Internet.DownloadGisData;
import com.BradaNex.Internet.PYKL3WebView;
import com.BradaNex.Messaging.Receiver;
import com.BradaNex.OnScreenButtons.CaptureScreenShot;
import com.BradaNex.OnScreenButtons.OnscreenLayoutManager;
import com.BradaNex.Radar.Overlays.OverlayView;
import com.BradaNex.Radar.Overlays.ShapePlotter;
import com.BradaNex.RadarEngine.RadarAcquisitionService;
import com.BradaNex.RadarEngine.RadarProductTypes;
import com.BradaNex.SpotterNetwork.SpotterNetworkLogin;
import com.BradaNex.Sql.GisSqlManager;
import com.BradaNex.Sql.RadarSites;
import com.BradaNex.Sql.SqlManager;
import com.BradaNex.Tables.LsrTable;
import com.BradaNex.Tables.WarningTable;
import com.BradaNex.ViewsetManagement.LayerSelectionActivity;
import com.android.vending.billing.InAppFeatures;
import com.android.vending.billing.PromoReceiver;
import com.google.android.vending.licensing.LicenseChecker;
import com.zentero.augmentedreality.AugmentedReality;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

/**
 * The radar screen. It builds the GL map view, its overlay and on-screen controls, binds the
 * acquisition service and turns its callbacks, the menus and the touch input into renderer calls.
 * Methods that other threads call post their work to messageHandler.
 */
public class RadarMain extends AppCompatActivity
{
	private static final String mLogTag = RadarMain.class.getSimpleName();
	private static final String PREFS = "com.BradaNex.Radar.Full_preferences";
	public static final int PREFERENCES_RESULT = Constants.PreferencesFromXml;
	/**
	 * Request codes for startActivityForResult; onActivityResult tells the returning screens apart
	 * by them.
	 */
	private static final int WARNING_RESULT = 4102;
	private static final int LSR_RESULT = 4103;
	private static final int SITE_LIST_RESULT = 4104;
	private static final int PRODUCT_LIST_RESULT = 4105;
	private static final int BILLING_RESULT = 10001;
	/**
	 * CheckZoom clamps to [MIN_ZOOM, MAX_ZOOM], and zoomIn and zoomOut multiply or divide by
	 * ZOOM_STEP, so from 30 one zoomIn gives 45, which is clamped to 40.
	 */
	private static final float MIN_ZOOM = 0.01f;
	private static final float MAX_ZOOM = 40.0f;
	private static final float ZOOM_STEP = 1.5f;

	public RadarRenderer radarRenderer;
	public PYKL3SurfaceView mGLView;
	public OverlayView mOverlayView;
	public OnscreenLayoutManager layer;
	public ButtonManager buttonManager;
	public SqlManager sql;
	public ExternalFileManager fm;
	public CaptureScreenShot css;
	public String mCurrentSelectedRadar;
	public short mRadarType;
	/**
	 * An internal product code as ProductCode builds it; setRDA resets it to 1810 or 940 when the
	 * radar type changes.
	 */
	public int mRequestedProductCode = 940;
	public Location radarloc = new Location("");
	/**
	 * Replaced in onCreate by the renderer's own Location object, so setCenter's writes to it are
	 * seen by the renderer.
	 */
	public Location pancenter = new Location("");
	public Location mMyLocation;
	public boolean onCreateinitialized = false;
	public float pan_acceleration = 100;
	public boolean centerScreenOnLocation, forceGPS, forceLandscape;
	public boolean enable_tdwr_longpress;
	public String currentProduct;
	public String warnings_url = "";
	/**
	 * A provider key counts only when longer than 10 characters (onServiceConnected); the spotter
	 * key defaults to "0" and counts only when longer than 1, so the default means no key.
	 */
	public String key_allisonhouse = "", key_caprockweather = "", key_spotternetwork = "0";
	public String AllisonHouseUserName, AllisonHousePassword, CaprockWeatherUserName, CaprockWeatherPassword;
	public boolean allisonhouse_enabled, allisonhouse_lsr_enabled, allisonhouse_radar_enabled;
	public boolean caprockweather_enabled, caprockweather_lsr_enabled, caprockweather_radar_enabled;
	public boolean adsb_enable;
	public boolean spotternetworkposition_enabled;
	public boolean constrain_userpoints;
	public String uniqueID;
	public String hotrda;
	public boolean ALL_ON;

	private GisSqlManager gissql;
	private InAppFeatures iaf;
	private FeatureMaster fmaster;
	private LicenseChecker mLicenseChecker;
	private ISecondary mService;
	/**
	 * True from bindService until Unbind, so a second Unbind (Quit, then onDestroy) returns before
	 * calling unbindService again.
	 */
	private boolean mBound;
	private boolean mCanReportSN;
	private boolean map_location_enabled;
	private boolean evaps_enabled;
	/**
	 * Set by Quit so that onPause does not save again after Quit has decided whether to save.
	 */
	private boolean mNoSave;
	private Timer mFlashTimer;
	private int timesRun;
	private ProgressBar mGisProgress;
	private TextView mGisText;
	/**
	 * One fair permit, handed to every DownloadGisData that setRDA creates.
	 */
	private final Semaphore mHighwaySemaphore = new Semaphore(1, true);
	private Receiver mBuyReceiver;
	private PromoReceiver mPromoReceiver;
	private LocationManager mLocationManager;

	/**
	 * Runs on the main looper. Message 1 is the pending long press that PYKL3SurfaceView posts;
	 * the other codes carry work that threads other than the UI thread hand over.
	 */
	public Handler messageHandler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			Bundle b = msg.getData();
			switch (msg.what)
			{
			case Constants.MSG_LONG_PRESS:
				mGLView.LONG_PRESS_DETECTED = true;
				new LongPressMenu(RadarMain.this).HandleLongPress(RadarMain.this);
				break;
			case Constants.ALERT_MESSAGE:
				DialogBox(b.getString("TITLE"), b.getString("TEXT"));
				break;
			case Constants.TOAST_MESSAGE:
				// arg1 picks the length: Constants.LONG gives a long toast, anything else a short
				// one.
				Toast.makeText(RadarMain.this, b.getString("TEXT"), (msg.arg1 == Constants.LONG) ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
				break;
			case Constants.REINIT_RDA:
				ReinitRda();
				break;
			case Constants.PRODINFOTEXT:
				layer.setTextProdInfo(b.getString("TEXT"));
				break;
			case Constants.TIMESTAMPTEXT:
				layer.setTextTimestamp(b.getString("TEXT"));
				break;
			case Constants.STATUSTEXT:
				layer.setTextStatus(b.getString("TEXT"));
				break;
			case Constants.COLORTIMESTAMP:
				// Here arg1 carries the colour value itself rather than a 1/0 flag.
				layer.setColorBackgroundTimestamp(msg.arg1);
				break;
			case Constants.VIEW_RADAR_CONTROLS:
				// For the control messages arg1 is 1 to show and 0 to hide, as PostFlag sets it.
				layer.setRadarControlButtonState(msg.arg1 == 1);
				break;
			case Constants.AUX_RADAR_CONTROLS:
				layer.setZsrmButtonState(msg.arg1 == 1);
				break;
			case Constants.VIEW_ZOOM_CONTROLS:
				layer.setZoomButtonState(msg.arg1 == 1);
				break;
			case Constants.VIEW_HOME_CONTROL:
				layer.setHomeButtonState(msg.arg1 == 1);
				break;
			case Constants.ACTIONBAR_SUBTITLE:
				// With no action bar the subtitle is dropped.
				if (getSupportActionBar() != null) getSupportActionBar().setSubtitle(b.getString("TEXT"));
				break;
			case Constants.INVALIDATE_MAIN_MENU:
				resetMenu();
				break;
			case Constants.FLASH:
				// Sent once a second by the timer that onResume starts: flips the overlay's flash
				// state, gives the location plot the current time and redraws the overlay.
				mOverlayView.toggleFlashState();
				radarRenderer.locplot.watchDog(System.currentTimeMillis());
				mOverlayView.invalidate();
				break;
			default:
				// Unknown codes are only logged.
				Log.e(mLogTag, "Unknown message " + msg.what);
				break;
			}
		}
	};

	private ServiceConnection mConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			mService = ISecondary.Stub.asInterface(service);
			new Logger(mLogTag).writeLog("Service connected");
			try
			{
				// The callback is registered first so that products reported after the settings
				// below reach HandleProductChanged; SetWait(false) comes last, after site,
				// product, spotter option, radar provider and parameters have been sent.
				mService.registerCallback(mCallback);
				mService.SetRadarSite(mCurrentSelectedRadar, mRadarType);
				mService.setRequestedProduct(mRequestedProductCode);
				mService.EnableSpotterNetwork(spotternetworkposition_enabled && mCanReportSN, forceGPS);
				// Provider choice: provider 2 when its account and radar options are on and its
				// key is longer than 10 characters, else provider 1 on the same test, else
				// provider 0 with key "0".
				if (allisonhouse_enabled && allisonhouse_radar_enabled && key_allisonhouse.length() > 10) sendDataProviderAH();
				else if (caprockweather_enabled && caprockweather_radar_enabled && key_caprockweather.length() > 10) sendDataProviderCRW();
				else SetRadarDataProvider(0, "0");
				SendParmsToRemote();
				mService.SetWait(false);
			}
			catch (RemoteException e)
			{
				new Logger(mLogTag).writeException(e);
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Cleared so that every guarded call in this class skips the service until it
			// reconnects.
			mService = null;
		}
	};

	/**
	 * The service calls these on its own threads; the renderer work is handed to the UI thread.
	 */
	private IRemoteServiceCallback mCallback = new IRemoteServiceCallback.Stub()
	{
		@Override
		public void displayStatusString(String msg)
		{
			radarRenderer.UpdateStatusString(msg);
		}

		@Override
		public void productChanged(final int pc, final int scanNumber)
		{
			// The service thread only posts; HandleProductChanged runs on the main looper.
			messageHandler.post(new Runnable()
			{
				public void run()
				{
					HandleProductChanged(pc, scanNumber);
				}
			});
		}

		@Override
		public void receivedUpdate(Bundle b)
		{
		}
	};

	private LocationListener mLocationListener = new LocationListener()
	{
		@Override
		public void onLocationChanged(Location location)
		{
			// Each fix is kept for goHome, taps and the lists, passed to the renderer and the
			// location plot, and then either centres the map (centerScreenOnLocation) or only
			// redraws.
			mMyLocation = location;
			radarRenderer.UpdatePosition(map_location_enabled, location, location.getBearing());
			radarRenderer.locplot.SetPosition(radarloc, location);
			radarRenderer.locplot.watchDog(System.currentTimeMillis());
			if (centerScreenOnLocation) setCenter(location);
			else radarRenderer.HandleUpdate();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}

		@Override
		public void onProviderEnabled(String provider)
		{
		}

		@Override
		public void onProviderDisabled(String provider)
		{
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		new Logger(mLogTag).writeLog(">>>RADARMAIN START<<<");
		// Settings are read first: the renderer setup, ApplySettings and setRDA below use these
		// fields, and mRequestedProductCode picks the first product shown.
		ReadPreferences();

		fm = new ExternalFileManager();
		sql = new SqlManager(this);
		gissql = new GisSqlManager(this);
		gissql.initializeGisSql();
		// The databases are left on the application object for screens that are not started from
		// here.
		PYKL3Application app = (PYKL3Application) getApplication();
		app.mSQL = sql;
		app.mgissql = gissql;

		SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
		// An unknown stored site is replaced by verifyRda; a negative radar type is treated as
		// type 0.
		mCurrentSelectedRadar = RadarSites.verifyRda(sql, sp.getString("rda", "kfws"));
		mRadarType = RadarSites.getRadarType(sql, mCurrentSelectedRadar);
		if (mRadarType < 0) mRadarType = 0;

		buttonManager = new ButtonManager();
		mGLView = new PYKL3SurfaceView(this, this);
		radarRenderer = new RadarRenderer(this, mGLView, this, Constants.DEFAULT_CITY_TEXT_SIZE, sql, DensityCalculations.getDensity(this), gissql);
		// From here pancenter is the renderer's Location object, not the one the field was
		// initialised with.
		pancenter = radarRenderer.pancenter;
		radarRenderer.viewSet = (short) sp.getInt("viewset", 1);
		mOverlayView = new OverlayView(this);
		mOverlayView.setRenderer(radarRenderer);
		mGLView.setRenderer(radarRenderer);
		// With RENDERMODE_WHEN_DIRTY nothing redraws until requestRender is called, which is why
		// the zoom and centre methods end with it.
		mGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		mGLView.setOnTouchListener(mGLView);

		RelativeLayout root = new RelativeLayout(this);
		RelativeLayout.LayoutParams full = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		// Children added later sit on top: the GL map, then the overlay, then the texts and
		// buttons, then the GIS progress bar and text.
		root.addView(mGLView, full);
		root.addView(mOverlayView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		layer = new OnscreenLayoutManager(this, full);
		root.addView(layer.addTextTimestamp());
		root.addView(layer.addButtonZSRM());
		root.addView(layer.addButtonLoop());
		root.addView(layer.addButtonLatest());
		root.addView(layer.addButtonNext());
		root.addView(layer.addButtonPrev());
		root.addView(layer.addButtonHome());
		root.addView(layer.addButtonZoomOut());
		root.addView(layer.addButtonZoomIn());
		root.addView(layer.addTextProductInfo());
		root.addView(layer.addTextStatus());
		TypedValue tv = new TypedValue();
		int actionBarHeight = 0;
		// The layer button is placed using the action bar height, which stays 0 when the theme
		// does not resolve actionBarSize.
		if (getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.actionBarSize, tv, true))
			actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
		root.addView(layer.addButtonLayer(actionBarHeight));
		// The progress bar and text stay hidden until the GIS download listener in setRDA shows
		// them.
		mGisProgress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		mGisProgress.setMax(100);
		mGisProgress.setVisibility(View.GONE);
		RelativeLayout.LayoutParams plp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		plp.addRule(RelativeLayout.CENTER_VERTICAL);
		root.addView(mGisProgress, plp);
		mGisText = new TextView(this);
		mGisText.setVisibility(View.GONE);
		RelativeLayout.LayoutParams tlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		tlp.addRule(RelativeLayout.CENTER_IN_PARENT);
		root.addView(mGisText, tlp);
		setContentView(root);

		css = new CaptureScreenShot(this);
		iaf = new InAppFeatures(this);
		iaf.startBillingServer();
		// FeatureMaster is set up before ApplySettings, which reads its ADSB_MASTER flag.
		fmaster = new FeatureMaster(this);
		fmaster.CheckFeatureStatus(this);
		mLicenseChecker = new LicenseChecker(this);
		mLicenseChecker.checkAccess(fmaster);
		warnings_url = radarRenderer.ahwp.url;
		radarRenderer.adsb.SetAdsbUrl("http://adsb.radarapp.example/adsb.php");
		ApplySettings();

		// Marked initialised before the first setRDA, which starts the renderer on the stored site
		// and product.
		onCreateinitialized = true;
		ScreenOrientation();
		setRDA(mCurrentSelectedRadar, "onCreate");
		try
		{
			// Runs after setRDA so that radarloc already holds the chosen site's position.
			ExternalFileManager.SendRdaInfo(this, mCurrentSelectedRadar, radarloc.getLatitude(), radarloc.getLongitude(), mRequestedProductCode,
					getPackageManager().getPackageInfo(getPackageName(), 0).versionName, (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE), uniqueID, this);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			new Logger(mLogTag).writeException(e);
		}

		// BIND_AUTO_CREATE starts the service if needed; the rest of the service setup happens in
		// mConnection once it connects.
		bindService(new Intent(this, RadarAcquisitionService.class).setAction(ISecondary.class.getName()), mConnection, Context.BIND_AUTO_CREATE);
		mBound = true;
		mBuyReceiver = new Receiver(this);
		registerReceiver(mBuyReceiver, new IntentFilter("com.BradaNex.Radar.Full.RadarMain.BUY"));
		mPromoReceiver = new PromoReceiver(this);
		registerReceiver(mPromoReceiver, new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED"));

		new StatusAlertNotification(this);
		FileUtils.getHotSite(this, this);
		new NewFeatureAlerts(this, timesRun);
		new IncomingInbox(this).trigger();
		StartLogins();

		MenuClickTree.updateOnScreenItems(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mGLView.onResume();
		radarRenderer.onResume();
		// A new Timer on each resume, since onPause cancels the last one and a cancelled Timer
		// takes no new tasks; it sends FLASH at once and then every 1000 ms.
		mFlashTimer = new Timer("RadarMainTimer " + System.currentTimeMillis());
		mFlashTimer.schedule(new TimerTask()
		{
			public void run()
			{
				messageHandler.sendEmptyMessage(Constants.FLASH);
			}
		}, 0, 1000);
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		try
		{
			// Listens to every enabled provider, or only GPS when forceGPS is set, with at least
			// 10 s and 10 m between updates; without location permission the request throws
			// SecurityException and the map runs without a fix.
			for (String provider : mLocationManager.getProviders(true))
			{
				if (!forceGPS || provider.equals(LocationManager.GPS_PROVIDER))
					mLocationManager.requestLocationUpdates(provider, 10000, 10, mLocationListener);
			}
		}
		catch (SecurityException e)
		{
			Log.w(mLogTag, "No location permission");
		}
	}

	@Override
	protected void onPause()
	{
		// Stops the flash timer, rendering and location updates that onResume started.
		mFlashTimer.cancel();
		radarRenderer.onPause();
		mGLView.onPause();
		if (mLocationManager != null) mLocationManager.removeUpdates(mLocationListener);
		// Preferences are saved on every pause unless Quit has set mNoSave.
		if (!mNoSave) SavePreferences();
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		// Leaves the service before the receivers and renderer are torn down; returns at once if
		// Quit already unbound.
		Unbind();
		mLicenseChecker.onDestroy();
		if (mBuyReceiver != null)
		{
			unregisterReceiver(mBuyReceiver);
			mBuyReceiver = null;
		}
		if (mPromoReceiver != null)
		{
			unregisterReceiver(mPromoReceiver);
			mPromoReceiver = null;
		}
		radarRenderer.onDestroy();
		super.onDestroy();
	}

	private void Unbind()
	{
		if (!mBound) return;
		mBound = false;
		if (mService != null)
		{
			try
			{
				// The callback is withdrawn while the binder is still connected, before
				// unbindService.
				mService.unregisterCallback(mCallback);
			}
			catch (RemoteException e)
			{
				new Logger(mLogTag).writeException(e);
			}
		}
		unbindService(mConnection);
		mService = null;
	}

	/***********************************************************************************************
	 * Settings
	 ***********************************************************************************************/

	private void StartLogins()
	{
		// Each provider login runs only for an enabled account; the spotter login runs whenever a
		// stored user name is non-empty.
		if (allisonhouse_enabled) new AHLogin(this).ObtainAHKey();
		if (caprockweather_enabled) new CRWLogin(this).ObtainCRWKey();
		SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
		String snuser = sp.getString("sn_username", "");
		if (snuser.length() > 0) new SpotterNetworkLogin(this).DoSnLogin(snuser, sp.getString("sn_password", ""));
	}

	private void ReadPreferences()
	{
		SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
		// On first run the defaults apply: product 940, no provider accounts, spotter key "0".
		uniqueID = sp.getString("PREF_UNIQUE_ID", null);
		timesRun = sp.getInt("timesRun", 0);
		mRequestedProductCode = sp.getInt("productcode", 940);
		pan_acceleration = sp.getInt("pan_acceleration", 100);
		centerScreenOnLocation = sp.getBoolean("centerScreenOnLocation", false);
		forceGPS = sp.getBoolean("forceGPS", false);
		forceLandscape = sp.getBoolean("forceLandscape", false);
		enable_tdwr_longpress = sp.getBoolean("enable_tdwr_longpress", false);
		map_location_enabled = sp.getBoolean("map_location_enabled", false);
		allisonhouse_enabled = sp.getBoolean("allisonhouse_enabled", false);
		allisonhouse_lsr_enabled = sp.getBoolean("allisonhouse_lsr_enabled", false);
		allisonhouse_radar_enabled = sp.getBoolean("allisonhouse_radar_enabled", false);
		caprockweather_enabled = sp.getBoolean("caprockweather_enabled", false);
		caprockweather_lsr_enabled = sp.getBoolean("caprockweather_lsr_enabled", false);
		caprockweather_radar_enabled = sp.getBoolean("caprockweather_radar_enabled", false);
		AllisonHouseUserName = sp.getString("AllisonHouseUserName", null);
		AllisonHousePassword = sp.getString("AllisonHousePassword", null);
		CaprockWeatherUserName = sp.getString("CaprockWeatherUserName", null);
		CaprockWeatherPassword = sp.getString("CaprockWeatherPassword", null);
		key_allisonhouse = sp.getString("key_allisonhouse", "");
		key_caprockweather = sp.getString("key_caprockweather", "");
		key_spotternetwork = sp.getString("key_spotternetwork", "0");
		adsb_enable = sp.getBoolean("adsb", false);
		spotternetworkposition_enabled = sp.getBoolean("spotternetworkposition_enabled", false);
		constrain_userpoints = sp.getBoolean("constrain_userpoints", false);
		evaps_enabled = sp.getBoolean("enable_evaps", false);
	}

	/**
	 * Hands the settings to the renderer's background downloads and map lines; nothing else sets
	 * these.
	 */
	private void ApplySettings()
	{
		// ADS-B stays on only when FeatureMaster allows it as well.
		adsb_enable = adsb_enable && fmaster.ADSB_MASTER;
		SharedPreferences sp = getSharedPreferences(PREFS, MODE_PRIVATE);
		boolean ahWatches = allisonhouse_enabled && sp.getBoolean("allisonhouse_watches_enabled", false);
		boolean crwWatches = caprockweather_enabled && sp.getBoolean("caprockweather_watches_enabled", false);
		boolean ahDay1 = allisonhouse_enabled && sp.getBoolean("allisonhouse_day1_enabled", false);
		boolean crwDay1 = caprockweather_enabled && sp.getBoolean("caprockweather_day1_enabled", false);
		boolean ahLsr = allisonhouse_enabled && allisonhouse_lsr_enabled;
		boolean crwLsr = caprockweather_enabled && caprockweather_lsr_enabled;

		radarRenderer.allisonhouse_watches_enabled = ahWatches;
		radarRenderer.caprockweather_watches_enabled = crwWatches;
		radarRenderer.allisonhouse_day1_enabled = ahDay1;
		radarRenderer.caprockweather_day1_enabled = crwDay1;
		radarRenderer.allisonhouse_lsr_enabled = ahLsr;
		radarRenderer.caprockweather_lsr_enabled = crwLsr;
		radarRenderer.allisonhouse_lightning_enabled = allisonhouse_enabled;
		radarRenderer.allisonhouse_SCIT_enabled = allisonhouse_enabled;
		// Provider codes as in SetRadarDataProvider: 2 when ahWatches is on, else 1 when
		// crwWatches is on, else 0; the key follows the same test, so with both off 0 is sent
		// together with key_caprockweather.
		radarRenderer.ahwatches.SetDataProvider(ahWatches ? 2 : (crwWatches ? 1 : 0), ahWatches ? key_allisonhouse : key_caprockweather);
		radarRenderer.plotswody.SetDataProvider(ahDay1 ? 2 : (crwDay1 ? 1 : 0), ahDay1 ? key_allisonhouse : key_caprockweather);
		// The day-1 layer toggles are read under the "ah_swody_" prefix unless only crwDay1 is on;
		// with neither on the "ah_swody_" keys are read.
		String day1 = (ahDay1 || !crwDay1) ? "ah_swody_" : "crw_swody_";
		radarRenderer.plotswody.ToggleLayers(sp.getBoolean(day1 + "hail_enable", false), sp.getBoolean(day1 + "wind_enable", false), sp.getBoolean(day1 + "tor_enable", false));
		radarRenderer.ahlsr.SetDataProvider(ahLsr ? 2 : (crwLsr ? 1 : 0), ahLsr ? key_allisonhouse : key_caprockweather);
		// Fixed at 6 here; ShowLsrList passes this same value to the report list as EXPIRY.
		radarRenderer.ahlsr.lsr_expiration_time = 6;

		radarRenderer.bdm.SetFileManager(fm);
		radarRenderer.bdm.ahkey = key_allisonhouse;
		radarRenderer.bdm.crwkey = key_caprockweather;
		radarRenderer.bdm.enable_conus_download = true;
		radarRenderer.bdm.SetAHWarningPlotEnabled(true);
		radarRenderer.bdm.SetAHWatchesEnabled(ahWatches || crwWatches);
		radarRenderer.bdm.SetAHSwodyEnabled(ahDay1 || crwDay1);
		radarRenderer.bdm.SetAHLSREnabled(ahLsr || crwLsr);
		radarRenderer.bdm.SetAHLightningPlotEnabled(allisonhouse_enabled);
		radarRenderer.bdm.SetAHScitEnabled(allisonhouse_enabled);
		// A spotter key of one character, such as the default "0", leaves spotter downloads off.
		radarRenderer.bdm.SetSnEnabled(key_spotternetwork.length() > 1);
		radarRenderer.bdm.SetConusViewEnabled(true);
		// METAR plotting follows display row 13: on when any entry of that row is true.
		radarRenderer.bdm.SetMetarPlotEnabled(fieldEnabled(radarRenderer.displayArray[13]));
		radarRenderer.bdm.SetAdsbPlotEnabled(adsb_enable);

		// Each map line set gets its stored colour, or the default given, and the width of its
		// displayLineArrayAttrib entry; the state lines and the usa set share statecolor and entry
		// 17.
		SetLineColor(sp, radarRenderer.cp, "countycolor", 0xFF808080, 18);
		SetLineColor(sp, radarRenderer.sp, "statecolor", 0xFFFFFFFF, 17);
		SetLineColor(sp, radarRenderer.usa, "statecolor", 0xFFFFFFFF, 17);
		SetLineColor(sp, radarRenderer.up, "urbancolor", 0xFF806040, 17);
		SetLineColor(sp, radarRenderer.r1, "roads1color", 0xFFC04040, 24);
		SetLineColor(sp, radarRenderer.r2, "roads2color", 0xFFC08040, 25);
		SetLineColor(sp, radarRenderer.r3, "roads3color", 0xFFA0A040, 26);
		SetLineColor(sp, radarRenderer.r4, "roads4color", 0xFF808060, 27);
		SetLineColor(sp, radarRenderer.cwa, "cwacolor", 0xFF4080C0, 23);
		SetLineColor(sp, radarRenderer.atc, "atccolor", 0xFF40C080, 35);
	}

	private void SetLineColor(SharedPreferences sp, ShapePlotter plotter, String key, int defaultColor, int lineLayer)
	{
		plotter.setColor(sp.getInt(key, defaultColor), radarRenderer.displayLineArrayAttrib[lineLayer].lineWidth);
	}

	public void SavePreferences()
	{
		// Only these values are written here; the other settings come from the preference screen.
		// commit writes synchronously, so the values are stored before the activity can be
		// stopped.
		SharedPreferences.Editor editor = getSharedPreferences(PREFS, MODE_PRIVATE).edit();
		editor.putString("rda", mCurrentSelectedRadar);
		editor.putInt("productcode", mRequestedProductCode);
		editor.putString("key_allisonhouse", key_allisonhouse);
		editor.putString("key_caprockweather", key_caprockweather);
		editor.putString("key_spotternetwork", key_spotternetwork);
		editor.putBoolean("allisonhouse_enabled", allisonhouse_enabled);
		editor.putBoolean("allisonhouse_radar_enabled", allisonhouse_radar_enabled);
		editor.putBoolean("caprockweather_enabled", caprockweather_enabled);
		editor.putBoolean("caprockweather_radar_enabled", caprockweather_radar_enabled);
		editor.putBoolean("centerScreenOnLocation", centerScreenOnLocation);
		editor.putBoolean("forceLandscape", forceLandscape);
		if (radarRenderer != null) editor.putInt("viewset", radarRenderer.viewSet);
		editor.commit();
	}

	public boolean isMap_location_enabled()
	{
		return map_location_enabled;
	}

	public InAppFeatures getIaf()
	{
		return iaf;
	}

	/**
	 * Pushes the options the service keeps to it; nothing happens while it is not connected.
	 */
	public void SendParmsToRemote()
	{
		// Guarded because this also runs from onActivityResult, when the service may not be bound.
		if (mService == null) return;
		try
		{
			// Enabled only when the EVAPS feature is active and the user setting is on.
			mService.SetEvaps(iaf.EVAPS.featureActive && evaps_enabled);
		}
		catch (RemoteException e)
		{
			new Logger(mLogTag).writeException(e);
		}
	}

	public void setSNKey(String key, boolean canReport)
	{
		// Stores the key, switches spotter downloads, saves the key and tells a connected service
		// whether to report position, which needs both the setting and canReport.
		key_spotternetwork = key;
		mCanReportSN = canReport;
		radarRenderer.bdm.SetSnEnabled(key.length() > 1);
		getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("key_spotternetwork", key).commit();
		if (mService != null)
		{
			try
			{
				mService.EnableSpotterNetwork(spotternetworkposition_enabled && canReport, forceGPS);
			}
			catch (RemoteException e)
			{
				new Logger(mLogTag).writeException(e);
			}
		}
	}

	public void sendDataProviderNWS()
	{
		// Provider 0 uses key "0"; ApplySettings then runs again on the UI thread.
		SetRadarDataProvider(0, "0");
		sendApplySettings();
	}

	/**
	 * Hands the settings and provider keys to the overlays again, on the UI thread (after a login's answer).
	 */
	public void sendApplySettings()
	{
		messageHandler.post(new Runnable()
		{
			public void run()
			{
				ApplySettings();
			}
		});
	}

	public void sendDataProviderCRW()
	{
		SetRadarDataProvider(1, key_caprockweather);
	}

	public void sendDataProviderAH()
	{
		SetRadarDataProvider(2, key_allisonhouse);
	}

	private void SetRadarDataProvider(int provider, String key)
	{
		// The renderer's provider name is set even without a service; onServiceConnected sends the
		// provider again on connect.
		radarRenderer.RadarProvider = (provider == 2) ? "AllisonHouse" : ((provider == 1) ? "CaprockWeather" : "NWS");
		if (mService == null) return;
		try
		{
			mService.SetRadarDataProvider(provider, key);
		}
		catch (RemoteException e)
		{
			new Logger(mLogTag).writeException(e);
		}
	}

	/***********************************************************************************************
	 * Service callbacks
	 ***********************************************************************************************/

	private void HandleProductChanged(int pc, int scanNumber)
	{
		// Storm files are named site.code.scan with the site in lower case: site KFWS, code 58,
		// scan 3 gives kfws.58.3.
		String stormfile = String.format(Locale.US, "%s.%d.%d", mCurrentSelectedRadar.toLowerCase(Locale.US), pc, scanNumber);
		// Codes 58, 59, 141 and 61 are storm attribute files read into their plots; any other code
		// redraws the radar only when it is the requested product, and is ignored otherwise.
		if (pc == 58)
		{
			radarRenderer.scitplot.readScitFile(sql, stormfile);
			radarRenderer.HandleProductUpdate(RadarProductTypes.SCIT);
		}
		else if (pc == 59)
		{
			radarRenderer.hailplot.readHailFile(sql, stormfile);
			radarRenderer.HandleProductUpdate(RadarProductTypes.HAIL);
		}
		else if (pc == 141)
		{
			radarRenderer.mesoplot.readMESOFile(sql, stormfile);
			radarRenderer.HandleProductUpdate(RadarProductTypes.MESO);
		}
		else if (pc == 61)
		{
			radarRenderer.tvsplot.readTvsFile(sql, stormfile);
			radarRenderer.HandleProductUpdate(RadarProductTypes.TVS);
		}
		else if (pc == mRequestedProductCode)
		{
			// radarLoaded is set before the redraw.
			radarRenderer.bdm.radarLoaded = true;
			radarRenderer.HandleRadarUpdate(mCurrentSelectedRadar, pc);
		}
	}

	public void RequestHistory()
	{
		// Nothing is sent while the service is unbound.
		if (mService == null) return;
		try
		{
			mService.requestHistory();
		}
		catch (RemoteException e)
		{
			new Logger(mLogTag).writeException(e);
		}
	}

	/***********************************************************************************************
	 * Site and product
	 ***********************************************************************************************/

	public void setRDA(String rda, String reason)
	{
		new Logger(mLogTag).writeLog("setRDA " + rda + " (" + reason + ")");
		// The old type is kept to see whether the site change also changes the radar type.
		short oldType = mRadarType;
		mCurrentSelectedRadar = RadarSites.verifyRda(sql, rda);
		mRadarType = RadarSites.getRadarType(sql, mCurrentSelectedRadar);
		if (mRadarType < 0) mRadarType = 0;
		radarloc = RadarSites.getRadarLocation(sql, mCurrentSelectedRadar);
		// A type change, or no product yet, resets the product to 1810 for type 1 and 940
		// otherwise, because ProductCode gives each type its own set of codes.
		if (mRadarType != oldType || mRequestedProductCode == 0)
			mRequestedProductCode = (mRadarType == 1) ? 1810 : 940;
		String[] parms = RadarSites.getSiteParameters(sql, mCurrentSelectedRadar);
		// The renderer gets the site before onStart; the title is parms[0] and parms[1] joined by
		// a space, or the upper-case site id when the database has none.
		radarRenderer.SetRendererRda(mCurrentSelectedRadar, radarloc, mRadarType);
		radarRenderer.setSiteName((parms != null && parms[0] != null) ? String.format(Locale.US, "%s %s", parms[0], parms[1]) : mCurrentSelectedRadar.toUpperCase(Locale.US));
		radarRenderer.onStart(mCurrentSelectedRadar, mRequestedProductCode);

		DownloadGisData dgd = new DownloadGisData(this, mGisProgress, mGisText, mHighwaySemaphore);
		dgd.setGisDownloadListener(new DownloadGisData.OnGisDownloadListener()
		{
			@Override
			public void updateData(double progress, Semaphore progSemaphore)
			{
				// Progress arrives as a fraction; 0.37 shows as 37 of the bar's 100.
				mGisProgress.setVisibility(View.VISIBLE);
				mGisProgress.setProgress((int) (progress * 100));
			}

			@Override
			public void gisDownloadComplete(boolean error)
			{
				// Completion is moved to the UI thread; it hides the progress views and has the
				// renderer load the GIS data whether or not error is set.
				runOnUiThread(new Runnable()
				{
					public void run()
					{
						mGisProgress.setVisibility(View.GONE);
						mGisText.setVisibility(View.GONE);
						radarRenderer.InitGIS();
					}
				});
			}
		});
		// The download goes on after setRDA returns.
		dgd.acquireGisFiles();

		if (mService != null)
		{
			try
			{
				// A connected service is told the new site and product; when not yet connected,
				// onServiceConnected sends them.
				mService.SetRadarSite(mCurrentSelectedRadar, mRadarType);
				mService.setRequestedProduct(mRequestedProductCode);
			}
			catch (RemoteException e)
			{
				new Logger(mLogTag).writeException(e);
			}
		}
		// The menu is rebuilt because the product submenu depends on the radar type.
		resetMenu();
		SavePreferences();
	}

	/**
	 * Switches to the site closest to lat/lon; LongPressMenu then centres the map on that point.
	 */
	public void sendToCurrentLocation(double lat, double lon)
	{
		// Only the single closest site is asked for, with enable_tdwr_longpress passed to the
		// search; nothing changes when none is found.
		String[] closest = RadarSites.getClosestXSites(sql, 1, (float) lat, (float) lon, enable_tdwr_longpress);
		if (closest[0] != null) setRDA(closest[0].toLowerCase(Locale.US), "sendToCurrentLocation");
	}

	/**
	 * Called from the GL thread when the view leaves the CONUS mosaic; the switch runs on the UI
	 * thread.
	 */
	public void EnsureClosestRdaInUse()
	{
		// The GL thread only sends REINIT_RDA; ReinitRda then runs on the main looper.
		messageHandler.sendEmptyMessage(Constants.REINIT_RDA);
	}

	private void ReinitRda()
	{
		// The screen centre, unprojected through the last frame's matrices, picks the closest
		// site; null before a frame is drawn.
		Location center = DetermineUnprojectCoords(radarRenderer.mWidth / 2f, radarRenderer.mHeight / 2f);
		if (center == null) return;
		String[] closest = RadarSites.getClosestXSites(sql, 1, (float) center.getLatitude(), (float) center.getLongitude(), enable_tdwr_longpress);
		if (closest[0] != null && !closest[0].equalsIgnoreCase(mCurrentSelectedRadar))
		{
			// Zoom is read before setRDA and written back after it so the switch keeps the scale,
			// and the old centre point is then placed again relative to the new site.
			float zoom = radarRenderer.zoom;
			setRDA(closest[0].toLowerCase(Locale.US), "EnsureClosestRdaInUse");
			radarRenderer.zoom = zoom;
			setCenter(center);
		}
	}

	/**
	 * Maps a product name of Constants.products88d / productsTdwr to its code for the current
	 * radar type and asks the service and the renderer for it.
	 */
	public void ProcessProduct(String name, int loopindex)
	{
		currentProduct = name;
		// currentProduct is set even for names that map to no code.
		if (name.equals("Reset products"))
		{
			ResetProducts();
			return;
		}
		int pc = ProductCode(name, mRadarType);
		// 0 means the name is not known for this radar type, so nothing is requested.
		if (pc == 0) return;
		mRequestedProductCode = pc;
		if (mService != null)
		{
			try
			{
				mService.setRequestedProduct(pc);
			}
			catch (RemoteException e)
			{
				new Logger(mLogTag).writeException(e);
			}
		}
		radarRenderer.HandleDisplayedProductChange(pc);
		SavePreferences();
	}

	static int ProductCode(String name, int type)
	{
		int tilt = 0;
		// A trailing " Tilt N" gives tilt N-1 and is cut from the base name: "Reflectivity Tilt 3"
		// on type 0 gives tilt 2 and code 942, "Velocity Tilt 2" on type 1 gives 1821; without the
		// suffix tilt is 0.
		if (name.matches(".* Tilt [1-4]")) tilt = name.charAt(name.length() - 1) - '1';
		String base = name.replaceAll(" Tilt [1-4]$", "");
		// Type 1 has its own table; a name not listed for the type returns 0.
		if (type == 1)
		{
			if (base.equals("Reflectivity")) return 1810 + tilt;
			if (base.equals("Velocity")) return 1820 + tilt;
			if (base.equals("Composite Reflectivity")) return 37;
			if (base.equals("Long Range Reflectivity")) return 186;
			if (base.equals("One Hour Precip")) return 78;
			if (base.equals("Storm Total Precip")) return 80;
			return 0;
		}
		if (base.equals("Reflectivity")) return 940 + tilt;
		if (base.equals("Velocity")) return 990 + tilt;
		if (base.equals("Storm Rel. Mot.")) return 560 + tilt;
		if (base.equals("Spectrum Width")) return 300;
		if (base.equals("Composite Reflectivity")) return 37;
		if (base.equals("High Layer Refl Max")) return 90;
		if (base.equals("Digital Vert Int Liquid")) return 134;
		if (base.equals("Echo Tops")) return 135;
		if (base.equals("One Hour Precip")) return 78;
		if (base.equals("Three Hour Precip")) return 79;
		if (base.equals("Storm Total Precip")) return 80;
		// Only the products added with + tilt use it; a tilt on a single-code product such as
		// "Spectrum Width" is dropped and its one code returned.
		if (base.equals("Diff Refl")) return 1590 + tilt;
		if (base.equals("Corr Coeff")) return 1610 + tilt;
		if (base.equals("Spec Diff Phase")) return 1630 + tilt;
		if (base.equals("Hydromet Class")) return 1650 + tilt;
		return 0;
	}

	/**
	 * Stops every radar product in the service except the one shown; storm attributes stay on.
	 */
	private void ResetProducts()
	{
		if (mService == null) return;
		try
		{
			// Every tilt and product switch in this list is turned off, then mRequestedProductCode
			// is requested again.
			mService.SetzTilt0(false); mService.SetzTilt1(false); mService.SetzTilt2(false); mService.SetzTilt3(false);
			mService.SetvTilt0(false); mService.SetvTilt1(false); mService.SetvTilt2(false); mService.SetvTilt3(false);
			mService.SetsrmTilt0(false); mService.SetsrmTilt1(false); mService.SetsrmTilt2(false); mService.SetsrmTilt3(false);
			mService.SetswTilt0(false); mService.SetVil(false); mService.SetEet(false);
			mService.SetOhp(false); mService.SetThp(false); mService.SetStp(false);
			mService.SetdzdTilt0(false); mService.SetdzdTilt1(false); mService.SetdzdTilt2(false); mService.SetdzdTilt3(false);
			mService.SetdccTilt0(false); mService.SetdccTilt1(false); mService.SetdccTilt2(false); mService.SetdccTilt3(false);
			mService.SetdkdTilt0(false); mService.SetdkdTilt1(false); mService.SetdkdTilt2(false); mService.SetdkdTilt3(false);
			mService.SetdhcTilt0(false); mService.SetdhcTilt1(false); mService.SetdhcTilt2(false); mService.SetdhcTilt3(false);
			mService.Setcr(false); mService.Setlrm(false);
			mService.SetTdwrzTilt0(false); mService.SetTdwrzTilt1(false); mService.SetTdwrzTilt2(false);
			mService.SetTdwrvTilt0(false); mService.SetTdwrvTilt1(false); mService.SetTdwrvTilt2(false);
			mService.SetTdwrLr(false);
			mService.setRequestedProduct(mRequestedProductCode);
		}
		catch (RemoteException e)
		{
			new Logger(mLogTag).writeException(e);
		}
	}

	/***********************************************************************************************
	 * Map position
	 ***********************************************************************************************/

	/**
	 * Screen pixel (origin top left) to the map point under it, through the matrices of the last
	 * frame; null when no frame has been drawn or the point is off the map plane.
	 */
	public Location DetermineUnprojectCoords(float x, float y)
	{
		// mHeight is 0 until the renderer has a surface, so no matrices of a drawn frame exist
		// yet.
		if (radarRenderer.mHeight == 0) return null;
		float[] mv = radarRenderer.mProjector.mGrabber.mModelView;
		float[] pr = radarRenderer.mProjector.mGrabber.mProjection;
		float[] near = new float[4];
		float[] far = new float[4];
		// Screen y grows downward and GL window y upward, so y is flipped.
		float wy = radarRenderer.mHeight - y;
		// Unprojecting at window depths 0 and 1 gives the near and far ends of the ray under the
		// pixel, in homogeneous coordinates.
		if (GLU.gluUnProject(x, wy, 0f, mv, 0, pr, 0, radarRenderer.mViewport, 0, near, 0) != GL_TRUE) return null;
		if (GLU.gluUnProject(x, wy, 1f, mv, 0, pr, 0, radarRenderer.mViewport, 0, far, 0) != GL_TRUE) return null;
		// A w of 0 cannot be divided out.
		if (near[3] == 0 || far[3] == 0) return null;
		float nx = near[0] / near[3], ny = near[1] / near[3], nz = near[2] / near[3];
		float fx = far[0] / far[3], fy = far[1] / far[3], fz = far[2] / far[3];
		// Equal z means the ray runs parallel to the map plane and never meets it.
		if (nz == fz) return null;
		// The map lies in z = 0, and t is where the ray from near to far crosses it; t below 0
		// puts the plane behind the near point, and NaN or infinity means no crossing.
		float t = nz / (nz - fz);
		if (t < 0 || Float.isNaN(t) || Float.isInfinite(t)) return null;
		float east = nx + t * (fx - nx);
		float north = ny + t * (fy - ny);
		Location rl = radarRenderer.GetRdaLocation();
		// Map x is east and y north, in scalingfactor units per NM; east = north =
		// 10·scalingfactor gives about 14.14 NM at bearing 45, since atan2(east, north) measures
		// clockwise from north.
		double distNm = Math.sqrt(east * east + north * north) / Constants.scalingfactor;
		double bearing = Math.toDegrees(Math.atan2(east, north));
		// The distance and bearing are carried from the renderer's radar location along a great
		// circle.
		double[] ll = new CoordinateConversion().latlonFromRadialDist(rl.getLatitude(), rl.getLongitude(), bearing, distNm);
		Location loc = new Location("");
		loc.setLatitude(ll[0]);
		loc.setLongitude(ll[1]);
		return loc;
	}

	/**
	 * gluUnProject returns this value on success.
	 */
	private static final int GL_TRUE = 1;

	/**
	 * Moves the map so that l is at the centre of the screen.
	 */
	public void setCenter(Location l)
	{
		Location rl = radarRenderer.GetRdaLocation();
		// The target's offset from the radar, XYLOC.x north and XYLOC.y east, in map units.
		CoordinateConversion.XYLOC xy = new CoordinateConversion().latLonToGl(rl.getLatitude(), rl.getLongitude(), l.getLatitude(), l.getLongitude());
		// In landscape with a drawn surface the offsets are scaled by the renderer's aspectratio;
		// otherwise by 1.
		float aspect = (radarRenderer.mHeight != 0 && radarRenderer.mWidth > radarRenderer.mHeight) ? radarRenderer.aspectratio : 1.0f;
		// The centre fields hold the negated offset, east in centerx and north in centery.
		radarRenderer.centerx = -xy.y * aspect;
		radarRenderer.centery = -xy.x * aspect;
		pancenter.setLatitude(l.getLatitude());
		pancenter.setLongitude(l.getLongitude());
		// Rebuilds the map, reapplies the zoom and asks for a frame, since the view renders only
		// when dirty.
		radarRenderer.forceMapReRender();
		radarRenderer.HandleZoom();
		mGLView.requestRender();
	}

	public void goHome()
	{
		// Without a fix, the renderer's default centre is restored and the current zoom applied
		// again.
		if (mMyLocation != null) setCenter(mMyLocation);
		else
		{
			radarRenderer.resetCenterScreen();
			ZoomHandler(radarRenderer.zoom);
		}
	}

	public void ConusRadar()
	{
		// Centres on the radar and zooms to half of CONUSTransition.
		radarRenderer.centerx = 0.0f;
		radarRenderer.centery = 0.0f;
		ZoomHandler(RadarRenderer.CONUSTransition / 2);
	}

	public void CheckZoom()
	{
		// The zoom is clamped before it is passed to the background download manager.
		if (radarRenderer.zoom < MIN_ZOOM) radarRenderer.zoom = MIN_ZOOM;
		if (radarRenderer.zoom > MAX_ZOOM) radarRenderer.zoom = MAX_ZOOM;
		radarRenderer.bdm.setZoom(radarRenderer.zoom);
	}

	public void ZoomHandler(float z)
	{
		// Every zoom change goes through here: set, clamp, apply, rebuild the map and request a
		// frame.
		radarRenderer.zoom = z;
		CheckZoom();
		radarRenderer.HandleZoom();
		radarRenderer.forceMapReRender();
		mGLView.requestRender();
	}

	public float getZoom()
	{
		return radarRenderer.zoom;
	}

	public void zoomIn()
	{
		ZoomHandler(getZoom() * ZOOM_STEP);
	}

	public void zoomOut()
	{
		ZoomHandler(getZoom() / ZOOM_STEP);
	}

	public void requestRender()
	{
		mGLView.requestRender();
	}

	/**
	 * Ground distance, in metres per unit of screen density, that a finger width (20 px) covers
	 * at the centre of the screen.
	 */
	public float calculateTouchTolerance()
	{
		// Unprojects the centre and a point 20 px to its right and takes their distance in metres;
		// 2000 m at density 2 gives 1000. 1000 is also returned when either point cannot be
		// unprojected.
		float cx = radarRenderer.mWidth / 2f, cy = radarRenderer.mHeight / 2f;
		Location a = DetermineUnprojectCoords(cx, cy);
		Location b = DetermineUnprojectCoords(cx + 20, cy);
		if (a == null || b == null) return 1000f;
		return a.distanceTo(b) / radarRenderer.display_density;
	}

	/***********************************************************************************************
	 * Taps
	 ***********************************************************************************************/

	public void CheckTouchItems(float x, float y)
	{
		// Taps before the first frame or off the map plane do nothing.
		Location loc = DetermineUnprojectCoords(x, y);
		if (loc == null) return;
		radarRenderer.updateTapLocation(loc.getLatitude(), loc.getLongitude());
		float tolerance = calculateTouchTolerance();
		Bundle b = new Bundle();
		b.putString("RDA", mCurrentSelectedRadar.toUpperCase(Locale.US));
		b.putInt("RDATYPE", mRadarType);
		b.putBoolean("METRIC", radarRenderer.metric);
		b.putBoolean("TAPLOCVALID", true);
		b.putDouble("TAPLOCLAT", loc.getLatitude());
		b.putDouble("TAPLOCLON", loc.getLongitude());
		// distanceTo gives metres, and 1852 m make one NM.
		double rdaDistNm = radarloc.distanceTo(loc) / 1852.0;
		b.putBoolean("RDADISTVALID", true);
		b.putDouble("RDADIST", rdaDistNm);
		// bearingTo runs from -180 to 180; adding 360 and taking the remainder gives 0 to 360, so
		// -90 becomes 270.
		b.putDouble("RDABEAR", (radarloc.bearingTo(loc) + 360) % 360);
		b.putBoolean("BEAMHEIGHTVALID", true);
		// Height of the beam above the radar; adding rdaAltitude gives height above sea level.
		double agl = BeamHeightFeet(rdaDistNm);
		b.putDouble("BEAMHEIGHTAGL", agl);
		b.putDouble("BEAMHEIGHTMSL", agl + radarRenderer.pl.rdaAltitude);
		String[] cities = radarRenderer.cityplot.ClosestCities(loc);
		if (cities != null)
		{
			b.putBoolean("CITIESVALID", true);
			b.putInt("NUMCITIES", cities.length);
			for (int i = 0; i < cities.length; i++)
				b.putString("CITY" + i, cities[i]);
		}
		if (mMyLocation != null)
		{
			b.putBoolean("MYLOCVALID", true);
			b.putDouble("MYLAT", mMyLocation.getLatitude());
			b.putDouble("MYLON", mMyLocation.getLongitude());
			b.putBoolean("MYDISTVALID", true);
			b.putDouble("MYDIST", mMyLocation.distanceTo(loc) / 1852.0);
			b.putDouble("MYBEAR", (mMyLocation.bearingTo(loc) + 360) % 360);
		}
		// The storm plots are searched within the touch tolerance, and each item found adds its
		// flag and fields to the bundle.
		Bundle scit = radarRenderer.scitplot.GetClosest(mCurrentSelectedRadar, loc, tolerance);
		if (scit != null && scit.getBoolean("VALID"))
		{
			b.putBoolean("VALID", true);
			b.putString("ID", scit.getString("ID"));
			b.putShort("MAXDBZ", scit.getShort("MAXDBZ"));
			b.putFloat("ET", scit.getFloat("ET"));
			b.putFloat("DIR", scit.getFloat("DIR"));
			b.putFloat("SPD", scit.getFloat("SPD"));
		}
		Bundle hail = radarRenderer.hailplot.GetClosest(mCurrentSelectedRadar, loc, tolerance);
		if (hail != null && hail.getBoolean("VALID"))
		{
			b.putBoolean("HAILVALID", true);
			b.putShort("POH", hail.getShort("POH"));
			b.putString("MESH", hail.getString("MESH"));
		}
		Bundle meso = radarRenderer.mesoplot.GetClosest(mCurrentSelectedRadar, loc, tolerance);
		if (meso != null && meso.getBoolean("VALID"))
		{
			b.putBoolean("MESOVALID", true);
			b.putString("TYPEDESC", meso.getString("TYPEDESC"));
		}
		// Only the closest warning is used, so NUMWARNINGS is always 1; a missing phenomenon
		// becomes an empty string.
		Bundle warning = radarRenderer.ahwp.ReturnClosestWarning(loc);
		if (warning != null)
		{
			b.putBoolean("WARNINGVALID", true);
			b.putInt("NUMWARNINGS", 1);
			String phenom = warning.getString("PHENOM");
			b.putString("WARNTYPE0", (phenom == null) ? "" : phenom);
			b.putLong("WARNINGEXPIRY0", warning.getLong("EXP"));
		}
		// A report counts only when one is returned, it is not "NONE" and either report layer is
		// on; it is split on ":" into phenomenon and, when present, magnitude.
		String lsr = radarRenderer.ahlsr.getClosest(loc, tolerance);
		if (lsr != null && !lsr.equals("NONE") && (radarRenderer.allisonhouse_lsr_enabled || radarRenderer.caprockweather_lsr_enabled))
		{
			String[] fields = Tools.BreakPacket(lsr, ":");
			b.putBoolean("LSRVALID", true);
			b.putString("LSRPHENOM", fields[0]);
			b.putString("LSRMAGNITUDE", fields.length > 1 ? fields[1] : "");
		}
		// Spotters are searched within twice the tolerance; -1 means none found.
		int sn = radarRenderer.sn.getClosest(loc, 2f * tolerance);
		if (sn != -1)
		{
			b.putBoolean("SNVALID", true);
			b.putString("SNINFO", String.format(Locale.US, "Spotter %d", sn));
		}
		// The dialog shows the bundle; its listener does nothing with the answer.
		new TapDialog(this, "Tap", new TapDialog.TapDialogReadyListener()
		{
			public void ready(Bundle databundle)
			{
			}
		}, b, true).show();
	}

	/**
	 * Height of the lowest beam (0.5 degree) above the radar at a range in NM, with the 4/3 earth
	 * radius model, in feet.
	 */
	private static double BeamHeightFeet(double rangeNm)
	{
		// Range goes to metres and the earth radius is taken as 4/3 of 6371 km for the bent beam;
		// height is sqrt(r² + re² + 2·r·re·sin 0.5°) − re, then feet. At 60 NM, r = 111120 m and h
		// is about 1696 m, roughly 5570 ft.
		double r = rangeNm * 1852.0;
		double re = 4.0 / 3.0 * 6371000.0;
		double h = Math.sqrt(r * r + re * re + 2 * r * re * Math.sin(Math.toRadians(0.5))) - re;
		return h * 3.281;
	}

	public void LaunchColorBox()
	{
		new ColorTableActivity(this, "Legend", new ColorTableActivity.ReadyListener()
		{
			public void ready(String txt)
			{
			}
		}, mRequestedProductCode, radarRenderer.CONUSVIEWENABLED).show();
	}

	public void ShowSNInfo(Bundle info)
	{
		// A null or empty bundle, or Type "-9999", counts as no information.
		if (info == null || info.isEmpty() || "-9999".equals(info.getString("Type")))
		{
			sendShortToast("No Info");
			return;
		}
		String[] keys = { "FirstName", "LastName", "Phone", "Email", "Frequency", "Im", "Twitter", "Note" };
		StringBuilder text = new StringBuilder();
		for (String key : keys)
		{
			String value = info.getString(key);
			// Missing, empty or literal "null" fields are left out; each other field adds one
			// "key: value" line.
			if (value != null && value.length() > 0 && !value.equals("null")) text.append(key).append(": ").append(value).append('\n');
		}
		DialogBox("Spotter Network", text.toString());
	}

	/***********************************************************************************************
	 * Messages for the UI thread
	 ***********************************************************************************************/

	private void PostText(int what, int arg1, String text)
	{
		// The text goes in the data Bundle under TEXT and arg1 carries the toast length or 0.
		Message msg = messageHandler.obtainMessage(what, arg1, 0);
		Bundle b = new Bundle();
		b.putString("TEXT", text);
		msg.setData(b);
		messageHandler.sendMessage(msg);
	}

	private void PostFlag(int what, boolean value)
	{
		// Booleans travel as arg1 1 or 0, which the handler compares with 1.
		messageHandler.sendMessage(messageHandler.obtainMessage(what, value ? 1 : 0, 0));
	}

	public void sendAlertBox(String title, String text)
	{
		Message msg = messageHandler.obtainMessage(Constants.ALERT_MESSAGE);
		Bundle b = new Bundle();
		b.putString("TITLE", title);
		b.putString("TEXT", text);
		msg.setData(b);
		messageHandler.sendMessage(msg);
	}

	public void sendToast(String text)
	{
		PostText(Constants.TOAST_MESSAGE, Constants.LONG, text);
	}

	public void sendShortToast(String text)
	{
		PostText(Constants.TOAST_MESSAGE, Constants.SHORT, text);
	}

	public void sendSuperShortToast(final String text)
	{
		// Unlike the other send methods this posts a Runnable rather than a message code.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				new Toaster(RadarMain.this, text, 1000);
			}
		});
	}

	public void sendTextProductInfo(String text)
	{
		PostText(Constants.PRODINFOTEXT, 0, text);
	}

	public void sendTextTimestamp(String text)
	{
		PostText(Constants.TIMESTAMPTEXT, 0, text);
	}

	public void sendTextStatus(String text)
	{
		// A null status becomes an empty string.
		PostText(Constants.STATUSTEXT, 0, (text == null) ? "" : text);
	}

	public void sendSubTitle(String text)
	{
		PostText(Constants.ACTIONBAR_SUBTITLE, 0, text);
	}

	public void setColorBackgroundTimestamptext(int color)
	{
		messageHandler.sendMessage(messageHandler.obtainMessage(Constants.COLORTIMESTAMP, color, 0));
	}

	public void sendMessageSetRadarControls(boolean visible)
	{
		PostFlag(Constants.VIEW_RADAR_CONTROLS, visible);
	}

	public void sendMessageSetAuxRadarControls(boolean visible)
	{
		PostFlag(Constants.AUX_RADAR_CONTROLS, visible);
	}

	public void sendMessageSetZoomControls(boolean visible)
	{
		PostFlag(Constants.VIEW_ZOOM_CONTROLS, visible);
	}

	public void sendMessageSetHomeControl(boolean visible)
	{
		PostFlag(Constants.VIEW_HOME_CONTROL, visible);
	}

	public void sendMessageResetMainMenu()
	{
		messageHandler.sendEmptyMessage(Constants.INVALIDATE_MAIN_MENU);
	}

	private void DialogBox(String title, String text)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setIcon(R.drawable.rdaicon);
		builder.setMessage(text).setCancelable(true).setPositiveButton("OK", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
			}
		});
		builder.create().show();
	}

	/***********************************************************************************************
	 * Menus
	 ***********************************************************************************************/

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.radarmain, menu);
		// The five view-set items take their titles from viewsetName in the same order.
		int[] viewsets = {R.id.menu_viewset_1, R.id.menu_viewset_2, R.id.menu_viewset_3, R.id.menu_viewset_4, R.id.menu_viewset_5};
		for (int i = 0; i < viewsets.length; i++)
			menu.findItem(viewsets[i]).setTitle(radarRenderer.viewsetName[i]);
		MenuItem products = menu.findItem(R.id.selectProductButton);
		if (products != null && products.hasSubMenu())
		{
			// The product submenu is rebuilt on each invalidation; item ids are the base for the
			// radar type plus the index in its name list, and a type other than 0 or 1 leaves it
			// empty.
			SubMenu sub = products.getSubMenu();
			sub.clear();
			if (mRadarType == 0)
				for (int i = 0; i < Constants.products88d.length; i++)
					sub.add(0, Constants.products88dBase + i, i, Constants.products88d[i]);
			else if (mRadarType == 1)
				for (int i = 0; i < Constants.productsTdwr.length; i++)
					sub.add(0, Constants.productsTdwrBase + i, i, Constants.productsTdwr[i]);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The site list, the product list and the two share items are handled here; every other
		// item goes to MenuClickTree.
		if (item.getItemId() == R.id.sitelist) RadarSiteList();
		else if (item.getItemId() == R.id.productlist)
			startActivityForResult(new Intent(this, DialogProductSelection.class).putExtra("radarTYPE", mRadarType), PRODUCT_LIST_RESULT);
		else if (item.getItemId() == R.id.sharescreenshot)
		{
			css.setShareFlag(true);
			GetScreenShot();
		}
		else if (item.getItemId() == R.id.shareanimation)
		{
			css.setShareFlag(true);
			GetAnimation();
		}
		else new MenuClickTree(item, this, null);
		return true;
	}

	public void resetMenu()
	{
		supportInvalidateOptionsMenu();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == BILLING_RESULT)
		{
			// The billing result is handed on only when a billing manager exists.
			if (iaf.getBillingMgr() != null) iaf.getBillingMgr().handleActivityResult(requestCode, resultCode, data);
		}
		else if (requestCode == PREFERENCES_RESULT)
		{
			// The preference screen can ask for a quit, which exits without saving; otherwise the
			// settings are read again and passed on to the renderer, the logins, the service and
			// the orientation, in that order.
			if (data != null && data.getBooleanExtra("FORCEQUIT", false))
			{
				Quit(false);
				return;
			}
			ReadPreferences();
			ApplySettings();
			StartLogins();
			SendParmsToRemote();
			ScreenOrientation();
		}
		else if (requestCode == SITE_LIST_RESULT && resultCode == RESULT_OK && data != null)
			setRDA(data.getStringExtra("newSelectedRda").toLowerCase(Locale.US), "DialogRadarSelection");
		else if (requestCode == PRODUCT_LIST_RESULT && resultCode == RESULT_OK && data != null)
		{
			ProcessProduct(data.getStringExtra("requestedProduct"), 0);
			resetMenu();
		}
		else if ((requestCode == WARNING_RESULT || requestCode == LSR_RESULT) && resultCode == RESULT_OK && data != null)
		{
			Location target = new Location("");
			target.setLatitude(data.getDoubleExtra("lat", 0));
			target.setLongitude(data.getDoubleExtra("lon", 0));
			// The site is switched first because setCenter measures from the renderer's current
			// radar; centring before the switch would place the target relative to the old site.
			sendToCurrentLocation(target.getLatitude(), target.getLongitude());
			setCenter(target);
		}
	}

	public void initializeQuit()
	{
		Quit(true);
	}

	/**
	 * introScreen has already finished, so RadarMain ends the app itself: it leaves the service
	 * and closes.
	 */
	private void Quit(boolean save)
	{
		// mNoSave keeps onPause from saving again, and Unbind leaves the service before finish.
		if (save) SavePreferences();
		mNoSave = true;
		Unbind();
		setResult(RESULT_OK);
		finish();
	}

	public void RadarSelectionDialog()
	{
		RadarSelectionFragment f = new RadarSelectionFragment();
		// With no fix the radar position is used instead, as in the other lists.
		f.initialize(this, sql, hotrda, (mMyLocation != null) ? mMyLocation : radarloc, mCurrentSelectedRadar);
		f.setOnRadarSelectionListener(new RadarSelectionFragment.OnRadarSelectionListener()
		{
			public void onSelection(String radarId, Location location)
			{
				setRDA(radarId.toLowerCase(Locale.US), "RadarSelectionDialog");
			}
		});
		f.show(getFragmentManager(), "RadarSelection");
	}

	/** The site list with the favourites (DialogRadarSelection); its choice comes back under SITE_LIST_RESULT. */
	public void RadarSiteList()
	{
		Location here = (mMyLocation != null) ? mMyLocation : radarloc;
		Intent i = new Intent(this, DialogRadarSelection.class);
		i.putExtra("com.BradaNex.Radar.site", mCurrentSelectedRadar);
		i.putExtra("com.BradaNex.Radar.lat", here.getLatitude());
		i.putExtra("com.BradaNex.Radar.lon", here.getLongitude());
		i.putExtra("hotRda", hotrda);
		startActivityForResult(i, SITE_LIST_RESULT);
	}

	public void ShowWarningList()
	{
		Location user = (mMyLocation != null) ? mMyLocation : radarloc;
		Intent i = new Intent(this, WarningTable.class);
		i.putExtra("warningserver", warnings_url);
		i.putExtra("USERLAT", user.getLatitude());
		i.putExtra("USERLON", user.getLongitude());
		startActivityForResult(i, WARNING_RESULT);
	}

	public void ShowLsrList()
	{
		Intent i = new Intent(this, LsrTable.class);
		// The same lsr_expiration_time that ApplySettings sets.
		i.putExtra("EXPIRY", radarRenderer.ahlsr.lsr_expiration_time);
		startActivityForResult(i, LSR_RESULT);
	}

	public void LaunchPilRequest()
	{
		Intent i = new Intent(this, PilRequest.class);
		i.putExtra("com.BradaNex.Radar.filepath", Constants.appPath);
		i.putExtra("com.BradaNex.Radar.alttext", false);
		i.putExtra("com.BradaNex.Radar.path", Constants.appPath);
		startActivity(i);
	}

	public void StartAugmentedReality()
	{
		Intent i = new Intent(this, AugmentedReality.class);
		i.putExtra("rda", mCurrentSelectedRadar);
		i.putExtra("rdalat", radarloc.getLatitude());
		i.putExtra("rdalon", radarloc.getLongitude());
		i.putExtra("rdaalt", radarloc.getAltitude());
		startActivity(i);
	}

	public void LaunchLayerSelectionBox()
	{
		new LayerSelectionActivity(this, radarRenderer).show();
	}

	public boolean fieldEnabled(boolean[] row)
	{
		// True when any entry is true; an empty row gives false.
		for (boolean b : row)
			if (b) return true;
		return false;
	}

	public void ScreenOrientation()
	{
		// forceLandscape locks landscape, otherwise the sensor decides; the choice is saved at
		// once.
		setRequestedOrientation(forceLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		SavePreferences();
	}

	public void GetScreenShot()
	{
		radarRenderer.takeScreenShot = true;
		mGLView.requestRender();
	}

	public void GetAnimation()
	{
		// Orientation is locked while the animation is captured, and the old screenshot frames are
		// cleared before looping starts.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
		radarRenderer.ClearScreenShotArray();
		radarRenderer.makeAnimation = true;
		try
		{
			// The animation waits for every display slot, so the service must fetch as many.
			if (mService != null) mService.SetMaxLoopingFrames(radarRenderer.pl.maxloopingframes);
		}
		catch (RemoteException e)
		{
			new Logger(mLogTag).writeException(e);
		}
		// Looping starts after the service has been told how many frames to keep.
		radarRenderer.setLooping(true, layer);
	}

	public void openFolder()
	{
		Intent i = new Intent(Intent.ACTION_VIEW);
		// The folder is the stored screenshot_dir, or CaptureScreenShot's default folder.
		i.setDataAndType(Uri.parse("file://" + getSharedPreferences(PREFS, MODE_PRIVATE).getString("screenshot_dir", CaptureScreenShot.getScreenshotFolder(this))), "resource/folder");
		startActivity(Intent.createChooser(i, "Open folder"));
	}

	public void ShowUrl(String url)
	{
		Intent urlactivity = new Intent(this, PYKL3WebView.class);
		urlactivity.putExtra(PYKL3WebView.EXTRA_URL, url);
		startActivity(urlactivity);
	}

	/* Pages the tree names no address for: the public pages of the services. */
	private static final String SPC = "https://www.spc.noaa.gov/";
	private static final String GOES = "https://www.star.nesdis.noaa.gov/GOES/";

	public void SPCHomePage()
	{
		ShowUrl(SPC);
	}

	public void RequestMCD()
	{
		ShowUrl(SPC + "products/md/");
	}

	public void SPCMesoAnalysis()
	{
		ShowUrl(SPC + "exper/mesoanalysis/");
	}

	public void RequestWatches()
	{
		ShowUrl(SPC + "products/watch/");
	}

	public void RequestSwody1()
	{
		ShowUrl(SPC + "products/outlook/day1otlk.html");
	}

	public void RequestSwody2()
	{
		ShowUrl(SPC + "products/outlook/day2otlk.html");
	}

	public void RequestSwody3()
	{
		ShowUrl(SPC + "products/outlook/day3otlk.html");
	}

	public void RequestSwody48()
	{
		ShowUrl(SPC + "products/exper/day4-8/");
	}

	public void RequestSPCFireWeather()
	{
		ShowUrl(SPC + "products/fire_wx/");
	}

	public void displayHelp()
	{
		ShowUrl("http://www.stormviewer.example/help.php");
	}

	public void SubmitSpotterNetworkReport()
	{
		ShowUrl("https://www.spotternetwork.org/");
	}

	public void RequestVisibleSatellite(int frames)
	{
		ShowUrl(SatelliteUrl("02", frames, false));
	}

	public void RequestIRSatellite(int frames)
	{
		ShowUrl(SatelliteUrl("13", frames, false));
	}

	public void RequestWaterVaporSatellite(int frames)
	{
		ShowUrl(SatelliteUrl("09", frames, false));
	}

	public void requestVisConus(int frames)
	{
		ShowUrl(SatelliteUrl("02", frames, true));
	}

	public void requestIRConus(int frames)
	{
		ShowUrl(SatelliteUrl("13", frames, true));
	}

	public void requestWVConus(int frames)
	{
		ShowUrl(SatelliteUrl("09", frames, true));
	}

	/**
	 * GOES band page for the whole country or for the sector holding the radar; frames 0 is the
	 * latest image, more is a loop of that many.
	 */
	private String SatelliteUrl(String band, int frames, boolean conus)
	{
		// Frames below 1 count as 1; the whole-country page always uses G19.
		int length = (frames < 1) ? 1 : frames;
		if (conus) return String.format(Locale.US, "%sconus_band.php?sat=G19&band=%s&length=%d", GOES, band, length);
		double lat = radarloc.getLatitude(), lon = radarloc.getLongitude();
		String sat = "G19", sector;
		// Sectors go by longitude bands, each split north or south by latitude: east of -82 ne/se
		// at 37, to -90 umv/smv at 37, to -104 np/sp at 40, to -114 nr/sr at 41, and west of that
		// G18 with pnw/psw at 42. A radar at lat 35, lon -97 gives sp.
		if (lon > -82) sector = (lat >= 37) ? "ne" : "se";
		else if (lon > -90) sector = (lat >= 37) ? "umv" : "smv";
		else if (lon > -104) sector = (lat >= 40) ? "np" : "sp";
		else if (lon > -114) sector = (lat >= 41) ? "nr" : "sr";
		else
		{
			sat = "G18";
			sector = (lat >= 42) ? "pnw" : "psw";
		}
		return String.format(Locale.US, "%ssector_band.php?sat=%s&sector=%s&band=%s&length=%d", GOES, sat, sector, band, length);
	}
}
