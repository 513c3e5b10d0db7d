/*
 * Downloads METAR reports for an area around a location, parses them into per-station arrays, and
 * draws each station as a textured icon on the OpenGL radar view. DownloadAndProcess fetches a
 * comma-delimited file to WRKFILE, and its callback runs Process and then FillMetarArray, which
 * fills arrays indexed 0..metarCount-1 and sets cleanTextures and METAR_DATA_LOADED. UpdateView
 * projects each station to screen pixels through GenerateMetarLocation. On the GL thread, drawIcon
 * builds four textures per station through CreateMetarTextures when they are not loaded, and
 * otherwise draws the set chosen by overlayType. The flags okToPlot, texturesLoaded, cleanTextures
 * and METAR_DATA_LOADED pass state between these steps.
 */
package com.BradaNex.Radar.Overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.util.Log;

import com.BradaNex.Internet.PYKFile;
import com.BradaNex.Metar.MetarParser;
import com.BradaNex.Radar.Full.Constants;
import com.BradaNex.Radar.Full.CoordinateConversion;
import com.BradaNex.Radar.Full.DialogLabels;
import com.BradaNex.Radar.Full.ExternalFileManager;
import com.BradaNex.Radar.Full.Logger;
import com.BradaNex.Radar.Full.Projector;
import com.BradaNex.Radar.Full.RadarMain;
import com.BradaNex.Radar.Full.Tools;
import com.koushikdutta.async.future.FutureCallback;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * Holds up to maxMETARS stations; every per-station array below uses the same index, assigned in
 * file order by FillMetarArray.
 */
public class MetarPlot {

	private boolean verbose= false;
	/**
	 * Indexed [display mode][station]: row 0 is the full station plot, 1 the centered temperature,
	 * 2 the wind barb and circle, 3 the weather text; drawIcon picks the row with overlayType and
	 * skips entries that are 0.
	 */
	private int[][] textures= new int[maxModes][maxMETARS];  //up to four different displays
	/**
	 * Filled in the constructor as {0, 128, 128, -128}, a crop that starts at the bottom row with
	 * negative height, so the OES draw-texture call samples the bitmap flipped vertically.
	 */
	private int[] cropRect = new int[4];
	/**
	 * Slots 0-3 hold the homogeneous input point (x, y, 0, 1) for the projector, and slots 4-7
	 * receive the projected output.
	 */
	private float[] mScratch = new float[8];
	private boolean texturesLoaded = false;
	/**
	 * Screen pixel positions are stored as short, so values outside -32768..32767 wrap when cast
	 * in GenerateMetarLocation.
	 */
	private short[] iconlocx = new short[maxMETARS];
	private short[] iconlocy = new short[maxMETARS];
	/**
	 * Cleared while positions or textures are being rebuilt; drawIcon returns at once while it is
	 * false.
	 */
	public boolean okToPlot = false;
	private String LOG_TAG= MetarPlot.class.getSimpleName();
	/**
	 * Caps both the number of lines FillMetarArray reads and the number of texture slots per mode.
	 */
	private static final int maxMETARS=500;  //maximum number of metar locations
	private static final int maxModes=4;  //maximum number of display modes
	/**
	 * Number of filled station entries; it bounds every per-station loop, including the texture
	 * and draw loops.
	 */
	private int metarCount = 0;

	/**
	 * Every station bitmap is 128x128 pixels, and all offsets and lengths below are in this bitmap
	 * space around its center (64, 64).
	 */
	private static final int bitmapWidth=128;  //bitmap render area per site
	private static final int bitmapHeight=128;
	
	//METAR data arrays
	private String[] METARS = new String[maxMETARS];
	
	/**
	 * Holds latitude, longitude and observation time in milliseconds, taken from columns 0-2 of
	 * each file line.
	 */
	private Location[] METARLOCATIONS = new Location[maxMETARS];
	
	/**
	 * Celsius values from the decoder; 9999 marks a missing reading and is drawn as "M".
	 */
	private float[] temp = new float[maxMETARS];
	private float[] td = new float[maxMETARS];
	/**
	 * Degrees; -1 marks a variable (VRB) wind, and no barb is drawn for it.
	 */
	private float[] winddir = new float[maxMETARS];
	/**
	 * Knots; a barb is drawn only above 3 knots.
	 */
	private float[] windspd = new float[maxMETARS];
	private float[] windgst = new float[maxMETARS];
	private String[] wx = new String[maxMETARS];
	private boolean[] inView = new boolean[maxMETARS];
	/**
	 * True when the observation time is more than 5,000,000 ms (about 83 minutes) away from the
	 * moment the file was parsed; old stations are drawn in gray.
	 */
	private boolean[] old = new boolean[maxMETARS];
	private short[] ceiling = new short[maxMETARS];
	/**
	 * Flight category 0-3 (VFR, MVFR, IFR, LIFR), used to color the station circle.
	 */
	private short[] flightrule = new short[maxMETARS];
	/**
	 * Last three digits of sea level pressure in tenths of a millibar, or 9999 when not reported.
	 */
	private short[] mslp = new short[maxMETARS];
	
	/**
	 * Distances in bitmap pixels from the center along the wind shaft for the second, third and
	 * fourth barbs; the first barb sits at the shaft tip, flag_length (48).
	 */
	private static double barb_2_location= 40;
	private static double barb_3_location= 32;
	private static double barb_4_location= 24;
	
	/**
	 * Origin for latLonToGl; set by initParams and UpdateView, and must be non-null before
	 * positions are generated.
	 */
	private Location radarLocation;
	/**
	 * Set in drawIcon from drawWidth and drawHeight, and added to each icon position in draw.
	 */
	private int mHalfWidth;
	private int mHalfHeight;
	/**
	 * Icon size in screen pixels: 128 scaled by display density and icon_sizing_factor.
	 */
	private int drawWidth;
	private int drawHeight;
	/**
	 * Used by CheckInView to decide which icons are drawn.
	 */
	private int screenWidth = 0;
	private int screenHeight = 0;
	/**
	 * Set by FillMetarArray after new data is read; on the next frame drawIcon clears
	 * texturesLoaded so the textures are rebuilt on the GL thread.
	 */
	private boolean cleanTextures= false;

	/**
	 * Sent as the range query parameter; DownloadAndProcess sets it to 6 at zoom level 10 and to 3
	 * otherwise.
	 */
	private float RANGE=3;  //download range of airports
	/**
	 * When true, CreateMetarTextures returns without building anything.
	 */
	private boolean BUSY=false;
	/**
	 * False while FillMetarArray runs and true after it finishes; texture building in drawIcon
	 * waits for it.
	 */
	private boolean METAR_DATA_LOADED = false;

	// Colors
	private static final int temp_text_color = Color.argb(255, 140, 140, 254);
	/**
	 * Used for temperatures above 0 °C, while temp_text_color is used at or below 0 °C.
	 */
	private static final int freezing_temp_text_color = Color.argb(255, 236, 119, 119);
	private static final int metar_old_data_color = Color.argb(255, 128, 128, 128);
	private static final int dewpoint_text_color = Color.argb(255, 92, 180, 72);
	private static final int metar_supp_color = Color.argb(255, 80, 80, 80);
	/**
	 * Colors for flight categories 0-3, applied by CheckFlightRules.
	 */
	private static final int vfr_color=Color.argb(255, 0, 200, 0);
	private static final int mvfr_color=Color.argb(255, 0, 128, 224);
	private static final int ifr_color=Color.argb(255, 224, 0, 0);
	private static final int lifr_color=Color.argb(255, 224, 0,224);
	private static final int wind_flag_color=Color.argb(255, 0, 200, 0);
	/**
	 * drawIcon draws nothing while this is false.
	 */
	public boolean FEATURE_ENABLED;
	private Context mContext;
	/**
	 * The download in DownloadAndProcess writes to this same path, which FillMetarArray then
	 * reads.
	 */
	private String WRKFILE;
	private static String filename="tmp/metar.txt";
	/**
	 * Text positions relative to the bitmap center; the y values are baselines.
	 */
	private static final int metarId_x_offset= 7;
	private static final int metarID_y_offset= 30;
	private static final int temp_x_offset= -20;
	private static final float temp_y_offset= -8;
	private static final int dewpoint_x_offset= -20;
	private static final float dewpoint_y_offset= 40;
	private static final float flag_length=48;
	/**
	 * Full barb length in bitmap pixels; half barbs use 0.7 of it, about 14 pixels.
	 */
	private static float flagoffset=20;
	private static final int mslp_x_offset=10;
	private static final int mslp_y_offset=-20;
	private static final float small_text_size= 20;
	private static final float text_size= 32;
	public String currentSelectedRadar;
	private float display_density;
	/**
	 * Set by UpdateView and read when textures are built, so a unit change shows up only after the
	 * next texture rebuild.
	 */
	private boolean metric;
	private static final float circle_diameter= 8;
	private static float icon_sizing_factor= 1.0f;

