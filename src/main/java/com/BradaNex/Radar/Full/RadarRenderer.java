/*
 * Drives the radar map's OpenGL rendering for a GLSurfaceView. The constructor builds the overlay
 * plotters, and onDrawFrame draws them back to front each frame, gated by per-viewset flags in
 * displayArray. Callers on other threads use the Handle*, Set* and frame methods, which set flags
 * such as reRender, UNLOADTEXTURES and forceLabelUpdate and post UPDATEVIEW so the GL thread acts
 * on them next frame. A pending reRender runs recalculateVertices, which reprojects marker layers
 * under a semaphore, and forceLabelUpdate runs UpdateLabels, which formats header and time text
 * for RadarMain. GISLoad fetches site outlines on a pool thread, and zooming below CONUSTransition
 * switches to the national mosaic view.
 */
package com.BradaNex.Radar.Full;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.BradaNex.ADSB.ADSB;
import com.BradaNex.OnScreenButtons.OnscreenLayoutManager;
import com.BradaNex.Radar.Overlays.AHLightningPlotter;
import com.BradaNex.Radar.Overlays.AHScitPlotter;
import com.BradaNex.Radar.Overlays.BackgroundDataManager;
import com.BradaNex.Radar.Overlays.CityPlotter;
import com.BradaNex.Radar.Overlays.ConusRadar;
import com.BradaNex.Radar.Overlays.CountyPlotter;
import com.BradaNex.Radar.Overlays.Hail;
import com.BradaNex.Radar.Overlays.LayerInvalidate;
import com.BradaNex.Radar.Overlays.LocationBug;
import com.BradaNex.Radar.Overlays.LsrPlot;
import com.BradaNex.Radar.Overlays.Meso;
import com.BradaNex.Radar.Overlays.MetarPlot;
import com.BradaNex.Radar.Overlays.PlotText;
import com.BradaNex.Radar.Overlays.RadarPlotTex;
import com.BradaNex.Radar.Overlays.RdaPlotter;
import com.BradaNex.Radar.Overlays.Scit;
import com.BradaNex.Radar.Overlays.ShapePlotter;
import com.BradaNex.Radar.Overlays.SpotterNetworkPlotter;
import com.BradaNex.Radar.Overlays.SwodyPlot;
import com.BradaNex.Radar.Overlays.TerrainMap;
import com.BradaNex.Radar.Overlays.Tvs;
import com.BradaNex.Radar.Overlays.UserPoints;
import com.BradaNex.Radar.Overlays.UserTapPoint;
import com.BradaNex.Radar.Overlays.WarningPlotter;
import com.BradaNex.Radar.Overlays.WatchPlot;
import com.BradaNex.Radar.Overlays.colorBarPlot;
import com.BradaNex.RadarEngine.RadarProductTypes;
import com.BradaNex.Sql.GisSqlManager;
import com.BradaNex.Sql.RadarData;
import com.BradaNex.Sql.RadarSites;
import com.BradaNex.Sql.SqlManager;
import com.BradaNex.ViewsetManagement.LayerSelectionActivity;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Public fields are open to outside callers while onDrawFrame runs on the GL thread, so most
 * changes from other threads are made by setting a boolean that the next frame reads and clears.
 */
public	class	RadarRenderer implements GLSurfaceView.Renderer
{
    final private static String mLogTag = RadarRenderer.class.getSimpleName();
    /**
     * Gates the debug logging throughout; toggled by setVerbose.
     */
    boolean verbose=false;
	public String RadarProvider;
	/**
	 * Scan number last stored by CheckLatestVolumeScanNumber; a different newest number there
	 * counts as a new scan.
	 */
	private int currentFileNumber;
	/**
	 * Frame drawn by onDrawFrame, from 0 up to pl.maxloopingframes-1; reset to 0 by
	 * SetRendererRda, LatestFrame and stopping the loop.
	 */
	public int loopindex;
	/**
	 * Changed only in setLooping, which also moves the GL view between continuous and on-demand
	 * rendering.
	 */
	private boolean looping;
	/**
	 * While true, most overlays are skipped and LoopIncrement does not step; radar, counties,
	 * states and lightning follow their hide_*_when_panning flags instead. takeScreenShot clears
	 * it so a capture shows the full map.
	 */
	public boolean displayHold;
	/**
	 * Sent as the status line by UpdateLabels; an empty string is replaced there by a single
	 * space.
	 */
	public  String  displayStatusString=" ";
	public	boolean ProgramPaused=false;
	/**
	 * When set, each drawn frame is captured until every frameStatus slot is true, then the
	 * animation is built and the flag cleared.
	 */
	protected boolean makeAnimation;
	/**
	 * Message code that rReventHandler turns into a requestRender call.
	 */
	protected static final int  UPDATEVIEW = 1;
	/**
	 * Zoom below which onDrawFrame enters the CONUS view; leaving it needs zoom above 0.4.
	 */
	public static final float CONUSTransition = 0.1f;
	/**
	 * Road zoom gates: r2 needs zoom above 0.25, r3 above 0.6 and r4 above 0.7, while r1 draws at
	 * any zoom, so finer roads appear only when zoomed in further.
	 */
	private static final float MajorRoadZoom = 0.25f;
	private static final float MinorRoadZoom = 0.6f;
	private static final float StreetsZoom = 0.7f;
	private static final float colorbarheight = 10.0f;
    
    /**
     * Owning RadarMain; supplies display metrics and services and receives label text and control
     * messages.
     */
    private RadarMain rm;
    /**
     * Created with the looper of the thread that first loads this class; since UPDATEVIEW calls
     * requestRender on the static mGLView, HandleUpdate can post from any thread.
     */
    public static Handler rReventHandler=new Handler ()
        {
        public void handleMessage (Message msg)
            {
            switch (msg.what)
                {
                case UPDATEVIEW:
                    mGLView.requestRender();
                    break;
                }
            }
        } ;

	/**
	 * Scan number passed to the hail, SCIT, meso and TVS plotters in recalculateVertices.
	 */
	private short volscan;
	/**
	 * Holds projection, modelview and viewport so overlays can map lat/lon to screen; the
	 * modelview is refreshed every frame after the camera transform.
	 */
	public	Projector	mProjector;
	/**
	 * Surface size in pixels, set in onSurfaceChanged and passed to overlay UpdateView and draw
	 * calls.
	 */
	public  int		mWidth;
	public  int		mHeight;
	/**
	 * Viewport {0, 0, w, h} kept for the UpdateView calls that take it.
	 */
	int[] mViewport = new int[4];
	private	String		mSiteName;
	public	GL10 		lastKnownGL;
	private	Context 	mContext;
	
	/**
	 * Lets only one recalculateVertices run at a time.
	 */
	private Semaphore   mVertexSemaphore = new Semaphore(1);
    /**
     * Fair semaphore that serializes GISLoad tasks; fairness grants waiting loads in arrival
     * order.
     */
    private Semaphore   gisSemaphore     = new Semaphore(1,true);
    
	/**
	 * While true, onDrawFrame releases textures on every frame; onResume clears it.
	 */
	private	boolean		preStopGL;
	
	/**
	 * Vector line layers filled by GISLoad: cp, sp, up and atc from site-specific files, r1–r4 as
	 * road layers, and cwa and usa from region files.
	 */
	public	ShapePlotter cp;
	public	ShapePlotter sp;
	public	ShapePlotter up;
	public ShapePlotter	r1;
	public ShapePlotter	r2;
	public ShapePlotter	r3;
	public ShapePlotter	r4;
	public ShapePlotter	cwa;
	public ShapePlotter atc;
	public ShapePlotter usa;
	
	/**
	 * Marker for the last map tap, set by updateTapLocation and drawn after the color bar.
	 */
	private UserTapPoint utp;
	
	/**
	 * Time of the last loop step; the loop advances once currenttime minus this exceeds loopdelay.
	 */
	private long 	lastlooptime;
	private long 	currenttime;
	/**
	 * Delay in force for the current frame: lastframe_delay while loopindex is 0, loop_delay
	 * otherwise; with the defaults the loop holds 1000 ms on frame 0 and 500 ms on the rest.
	 */
	private int		loopdelay=500;
	public int 		loop_delay=500;
	public int 		lastframe_delay=1000;
	/**
	 * Cleared at the end of each completed recalculateVertices.
	 */
	public boolean 	mOverlayHold;
	/**
	 * Picks the light grey clear color while the CONUS view is active.
	 */
	public boolean 	light_conus;
	private float 	myhdg;
	private Location myloc=new Location("");
	private	boolean toggle;
	private float[]		displayMatrix;
	/**
	 * Layer slot count for the style arrays; displayArray is built with the same 44 rows.
	 */
	public static final int mNumLayers=44;
	
	/**
	 * Color bar; placed from statusbarscreenbase and its levels reloaded for each product code.
	 */
	private colorBarPlot	cbar;
	private float statusbarscreenbase;
	
	/**
	 * Panning rules: while displayHold is true, a layer whose hide flag is true is skipped.
	 */
	boolean hide_radar_when_panning=false;
	public boolean hide_states_when_panning;
	boolean hide_counties_when_panning=true;
	public boolean hide_lightning_when_panning;
	/**
	 * enableCONUS allows the automatic zoom switch; CONUSVIEWENABLED records whether that view is
	 * currently active.
	 */
	public boolean enableCONUS=true;
	public boolean CONUSVIEWENABLED=false;
	
	/**
	 * Set by ForceUpdateLabels and the frame methods; onDrawFrame runs UpdateLabels and clears it
	 * only once the current frame has a nonzero VCP, so it stays pending until then.
	 */
	private boolean forceLabelUpdate=false;
	/**
	 * METAR mode 0–3 chosen by setMetarMode and passed to metar.drawIcon.
	 */
	private int 	mMetarMode;
	/**
	 * Subtitle from UpdateLabels: moment name, plus the elevation angle for tilt-based products.
	 */
	private String  prodAndTiltString;
	public boolean  run;

	/**
	 * Terrain layer, drawn at half opacity beneath the radar.
	 */
	private	TerrainMap 		tmap;	
	public  ConusRadar 		conus;	
	//text layers
	public	PlotText 	watchtext;
	public	PlotText 	usertext;
	public	PlotText 	warningtext;
	public	PlotText 	swodytext;
	public	PlotText 	hailtext;
	public	PlotText 	scittext;
	
