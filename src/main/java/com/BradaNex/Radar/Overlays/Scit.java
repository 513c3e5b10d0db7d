/*
 * Reads storm cell tracking rows for a radar site from the SCIT table. It turns each cell's
 * position and motion vector into map points and draws them with OpenGL as short track lines plus
 * icons, and it answers touch queries for the nearest cell. readScitFile fills the table from a
 * comma-separated file. Process calls loadLatest, which queries the newest epoch and converts each
 * row through EnterPoint into GL coordinates. It then projects those points to the screen, marks
 * which are visible and sets okToPlot. drawIcon, run with a GL context, loads textures lazily and
 * draws from the arrays and vertex buffer. The per-point arrays are indexed so that row r owns
 * points 5r to 5r+4.
 */
package com.BradaNex.Radar.Overlays;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.BradaNex.NexradDecode.GisTools;
import com.BradaNex.Radar.Full.Constants;
import com.BradaNex.Radar.Full.CoordinateConversion;
import com.BradaNex.Radar.Full.Projector;
import com.BradaNex.Radar.Full.Tools;
import com.BradaNex.Sql.SCIT;
import com.BradaNex.Sql.SqlManager;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class Scit {
	/**
	 * Static, so the context and SqlManager passed to the newest constructor replace those of
	 * every other instance.
	 */
	private static Context context;
    private static String LOG_TAG = Scit.class.getSimpleName();
    
    private static SqlManager sql;
    
    private static final int baselineWidth = 1; // How wide lines should be at mdpi resolution  
    private static final float icon_sizing_factor = 0.12f;   // relative size of icon 
    private static final int pointsInTrack = 2;
    
    
    // OpenGL Buffers
	private ShortBuffer vertexBuffer;
	private ByteBuffer vbb;
	private int[] textures = new int[] {0,0};	

	// variable definitions
	private boolean texturesLoaded = false;
	private boolean TEXTURES_LOADING;
	private boolean verbose = false;
	private int framenumber = 0;
	/**
	 * Scratch for projection: slots 0 to 3 hold the homogeneous input point and slots 4 to 7
	 * receive the projector's output.
	 */
	private float mScratch[] = new float[8];
	/**
	 * Number of track points, five per SCIT row. Zero makes the projection and drawing loops do
	 * nothing.
	 */
	private int count;
	public boolean okToPlot;	
	/**
	 * Crop rectangle for GL_TEXTURE_CROP_RECT_OES as left, bottom, width, height; the negative
	 * height samples the texture upside down.
	 */
	private int[] cropRect = new int[4];
	private int drawWidth,drawHeight;
	private static String iconfile1= "icons/cellpoint_a.png";
	private static String iconfile2= "icons/cellposition_a.png";
	private float red = 0.7f;
	private float green = 0.7f;
	private float blue = 0.7f;
	private float alpha = 1.0f;
    private int lineWidth = baselineWidth;
    private float display_density;
	private String WRKFILE;
    private boolean BUSY;
    
    private int screenWidth,screenHeight;
    
    private Location radarLocation;
    private CoordinateConversion cc;
    
	/**
	 * Per-point coordinates: GL coordinates after a load, then screen corner coordinates for
	 * visible points after Process.
	 */
	private short[] ICONx;
	private short[] ICONy;
	public String[] SCITID;
	private boolean[] inView;
	private boolean[] valid;
	public float[] lats;
	public float[] lons;
	
    /*
	 * SCIT Overlay Class
	 * Draws the storm cell icons based on the decoded SCIT information.
	 */
	public Scit(Context ct, SqlManager asql, float adisplaydensity) { // Constructor
		// Line width scales with density and is rounded, e.g. a density of 1.5 gives round(1.5) =
		// 2 pixels.
		context = ct;
		sql = asql;
		display_density = adisplaydensity;
		lineWidth = Math.round((float)baselineWidth * display_density);
		if (verbose) Log.d(LOG_TAG,"LW=" + lineWidth + " DD " +	display_density);
		cc = new CoordinateConversion(); 

		// Read the images into memory at a known scale so we can 
		// compute the correct scaling after loaded into a texture.
		BitmapFactory.Options opts = new BitmapFactory.Options();
	    // Unscaled decoding keeps the bitmap's pixel size, so the draw size below depends only on
	    // density and icon_sizing_factor.
	    opts.inScaled = false;
		
	    File f = new File(Constants.appPath+iconfile1);
	    if(!f.exists()) { 
	    	Log.e(LOG_TAG,"Unable to find texture "+ f.getAbsolutePath());
		} else {
		    Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
		    if (bitmap == null) {
		    	// Fallback crop of 16 by 16 when the file exists but won't decode; drawWidth and
		    	// drawHeight then stay 0.
		    	cropRect[0] = 0;
		    	cropRect[1] = 16;
		    	cropRect[2] = 16;
		    	cropRect[3] = -16;
		    } else {
		    	try {        	
		    		cropRect[0] = 0;
		    		cropRect[1] = bitmap.getHeight();
		    		cropRect[2] = bitmap.getWidth();
		    		cropRect[3] = -bitmap.getHeight();
		    		// On-screen icon size, e.g. a 64-pixel icon at density 2.0 gives
		    		// (int)(64*2*0.12) = 15 pixels.
		    		drawWidth = (int) ((float)cropRect[2]*display_density*icon_sizing_factor);
		    		drawHeight = (int) ((float)-cropRect[3]*display_density*icon_sizing_factor);
		    		// The bitmap is only read for its size here; the texture itself is decoded
		    		// again in loadGLTexture.
		    		bitmap.recycle();
		    	} catch (Exception e) {
		    		e.printStackTrace();
		    		Log.e(LOG_TAG,"Null pointer exception");
		    	}
		    }
		}
	}

	public void loadLatest(Location radarLocation, String rda) {
		// BUSY stops a second load from starting while one is running; the earlier arrays and
		// count are kept.
		if (BUSY) {
			Log.d(LOG_TAG,"BUSY HAIL Obtaining " + rda);
		} else {
			BUSY = true;
		    if (radarLocation == null) {
				count = 0;
				BUSY = false;  
		    } else if (sql == null) {
				count = 0;
				BUSY = false;
		    } else {	  
		    	vbb = null;
		    	vertexBuffer = null;
		    	SCIT Mscit = new SCIT();    	  
		    	GisTools Mgt = new GisTools();
		    	
		    	long epoch = SCIT.getMostRecentScitEpoch(sql.db,rda);
		    	// Rows whose newest epoch is more than 600 seconds before now are not loaded. The
		    	// count of zero leaves the previous arrays in place but empties the projection and
		    	// draw loops.
		    	if (epoch < System.currentTimeMillis() / 1000L - 10*60) {
		    		// Hail data is too old.  Will continue using old SCIT but
		    		// ignore new request
	     			count = 0;
	     			BUSY = false;
		    	} else {
		    		// Five points are entered per row, so count is rows times five, e.g. 3 rows
		    		// give 15.
		    		count = Mscit.countScitEntries(sql.db,epoch,rda) * 5;
			    	
				    if(verbose) Log.d(LOG_TAG,"LOADING LATEST SCIT Entries " + count);
			    	// Reserves 8 bytes per point, e.g. count 15 gives 120 bytes. Each row writes
			    	// two vertices of two shorts into it.
			    	vbb = ByteBuffer.allocateDirect(count * 2 * 2 * 2);
			    	vbb.order(ByteOrder.nativeOrder());
			    	vertexBuffer = vbb.asShortBuffer();
			    	if (vertexBuffer==null || vbb==null) {
			    		// not enough memory.  Return
			    	} else {
		
			    		// delete the arrays so they get freed
				    	ICONx = null;
				    	ICONy = null;
				    	inView = null;
				    	valid = null;
				    	
				    	lats = null;
				    	lons = null;
				    	SCITID = null;
				    	
				    	// inView is sized from the counted rows, while the arrays below are sized
				    	// from the cursor's own row count.
				    	inView = new boolean[count];

				    	Cursor cur = null;
				    	int i = 0;
				    	try {
				    		cur = sql.rawQuery("SELECT * from SCIT where epochtime = " +  epoch + " and rda = " + DatabaseUtils.sqlEscapeString(rda.toUpperCase()) );
				    	} catch (Exception e) {
				    		Log.e(LOG_TAG,"Exception in Query " + e.toString());
				    		e.printStackTrace();
				    		try {
				    			cur.close();
				    		} catch (Exception e2) {
				    			e2.printStackTrace();
				    		}
				    		count = 0;
				    		BUSY = false;  
				    		return;
				    	}
				    	// Sizes the arrays from the rows actually returned by the query, again
				    	// five entries per row.
				    	int numcount = cur.getCount()*5;
				    	
			        	ICONx = new short[numcount];			
				    	ICONy = new short[numcount];   
				    	valid = new boolean[numcount];
				    	// Track data
				    	lats = new float[numcount];			
				    	lons = new float[numcount];
				    	SCITID = new String[numcount];
				    	
				    	double[] nP;
					    while(cur.moveToNext()) {						
							String ID = cur.getString(cur.getColumnIndex("storm_id"));
							long epochtime = cur.getLong(cur.getColumnIndex("epochtime"));
							double lat = cur.getDouble(cur.getColumnIndex("lat"));
							double lon = cur.getDouble(cur.getColumnIndex("lon"));
							float dir = cur.getFloat(cur.getColumnIndex("dir"));
							float spd = cur.getFloat(cur.getColumnIndex("spd"));
							float hgt = cur.getFloat(cur.getColumnIndex("hgt"));
							short maxdbz = cur.getShort(cur.getColumnIndex("maxdbz"));
							short volscan = cur.getShort(cur.getColumnIndex("volscan"));
							String string = cur.getString(cur.getColumnIndex("rda"));
							
							// Flip the direction by 180 since we drop a point backward along the vector
							float bearing = dir + 180;
							// Reverse bearing, e.g. dir 270 gives 450 and wraps to 90, while dir
							// 90 gives 270 and dir 180 stays 360.
							if (bearing > 360) bearing -= 360;
							if(verbose) Log.v(LOG_TAG,String.format(Locale.US,"SCIT DATA: ID=%s TIME=%d LAT=%.3f LON=%.3f DIR=%.0f SPD %.0f HGT %.1f MX=%d SCAN=%d RDA=%s", ID,epochtime,lat,lon,dir,spd,hgt,maxdbz,volscan,string));
							// point 1 is the current location
							vertexBuffer.put(EnterPoint(lat,lon,i));
							// i is always a multiple of five here, so i/5 is the row number used
							// for the per-cell lat, lon and ID.
							lats[i/5] = (float)lat;
							lons[i/5] = (float)lon;
							SCITID[i/5] = ID;
							i++;
							// Points 2 to 5 follow the motion vector; only the last one goes into the line buffer
							nP = Mgt.latlonFromRadialDist(lat,lon,bearing,spd*0.25);
							EnterPoint(nP[0],nP[1],i);
							i++;
							nP = Mgt.latlonFromRadialDist(lat,lon,bearing,spd*0.5);
							EnterPoint(nP[0],nP[1],i);
							i++;
							nP = Mgt.latlonFromRadialDist(lat,lon,bearing,spd*0.75);
							EnterPoint(nP[0],nP[1],i);
							i++;
							nP = Mgt.latlonFromRadialDist(lat,lon,bearing,spd);
							vertexBuffer.put(EnterPoint(nP[0],nP[1],i));
							i++;				
						}
						// Rewinds so glVertexPointer reads from the first vertex written.
						vertexBuffer.position(0);				    
					    try {
					    	cur.close();
			    		} catch (Exception e2) {
			    			e2.printStackTrace();
			    		}	
					    // BUSY is also cleared on every earlier exit, so the next call can load
					    // again.
					    BUSY = false;  
			    	}
		    	}	    	
		    }
		}
	}
	
	/**
	 * Same row-to-point conversion as loadLatest, but selects by volume scan number, with no BUSY
	 * guard or age check. It runs only once the radarLocation field has been set by Process or
	 * UpdateView.
	 */
	public void loadVolScanNumber(short volscan, String rda) {
	    
	    if (radarLocation != null) {
	    	SCIT Mscit = new SCIT();    	  
	    	GisTools Mgt = new GisTools();
	    	// Five points per row are entered below, so count is rows times five.
	    	count = Mscit.countScitEntries(sql.db,volscan,rda) * 5;
	    	
		    if(verbose) Log.d(LOG_TAG,"LOADING SCIT Entries " + count + " for Volume Scan " + volscan);
		    
			// delete the arrays so they get freed
	    	ICONx = null;
	    	ICONy = null;
	    	inView = null;
	    	valid = null;
	    	lats = null;
	    	lons = null;
	    	SCITID = null;
	    	ICONx = new short[count];
	    	ICONy = new short[count];   
	    	valid = new boolean[count];
	    	// Track data
	    	lats = new float[count];			
	    	lons = new float[count];
	    	SCITID = new String[count];
		    
	    	vbb = ByteBuffer.allocateDirect(count * 2 * 2 * 2);
		    vbb.order(ByteOrder.nativeOrder());
		    vertexBuffer = vbb.asShortBuffer();

	    	inView = new boolean[count];
	    	
	    	Cursor cur = null;
	    	int i = 0;
	    	try {
	    		// The RDA is upper-cased and quoted through sqlEscapeString before being placed in
	    		// the query text.
	    		cur = sql.rawQuery("SELECT * from SCIT where volscan = " +  volscan + " and rda = " + DatabaseUtils.sqlEscapeString(rda.toUpperCase()) );
	    	} catch (Exception e) {
	    		Log.e(LOG_TAG,"Exception in Query " + e.toString());
	    		e.printStackTrace();
	    		try {
	    			cur.close();
	    		} catch (Exception e2) {
	    			e2.printStackTrace();
	    		}
	    		// Returning here leaves freshly allocated, zeroed arrays and the new count in
	    		// place.
	    		return;
	    	}
	    	
	    	double[] nP;
		    while(cur.moveToNext()) {
				String ID = cur.getString(cur.getColumnIndex("storm_id"));
				long epochtime = cur.getLong(cur.getColumnIndex("epochtime"));
				double lat = cur.getDouble(cur.getColumnIndex("lat"));
				double lon = cur.getDouble(cur.getColumnIndex("lon"));
				float dir = cur.getFloat(cur.getColumnIndex("dir"));
				float spd = cur.getFloat(cur.getColumnIndex("spd"));
				float hgt = cur.getFloat(cur.getColumnIndex("hgt"));
				short maxdbz = cur.getShort(cur.getColumnIndex("maxdbz"));
				// Flip the direction by 180 since we drop a point backward along the vector
				float bearing = dir + 180;
				// volscan is passed as an argument
				String string = cur.getString(cur.getColumnIndex("rda"));
				
				if (bearing > 360) bearing -= 360;
				if(verbose) Log.v(LOG_TAG,String.format(Locale.US,"SCIT DATA: ID=%s TIME=%d LAT=%.3f LON=%.3f DIR=%.0f SPD %.0f HGT %.1f MX=%d SCAN=%d RDA=%s", ID,epochtime,lat,lon,dir,spd,hgt,maxdbz,volscan,string));
				// point 1 is the current location
				vertexBuffer.put(EnterPoint(lat,lon,i));
				lats[i/5] = (float)lat;
				lons[i/5] = (float)lon;
				SCITID[i/5] = ID;
				i++;
				// Points 2 to 5 follow the motion vector; only the last one goes into the line buffer
				nP = Mgt.latlonFromRadialDist(lat,lon,bearing,spd*0.25);
				EnterPoint(nP[0],nP[1],i);
				i++;
				nP = Mgt.latlonFromRadialDist(lat,lon,bearing,spd*0.5);
				EnterPoint(nP[0],nP[1],i);
				i++;
				nP = Mgt.latlonFromRadialDist(lat,lon,bearing,spd*0.75);
				EnterPoint(nP[0],nP[1],i);
				i++;
				nP = Mgt.latlonFromRadialDist(lat,lon,bearing,spd);
				vertexBuffer.put(EnterPoint(nP[0],nP[1],i));
				i++;				
			}
			vertexBuffer.position(0);	
			
		    try {
		    	cur.close();
    		} catch (Exception e2) {
    			e2.printStackTrace();
    		}	
			
		}
	}
	
	/**
	 * Converts a lat/lon to GL coordinates relative to the radar and records it at index i. The
	 * converter's y goes into ICONx and its x into ICONy. The returned pair feeds vertexBuffer for
	 * the first and last point of a row. While radarLocation is null, nothing is recorded and the
	 * pair is (0,0).
	 */
	private short[] EnterPoint(double lat, double lon, int i) {
		short[] location = new short[2];
		if (radarLocation != null) {
			CoordinateConversion.XYLOC xy = cc.latLonToGl(radarLocation.getLatitude(), radarLocation.getLongitude(),lat,lon);			    				
			try {
				ICONx[i] = (short)xy.y;
				ICONy[i] = (short)xy.x;
				location[0] = (short) xy.y;
				location[1] = (short) xy.x;
				// A point is valid unless both coordinates are zero, so one at the exact origin is
				// never drawn as an icon.
				if (xy.y!=0 || xy.x!=0) valid[i] = true;
			} catch (Exception e) {
				Log.e(LOG_TAG,"EXCEPTION " + e.toString() + " i=" + i);
				e.printStackTrace();
			}
		}
		return location;
	}

	/**
	 * TEXTURES_LOADING keeps a second call from reloading while a load is in progress. The flag is
	 * cleared on each path that finishes, found or missing.
	 */
	private void loadGLTexture(GL10 gl) {
		if (!TEXTURES_LOADING ) {
			
			TEXTURES_LOADING = true;
			texturesLoaded = TextureOperations.invalidateTexture(gl, textures);
			if(verbose) Log.d(LOG_TAG,"Load GL Texture");
		    BitmapFactory.Options opts = new BitmapFactory.Options();
		    opts.inScaled = false;
            
			File f = new File(Constants.appPath+iconfile1);
		    if (!f.exists()) {
		    	Log.e(LOG_TAG,"Unable to find texture "+ f.getAbsolutePath());
		    	TEXTURES_LOADING = false;		    	
		    } else {
		    
		    	Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
		    	// textures[0] is the track-point icon; textures[1] below is the current-position
		    	// icon.
		    	textures[0] = TextureOperations.loadTextureFromBitmapFast(gl, bitmap);
		    	if (bitmap != null) bitmap.recycle();
		    	
		    	File f2 = new File(Constants.appPath+iconfile2);
			    if (!f2.exists()) {
			    	Log.e(LOG_TAG,"Unable to find texture "+ f2.getAbsolutePath());
			    	TEXTURES_LOADING = false;		    	
			    } else {
				    bitmap = BitmapFactory.decodeFile(f2.getAbsolutePath(), opts);
				    textures[1] = TextureOperations.loadTextureFromBitmapFast(gl, bitmap);
			    	if (bitmap != null) bitmap.recycle();

				    // texturesLoaded is set true only when both icon files exist; otherwise it
				    // keeps the value from invalidateTexture.
				    texturesLoaded = true;
				    TEXTURES_LOADING = false;
			    	if (verbose) Log.d(LOG_TAG,"Texture Loaded.  Icon file 1 size " + drawWidth + "/" + drawHeight);
			    }
		    }
        }
	}

	public void beginDrawing(GL10 gl) {
	
	}
	
    /**
     * Draws the currently bound texture as a screen-aligned rectangle at window position X,Y,
     * sized drawWidth by drawHeight, using the crop rectangle from the constructor.
     */
    public void draw(GL10 gl,int X,int Y) {
    	gl.glEnable(GL10.GL_TEXTURE_2D); 
    	((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);
    	((GL11Ext)gl).glDrawTexiOES(X, Y, 0, drawWidth, drawHeight);      	
    	gl.glDisable(GL10.GL_TEXTURE_2D);
    }

	/**
	 * Draws nothing until Process has set okToPlot. Line segments go first with texturing off,
	 * then icons on top.
	 */
	public void drawIcon(GL10 gl) {
		if(okToPlot) {
			if (!texturesLoaded) {
				loadGLTexture(gl);
			}		
			if (vertexBuffer!=null) {		
				gl.glEnableClientState(GL10.GL_VERTEX_ARRAY); 
				gl.glColor4f(red, green, blue, alpha);
				gl.glLineWidth(lineWidth);
				gl.glVertexPointer(2, GL10.GL_SHORT, 0, vertexBuffer);
				for (int i=0;i<count;i++) {
					// Each call draws one two-vertex segment, joining a row's current position to
					// the end of its motion vector.
					gl.glDrawArrays(GL10.GL_LINE_STRIP, i*2, 2);
				}
				gl.glDisableClientState(GL10.GL_VERTEX_ARRAY); 
				for (int i=0;i<count;i++) {
					if (inView[i] && valid[i]) {
						// The first point of each row (index a multiple of 5) gets the position
						// icon, the others the track icon.
						if (i % 5 == 0) {
			    			gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[1]);
			    		} else {
			    			gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
			    		}
						draw(gl,ICONx[i],ICONy[i]); 
					}
				}					
			}
		}		    
	}
	
	/**
	 * Sets texturesLoaded from the invalidation result, so drawIcon reloads the textures on its
	 * next call if that is false.
	 */
	public void unloadTextures(GL10 lastKnownGL2) {
    	// Unload textures
    	texturesLoaded = TextureOperations.invalidateTexture(lastKnownGL2, textures); 
	}
	
	/**
	 * Clears okToPlot first so drawIcon stops using the arrays. It needs the arrays from an
	 * earlier load, since ICONx is null before one.
	 */
	public void ClearVbb(){
		okToPlot = false;
		
		for (int i=0;i<ICONx.length;i++) {
			ICONx[i] = 0;
			ICONy[i] = 0;
			inView[i] = false;
		}
	}
	
	/**
	 * Tests the icon's lower-left corner and allows it to sit up to 50 pixels past the left or
	 * bottom edge, e.g. x = -30 passes and x = -60 fails.
	 */
	private boolean CheckInView(int x, int y, int sw, int sh) {
		return ( x >= -50 && x <= sw ) && ( y >= -50 && y <= sh );
	}
	
	/**
	 * Returns without loading if either the projector or rda is null. okToPlot is false during
	 * projection so a draw call won't use half-updated coordinates.
	 */
	public void Process(Projector mProjector,Location radarLocation, int sw, int sh, short volscan, String rda) {	 
		if (mProjector == null || rda == null) return;
		this.loadLatest(radarLocation,rda);
		okToPlot = false;
		screenWidth = sw; 
		screenHeight = sh;
		this.radarLocation = radarLocation;
		int view = 0;
		int i;		
		float mx,my;
		for (i=0;i<count && i < count;i++) {	
			mScratch[0] = ICONx[i];
			mScratch[1] = ICONy[i];
			mScratch[2] = 0.0f;
			mScratch[3] = 1.0f;
			mProjector.project(mScratch,0,mScratch,4);
			mx = (mScratch[4]);
			my = (mScratch[5]);
			// Centers the icon on the projected point, e.g. a projected x of 200 with drawWidth 24
			// gives a corner at 188.
			int tx = (int) (mx - ((float)drawWidth*0.5f));
			int ty = (int) (my - ((float)drawHeight*0.5f));
			inView[i] = CheckInView(tx,ty,screenWidth,screenHeight);
			if (inView[i]) {
				view++;
				// Only visible points are overwritten with screen coordinates; the rest keep their
				// GL coordinates and are skipped by drawIcon.
				ICONx[i] = (short) tx;
				ICONy[i] = (short) ty;
			}
		}
		if(verbose) Log.d(LOG_TAG,"In View " + view + " Total " + count);
		okToPlot = true;
	}
	
	/**
	 * Stores the view size and location, then reprojects through Process, which reloads the latest
	 * SCIT data first.
	 */
	public void UpdateView(Projector mProjector,Location radarLocation, int sw, int sh, short volscan, String rda) {
		this.radarLocation = radarLocation;
		screenWidth = sw; 
		screenHeight = sh;
		Process(mProjector,this.radarLocation,screenWidth,screenHeight, volscan, rda);
	}
	
	/**
	 * Inserts every line of a comma-separated file under radarData into the SCIT table inside one
	 * transaction.
	 */
	public void readScitFile(SqlManager sql, String filename) {
		String filepath = Constants.appPath + "radarData/" + filename;
    	File file = new File(filepath);
    	if (!file.exists()) {
        	if (verbose)  Log.w(LOG_TAG,"File Not Found " + filepath);       	
        } else {
        	if (verbose)  Log.d(LOG_TAG,"Decoding " + filepath);
        	FileInputStream fstream;
        	DataInputStream in = null;        	        	        	
        	SCIT mscit = new SCIT();
    		try {
    			// Open the file                  
    			fstream = new FileInputStream(filepath);
    			// Convert our input stream to a BufferedReader
    			in = new DataInputStream(fstream);        	
    			BufferedReader br = new BufferedReader(new InputStreamReader(in));
    			String strLine;
    			String[] packetptrs;
    			sql.db.beginTransaction();
				while ((strLine = br.readLine()) != null) {
					packetptrs = Tools.BreakPacket(strLine,",");
					// Fields 1 (long), 0 and 3 (strings), 4 and 5 (doubles), 6 to 8 (floats) and 9
					// and 2 (shorts) are passed to insertScitRecord in this order.
					mscit.insertScitRecord(sql.db, Long.parseLong(packetptrs[1].trim()), packetptrs[3], packetptrs[0], Double.parseDouble(packetptrs[4].trim()), Double.parseDouble(packetptrs[5].trim()), Float.parseFloat(packetptrs[6].trim()), Float.parseFloat(packetptrs[7].trim()), Float.parseFloat(packetptrs[8].trim()), Short.parseShort(packetptrs[9].trim()), Short.parseShort(packetptrs[2].trim()));		 							
				}
				//Close the input stream
				in.close();
				// Reached only after the whole file parses. A bad number or read error skips it,
				// so endTransaction rolls back every row from this file.
				sql.db.setTransactionSuccessful();	
			} catch (FileNotFoundException e) {
				if(verbose) Log.e(LOG_TAG,"File Not Found " + filepath);
				e.printStackTrace();
				
			} catch (IOException e) {
				// Clean up resources
				try {
					in.close();
				} catch (IOException e1) {
					Log.e(LOG_TAG,"IOException " + e1.toString());
					e1.printStackTrace();
				}
				e.printStackTrace();
			} catch (RuntimeException e) {
				// Malformed line; release the stream
				try {
					if (in != null) in.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				Log.e(LOG_TAG,"Parse error " + e.toString());
			} finally {
				// Always ends the transaction, committing only if it was marked successful above.
				sql.db.endTransaction();
			}		
        }
    }
	    
    /**
     * Returns a Bundle describing the stored cell nearest to touchloc in the newest epoch. If
     * touchloc or the database is null, the Bundle has no VALID key at all.
     */
    public Bundle GetClosest(String rda, Location touchloc, float touchtolerance) {
    	Bundle b = new Bundle();
    	Cursor cur = null;
    	if (touchloc!= null && sql.db != null) {
        	new SCIT();   
         	// Starting far above any real distance, so with no rows closest stays 999999 and the
         	// 300000 check marks the result invalid.
         	float closest = 999999;
         	float distance;
         	Location testloc = new Location("");
         	
         	long epoch = SCIT.getMostRecentScitEpoch(sql.db,rda);
        	if (epoch < System.currentTimeMillis() / 1000L - 10*60) {
        		// Hail data is too old.  Will continue using old SCIT but
        		// ignore new request
        		b.putBoolean("VALID", false);
        	} else {
        		try {
		    		cur = sql.rawQuery("SELECT * from SCIT where epochtime = " +  epoch + " and rda = " + DatabaseUtils.sqlEscapeString(rda.toUpperCase()) );
		    	} catch (Exception e) {
		    		Log.e(LOG_TAG,"Exception in Query " + e.toString());
		    		e.printStackTrace();
		    		try {
		    			cur.close();
		    		} catch (Exception e2) {
		    			e2.printStackTrace();
		    		}
		    		b.putBoolean("VALID", false);
		    		return b;
		    	}            		    	
            	while(cur.moveToNext()) {
            		testloc.setLongitude(cur.getDouble(cur.getColumnIndex("lon")));
            		testloc.setLatitude(cur.getDouble(cur.getColumnIndex("lat")));
            		distance = testloc.distanceTo(touchloc);
            		// Keys are overwritten each time a nearer row is found, so the Bundle ends
            		// holding the fields of the closest row.
            		if (distance < closest) {
            			b.putString("ID", cur.getString(cur.getColumnIndex("storm_id")));
            			b.putFloat("DIR", cur.getFloat(cur.getColumnIndex("dir")));
            			b.putFloat("SPD", cur.getFloat(cur.getColumnIndex("spd")));
            			b.putFloat("ET", cur.getFloat(cur.getColumnIndex("hgt")));
            			b.putShort("MAXDBZ", cur.getShort(cur.getColumnIndex("maxdbz")));
            			b.putShort("VOLSCAN", cur.getShort(cur.getColumnIndex("volscan")));
            			closest = distance;
            		}
            	}
            	// Done with the SQL result.
    			try {
		    		cur.close();
		    	}catch (Exception e2) {
	    			e2.printStackTrace();
	    		}
            	// Distances from Location.distanceTo are in metres. Beyond 300 km is rejected;
            	// otherwise the touch must be within touchtolerance, e.g. 3200 with a tolerance of
            	// 5000 gives VALID true.
            	if (closest > 300000.0f) {
            		b.putBoolean("VALID", false);
            	} else {
	            	if (closest < touchtolerance) {
	            		b.putBoolean("VALID", true);
	            	} else {
	            		b.putBoolean("VALID", false);
	            	}
            	}
        	}
    	}
		return b;
    }
}