	/**
	 * The Context must be a RadarMain, because the download callback casts it to reach the
	 * renderer.
	 */
	public MetarPlot(Context c, float dDensity ){ 
		
		display_density= dDensity;
		mContext= c;
		//METARS Texture try
        cropRect[0]=0;
        cropRect[1]=bitmapHeight;
        cropRect[2]=bitmapWidth;
        cropRect[3]=-bitmapHeight;
		// With density 2 and factor 1, drawWidth = 128 * 2 = 256, and drawHeight = -(-128) * 2 =
		// 256.
		drawWidth=(int) (cropRect[2] * display_density * icon_sizing_factor);
		drawHeight=(int) (-cropRect[3]* display_density * icon_sizing_factor);

		WRKFILE=Constants.appPath + filename;
        
		if (verbose)
			Log.d(LOG_TAG, "Instantiate METARPLOT ");
	}  //end constructor
	
	/**
	 * x and y are the icon's shifted top-left pixel; a 50-pixel margin is allowed past the left
	 * and top edges but none past the right or bottom, so for a screen width of 1080, x = -40
	 * passes and x = 1090 fails.
	 */
	private boolean CheckInView(int x, int y, int screenW, int screenH) {
		if (x >= -50 && x <= screenW && y >=-50 && y <= screenH)
			return true;
		else return false;
	}

	/**
	 * Resets the decoded values, positions and text of all 500 slots; metarCount, old, flightrule,
	 * METARLOCATIONS and the textures are left as they are.
	 */
	private void ClearVbb() {
		for (int i=0; i < maxMETARS; i++) {
			temp[i]= 0;
			td[i]= 0;
			winddir[i]= 0;
			windspd[i]= 0;
			windgst[i]= 0;
			inView[i]= false;
			ceiling[i]= 0;
			mslp[i]= 0;
			iconlocx[i]= 0;
			iconlocy[i]= 0;
			wx[i]= "";
			METARS[i]= "";
		}
	}

