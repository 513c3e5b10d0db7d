package com.BradaNex.Radar.Overlays;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.location.Location;
import android.opengl.GLU;
import android.os.Bundle;
import android.util.Log;

import com.BradaNex.Radar.DataStructures.SnInfo;
import com.BradaNex.Radar.Full.ColorStyleManager;
import com.BradaNex.Radar.Full.Constants;
import com.BradaNex.Radar.Full.CoordinateConversion;
import com.BradaNex.Radar.Full.ExternalFileManager;
import com.BradaNex.Radar.Full.Logger;
import com.BradaNex.Radar.Full.Projector;
import com.BradaNex.Radar.Full.RadarMain;
import com.BradaNex.SpotterNetwork.SpotterNetworkPositions;
import com.BradaNex.Sql.SqlManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Semaphore;

/** 
* Handles the drawing and maintenance of SpotterNetwork data on the map.
*/
public class SpotterNetworkPlotter extends PolymorphBitmapHandler  {
    String WRKFILE; // Fully resolved path of the work file
    private final String filename = "tmp/spotternetwork.txt"; // Work file relative to the app path
    /**
     * A single fair permit is shared by UpdateView and both draw methods. Drawing therefore never
     * walks the list while it is being cleared and refilled.
     */
    private final Semaphore drawSemaphore = new Semaphore(1, true);
    private static SqlManager sql = null;
    private static float degreeLimit = 4;
    private Context mContext=null;
    private int[] mViewPort; // Latest viewport passed to UpdateView
    /**
     * Half-width in degrees of the lat/lon box searched around a point. A value of 4 gives an 8°
     * by 8° box.
     */
    double proximityDegrees = 4;
    private int SNCount;
    boolean mVerbose = false;
    private double closestlat;
    private double closestlon;
    private Projector mProj; // Latest projection passed to UpdateView
    private static String iconfile1 = "icons/greenbutton_a.png";
    private static String iconfile3 = "icons/greenbuttonv_a.png";
    private static String iconfile2 = "icons/redbutton_a.png";
    private static final int mNumberOfBitmaps=3;
    private int mLastWidth;
    private int mLastHeight;
    private float mLastZoom;
    private boolean mBitmapLoadBusy;
    /**
     * Holds one pair per icon: half width and half height of the scaled bitmap, used as the draw
     * offset.
     */
    private int [][] mBmpAdjust = new int[mNumberOfBitmaps][2];
    Paint mTextPaint = new Paint();
    private float mBmpScale = 5;
    public boolean disableMaps = false;
    public boolean okToPlot = false;
    public boolean FEATURE_ENABLED = false;
    private boolean mDataChanged = true;
    
    private int[] mLastViewport = new int[1];
    private Location mLastRadPos = new Location("");
    private Projector mLastProj = new Projector();
    private Location mLastPanCent = new Location("");
    private final String mLogTag = SpotterNetworkPlotter.class.getSimpleName();
    private Logger log = new Logger(mLogTag);
    private ArrayList <SnInfo> list = new ArrayList<SnInfo>(); // The array that maintains info on the marks.

    /**
    * Initializes this class with a context.
    * @param ct  Context for this to run within.
     * @param sq
    */
    public SpotterNetworkPlotter( Context ct, SqlManager sq) {
            mContext = ct;
            sql = sq;
            instanceName = "SNPlotter";
            WRKFILE = Constants.appPath + filename;
        	mBitmap = new Bitmap[mNumberOfBitmaps];
    }  
    
    /**
     * Deletes any spotternetwork items in the db that are older than the "epochtime" argument
     * @param epochtime
     */
    public void cleanSN(long epochtime){
        String TABLE = "SN2";       
        // Locale.US keeps %d as plain ASCII digits inside the SQL text. A locale with other digits
        // would produce a clause the database cannot parse.
        String WHERECLAUSE = String.format(Locale.US, "epochtime <= %d", epochtime);
        if(mVerbose) Log.d(mLogTag, "Removing entries older than " + epochtime);
        try{
                sql.db.delete(TABLE, WHERECLAUSE, null);
        } catch (Exception e){
                Log.e(mLogTag, "No SN table found");
            e.printStackTrace();
        }    
    }
    
