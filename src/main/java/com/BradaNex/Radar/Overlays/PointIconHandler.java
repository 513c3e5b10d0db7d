package com.BradaNex.Radar.Overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.util.Log;

import com.BradaNex.Internet.PYKFile;
import com.BradaNex.Radar.Full.CoordinateConversion;
import com.BradaNex.Radar.Full.Projector;

import java.io.File;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * Shows the same texture at screen positions projected from lat/lon points. Call startAdding, then
 * addPoint for each point, then endAdding, then updateView, and then draw.
 */
public class PointIconHandler {

	ArrayList<PointIcons> array = new ArrayList<PointIcons>();
	
	///Textures
	private int[] textures = new int[1];				// Pointer to GL texture
	private int textureNumber[];						// Array of texture info, per icon?
	boolean bitmapsLoaded;								// Has Texture Data been loaded
	private boolean BUSY;								// thread locker for bitmap loading
	private int rowWidth = 16, rowHeight = 16, totalIcons = 1;	// Dimensions of location within master texture
	private int[] cropRect;
	private String textureFileName;			// Name of bitmap file on disk
	private String textureUrl;				// Name of Source URL
	int textureWidth, textureHeight;			// height/width of texture itself
	
	///Locations
	private boolean inView[]; // true if icon in current view
	/**
	 * After endAdding this holds GL coordinates. After updateView it holds the screen pixel origin
	 * of each icon, cut to short range, so values past ±32767 wrap.
	 */
	private int[] ICONx; // Location in OpenGL space
	private int[] ICONy; // Location in OpenGL space
	private int drawWidth, drawHeight; // of the thing being drawn
	private float density;
	private int IconCount;
	private int viewCount;
	private int HOTx;
	private int HOTy;
	
	///
	private LabelMaker mLabels;
	public int[] mLabelID;
	private Paint textPaint;
	private int screenWidth, screenHeight;
	
	private float[] mScratch;

	private Context context;
		
	int rotationangle;
	
	private static  int MAXICONS = 255;
	private float degreeLimit;			// Limiting distance to render an icon in degress
	
	private CoordinateConversion cc;	// The local coordinate conversion object
	static boolean verbose =false;		// Debug log messages
	
	boolean okToDraw;					// is the adapter ready to draw images
	String LOG_TAG;						//instanceName instance
	private float proximityDegrees;
	private int iconHeight;
	private int iconWidth;
	private int numberOfRows;
	private int textSize;
	private GL10 lastKnownGL;
	private String currentSelectedRadar;
	
	public PointIconHandler(Context ct, float d, String instanceName)
	{
		LOG_TAG = PointIconHandler.class.getSimpleName() + "." + instanceName;
		density = d;	
		context = ct;
		cropRect = new int[4];
		cropRect[0] = 0;
		cropRect[1] = rowHeight;
		cropRect[2] = rowWidth;
		// The negative height reads the crop rectangle from the bottom up, which turns the
		// top-down bitmap upright when drawn with glDrawTexiOES.
		cropRect[3] = -rowHeight;

		mScratch = new float[8];
		
		// The size is scaled by screen density. For example, 16 at density 1.5 draws 24 pixels.
		drawWidth = (int)(cropRect[2] * density);
		drawHeight = (int)(-cropRect[3] * density);
		
		cc = new CoordinateConversion();

		mLabels = new LabelMaker(true, 256, 256, LOG_TAG);		
		
		if (verbose)
		{
			Log.d(LOG_TAG,"Instantiating PointIconHandler");
			Log.d(LOG_TAG," - Density " + d);
			Log.d(LOG_TAG," - InstanceName " + instanceName);
		}
	}
	
	/**
	 * Begins the adding process of drawable icons
	 * 
	 */
	public void startAdding(GL10 gl)
	{
		if (verbose) Log.d(LOG_TAG,"Start Adding");
		// Returning early here keeps the previous points, arrays and labels unchanged.
		if (mLabels == null) { Log.d(LOG_TAG,"mLabels null"); return; }
		if (gl == null) { Log.d(LOG_TAG,"GL handle NULL"); return; }
		lastKnownGL = gl;
		clearArray();
		ICONx = null;
		ICONy = null;
		textureNumber = null;			// Array of texture info, per icon
		inView = null;				// is this icon in view
		mLabels.shutdown(gl);
		mLabels.initialize(gl);
		mLabels.beginAdding(gl);
		
	}
	
	
	/**
	 * Name: addPoint
	 * 
	 * input:					Location for icon
	 * @param latitude			Latitude
	 * @param longitude			Longitude
	 * @param proximity			The location of the radar currently selected
	 * @param iconNumber		Icon Number to use for location
	 * @param label				The label for the location
	 * @param tp				The textPaint to use for the label
	 */