	/**
	 * Creates textures
	 * @param gl  GLgl10 instance
	 */
	private void CreateMetarTextures(GL10 gl) {  //builds bitmaps
		// Runs from drawIcon with the renderer's gl; for each station it draws four bitmaps,
		// uploads them into textures[0..3][i], and recycles them.
		Bitmap bitmap;
		Bitmap ftbitmap;
		Bitmap wdbitmap;
		Bitmap wxbitmap;
		int i = 0;
		// Center (64, 64) of each bitmap; the station circle and the root of the wind shaft sit
		// here.
		int cx = bitmapWidth / 2;   //bitmap center x location
		int cy = bitmapHeight / 2;   //bitmap center y location

		int x, y, x1, y1, x2, y2, x3, y3;  //flag line end points
		int parcx, parcy, parcxh, parcyh, flagEndX, flagEndY;

		if (verbose)
			Log.d(LOG_TAG, "CreateMetarTextures " + metarCount);

		if (BUSY) {
			Log.d(LOG_TAG, "METAR CreateTextures BUSY!!!!");
			return;
		}
		
		// okToPlot stays false until every bitmap is uploaded; with metarCount 0 the method
		// returns leaving it false, so drawIcon draws nothing until GenerateMetarLocation sets it
		// again.
		okToPlot = false;

		if (metarCount == 0) {
			BUSY=false;
			return;
		}
		
		// Releases the textures from the previous build before new IDs are written into the same
		// slots.
		texturesLoaded=TextureOperations.invalidateTexture(gl, textures);  //"unloads" current bound textures

		// Line width follows display density with a floor of 1.5, so density 1.0 gives 1.5 and
		// density 3.0 gives 3.0.
		float strokewidth= (this.display_density);
		if (strokewidth < 1.5)
			strokewidth= (float) 1.5;
		
		// create a class to store "persistent" line/paints
		DialogLabels lab= new DialogLabels();

		// Used for the circle at the station point: first black with a shadow as a backing, then
		// filled with the flight category color.
		Paint circlePaint = new Paint();
		circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	    circlePaint.setTextSize(32);
	    circlePaint.setStrokeWidth(2);
	    circlePaint.setAntiAlias(true);
	    circlePaint.setFakeBoldText(true);
	    circlePaint.setShadowLayer(5, 0, 0, Color.BLACK);
	
		lab.metardim.setTextSize(text_size);
		lab.metar.setTextSize(text_size);
		lab.metardim.setTextSize(text_size);
		lab.metarcenterlabel.setTextSize(text_size);
		lab.metarsurface.setTextSize(text_size);
		lab.metargray.setTextSize(text_size);
		lab.slp.setTextSize(small_text_size);
		lab.icao.setTextSize(small_text_size);
			
		// draw bitmaps
		if (metarCount >= maxMETARS)
			metarCount=maxMETARS;  //buffer overflow prevention, but will cause wrong display
	    // FillMetarArray never reads more than maxMETARS lines, so this loop covers only filled
	    // slots.
	    for (i = 0; i < metarCount; ++i) {
			if (verbose)
				Log.d(LOG_TAG, "Generating bitmap for " + METARS[i]);
			// bitmap holds the full station plot, ftbitmap only the centered temperature, wdbitmap
			// the wind barb and circle, and wxbitmap the weather string.
			bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
	        ftbitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
	        wdbitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
	        wxbitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
	        // Density 0 is Bitmap.DENSITY_NONE, so the canvas draws in raw bitmap pixels with no
	        // density scaling.
	        bitmap.setDensity(0);
	        ftbitmap.setDensity(0);
	        wdbitmap.setDensity(0);
	        wxbitmap.setDensity(0);
	        // Cleared to fully transparent so only the drawn marks cover the map beneath.
	        bitmap.eraseColor(0x00000000);
	        ftbitmap.eraseColor(0x00000000);
	        wdbitmap.eraseColor(0x00000000);  //erase to transparent
	        wxbitmap.eraseColor(0x00000000);
	        Canvas canvas = new Canvas(bitmap);
	        Canvas ftcanvas = new Canvas(ftbitmap);
	        Canvas wdcanvas = new Canvas(wdbitmap);
	        Canvas wxcanvas = new Canvas(wxbitmap);
	        
			//** Format 1:  Temperature of site in upper right
			if (temp[i] <= 0) {
				// The blue or red choice is made first; for old data the block below overrides it
				// with gray.
				lab.metardim.setColor(temp_text_color);  //blue
				lab.metarcenterlabel.setColor(temp_text_color);
			}
			else  {
				lab.metardim.setColor(freezing_temp_text_color);  //red
				lab.metarcenterlabel.setColor(freezing_temp_text_color);
			}
			String data;
			
			// Old data grays out every label paint; otherwise only the weather paint is reset to
			// its normal color, because metardim and metarcenterlabel were just set above.
			if (old[i]) {  //old data
				lab.metardim.setColor(metar_old_data_color);  //gray
				lab.metar.setColor(metar_old_data_color);
				lab.metarcenterlabel.setColor(metar_old_data_color);
				lab.metarsurface.setColor(metar_old_data_color);
				} else
					lab.metarsurface.setColor(DialogLabels.metarSurfaceLabelColor);
			
			// Non-metric output converts through cToF, so 20 °C prints as "68".
			if (this.metric)
				data= String.format(Locale.getDefault(), "%.0f", (temp[i]));
			else
				data= String.format(Locale.getDefault(), "%.0f", (cToF(temp[i])));
			// The missing-value check runs after formatting, so the converted sentinel is
			// discarded and "M" is drawn instead.
			if (temp[i] ==9999)  //display for missing data
				data="M";
			
		    // Right-aligned at (44, 56), so the temperature ends left of and above the station
		    // circle.
		    lab.metardim.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(data, cx + temp_x_offset, cy + temp_y_offset, lab.metardim);
			// ** Format 2:  Temperature in middle for "filltemp" view
			ftcanvas.drawText(data, cx, cy, lab.metarcenterlabel);
	
	        // Weather display
			if (wx[i] != null)
				wxcanvas.drawText(wx[i], cx, cy, lab.metarsurface);
	        else
	        	Log.d(LOG_TAG, "METAR WX NULL " + i + " Site: " + wx[i]);
		
			// Dew point temperature of site
			if (!old[i])
				lab.metardim.setColor(dewpoint_text_color);
		
			// The dew point uses the same unit choice and "M" rule as the temperature.
			if (this.metric)
				data= String.format(Locale.getDefault(), "%.0f", (td[i]));
			else
				data= String.format(Locale.getDefault(), "%.0f", (cToF(td[i])));
			if (td[i] == 9999 )  //display for missing data
				data="M";
			
		    lab.metardim.setTextAlign(Paint.Align.RIGHT);
		    // Right-aligned at (44, 104), below and left of the circle.
		    canvas.drawText(data, cx + dewpoint_x_offset, cy + dewpoint_y_offset, lab.metardim);  //3 digit max
		
			// MSLP of station
			lab.slp.setTextScaleX(0.9f);
			
			// A separate color for old data is needed because slp is not among the paints grayed
			// above.
			if (!old[i])
				lab.slp.setColor(metar_supp_color);
			else
				lab.slp.setColor(metar_old_data_color);
			// Only real readings pass, since a missing value is stored as 9999; "%03d" pads, so
			// 1001.3 mb, stored as 13, prints "013".
			if (this.mslp[i] < 1500) {
				int mslpi= this.mslp[i];
				data= String.format(Locale.getDefault(), "%03d", mslpi);
			    lab.slp.setTextAlign(Paint.Align.LEFT);
			    canvas.drawText(data, cx + mslp_x_offset, cy + mslp_y_offset, lab.slp);  //max display of 3 digits
			    }
		    
			// ICAO of station
			try {
				if (this.METARS[i] != null) {
					// The first four characters are drawn as the station identifier; a METAR
					// shorter than four characters throws here, and the catch logs it while the
					// plot continues.
					data= String.format(Locale.US, "%s", METARS[i].substring(0,4));  //station identifier from the start of the METAR
					lab.metardim.setTextAlign(Paint.Align.LEFT);
					canvas.drawText(data, cx + metarId_x_offset, cy + metarID_y_offset, lab.icao);
				}
			} catch (Exception e) {
				// Only the identifier is skipped on error; the wind barb and circle are still
				// drawn for this station.
				Logger log= new Logger(LOG_TAG);
				log.writeException(e);
				if (this.METARS[i] != null)
					Log.e(LOG_TAG, "Error in METAR>" + METARS[i]);
					else
						Log.e(LOG_TAG, "Null METAR!");
			}
		
			// METAR icon display (wind dir)
			// Flight category colors: VFR (Green), MVFR (Blue), IFR (Red), LIFR (Pink)
			
			circlePaint.setShadowLayer(5, 0, 0, Color.BLACK);
			// The first pass draws the barb in black with a shadow as an outline; the second pass
			// below redraws the same lines in green or gray on top.
			lab.metar.setColor(Color.BLACK);
			lab.metar.setShadowLayer(5.0f, 0.0f, 0.0f, Color.BLACK);
			lab.metar.setStyle(Paint.Style.STROKE);
			lab.metar.setAntiAlias(true);
			lab.metar.setStrokeWidth(strokewidth);

	        // Barb offset: 20 pixels at winddir - 30 degrees, with half barbs at 0.7 of that;
	        // every barb starts on the shaft and ends at this offset.
	        parcx= (int) (flagoffset * Math.cos(Math.toRadians(this.winddir[i]-30)));  //angle in radians for 1st calculation!
			parcy= (int) (flagoffset * Math.sin(Math.toRadians(this.winddir[i]-30)));
			parcxh= (int) (flagoffset * 0.7 * Math.cos(Math.toRadians(this.winddir[i]-30)));  //angle in radians for 1st calculation!
			parcyh= (int) (flagoffset * 0.7 * Math.sin(Math.toRadians(this.winddir[i]-30)));
			// Shaft angle is winddir converted to radians minus pi/2; with y growing downward, 0°
			// gives (0, -48), straight up, and 90° gives (48, 0), to the right.
			flagEndX= (int) (flag_length * Math.cos(Math.toRadians(this.winddir[i]) - 1.57079));  //angle in radians for 1st calculation!
			flagEndY= (int) (flag_length * Math.sin(Math.toRadians(this.winddir[i]) - 1.57079));
			// Variable winds (-1) and speeds of 3 knots or less get no barb; the circle is still
			// drawn.
			if (this.winddir[i] != -1 && this.windspd[i] > 3) {    //only draw wind barbs if the wind is not variable

			x= (int) (flag_length * Math.cos(Math.toRadians(this.winddir[i]) - 1.57079));  //angle in radians for 1st calculation!
			y= (int) (flag_length * Math.sin(Math.toRadians(this.winddir[i]) - 1.57079));
			// Each step is 5 knots: 4 kt gives 1, 7 kt gives 2, 12 kt gives 3, and 42 kt or more
			// gives 9 or above.
			int flagsequence= (int) ((this.windspd[i] + 3) / 5.0f);  //number of wind barbs
			if (verbose)
				Log.d(LOG_TAG, "Flag Sequence " + flagsequence);
			// A single step draws only a half barb at 40 pixels.
			if (flagsequence == 1) {
				x1= (int) (barb_2_location * Math.cos(Math.toRadians(this.winddir[i]) - 1.57079));  //angle in radians for 1st calculation!
				y1= (int) (barb_2_location * Math.sin(Math.toRadians(this.winddir[i]) - 1.57079));
				x2= (int) (barb_2_location * Math.cos(Math.toRadians(this.winddir[i]) - 1.57079));  //angle in radians for 1st calculation!
				y2= (int) (barb_2_location * Math.sin(Math.toRadians(this.winddir[i]) - 1.57079));
				canvas.drawLine(cx + x1, cy + y1, cx + x2  + parcxh, cy + y2  + parcyh, lab.metar);
				wdcanvas.drawLine(cx + x1, cy + y1, cx + x2  + parcxh, cy + y2  + parcyh, lab.metar);
				}

			// Steps 2-8 always start with a full barb at the shaft tip, 48 pixels.
			if (flagsequence > 1 && flagsequence < 9) {
				x1= (int) (flag_length * Math.cos(Math.toRadians(this.winddir[i]) - 1.57079));  //angle in radians for 1st calculation!
				y1= (int) (flag_length * Math.sin(Math.toRadians(this.winddir[i]) - 1.57079));
				x2= (int) (flag_length * Math.cos(Math.toRadians(this.winddir[i]) - 1.57079));  //angle in radians for 1st calculation!
				y2= (int) (flag_length * Math.sin(Math.toRadians(this.winddir[i]) - 1.57079));
				canvas.drawLine(cx + x1, cy + y1, cx + x2  + parcx, cy + y2  + parcy, lab.metar);
				wdcanvas.drawLine(cx + x1, cy + y1, cx + x2  + parcx, cy + y2  + parcy, lab.metar);
				}

			// An odd step count adds a half barb at the next position and an even count a full
			// one; for example 3 (15 kt) gives a full barb at 48 and a half at 40, and 4 (20 kt)
			// gives full barbs at 48 and 40.
			if (flagsequence == 3) {
				x1= (int) (barb_2_location * Math.cos(Math.toRadians(this.winddir[i]) - 1.57079));  //angle in radians for 1st calculation!
				y1= (int) (barb_2_location * Math.sin(Math.toRadians(this.winddir[i]) - 1.57079));
				x2= (int) (barb_2_location * Math.cos(Math.toRadians(this.winddir[i]) - 1.57079));  //angle in radians for 1st calculation!
				y2= (int) (barb_2_location * Math.sin(Math.toRadians(this.winddir[i]) - 1.57079));
				canvas.drawLine(cx + x1, cy + y1, cx + x2  + parcxh, cy + y2  + parcyh, lab.metar);
				wdcanvas.drawLine(cx + x1, cy + y1, cx + x2  + parcxh, cy + y2  + parcyh, lab.metar);
				}
			if (flagsequence > 3 && flagsequence < 9) {
				x1= (int) (barb_2_location * Math.cos(Math.toRadians(this.winddir[i]) - 1.57079));  //angle in radians for 1st calculation!
				y1= (int) (barb_2_location * Math.sin(Math.toRadians(this.winddir[i]) - 1.57079));
				x2= (int) (barb_2_location * Math.cos(Math.toRadians(this.winddir[i]) - 1.57079));  //angle in radians for 1st calculation!
				y2= (int) (barb_2_location * Math.sin(Math.toRadians(this.winddir[i]) - 1.57079));
				canvas.drawLine(cx + x1, cy + y1, cx + x2  + parcx, cy + y2  + parcy, lab.metar);
				wdcanvas.drawLine(cx + x1, cy + y1, cx + x2  + parcx, cy + y2  + parcy, lab.metar);
				}
			
			if (flagsequence == 5) {
				x1= (int) (barb_3_location * Math.cos(Math.toRadians(this.winddir[i]) - 1.57079));  //angle in radians for 1st calculation!
				y1= (int) (barb_3_location * Math.sin(Math.toRadians(this.winddir[i]) - 1.57079));
				x2= (int) (barb_3_location * Math.cos(Math.toRadians(this.winddir[i]) - 1.57079));  //angle in radians for 1st calculation!
				y2= (int) (barb_3_location * Math.sin(Math.toRadians(this.winddir[i]) - 1.57079));
				canvas.drawLine(cx + x1, cy + y1, cx + x2  + parcxh, cy + y2  + parcyh, lab.metar);
				wdcanvas.drawLine(cx + x1, cy + y1, cx + x2  + parcxh, cy + y2  + parcyh, lab.metar);
				}
			if (flagsequence > 5 && flagsequence < 9) {
				x1= (int) (barb_3_location * Math.cos(Math.toRadians(this.winddir[i]) - 1.57079));  //angle in radians for 1st calculation!
				y1= (int) (barb_3_location * Math.sin(Math.toRadians(this.winddir[i]) - 1.57079));
				x2= (int) (barb_3_location * Math.cos(Math.toRadians(this.winddir[i]) - 1.57079));  //angle in radians for 1st calculation!
				y2= (int) (barb_3_location * Math.sin(Math.toRadians(this.winddir[i]) - 1.57079));
				canvas.drawLine(cx + x1, cy + y1, cx + x2  + parcx, cy + y2  + parcy, lab.metar);
				wdcanvas.drawLine(cx + x1, cy + y1, cx + x2  + parcx, cy + y2  + parcy, lab.metar);
				}

			if (flagsequence == 7) {
				x1= (int) (barb_4_location * Math.cos(Math.toRadians(this.winddir[i]) - 1.57079));  //angle in radians for 1st calculation!
				y1= (int) (barb_4_location * Math.sin(Math.toRadians(this.winddir[i]) - 1.57079));
				x2= (int) (barb_4_location * Math.cos(Math.toRadians(this.winddir[i]) - 1.57079));  //angle in radians for 1st calculation!
				y2= (int) (barb_4_location * Math.sin(Math.toRadians(this.winddir[i]) - 1.57079));
				canvas.drawLine(cx + x1, cy + y1, cx + x2  + parcxh, cy + y2  + parcyh, lab.metar);
				wdcanvas.drawLine(cx + x1, cy + y1, cx + x2  + parcxh, cy + y2  + parcyh, lab.metar);
				}
			if (flagsequence > 7 && flagsequence < 9) {
				x1= (int) (barb_4_location * Math.cos(Math.toRadians(this.winddir[i]) - 1.57079));  //angle in radians for 1st calculation!
				y1= (int) (barb_4_location * Math.sin(Math.toRadians(this.winddir[i]) - 1.57079));
				x2= (int) (barb_4_location * Math.cos(Math.toRadians(this.winddir[i]) - 1.57079));  //angle in radians for 1st calculation!
				y2= (int) (barb_4_location * Math.sin(Math.toRadians(this.winddir[i]) - 1.57079));
				canvas.drawLine(cx + x1, cy + y1, cx + x2  + parcx, cy + y2  + parcy, lab.metar);
				wdcanvas.drawLine(cx + x1, cy + y1, cx + x2  + parcx, cy + y2  + parcy, lab.metar);
				}
			
			// Nine or more steps draw only a triangle: two lines from shaft points at 48 and 44
			// pixels to a shared apex offset from 46 pixels; every speed of 42 kt and above looks
			// the same.
			if (flagsequence >= 9) {   //triangle flag
				x1= (int) (flag_length * Math.cos(Math.toRadians(this.winddir[i]) - 1.57079));  //angle in radians for 1st calculation!
				y1= (int) (flag_length * Math.sin(Math.toRadians(this.winddir[i]) - 1.57079));
				x2= (int) ((flag_length-2) * Math.cos(Math.toRadians(this.winddir[i]) - 1.57079));  //angle in radians for 1st calculation!
				y2= (int) ((flag_length-2) * Math.sin(Math.toRadians(this.winddir[i]) - 1.57079));
				x3= (int) ((flag_length-4) * Math.cos(Math.toRadians(this.winddir[i]) - 1.57079));  //angle in radians for 1st calculation!
				y3= (int) ((flag_length-4) * Math.sin(Math.toRadians(this.winddir[i]) - 1.57079));
				canvas.drawLine(cx + x1, cy + y1, cx + x2  + parcx, cy + y2  + parcy, lab.metar);
				canvas.drawLine(cx + x3, cy + y3, cx + x2  + parcx, cy + y2  + parcy, lab.metar);
	
				wdcanvas.drawLine(cx + x1, cy + y1, cx + x2  + parcx, cy + y2  + parcy, lab.metar);
				wdcanvas.drawLine(cx + x3, cy + y3, cx + x2  + parcx, cy + y2  + parcy, lab.metar);
				}
			
			// The shaft runs from the center to the tip at 48 pixels, pointing toward the
			// direction the wind comes from.
			canvas.drawLine(cx, cy, cx + x, cy + y, lab.metar);
			wdcanvas.drawLine(cx, cy, cx + x, cy + y, lab.metar);
			}
	
			//draw shaded background color on bitmap here
			circlePaint.setColor(Color.BLACK);
			// circle_diameter is passed as the radius, so the circle is 16 pixels across; this
			// black copy with a shadow sits under the colored circle.
			canvas.drawCircle(cx, cy, circle_diameter, circlePaint);
	
			// Shadows are removed so the colored pass draws crisp lines over the black outline.
			lab.metar.setShadowLayer(0, 0, 0, Color.BLACK);   //for following lines
			circlePaint.setShadowLayer(0, 0, 0, Color.BLACK);   //for following lines
			
			//draw circle at COD location & wind icon
			if (!old[i])
				lab.metar.setColor(wind_flag_color);  //wind flag color
			else  //old data in gray
				lab.metar.setColor(metar_old_data_color);
			lab.metar.setStyle(Paint.Style.STROKE);
			lab.metar.setAntiAlias(true);
	
	        // Same geometry as the black pass, recomputed and redrawn with the colored paint so
	        // the barbs keep a dark edge.
	        parcx= (int) (flagoffset * Math.cos(Math.toRadians(this.winddir[i]-30)));  //angle in radians for 1st calculation!
			parcy= (int) (flagoffset * Math.sin(Math.toRadians(this.winddir[i]-30)));
			parcxh= (int) (flagoffset * 0.7 * Math.cos(Math.toRadians(this.winddir[i]-30)));  //angle in radians for 1st calculation!
			parcyh= (int) (flagoffset * 0.7 * Math.sin(Math.toRadians(this.winddir[i]-30)));
			flagEndX= (int) (flag_length * Math.cos(Math.toRadians(this.winddir[i]) - 1.57079));  //angle in radians for 1st calculation!
			flagEndY= (int) (flag_length * Math.sin(Math.toRadians(this.winddir[i]) - 1.57079));
			if (this.winddir[i] != -1 && this.windspd[i] > 3) {

			x= (int) (flag_length * Math.cos(Math.toRadians(this.winddir[i]) - 1.57079));  //angle in radians for 1st calculation!
			y= (int) (flag_length * Math.sin(Math.toRadians(this.winddir[i]) - 1.57079));
			int flagsequence= (int) ((this.windspd[i] + 3) / 5.0f);  //number of wind barbs
			if (verbose)
				Log.d(LOG_TAG, "Flag Sequence " + flagsequence);
			if (flagsequence == 1) {
				x1= (int) (barb_2_location * Math.cos(Math.toRadians(this.winddir[i]) - 1.57079));  //angle in radians for 1st calculation!
				y1= (int) (barb_2_location * Math.sin(Math.toRadians(this.winddir[i]) - 1.57079));
				x2= (int) (barb_2_location * Math.cos(Math.toRadians(this.winddir[i]) - 1.57079));  //angle in radians for 1st calculation!
				y2= (int) (barb_2_location * Math.sin(Math.toRadians(this.winddir[i]) - 1.57079));
				canvas.drawLine(cx + x1, cy + y1, cx + x2  + parcxh, cy + y2  + parcyh, lab.metar);
				wdcanvas.drawLine(cx + x1, cy + y1, cx + x2  + parcxh, cy + y2  + parcyh, lab.metar);
				}

			if (flagsequence > 1 && flagsequence < 9) {
				x1= (int) (flag_length * Math.cos(Math.toRadians(this.winddir[i]) - 1.57079));  //angle in radians for 1st calculation!
				y1= (int) (flag_length * Math.sin(Math.toRadians(this.winddir[i]) - 1.57079));
				x2= (int) (flag_length * Math.cos(Math.toRadians(this.winddir[i]) - 1.57079));  //angle in radians for 1st calculation!
				y2= (int) (flag_length * Math.sin(Math.toRadians(this.winddir[i]) - 1.57079));
				canvas.drawLine(cx + x1, cy + y1, cx + x2  + parcx, cy + y2  + parcy, lab.metar);
				wdcanvas.drawLine(cx + x1, cy + y1, cx + x2  + parcx, cy + y2  + parcy, lab.metar);
				}

			if (flagsequence == 3) {
				x1= (int) (barb_2_location * Math.cos(Math.toRadians(this.winddir[i]) - 1.57079));  //angle in radians for 1st calculation!
				y1= (int) (barb_2_location * Math.sin(Math.toRadians(this.winddir[i]) - 1.57079));
				x2= (int) (barb_2_location * Math.cos(Math.toRadians(this.winddir[i]) - 1.57079));  //angle in radians for 1st calculation!
				y2= (int) (barb_2_location * Math.sin(Math.toRadians(this.winddir[i]) - 1.57079));
				canvas.drawLine(cx + x1, cy + y1, cx + x2  + parcxh, cy + y2  + parcyh, lab.metar);
				wdcanvas.drawLine(cx + x1, cy + y1, cx + x2  + parcxh, cy + y2  + parcyh, lab.metar);
				}
			if (flagsequence > 3 && flagsequence < 9) {
				x1= (int) (barb_2_location * Math.cos(Math.toRadians(this.winddir[i]) - 1.57079));  //angle in radians for 1st calculation!
				y1= (int) (barb_2_location * Math.sin(Math.toRadians(this.winddir[i]) - 1.57079));
				x2= (int) (barb_2_location * Math.cos(Math.toRadians(this.winddir[i]) - 1.57079));  //angle in radians for 1st calculation!
				y2= (int) (barb_2_location * Math.sin(Math.toRadians(this.winddir[i]) - 1.57079));
				canvas.drawLine(cx + x1, cy + y1, cx + x2  + parcx, cy + y2  + parcy, lab.metar);
				wdcanvas.drawLine(cx + x1, cy + y1, cx + x2  + parcx, cy + y2  + parcy, lab.metar);
				}
			
			if (flagsequence == 5) {
				x1= (int) (barb_3_location * Math.cos(Math.toRadians(this.winddir[i]) - 1.57079));  //angle in radians for 1st calculation!
				y1= (int) (barb_3_location * Math.sin(Math.toRadians(this.winddir[i]) - 1.57079));
				x2= (int) (barb_3_location * Math.cos(Math.toRadians(this.winddir[i]) - 1.57079));  //angle in radians for 1st calculation!
				y2= (int) (barb_3_location * Math.sin(Math.toRadians(this.winddir[i]) - 1.57079));
				canvas.drawLine(cx + x1, cy + y1, cx + x2  + parcxh, cy + y2  + parcyh, lab.metar);
				wdcanvas.drawLine(cx + x1, cy + y1, cx + x2  + parcxh, cy + y2  + parcyh, lab.metar);
				}
			if (flagsequence > 5 && flagsequence < 9) {
				x1= (int) (barb_3_location * Math.cos(Math.toRadians(this.winddir[i]) - 1.57079));  //angle in radians for 1st calculation!
				y1= (int) (barb_3_location * Math.sin(Math.toRadians(this.winddir[i]) - 1.57079));
				x2= (int) (barb_3_location * Math.cos(Math.toRadians(this.winddir[i]) - 1.57079));  //angle in radians for 1st calculation!
				y2= (int) (barb_3_location * Math.sin(Math.toRadians(this.winddir[i]) - 1.57079));
				canvas.drawLine(cx + x1, cy + y1, cx + x2  + parcx, cy + y2  + parcy, lab.metar);
				wdcanvas.drawLine(cx + x1, cy + y1, cx + x2  + parcx, cy + y2  + parcy, lab.metar);
				}
	
			if (flagsequence == 7) {
				x1= (int) (barb_4_location * Math.cos(Math.toRadians(this.winddir[i]) - 1.57079));  //angle in radians for 1st calculation!
				y1= (int) (barb_4_location * Math.sin(Math.toRadians(this.winddir[i]) - 1.57079));
				x2= (int) (barb_4_location * Math.cos(Math.toRadians(this.winddir[i]) - 1.57079));  //angle in radians for 1st calculation!
				y2= (int) (barb_4_location * Math.sin(Math.toRadians(this.winddir[i]) - 1.57079));
				canvas.drawLine(cx + x1, cy + y1, cx + x2  + parcxh, cy + y2  + parcyh, lab.metar);
				wdcanvas.drawLine(cx + x1, cy + y1, cx + x2  + parcxh, cy + y2  + parcyh, lab.metar);
				}
			if (flagsequence > 7 && flagsequence < 9) {
				x1= (int) (barb_4_location * Math.cos(Math.toRadians(this.winddir[i]) - 1.57079));  //angle in radians for 1st calculation!
				y1= (int) (barb_4_location * Math.sin(Math.toRadians(this.winddir[i]) - 1.57079));
				x2= (int) (barb_4_location * Math.cos(Math.toRadians(this.winddir[i]) - 1.57079));  //angle in radians for 1st calculation!
				y2= (int) (barb_4_location * Math.sin(Math.toRadians(this.winddir[i]) - 1.57079));
				canvas.drawLine(cx + x1, cy + y1, cx + x2  + parcx, cy + y2  + parcy, lab.metar);
				wdcanvas.drawLine(cx + x1, cy + y1, cx + x2  + parcx, cy + y2  + parcy, lab.metar);
				}
			
			if (flagsequence >= 9) {   //triangle flag
				x1= (int) (flag_length * Math.cos(Math.toRadians(this.winddir[i]) - 1.57079));  //angle in radians for 1st calculation!
				y1= (int) (flag_length * Math.sin(Math.toRadians(this.winddir[i]) - 1.57079));
				x2= (int) ((flag_length-2) * Math.cos(Math.toRadians(this.winddir[i]) - 1.57079));  //angle in radians for 1st calculation!
				y2= (int) ((flag_length-2) * Math.sin(Math.toRadians(this.winddir[i]) - 1.57079));
				x3= (int) ((flag_length-4) * Math.cos(Math.toRadians(this.winddir[i]) - 1.57079));  //angle in radians for 1st calculation!
				y3= (int) ((flag_length-4) * Math.sin(Math.toRadians(this.winddir[i]) - 1.57079));
				canvas.drawLine(cx + x1, cy + y1, cx + x2  + parcx, cy + y2  + parcy, lab.metar);
				canvas.drawLine(cx + x3, cy + y3, cx + x2  + parcx, cy + y2  + parcy, lab.metar);
	
				wdcanvas.drawLine(cx + x1, cy + y1, cx + x2  + parcx, cy + y2  + parcy, lab.metar);
				wdcanvas.drawLine(cx + x3, cy + y3, cx + x2  + parcx, cy + y2  + parcy, lab.metar);
				}
			
			canvas.drawLine(cx, cy, cx + x, cy + y, lab.metar);
			wdcanvas.drawLine(cx, cy, cx + x, cy + y, lab.metar);
	
			}

			//draw flightrule based coloring on wind circle
			CheckFlightRules(this.flightrule[i], circlePaint);
			if (old[i])
				circlePaint.setColor(metar_old_data_color);
			// Drawn after both barb passes so the colored circle covers the root of the shaft, on
			// both the standard and the wind bitmaps.
			canvas.drawCircle(cx, cy, circle_diameter, circlePaint);
			wdcanvas.drawCircle(cx, cy, circle_diameter, circlePaint);
		
			
			//add the texture to the textures array
			textures[0][i] = TextureOperations.loadTextureFromBitmapFast(gl, bitmap);  //standard view
			// Texture IDs share the station index, so drawIcon can use positions and textures with
			// the same i.
			textures[1][i] = TextureOperations.loadTextureFromBitmapFast(gl, ftbitmap);  //"FillTemp"-esk view
			textures[2][i] = TextureOperations.loadTextureFromBitmapFast(gl, wdbitmap);  //wind direction view
			textures[3][i] = TextureOperations.loadTextureFromBitmapFast(gl, wxbitmap);  //wx view
			// Each station's bitmaps are recycled after upload, which limits bitmap memory to four
			// at a time.
			bitmap.recycle();
			ftbitmap.recycle();
			wdbitmap.recycle();
			wxbitmap.recycle();
		}  //end for (i=0;i<metarCount;i++) (generate bitmaps)
		
		if (verbose)
			Log.d(LOG_TAG, "Finished METAR texture creation.  Total= " + metarCount);
		// Set only after the whole loop, so drawIcon never draws a half-built set.
		texturesLoaded = true;
		BUSY=false;
		okToPlot = true;
	}  //end create metar textures

