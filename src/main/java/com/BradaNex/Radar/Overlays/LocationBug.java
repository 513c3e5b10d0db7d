/*
 * Draws the user's location as a marker on a radar canvas. SetPosition stores the radar and user
 * locations; UpdateView projects the user position through the current OpenGL model-view and
 * projection matrices into window coordinates; drawIcons paints the icons at that point on an
 * Android Canvas. A fair one-permit semaphore keeps UpdateView from rewriting the projected
 * coordinates and visibility flag while drawIcons is reading them. watchDog decides whether the
 * marker shows in the current second, which makes it blink. The three icons come from PNG files
 * under the app path and are reloaded whenever the style manager's icon scale changes.
 */
package com.BradaNex.Radar.Overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.location.Location;
import android.opengl.GLU;
import android.util.Log;

import com.BradaNex.Radar.Full.ColorStyleManager;
import com.BradaNex.Radar.Full.Constants;
import com.BradaNex.Radar.Full.CoordinateConversion;
import com.BradaNex.Radar.Full.Logger;
import com.BradaNex.Radar.Full.Projector;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.Semaphore;

public class LocationBug extends PolymorphBitmapHandler {
	
	private static boolean mVerbose = false;
	private static String mLogTag = LocationBug.class.getSimpleName();
	private static int VERTS = 4;
	private int user_max_icons = 1;
	private String iconfile1 = "";
	private String iconfile2 = "";
	private String iconfile3 = "";
	private int verticesToPlot=3;
	private int textures[] = new int[2];
	public boolean icon_heading_enabled;
	private float alpha;
	private float red;
	private float green;
	private float blue;
	private boolean BUSY;
	int [] cropRect = new int[4];
	private int mLastViewport[] = new int[1];
	private int mLastWidth; 
	private int mLastHeight; 
	private Projector mLastProj = new Projector();
	private Location mLastRadPos;
	private Location mLastPanCent;
	Paint mTextPaint = new Paint();
	float mLastZoom;
	/**
	 * Scale the current bitmaps were loaded at. UpdateView reloads whenever this differs from
	 * csm.iconScale, so the starting value of 5 forces a load unless the style manager also holds
	 * 5.
	 */
	private float mBmpScale = 5f;
	private Context mContext;
	private boolean mDataChanged;
	private boolean mLocationValid;
	private float[] lats = new float[1];
	private float[] lons = new float[1];
	/**
	 * Window x and y of each projected icon, filled by UpdateView and read by drawIcons under
	 * drawSemaphore.
	 */
	private float[] glux;
	private float[] gluy;
	/**
	 * Per-icon visibility: false when the user sits exactly on the radar position or projects
	 * outside the viewport.
	 */
	private boolean[] inView = new boolean[1];
	private float density;
		
	/**
	 * Half width and half height of each scaled bitmap, indexed like the bitmap slots and
	 * subtracted from the projected point so an icon is centred on it.
	 */
	private int[][] mBmpAdjust = new int[3][2];
	
	short[] iconlocx = new short[user_max_icons];
	short[] iconlocy = new short[user_max_icons];
	CoordinateConversion.XYLOC xy;
	private boolean unloadTextures;
	/**
	 * Fair binary semaphore shared by UpdateView and drawIcons so a draw never sees half-updated
	 * glux, gluy or inView.
	 */
	private final Semaphore drawSemaphore = new Semaphore(1, true);
	private int centericonx;
	private int centericony;
	private int centerbugx;
	private int centerbugy;
	private int bugoffsetx;
	private int bugoffsety;
	ColorStyleManager csm = new ColorStyleManager();
	public boolean okToPlot = false;
	private int drawBugWidth;
	private int drawBugHeight;
	private int drawWidth;
	private int drawHeight;
	int locicon;
	private CoordinateConversion cc;
	float heading = 0;
	float speed = 0;
	public boolean flashingenabled = true;
	private float []mScratch = new float[8];
	private int []cropRectBug = new int[4];
	/**
	 * Set by watchDog and checked by drawIcons; when false nothing is drawn that frame.
	 */
	private boolean mFlashOn;
	private boolean mBitmapLoadBusy;
	private Location mUserLoc;