	public	WarningPlotter	ahwp;
	public	SpotterNetworkPlotter  sn;
	public	MetarPlot		metar;
	public	UserPoints		userp;

	public	RdaPlotter		rda;
	public	CityPlotter		cityplot;
	public	CountyPlotter	countyplot;
	public  LocationBug 	locplot;
	
	/**
	 * City label size in pixels: citytextsize times density, truncated to int.
	 */
	private int     cityTextSize=0;
	
	/**
	 * Radar image plotter; its per-frame arrays (vcp, ProductTime, max, min and others) are
	 * indexed by loopindex.
	 */
	RadarPlotTex pl;
	public Hail hailplot;
	public Scit scitplot;
	public Meso mesoplot;
    public Tvs  tvsplot;

	/**
	 * Capture flags for makeAnimation, one per loop frame; ClearScreenShotArray resets them.
	 */
	public boolean[] frameStatus;
	
	
	/**
	 * Normalized y of the radar area's bottom: 1 minus 20 dp over screen height; with density 2
	 * and height 1000 px this is 1 - 40/1000 = 0.96.
	 */
	public float radarscreenbase;
	/**
	 * Terrain opacity, set to 0.5 just before tmap.draw.
	 */
	private float opacity=1.0f;
	
	boolean INITCLEAN=false;
	/**
	 * Visibility flags indexed [layer][viewSet]; by their use in onDrawFrame, row 0 is the radar
	 * image, 17 states, 18 counties and 24–27 roads r1–r4.
	 */
	public boolean[][]	displayArray;
	private static int	productInfoTextSize=14;
	private Paint		mLabelPaint;
	private Paint		mscaleLabelPaint;
	private Paint		testPaint;
	public float 		display_density;
	
	/**
	 * Background data switches: lightning and SCIT draw only when their switch in this group is
	 * on, while LSR, watches and the day-one layer draw when the switch in either group is on.
	 */
	public	boolean allisonhouse_lightning_enabled;
	public	boolean allisonhouse_lsr_enabled;	
	public	boolean allisonhouse_SCIT_enabled;
	public	boolean allisonhouse_watches_enabled;
	public	boolean allisonhouse_day1_enabled;

	public	boolean caprockweather_day1_enabled;
	public	boolean caprockweather_lsr_enabled;
	public	boolean caprockweather_watches_enabled;
	
	/**
	 * Background data source; SetPointers in the constructor hands it the plotters it fills.
	 */
	public 	BackgroundDataManager bdm;
	
	public	AHLightningPlotter ahlp;
	public	AHScitPlotter ahscit;
	
	public	SwodyPlot			plotswody;
	public	WatchPlot	ahwatches;
	public	LsrPlot 		ahlsr;
	
	/**
	 * Per-layer label, icon and line styles, one object per slot; icon slots 1, 15 and 20 go to
	 * the RDA, sn and city plotters.
	 */
	public	ColorStyleManager[] displayLabelArrayAttrib;
	public	ColorStyleManager[] displayIconArrayAttrib;
	public	ColorStyleManager[] displayLineArrayAttrib;
	
	public	boolean 			metric;
	/**
	 * Active viewset: the second index into displayArray and the index into viewsetName; starts at
	 * 1.
	 */
	public	short 				viewSet=1;
	public String[]				viewsetName=null;
	private SqlManager		  	sql;
	
	public	ADSB					adsb;
	private	SQLiteDatabase		sqlgis;
	/**
	 * Per-layer dirty flags: recalculateVertices reprojects a flagged layer and stores the
	 * plotter's UpdateView result as its new flag, and forceMapReRender sets them all.
	 */
	public LayerInvalidate  mLayerInvalidate = new LayerInvalidate();
	/**
	 * Scene is pushed 1000 units along -z before zoom and pan apply.
	 */
	public static final int defaultzoffset=-1000;
	/**
	 * Surface width over height; above 1 the model is stretched by aspectratio.
	 */
	float ratio=0.0f;
	/**
	 * Site location; GISLoad replaces it with the database position for currentSelectedRadar.
	 */
	Location	radarPosition=new Location("");
	/**
	 * Site type from SetRendererRda; type 10 disables the CONUS switch and color bar, shows NO
	 * RADAR and blanks product and time text, and terrain draws only for types 0 and 1.
	 */
	public int radarTYPE;
	String 			  currentSelectedRadar=null;
	/**
	 * Map pan center; moved to the site on a site change.
	 */
	public Location	  pancenter=new Location("");
	/**
	 * Product code that selects the color bar, label formats and moment name.
	 */
	public int		  requestedProductCode=940;
	public	boolean	  takeScreenShot=false;
	public  String	  screenshotFilename=null;
	/**
	 * Static so the static handler can reach it; set by the constructor.
	 */
	static PYKL3SurfaceView mGLView;

	/**
	 * Width over height clamped to at least 1; stretches the model in landscape and scales the pan
	 * step in setTranslate.
	 */
	public	float aspectratio=1.0f;
	public  float botboxtoppx=1.0f;
	/**
	 * Pan offset in model units, applied before zoom; zoom is the model scale, default 0.4.
	 */
	public float centerx=0.0f,centery=0.0f;
	public float zoom=0.4f;

	public boolean tornado_enabled=true;
	public boolean severe_enabled=true;
	public boolean flashflood_enabled=true;
	public boolean special_marine_enabled=true;
	public boolean special_weather_enabled=true;
	
	public boolean disableUpdates=false;
	
	boolean LocationIconEnabled=false; 
	/**
	 * Request for reprojection; onDrawFrame clears it before calling recalculateVertices, so a
	 * request made during that call survives for the next frame.
	 */
	private boolean reRender = false;
 	public int        buttonPage=0;
 	
 	
 	/**
 	 * When set, the next frame only releases textures and draws nothing; the flag is cleared
 	 * first.
 	 */
 	public boolean UNLOADTEXTURES=false;

 	/**
 	 * Extra gates for the SCIT, hail and meso icons on top of their displayArray rows.
 	 */
 	public boolean enable_hail=true;
 	public boolean enable_scit=true;
 	public boolean enable_meso=true;

	public RadarMain getRadarMainHandle()
		{
		return rm;
		}
	/**
	 * Starts GISLoad only once the app path, site position and site ID are all known; if any is
	 * null it logs and returns. THREAD_POOL_EXECUTOR can run tasks in parallel, so gisSemaphore is
	 * what keeps loads one at a time.
	 */
	public void InitGIS()
		{
		Log.i(mLogTag, "InitGIS");
		if (Constants.appPath == null)
			{
			Log.e(mLogTag, "InitGIS appfilepath null");
			return;
			}
		if (radarPosition == null)
			{
			Log.e(mLogTag, "InitGIS radarPOs null");
			return;
			}
		if (currentSelectedRadar == null)
			{
			Log.e(mLogTag, "InitGIS currentSelectedRadar null");
			return;
			}
		GISLoad gload = new GISLoad();
		Log.i(mLogTag, "InitGIS -GISLoad Inst complete");
		gload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}