    /**
     * Calling Download and Process downloads the latest SN items and then processes them into the db,
     * then removes entries older than two hours.
     * @param proj 
     * @param fm 
     * @param mRadPos 
    */
    public void DownloadAndProcess( Projector proj, ExternalFileManager fm, Location mRadPos){
    		// The context given to the constructor must be a RadarMain. Any other context makes
    		// this cast throw ClassCastException.
    		RadarMain rm = (RadarMain)this.mContext;
    		SpotterNetworkPositions snp = new SpotterNetworkPositions(mContext, rm.key_spotternetwork);  
    		snp.GetPositions(rm.sql,rm.key_spotternetwork);

            // Cutoff in epoch seconds. For example, a current time of 1,000,000 s gives a cutoff
            // of 1,000,000 - 7200 = 992,800.
            long limittime = System.currentTimeMillis()/(long)1000 - 3600*2;
    		cleanSN(limittime);
    }
    
    /**
     * drawIcons handles the drawing of the spotter network markers, called by the surface renderer
     * @param canvas Object of Canvas upon which to draw the icons
     * @param cm the colorStyleManager holds the settings for the map
     */
    public void drawSNIcons(Canvas canvas, ColorStyleManager cm){
        // okToPlot is set false before a rebuild starts and true only after the list is complete.
        // A half-built list is never drawn.
        if (list != null && okToPlot == false) return;
        
    	// bitmapReady is true only after all three icons are loaded. If any icon file is missing,
    	// no icons are drawn at all.
    	if( bitmapReady == false) return;	

    	boolean acquired = false;
    	try {
                drawSemaphore.acquire();       
                acquired = true;
                mTextPaint.setAlpha(cm.iconTransparency);

                // Draw each visible marker with the icon for its age.
                for (int i = 0; i < list.size(); i++){
                        SnInfo lab = (SnInfo) list.get(i);
        
                        if (lab.inview == false) continue;
        
                        if (lab.icontype == 0 && mBitmap[0] != null){
                                canvas.drawBitmap(mBitmap[0], lab.x-mBmpAdjust[0][0], lab.y-mBmpAdjust[0][1], mTextPaint);
                        }
                        else if (lab.icontype == 1 && mBitmap[1] != null){
                                canvas.drawBitmap(mBitmap[1], lab.x-mBmpAdjust[1][0], lab.y-mBmpAdjust[1][1], mTextPaint);
                        }
                        else if (lab.icontype == 2 && mBitmap[1] != null){
                                canvas.drawBitmap(mBitmap[2], lab.x-mBmpAdjust[2][0], lab.y-mBmpAdjust[2][1], mTextPaint);
                        }
                }                  
    	} catch (InterruptedException e){
    		log.writeException(e);
            e.printStackTrace();
    	} finally{
    	       if (acquired) drawSemaphore.release();
    	}        
    }

    /**
     * drawLabels draws the labels of visible markers, similar to drawIcons
     * @param canvas Object of Canvas upon which to draw the icons
     * @param cm the colorStyleManager holds the settings for the map
     */
    public void drawSNLabels(Canvas canvas, ColorStyleManager cm){
    	if (list != null && okToPlot == false) return; 

    	boolean acquired = false;
    	try {
                drawSemaphore.acquire();
                acquired = true;
                Paint labelPaint= new Paint();
                labelPaint.setColor(cm.color);
                // The +0.5f rounds the scaled font size to the nearest pixel once it is truncated.
                // For example, 12 sp at density 1.5 gives 18.5, which rounds to 18.
                labelPaint.setTextSize((float) (cm.fontsize * mContext.getResources().getDisplayMetrics().density + 0.5f));
                labelPaint.setTypeface(cm.typeface);

                float density = (float) mContext.getResources().getDisplayMetrics().density;
                float standardsize = (float) (cm.fontsize * mContext.getResources().getDisplayMetrics().density + 0.5f); 

                if(cm.textShadow){
                    // The shadow radius is one sixth of the text size, so a 30 px font gets a 5 px
                    // shadow.
                    float shadowingval = standardsize/6;
                    labelPaint.setShadowLayer(shadowingval, 0,0,cm.textShadowColor);
                }
                else labelPaint.setShadowLayer(0,0,0,0x0000);

                float x=0;
                x = standardsize / 2;float yadj = 0;
                float xadj=0;
                // Alignment follows the sign of the X offset, so the text grows away from the
                // icon. A positive offset puts text to the right, a negative one to the left, and
                // zero centers it.
                if (cm.labelXOffset > 0)        labelPaint.setTextAlign(Paint.Align.LEFT);
                else if (cm.labelXOffset < 0)   labelPaint.setTextAlign(Paint.Align.RIGHT);
                else                            labelPaint.setTextAlign(Paint.Align.CENTER);
                xadj = cm.labelXOffset * density;
                yadj = cm.labelYOffset * density;         

                // Draw the name of each visible marker.
                for (int i = 0; i < list.size(); i++) {
                    SnInfo lab = (SnInfo) list.get(i);

                    if (lab.name != null && lab.inview == true){
                        // The Y offset is subtracted, so a positive labelYOffset moves the label
                        // up on the canvas.
                        canvas.drawText(lab.name, lab.x+xadj, lab.y-yadj,labelPaint);
                    }
                }         
    	} catch (InterruptedException e){
    		e.printStackTrace();
    		log.writeException(e);
    	} finally{
    	       if (acquired) drawSemaphore.release();
    	}        
    }