	/**
	 * Values outside 0-3 leave the paint unchanged, which here means the black set for the backing
	 * circle.
	 */
	private void CheckFlightRules(int flightRuleNumber, Paint canvaspaint) {
		switch(flightRuleNumber) {
		case 0:  //VFR
			canvaspaint.setColor(vfr_color);
			break;
		case 1:  //MVFR
			canvaspaint.setColor(mvfr_color);
			break;
		case 2:  //IFR
			canvaspaint.setColor(ifr_color);
			break;
		case 3:  //LIFR
			canvaspaint.setColor(lifr_color);
			break;
		}
		}

	/**
	 * For example, -40 stays -40 and 20 becomes 68.
	 */
	private float cToF(float c) {
		return (float) ((c * 1.8) + 32);
	}

	private void DetermineCeiling(LinkedHashMap<?, ?> lhm, int metarindex) {
	
		if (lhm.get("Temperature") != null) {
		
		}
	}

	/**
	 * Sets the range and screen size, builds the query, and downloads to the local file; parsing
	 * happens in the callback and not in this call.
	 */
	public void DownloadAndProcess(ExternalFileManager avfile, final Location location, final int w, final int h, int zoomlevel) {
		if (verbose)
			Log.d(LOG_TAG, "Download and Process around " + location.getLatitude() + "/" + location.getLongitude());
		// Zoom level 10 doubles the download range to 6; every other level uses 3.
		switch(zoomlevel) {
			case 10:
				RANGE=6;    //download range
				break;
			default:
				RANGE=3;
				break;
		}
		
		screenWidth = w;
		screenHeight = h;
	
		if (verbose)
			Log.d(LOG_TAG, "Process ");

		//Set up the download information
		final String get=String.format(Locale.US, "?lat=%.2f&lon=%.2f&range=%.0f", location.getLatitude(), location.getLongitude(), RANGE);
		if (verbose)
			Log.d(LOG_TAG, "Pulling> http://data.metarsource.example/metar_0f.php" + get );

		//Callback for download completion
		FutureCallback<File> cb= new FutureCallback<File>() {
			@Override
			public void onCompleted(Exception e, File result) {
				if (verbose)
					Log.d(LOG_TAG, "Retrieve complete> http://data.metarsource.example/metar_0f.php" + get + " Result was " + result);
				// Runs whether or not e is set, so Process re-reads whatever file is at WRKFILE,
				// and the METAR layer is then flagged for redraw.
				Process(location, w, h);
				RadarMain rm = (RadarMain) mContext;
				rm.radarRenderer.mLayerInvalidate.invalidateMETAR(true);
				}
			};

		PYKFile file=new PYKFile();
		// Writes to Constants.appPath + filename, the same path FillMetarArray reads as WRKFILE.
		file.getFileCallbackWithProgress(mContext, "http://data.metarsource.example/metar_0f.php" + get, (Constants.appPath + filename), cb, null);	
		}