	/**
	 * Builds layer state and then the plotters, in an order where each step uses what came before:
	 * style arrays, then viewset defaults and the saved XML, then paint and geometry values, then
	 * the plotters and the background data manager that receives them.
	 */
	public RadarRenderer(RadarMain RDMain, PYKL3SurfaceView glvw,Context context,int citytextsize, 
			SqlManager sqlhandler, float density,GisSqlManager gis)
		{
		if (verbose) Log.d(mLogTag,"Instantiate RadarRenderer");
		rm=RDMain;
		// 44 layer rows by 5 viewset columns.
		displayArray=new boolean[44][5];
		displayLabelArrayAttrib=new ColorStyleManager[mNumLayers];
		displayIconArrayAttrib=new ColorStyleManager[mNumLayers];
		displayLineArrayAttrib=new ColorStyleManager[mNumLayers];
		int i;
		// Each slot gets its own style objects so the default and XML loaders can set them per
		// layer.
		for (i=0;i<mNumLayers;i++)
		    {
		    displayLabelArrayAttrib[i]=new ColorStyleManager();
		    displayIconArrayAttrib[i]=new ColorStyleManager();
		    displayLineArrayAttrib[i]=new ColorStyleManager();
		    }
		viewsetName=new String[5];
		// Default names, one per viewset column, yielding "Viewset 1" to "Viewset 5".
		for (i=0;i<5;i++)
			{
			viewsetName[i]=String.format(Locale.US,"Viewset %d", i+1);
			}
		// Logs the city icon scale at each loading stage to trace which step set it.
		Log.i(mLogTag,"PRELOAD City Icon size "  + displayIconArrayAttrib[20].iconScale);
		// Defaults are applied first and the saved viewset XML second, so any value the XML sets
		// replaces the default.
		LayerSelectionActivity lsa=new LayerSelectionActivity(RDMain,this);
		lsa.setDefaultArray(this);
		Log.i(mLogTag,"DEFAULTARRAY  City Icon size "  + displayIconArrayAttrib[20].iconScale);
		lsa.loadViewsetXML(this);
		Log.i(mLogTag,"POSTLOAD City Icon size "  + displayIconArrayAttrib[20].iconScale);

		bdm=new BackgroundDataManager(this,RDMain);
		sqlgis=gis.sqlgis;
		cityTextSize=(int)(citytextsize*density);
		display_density=density;
		int screenheight = RDMain.getResources().getDisplayMetrics().heightPixels;
		int screenwidth = RDMain.getResources().getDisplayMetrics().widthPixels;
		
		sql = sqlhandler;
		mGLView=glvw;
		mContext=context;
		mProjector = new Projector();
		// Same formulas as onSurfaceCreated and onSurfaceChanged, which recompute them for the
		// live surface.
		radarscreenbase=1-(20*display_density/screenheight);
		// 1 minus 10 dp over half the screen height (integer halving); with density 2 and height
		// 1000 this is 1 - 20/500 = 0.96, and the color bar gets its negative.
		statusbarscreenbase=1-(10*display_density/(screenheight/2));
		cbar=new colorBarPlot(Constants.appPath, mContext,-statusbarscreenbase);
		
		r1=new ShapePlotter(40000,"r1",5000,"highways");
		r2=new ShapePlotter(50000,"r2",9000,"sechighways");
		r3=new ShapePlotter(120000,"r3",37000,"major roads");
		r4=new ShapePlotter(12000,"r4",4000,"minor roads");
		
		cwa=new ShapePlotter(20000,"w",1000,"CWA");
		
		cp=new ShapePlotter(40002,"c",1200,"counties");
		sp=new ShapePlotter(30000,"s",1000,"states");
		up=new ShapePlotter(20000,"u",1000,"urban");
		atc=new ShapePlotter(5000,"f",200,"ATC");
		usa=new ShapePlotter(16000,"a",1000,"USA OUTLINE");
		utp=new UserTapPoint();
		
		conus=new ConusRadar(context,CONUSTransition);		
		// Text layers take a text size in pixels, an ARGB color and x/y offsets; with citytextsize
		// 12 and density 2, hail labels get y offset 12 and SCIT labels -14 (15/2 truncates to 7),
		// offsetting the two sets in opposite directions.
		watchtext=new PlotText(1024,1024,(citytextsize+2)*density,0xaaffaaff,"WATCHTEXT",0,0,(short)2);
		usertext=new PlotText(1024,1024,citytextsize*density,0xffff00ff,"USERTEXT",-10,0,(short)2);
		warningtext=new PlotText(1024,1024,(citytextsize+2)*density,0xaaffeeff,"WARNINGTEXT",0,0,(short)2);
		swodytext=new PlotText(1024,1024,(citytextsize+2)*density,0xaaffff00,"SWODYTEXT",0,0,(short)2);
	    hailtext=new PlotText(1024,1024,(citytextsize)*density,0xffffffff,"HAILTEXT",-10,(int)((citytextsize/2)*density),(short)2);
	    scittext=new PlotText(1024,1024,(citytextsize)*density,0xffffffff,"SCITTEXT",-10,(int)((0-(citytextsize+3)/2)*density),(short)2);
		
		ahwp=new WarningPlotter(mContext,sql,display_density);
		sn=new SpotterNetworkPlotter(mContext,sql);
		userp=new UserPoints(mContext,10.0f,display_density);
		rda=new RdaPlotter(mContext,sql);
		
		cityplot=new CityPlotter(mContext,sqlgis);
		countyplot=new CountyPlotter(mContext,sqlgis);
		locplot=new LocationBug(mContext,display_density);
		pl=new RadarPlotTex(RDMain, mContext,sql);
		// Sized from pl, so pl has to exist first.
		frameStatus=new boolean[pl.maxloopingframes];
		ahlp=new AHLightningPlotter(mContext, display_density);
		ahscit=new AHScitPlotter(mContext, 10.0f, display_density);
		plotswody=new SwodyPlot(mContext,display_density);
		ahwatches=new WatchPlot(mContext,display_density);
		ahlsr=new LsrPlot(mContext, 20.0f, sql, display_density);
		metar=new MetarPlot(mContext,display_density);
		adsb=new ADSB(mContext,  sql, display_density);
		hailplot=new Hail(mContext, sql, display_density);
		scitplot=new Scit(mContext, sql, display_density);
		mesoplot=new Meso(mContext, sql, display_density);
        tvsplot=new Tvs(mContext, sql, display_density);
		tmap=new TerrainMap(mContext, RDMain);

		// Must follow construction of these plotters, or bdm would receive null references.
		bdm.SetPointers(mContext, ahwp, ahlsr, plotswody, ahwatches, ahscit, ahlp, sn, conus, metar,adsb,rda);

	    // Label paint: bold white text, productInfoTextSize dp, with a black shadow.
	    mLabelPaint = new Paint();
	    mLabelPaint.setTextSize(productInfoTextSize*display_density);
	    mLabelPaint.setAntiAlias(true);
	    mLabelPaint.setARGB(0xff, 0xff, 0xff, 0xff);
	    mLabelPaint.setFakeBoldText(true);
	    mLabelPaint.setShadowLayer(2f, 2f, 2f, Color.argb(255, 0, 0, 0));
	    
	    mscaleLabelPaint=new Paint();
	    mscaleLabelPaint.setTextSize(10.0f);
	    mscaleLabelPaint.setAntiAlias(true);
	    mscaleLabelPaint.setARGB(0xff, 0xbb, 0xbb, 0xbb);
	    mscaleLabelPaint.setFakeBoldText(true);
	    mscaleLabelPaint.setShadowLayer(10f, 1f, 1f, 0xffffffff);


	    testPaint = new Paint();
	    testPaint.setTextSize(productInfoTextSize*display_density);
	    testPaint.setAntiAlias(true);
	    testPaint.setARGB(0xff, 0xff, 0xff, 0xff);
	    testPaint.setFakeBoldText(true);
	    testPaint.setShadowLayer(2f, 2f, 2f, Color.argb(255, 0, 0, 0));

		Log.i(mLogTag,"INITCOMPLETE City Icon size "  + displayIconArrayAttrib[20].iconScale);
		}
	
	public void setReRender(boolean value)
	    {
		reRender = value;
	    }
	
	
	
	/**
	 * Reads the newest scan number for the site and product. If it differs from currentFileNumber,
	 * the product or site changed, or FORCE is set, it adopts site and product, reloads scan
	 * attributes and the hail, SCIT, meso and TVS data, and stores volscan. Either way it then
	 * re-renders the radar, reloads the color bar, flags labels and returns the stored number.
	 */
	private int CheckLatestVolumeScanNumber(String rdaid,int PC,boolean FORCE)
		{
		pl.RetrieveScanAttributes(sql,rdaid,PC);
		int temp=RadarData.getMostRecentVolumeScanNumber(rm, sql, rdaid, PC);
		if (rdaid==null)
			rdaid=currentSelectedRadar;
			
		if (temp!=currentFileNumber || PC!=requestedProductCode ||FORCE ||(!rdaid.equals(currentSelectedRadar)))
			{
			
			currentSelectedRadar=rdaid;
			requestedProductCode=PC;
			// Scan numbers below 1 are raised by 80, so 0 becomes 80 and -2 becomes 78.
			if (temp<1) temp=temp+80;
			if (verbose) Log.d(mLogTag,">>>>Check Latest Volume Scan " + temp + "/" + currentFileNumber + " PC " + PC + "/" +  requestedProductCode);
			pl.RetrieveScanAttributes(sql,rdaid,PC);
			
			hailplot.loadLatest(radarPosition,rdaid);
			scitplot.loadLatest(radarPosition, rdaid);
			mesoplot.loadLatest(radarPosition, rdaid);
			tvsplot.loadLatest(radarPosition, rdaid);
			
			volscan=(short)temp;
			}
		
		// Runs even when nothing changed, so a repeat call still refreshes the radar, color bar
		// and labels.
		pl.reRender();
		if (verbose) Log.d("TEST","Init Colors PROD:" + requestedProductCode + " Min:" + pl.minLevel[0] + " Inc:"+ pl.levelIncrement[0]+ " Num:" + (int)pl.numberOfLevels[0]);
		cbar.SetLevels(Constants.appPath, requestedProductCode);
		ForceUpdateLabels();
		
		currentFileNumber=temp;
		return currentFileNumber;
		}
	
	/**
	 * Marks all six text layers so their labels are rebuilt on the next replot.
	 */
	private void textReset()
		{
		watchtext.Reset=true;
		usertext.Reset=true;
		warningtext.Reset=true;
		hailtext.Reset=true;
		scittext.Reset=true;	
		swodytext.Reset=true;
		}
		
	/**
	 * Every call returns to frame 0 and leaves the CONUS view. Only a different site ID goes on to
	 * store the position, inform bdm, move the pan center, queue a texture unload, invalidate the
	 * GIS layers and request reprojection. RDAID must not be null, as equals is called on it.
	 */
	public void SetRendererRda(String RDAID, Location centerpoint,int type)
		{
		Log.d(mLogTag, "SETRDA IN RADAR RENDERER " + RDAID);
		new Logger(mLogTag).writeLog("(RM) Set RDA to " + RDAID + " TYPE=" + type);
		loopindex=0;
		CONUSVIEWENABLED=false;
		radarTYPE=type;
		if (!RDAID.equals(currentSelectedRadar))
			{
			currentSelectedRadar=RDAID;
			radarPosition=centerpoint;
			bdm.SetRda(RDAID, radarPosition);
			
			// The existing pancenter is moved in place so anyone holding that Location sees the
			// change; without one, the centerpoint object itself is used.
			if (pancenter!=null && radarPosition!=null)
				{
				pancenter.setLatitude(radarPosition.getLatitude());
				pancenter.setLongitude(radarPosition.getLongitude());
				}
			else pancenter=centerpoint;
			// Textures are freed on the GL thread on the next frame, since this method may run on
			// another thread.
			UNLOADTEXTURES=true;
			pl.currentSelectedRadar=RDAID;
			invalidateGisLayers();
			CONUSVIEWENABLED=false;
			run=true;
			reRender=true;	
            }
		}

	/**
	 * Marks the terrain and every line layer for rebuild after a site change.
	 */
	private void invalidateGisLayers()
        {
        tmap.invalidate();
        r1.invalidate();
        r2.invalidate();
        r3.invalidate();
        r4.invalidate();
        atc.invalidate();
        sp.invalidate();
        cp.invalidate();
        up.invalidate();
        cwa.invalidate();
        usa.invalidate();
        }
	
	/**
	 * Clears okToPlot on the point layers, marks every layer dirty and posts a redraw, so the next
	 * frame reprojects all of them for the new view.
	 */
	public void HandleFingerUp()
		{
		cityplot.okToPlot=false;
		countyplot.okToPlot=false;
		rda.okToPlot=false;
		sn.okToPlot=false;
		metar.okToPlot=false;
		hailplot.okToPlot=false;
		scitplot.okToPlot=false;
		mesoplot.okToPlot=false;
		tvsplot.okToPlot=false;
		userp.okToPlot=false;
		ahlp.okToPlot=false;
		ahlsr.okToPlot=false;
		ahscit.okToPlot=false;
		adsb.okToPlot=false;
		locplot.okToPlot=false;
		forceMapReRender();
		HandleUpdate();
		}

	/**
	 * Clears okToPlot on hail, SCIT, meso and TVS, marks dirty only the layer whose type equals
	 * pt, then requests a redraw.
	 */
	public void HandleProductUpdate(int pt)
		{		
		hailplot.okToPlot=false;
		if (pt==RadarProductTypes.HAIL) mLayerInvalidate.invalidateHAIL(true);
		scitplot.okToPlot=false;
		if (pt==RadarProductTypes.SCIT) mLayerInvalidate.invalidateSCIT(true);
		mesoplot.okToPlot=false;
		if (pt==RadarProductTypes.MESO) mLayerInvalidate.invalidateMESO(true);
		tvsplot.okToPlot=false;
        if (pt==RadarProductTypes.TVS) mLayerInvalidate.invalidateTVS(true);

		HandleUpdate();
		}
	
