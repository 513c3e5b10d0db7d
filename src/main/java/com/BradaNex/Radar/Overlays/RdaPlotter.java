/*
 * Draws weather-radar site icons and their id labels onto Android canvases, and keeps each site's
 * last status time in the RDAINFO table. UpdateView queries the sites inside a box around the pan
 * center and projects each one to window pixels through the projector's model-view and projection
 * matrices. It then fills the parallel arrays glux, gluy, name, inView, mIconType and dataInvalid,
 * which drawIcons and drawLabels read on later calls. DownloadAndProcess fetches a status file on
 * a background thread, and ProcessNexradTimes then writes each site's time into the database and
 * triggers a re-render through RadarMain. drawSemaphore keeps UpdateView and that database pass
 * from overlapping.
 */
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.BradaNex.Internet.PYKFile;
import com.BradaNex.Radar.Full.ColorStyleManager;
import com.BradaNex.Radar.Full.Constants;
import com.BradaNex.Radar.Full.CoordinateConversion;
import com.BradaNex.Radar.Full.Logger;
import com.BradaNex.Radar.Full.Projector;
import com.BradaNex.Radar.Full.RadarMain;
import com.BradaNex.Radar.Full.Tools;
import com.BradaNex.Sql.SqlManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Semaphore;

    public class RdaPlotter extends PolymorphBitmapHandler {

        /**
         * Caps the search half-width, and keeps the query box within this many degrees of the
         * radar position on each side.
         */
        private static final double degreeLimit = 90.0;
        // Right now maintaining 2 copies of the actual values.  Ultimately might
        // discard some of this and keep only glux, gluy
        private boolean mStatusDataValid;
        /**
         * Set true when loadBitmaps starts; cleared only after all four icon files have loaded.
         */
        private boolean mBitmapLoadBusy;
        /**
         * Age limit of 1200 seconds (60 * 20). A site whose status timestamp is older than this
         * counts as down or stale.
         */
        private static final long min20 = 60 * 20;  // Min in seconds
        private int[] textures = new int[3];

        /**
         * Half-width in degrees of the site query box; UpdateView recomputes it from ZOOM on every
         * call.
         */
        private double proximityDegrees = 6.0;
        public  boolean disableMaps = false;
        public  boolean okToPlot = false;
        private String shapeTarget = null;
        public float ZOOM = 1.0f;
        private int[] cropRect = new int[4];
        private float[] mScratch = new float[8];
        private boolean texturesLoaded = false;

        /**
         * Fair semaphore with a single permit. UpdateView and the status pass in
         * GrabData.onPostExecute both take it, so the site arrays are never rebuilt while RDAINFO
         * timestamps are being rewritten.
         */
        private final Semaphore drawSemaphore = new Semaphore(1, true);
        private static final String mLogTag = RdaPlotter.class.getSimpleName();
        private Logger log = new Logger(mLogTag);
        /**
         * The constructor sizes these to maxrdaPoints, but lats and lons are replaced by arrays of
         * exactly IconCount entries on each UpdateView that reaches the query.
         */
        public float[] lats;
        public float[] lons;
        public int[] xdelta;
        public int[] ydelta;
        public short[] justifications;

        private short[] iconlocx;
        private short[] iconlocy;
        /**
         * Set only by SetScreenSize and read only by CheckInView.
         */
        private int screenWidth;
        private int screenHeight;
        private boolean[] inView;
        private short[] rdatype;
        private int rdapointcount = 0;

        private Projector mProj;
        private int mLastHeight;
        private int mLastWidth;
        private int mViewPort[];
        private float mLastZoom;
        private boolean mDataChanged = true;
        private int[] mLastViewport = new int[1];
        private Location mLastRadPos = new Location("");
        private Projector mLastProj = new Projector();
        private Location mLastPanCent = new Location("");

       /**
        * Number of rows the last UpdateView query returned; it sizes glux, gluy, name, inView,
        * lats, lons, mIconType and dataInvalid.
        */
       private  int   IconCount;
       /**
        * Window x and y of each site as returned by gluProject, truncated to whole pixels.
        * drawIcons and drawLabels use them as canvas coordinates.
        */
       private  float []glux;
       private  float []gluy;


       /**
        * Holds one site's position, type, screen position and id together.
        */
       public class PointInfo{
          double lat;
          double lon;
          short type;
          short x;
          short y;
          String name;
       }
       private Context mContext;
       private String[] name;
       /**
        * True for a site whose stored lastTimeStamp is nonzero and more than min20 seconds old;
        * drawIcons uses it to show the outage marker.
        */
       private boolean[] dataInvalid;
       // Type is 0 if WSR88D; 1 if TDWR
       private short[] mIconType;
       ArrayList<PointInfo> rdaa = new ArrayList<PointInfo>();
       private Location radarLocation;
       /**
        * Appended to Constants.appPath to form WRKFILE.
        */
       private static final String filename = "radar_site.dat";
       private SqlManager mSql;
       /**
        * Length of the arrays allocated in the constructor.
        */
       private int maxrdaPoints = 300;


       /**
        * Paths are relative to Constants.appPath. loadBitmaps puts them into bitmap slots 0 to 3
        * in this order; slot 3, the outage marker, is drawn under a site icon.
        */
       private static String iconfile1= "icons/r88d_a.png";
       private static String iconfile2= "icons/tdwr_a.png";
       private static String iconfile3= "icons/bluebutton_a.png";
       private static String iconfile4 = "icons/rdaots.png";

       private Bitmap iconbitmap;

       private Paint mIconPaint = new Paint();
       private boolean mVerbose = false;

       // Bitmap handling variables

       private int[][] mBmpAdjust;
       private int drawHeight;
       private int drawWidth;
       private String WRKFILE;

       /**
        * mBitmap gets one slot per icon file. mBmpScale starts at 5.0, and UpdateView compares it
        * with cm.iconScale to decide when to reload the bitmaps.
        */
       private int mNumBitmaps = 4;
       private float mBmpScale = 5.0f;


         /**
          *
          * @param ct context
          * @param sql SQL manager - acts as data source for RDA point locations
          */
         public RdaPlotter(Context ct, SqlManager sql){
              // Only allocates storage here; no bitmaps are decoded. loadBitmaps runs only from
              // UpdateView, when cm.iconScale differs from mBmpScale.
              super();
              this.mSql = sql;
              this.mContext = ct;
              iconlocx = new short[maxrdaPoints];
              iconlocy = new short[maxrdaPoints];
              inView = new boolean[maxrdaPoints];
              rdatype = new short[maxrdaPoints];
              lats = new float[maxrdaPoints];
              lons = new float[maxrdaPoints];
              xdelta = new int[maxrdaPoints];
              ydelta = new int[maxrdaPoints];
              justifications = new short[maxrdaPoints];


              instanceName = "RdaPlotter";
              WRKFILE = Constants.appPath + filename;
              this.mBitmap = new Bitmap[mNumBitmaps];
              this.mBmpAdjust = new int[mNumBitmaps][2];

         }


    public void SetScreenSize(int w, int h){
      screenWidth = w;
      screenHeight = h;
    }


         /*
          * Returns true if point is within a region slightly larger than
          * the screen size to allow icons to be drawn even if the center
          * is slightly off screen.
          */

    private boolean CheckInView(int x, int y){
      if(x < -50 || x > screenWidth || y < -50 || y > screenHeight){
         return false;
      }
      return true;
    }


    public void setVerbose(boolean v){
      this.mVerbose = v;
    }


    /**
     * Each line of the status file is "siteId:unixSeconds". Every site's time goes into RDAINFO
     * inside one transaction. A site is reported as down when its time is more than min20 seconds
     * old, and the user is told when that site is the selected radar.
     */
    public void ProcessNexradTimes(){
       if(mVerbose)Log.i(mLogTag,"Process Nexrad Times");
       Logger log = new Logger(mLogTag);
       log.writeLog("Process Nexrad times");
       // This must be the file that GrabData downloads before calling here; if it is absent,
       // nothing in the database changes.
       String filename =  Constants.appPath + "/tmp/radstat.dat";
       File file = new File(filename);
       if(!file.exists()){
          new Logger(mLogTag).writeLog("The file does not exist "+filename);
          return;
       }
       // In seconds, to match the timestamps in the file.
       long timenow = System.currentTimeMillis() / 1000L;                           //Get current unix timestamp
       BufferedReader bufRdr = null;
       try {
          bufRdr = new BufferedReader(new FileReader(file),16384);
       } catch (FileNotFoundException e1) {
          e1.printStackTrace();
          if(mVerbose) Log.d(mLogTag, "Error Opening rda Point Info File");
       }
       String line;
       // Every update from this file is committed together, or none is.
       mSql.db.beginTransaction();
       String downlist = "";
       try {
          while ((line=bufRdr.readLine())!= null) {	//Read from the file
             String[] sitedata= line.split(":");
             long sitetime=Long.parseLong(sitedata[1]);
             // Example: timenow 10000 and sitetime 8700 differ by 1300, which is over 1200, so the
             // site goes into downlist.
             if(timenow-sitetime>min20){          // The current site is down
                downlist = downlist + sitedata[0] + " ";
                // The cast requires mContext to be a RadarMain.
                final RadarMain rm = (RadarMain) mContext;

                    // If the downed site is the current selected radar, we need to tell the user
                    if(rm.mCurrentSelectedRadar.substring(1).toLowerCase(Locale.US).equals(sitedata[0].toLowerCase(Locale.US))){
                       Log.d(mLogTag,"Notify user that site "+ sitedata[0] + " is down  filemod " + (System.currentTimeMillis() - file.lastModified()));
                       // mStatusDataValid is set only when GrabData's download returned 0, so the
                       // warning is shown only for status data fetched in this run.
                       if(mStatusDataValid){
                        // Toasts must be shown on the UI thread, so the message is posted there
                        // through the activity.
                        rm.runOnUiThread(new Runnable(){
                            @Override
                            public void run(){
                               rm.sendToast("Check radar timestamp.\n This site may be down.\n  Consider selecting another nearby site.");
                                }
                             });
                       } else {
                          Log.d(mLogTag,"Notify user RDA status timestamp too old to use");
                       }
                    }    // End notify user of possible site down
                }       // End check for down site
             // Site id comes from the downloaded file, so it is bound rather than formatted into the statement
             String sql = "UPDATE RDAINFO set lastTimeStamp = ? where id like ?;";
                // The LIKE pattern has a leading wildcard, so any id ending with the file's site
                // id is updated.
                mSql.db.execSQL(sql, new Object[]{String.valueOf(sitetime), "%" + sitedata[0]});  //Update db time for current site
                if(mVerbose) Log.i(mLogTag,"SQL "+sql);

          }

             log.writeLog("Sites down " + downlist);
             // Reached only after every line has been read. A malformed line throws into the catch
             // below, and then the whole batch rolls back.
             mSql.db.setTransactionSuccessful();
             bufRdr.close();
             }
         catch (Exception e1) {
            log.writeException(e1);
            e1.printStackTrace();
            try {
               bufRdr.close();
            } catch (Exception e2) {
                 e2.printStackTrace();
                 log.writeException(e2);
            }
         } finally {
            // Commits when setTransactionSuccessful ran and rolls back otherwise, on both the
            // normal and the exception path.
            mSql.db.endTransaction();
         }
    }

    /**
     * Downloads the RDA status file in the background and processes it when done.
     */

    public void DownloadAndProcess(){
       // The bundle handed to the task is not read by doInBackground; the work and the processing
       // happen in GrabData.
       if(mVerbose) Log.i(mLogTag,"Download and Process");
       Bundle b = new Bundle();
       new GrabData().execute(b);
    }

    /**
     * Rebuilds the site arrays for the current view while holding drawSemaphore. Returns false
     * only when the query found at least one site. It returns true on the early exits (null radar
     * position, closed database, null cursor, interrupted wait) and when no sites were found. On
     * those early exits the arrays from the previous call are kept.
     */
    public boolean UpdateView(int[] viewport, Projector proj,  Location radPos, Location pancent, int w, int h, float ZOOM,ColorStyleManager cm){
       boolean acquired = false;
       try {
          this.drawSemaphore.acquire();
          acquired = true;

          // A change of icon scale decodes and rescales all four bitmaps again.
          if (mBmpScale != cm.iconScale) {
             mBmpScale = cm.iconScale;
             scale = cm.iconScale;
             this.loadBitmaps();
             mDataChanged = true;
          }
          mDataChanged = false;
          mLastViewport = viewport;
          mLastProj = proj;
          if(radPos == null){
             new Logger(mLogTag).writeLog("RadPos Null");
             return true;
          }   // fix np pointer exceptions
          // With no pan center, the search box is centered on the radar itself.
          if(pancent == null){
             pancent = radPos;
          }
          mLastRadPos.setLatitude(radPos.getLatitude());
          mLastRadPos.setLongitude(radPos.getLongitude());


          mLastPanCent.setLatitude(pancent.getLatitude());
          mLastPanCent.setLongitude(pancent.getLongitude());


          mLastWidth = w;
          mLastHeight = h;
          mLastZoom = ZOOM;

          mViewPort = viewport;
          mProj = proj;
          mLastWidth = w;
          mLastHeight = h;
          long currentTime = System.currentTimeMillis()/1000l;
          float[] win = new float[3];
          System.currentTimeMillis();

          okToPlot = false;
          IconCount = 0;
          CoordinateConversion cc = new CoordinateConversion();

          // proximityDegrees works out to 1 / ZOOM. For example, ZOOM 1 gives refDistance 0.1 and
          // a half-width of 1.0 degree, while ZOOM 0.01 gives 100 degrees, which the cap below
          // cuts to 90.
          double refDistance = 100 / ZOOM / 1000f;
          proximityDegrees = (float) (10.0 * refDistance);
          // if we selected too large an area, truncate it to the limit

          if (this.proximityDegrees > degreeLimit)
             this.proximityDegrees = degreeLimit;


          RectF rec = new RectF();
             // Latitude grows upward, so top holds the larger latitude.
             rec.top = (float) (pancent.getLatitude() + (this.proximityDegrees));
             rec.bottom = (float) (pancent.getLatitude() - (this.proximityDegrees));
             rec.left = (float) (pancent.getLongitude() - (this.proximityDegrees));

             rec.right = (float) (pancent.getLongitude() + (this.proximityDegrees));
          // Make sure we don't exceed the current radar range

          if (rec.top > radPos.getLatitude() + degreeLimit)
             rec.top = (float) (radPos.getLatitude() + degreeLimit);
          if (rec.bottom < radPos.getLatitude() - degreeLimit)
             rec.bottom = (float) (radPos.getLatitude() - degreeLimit);

          if (rec.left < radPos.getLongitude() - degreeLimit)
             rec.left = (float) (radPos.getLongitude() - degreeLimit);
          if (rec.right > radPos.getLongitude() + degreeLimit)
             rec.right = (float) (radPos.getLongitude() + degreeLimit);

          long limit = (System.currentTimeMillis() / 1000L) - (3 * 60 * 60);

          String query= "";

          // Locale.US keeps '.' as the decimal separator in the SQL. Bounds are rounded to three
          // decimals, and the strict comparisons leave out sites lying exactly on an edge.
          query =  String.format(Locale.US,"select id,lat,lon,type,lastTimeStamp from RDAINFO where " +
                "lat > %.3f and lat < %.3f and lon > %.3f and lon < %.3f ",
                rec.bottom,rec.top,rec.left,rec.right,limit);	//Build SQL query

          // If the database is closed, the method returns before the arrays are touched, so
          // drawing keeps using the previous result.
          if(!mSql.db.isOpen()){
             new Logger(mLogTag).writeLog("SQL DB Not open");
             return true;
          }
          Cursor cur = null;
          try{
          cur = mSql.db.rawQuery(query, new String[0]);
          } catch (Exception e) {
             e.printStackTrace();
             try {
                cur.close();
             } catch (Exception e2) {
                e2.printStackTrace();
             }
          }
          if(cur == null) {
             new Logger(mLogTag).writeLog("cur is null");
             return true;
          } // null cursor
          // From here on, every per-site array is replaced with one of exactly this length.
          // drawIcons loops over mIconType.length and drawLabels over name.length.
          IconCount = cur.getCount();


           glux = new float[IconCount];
           gluy = new float[IconCount];
           this.name = new String[IconCount];
           this.inView = new boolean[IconCount];
           this.lats = new float[IconCount];
           this.lons = new float[IconCount];
           this.mIconType = new short[IconCount];
           this.dataInvalid = new boolean[IconCount];

          int index = 0;

           while (cur.moveToNext()) {              // For each icon to be plotted derive the screen coordinates

             try {
               // If reading the type fails, the entry keeps its default 0 and is drawn with the
               // first bitmap.
               mIconType[index] = cur.getShort(cur.getColumnIndex("type"));
             } catch (Exception e){
                e.printStackTrace();
             }
             try {
                // Latitude and longitude are read as text and trimmed before parsing. A value that
                // cannot be parsed leaves 0 in that entry.
                this.lats[index] = Float.parseFloat(cur.getString(cur.getColumnIndex("lat")).trim());
             } catch (NumberFormatException e) {
                Logger log = new Logger(mLogTag);
                log.writeException(e);
                e.printStackTrace();
             }
             try {
                this.lons[index] = Float.parseFloat(cur.getString(cur.getColumnIndex("lon")).trim());
             } catch (NumberFormatException e) {
                Logger log= new Logger(mLogTag);
                log.writeException(e);
                e.printStackTrace();
             }
             try {
                this.name[index] = cur.getString(cur.getColumnIndex("id")).trim();
             } catch (Exception e) {
                Logger log= new Logger(mLogTag);
                e.printStackTrace();
                log.writeException(e);
             }
             try {
                long prodTime = (long) cur.getLong(cur.getColumnIndex("lastTimeStamp"));
                // A zero timestamp counts as valid. Example: currentTime 5000 and prodTime 3000
                // differ by 2000, which is over 1200, so the entry is marked invalid.
                if((currentTime - prodTime > min20) && (prodTime !=0)) this.dataInvalid[index] = true;
                else dataInvalid[index] = false;
             } catch (Exception e) {
                Logger log = new Logger(mLogTag);
                e.printStackTrace();
                log.writeException(e);
             }


                if(IconCount > 0){
                   // Project each site position to screen coordinates
                   for (int i = 0; i < IconCount; i++) {
                      inView[i] = true;
                      // Converts the site to GL coordinates relative to the radar position, which
                      // is the frame the projector's matrices use.
                      CoordinateConversion.XYLOC xy = cc.latLonToGl(radPos.getLatitude(), radPos.getLongitude(), this.lats[i], this.lons[i]);
                      // Element 13 of the column-major model-view matrix is its y translation. It
                      // is negated only for this projection and restored right after, so other
                      // code using the shared matrix sees it unchanged.
                      mProj.mGrabber.mModelView[13] *= -1;
                      // The converter's y goes in as the GL x and its negated x as the GL y, at z
                      // = 0. win receives window x and y for mViewPort.
                      GLU.gluProject(xy.y, -xy.x, 0, mProj.mGrabber.mModelView, 0, mProj.mGrabber.mProjection, 0, this.mViewPort, 0, win, 0);
                      mProj.mGrabber.mModelView[13] *= -1;
                      // The short cast drops fractional pixels before the value is stored as a
                      // float.
                      glux[i] = (short) (win[0]);
                      gluy[i] = (short) (win[1]);

                      // mViewPort[2] and [3] are the viewport width and height. Points outside
                      // them are flagged so neither draw method renders them.
                      if (glux[i] < 0 || glux[i] > mViewPort[2])
                         inView[i] = false;
                      if (gluy[i] < 0 || gluy[i] > mViewPort[3])
                         inView[i] = false;

                   }
                   okToPlot = true;
                } else okToPlot = false;
                index +=1;
          }   // End looping through icons
          cur.close();

             // Set even when no rows were found, so the draw methods run over empty arrays instead
             // of skipping the frame.
             okToPlot = true;        // Even if the icon count was zero

       } catch (InterruptedException e) {
          e.printStackTrace();
          this.log.writeException(e);
          return true;
       } finally {
          // Releases only a permit that was actually taken; if the wait was interrupted, no permit
          // is held.
          if (acquired) this.drawSemaphore.release();
       }
       if (IconCount == 0) {
          new Logger(mLogTag).writeLog("No icons to display.  Iconcount = 0");
          return true;    // Don't consider this an error if zero icons
       }
       return false;
    }



    /**
     * Loads the icon bitmaps and scales them by the icon scale and screen density
     */
 private void loadBitmaps() {
    if (mVerbose)
       Log.i(mLogTag, "Load bitmaps");
    mBitmapLoadBusy = true;
    bitmapReady = false;
    int num = 0;
    // Frees the native pixel memory of the old bitmaps before new ones take their slots.
    for (int i = 0; i < this.getBitmap().length; i++) {
       if (this.getBitmap()[i] != null) {
          if (!this.getBitmap()[i].isRecycled())
             this.getBitmap()[i].recycle();
          mBitmap[i] = null;
       }
    }
    BitmapFactory.Options opts = new BitmapFactory.Options();
    // Decodes at the file's own pixel size, so only the explicit scale and density factors change
    // the size.
    opts.inScaled = false;
    File f = new File(Constants.appPath + iconfile1);   // Radar
    if (!f.exists()) {
       Logger log = new Logger(mLogTag);
       log.writeLog("Unable to find texture " + f.getAbsolutePath());
       bitmapReady = false;
    } else {
       Bitmap tmp = BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
       int h = (int) (tmp.getHeight() * this.mBmpScale * mContext.getResources().getDisplayMetrics().density);
       int w = (int) (tmp.getWidth() * this.mBmpScale * mContext.getResources().getDisplayMetrics().density);
       mBitmap[0] = Bitmap.createScaledBitmap(tmp, w, h, true);
       mBmpAdjust[0][0] = (w / 2);
       mBmpAdjust[0][1] = (h / 2);
       // Only the scaled copy is kept; the decoded original is freed at once.
       tmp.recycle();
       num++;
       //////////////////////////////////////////////////////////
       // Check for next bitmap - tdwr
       //////////////////////////////////////////////////////////

       File f1 = new File(Constants.appPath + iconfile2);  // tdwr

       if (!f1.exists()) {
          Log.e(mLogTag, "Unable to find texture " + f1.getAbsolutePath());
          new Logger(mLogTag).writeLog("Unable to find texture " + f1.getAbsolutePath());
          bitmapReady = false;
       } else {
          tmp = BitmapFactory.decodeFile(f1.getAbsolutePath(), opts);
          h = (int) (tmp.getHeight() * this.mBmpScale * mContext.getResources().getDisplayMetrics().density);
          w = (int) (tmp.getWidth() * this.mBmpScale * mContext.getResources().getDisplayMetrics().density);
          mBitmap[1] = Bitmap.createScaledBitmap(tmp, w, h, true);
          mBmpAdjust[1][0] = (w / 2);
          mBmpAdjust[1][1] = (h / 2);
          tmp.recycle();
          if(mVerbose)Log.d(mLogTag, "BMP 1 " + mBitmap[1].getWidth() + "/" + mBitmap[1].getHeight());
          if(mVerbose)Log.d(mLogTag, "BMP 1 " + mBmpAdjust[1][0] + "/" + mBmpAdjust[1][1]);
          num++;
          File f2 = new File(Constants.appPath + iconfile3);

          if (!f2.exists()) {
             Log.e(mLogTag, "Unable to find texture " + f2.getAbsolutePath());
             new Logger(mLogTag).writeLog("Unable to find texture " + f2.getAbsolutePath());
             bitmapReady = false;
          } else {

             tmp = BitmapFactory.decodeFile(f2.getAbsolutePath(), opts);
             h = (int) (tmp.getHeight() * this.mBmpScale * mContext.getResources().getDisplayMetrics().density);
             w = (int) (tmp.getWidth() * this.mBmpScale * mContext.getResources().getDisplayMetrics().density);
             mBitmap[2] = Bitmap.createScaledBitmap(tmp, w, h, true);
             mBmpAdjust[2][0] = (w / 2);
             mBmpAdjust[2][1] = (h / 2);
             tmp.recycle();

          num++;
             ///////////////////////
             // 4th bitmap - marker for data outage
             ///////////////////////

             File f3 = new File(Constants.appPath + iconfile4);

             if (!f3.exists()) {
                Log.e(mLogTag, "Unable to find texture " + f3.getAbsolutePath());
                new Logger(mLogTag).writeLog("Unable to find texture " + f3.getAbsolutePath());
                bitmapReady = false;
             } else {

                tmp = BitmapFactory.decodeFile(f3.getAbsolutePath(), opts);
                // The outage marker gets an extra 0.7 factor; the 20 by 20 example above becomes
                // 140 by 140.
                h = (int) (tmp.getHeight() * this.mBmpScale * .7 * mContext.getResources().getDisplayMetrics().density);
                w = (int) (tmp.getWidth() * this.mBmpScale * .7 * mContext.getResources().getDisplayMetrics().density);
                 mBitmap[3] = Bitmap.createScaledBitmap(tmp, w, h, true);
                 mBmpAdjust[3][0] = (w / 2);
                 mBmpAdjust[3][1] = (h / 2);
                tmp.recycle();
                if(mVerbose)Log.d(mLogTag, "BMP 3 " + mBitmap[3].getWidth() + "/" + mBitmap[3].getHeight());
                if(mVerbose)Log.d(mLogTag, "BMP 3 " + mBmpAdjust[3][0] + "/" + mBmpAdjust[3][1]);

                ///////////
                // End of additional bitmaps
                ///////////////
                num++;
                if (mVerbose)
                   Log.d(mLogTag, "Bitmaps loaded " + num);
                // Reached only after all four slots are filled, which is what drawIcons checks
                // before drawing.
                bitmapReady = true;
                mBitmapLoadBusy = false;
                if (mVerbose) {
                   Log.d(mLogTag, "Bitmaps loaded " + num);
                   Log.d(mLogTag, "bitmapReady " + bitmapReady);
                   Log.d(mLogTag, "mBitmapLoadBusy " + mBitmapLoadBusy);
                }
             }
          }
       }
    }
 }
         /**
          * Needs a prior UpdateView that set okToPlot, and bitmaps loaded by loadBitmaps. It draws
          * each in-view site centered on its projected pixel.
          */
         public void drawIcons(Canvas canvas, ColorStyleManager cm, boolean otsflash){

             // If we are offline (or shutdown) there's nothing to display
             if(!okToPlot){
                if(mVerbose) Log.d(mLogTag,"Not OK TO PLOT");
                new Logger(mLogTag).writeLog("Not ok to plot ");
                return;}

             if(glux != null && gluy != null && mIconType != null && okToPlot && bitmapReady){
                try {
                   try {
                      for (int ab = 0; ab<this.mBitmap.length; ab++) {
                         // If any slot is recycled, or checking a slot throws, drawing stops for
                         // this call rather than drawing with a freed bitmap.
                         if (this.mBitmap[ab].isRecycled()) {
                            new Logger(mLogTag).writeLog("Bitmap " + ab + "appears to be recycled");
                            return;
                         }
                      }
                   } catch (Exception e) {
                      log.writeException(e);
                      e.printStackTrace();
                      return;
                   }

                   // One paint is shared by every icon, so all of them get the same transparency
                   // from cm.
                   mIconPaint.setAlpha(cm.iconTransparency);
                   for(int i = 0; i < this.mIconType.length; i++){
                      if(inView[i]){

                         // Drawn before the site icon so the marker sits underneath it. It appears
                         // only on calls where otsflash is true, and only when the status data
                         // came from a successful download in this run.
                         if(mStatusDataValid && this.dataInvalid[i] && otsflash){   // We want to draw an obvious flash under the site icon
                            canvas.drawBitmap(mBitmap[3], glux[i] - mBmpAdjust[3][0], gluy[i] - mBmpAdjust[3][1], mIconPaint);
                         }


                         if(mIconType[i] == 0 && mBitmap[0] != null){
                             // Example: glux 300 with a half-width of 100 puts the icon's left
                             // edge at 300 - 100 = 200, so its center is on the site.
                             canvas.drawBitmap(mBitmap[0], glux[i] - mBmpAdjust[0][0], gluy[i] - mBmpAdjust[0][1], mIconPaint);
                         } else if(mIconType[i] == 1 && mBitmap[1] != null){
                            canvas.drawBitmap(mBitmap[1], glux[i] - mBmpAdjust[1][0], gluy[i] - mBmpAdjust[1][1], mIconPaint);
                         }
                         else if(mIconType[i] == 2 && mBitmap[2] != null){
                            canvas.drawBitmap(mBitmap[0], glux[i] - mBmpAdjust[0][0], gluy[i] - mBmpAdjust[0][1], mIconPaint);
                         }
                         else if(mIconType[i] == 10 && mBitmap[3] != null){
                            canvas.drawBitmap(mBitmap[2], glux[i] - mBmpAdjust[2][0], gluy[i] - mBmpAdjust[2][1], mIconPaint);
                         }



                      }
                   }


                } catch (Exception e) {
                   log.writeException(e);
                   e.printStackTrace();
                }
             } else {
                new Logger(mLogTag).writeLog("Not ready to draw icons");
             }

         }
         /**
          * Draws each in-view site's id next to its projected pixel, using the label style in cm.
          */
         public void drawLabels(Canvas labelCanvas, ColorStyleManager cm){
                                 //If we are offline (or shutdown) there's nothing to display
             if(glux == null || gluy == null || name == null || !okToPlot){
                new Logger(mLogTag).writeLog("Things are not ready to plot");
                return;}

               try{

                  Paint labelPaint = new Paint();
                  labelPaint.setColor(cm.color);
                  // Font size is in density-independent units; adding 0.5 rounds to the nearest
                  // pixel. Example: fontsize 12 at density 2 gives 24.5.
                  labelPaint.setTextSize((cm.fontsize * mContext.getResources().getDisplayMetrics().density) + 0.5f);
                  labelPaint.setTypeface(cm.typeface);

                  float density = mContext.getResources().getDisplayMetrics().density;
                  float standardsize = ((cm.fontsize * mContext.getResources().getDisplayMetrics().density) + 0.5f);
                  if(cm.textShadow) {
                     // The shadow radius grows with the text size; the 24.5 example gives about
                     // 4.08.
                     float shadowingval = standardsize / (float) 6.0;
                     labelPaint.setShadowLayer(shadowingval, 0, 0, cm.textShadowColor);
                  } else{
                     labelPaint.setShadowLayer(0, 0, 0,0);
                  }
                  // Alignment follows the sign of the x offset, so the text extends away from the
                  // icon on the offset side, or is centered when the offset is 0.
                  if(cm.labelXOffset >0){
                     labelPaint.setTextAlign(Paint.Align.LEFT);
                  } else if(cm.labelXOffset < 0){
                     labelPaint.setTextAlign(Paint.Align.RIGHT);
                  } else{
                     labelPaint.setTextAlign(Paint.Align.CENTER);
                  }
                  // scale the offset by the density
                  float lx =  (cm.labelXOffset * density);
                  // ly is subtracted from the y coordinate below, so a positive labelYOffset
                  // raises the label on screen.
                  float ly =  ((cm.labelYOffset ) * density);

                  for(int index = 0; index < this.name.length; index++){
                     // A null entry is a site whose id could not be read in UpdateView.
                     if(name[index] == null) continue;

                        if(inView[index]){
                           labelCanvas.drawText(name[index], glux[index] + lx, gluy[index] - ly, labelPaint);
                        }
                  }
               }catch(Exception e){
                  log.writeException(e);
                  e.printStackTrace();
               }
         }

    /**
     * This class handles requesting the latest RDA info from the server and stores it in the database.
     *
     */

    private class GrabData extends AsyncTask<Bundle, Integer, Bundle>{

        @Override
        protected Bundle doInBackground(Bundle... arg0) {
            if(mVerbose) Log.i(mLogTag,"Grab data background");

            new Logger(mLogTag).writeLog("Downloading RDA Status info ASYNCTASKSTART");
            Bundle b = new Bundle();
            String filename = Constants.appPath+"tmp/radstat.dat";
            String URL = "http://data.radarsite.example/radstat.php";

            // A result of 0 is treated as success, both here and in onPostExecute.
            short result = new PYKFile().getFile(mContext, URL, filename);

            b.putShort("RESULT", result);
            // Only ever set to true in this class; it enables the down-site toast in
            // ProcessNexradTimes and the outage marker in drawIcons.
            if(result == 0) mStatusDataValid = true;
            Log.i(mLogTag,"Site timestamp status valid "+ mStatusDataValid);

            return b;
        }

        @Override
        protected void onPostExecute(Bundle result) {
            Log.d(mLogTag,"Radar site data acquisition complete");

            // The file is processed under drawSemaphore, so the RDAINFO updates cannot overlap an
            // UpdateView query.
            if(result.getShort("RESULT") == 0){
               boolean acquired = false;
               try {
                  drawSemaphore.acquire();
                  acquired = true;
                  ProcessNexradTimes();
                  // Marks the site data as changed after the status times have been written.
                  mDataChanged = true;
               } catch (InterruptedException e) {
                  e.printStackTrace();
                  log.writeException(e);
               } finally {
                  if (acquired) drawSemaphore.release();
               }

            } else{
                Logger log = new Logger(mLogTag);
                log.writeLog("Error downloading radstat "+result.getShort("RESULT"));
            }
            // The re-render below runs whether or not the download succeeded.
            new Logger(mLogTag).writeLog("Going to send the command to re-render the RDAs");
            ((RadarMain) mContext).ZoomHandler(((RadarMain)mContext).getZoom());      // Force the radar icons to re-render

            super.onPostExecute(result);
        }

    }
 }         // End Rdaplotter