	public void addPoint(double latitude, double longitude, Location proximity,short iconNumber,String label, Paint tp)
	{
		CoordinateConversion.XYLOC x = cc.latLonToGl(proximity.getLatitude(), proximity.getLongitude(), latitude, longitude);
		
		// If startAdding has not stored a GL handle, every point is dropped.
		if (lastKnownGL == null)
		{
			Log.d(LOG_TAG,"Null GL handle!");
			return;
		}
		
		textPaint = tp;

		PointIcons pi = new PointIcons();
		pi.ICONx = x.y;
		pi.ICONy = x.x;
		pi.lat = latitude;
		pi.lon = longitude;
		pi.name = label;
		pi.iconNumber = iconNumber;
		
		// A point whose latitude or longitude is exactly 0 is not kept, although the log below
		// still reports it.
		if (latitude != 0 && longitude != 0)
		{
			array.add(pi);
			IconCount++;
		}
		
		if (verbose) Log.d(LOG_TAG,"Added " + label + " AT " + latitude + "/" + longitude + " To OpenGL " + pi.ICONy + "/" + pi.ICONx);
		
	}
	
	private boolean downloadIcon()
	{
		if (verbose) Log.d(LOG_TAG,"Downloading " + textureUrl + " to " + textureFileName);
		PYKFile myCallback = new PYKFile();
		myCallback.getFile(context, textureUrl, textureFileName);
		
		return false;
	}
	/**
	 * end adding must be called to check if loading is necessary.
	 */
	
	public void endAdding()
	{
		if (verbose) Log.d(LOG_TAG,"End Adding");

		// The arrays are sized from IconCount, so index i lines up with array.get(i).
		ICONx = new int[IconCount];
		ICONy = new int[IconCount];
		textureNumber = new int[IconCount];			// Array of texture info, per icon
		inView = new boolean[IconCount];				// is this icon in view	
		mLabelID = new int[IconCount];
		
		for (int i = 0; i < IconCount; i++)
		{
			PointIcons pi = array.get(i);
			ICONx[i] = pi.ICONx;
			ICONy[i] = pi.ICONy;
			// mLabelID[i] stays 0 when a point has no name or no paint has been given.
			if (pi.name != null && textPaint != null)
			{
				pi.showName = true;
				mLabelID[i] = mLabels.add(lastKnownGL, pi.name, textPaint);
				Log.d(LOG_TAG,"LabelID for " + pi.name + " set to " + mLabelID[i]);
			} else {
				Log.w(LOG_TAG,"Error with name or TextPaint handle");
			}
			
		}
		mLabels.endAdding(lastKnownGL);
	}
	
	/***
	 * Determines if an icon is in the viewing frame.
	 * 
	 * @param x - Location of Icon in screen coordinates
	 * @param y - Location of Icon in screen coordinates
	 * @param w - Width of the view
	 * @param h - Height of the view
	 * @return true if in view.
	 */
	private boolean CheckInView(int x, int y, int w, int h)
	{	
		// The 50 pixel margin on the left and top keeps an icon counted as visible while part of
		// it is still on screen.
		if ((x < -50) || (x > w)) return false;
		if ((y < -50) || (y > h)) return false;
		return true;

	}
	

	/***
	 * Remove all items from the array
	 */
	
	public void clearArray()
	{
		// inView becomes null, but IconCount is 0, so updateView and draw do not index it until
		// endAdding has run again.
		okToDraw=false;
		IconCount = 0;
		viewCount = 0;
		array.clear();
		inView = null;
	}
	
	/**
	 * Draw the icons to the OpenGL layer
	 */
	