	public boolean isFlashOn() {
		return(mFlashOn);
	}

	
	
	public LocationBug(Context context, float in_density){
		density = in_density/1.5f;
		if (mVerbose) Log.d(mLogTag, "Initialized Location Icon");
		// Both start at latitude 0.01 so UpdateView has objects to copy incoming coordinates into.
		mLastRadPos = new Location("");
		mLastPanCent = new Location("");
		mLastPanCent.setLatitude(.01);
		mLastRadPos.setLatitude(.01);
		mContext = context;
		// Slot 0 is the location dot, slot 1 the heading bug and slot 2 the heading ticks,
		// matching iconfile1 to iconfile3.
		mBitmap = new Bitmap[3];
		instanceName = "LocationPlotter";
		cc = new CoordinateConversion();
		iconfile1 = Constants.appPath + "icons/location_b.png";
		iconfile2 = Constants.appPath + "icons/hdgbug_b.png";
		iconfile3 = Constants.appPath + "icons/hdg_ticks_b.png";
		
		if (mUserLoc==null) mUserLoc = new Location("");
		
		csm.iconTransparency = 255;
		csm.active = true;
		okToPlot = false;
	}

	public void watchDog(long epochtime){
		if (mVerbose) Log.d(mLogTag, "WatchDog");
		if (flashingenabled){
			// Toggle the icon once per second
			if ((epochtime/1000L)%2 == 0){
				mFlashOn = true;
			} else {
				mFlashOn = false;
			}
		} else {
			mFlashOn = true;
		}
	}
	
	public void SetPosition(Location radarloc, Location userloc){
		mDataChanged = true;
		mLastRadPos = radarloc;
		mUserLoc = userloc; 
		// A null user location becomes an empty Location reporting latitude and longitude 0, so
		// later reads in UpdateView and drawIcons never hit null.
		if (mUserLoc == null) mUserLoc = new Location("");
		
		if (mVerbose) Log.i(mLogTag, String.format(Locale.US,"Position set %6.2f  %6.2f",mUserLoc.getLatitude(),mUserLoc.getLongitude()));

	}
	