    /**
     * This scans the SN2 table for the nearest SN to this position within a tolerance.
     * @param loc     Tap location for reference point
     * @param tolerance     Maximum range from tap
     * @return Marker id of the nearest SN within range or -1 for none
     */
    public int getClosest(Location loc, float tolerance){
        Cursor cur = null;
        SnInfo sndat = new SnInfo();
        RectF rec = new RectF();
        float distance = 0;
        rec.top =(float) (loc.getLatitude() + proximityDegrees);   
        rec.bottom = (float) (loc.getLatitude() - proximityDegrees);
        rec.left = (float) (loc.getLongitude() - proximityDegrees);
        rec.right = (float) (loc.getLongitude() + proximityDegrees);        

        // Select the closest point
        
        String query = String.format(Locale.US,"select *,(abs(lat-(%f))+abs(lon-(%f))) as distance from SN2 where lat > %.3f and lat < %.3f and lon > %.3f and lon < %.3f order by distance asc limit 1" 
        		,loc.getLatitude(),loc.getLongitude(), rec.bottom, rec.top, rec.left, rec.right);
        		
        // With the database closed there is nothing to search, so the result is "no marker".
        if(sql.db.isOpen() == false) return -1;
        try{
                cur = sql.db.rawQuery(query, new String[] {});

        }
        catch(Exception e){
                Log.e(mLogTag, "Error in query:" + query);
                try{cur.close();} catch (Exception e1){e1.printStackTrace();}
                e.printStackTrace();
        }

        if (cur == null) return -1; // No items.
        if (cur.getCount() == 0){
            try{cur.close();} catch (Exception e){e.printStackTrace();}
            return -1;   
        }
        // Now find the marker with the closest distance to the tap.            
        try {
            while (cur.moveToNext()) {
                sndat.id = cur.getInt(cur.getColumnIndex("marker")); 
                // Because of "limit 1" this loop runs at most once. sndat.id and distance hold
                // that single row.
                distance = Float.parseFloat(cur.getString(cur.getColumnIndex("distance")).trim());  // This is a one-cycle kind of deal as we only get one point
            }
        } catch (Exception e){
            e.printStackTrace();
                Log.e(mLogTag, "LSR Count" + SNCount + " lengths " + list.size());
        }
        try{cur.close();} catch (Exception e1){e1.printStackTrace();}

        // 60 nautical miles a degree, 6076.12 feet per nautical mile, 3.281 feet per metre.
        distance = 60.0f * distance * 6076.12f / 3.281f; // in metres
        
        // The caller's tolerance is multiplied by display density before the comparison. On a
        // density 2 screen a tolerance of 500 becomes 1000.
        float mytolerance = tolerance * (float)mContext.getResources().getDisplayMetrics().density;
        if (distance > mytolerance) return -1;
        
        Log.i(mLogTag, "Distance = " + distance + "  Tolerance=" + mytolerance + " Returning " + sndat.id);
        return sndat.id;
    }

    /**
     * Returns the stored closest position.
     * @param fm     FileManagerObject
     * @param touchloc     Tap location for reference point
     * @param touchtolerance     Maximum range from tap
     * @return Bundle holding the latitude and longitude
     */    
    public Bundle getClosestBundle(ExternalFileManager fm, Location touchloc, float touchtolerance){           

        Bundle b = new Bundle();
        b.putDouble("Latitude", closestlat);
        b.putDouble("Longitude", closestlon);

        return b;
    }
    