	public void draw(GL10 gl,float centerx, float centery, float zoom)
	{
		rotationangle+=5;
		// The angle steps through 0, 5 and so on up to 360, then returns to 0.
		if (rotationangle > 360) rotationangle = 0;
				
		if (okToDraw) {
			
			if (!bitmapsLoaded) loadGLTexture(gl);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
			
				// After updateView, viewCount equals IconCount.
				for (int i = 0; i < viewCount; i++)
				{
					if (inView[i])
					{
						gl.glEnable(GL10.GL_TEXTURE_2D);
						((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);
						((GL11Ext)gl).glDrawTexiOES(ICONx[i], ICONy[i], 0, drawWidth, drawHeight);	
						gl.glDisable(GL10.GL_TEXTURE_2D);
					}
				}
				
		} 
	}
	
	
	/**
	 * remove the texture from GL memory
	 */
	
	public void FreeTextures()
	{	
			if (verbose) Log.d(LOG_TAG,"Textures Freed");
			okToDraw = false;
			bitmapsLoaded = false;
			bitmapsLoaded = TextureOperations.invalidateTexture(lastKnownGL, textures);
			mLabels.shutdown(lastKnownGL);
	}
	
	
	/**
	 * Load the textures from the .png file
	 * 
	 * @param gl - OpenGL Handle
	 */
	
	private void loadGLTexture(GL10 gl) {

		if (BUSY == false)
		{

			// BUSY blocks re-entry. Every return path below clears it again.
			BUSY = true;
			if (verbose) Log.d(LOG_TAG,"Load Bitmaps " + numberOfRows);
			
			bitmapsLoaded = TextureOperations.invalidateTexture(gl,textures);

			if (textureFileName == null)
			{
				Log.i(LOG_TAG, "Attempted to load textures.  Parameters not set");
				BUSY = false;
				return;
			}
	
			if (verbose) Log.d(LOG_TAG,"ICON FILE> " + textureFileName);
			
			File f = new File(textureFileName);
			if (!f.exists())
			{
				boolean error = downloadIcon();
				if (error){BUSY = false; return;}
			}
			
			Bitmap.Config config = Bitmap.Config.ARGB_8888;	
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Turning off scaling keeps the bitmap at its file's pixel size, so the crop rectangle
			// matches the texture.
			opts.inScaled = false;
			opts.inPreferredConfig = config;
			
			
			Bitmap bmp = BitmapFactory.decodeFile(textureFileName, opts);
			if (bmp == null) { BUSY = false; return; }
	  	 	textureWidth = bmp.getWidth();
	  	 	textureHeight = bmp.getHeight();
	  	 	
	  	 	if (rowHeight == 0 || rowWidth == 0)
	  	 	{
	  	 		cropRect[0] = 0;
	  	 		cropRect[1] = textureHeight;
	  	 		cropRect[2] = textureWidth;
	  	 		cropRect[3] = -textureHeight;
	  	 		
	  	 	}

			if (verbose) Log.d(LOG_TAG,"Bitmap Dimensions " + bmp.getWidth() + "/" + bmp.getHeight());
	
			Rect dest = new Rect();
			dest.top = 0;
			dest.bottom = rowHeight-2;
			dest.left = 0;
			dest.right = rowWidth-2;
			
			if (bmp != null)
			{
				int i=bmp.getHeight()/rowWidth;
		
				if (bmp != null)
				{
					textures[0] = TextureOperations.loadTextureFromBitmapFast(gl, bmp);
					// The crop covers the whole bitmap, so every icon draws the full texture.
					cropRect[0] = 0;
					cropRect[1] = bmp.getHeight();
					cropRect[2] = bmp.getWidth();
					cropRect[3] = -bmp.getHeight();
		
				}
		
				// The pixels were handed to GL above, so the Java copy is released.
				bmp.recycle();
				bitmapsLoaded = true;
			}
			
			BUSY = false;
		
		}
	
	}
	
	/**
	 * Returns quad UVs for cell 'lookup' in an 8-column grid of 30 pixel cells on a 256 pixel
	 * atlas. For example, lookup 10 gives column 1 and row 1, so l = 30/256 and r = 60/256.
	 */
	private float[] texturePositionLookup(int lookup)
	 	{
	 		float[] texturecoords = new float[8];
	 		
	 		float iconwidth = 30.0f;
	 		float iconheight = 30.0f;
	 		
	 		float iconcolumn = (lookup % 8) - 1;
	 		float iconrow = lookup / 8;
	
	 		float l = ((iconcolumn*iconwidth)/256.0f);
	 		float r = ((iconcolumn*iconwidth)+iconwidth) /256.0f;
	 		float t = ((iconrow*iconheight)) / 256.0f;
	 		float b = ((iconrow*iconheight)+iconheight) /256.0f;
	 		
	 		//left, bottom
	 		texturecoords[0] = l;
	 		texturecoords[1] = b;
	 		
	 		//left, top
	 		texturecoords[2] =  l;
	 		texturecoords[3] =  t;
	 			
	 		//right, bottom 
	 		texturecoords[4] =  r;
	 		texturecoords[5] =  b;
	
	 		//right, top
	 		texturecoords[6] =  r;
	 		texturecoords[7] =  t;
				
	 		return texturecoords;
	 	}	
	
	public void SetRda(String csr) {
		currentSelectedRadar = csr;
		Log.d(LOG_TAG,"(PIH) Set RDA to " + csr);
		clearArray();
	}
	

	/**
	 * Update the current per object location data on the screen
	 * @param prj - The projector used to map OpenGL coordinates to the screen
	 * @param radarPosition - The location of the currently selected radar
	 * @param pancenter - The location of the map center
	 * @param zoom - The zoom scale factor
	 * @param w - the width of the view window
	 * @param h - the height of the view window
	 */
	public void updateView(Projector prj, Location radarPosition,Location pancenter, double zoom, int w, int h)
	{
		// draw is held off until every position has been refreshed. An early return leaves drawing
		// off.
		okToDraw = false;
		if (ICONx == null || ICONy == null || radarPosition == null) return;
		
		screenWidth = w;
		screenHeight = h;

		float sx,sy;
		if (pancenter == null) pancenter = radarPosition;

		
		viewCount = 0;
		
		// For example, zoom 1 gives 100/1000 × 10 = 1.0 degree, capped at degreeLimit.
		double refDistance = 100 / zoom;
		refDistance = refDistance / 1000;
		
		proximityDegrees = (float) (refDistance * 10);
		if (proximityDegrees > degreeLimit) proximityDegrees = degreeLimit;
		 
		
		RectF rec = new RectF();
		
		rec.top    = (float) (pancenter.getLatitude()  + proximityDegrees);
		rec.bottom = (float) (pancenter.getLatitude()  - proximityDegrees);
		rec.left   = (float) (pancenter.getLongitude() - proximityDegrees);
		rec.right  = (float) (pancenter.getLongitude() + proximityDegrees);

		if (rec.top > radarPosition.getLatitude() + degreeLimit) rec.top = (float) (radarPosition.getLatitude() + degreeLimit);
		if (rec.bottom < radarPosition.getLatitude() - degreeLimit) rec.bottom = (float) (radarPosition.getLatitude() - degreeLimit);
		if (rec.left < radarPosition.getLongitude() - degreeLimit) rec.left = (float) (radarPosition.getLongitude() - degreeLimit);
		if (rec.right > radarPosition.getLongitude() + proximityDegrees) rec.right = (float) (radarPosition.getLongitude() + degreeLimit);
		
		short tX = (short) textureHeight;
		short tY = (short) textureWidth;
		
		for(int i=0;i < IconCount ;i++)
		{
			PointIcons pi = array.get(i);
			
			mScratch[0] = pi.ICONx ;
			mScratch[1] = pi.ICONy;
			mScratch[2] = 0;
			mScratch[3] = 1;
			prj.project(mScratch, 0, mScratch, 4);
			sx = mScratch[4];
			sy = mScratch[5];
			
			// Center the icon on the projected point
			int tx = (int) (sx - (drawWidth * 0.5f));
			// For example, sx 200 with drawWidth 24 gives a left edge of 188.
			int ty = (int) (sy - (drawHeight * 0.5f));	
			
			inView[i] = CheckInView((int)tx,(int)ty,screenWidth,screenHeight);	
			
			viewCount++;
			
			ICONx[i] = (short) tx;
			ICONy[i] = (short) ty;
			
		}		
		
		okToDraw = true;
		
	}
}
