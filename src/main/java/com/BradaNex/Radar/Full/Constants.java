/*
 * Holds app-wide constants: build flavor flags, message and request codes, string keys, the
 * storage path, product name lists, default colors and sizes, and angles in radians. Most are
 * static final. EPOCHTIME, SIZE, UserAgent, scalingfactor and INFO are plain static fields that
 * any code can reassign.
 */
package com.BradaNex.Radar.Full;

import android.graphics.Color;
import android.os.Environment;

public class Constants {
	
	//build flavor flags
	public static final boolean AMAZON_VERSION=false;
	/**
	 * Of the four flavor flags only GOOGLE_VERSION is true.
	 */
	public static final boolean NOAA_VERSION=false; 
	public static final boolean PRIVATE_VERSION=false;
	public static final boolean GOOGLE_VERSION=true;
	
	public static final String sku_evaps="evaps";
	
	/**
	 * These codes are plain ints and several share a value. MSG_LONG_PRESS, BUMP_MSG and LONG are
	 * all 1, and LOCATION_METHOD_CHANGE and SHORT are both 0, so a number alone does not tell
	 * which meaning was sent.
	 */
	public static final int MSG_LONG_PRESS=1;
	public static final int TIMESTAMPTEXT=52;
	public static final int STATUSTEXT=53;
	public static final int COLORTIMESTAMP=54;
	public static final int CAPTURE_SCREENSHOT=103;
	
	/**
	 * FLASH 4096, FONTSELECTOR 4097 and CLEAR_VIEWSETS 4098 run on into RadarMain,
	 * PreferencesFromXml and PYKL3RadarMain at 4099 to 4101.
	 */
	public static final int CLEAR_VIEWSETS=4098; 
	public static final int FONTSELECTOR=4097; 
	public static final int FLASH=4096; 
	public static final int ALERT_MESSAGE=2;
	public static final int ALERT_GPS_OFF=7;
	public static final int BUMP_MSG= 1;
	public static final int TAP_TOAST_MESSAGE= 6;
	public static final int TAP_DIALOG_RETURN=10;
	public static final int REINIT_RDA = 4;
	public static final int ENABLE_LOCATION=8;
	public static final int LOCATION_METHOD_CHANGE=0;
	public static final int TOAST_MESSAGE=3;
	public static final int PRODINFOTEXT=51;
	public static final int DEBUG_TEXT=11;
	public static final int INVALIDATE_MAIN_MENU=17;
	public static final int VIEW_RADAR_CONTROLS=12;
	public static final int AUX_RADAR_CONTROLS=13;
	public static final int DISPLAY_ACTION_BAR=14;
	public static final int ACTIONBAR_SUBTITLE=16;
	public final static int VIEW_HOME_CONTROL=19;
	public final static int VIEW_ZOOM_CONTROLS=15;
	/**
	 * 0x100 is 256, clear of the small codes and the 4096 run.
	 */
	public static final int PurchaseRequest  = 0x100;
	public static final int RadarMain =4099;
	public static final int PreferencesFromXml = 4100;
	public static final int PYKL3RadarMain = 4101;
	
	public static final int ACTION_BAR_COLOR_UPDATE=18;
	
		public static final int LONG=1;
		public static final int SHORT=0;
    
    public static final String DEST="DEST";    
    public static final String SRC="SRC";
    public static final String ACTION="ACTION";
	public static String EPOCHTIME="EPOCHTIME";
    public static String SIZE="SIZE";
   
    /**
     * Computed once at class load from the external storage root; it ends in a slash so that
     * relative names append directly.
     */
    public static final String appPath = Environment.getExternalStorageDirectory().getAbsolutePath()+"/PYKL3Radar/";
    