	/**
	 * Until rm.onCreateinitialized is true, requests are dropped rather than queued. Otherwise it
	 * sets reRender and posts UPDATEVIEW, so requestRender runs on the handler's looper thread.
	 */
	public void HandleUpdate()
		{
		if (rm.onCreateinitialized)
		    {
		    reRender=true;
	        Message msg= new Message();
	        msg.arg1=UPDATEVIEW;
	        msg.what=UPDATEVIEW;
	        rReventHandler.sendMessage(msg);		    
		    }
		}


	/**
	 * Reloads only when pc differs from the current code; the assignment afterwards keeps the code
	 * in step either way.
	 */
	public void HandleDisplayedProductChange(int pc)
		{
		if (pc!=requestedProductCode)
			{
			HandleRadarUpdate(currentSelectedRadar,pc);
			}
		requestedProductCode=pc;
		}

	/**
	 * Site and product are stored before CheckLatestVolumeScanNumber, so its change test sees them
	 * as unchanged and reloads overlay data only when the scan number differs.
	 */
	public void HandleRadarUpdate(String rda,int pc)
		{
		currentSelectedRadar=rda;
		requestedProductCode=pc;
		CheckLatestVolumeScanNumber(rda,pc,false);
        
		// Codes 58 and 59 also reset the text layers.
		if (pc==58 || pc==59)
			{
			textReset();
			}
		new Logger(mLogTag).writeLog("HandleRadarUpdate " + rda +" " + pc);
		HandleUpdate();
		}

	/**
	 * Sets the flag without posting a redraw; it takes effect on the next frame, however that is
	 * triggered.
	 */
	public void HandleZoom()
		{
		if (verbose) Log.d(mLogTag,"HandleZoom");
		reRender=true;
		}
	public void onDestroy()
		{
		if (verbose) Log.d(mLogTag,"HandleDestroy");
		INITCLEAN=true;
		return;
		}
	
	/**
	 * Releases GL textures held by the overlays, text layers, color bar, radar frames and terrain.
	 * Needs the current GL context, so other threads set UNLOADTEXTURES instead of calling it.
	 */
	private void unloadTextures(GL10 gl)
	    {
		metar.unloadTextures(gl);
		adsb.unloadTextures(gl);
		ahlp.unloadTextures(gl);
		ahscit.unloadTextures(gl);
		ahlsr.unloadTextures(gl);
		userp.unloadTextures(gl);
		conus.unloadTextures(gl);	
		
		watchtext.unloadTextures(gl);
		usertext.unloadTextures(gl);
		warningtext.unloadTextures(gl);
		hailtext.unloadTextures(gl);
		scittext.unloadTextures(gl);
		swodytext.unloadTextures(gl);
		
		cbar.unloadTextures(gl);
		cbar.unloadTextures(gl);
		pl.releaseRadarTextures(gl);
		hailplot.unloadTextures(gl);
		scitplot.unloadTextures(gl);
		mesoplot.unloadTextures(gl);
		tvsplot.unloadTextures(gl);
		tmap.unloadTextures(gl);

	    }
	/**
	 * Resets and replots the text layers from current overlay data; each needs its displayArray
	 * row on, and hail, SCIT and warning labels also need non-null lons. Uses lastKnownGL, so it
	 * runs after a surface exists.
	 */
	private void recalculateTextInfo()
		{
		if (verbose) Log.d(mLogTag,"Recalculate Text info");
		textReset();
		// User labels need both row 28 (user point icons) and row 36.
		if (displayArray[28][viewSet] && displayArray[36][viewSet])
			{
			usertext.PlotStrings(lastKnownGL, radarPosition, userp.name, userp.textlats, userp.textlons);
			}
		if (displayArray[7][viewSet])
			{
			watchtext.PlotStrings(lastKnownGL, radarPosition, ahwatches.name, ahwatches.textlats, ahwatches.textlons);
			}
		if (displayArray[8][viewSet])
			{
			swodytext.PlotStrings(lastKnownGL, radarPosition, plotswody.descriptions, plotswody.lats, plotswody.lons);
			}
		if (displayArray[32][viewSet] &&  hailplot.lons!=null)
		    {
            hailtext.PlotStrings(lastKnownGL, radarPosition,hailplot.size, hailplot.lats, hailplot.lons);
            }
        if (displayArray[33][viewSet] && scitplot.lons!=null)
            {
            scittext.PlotStrings(lastKnownGL, radarPosition,scitplot.SCITID, scitplot.lats, scitplot.lons);
            }
		// Warning labels also get rows 3, 4, 5, 6 and 29 as per-type visibility switches.
		if (displayArray[34][viewSet] && ahwp.lons!=null)
			{
			warningtext.PlotWarningStrings(lastKnownGL, radarPosition, ahwp.PIL,ahwp.lats,ahwp.lons,ahwp.type,ahwp.expepoch,
		            displayArray[3][viewSet],
			        displayArray[4][viewSet],
			        displayArray[5][viewSet],
			        displayArray[6][viewSet],
			        displayArray[29][viewSet]);
			}
		}

	/**
	 * The first set row among 37–40 gives mode 0, 1, 2 or 3; with none set the previous mode
	 * stays.
	 */
	public void setMetarMode()
		{
		if (displayArray[37][viewSet])
			{
			mMetarMode=0;
			}
		else
		if (displayArray[38][viewSet])
			mMetarMode=1;
		else
		if (displayArray[39][viewSet])
			mMetarMode=2;
		else
		if (displayArray[40][viewSet])
			mMetarMode=3;
		}
	
	
	/**
	 * Reprojects marker layers for the current view, each in its own try so one failing plotter is
	 * logged and the rest still update. Layers backed by mLayerInvalidate run only while dirty;
	 * locplot, ADSB, hail, SCIT, meso, TVS, lightning, LSR and ahscit run on every call. Without a
	 * site position or GL it returns early and leaves mOverlayHold as it was.
	 */
	private void recalculateVertices()
	{
	boolean acquired = false;
	try
		{
		// Blocks, rather than skipping, while another recalculation runs; acquired makes the
		// finally block release only a permit that was actually taken.
		mVertexSemaphore.acquire();
		acquired = true;
		long starttime=System.currentTimeMillis();
		
		// The early return still passes through finally, so the permit is released.
		if (radarPosition==null || lastKnownGL==null)
			{
			Log.d(mLogTag, "Not enough info to recalculate vertices RadarPosition=" + radarPosition + " lastKnownGL=" + lastKnownGL);
			return;
			}
		
		if (verbose) Log.d(mLogTag, "Recalculate Map Icon locations");
		
		try
            {
            // UpdateView's return value becomes the SN dirty flag for the next pass.
            if ((mLayerInvalidate.getSnState()))
                mLayerInvalidate.invalidateSN(sn.UpdateView(mViewport,mProjector, radarPosition, pancenter, mWidth, mHeight,zoom,displayIconArrayAttrib[15]));
            }
            catch (Exception e0)
                {
                new Logger(mLogTag).writeException(e0);
                e0.printStackTrace();
                }

		
		try
			{
			if ((mLayerInvalidate.getRDAState()))
			    mLayerInvalidate.invalidateRDA(rda.UpdateView(mViewport,mProjector, radarPosition, pancenter, mWidth, mHeight, zoom,displayIconArrayAttrib[1]));
			}
			catch (Exception e2)
				{
				new Logger(mLogTag).writeException(e2);
				e2.printStackTrace();
				}

		try
			{
			if (mLayerInvalidate.getCountyState())
			    mLayerInvalidate.invalidateCounty(countyplot.UpdateView(mViewport,mProjector, radarPosition, pancenter, mWidth, mHeight,zoom,null));
			}
			catch (Exception e2)
				{
				new Logger(mLogTag).writeException(e2);
				e2.printStackTrace();
				}
		
		try
			{
				locplot.UpdateView(mViewport,mProjector, radarPosition, pancenter, mWidth, mHeight,zoom);
			}
			catch (Exception e2)
				{
				new Logger(mLogTag).writeException(e2);
				e2.printStackTrace();
				}
		
		
		try
		    {
			if (mLayerInvalidate.getMETARState())
                mLayerInvalidate.invalidateMETAR(metar.UpdateView(mProjector,radarPosition,mWidth,mHeight,metric));
			}
		catch (Exception e3)
			{
			new Logger(mLogTag).writeException(e3);
			e3.printStackTrace();
			}

		try
			{
				adsb.UpdateView(mProjector,radarPosition,mWidth,mHeight);
			}
		catch (Exception e4)
			{
			new Logger(mLogTag).writeException(e4);
			e4.printStackTrace();
			}

		try
			{
	        hailplot.UpdateView(mProjector, radarPosition, mWidth, mHeight, volscan, currentSelectedRadar);
			}
		catch (Exception e4)
			{
			new Logger(mLogTag).writeException(e4);
			e4.printStackTrace();
			}
		try
			{
	        scitplot.UpdateView(mProjector, radarPosition, mWidth, mHeight, volscan, currentSelectedRadar);
			}
		catch (Exception e5)
			{
			new Logger(mLogTag).writeException(e5);
			e5.printStackTrace();
			}
		try
			{
	        mesoplot.UpdateView(mProjector, radarPosition, mWidth, mHeight, volscan, currentSelectedRadar);
			}
		catch (Exception e6)
			{
			new Logger(mLogTag).writeException(e6);
			e6.printStackTrace();
			}
		try
			{
	        tvsplot.UpdateView(mProjector, radarPosition, mWidth, mHeight, volscan, currentSelectedRadar);
			}
		catch (Exception e6)
			{
			new Logger(mLogTag).writeException(e6);
			e6.printStackTrace();
			}

        try
            {
            if (mLayerInvalidate.getUSERState())
                mLayerInvalidate.invalidateUSER(userp.UpdateView(mProjector,radarPosition));
            }
        catch (Exception e7)
            {
            new Logger(mLogTag).writeException(e7);
            e7.printStackTrace();
            }

		try
			{
				ahlp.UpdateView(mProjector,radarPosition,mWidth,mHeight);
			}
		catch (Exception e8)
			{
			new Logger(mLogTag).writeException(e8);
			e8.printStackTrace();
			}
		

		
		try 
			{
			ahlsr.UpdateView(mProjector,radarPosition,pancenter,mWidth,mHeight,zoom);
			}
		catch (Exception e9)
			{
			new Logger(mLogTag).writeException(e9);
			e9.printStackTrace();
			}
		
		try 
			{
			ahscit.UpdateView(mProjector,radarPosition,mWidth,mHeight);
			}
		catch (Exception e10)
			{
			new Logger(mLogTag).writeException(e10);
			e10.printStackTrace();
			}
		
		
		// Text labels are rebuilt on every call, whether or not any layer was dirty.
		recalculateTextInfo();
		
		
		if (mLayerInvalidate.getCityState())		
			try
			{
			   mLayerInvalidate.invalidateCity(cityplot.UpdateView(mViewport,mProjector, radarPosition, pancenter, mWidth, mHeight,zoom,displayIconArrayAttrib[20]));
			}
			catch (Exception e2)
				{
				new Logger(mLogTag).writeException(e2);
				e2.printStackTrace();
				}
		// Reached only when the recalculation runs to the end.
		mOverlayHold=false;
		if (verbose) Log.i(mLogTag,"Recalculation took " + (System.currentTimeMillis()-starttime)+"ms");
		}
	catch (InterruptedException e)
		{
		new Logger(mLogTag).writeException(e);
		e.printStackTrace();
		}
	finally
	    {
        if (acquired) mVertexSemaphore.release();
        }
	return;
	}
	