	/**
	 * Draws the currently bound texture through the OES draw-texture extension, so gl must support
	 * GL11Ext.
	 */
	public void draw(GL10 gl, int x, int y) {
		final GL11Ext gl11Ext = (GL11Ext) gl;
		gl.glEnable(GL10.GL_TEXTURE_2D);
		((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);
		// Draws at half of drawWidth and drawHeight; with density 2 the icon is 128x128 screen
		// pixels, shifted by the offsets set in drawIcon.
		gl11Ext.glDrawTexiOES(
					x + mHalfWidth, 
					y - mHalfHeight, 
					0, 
					drawWidth/2, 
					drawHeight/2);
		gl.glDisable(GL10.GL_TEXTURE_2D);

	}

	/**
	 * overlayType must be 0-3, because it indexes the first dimension of textures.
	 */
	public void drawIcon(GL10 gl, Projector mProjector, int overlayType) {
		int i;
		
		if (this.FEATURE_ENABLED == false || okToPlot == false)
			return;
		
		// The rebuild happens in this same call: texturesLoaded becomes false, the next branch
		// builds textures, and this frame draws nothing.
		if (cleanTextures) {
			if (verbose)
				Log.d(LOG_TAG, "CleanTextures");
			texturesLoaded = false;  //clean old texture
			cleanTextures=false;
		}

		// Textures are built only after FillMetarArray has finished at least once.
		if (texturesLoaded == false && METAR_DATA_LOADED)  {
			if (verbose)
				Log.d(LOG_TAG, "LOAD TEXTURES");
			CreateMetarTextures(gl);
		} else if (texturesLoaded) {
			gl.glColor4f(0, 0, 0, 0);
	
			// With drawWidth 256 and drawHeight 256, mHalfWidth is 64 and mHalfHeight is 192.
			mHalfWidth = drawWidth / 4;
			mHalfHeight = ((drawHeight / 4) * 3);  //full size with multipliers
	
			for (i = 0; i < metarCount; ++i) {  //draw each textured icon
				// Stations that are off screen or have no texture in this mode are skipped.
				if (inView[i] && (textures[overlayType][i] != 0)) {
						gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[overlayType][i]);
						// The filter is texture state, so it is set after each bind to apply to
						// that texture.
						gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
						draw(gl, iconlocx[i], iconlocy[i]);
					}
			}
		}
		
		
	}