    //products
    public static final int products88dBase=100;
    public static final int productsTdwrBase=200;
    public static final int productsNonRadarBase=300;
    /**
     * products88d holds 37 names and productsTdwr 11; each list ends with "Reset products".
     */
    public static final String[] products88d={"Reflectivity Tilt 1","Velocity Tilt 1","Storm Rel. Mot. Tilt 1","Spectrum Width","Composite Reflectivity","High Layer Refl Max","Digital Vert Int Liquid","Echo Tops"
    	,"Reflectivity Tilt 2","Reflectivity Tilt 3","Reflectivity Tilt 4","Velocity Tilt 2","Velocity Tilt 3","Velocity Tilt 4","Storm Rel. Mot. Tilt 2","Storm Rel. Mot. Tilt 3","Storm Rel. Mot. Tilt 4","One Hour Precip","Three Hour Precip","Storm Total Precip",
    	"Diff Refl Tilt 1", "Diff Refl Tilt 2", "Diff Refl Tilt 3","Diff Refl Tilt 4",
    	"Corr Coeff Tilt 1", "Corr Coeff Tilt 2", "Corr Coeff Tilt 3","Corr Coeff Tilt 4",
    	"Spec Diff Phase Tilt 1","Spec Diff Phase Tilt 2","Spec Diff Phase Tilt 3","Spec Diff Phase Tilt 4",
    	"Hydromet Class Tilt 1","Hydromet Class Tilt 2","Hydromet Class Tilt 3","Hydromet Class Tilt 4","Reset products"
    	};
    public static final String[] productsTdwr={"Reflectivity Tilt 1","Velocity Tilt 1","Composite Reflectivity","Long Range Reflectivity","Reflectivity Tilt 2","Reflectivity Tilt 3","Velocity Tilt 2","Velocity Tilt 3","One Hour Precip"
    	,"Storm Total Precip","Reset products"};
    
    //colors
    public static final int COLOR_DEFAULT_ACTIONBAR = 0x88000000;
    public static final int COLOR_TRANSPARENT = 0;
   
    public static final int DEFAULT_COLOR_GRAY = 0xCCAAAAAA;
    public static final int DEFAULT_SN_TEXT_SIZE=12;
    public static final int DEFAULT_CITY_TEXT_SIZE = 20;
    public static final int DEFAULT_COUNTY_TEXT_SIZE = 12;
    public static final int DEFAULT_RDA_TEXT_SIZE = 10;
    public static final float DEFAULT_SN_ICON_SCALE = 0.8f;
    public static final float DEFAULT_RDA_ICON_SCALE = 0.6f;
    public static final float DEFAULT_CITY_ICON_SCALE = 0.5f;
    /**
     * Color.argb takes alpha first, so county text has alpha 170 and the shadow is black at alpha
     * 80.
     */
    public static final int DEFAULT_CITY_TEXT_COLOR = Color.argb(255, 255,255,191);
    public static final int DEFAULT_COUNTY_TEXT_COLOR = Color.argb(170, 170,255,170);
    public static final int DEFAULT_RDA_TEXT_COLOR = Color.argb(255,153,153,153);
    public static final int DEFAULT_SHADOW_COLOR = Color.argb(80,0, 0,0);
  //advisories
    public static final int COLORBAR_DEFAULT_TOREMERG = 0x88BB00BB;
    public static final int COLORBAR_DEFAULT_TORNADO = 0x88BB0000;
    public static final int COLORBAR_DEFAULT_SEVERE =  0x88BBBB00;
    public static final int COLORBAR_DEFAULT_FLOOD = 0x8800BB00;
    public static final int COLORBAR_DEFAULT_SPECMAR = 0x884C99E6;
    public static final int COLORBAR_DEFAULT_ADVISORY = 0x88FFB266;
    
    //radar parameters
    
    public static final double piOverFour=.25d*Math.PI;
    public static final double piOverTwo=.5d*Math.PI;
    
    public static final double deg45=Math.toRadians(45.0); 
    public static final double deg135=Math.toRadians(135.0);
    public static final double deg225=Math.toRadians(225.0);
    public static final double deg315=Math.toRadians(315.0);
	
    public static String UserAgent = "<em>PYKL3 Radar</em>";	
    
    public static final int numViewsets=5;
     
    /**
     * Not final, so any code can change its 10.0 at runtime.
     */
    public static double scalingfactor=(double)10;

	public static final Object APP_SIGNATURE = "YOUR_LICENSE_PUBLIC_KEY";
	public static String INFO = "YOUR_API_KEY";
	
	
}