    /**
     * This loads the bitmap payloads for the map icons.
     */
    private void loadBitmaps(){
    	mBitmapLoadBusy = true;
    	bitmapReady = false;
    	int num = 0;
    	
	    // Recycle the array if needed, and iterate over all icons
		for (int i = 0; i < getBitmap().length; i++){
			if (getBitmap()[i] != null){
				if (!getBitmap()[i].isRecycled()) 
					getBitmap()[i].recycle();
		    	mBitmap[i] = null;
			}
		}
	    
	    BitmapFactory.Options opts = new BitmapFactory.Options(); 
	    // inScaled = false decodes at the file's own pixel size. All scaling is then done once,
	    // below, by mBmpScale and density.
	    opts.inScaled = false;
	    
        // 0: Load the texture file
        File f = new File(Constants.appPath + iconfile1);
        // A missing icon ends loading with bitmapReady false, which keeps drawSNIcons from drawing
        // anything.
        if(!f.exists()){
        	Logger log = new Logger(mLogTag);
        	log.writeLog("Unable to find texture " + f.getAbsolutePath());
        	bitmapReady = false;
            return;
        }
        
        Bitmap tmp = BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
        // The target size is the source size × mBmpScale × density. For example, an 8 px icon at
        // scale 5 and density 2 becomes 80 px.
        int h = (int) (tmp.getHeight() * mBmpScale * mContext.getResources().getDisplayMetrics().density );
        int w = (int) (tmp.getWidth() * mBmpScale * mContext.getResources().getDisplayMetrics().density );
        mBitmap[0] = Bitmap.createScaledBitmap(tmp, w, h, true);
        // Half the width and height are stored so the icon is drawn centered on the marker's
        // screen point.
        mBmpAdjust[0][0] = w / 2;
        mBmpAdjust[0][1] = h / 2;
        tmp.recycle();
        num++;
        
        // 1: Load the texture file
        File f1 = new File(Constants.appPath + iconfile2);
        if(!f1.exists()){
                Log.e(mLogTag, "Unable to find texture " + f1.getAbsolutePath());
                bitmapReady = false;
            return;
        }
        
        tmp = BitmapFactory.decodeFile(f1.getAbsolutePath(), opts);
        h = (int) (tmp.getHeight() * mBmpScale * mContext.getResources().getDisplayMetrics().density );
        w = (int) (tmp.getWidth() * mBmpScale * mContext.getResources().getDisplayMetrics().density );
        mBitmap[1] = Bitmap.createScaledBitmap(tmp, w, h, true);
        mBmpAdjust[1][0] = w / 2;
        mBmpAdjust[1][1] = h / 2;
        tmp.recycle();
        num++;
        
        // 2: Load the texture file
        File f2 = new File(Constants.appPath + iconfile3);
        if(!f2.exists()){
                Log.e(mLogTag, "Unable to find texture " + f2.getAbsolutePath());
                bitmapReady = false;
            return;
        }
        
        tmp = BitmapFactory.decodeFile(f2.getAbsolutePath(), opts);
        h = (int) (tmp.getHeight() * mBmpScale * mContext.getResources().getDisplayMetrics().density );
        w = (int) (tmp.getWidth() * mBmpScale * mContext.getResources().getDisplayMetrics().density );
        mBitmap[2] = Bitmap.createScaledBitmap(tmp, w, h, true);
        mBmpAdjust[2][0] = w / 2;
        mBmpAdjust[2][1] = h / 2;
        tmp.recycle();
        num++; 
        
        Log.d(mLogTag,"Bitmaps loaded " + num);
        
        mBitmapLoadBusy = false;
    	bitmapReady = true;
        
        if(mVerbose) {
        	Log.d(mLogTag,"Bitmaps loaded " + num); Log.d(mLogTag,"bitmapReady " + bitmapReady);
        	Log.d(mLogTag,"mBitmapLoadBusy " + mBitmapLoadBusy);
        }
    } 

    /**
     * Sets the label color.
     * @param argbColor  Color of the labels
     */
    public void setLabelColor(int argbColor){
        mTextPaint.setColor(argbColor);
    }

    /**
     * Sets the Verbosity level for debugging.
     * @param v Set to true for logging. 
     */
    public void setVerbose(boolean v){
        mVerbose = v;
    }