	/**
	 * Each line is "lat,lon,epoch seconds,METAR text"; the fields are parsed into the per-station
	 * arrays and the METAR is decoded for weather, temperatures, wind, pressure and flight
	 * category.
	 */
	private void FillMetarArray() {
		//processes WRKFILE and fills METAR-array
		String strLine = null;
		METAR_DATA_LOADED=false;
		
		if (verbose)
			Log.d(LOG_TAG, "FillMetarArray starting..." + WRKFILE);
		
		File file1=new File(WRKFILE);
		// Without the file the method returns with METAR_DATA_LOADED false, so no new textures are
		// built.
		if (file1.exists() == false) {
			Log.i(LOG_TAG, "METAR file not found! " + WRKFILE);
			return;
			}

		//Reset data arrays
		temp = new float[maxMETARS];
		td = new float[maxMETARS];
		winddir = new float[maxMETARS];
		windspd = new float[maxMETARS];
		windgst = new float[maxMETARS];
		wx = new String[maxMETARS];
		inView = new boolean[maxMETARS];
		old = new boolean[maxMETARS];
		ceiling = new short[maxMETARS];
		flightrule = new short[maxMETARS];
		mslp = new short[maxMETARS];
		
		// A single snapshot of the current time is used for the age check of every line.
		long iTime= System.currentTimeMillis();
		MetarParser m= new MetarParser();
		LinkedHashMap<?, ?> lhm;
		
		FileInputStream fstream = null;
		DataInputStream in = null;
		Tools tl= new Tools(LOG_TAG);
		BufferedReader br = null;
		metarCount = 0;
		try { //Read the File
			fstream = new FileInputStream(WRKFILE);
			// Get the object of DataInputStream
			in = new DataInputStream(fstream);
			br = new BufferedReader(new InputStreamReader(in));
			// Stops at 500 stations or at end of file; lines beyond 500 are ignored.
			for (;metarCount < maxMETARS && (strLine = br.readLine()) != null; ) {
		
				// begin parse line
				try {
					if (verbose)
						Log.d(LOG_TAG, strLine);
					String[] parts= tl.BreakPacket(strLine, ",");
					//parts[] now contains strLine in comma delimited fashion
					METARLOCATIONS[metarCount]= new Location("");
					// If parsing fails the Location keeps its default zero values, including time
					// 0, so the age check marks the station old.
					try {   //station location
						METARLOCATIONS[metarCount].setLatitude(Double.parseDouble(parts[0].trim()));
						METARLOCATIONS[metarCount].setLongitude(Double.parseDouble(parts[1].trim()));
						// The file gives seconds; Location holds milliseconds.
						METARLOCATIONS[metarCount].setTime((Long.parseLong(parts[2].trim()))*1000);
					} catch (Exception e){
						new Logger(LOG_TAG).writeException(e);
						Log.e(LOG_TAG, "Exception parsing> " + strLine);
					}

					// TODO Handle metars which don't decode to LHM here
					// TODO right now, results in sketchy metar display
					METARS[metarCount]= parts[3];   //full text METAR
					// When the METAR cannot be decoded, the station still counts, with its text
					// and location, but keeps zeroed values, so it plots 0 °C and VFR.
					lhm= m.DecodeMetar(parts[3]);   //pass off full text metar
					if (lhm == null) {
						metarCount++;
						continue;
					}
					
					//New old data check
					if (Math.abs(iTime - METARLOCATIONS[metarCount].getTime()) > 5000000)
						old[metarCount]=true;
					else
						old[metarCount]=false;
					
					//Fill METAR decoded data array
					if (lhm.get("Weather") != null)
						wx[metarCount]=lhm.get("Weather").toString().trim();
					else
						wx[metarCount]= "";

					if (lhm.get("Temperature") != null)
						temp[metarCount] = Float.parseFloat(lhm.get("Temperature").toString().trim());
					else
						temp[metarCount]= 9999;
					if (lhm.get("DewPoint") != null)
						td[metarCount] = Float.parseFloat(lhm.get("DewPoint").toString().trim());
					else
						td[metarCount]= 9999;

					// A missing speed, gust or direction stays 0; a missing direction is harmless
					// because a barb needs more than 3 knots.
					if (lhm.get("Wind_Speed_KT") != null)
						windspd[metarCount] = Float.parseFloat(lhm.get("Wind_Speed_KT").toString().trim());
					if (lhm.get("Wind_Gust_KT") != null)
						windgst[metarCount] = Float.parseFloat(lhm.get("Wind_Gust_KT").toString().trim());
					if (lhm.get("Wind_Direction") != null) {
						String wd= lhm.get("Wind_Direction").toString();
						if (wd.contains("VRB"))
							winddir[metarCount]= -1;
						else
						winddir[metarCount] = Float.parseFloat(wd.trim());
					}

					if (lhm.get("Sea_Level_Pressure") != null)   //not every METAR reports sea level pressure
					{
						// "1013.2" becomes 10132 and then 132; "998.7" becomes 9987 and then 987
						// after subtracting 9000.
						double slpd= Double.parseDouble(lhm.get("Sea_Level_Pressure").toString().trim());
						slpd = slpd * 10;  //in MB, move the decimal point
						if (slpd >= 10000)
							slpd= slpd - 10000;
						else
							slpd= slpd - 9000;
						
						mslp[metarCount] = (short) slpd;
					}
					else
						mslp[metarCount] = 9999;

				// process for ceilings and flight rules
					DetermineCeiling(lhm, metarCount);

					// Each visibility check can only raise the category, since later tests are
					// stricter: 4 SM gives 1, 2 SM gives 2 and 0.5 SM gives 3; if several unit
					// keys exist, the last one present decides.
					int visflightrule = 0;  //default VFR
					int cigflightrule = 0;  //default VFR
					//Check visibility miles for fltrls break
					if(lhm.get("Visibility_SM") != null) {
						try {
							double distance=Double.parseDouble(lhm.get("Visibility_SM").toString());
							if( distance < 6) 
								visflightrule = 1; 
							if( distance < 3) 
								visflightrule = 2;
							if( distance < 1) 
								visflightrule = 3;
							} catch (Exception distance) {
								new Logger(LOG_TAG).writeException(distance);
								distance.printStackTrace();
							}
					}
					if(lhm.get("Visibility_KM") != null ){
						try {
							double distance=Double.parseDouble(lhm.get("Visibility_KM").toString());
							if( distance < 8) 
								visflightrule = 1; 
							if( distance < 5) 
								visflightrule = 2;
							if( distance < 1.63) 
								visflightrule = 3;
							} catch (Exception distance) {
								new Logger(LOG_TAG).writeException(distance);
								distance.printStackTrace();
							}
					}
					if(lhm.get("Visibility_M") != null ){
						try { 
							double distance=Double.parseDouble(lhm.get("Visibility_M").toString());
							if( distance < 8000) 
								visflightrule = 1; 
							if( distance < 5000) 
								visflightrule = 2;
							if( distance < 1630) 
								visflightrule = 3;
							} catch (Exception distance) {
								new Logger(LOG_TAG).writeException(distance);
								distance.printStackTrace();
							}
					}

					//cig ft flt rls check
					String s_type= null;
					String s_hgt_ft= null;
					// Layers are checked from 6 down to 1, and each BKN or OVC layer sets the
					// category for its own height, so the last qualifying layer decides: layer 2
					// OVC 800 gives 2, then layer 1 BKN 2500 gives 1.
					for (int cl=6; cl > 0; cl--) {
						try {  //check broken/overcast cloud layers for ceiling
							String ctype= String.format(Locale.US, "Cloud_Layer_%d_Type",cl);
							String chgt= String.format(Locale.US, "Cloud_Layer_%d_Height_Feet",cl);
							if (lhm.get(ctype) != null) {
								// A layer type without a height key throws a NullPointerException
								// on the next line, which the catch logs; when a layer key is
								// missing, the previous layer's type and height are checked again
								// with the same result.
								s_type= lhm.get(ctype).toString();
								if (s_type != null)
									s_hgt_ft=lhm.get(chgt).toString();
								}
							if (s_type != null && s_hgt_ft != null)
								if (s_type.equals("BKN") || s_type.equals("OVC")) {
								
									if (Integer.parseInt(s_hgt_ft) < 3000) 
										cigflightrule = 1;
									if (Integer.parseInt(s_hgt_ft) < 1000) 
										cigflightrule = 2;
									if (Integer.parseInt(s_hgt_ft) < 500)
										cigflightrule = 3;
								}
						} catch (Exception e) {
							new Logger(LOG_TAG).writeException(e);
							e.printStackTrace();
						}
					}
					
					//assign celing and flight rules variables
					//limiting factor takes precendent
					if (cigflightrule >= visflightrule)
						flightrule[metarCount] = (short) cigflightrule; //cig works if >
					if (cigflightrule <= visflightrule)
						flightrule[metarCount] = (short) visflightrule; 
					// end flight rule determination
					
					//Advance to next line					
					metarCount++;
					
					// end parsing loop
				}  catch (Exception e) {
					e.printStackTrace();
					new Logger(LOG_TAG).writeException(e);
					}
				}  //end for each line of data
	
			//Close the input stream
			br.close();
			in.close();
			fstream.close();
		}  catch (Exception e) {  //Catch exception if any
			new Logger(LOG_TAG).writeException(e);
			Log.e(LOG_TAG, "Error on>" + strLine);
			new Logger(LOG_TAG).writeLog("Error on " + strLine);
			
			try {
				br.close();
				in.close();
				fstream.close();
			} catch (Exception ee) {
				new Logger(LOG_TAG).writeException(e);
				e.printStackTrace();
				Log.e(LOG_TAG, "Error closing METAR file");
			}
		}

		if (verbose)
			Log.d(LOG_TAG, "FillMetarArray Done...Read " + metarCount + " METARs");
		// Both flags are set even after a read error, so textures are rebuilt from whatever was
		// read.
		cleanTextures=true;  //mark for "cleanTextures" on update render
		METAR_DATA_LOADED=true;
	}  //end FillMetarArray

