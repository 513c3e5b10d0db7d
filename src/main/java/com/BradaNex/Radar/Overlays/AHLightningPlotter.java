/*
 * Plots lightning strikes as icons on an OpenGL ES radar view. A background task downloads a
 * strike list into a working file. ParseFile turns each line's latitude/longitude into GL
 * coordinates around the radar location, plus an icon type, and Process projects these to screen
 * pixels and marks which are on screen. drawIcon, on the GL thread, then draws each visible strike
 * with one of four textures through the draw-texture extension. A fair single-permit semaphore
 * keeps the download, initParams and UpdateView from rebuilding the arrays at once, and okToPlot
 * holds drawing off while they are rebuilt.
 */
package com.BradaNex.Radar.Overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.BradaNex.Internet.PYKFile;
import com.BradaNex.Radar.Full.Constants;
import com.BradaNex.Radar.Full.CoordinateConversion;
import com.BradaNex.Radar.Full.ExternalFileManager;
import com.BradaNex.Radar.Full.Logger;
import com.BradaNex.Radar.Full.Projector;
import com.BradaNex.Radar.Full.Tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class AHLightningPlotter {
	private Context mContext;
	private ExternalFileManager mFm;
	private Projector mProj;
	/**
	 * Parallel per-strike arrays, valid below numFlashes. maxFlashes is static, so it is already
	 * 1500 when these instance initializers run, even though it is declared further down.
	 */
	private short[] ICONx = new short[maxFlashes];
	private short[] ICONy = new short[maxFlashes];
	/**
	 * Zero-based texture index: 0 blinks, 1 to 3 are drawn steadily, and any other value is
	 * skipped by drawIcon.
	 */
	private short[] ICONtype = new short[maxFlashes];
	private boolean[] inView = new boolean[maxFlashes];
	private Location mRadarLocation;
	private int numFlashes;
	private boolean texturesLoaded;
	/**
	 * Texture names indexed by ICONtype, filled by loadGLTexture from the four icon files in
	 * order.
	 */
	private int[] textures = new int[] { 0, 0, 0, 0 };
	final String LOG_TAG = AHLightningPlotter.class.getSimpleName();
	private static boolean verbose = false;
	public boolean disableMaps = false;
    /**
     * Cleared while the arrays are rebuilt and set again after a parse or projection; drawIcon
     * draws nothing while it is false.
     */
    public boolean okToPlot = false;
    private String shapeTarget = "AH Lightning";
    public boolean FEATURE_ENABLED = false;
    public String currentSelectedRadar = null;
    public String ahkey = null;
    private int screenHeight;
    private int screenWidth;
    private boolean flashstate = true;
    /**
     * Projection scratch: the input vector (x, y, 0, 1) sits at 0 to 3 and the projected result is
     * read from 4 and 5.
     */
    private float[] mScratch = new float[8];
    private int drawHeight;
    private int drawWidth;
    private float display_density;
    private static final String filename = "tmp/lightning.txt";
    private String WRKFILE;
    /**
     * Holds left, bottom, width and minus height of the icon bitmap; the negative height makes
     * glDrawTexiOES draw the texture flipped vertically.
     */
    private int[] cropRect = new int[4];
    /**
     * One permit, fair ordering; whoever holds it owns ParseFile and Process, so their writes to
     * numFlashes and the icon arrays never interleave.
     */
    private Semaphore lightningSemaphore = new Semaphore(1,true);
    
    public AHLightningPlotter(Context ctx, float display_density) {
    	this.display_density = display_density;
    	WRKFILE = Constants.appPath + filename;
    	mContext = ctx;
    	if (verbose)
    		Log.d(LOG_TAG,"Instantiate AH Lightning Plotter");
    	BitmapFactory.Options opts = new BitmapFactory.Options();
    	opts.inScaled = false;
    	File f = new File(Constants.appPath + iconfile1);
        if (!f.exists()) {
        	Log.e(LOG_TAG,"Unable to find texture " + f.getAbsolutePath());
    	} else {
    		Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
    		if (bitmap == null) {
    			// Falls back to a 16x16 crop when the icon file exists but cannot be decoded.
    			cropRect[0] = 0; cropRect[1] = 16; cropRect[2] = 16; cropRect[3] = -16;
    		}
    		else {
				try {
					cropRect[0] = 0;
		            cropRect[1] = bitmap.getHeight();
		            cropRect[2] = bitmap.getWidth();
		            cropRect[3] = -bitmap.getHeight();
		            // Example: a 64-pixel icon at density 2.0 gives (int)(64 * 2.0 * 0.15) = 19
		            // screen pixels; the first icon sizes all four textures.
		            drawWidth = (int) ((float) cropRect[2] * display_density * icon_sizing_factor);
		            drawHeight = (int) (-(float) cropRect[3] * display_density * icon_sizing_factor);
	    			bitmap.recycle();
				} catch (Exception e) {
					Logger log = new Logger(LOG_TAG);
					log.writeException(e);
					e.printStackTrace();
					Log.e(LOG_TAG,"Null pointer exception");
				}
    		}
    	}
    }

    private static final float icon_sizing_factor = (float) 0.15;
    /**
     * Array capacity; ParseFile stores at most maxFlashes - 1 strikes.
     */
    private static int maxFlashes = 1500;
    
    private static String iconfile1 = "icons/lightning1_a.png";
    private static String iconfile2 = "icons/lightning2_a.png";
    private static String iconfile3 = "icons/lightning3_a.png";
    private static String iconfile4 = "icons/lightning4_a.png";
    /**
     * Guards loadGLTexture against re-entry while a load is in progress.
     */
    private boolean BUSY;
    
    public void beginDrawing(GL10 gl) {
    }

    /**
     * Tests an icon's top-left corner, allowing it to sit up to 50 pixels off the left or bottom
     * edge so partly visible icons are still drawn.
     */
    private boolean CheckInView(int x,int y,int w,int h) {
    	if (
    			(x>=-50) &&
    			(x<=w) &&
    			(y>=-50) &&
    			(y<=h)) {
    		return true;
    	} else {
    		return false;
    	}
    }

    /**
     * Zeroes every slot and stops drawing; numFlashes is left as is.
     */
    public void ClearVbb() {
    	okToPlot = false;
        for (int i=0;i<maxFlashes;i++) {
    		ICONx[i] = 0;
    		ICONy[i] = 0;
    		ICONtype[i] = 0;
    		inView[i] = false;
    	}	
    }

    /**
     * Stores the view state the background task reads, then starts the download.
     */
    public void DownloadAndProcess(Projector p,ExternalFileManager fm,Location loc,int x,int y) {
        if (verbose)
        	Log.v(LOG_TAG,"Download and process");
        this.screenWidth = x;
        this.screenHeight = y;
        this.mRadarLocation = loc;
        this.mProj = p;
        this.mFm = fm;
        DownloadData dl = new DownloadData();
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queueing
        // behind them on the serial default.
        dl.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    private class DownloadData extends AsyncTask<Void, Void, Void> {

    	@Override
    	protected Void doInBackground(Void... arg0) {
    		boolean acquired = false;
    		try {
	    		// Drawing stops before the possibly blocking acquire, so stale icons are not shown
	    		// while a parse waits.
	    		okToPlot = false;
	    		lightningSemaphore.acquire();
	    		acquired = true;
	    		if (verbose)
	    			Log.v(LOG_TAG,"Lightning Semaphore (file) acquired");
	    		// Built from ahkey and currentSelectedRadar as they are when the task runs, so
	    		// SetRda only affects later downloads.
	    		String fullurl = "http://pykl3.allisonhouse.com/feeds/"+ahkey+"/uspln.php?site="+currentSelectedRadar;
	    		if (verbose)
	    			Log.d(LOG_TAG,"Download and Process " + fullurl + " to file: " + WRKFILE);
	    		PYKFile pf = new PYKFile();
	    		pf.getFile(mContext, fullurl, WRKFILE);
	    		File check = new File(WRKFILE);
	    		// Parsing happens only if the download left a file; Process runs either way.
	    		if (check.exists()) {
	        		ParseFile();
				} else {
					Log.e(LOG_TAG,"LIGHTNING FILE DID NOT EXIST " + WRKFILE);
					Logger log = new Logger(LOG_TAG);
					log.writeLog("LIGHTNING FILE DID NOT EXIST " + WRKFILE);
				}
	    		Process(mProj,mRadarLocation,screenWidth,screenHeight);
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		} finally {
    			if (verbose)
    				Log.v(LOG_TAG,"Lightning Semaphore (file) released");
            	// Only released when acquire succeeded, so an interrupted wait does not add a
            	// second permit.
            	if (acquired) lightningSemaphore.release();
            }
    		Log.i(LOG_TAG,"Lightning semaphore release");
    		return null;
    	}
    }
    
    /**
     * Draws the currently bound texture with its bottom-left corner at window pixel (x, y), scaled
     * to drawWidth by drawHeight.
     */
    public void draw(GL10 gl,int x,int y) {
        gl.glEnable(GL10.GL_TEXTURE_2D);
        ((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);
        ((GL11Ext) gl).glDrawTexiOES(x, y, 0, drawWidth, drawHeight);
        gl.glDisable(GL10.GL_TEXTURE_2D);
    }
    
    public void drawIcon(GL10 gl) {
    	if (verbose)
    		Log.d(LOG_TAG,"OkToPlot " + okToPlot + " Texloaded " + texturesLoaded);
        if  (!okToPlot) return;
    	if (!texturesLoaded)
    		loadGLTexture(gl); 
    	// Type 0 icons blink: drawn with their own texture only on even seconds
    	long inst = System.currentTimeMillis() / 1000;  
    	// Example: at 1001 seconds the second count is odd, so type 0 icons are hidden for that
    	// second.
    	if (inst%2 == 0)     
    		flashstate = true;
    	else
    		flashstate = false;
    	for (int i=0;i < numFlashes;i++) {
    		if (inView[i]) {
        		// File type 0 becomes -1 after the zero-base shift and fails both tests, as do
        		// types above 4.
        		if ((ICONtype[i] == 0 && flashstate) ||       		
            		(ICONtype[i] > 0 && ICONtype[i] < textures.length)) {		
    				gl.glBindTexture(GL10.GL_TEXTURE_2D,textures[ICONtype[i]]);
    				draw(gl,ICONx[i],ICONy[i]);
    			}
    		}
    	}
    }

    /**
     * Leaves okToPlot true, which lets drawIcon draw the freshly parsed arrays.
     */
    private void ExtractUserPoints() {
    	if (verbose)
    		Log.d(LOG_TAG,"ExtractUserPoints");
	    this.okToPlot = false;
		this.okToPlot = true;
	}

	public void initParams() {
		if (verbose)
			Log.d(LOG_TAG,"initParams ");
		// tryAcquire skips the reparse instead of blocking when a download or update holds the
		// permit; a null location would make latLonToGl unusable, so it also skips then.
		if (mRadarLocation != null && lightningSemaphore.tryAcquire()) {
			try {
				ParseFile();
			} finally {
				lightningSemaphore.release();
			}
		}
	}
	
    /**
     * Needs a current GL context, so it is only called from drawIcon and runs on the GL thread.
     */
    private void loadGLTexture(GL10 gl) {
    		if (BUSY) {
    			Log.e(LOG_TAG,"Loading Textures Already Busy");
    			return;
    		}
        BUSY = true;
        // texturesLoaded takes whatever invalidateTexture returns and becomes true only after all
        // four icons load; if one is missing, drawIcon tries again on the next frame.
        texturesLoaded = TextureOperations.invalidateTexture(gl,textures);
         		if (verbose)
         			Log.d(LOG_TAG,"Load GL Texture");
         		BitmapFactory.Options opts = new BitmapFactory.Options();
         		opts.inScaled = false;
         		File f = new File(Constants.appPath + iconfile1);
         		if (!f.exists()) {
         			Log.e(LOG_TAG,"Unable to find texture " + f.getAbsolutePath());
         			BUSY = false;
         		} else {
         			Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
         			textures[0] = TextureOperations.loadTextureFromBitmapFast(gl, bitmap);
         			bitmap.recycle();
         			f = new File(Constants.appPath + iconfile2);
         			if (!f.exists()) {
         				Log.e(LOG_TAG,"Unable to find texture " + f.getAbsolutePath());
         				BUSY = false;
         			} else {
         				bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
         				textures[1] = TextureOperations.loadTextureFromBitmapFast(gl, bitmap);
         				bitmap.recycle();
         				f = new File(Constants.appPath + iconfile3);
         				if (!f.exists()) {
         					Log.e(LOG_TAG,"Unable to find texture " + f.getAbsolutePath());
         					BUSY = false;
         				} else {
         					bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
         					textures[2] = TextureOperations.loadTextureFromBitmapFast(gl, bitmap);
         					bitmap.recycle();
         					f = new File(Constants.appPath + iconfile4);
         					if (!f.exists()) {
         						Log.e(LOG_TAG,"Unable to find texture " + f.getAbsolutePath());
         						BUSY = false;
         					} else {
         						bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
         						textures[3] = TextureOperations.loadTextureFromBitmapFast(gl, bitmap);
         						bitmap.recycle();
         						texturesLoaded = true;
         						BUSY = false;
         					}
         				}
         			}
         		}
         	}	
    
    /**
     * Rebuilds the strike arrays from WRKFILE in GL coordinates relative to mRadarLocation,
     * resetting numFlashes to 0 first, so a missing or empty file leaves no strikes.
     */
    private void ParseFile() {
    	double lat = 0,lon = 0;
    	short type = 0;
    	if (verbose)
    		Log.d(LOG_TAG,"ParseFile " + WRKFILE);
    	okToPlot = false;
    	Tools t = new Tools(LOG_TAG);
    	numFlashes=0;
    	File check = new File(this.WRKFILE);
    	if (!check.exists()) {
    		if (verbose)
    			Log.d(LOG_TAG,shapeTarget + " File " + WRKFILE + " not found-Skipping");
    	} else {
    		if (check.length() == 0) {
    			if (verbose)
    				Log.v(LOG_TAG,"File size 0 " + WRKFILE + " - Skipping");
    			return; 
    		}
    		if (verbose)
    			Log.i(LOG_TAG,"Lightning file " + WRKFILE + " Loc:" + mRadarLocation.getLatitude() + "/" + mRadarLocation.getLongitude());
    		CoordinateConversion cc = new CoordinateConversion();
    		BufferedReader bufRdr = null;
    		try {
    			bufRdr = new BufferedReader(new FileReader(check),16384);
    		} catch (FileNotFoundException e1) {	
    			Logger log = new Logger(LOG_TAG);
    			log.writeException(e1);
    			e1.printStackTrace();
    			if (verbose)
    				Log.e(LOG_TAG,"Error Opening Lightning Info File");
    			return;
    		}
    		String line;
    		CoordinateConversion.XYLOC xy;
    		try {
    			while ((line = bufRdr.readLine()) != null) {
					// Each line is split on ";", field 0 holding "lat,lon" and field 3 the type.
					// For example "35.2,-97.4;a;b;2" gives lat 35.2, lon -97.4 and type 2.
					String[] values = t.BreakPacket(line, ";");
					if (values[0] != null) {
						String[] posvalues = t.BreakPacket(values[0], ",");
						try {
							lat = Double.parseDouble(posvalues[0].trim()); 
							lon = Double.parseDouble(posvalues[1].trim());  
							// A parse failure, including a missing field, logs the exception and
							// skips only that line.
							type = Short.parseShort(values[3].trim());
						} catch (Exception e) {
							Logger log = new Logger(LOG_TAG);
							log.writeException(e);
							e.printStackTrace();
							continue;
						}
						xy = cc.latLonToGl(mRadarLocation.getLatitude(), mRadarLocation.getLongitude(), lat, lon);
						// Lines beyond capacity are still read and parsed but not stored.
						if (numFlashes < (maxFlashes - 1)) {
							try {
									// The conversion's axes are swapped here so that ICONx runs
									// along the screen's horizontal axis; the short casts keep
									// only the low 16 bits.
									ICONx[numFlashes] = (short) xy.y;  // boink on y/x for geometry
									ICONy[numFlashes] = (short) xy.x;
									// File type 2 becomes index 1, a steady icon; file type 1
									// becomes 0, the blinking one.
									ICONtype[numFlashes] = (short) (type - 1);  // adjust for zero base
									if (verbose)
										Log.d(LOG_TAG,"Lat:" + lat + " Lon:" + lon + " X/Y=" + ICONx[numFlashes] + "/" + ICONy[numFlashes] + " Size=" + numFlashes + " " + ICONtype[numFlashes]);
								numFlashes += 1;
							} catch (Exception e) {
								Log.e(LOG_TAG, "EXCEPTION " + e.toString());
								e.printStackTrace();
							}
						}
					}
    			}	
    		} catch (IOException e) {
    			if (verbose)
    				Log.e(LOG_TAG,"Error Buffered Reader Radar Info File");
    			e.printStackTrace();
    			Logger log = new Logger(LOG_TAG);
    			log.writeException(e);
    		} finally {
    				try {
						bufRdr.close();
					} catch (IOException e) {
						Logger log = new Logger(LOG_TAG);
						log.writeException(e);
						e.printStackTrace();
					}
    		}
    		ExtractUserPoints();
    	}
    }
    
    /**
     * Reparses with the new location but does no projection; it depends on initParams getting the
     * permit.
     */
    public void Process(Location loc) {
    	if (verbose)
    		Log.i(LOG_TAG,"PROCESS WITH RADARLOC");
		this.mRadarLocation = loc;
		this.initParams();
    }
 	
    /**
     * Projects parsed GL coordinates to screen pixels. In-view entries are overwritten with pixel
     * positions, so the arrays must be reparsed before the next call; UpdateView and the download
     * task parse first for this reason.
     */
    private void Process(Projector p,Location loc,int x,int y) {
     	if (verbose)
     		Log.v(LOG_TAG,"PROCESS WITH RADARLOC + height and projector");
     	if (p != null) {
    		// With nothing stored yet, a parse is tried so that a first call still has data.
    		if (numFlashes == 0) {
    			ParseFile();
    		}
    		okToPlot = false;
    		this.screenWidth = x;
    		this.screenHeight = y;
    		this.mRadarLocation = loc;
    		if (verbose)
    			Log.d(LOG_TAG,"Process " + WRKFILE);
    		int viewcnt = 0;
    		// Clamps numFlashes into the array bounds.
    		if (numFlashes >= maxFlashes) 
    			numFlashes = (maxFlashes - 1);
        	float sx,sy;
    		int tx,ty;
     		for (int i=0;i < numFlashes;i++) {
    				if (i < numFlashes) {
    					mScratch[0] = ICONx[i];
    					mScratch[1] = ICONy[i];
    					mScratch[2] = 0;
    					mScratch[3] = 1;
    					// project GL coordinates to screen coordinates
    					p.project(mScratch, 0, mScratch, 4);
    					sx = mScratch[4];
    					sy = mScratch[5];
    					// Centers the icon on the strike: sx 100.0 with drawWidth 19 gives tx =
    					// (int)(100 - 9.5) = 90.
    					tx = (int) (sx - ((float)drawWidth * (float)0.5));
    					ty = (int) (sy - ((float)drawHeight * (float)0.5));
    					inView[i] = CheckInView(tx,ty,screenWidth,screenHeight);
    					if (inView[i]) {
    						viewcnt++;
    						// Off-screen entries keep their GL coordinates and are skipped by
    						// drawIcon through inView.
    						ICONx[i] = (short) tx;
    						ICONy[i] = (short) ty;
    					}
    				}
    		}
			if (verbose) 
				Log.d(LOG_TAG,"In View " + viewcnt + " Total " + numFlashes);
			okToPlot = true;
		}
    }

    /**
     * Takes effect on the next download; the arrays are cleared now so strikes from the previous
     * radar stop drawing.
     */
    public void SetRda(String rda) {
		this.currentSelectedRadar = rda;
		ClearVbb();
	}
	
 
	public void setVerbose(boolean mode) {
		verbose = mode;
	}
	
	/**
	 * Needs the GL thread. If invalidateTexture returns false, the next drawIcon reloads the
	 * textures.
	 */
	public void unloadTextures(GL10 gl) {
		texturesLoaded = TextureOperations.invalidateTexture(gl, textures);
	}
    
	public void UpdateView(Projector p,Location loc,int x,int y) {
		if (verbose)
			Log.v(LOG_TAG,"UpdateView");
		mRadarLocation = loc;
		this.screenWidth = x;
		this.screenHeight = y;
		this.mProj = p;
		// The fields are stored before this check, so a download holding the permit projects with
		// this latest view when it reaches Process.
		if (!lightningSemaphore.tryAcquire())
			return;
		try {
			ParseFile();
			Process(p,mRadarLocation,screenWidth,screenHeight);
		} finally {
			lightningSemaphore.release();
		}
	}
}