	/**
	 * Runs on the GL thread. A frame with UNLOADTEXTURES set only frees textures. Otherwise it
	 * sets the camera, runs pending reprojection, switches CONUS mode by zoom and steps the loop,
	 * then draws back to front: terrain, radar or mosaic, counties, states, outlines, roads,
	 * warnings, METAR, text, storm icons, LSR, ADSB, color bar, tap point. Labels, screenshots and
	 * animation capture follow. Exceptions are caught so a bad frame is logged instead of leaving
	 * the renderer.
	 */
	public void onDrawFrame(GL10 gl) 
		{
		// Blend and shade state is set again every frame, since overlays may change it.
		gl.glShadeModel(GL10.GL_FLAT);
		gl.glEnable(GL10.GL_BLEND);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glColor4x(0, 0, 0, 0);

		try
		{
		if (UNLOADTEXTURES)
			{
			UNLOADTEXTURES=false;
			unloadTextures(gl);
			}
		else
			{
			// Light grey background only in CONUS view with light_conus set and a site type other
			// than 10; black otherwise.
			if (CONUSVIEWENABLED&&light_conus&&enableCONUS&&radarTYPE!=10)
				{
				gl.glClearColor(0.9f, 0.9f, 0.9f, 1.0f);
				}
			else 
				gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
			
			
			// Vertices see these in reverse: aspect stretch, then pan, then zoom, then the push
			// along z, so centerx and centery are in model units and scale with zoom.
			gl.glLoadIdentity();
			gl.glTranslatef(0.0f, 0.0f, defaultzoffset);
			gl.glScalef(zoom, zoom, zoom);
			gl.glTranslatef(centerx, centery, 0);
			if (ratio>1.0f) gl.glScalef(aspectratio, aspectratio, 1.0f);
			
			// Captured after the camera transform so reprojection and label placement match what
			// is drawn.
			mProjector.getCurrentModelView(gl);
			
			if (preStopGL)
				{
				unloadTextures(gl);
				}

			
			if (lastKnownGL!=gl)
				{
				if (verbose) Log.d(mLogTag,"First time drawing with a known valid GL");
				lastKnownGL=gl;
				}
			// Cleared before recalculating so a request made during the work is kept.
			if (reRender)
				{
				reRender = false;
                if (verbose) Log.d(mLogTag,"Going to recalculate vertices as rerender was requested");
                recalculateVertices();
                if (verbose) Log.d(mLogTag,"Now going to force update of labels ");
                ForceUpdateLabels();
                if (verbose) Log.d(mLogTag,"Force updateing of labels completed ");
				}
			 		
			// Gives the background data manager the projector for this frame.
			bdm.mProjector=mProjector;
			if (takeScreenShot)
				{
				displayHold=false;
				}
			currenttime=System.currentTimeMillis();
			//clear color buffers
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		    // Hysteresis: zooming out to 0.09 enters the CONUS view, zooming back to 0.3 keeps it,
		    // and only above 0.4 does it leave, so zoom between 0.1 and 0.4 never flips modes.
		    // Entering hides the radar controls; leaving picks the nearest site and restores
		    // controls from row 30.
		    if (enableCONUS&&radarTYPE!=10)
				{
				if (zoom<CONUSTransition)
					{
					if (!CONUSVIEWENABLED)
						{
						CONUSVIEWENABLED=true;
						ConusViewTransition();
						rm.sendMessageSetRadarControls(false);
						rm.sendMessageSetAuxRadarControls(false);
						}
				
					CONUSVIEWENABLED=true;
					}
				else
					{
					if (zoom>0.4f)
						{
						if (CONUSVIEWENABLED)
							{
							CONUSVIEWENABLED=false;
							ConusViewTransition();
							rm.EnsureClosestRdaInUse();
							rm.sendMessageSetRadarControls(displayArray[30][viewSet]);
							rm.sendMessageSetAuxRadarControls(displayArray[30][viewSet]);
							}
						CONUSVIEWENABLED=false;
						}
					}
				}
				
				// Terrain only outside CONUS view, for site types 0 and 1, and when row 41 is on.
				if (!CONUSVIEWENABLED&&displayArray[41][viewSet] && (radarTYPE==0 || radarTYPE==1))
					{
					opacity=0.5f;
					tmap.draw(gl,opacity);
					}

				// Radar draws unless panning with hide_radar_when_panning set.
				if (!displayHold||!hide_radar_when_panning)
				    {
					if (displayArray[0][viewSet])
					    {
						if (!CONUSVIEWENABLED)
							{
							// Frame 0 uses the longer lastframe_delay.
							if (loopindex==0)
								loopdelay=lastframe_delay;
							else
								loopdelay=loop_delay;
							// LoopIncrement moves only while looping and not held, but the timer
							// resets regardless.
							if ((currenttime-lastlooptime>loopdelay))
								{
								LoopIncrement();
								lastlooptime=currenttime;
								}
							// A frame whose VCP value is 0 is not drawn.
							if (pl.vcp[loopindex]!=0) pl.draw(gl, loopindex,looping);
							toggle=toggle?false:true;
							}
						else
							{
							if (bdm.enable_conus_download) conus.draw(gl);
							}
						}
					}
					
					// Counties draw when not panning, or when panning with
					// hide_counties_when_panning false; never in CONUS view.
					if (!CONUSVIEWENABLED&&displayArray[18][viewSet])
						{
						if (displayHold&&!hide_counties_when_panning) cp.draw(gl);
						else
						if (!displayHold) cp.draw(gl);
						}
					if (displayArray[17][viewSet])
						{
						
						if (!CONUSVIEWENABLED)
						{
						if (displayHold&&!hide_states_when_panning) sp.draw(gl);
						else
						if (!displayHold) sp.draw(gl);
						}
						
						// In CONUS view the USA outline takes the place of the state layer.
						if (CONUSVIEWENABLED)
							{
							if (displayHold&&!hide_states_when_panning) usa.draw(gl);
							else
							if (!displayHold) usa.draw(gl);
							}
						}
					// Watches need a provider switch, no panning and row 7.
					if ((allisonhouse_watches_enabled||caprockweather_watches_enabled)&&(!displayHold)&&displayArray[7][viewSet]) ahwatches.draw(gl);
					if (( allisonhouse_day1_enabled||caprockweather_day1_enabled)&&(!displayHold)&&displayArray[8][viewSet])
						{
						 plotswody.draw(gl);
						if (plotswody.FEATURE_ENABLED)
						swodytext.draw(gl,mProjector,mWidth,mHeight,0);
						}
					
					// Roads, CWA, ATC and user icons are skipped while panning.
					if (!displayHold)
						{
						if (!CONUSVIEWENABLED)
						{
						if (zoom>StreetsZoom && displayArray[27][viewSet]) r4.draw(gl);
						if (zoom>MinorRoadZoom&& displayArray[26][viewSet]) r3.draw(gl);
						if (zoom>MajorRoadZoom&&displayArray[25][viewSet]) r2.draw(gl);
						if (displayArray[24][viewSet])  r1.draw(gl);
						}
						if (!CONUSVIEWENABLED&&displayArray[23][viewSet]) cwa.draw(gl);
						if (!CONUSVIEWENABLED&&displayArray[35][viewSet]) atc.draw(gl);

						// Identity projection and modelview, so the icon plotter's coordinates go
						// straight to normalized device coordinates.
						enable2d(gl);
						if (displayArray[28][viewSet]) userp.drawIcon(gl);
						disable2d(gl);
						
						
						}
				
					enable2d(gl);
					// Lightning needs frame 0, row 14, the lightning switch, no CONUS view, and
					// either no panning or hide_lightning_when_panning off.
					if ((!hide_lightning_when_panning||!displayHold)&&allisonhouse_lightning_enabled&&!CONUSVIEWENABLED&&displayArray[14][viewSet]&&loopindex==0) 
						{
						ahlp.drawIcon(gl);
						}
					disable2d(gl);

					if  (!displayHold&&allisonhouse_SCIT_enabled&&!CONUSVIEWENABLED&&displayArray[9][viewSet]&&loopindex==0)
						{
						ahscit.draw(gl);
						enable2d(gl);
						ahscit.drawIcon(gl);
						disable2d(gl);
						}
					
					// Warning outlines get rows 3, 4, 29, 5 and 6 as per-type switches.
					if (!displayHold)
					{
					ahwp.draw(gl,displayArray[3][viewSet] ,
					        displayArray[4][viewSet], 
					        displayArray[29][viewSet], 
					        displayArray[5][viewSet],
					        displayArray[6][viewSet]);
					}
					// Nicest line smoothing only while METAR icons draw, then back to fastest.
					if (!displayHold&&!CONUSVIEWENABLED&&displayArray[13][viewSet]) 
					    {
					    gl.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_NICEST);
                        metar.drawIcon(gl,mProjector,mMetarMode);
                        gl.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_FASTEST);
					    }

					if (!displayHold&&(ahwatches.FEATURE_ENABLED&&displayArray[7][viewSet]))
						watchtext.draw(gl,mProjector,mWidth,mHeight,0);
					
					if (!displayHold&&displayArray[28][viewSet]&&displayArray[36][viewSet])
						{
						usertext.draw(gl,mProjector,mWidth,mHeight,0);
						}
					if (!displayHold&&displayArray[34][viewSet])
						{
						warningtext.draw(gl,mProjector,mWidth,mHeight,0);
						}
					// Storm icons and labels only on frame 0, outside CONUS view and not while
					// panning.
					if (!displayHold&&!CONUSVIEWENABLED&&displayArray[10][viewSet]&&enable_scit&&loopindex==0) scitplot.drawIcon(gl);
					if (!displayHold&&!CONUSVIEWENABLED&&displayArray[33][viewSet]&&enable_scit&&loopindex==0) scittext.draw(gl, mProjector, mWidth, mHeight, 0);
					
					if (!displayHold&&!CONUSVIEWENABLED&&displayArray[11][viewSet]&&enable_hail&&loopindex==0) hailplot.drawIcon(gl);
					if (!displayHold&&!CONUSVIEWENABLED&&displayArray[32][viewSet]&&enable_hail&&loopindex==0) hailtext.draw(gl, mProjector, mWidth, mHeight, 0);
                    if (!displayHold&&!CONUSVIEWENABLED&&displayArray[12][viewSet]&&enable_meso&&loopindex==0) mesoplot.drawIcon(gl);
                    if (!displayHold&&!CONUSVIEWENABLED&&displayArray[12][viewSet]&&enable_meso&&loopindex==0) tvsplot.drawIcon(gl);

					enable2d(gl);
					if ((allisonhouse_lsr_enabled||caprockweather_lsr_enabled)&&(!displayHold)&&!CONUSVIEWENABLED&&displayArray[16][viewSet]) ahlsr.drawIcon(gl);
					if (!displayHold&&rm.adsb_enable&&adsb.FEATURE_ENABLED)
						{
						adsb.drawIcon(gl,mProjector,radarPosition);
						}
					
					// Drawn in screen space between enable2d and disable2d; type 10 shows no color
					// bar.
					if (radarTYPE!=10) cbar.draw(gl,CONUSVIEWENABLED);
					disable2d(gl);
				
					utp.draw(gl);
					// If the frame has VCP 0 the flag stays set and labels are retried on a later
					// frame.
					if (forceLabelUpdate&&pl.vcp[loopindex]!=0) 
						{
						if (verbose) Log.d(mLogTag,"Force Label Update");
						forceLabelUpdate=false;
						UpdateLabels(gl,loopindex);
						}

            // One-shot: the flag clears before capture.
            if (takeScreenShot)
                {
                takeScreenShot = false;
                rm.css.capture(currentSelectedRadar, gl, false, 0);
                }
            // Frame loopindex is stored as slot maxloopingframes-1-loopindex, so with 10 frames
            // loopindex 0 fills slot 9 and loopindex 9 fills slot 0. Once every frameStatus entry
            // is true, the animation is built and capture stops.
            if (makeAnimation)
                {
            	Logger log=new Logger(mLogTag);
                int i;
                log.writeLog("Capture Frame " + loopindex);
                                 
                rm.css.capture(currentSelectedRadar, gl, true, pl.maxloopingframes-1-loopindex);
                frameStatus[loopindex]=true;
                int count=0;
                for (i=0;i<pl.maxloopingframes;i++)
                    {
                    if (frameStatus[i]) 
                        count++;
                    }
                if (count>=pl.maxloopingframes)
                    {
                    makeAnimation=false;
                    log.writeLog("Captured " + count + " frames ");
                    rm.css.createAnimation(currentSelectedRadar,count);
                    }                
                }
		    
			}

		} catch (Exception e)
			{
		    new Logger(mLogTag).writeException(e);
			Log.e(mLogTag,"Unhandled Exception in Renderer " + e.toString());
			e.printStackTrace();
			}
		}

	/**
	 * Back to the site-centred view at the default zoom of 0.4.
	 */
	public void resetCenterScreen()
	    {
	    centerx=0.0f;		
	    centery=0.0f;
	    zoom=0.4f;
	    }
	
	public void setVerbose(boolean value)
		{verbose = value;  }
	
	/**
	 * Called after CONUSVIEWENABLED changes; acts only when the view has just been left.
	 */
	private void ConusViewTransition()
		{
		if (verbose)Log.d(mLogTag,"Detected change to CONUS transition.  Now " + CONUSVIEWENABLED);
		
		if (!CONUSVIEWENABLED)
			rm.EnsureClosestRdaInUse();
		}

	/**
	 * Builds header, timestamp, status and subtitle text from pl's arrays at loopindex and sends
	 * them to RadarMain. Product codes select the value format and moment name by number or range.
	 * The frame parameter is used only for the min/max range text.
	 */
	private void UpdateLabels(GL10 gl, int frame)
		{
		try
			{
			// ProductTime holds seconds; Date needs milliseconds.
			Date time=new Date(pl.ProductTime[loopindex]*1000L);
			String productinfostring="X";
			// Marks the header when background data is off.
			String internetstatus=(bdm.DATA_ON)?"":" | (NO DATA)";
			// Type 10 shows NO RADAR in place of the VCP number.
			String rdatime=(radarTYPE!=10)?String.format(Locale.getDefault(),"VCP%d",pl.vcp[loopindex]):String.format(Locale.US, " NO RADAR ");
			String timeorvcp=CONUSVIEWENABLED?" (CONUS VIEW)":"";
			rdatime=rdatime+timeorvcp;
			if (verbose) Log.d(mLogTag,"TEXT>"+rdatime);
			
			// Value text per product code; a code matching no branch keeps "X".
			if (requestedProductCode==940 || requestedProductCode==941 || requestedProductCode==942
				|| requestedProductCode==943 || requestedProductCode==37 || requestedProductCode==186)
				productinfostring=String.format(Locale.getDefault(),"MX:%.0fdBZ",pl.max[loopindex]);
			if (requestedProductCode==1810 || requestedProductCode==1811 || requestedProductCode==1812)
				productinfostring=String.format(Locale.getDefault(),"MX:%.0fdBZ",pl.max[loopindex]);
			if (requestedProductCode==134)
				productinfostring=String.format(Locale.getDefault(),"MX:%.1fkg/m2",pl.max[loopindex]);
			if (requestedProductCode==135)
				productinfostring=String.format(Locale.getDefault(),"MX TOP:%.0fkft",pl.max[loopindex]);
			if (requestedProductCode==990 || requestedProductCode==991 || requestedProductCode==992
				|| requestedProductCode==993)
				productinfostring= String.format(Locale.getDefault(),"MX:%.0fKTS MN:%.0fKTS",pl.max[loopindex],pl.min[loopindex]);
			if (requestedProductCode==1820 || requestedProductCode==1821 || requestedProductCode==1822)
				productinfostring= String.format(Locale.getDefault(),"MX:%.0fKTS MN:%.0fKTS",pl.max[loopindex],pl.min[loopindex]);
			if (requestedProductCode==90)
				productinfostring= String.format(Locale.getDefault(),"MX:%.0fdBZ MN:%.0fKTS MSV:%.0f@%.0fKTS",pl.max[loopindex],pl.min[loopindex],pl.meandirection[loopindex],pl.meanspeed[loopindex]);
			if (requestedProductCode==560 || requestedProductCode==561 || requestedProductCode==562
				|| requestedProductCode==563)
				{
				if (pl.meanspeed[loopindex]!=-9999.0f&&pl.meanspeed[loopindex]!=0.0f)
				productinfostring= String.format(Locale.getDefault(),"MX:%.0fKTS MN:%.0fKTS MSV:%.0f@%.0fKTS",pl.max[loopindex],pl.min[loopindex],pl.meandirection[loopindex],pl.meanspeed[loopindex]);
				else productinfostring= String.format(Locale.getDefault(),"MX:%.0fKTS MN:%.0fKTS NO MVMT AVAILABLE",pl.max[loopindex],pl.min[loopindex]);
				}
			if (requestedProductCode==78)
			    productinfostring=String.format(Locale.getDefault(),"MX:%.1fin BIAS:%.2f",pl.max[loopindex],pl.rainBias[loopindex]);
			if (requestedProductCode==79)
				productinfostring=String.format(Locale.getDefault(),"MX:%.1fin BIAS:%.2f",pl.max[loopindex],pl.rainBias[loopindex]);
			if (requestedProductCode==80)
				productinfostring=String.format(Locale.getDefault(), "MX:%.1fin BIAS:%.2f", pl.max[loopindex], pl.rainBias[loopindex]);
			if (requestedProductCode==300)
				productinfostring=String.format(Locale.getDefault(), "MX:%.0fKTS", pl.max[loopindex]);
			if (requestedProductCode==90)
				productinfostring=String.format(Locale.getDefault(), "MX:%.0fKTS TOP:%dkFT BOT:%dkFT", pl.max[loopindex], pl.top[loopindex],pl.bot[loopindex]);
			// Raw values are scaled for display: 1590–1593 by 0.1 (raw 25 shows 2.5), 1610–1613 by
			// 0.00333 and 1630–1633 by 0.05.
			if (requestedProductCode>=1590 && requestedProductCode<=1593)
                productinfostring=String.format(Locale.getDefault(),"MX:%.1fdB MN:%.1fdB", pl.max[loopindex]*0.1,pl.min[loopindex]*0.1);
			if (requestedProductCode>=1610 && requestedProductCode<=1613)
                productinfostring=String.format(Locale.getDefault(),"MX:%.3f MN:%.3f", pl.max[loopindex]*0.00333,pl.min[loopindex]*0.00333);
			if (requestedProductCode>=1630 && requestedProductCode<=1633)
                productinfostring=String.format(Locale.getDefault(),"MX:%.2fDeg/km MN:%.2fDeg/km", pl.max[loopindex]*0.05,pl.min[loopindex]*0.05);
			if (requestedProductCode>=1650 && requestedProductCode<=1653)
                productinfostring=String.format(Locale.getDefault(),"HYDROMET CLASS");
			if (verbose) Log.d(mLogTag,"TEXT>"+productinfostring);
			
			Format formatter=new SimpleDateFormat("HH:mmz dd-MMM-yyyy",Locale.US);
			// Age is whole minutes by integer division; a product 330 s old reads "5 min ago".
			String timestring="("+(((System.currentTimeMillis()/1000)-pl.ProductTime[loopindex])/60)+" min ago) " + formatter.format(time);
			// Product times below this fixed threshold count as not loaded; that includes 0 for an
			// empty frame.
			if (pl.ProductTime[loopindex]<1262304000L)
				{
				timestring="NOT LOADED";
				}
			
			String moment="XXX";
			
			// Moment name from the first matching code or range; unmatched codes show XXX.
			if (requestedProductCode>=940 && requestedProductCode<=943)
				moment="Z";
			else if (requestedProductCode==186)
				moment="Z";
			else if (requestedProductCode>=1810 && requestedProductCode<=1812)
				moment="Z";
			else if (requestedProductCode>=1820 && requestedProductCode<=1822)
				moment="V";
			else if (requestedProductCode>=990 && requestedProductCode<=993)
				moment="V";
			else if (requestedProductCode==300)
				moment="W";
			else if (requestedProductCode>=560 && requestedProductCode<=563)
				moment="SRM";
			else if (requestedProductCode==134)
				moment="DVIL";
			else if (requestedProductCode==37)
				moment="CR";
			else if (requestedProductCode==90)
				moment="HIGH LRM";
			else if (requestedProductCode==135)
				moment="EET";
			else if (requestedProductCode==78)
				moment="OHP";
			else if (requestedProductCode==79)
				moment="THP";
			else if (requestedProductCode==80)
				moment="STP";
			else if (requestedProductCode>=1590 && requestedProductCode<=1593)
				moment="ZDR";
			else if (requestedProductCode>=1610 && requestedProductCode<=1613)
				moment="CC";
			else if (requestedProductCode>=1630 && requestedProductCode<=1633)
				moment="KDP";
			else if (requestedProductCode>=1650 && requestedProductCode<=1653)
				moment="HC";

			// The elevation angle is appended except for the listed codes.
			if (requestedProductCode!=134 && requestedProductCode!=135 && requestedProductCode!=78
				&& requestedProductCode!=79 && requestedProductCode!=80 && requestedProductCode!=37
				&& requestedProductCode!=90)
				prodAndTiltString=String.format(Locale.getDefault(), "%s %.1f\n", moment,pl.elevationAngle[loopindex]);
			else prodAndTiltString=String.format(Locale.getDefault(), "%s", moment);
			
			if (verbose) Log.d(mLogTag,"TEXT>"+timestring);
			String max="", min="";
			// Range text for the legend; for 78–80 max is divided by 10, so 254 shows as 25.
			if (requestedProductCode>=940 && requestedProductCode<=943||
				requestedProductCode>=900 &&requestedProductCode<=993||
				requestedProductCode>=560&&requestedProductCode<=563||
				requestedProductCode==300||
				requestedProductCode==134||
				requestedProductCode==135
				)
				{
				min=String.format(Locale.getDefault(), "%.0f",pl.minLevel[frame]);
				max=String.format(Locale.getDefault(), "%.0f",pl.maxLevel[frame]);
				}
			else if (requestedProductCode>=78&&requestedProductCode<=80) //PPS
				{
				min=String.format(Locale.getDefault(), "%.0f",pl.minLevel[frame]);
				max=String.format(Locale.getDefault(), "%.0f",pl.maxLevel[frame]/10);
				}
			else if (
				 requestedProductCode>=1590&&requestedProductCode<=1593||
				 requestedProductCode>=1610&&requestedProductCode<=1613||
				 requestedProductCode>=1630&&requestedProductCode<=1633
				)
                {
                min=String.format(Locale.getDefault(), "%.2f",pl.minLevel[frame]);
                max=String.format(Locale.getDefault(), "%.2f",pl.maxLevel[frame]);
                }

			
			if (verbose) Log.d(mLogTag,"MAX:"+max+" MIN:"+min);
			// Type 10 blanks product and time text.
			if (radarTYPE==10)
				{
				productinfostring=" ";
				timestring="";
				}
			
			// Keeps the status text from being empty.
			if (displayStatusString.length()<=0)
				displayStatusString=" ";

			// Later checks override earlier ones: a key shorter than 2 shows Auth fail over a 0,0
			// location, which shows Loc N/A over the GPS/Network source.
			String snstatus="";
			if (rm.spotternetworkposition_enabled)
			    {
                if (rm.mMyLocation!=null)
                    {
                    if (rm.mMyLocation.getProvider().equals("gps"))
                        {
                        snstatus="\nSN: GPS Loc";
                        }
                    else
                        {
                        snstatus="\nSN: Network Loc";
                        }
                    if (rm.mMyLocation.getLatitude()==0 && rm.mMyLocation.getLongitude()==0)
                        {
                        snstatus="\nSN: Loc N/A";
                        }
                    if (rm.key_spotternetwork.length()<2)
                        {
                        snstatus="\nSN: Auth fail";
                        }
                    }
                else
                    {
                    snstatus="\nSN: Loc N/A";
                    }
			    }
			// Two lines: site, viewset and data state, then VCP, provider, product values, data
			// state and the SN line.
			String info=String.format(Locale.getDefault(),"%s | %s %s\n%s | %s | %s %s %s",mSiteName,	viewsetName[viewSet],internetstatus, rdatime,RadarProvider,productinfostring,internetstatus,snstatus);
			rm.sendTextProductInfo(info);
			rm.sendTextTimestamp(timestring);
			rm.sendTextStatus(displayStatusString);
			rm.sendSubTitle(prodAndTiltString);
			}
			
		catch (Exception e)
			{
			new Logger(mLogTag).writeException(e);
			Log.e(mLogTag,"Exception in UpdateLabels");
			e.printStackTrace();
			}
		if (verbose) Log.d(mLogTag,"UpdateLabels() completed");
		}

	    public String getProdAndTiltString()
	        {
	        return prodAndTiltString;
	        }
    /**
     * Saves both matrices and loads identity for screen-space drawing; each call must be paired
     * with disable2d or the matrix stacks grow.
     */
    private void enable2d(GL10 gl)
		{		  
		gl.glMatrixMode(GL10.GL_PROJECTION);
	    gl.glPushMatrix();
	    gl.glLoadIdentity();
		gl.glMatrixMode(GL10.GL_MODELVIEW);
	    gl.glPushMatrix();
		gl.glLoadIdentity();	
		}

	/**
	 * Restores both matrices pushed by enable2d and leaves GL_MODELVIEW as the current mode.
	 */
	private void disable2d(GL10 gl)
		{
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glPopMatrix();
	    gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glPopMatrix();
		}

	
	/**
	 * EGL attribute list asking for no depth buffer.
	 */
	public int[] getConfigSpec()
	    {
	    if (verbose) Log.d(mLogTag,"getConfigSpec");
	    int[] configSpec = 
	        { EGL10.EGL_DEPTH_SIZE, 0, EGL10.EGL_NONE };
	    return configSpec; 
	    }
	/**
	 * Records surface size, sets viewport and projection, recomputes screen-dependent positions
	 * and marks every layer for reprojection.
	 */
	public void onSurfaceChanged(GL10 gl, int w, int h)
    	{
		lastKnownGL=gl;
		if (verbose) Log.v(mLogTag, "onSurfaceChanged " + w + "/" + h + " RDA="+ currentSelectedRadar);
		
		mWidth = w;
		mHeight = h;

		System.gc();		 
		gl.glViewport(0, 0, w, h);
		mViewport[0]= 0;
		mViewport[1]= 0;
		mViewport[2]= w;
		mViewport[3]= h;
		mProjector.setCurrentView(0,0,w,h);

		bdm.SetScreenSize(w,h);
		rda.SetScreenSize(w,h);
		
		int screenheight = rm.getResources().getDisplayMetrics().heightPixels;
		int screenwidth = rm.getResources().getDisplayMetrics().widthPixels;

		radarscreenbase=1-(20*display_density/screenheight);
		statusbarscreenbase=1-(10*display_density/(screenheight/2));
		cbar.recomputeCoordinates( -statusbarscreenbase);
		// A height of 0 keeps the previous aspect; portrait sizes clamp to 1, so 1920x1080 gives
		// 1.78 while 1080x1920 gives 1.
		if (h!=0)
		    aspectratio=(float)w/h;
		if (aspectratio<1.0f) aspectratio=1.0f;

		if (verbose) Log.d(mLogTag,"Aspect Ratio " + aspectratio + " Width "+ w + " Height " + h);
		ratio = (float) w / h;
		gl.glMatrixMode(GL10.GL_PROJECTION); // set matrix to projection mode
		gl.glLoadIdentity(); // reset the matrix to its default state	
		
	    // 45 degree field of view, near plane 1 and far plane 1000.
	    GLU.gluPerspective(gl, 45.0f, (float)w / (float)h,1f, 1000f);	

	    if (verbose) Log.d(mLogTag,"Ratio set to " + ratio);
	    
	    // Projector keeps these matrices for lat/lon-to-screen mapping.
	    mProjector.getCurrentProjection(gl);
	    mProjector.getCurrentModelView(gl);

	    Log.i("RadarRenderer", "Surface Changed Rerender");
	    // New size means all screen positions are stale.
	    forceMapReRender();
	    reRender=true;

	    }
	
	/**
	 * Pauses background downloads and marks the renderer paused.
	 */
	public void onPause()
		{
		ProgramPaused=true;
		if (verbose) Log.d(mLogTag,"onPause");
		disableUpdates=true;
		
		bdm.onStop();
		}
	
	public void onStop()
		{
		if (verbose) Log.d(mLogTag,"onStop");
		}

	/**
	 * Clears the pause state, queues a texture unload for the next frame, since the GL context may
	 * have been recreated, and restarts site, mosaic and background downloads.
	 */
	public void onResume()
		{
		if (verbose) Log.d(mLogTag,"onResume");
		ProgramPaused=false;
		disableUpdates=false;
		reRender=true;
		preStopGL=false;
		
		bdm.onStart();
		UNLOADTEXTURES=true;
		rda.DownloadAndProcess();
		conus.DownloadAndProcess(rm.fm,rm.radarloc);
		pl.reRender();
		}

	/**
	 * Forces a full scan check for the site and product even if nothing changed, then queues a
	 * texture unload.
	 */
	public void onStart(String rda, int RPC)
		{
		requestedProductCode=RPC;
		currentSelectedRadar=rda;
		if (verbose) Log.d(mLogTag,"onStart");
		CheckLatestVolumeScanNumber(currentSelectedRadar,requestedProductCode,true);
		UNLOADTEXTURES=true;
	    }
    
	public void UpdatePosition(boolean loc_enabled,Location ml,float heading)
                {        
                //loc might be null
                myloc=ml;
                myhdg=heading;
                LocationIconEnabled=loc_enabled;
  
                // Position and heading are only stored and logged here.
                if (verbose && myloc!=null) Log.d(mLogTag,"My location " + myloc.getLatitude() + "/" +myloc.getLongitude() +" HDG:" + myhdg);
                }

	/**
	 * Only sets a flag; the GL thread formats labels on its next frame.
	 */
	public void ForceUpdateLabels()
		{
		if (verbose) Log.d(mLogTag,"Forced UpdateLabels FLAG");
		forceLabelUpdate=true;
		}

	public Location GetRdaLocation()
		{
		return(radarPosition);
		}
	
	/**
	 * Steps loopindex down by one, wraps from below 0 to maxloopingframes-1, then keeps stepping
	 * down past frames not yet loaded, stopping at 0. With 10 frames and only 0–5 loaded, from 0
	 * it wraps to 9 and skips 9, 8, 7 and 6 to land on 5.
	 */
	private boolean LoopIncrement()
		{
		boolean result=false;
		if (looping &&(!displayHold))
			{
			loopindex--;
			if(loopindex<0) 
				{
				loopindex=pl.maxloopingframes-1;
				}
			while (!pl.loadedImage(loopindex)&&loopindex!=0)
				{
				loopindex--;
				}
			int fn=(currentFileNumber-loopindex);
			if (fn<1) fn=fn+80;
			if (verbose) Log.d(mLogTag,"UpdateLabels Loopincrement ");
			ForceUpdateLabels();
			}
		return (result);
		}
	/**
	 * Moves toward index 0, clamped there, and requests a redraw with fresh labels.
	 */
	public void NextFrame()
		{
			loopindex--;
			if(loopindex<0) 
				{loopindex=0;}

			forceLabelUpdate=true;
			HandleUpdate();
			if (verbose) Log.d(mLogTag,"Frame "+loopindex );

		}
	/**
	 * Moves to higher indexes, clamped at maxloopingframes-1; when not looping it also asks
	 * RadarMain for history.
	 */
	public void PrevFrame()
		{
			loopindex++;
			if (loopindex>=pl.maxloopingframes) {loopindex=pl.maxloopingframes-1;}
			
			
			if (verbose) Log.d(mLogTag,"Frame "+loopindex+" PL MAX "+pl.maxloopingframes);
			forceLabelUpdate=true;
			HandleUpdate();
			if (!looping) {rm.RequestHistory();}
		}
	public void LatestFrame()
		{
			loopindex=0;
			forceLabelUpdate=true;
			HandleUpdate();
			
			if (verbose) Log.d(mLogTag,"Frame "+loopindex);
		}

	/**
	 * i must lie within 0..maxloopingframes-1, since onDrawFrame indexes pl.vcp with it.
	 */
	public void SetFrame(int i)
		{
		loopindex=i;
		forceLabelUpdate=true;
		HandleUpdate();
		}

	/**
	 * Starting the loop requests history; stopping returns to frame 0. Continuous rendering while
	 * looping lets the timed frame steps in onDrawFrame happen, and on-demand rendering otherwise.
	 * The button icon follows and preferences are saved on each call.
	 */
	public void setLooping(boolean loop,OnscreenLayoutManager layer)
	    {
	    Log.d(mLogTag, "Set Looping to " + loop);
        if (looping != loop && loop)
            {
            looping = loop;
            rm.RequestHistory();
            }
        if (looping != loop && !loop)
            {
            looping = loop;
            loopindex = 0;
            }
        if (looping)
        	{
            layer.setLoopButton(R.drawable.ic_pause_circle_outline_white_36dp);
            mGLView.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
        	}
        else
        	{
        	layer.setLoopButton(R.drawable.ic_play_circle_outline_white_36dp);
            mGLView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        	}    

        ForceUpdateLabels();
        rm.SavePreferences();    
	    }

	/**
	 * Places the tap marker relative to the site at the current zoom and requests a redraw.
	 */
	public void updateTapLocation(double lat,double lon)
	    {
        utp.displayTapPoint(radarPosition, lat, lon, zoom);
        HandleUpdate();	    
	    }
	/**
	 * Sets fixed GL state for a new context, then releases texture state so plotters rebuild
	 * textures in this context.
	 */
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
		{
		lastKnownGL=gl;
		int[] max=new int[1];
		gl.glGetIntegerv(GL10.GL_MAX_TEXTURE_SIZE, max, 0);
			
		if (verbose) 
			{
			Log.d(mLogTag,"onSurfaceCreated");
			Log.v("GRAPHICS", "OpenGL Vendor:     " + gl.glGetString(GL10.GL_VENDOR));
			Log.v("GRAPHICS", "OpenGL Renderer:   " + gl.glGetString(GL10.GL_RENDERER));
			Log.v("GRAPHICS", "OpenGL Version:    " + gl.glGetString(GL10.GL_VERSION));
			Log.i("GRAPHICS", "OpenGL Max texture size = " + max[0]);
			}
		gl.glDisable(GL10.GL_DITHER);
		gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
		gl.glHint(GL10.GL_LINE_SMOOTH_HINT, GL10.GL_FASTEST);
		
		gl.glShadeModel(GL10.GL_FLAT);
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		int screenheight = rm.getResources().getDisplayMetrics().heightPixels;
		int screenwidth = rm.getResources().getDisplayMetrics().widthPixels;
		
		radarscreenbase=1-(20*display_density/screenheight);
		statusbarscreenbase=1-(10*display_density/(screenheight/2));
		
		unloadTextures(gl);

		if (verbose)Log.d(mLogTag,"onSurfaceCreated complete");
		}
	
	public void UpdateStatusString(String displaystring)
		{
		displayStatusString=displaystring;
		ForceUpdateLabels();
		}
	
	/**
	 * Converts a drag to model units with factor = aspectratio*0.724/zoom, so the same drag pans
	 * farther when zoomed out; aspect 1, zoom 0.4 and X 10 move centerx by 18.1. Y is negated, as
	 * screen y grows downward while GL y grows upward.
	 */
	public void setTranslate(float X,float Y)
	    {
	    float panmultiplier=0.724f;
		float factor=aspectratio*(panmultiplier)/zoom;
		centerx=centerx+X*factor;
		centery=centery-Y*factor;
	    }
	
	public void setSiteName(String site)
		{
		new Logger(mLogTag).writeLog("Change site to " + site);
		mSiteName=site;
		}
	
	/**
	 * Resets capture flags so a new makeAnimation run captures every frame again.
	 */
	public void ClearScreenShotArray()
		{
		Log.d(mLogTag,"Clearing Screenshot Array");
		for (int i=0;i<frameStatus.length;i++)
			frameStatus[i]=false;
		}

    public void reRender()
        {
        reRender=true;
        }
    
    /**
     * Marks every layer dirty so the next reprojection updates all of them.
     */
    public void forceMapReRender()
    	{
    	mLayerInvalidate.invalidate_all();
    	}
    
    /**
     * Loads site GIS geometry on a pool thread, then redraws on the UI thread.
     */
    private class GISLoad extends AsyncTask<Void, Void, Void>
        {
	    /**
	     * On the UI thread: marks everything for reprojection and asks for a frame.
	     */
	    protected void onPostExecute(Void result)
	        {
	        reRender=true;
	        forceMapReRender();
			mGLView.requestRender();
	        }
            /**
             * Reads currentSelectedRadar when it runs, not when InitGIS was called. An interrupt
             * while waiting for the semaphore logs and returns without loading.
             */
            @Override
            protected Void doInBackground(Void... args)
                {
            	boolean acquired = false;
            	try
            		{
	            	Log.i(mLogTag,"GISLoad Start");
	            	// only one GIS load at a time
	            	gisSemaphore.acquire();
	            	acquired = true;
	            	Thread.currentThread().setName("RadarRenderer GISLoad");
	                if (verbose) Log.i(mLogTag,"*****INIT GIS IN RENDERER  " + currentSelectedRadar);
	                // Replaces radarPosition with the database position before the layers use it.
	                radarPosition=RadarSites.getRadarLocation(sql, currentSelectedRadar);
	                Log.i(mLogTag,"GISLoad - getRadarLocation " + currentSelectedRadar);
					// Site files use the lowercased ID twice, so ID "XYZ" gives path "xyz/xyz".
					cp.shapePlot(radarPosition,currentSelectedRadar.toLowerCase(Locale.US)+"/"+currentSelectedRadar.toLowerCase(Locale.US),"c");
					sp.shapePlot(radarPosition,currentSelectedRadar.toLowerCase(Locale.US)+"/"+currentSelectedRadar.toLowerCase(Locale.US),"s");
					up.shapePlot(radarPosition,currentSelectedRadar.toLowerCase(Locale.US)+"/"+currentSelectedRadar.toLowerCase(Locale.US),"u");

					r1.roadShapePlot(radarPosition,currentSelectedRadar.toLowerCase(Locale.US),"r1");
					r2.roadShapePlot(radarPosition,currentSelectedRadar.toLowerCase(Locale.US),"r2");
					r3.roadShapePlot(radarPosition,currentSelectedRadar.toLowerCase(Locale.US),"r3");
					r4.roadShapePlot(radarPosition,currentSelectedRadar.toLowerCase(Locale.US),"r4");
					atc.shapePlot(radarPosition,currentSelectedRadar.toLowerCase(Locale.US)+"/"+currentSelectedRadar.toLowerCase(Locale.US),"f");
					// Early redraw once site layers are in, before the region layers load.
					HandleUpdate();
					cwa.shapePlot(radarPosition, "cwa_region","");
					usa.shapePlot(radarPosition, "outline_region","");
					userp.initParams(mProjector,radarPosition, rm.constrain_userpoints);
					bdm.SetRda(currentSelectedRadar, radarPosition);

					tmap.setRda(currentSelectedRadar, radarPosition,rm.mRadarType);
					
            		}
            	catch (InterruptedException e)
            		{
            		new Logger(mLogTag).writeException(e);
            		e.printStackTrace();
            		return null;
            		}
				finally
            		{
            		Log.d(mLogTag," GISLoad COMPLETE");
            		if (acquired) gisSemaphore.release();
            		}

                return null;
                }

        }
	
	public	boolean isLooping()
	    {
	    return looping;
	    }

}