	public void UpdateView(int[] viewport, Projector proj, Location radPos, Location pancent, int w, int h, float ZOOM){
		if (mVerbose) Log.i(mLogTag, "UpdateView");
		if ((radPos==null) || (pancent==null)){
			if (mVerbose) Log.d(mLogTag, "Radar position or pan center was null");
		}
		
		boolean acquired = false;
		try {
			if (mVerbose) Log.v(LsrPlot.LOG_TAG, "Semaphore Acquire");
			// Blocks while drawIcons holds the permit; okToPlot stays false until the new
			// projection is complete.
			drawSemaphore.acquire();
			acquired = true;
			okToPlot = false;
			
			if (mVerbose){
				Log.d(mLogTag,"PanCent " + pancent.getLatitude() + "/" + pancent.getLongitude());
				Log.d(mLogTag,"radPos " + radPos.getLatitude() + "/" + radPos.getLongitude());
				Log.d(mLogTag,"Dimens " + w + "/" + h);
			}
				
			// drawIcons pins csm.iconScale at 0.108 each frame, so after the first draw this
			// reload runs once and then only if the scale is changed elsewhere.
			if (mBmpScale != csm.iconScale){
				mBmpScale = csm.iconScale;
				scale = csm.iconScale;
				loadBitmaps();
				mDataChanged = true;
			}

			mLastViewport = viewport;
			mLastProj = proj;
			// Coordinates are copied into the held Location objects rather than replacing them.
			mLastRadPos.setLatitude(radPos.getLatitude());
			mLastRadPos.setLongitude(radPos.getLongitude());
			mLastPanCent.setLatitude(pancent.getLatitude());
			mLastPanCent.setLongitude(pancent.getLongitude());
			
			mLastWidth = w;
			mLastHeight = h;
			mLastZoom = ZOOM;
				
			lats = null;
			lons = null;
			// Sized by user_max_icons, which is 1, so only index 0 is filled below.
			lats = new float[user_max_icons];
			lons = new float[user_max_icons];
			glux = new float[user_max_icons];
			gluy = new float[user_max_icons];
			float[] win = new float[3];
			if (mVerbose){
				Log.d(mLogTag,"Plotting cities for ZOOM=" + ZOOM + " PanCenter " + mLastPanCent.getLatitude() + "/" + mLastPanCent.getLongitude() );
				Logger log = new Logger(mLogTag);
				log.writeLog(
						" PanCenter " + mLastPanCent.getLatitude() + "/" + mLastPanCent.getLongitude() + " RADPOS " + mLastRadPos.getLatitude() + "/" + mLastRadPos.getLongitude());

			}
			okToPlot = false;
			lats[0] = (float) mUserLoc.getLatitude();
			lons[0] = (float) mUserLoc.getLongitude();
			inView[0] = true;
			// Hide the icon when the user is exactly at the radar position
			if((mLastRadPos.getLatitude() == mUserLoc.getLatitude()) && (mLastRadPos.getLongitude() == mUserLoc.getLongitude()))
				inView[0] = false;

			// Gives the user's offset from the radar in GL units; gluProject receives it with axes
			// swapped and x negated.
			xy = cc.latLonToGl(mLastRadPos.getLatitude(), mLastRadPos.getLongitude(), lats[0], lons[0]);
			// Flip the Y translation temporarily for the projection, then restore it
			proj.mGrabber.mModelView[13] = proj.mGrabber.mModelView[13] * -1;
			GLU.gluProject(xy.y, -xy.x, 0, proj.mGrabber.mModelView, 0, proj.mGrabber.mProjection, 0, viewport, 0, win, 0);
			proj.mGrabber.mModelView[13] = proj.mGrabber.mModelView[13] * -1;
			// The short cast drops the fractional pixel, e.g. 123.8 becomes 123.
			glux[0] = (short) win[0];
			gluy[0] = (short) win[1];
			// viewport follows GL order x, y, width, height, so indexes 2 and 3 bound the visible
			// area.
			if(glux[0] < 0 || glux[0] > viewport[2])
				inView[0] = false;
			if(gluy[0] < 0 || gluy[0] > viewport[3])
				inView[0] = false;

		} catch (InterruptedException e1) {
			e1.printStackTrace();
			Logger log = new Logger(mLogTag);
			log.writeException(e1);
		} finally {
			// Release only if acquire succeeded, so an interrupted wait never hands back a permit
			// it did not take.
			if (acquired) drawSemaphore.release();
			if (mVerbose) Log.v(LsrPlot.LOG_TAG, "Semaphore Release");
		}
		// Set after the permit is released, so drawIcons may draw once this returns.
		okToPlot = true;
		if (mVerbose && xy != null) Log.i(mLogTag, String.format(Locale.US,"XY set %d  %d",xy.x, xy.y));
		
	}

	public void setVerbose(boolean b) {
		mVerbose = b;
	}
			