	/**
	 * Converts each station's latitude and longitude to GL coordinates around radarLocation,
	 * projects them to pixels, and records the position and on-screen state.
	 */
	private void GenerateMetarLocation(Projector mProjector) {
		if (verbose) {
			Log.d(LOG_TAG, "GenerateMetarLocation " + metarCount + " sites");
		}
		okToPlot=false;
		
		int i;
		float sx, sy;
		int tx, ty;    //int for pixel
		CoordinateConversion.XYLOC XYZ;

		CoordinateConversion cc= new CoordinateConversion();

		// A null projector returns with okToPlot still false, so nothing is drawn until a later
		// call succeeds.
		if (mProjector == null)
			return;
		
		for (i = 0; i < metarCount; ++i) {  //fill arrays
			try {
					// A null radarLocation throws inside the try, so each station is logged and
					// skipped.
					if (METARLOCATIONS[i] != null)  {
						//converting station lat/lon to GL location
						XYZ= cc.latLonToGl(radarLocation.getLatitude(), radarLocation.getLongitude(), METARLOCATIONS[i].getLatitude(), METARLOCATIONS[i].getLongitude());
	
						// GL x takes the longitude result and GL y the latitude result, which is
						// why the fields are swapped here.
						mScratch[0] = XYZ.y; //lon in GL
						mScratch[1] = XYZ.x; //lat in GL
						mScratch[2] = 0;
						mScratch[3] = 1;
						mProjector.project(mScratch, 0, mScratch, 4);  //convert to pixels
						sx = (mScratch[4]);
						sy = mScratch[5];
	
						// cropRect[3] is -128, so tx moves left by half the icon while ty moves
						// down by half; with density 2, (500, 300) becomes (372, 428).
						tx = (int) (sx - cropRect[2] * display_density * icon_sizing_factor * 0.5f);
						ty = (int) (sy - cropRect[3] * display_density * icon_sizing_factor * 0.5f);
						
						inView[i]= CheckInView(tx, ty, screenWidth, screenHeight);
						iconlocx[i]= (short) tx;
						iconlocy[i]= (short) ty;
						if (verbose)
							Log.d(LOG_TAG, "METAR at " + iconlocx[i] + "/" + iconlocy[i]);
	
					}  //end if
			} catch (Exception e) {
				new Logger(LOG_TAG).writeException(e);
				Log.e(LOG_TAG, "Exception with " + METARS[i] + " number " + i);
				e.printStackTrace();
			}
		}  //end for
		// Set even if some stations failed, so the rest can still be drawn.
		okToPlot = true;
		if (verbose)
			Log.d(LOG_TAG, "GenerateMetarLocation done");
	}  //end create metar locations