    /**
     * Rebuilds the list of spotter markers and their screen positions for the current view.
     * @param viewport     The current viewport size in pixels. 
     * @param proj     The current projection.
     * @param radPos   The current radar position
     * @param pancent  The current center of the pan window
     * @param w        The width in pixels
     * @param h        The height in pixels
     * @param ZOOM     The radar zoom
     * @param d        The display parameters object
     * @return         True if we have an error.
     * Returns false if successful and true if a problem. 
      */
    public boolean UpdateView(int[] viewport, Projector proj, Location radPos, Location pancent, int w, int h, float ZOOM, ColorStyleManager d) {       
        boolean acquired = false;
        try {
            drawSemaphore.acquire();
            acquired = true;

            // The list is emptied on every call, including calls that return early. After an early
            // return there is nothing to draw until the next successful rebuild.
            list.clear();

            // Icons are decoded and rescaled only when the icon scale setting changes, not on
            // every view update.
            if (mBmpScale != d.iconScale ){
                mBmpScale = d.iconScale;
                scale = d.iconScale;
                loadBitmaps();
                mDataChanged = true;
            }

            mDataChanged = false;
            mLastViewport = viewport;
            mLastProj = proj;
            mLastRadPos.setLatitude(radPos.getLatitude());
            mLastRadPos.setLongitude(radPos.getLongitude());
            mLastPanCent.setLatitude(pancent.getLatitude());
            mLastPanCent.setLongitude(pancent.getLongitude());
            mLastWidth = w;
            mLastHeight = h;
            mLastZoom = ZOOM;

            mViewPort = viewport;
            mProj = proj;
            mLastWidth = w; // Width and height of window 
            mLastHeight = h;
            float win[] = new float[3];
            long start = System.currentTimeMillis();            
            // A null radar position counts as an error (true). The list has already been cleared
            // at this point.
            if( radPos == null){
                    return true;
            }
            
            okToPlot = false;
            SNCount = 0;        
            Cursor cur = null; // Cursor for db operations
            CoordinateConversion cc = new CoordinateConversion();      

            proximityDegrees = 4;
            RectF rec = new RectF();
            rec.top =(float) (radPos.getLatitude() + proximityDegrees);   
            rec.bottom = (float) (radPos.getLatitude() - proximityDegrees);
            rec.left = (float) (radPos.getLongitude() - proximityDegrees);
            rec.right = (float) (radPos.getLongitude() + proximityDegrees);

            // This clamps the query box to ±degreeLimit around the radar. With both limits at 4,
            // these clamps leave the box unchanged.
            if (rec.top    > radPos.getLatitude()  + degreeLimit) rec.top  = (float) (radPos.getLatitude() + degreeLimit);
            if (rec.bottom < radPos.getLatitude()  - degreeLimit) rec.bottom  = (float) (radPos.getLatitude() - degreeLimit);
            if (rec.left   < radPos.getLongitude() - degreeLimit) rec.left = (float) (radPos.getLongitude() - degreeLimit);
            if (rec.right  > radPos.getLongitude() + degreeLimit) rec.right = (float) (radPos.getLongitude() + degreeLimit); 

            // Rows up to 3 hours old are read, but the age rules below hide anything one hour old
            // or more. DownloadAndProcess deletes rows older than two hours.
            long limittime = (long)(System.currentTimeMillis()/(long)1000 - 60*60*3 ); // Go back 3 hours in time

            String query = String.format(Locale.US,"select * from SN2 where lat > %.3f and lat < %.3f and lon > %.3f and lon < %.3f  and epochtime > %d " 
                                                 ,rec.bottom, rec.top, rec.left, rec.right, limittime);

            // A closed database also counts as an error, and the list stays empty.
            if(sql.db.isOpen() == false){
                    return true;
            }

            try{
                    cur = sql.db.rawQuery(query, new String[] {});
            }
            catch(Exception e){
            	e.printStackTrace();
                try{cur.close();} catch (Exception e1){e1.printStackTrace();}
            }

            // A null cursor means rawQuery threw. The method reports an error rather than an empty
            // result.
            if (cur == null){
                return true; // No items.
            }
            
            SNCount = cur.getCount();
            SnInfo lab;
            int idx = 0;

            while (cur.moveToNext()) {
                lab = new SnInfo();
                
                try{
                    lab.usertype = "1";
                } catch (Exception e){
                    e.printStackTrace();
                }
                
                try{ 
                    lab.lat = Float.parseFloat( cur.getString(cur.getColumnIndex("lat")).trim() ); 
                } catch (NumberFormatException e){
                    Logger log = new Logger(mLogTag);
                    log.writeException(e);
                    e.printStackTrace();
                } 
                try{
                    lab.lon = Float.parseFloat( cur.getString(cur.getColumnIndex("lon")).trim()); 
                } catch (NumberFormatException e){
                    Logger log = new Logger(mLogTag);
                    log.writeException(e);
                    e.printStackTrace();
                } 
                try{
                    lab.direction =  (short) Integer.parseInt( cur.getString(cur.getColumnIndex("dir")).trim()); 
                } catch (NumberFormatException e){
                    Logger log = new Logger(mLogTag);
                    log.writeException(e);
                    e.printStackTrace();
                } 
                try { 
                    lab.id = Integer.parseInt(cur.getString(cur.getColumnIndex("marker")).trim()); 
                    lab.name = cur.getString(cur.getColumnIndex("last")).trim(); 
                } catch (Exception e){
                    Logger log = new Logger(mLogTag);
                    e.printStackTrace();
                    log.writeException(e);
                }
                boolean video = false;
                try{ 
                    lab.epochtime =  cur.getLong(cur.getColumnIndex("epochtime")); 
                } catch (Exception e){
                    Logger log = new Logger(mLogTag);
                    log.writeException(e);
                    e.printStackTrace();
                } 

                lab.inview = true;
                // Age in seconds against the time this rebuild started. Under 900 s (15 min) a
                // marker gets icon 0, from 900 s up to 3600 s it gets icon 1, and from 3600 s on
                // it is hidden.
                long deltat = (long)(start/1000) - lab.epochtime;

                if (deltat < 900) {
                    try {
                        lab.icontype = 0;
                        if (video == true) lab.icontype = 2;
                    } catch (Exception e) {
                        Logger log = new Logger(mLogTag);
                        log.writeException(e);
                        e.printStackTrace();
                    }
                }

                if (deltat >= 900 && deltat < 3600){ 
                    try{ 
                        lab.icontype = 1;
                    } catch (Exception e){
                        Logger log = new Logger(mLogTag);
                        log.writeException(e);
                        e.printStackTrace();
                    }
                }
                if (deltat >= 3600) {
                    try{
                        lab.inview = false;
                    } catch (Exception e) {
                        Logger log = new Logger(mLogTag);
                        log.writeException(e);
                        e.printStackTrace();
                    }
                }

                // Project the marker position to screen coordinates.
                CoordinateConversion.XYLOC xy = cc.latLonToGl(radPos.getLatitude(), radPos.getLongitude(), lab.lat,lab.lon);
                // gluProject is fed the shared model-view matrix with its Y translation (index 13)
                // negated. The same term is negated again right after the call, so each marker
                // leaves the matrix as it found it.
                mProj.mGrabber.mModelView[13] = mProj.mGrabber.mModelView[13] * -1.0f;

                // The conversion output is fed as (y, -x), which swaps the axes before projecting.
                // win[0] and win[1] come back in viewport pixels.
                GLU.gluProject( xy.y, -xy.x, 0,
                        mProj.mGrabber.mModelView, 0,
                        mProj.mGrabber.mProjection, 0,
                        mViewPort, 0,
                        win, 0);
                
                // This restores the sign of mModelView[13]. Skipping it would flip the translation
                // on every other marker and leave the shared matrix changed for its other users.
                mProj.mGrabber.mModelView[13] = mProj.mGrabber.mModelView[13] * -1.0f;
                // Window coordinates are truncated to short pixels before the bounds test.
                lab.x = (short) win[0];
                lab.y = (short) win[1];

                // mViewPort holds x, y, width and height, so [2] and [3] are the pixel width and
                // height. Markers projected outside that box stay in the list but are not drawn.
                if ((lab.x < 0 || lab.x > mViewPort[2])) lab.inview = false;
                if ((lab.y < 0 || lab.y > mViewPort[3])) lab.inview = false;   

                list.add(lab);
                idx++;
            }

            try{cur.close();}catch (Exception e){e.printStackTrace();}
            if (mVerbose){
                Log.d(mLogTag, "ProximityDegrees " + proximityDegrees + " Total SN " + SNCount + " IndexCount " + idx + " Time " + (System.currentTimeMillis()-start) + " ZOOM " + ZOOM);
            }
        okToPlot = true;
        } catch (InterruptedException e) {
            log.writeException(e);
            e.printStackTrace();
            return true;
        } finally{
            if (acquired) drawSemaphore.release();
        }
        // false means the list was rebuilt and okToPlot is now true.
        return false;
    }

     
}