	private void loadBitmaps() {
		if (mVerbose) Log.d(mLogTag, "Load Bitmaps called");
		mBitmapLoadBusy = true;
		bitmapReady = false;
		int count=0;
		if (mVerbose) Log.d(mLogTag, "Recycling Bitmaps");
		// Old bitmaps are recycled before replacement to free their pixel memory.
		for(int q=0; q < getBitmap().length; q++){
			if(getBitmap()[q] != null){
				if(!getBitmap()[q].isRecycled())
					getBitmap()[q].recycle();
				mBitmap[q] = null;
			}
		}
		
		if (mVerbose) Log.d(mLogTag, "Loading new bitmaps");
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Decoder density scaling is turned off so the pixel size depends only on mBmpScale and
		// display density below.
		opts.inScaled=false;

		{		        
			File tst1 = new File(iconfile1);
			// A missing file returns at once, leaving bitmapReady false and mBitmapLoadBusy true,
			// and leaving this and later slots empty.
			if(tst1.exists()==false) {
				Logger log = new Logger(mLogTag);
				log.writeLog("Unable to find texture " + tst1.getAbsolutePath());
				bitmapReady=false;
				return;
			}
			Bitmap temp;
			temp = BitmapFactory.decodeFile(tst1.getAbsolutePath(), opts);
			// A failed decode leaves the slot null and is not counted, but loading carries on.
			if (temp!= null){
				// Example: a 64 px image at scale 0.108 on a density 3.0 display gives 64 * 0.108
				// * 3 = 20.736, truncated to 20.
				int height = (int) ((float)temp.getHeight()*mBmpScale*mContext.getResources().getDisplayMetrics().density);
				int width= (int)((float)temp.getWidth()*mBmpScale*mContext.getResources().getDisplayMetrics().density);
				// createScaledBitmap needs positive sizes, so a size that truncates to 0 becomes
				// 4.
				if (height==0) height = 4;
				if (width==0) width = 4;
				mBitmap[0] = Bitmap.createScaledBitmap(temp, width, height, true); 
				mBmpAdjust[0][0] = width/2;
				mBmpAdjust[0][1] = height/2;
				temp.recycle();
				count++;
			}
		}

		{		        
			File tst2 = new File(iconfile2);
			if(tst2.exists()==false) {
				Logger log = new Logger(mLogTag);
				log.writeLog("Unable to find texture " + tst2.getAbsolutePath());
				bitmapReady=false;
				return;
			}
			Bitmap temp;
			temp = BitmapFactory.decodeFile(tst2.getAbsolutePath(), opts);
			if (temp!= null){
				int height = (int) ((float)temp.getHeight()*mBmpScale*mContext.getResources().getDisplayMetrics().density);
				int width= (int)((float)temp.getWidth()*mBmpScale*mContext.getResources().getDisplayMetrics().density);
				if (height==0) height = 4;
				if (width==0) width = 4;
				mBitmap[1] = Bitmap.createScaledBitmap(temp, width, height, true); 
				mBmpAdjust[1][0] = width/2;
				mBmpAdjust[1][1] = height/2;
				temp.recycle();
				count++;
			}
		}
	
		{		        
			File tst3 = new File(iconfile3);
			if(tst3.exists()==false) {
				Logger log = new Logger(mLogTag);
				log.writeLog("Unable to find texture " + tst3.getAbsolutePath());
				bitmapReady=false;
				return;
			}
			Bitmap temp;
			temp = BitmapFactory.decodeFile(tst3.getAbsolutePath(), opts);
			if (temp!= null){
				int height = (int) ((float)temp.getHeight()*mBmpScale*mContext.getResources().getDisplayMetrics().density);
				int width= (int)((float)temp.getWidth()*mBmpScale*mContext.getResources().getDisplayMetrics().density);
				if (height==0) height = 4;
				if (width==0) width = 4;
				mBitmap[2] = Bitmap.createScaledBitmap(temp, width, height, true); 
				mBmpAdjust[2][0] = width/2;
				mBmpAdjust[2][1] = height/2;
				temp.recycle();
				count++;
			}
		}
		mBitmapLoadBusy = false;
		// Reached only when all three files exist, even if a decode returned null.
		bitmapReady = true;
		
		if (mVerbose){
			Log.d(mLogTag, "Bitmaps loaded " + count);
			Log.d(mLogTag, "bitmapReady " + bitmapReady);
			Log.d(mLogTag, "mBitmapLoadBusy " + mBitmapLoadBusy);
		}
	}

	public void UnloadTextures(){
		unloadTextures = true;
	}