	/**
	 * Only stores the radar location used as the projection origin.
	 */
	public void initParams(Projector projector, Location radarLocation2) {
		if (verbose)
			Log.d(LOG_TAG, "initParams");
		
		radarLocation=radarLocation2;
		if (radarLocation == null)
			return;
		
	}

	/**
	 * Stores the screen size and re-reads the downloaded file; the download callback calls it.
	 */
	public void Process(Location radarLocation2, int w, int h) {
		//this is to trigger a "METAR needs updating" render
		if (verbose)
			Log.d(LOG_TAG, "Process Site @" + radarLocation2.getLatitude() + "/" + radarLocation2.getLongitude() + "  Screensize " + w + "/" + h);
		
		screenWidth = w;
		screenHeight = h;
		FillMetarArray();

	}

	/**
	 * Stores the selected radar and clears the per-station values.
	 */
	public void SetRda(String station) {
		currentSelectedRadar = station;
		ClearVbb();
	}

	/**
	 * Sets the unit flag, screen size and origin, then recomputes every icon position; the return
	 * value is always false.
	 */
	public boolean UpdateView(Projector mProj, Location localizedLocation, int w, int h, boolean metric1) {
		metric= metric1;
		if (verbose)
			Log.d(LOG_TAG, "UpdateView");
		screenWidth = w;
		screenHeight = h;
		radarLocation=localizedLocation;
		GenerateMetarLocation(mProj);  //generate display positions
		return false;
	}

	/**
	 * Releases all station textures; the stored return value becomes texturesLoaded, which decides
	 * whether drawIcon rebuilds them.
	 */
	public void unloadTextures(GL10 gl) {
		if (verbose)
			Log.d(LOG_TAG, "unloadTextures");
		texturesLoaded=TextureOperations.invalidateTexture(gl, textures);
		}

	public void beginDrawing(GL10 gl) {
		
	}
	
}