	public void drawIcons(Canvas canvas) {
		// Reset on every frame, which fixes the scale that UpdateView compares against.
		csm.iconScale = 0.108f;
		csm.iconTransparency = 255;
		csm.active = true;

		if(okToPlot==false){
			if (mVerbose) Log.d(mLogTag, "Not OK TO PLOT");
		}

		if(!bitmapReady){
			if (mVerbose) Log.d(mLogTag, "Not Ready to Draw Icon");
		}
		
		if (mFlashOn){
			if((glux==null) || (gluy==null)){
				Logger logger = new Logger(mLogTag);
				logger.writeLog("Whoa, NULL glux or gluy");
			}
			// Drawing needs the projection arrays, a finished UpdateView and loaded bitmaps;
			// otherwise the frame is skipped silently.
			if ((glux != null) && (gluy != null) && (okToPlot == true) && (bitmapReady==true)){
			
				boolean acquired = false;
				try {
					drawSemaphore.acquire();
					acquired = true;
					mTextPaint.setAlpha(csm.iconTransparency); 			
					for (int i = 0; i < inView.length; i++) {
						if(this.inView[i]==true){
							// Heading bug is drawn only while moving
							if(getBitmap()!=null){
								if(!getBitmap()[1].isRecycled()){
									// Location speed is in metres per second; above 1.3 the
									// heading bug is drawn, below it the ticks, and at exactly 1.3
									// neither.
									if(mUserLoc.getSpeed() > 1.3){
										Bitmap bmp = getBitmap()[1];
										// Bearing is in degrees clockwise from north, so the bug
										// turns with the direction of travel.
										Bitmap rotatedBmp = RotateBitmap(bmp, mUserLoc.getBearing());
										// Pushes the bug out from the centre by half the dot's
										// width along the bearing.
										float[] xlate = TranslateOffset(mUserLoc.getBearing(),(float)(getBitmap()[0].getWidth()*.5));
										// The rotated copy is larger than the source for angles
										// off multiples of 90, so it is centred with its own width
										// and height, not mBmpAdjust.
										canvas.drawBitmap(rotatedBmp,glux[i] - rotatedBmp.getWidth()/2 + xlate[0], gluy[i] - rotatedBmp.getHeight()/2 + xlate[1], mTextPaint);
										// A new rotated bitmap is created each frame and freed
										// here.
										rotatedBmp.recycle();
									}
								}
							}
							if(getBitmap()!=null){
								if(!getBitmap()[0].isRecycled()){
									// Drawn after the bug so the dot sits on top of it.
									canvas.drawBitmap(getBitmap()[0], glux[i] - mBmpAdjust[0][0], gluy[i] - mBmpAdjust[0][1], mTextPaint);
								}
							}
							// Heading ticks are drawn only while stationary
							if(getBitmap()!=null){
								if(!getBitmap()[2].isRecycled()){
									if(mUserLoc.getSpeed() < 1.3){
										canvas.drawBitmap(getBitmap()[2], glux[i] - mBmpAdjust[2][0], gluy[i] - mBmpAdjust[2][1], mTextPaint);
									}
								}
							}
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					Logger log = new Logger(mLogTag);
					log.writeException(e);
				} finally {
					if (acquired) drawSemaphore.release();
				}
			}
		}
	}

	/**
	 * Returns a new bitmap sized to the bounding box of the source rotated by angle degrees; the
	 * caller owns and must recycle it.
	 */
	private static Bitmap RotateBitmap(Bitmap source, double angle)
	{
		Matrix matrix = new Matrix();

		matrix.setRotate((float) angle);
		matrix.postTranslate(0,source.getWidth());
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}

	private static float[] TranslateOffset(double angle, float offset){
		// Screen-space offset for a compass bearing with y pointing down, e.g. offset 10 at 0
		// degrees gives (0, -10), straight up, and at 90 degrees gives (10, about 0), to the
		// right.
		float[] xlate = {(float) (offset * Math.sin(Math.toRadians(angle))),(float) (-offset * Math.cos(Math.toRadians(angle)))};
		return xlate;
	}

}
