/*
 * Shows the rows of the MESO table of a SQL database as OpenGL ES icons around a radar site.
 * readMESOFile parses comma-separated text files into that table. Process calls loadLatest, which
 * pulls the newest rows for one radar id, no older than ten minutes, into parallel arrays of
 * GL-space positions and icon slots; Process then projects each position to screen pixels and
 * marks which are visible. drawIcon, run on the GL thread, lazily uploads seven icon textures and
 * draws each visible slot with the draw-texture extension, while GetClosest answers touch queries
 * against the same newest rows. Process or UpdateView must run before loadVolScanNumber, which
 * reads the radar location they store.
 */
package com.BradaNex.Radar.Overlays;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.BradaNex.Radar.Full.Constants;
import com.BradaNex.Radar.Full.CoordinateConversion;
import com.BradaNex.Radar.Full.Projector;
import com.BradaNex.Radar.Full.Tools;
import com.BradaNex.Sql.MESO;
import com.BradaNex.Sql.SqlManager;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 *
 * This class reads the MESO Database in SQL and prepares the MESO Icons for
 * drawing.
 */


public class Meso {

    private static final String LOG_TAG = Meso.class.getSimpleName();

    private String WRKFILE;
    /**
     * Besides being texture 0, this file's pixel size sets cropRect, drawWidth and drawHeight in
     * the constructor, and draw applies those values to every icon type.
     */
    private static String iconfile1 = "icons/meso_a.png";
    private static String iconfile2 = "icons/circ_3dcs_a.png";
    private static String iconfile3 = "icons/mda_lo_a.png";
    private static String iconfile4 = "icons/mda_hi_a.png";
    private static String iconfile5 = "icons/mda_wk_a.png";
    private static String iconfile6 = "icons/tvs_a.png";
    private static String iconfile7 = "icons/etvs_a.png";

    /**
     * Gates the detailed debug logging; errors and the per-file and per-line lines in readMESOFile
     * are logged regardless.
     */
    private boolean verbose = false;
    /**
     * Set while loadLatest runs so a call arriving during a load returns at once; each return path
     * of loadLatest clears it again.
     */
    private boolean BUSY;
    /**
     * Number of slots in the icon arrays, taken from a count query before rows are read; Process
     * and drawIcon loop up to it, so rows skipped during a load leave trailing slots at type 0,
     * which drawIcon ignores.
     */
    private int count;

    /**
     * False while Process recomputes positions and after ClearVbb; drawIcon draws nothing until
     * Process sets it true again.
     */
    public boolean okToPlot;

    /**
     * Parallel to ICONy: GL-space offsets from the radar site after a load, then replaced in place
     * by the top-left screen pixel of each in-view icon during Process.
     */
    private short ICONx[];
    private short ICONy[];
    /**
     * 0 means no icon to draw; 1 to 7 select textures[value - 1], which hold iconfile1 through
     * iconfile7 in load order.
     */
    private short ICONtype[];

    /**
     * Filled by Process through CheckInView; drawIcon draws only slots marked true.
     */
    private boolean inView[];
    private int screenWidth;
    private int screenHeight;
    private int framenumber = 0;
    private Location radarLocation;

    private float display_density;
    private static Context context;
    private int drawWidth;
    private int drawHeight;
    /**
     * Seven GL texture names, one per icon file; they stay zero until loadGLTexture uploads them.
     */
    private int[] textures = {0,0,0,0,0,0,0};

    private CoordinateConversion cc;
    private static SqlManager sql;

    private boolean texturesLoaded;
    private boolean TEXTURES_LOADING;
    /**
     * Scales the icon after display density: a 64-pixel icon at density 2.0 is drawn 64 * 2.0 *
     * 0.2 = 25.6, truncated to 25 pixels wide.
     */
    private static float icon_sizing_factor = 0.2f;

    /**
     * Texture crop rectangle: left, top, width, height (height is negative for inverted graphics)
     */

    private int cropRect[] = new int[4];

    /**
     * Elements 0 to 3 hold the input point (x, y, 0, 1); Projector.project writes its result into
     * elements 4 to 7, of which Process reads 4 and 5.
     */
    private float[] mScratch = new float[4 * 2];

    /**
     * Meso Object
     *
     * @param c 				= Context
     * @param s					= SQL Manager instance
     * @param display_density2	= for proper scaling of the displays
     *
     */

    public Meso(Context c, SqlManager s, float display_density2) {
        display_density = display_density2;
        context = c;
        sql = s;
        cc = new CoordinateConversion();
        // Decoding with inScaled off keeps the bitmap at its file's pixel size, so the crop
        // rectangle matches the texture rather than a density-scaled copy.
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inScaled = false;

        /**
         * Set the texture crop rectangle and the drawing dimensions from the icon
         *
         */

        if (cropRect != null) {
            File f = new File(Constants.appPath + iconfile1);
            if (!f.exists()){
                Log.e(LOG_TAG,"Unable to find texture " + f.getAbsolutePath());
            } else {
                Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(),opts);
                // A file that exists but cannot be decoded falls back to a fixed 16 by 16 crop.
                if (bitmap == null) {
                    cropRect[0] = 0;	//left
                    cropRect[1] = 16;	//top
                    cropRect[2] = 16;   //width
                    cropRect[3] = -16;  //height (must me a negative number for inverted graphics)
                } else {
                    try {
                        cropRect[0] = 0;									//left
                        // Starting at the full height and stepping by a negative height runs the
                        // crop over the rows in reverse order, which gives the inverted drawing
                        // the field comment describes.
                        cropRect[1] = bitmap.getHeight();					//top
                        cropRect[2] = bitmap.getWidth();					//width
                        cropRect[3] = -bitmap.getHeight();					//height (must me a negative number for inverted graphics)
                        // Density and icon_sizing_factor set the on-screen size together, e.g. 32
                        // px at density 3.0 gives 32 * 3.0 * 0.2 = 19.2, truncated to 19.
                        drawWidth = (int)(cropRect[2] * display_density * icon_sizing_factor);
                        drawHeight = (int)(-cropRect[3] * display_density * icon_sizing_factor);
                        bitmap.recycle();

                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(LOG_TAG,"Null pointer exception");
                    }
                }
            }
        }
    }


    /**
     *
     * Fetches the names and locations of all of the Mesos from the sql database
     *
     * @param radarLocation
     * @param rda
     */

    public void loadLatest(Location radarLocation, String rda) {

        // A second caller during a load returns immediately and leaves the arrays from the
        // previous load as they are.
        if (BUSY) {
            Log.d(LOG_TAG,"BUSY HAIL Obtaining " + rda);
            return;
        }

        BUSY = true;

        // With no site or database, count drops to 0 so Process and drawIcon do nothing, while the
        // arrays keep their old contents.
        if (radarLocation == null || sql == null){
            count = 0;
            BUSY = false;
            return;

        } else {

            MESO meso = new MESO();
            long epoch = MESO.getMostRecentMESOEpoch(sql.db,rda);
            // Data older than 600 seconds counts as absent: with the clock at 1,000,000 s, an
            // epoch of 999,300 is below 999,400, so count becomes 0 and nothing is drawn.
            if (epoch < (System.currentTimeMillis()/1000l - (600))){
                count = 0;
                BUSY = false;
                return;
            }

            String ID;
            long epochtime;
            double lat;
            double lon;
            short type;
            String rdaColumn;
            short volscanColumn;

            //Count the entries of the latest epoch for this rda
            count = meso.countMESOEntries(sql.db, epoch, rda);

            if (verbose){
                Log.d(LOG_TAG,"LATEST MESO Entries " + count + " at epochtime " + epoch + " and rda=" + rda);
            }

            // The arrays are reallocated at the new count on every load, so earlier positions and
            // visibility flags do not carry over.
            ICONx = null;
            ICONy = null;
            ICONtype = null;
            inView = null;

            ICONx = new short[count];
            ICONy = new short[count];
            ICONtype = new short[count];
            inView = new boolean[count];

            // i counts the slots filled so far and advances only for rows whose type is above
            // zero.
            int i = 0;

            Cursor cur = null;
            try {
                // The radar id is upper-cased and has any single quote doubled before it goes
                // inside the quoted SQL literal.
                String MySQLquery =
                        "SELECT * from MESO where epochtime =" + epoch + " and rda = '" + rda.toUpperCase().replace("'", "''") + "'";
                cur = sql.rawQuery(MySQLquery);

            } catch (Exception e) {
                Log.e(LOG_TAG,"Exception in Query " + e.toString());
                e.printStackTrace();
                try{cur.close();}catch (Exception e1){e1.printStackTrace();}
                BUSY = false;
                return;
            }

            // Only type, lat and lon affect the arrays; the other columns are read for the verbose
            // log.
            while (cur.moveToNext()) {

                ID = cur.getString(cur.getColumnIndex("storm_id"));
                epochtime = cur.getLong(cur.getColumnIndex("epochtime"));
                lat = cur.getDouble(cur.getColumnIndex("lat"));
                lon = cur.getDouble(cur.getColumnIndex("lon"));
                rdaColumn = cur.getString(cur.getColumnIndex("rda"));
                volscanColumn = cur.getShort(cur.getColumnIndex("volscan"));
                type = cur.getShort(cur.getColumnIndex("type"));


                if (verbose){
                    Log.v(LOG_TAG, String.format(Locale.US,"MESO DATA: ID=%s TIME=%d LAT=%.3f LON=%.3f TYPE=%d  RDA=%s SCAN=%d",
                            ID,epochtime,lat,lon,type,rdaColumn,volscanColumn));
                }

                // Rows with type 0 or less take no slot; other rows take one, but a type outside
                // the seven mapped values leaves ICONtype at 0, so that slot is kept yet never
                // drawn. Type 9, for example, maps to 3 and draws textures[2].
                if (type > 0) {
                    CoordinateConversion.XYLOC xy = cc.latLonToGl(radarLocation.getLatitude(), radarLocation.getLongitude(),
                            lat, lon);
                    // If the cursor yields more qualifying rows than countMESOEntries reported,
                    // the store past the array end throws; the catch logs it and i does not
                    // advance.
                    try {
                        ICONx[i] = (short) xy.y;			//X only
                        ICONy[i] = (short) xy.x;           //Y only (-Y goes to the north; Video is upside DOWN)
                        if (type == 3) {ICONtype[i] = 1;}
                        else if (type == 4) {ICONtype[i] = 2;}
                        else if (type == 9) {ICONtype[i] = 3;}
                        else if (type == 10) {ICONtype[i] = 4;}
                        else if (type == 11) {ICONtype[i] = 5;}
                        else if (type == 7) {ICONtype[i] = 6;}
                        else if (type == 8) {ICONtype[i] = 7;}
                        i++;
                    } catch (Exception e) {
                        Log.e(LOG_TAG,"EXCEPTION " + e.toString());
                        e.printStackTrace();
                    }

                }

            }

            try{cur.close();}catch (Exception e){e.printStackTrace();}

        }

        BUSY = false;
        return;

    }


    /**
     *
     * Fetches the names and locations of all of the Mesos from the sql database
     *
     * @param volscan
     * @param rda
     */

    public void loadVolScanNumber(short volscan, String rda) {

        // Needs the radar location stored by an earlier Process or UpdateView; until then it
        // returns without touching the arrays.
        if (radarLocation == null){
            return;
        } else {

            MESO meso = new MESO();

            String ID;
            long epochtime;
            double lat;
            double lon;
            short type;
            String rdaColumn;
            short volscanColumn;

            //Count the entries of this volume scan for this rda
            count = meso.countMESOEntries(sql.db, volscan, rda);

            if (verbose){Log.d(LOG_TAG,"MESO Entries " + count);}

            // Unlike loadLatest, this path does not check BUSY or data age, and it selects rows by
            // volume-scan number instead of the newest epoch.
            ICONx = new short[count];
            ICONy = new short[count];
            ICONtype = new short[count];
            inView = new boolean[count];

            int i = 0;


            Cursor cur = null;
            try {
                String MySQLquery =
                        "SELECT * from MESO where volscan = " + volscan + " and rda = '" + rda.toUpperCase().replace("'", "''") + "'";
                cur = sql.rawQuery(MySQLquery);

            } catch (Exception e) {
                Log.e(LOG_TAG,"Exception in Query " + e.toString());
                e.printStackTrace();
                try{cur.close();}catch (Exception e1){e1.printStackTrace();}
                return;
            }

            while (cur.moveToNext()) {

                ID = cur.getString(cur.getColumnIndex("storm_id"));
                epochtime = cur.getLong(cur.getColumnIndex("epochtime"));
                lat = cur.getDouble(cur.getColumnIndex("lat"));
                lon = cur.getDouble(cur.getColumnIndex("lon"));
                type = cur.getShort(cur.getColumnIndex("type"));
                rdaColumn = cur.getString(cur.getColumnIndex("rda"));
                volscanColumn = cur.getShort(cur.getColumnIndex("volscan"));


                if (verbose){
                    Log.v(LOG_TAG, String.format(Locale.US,"MESO DATA: ID=%s TIME=%d LAT=%.3f LON=%.3f TYPE=%d POH %d RDA %s VOLSCAN %d",
                            ID,epochtime,lat,lon,type,rdaColumn,volscanColumn));
                }

                // Same slot rule and type-to-texture mapping as in loadLatest.
                if (type > 0) {
                    CoordinateConversion.XYLOC xy = cc.latLonToGl(radarLocation.getLatitude(), radarLocation.getLongitude(),
                            lat, lon);
                    try {
                        ICONx[i] = (short) xy.y;			//X only
                        ICONy[i] = (short) xy.x;           //Y only (-Y goes to the north; Video is upside DOWN)
                        if (type == 3) {ICONtype[i] = 1;}
                        else if (type == 4) {ICONtype[i] = 2;}
                        else if (type == 9) {ICONtype[i] = 3;}
                        else if (type == 10) {ICONtype[i] = 4;}
                        else if (type == 11) {ICONtype[i] = 5;}
                        else if (type == 7) {ICONtype[i] = 6;}
                        else if (type == 8) {ICONtype[i] = 7;}
                        i++;
                    } catch (Exception e) {
                        Log.e(LOG_TAG,"EXCEPTION " + e.toString());
                        e.printStackTrace();
                    }

                }

            }

            try{cur.close();}catch (Exception e){e.printStackTrace();}

        }

    }


    private void loadGLTexture(GL10 gl) {
        // The icons load in a chain, and each one loads only if the previous file exists.
        // texturesLoaded becomes true only after all seven are uploaded. A missing file clears
        // TEXTURES_LOADING, so the next drawIcon tries again.
        if (!TEXTURES_LOADING){
            TEXTURES_LOADING = true;
            // Old texture names are invalidated first, and texturesLoaded keeps whatever that call
            // returns unless the whole chain completes.
            texturesLoaded = TextureOperations.invalidateTexture(gl,textures);
            if (verbose){Log.d(LOG_TAG,"Load GL Texture");}
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inScaled = false;
            File f = new File(Constants.appPath + iconfile1);		//General Meso Icon
            if (!f.exists()){
                Log.e(LOG_TAG,"Unable to find texture " + f.getAbsolutePath());
                TEXTURES_LOADING = false;
            } else {
                Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(),opts);
                // Each decoded bitmap is uploaded and then recycled at once, since only the GL
                // copy is used afterwards.
                textures[0] = TextureOperations.loadTextureFromBitmapFast(gl,bitmap);
                bitmap.recycle();

                File f1 = new File(Constants.appPath + iconfile2);		//General 3DCGS (CIRC) Icon
                if (!f1.exists()){
                    Log.e(LOG_TAG,"Unable to find texture " + f1.getAbsolutePath());
                    TEXTURES_LOADING = false;
                } else {
                    bitmap = BitmapFactory.decodeFile(f1.getAbsolutePath(),opts);
                    textures[1] = TextureOperations.loadTextureFromBitmapFast(gl,bitmap);
                    bitmap.recycle();

                    File f2 = new File(Constants.appPath + iconfile3);		//LO MDA Icon
                    if (!f2.exists()){
                        Log.e(LOG_TAG,"Unable to find texture " + f2.getAbsolutePath());
                        TEXTURES_LOADING = false;
                    } else {
                        bitmap = BitmapFactory.decodeFile(f2.getAbsolutePath(),opts);
                        textures[2] = TextureOperations.loadTextureFromBitmapFast(gl,bitmap);
                        bitmap.recycle();

                        File f3 = new File(Constants.appPath + iconfile4);		//HI MDA Icon
                        if (!f3.exists()){
                            Log.e(LOG_TAG,"Unable to find texture " + f3.getAbsolutePath());
                            TEXTURES_LOADING = false;
                        } else {
                            bitmap = BitmapFactory.decodeFile(f3.getAbsolutePath(),opts);
                            textures[3] = TextureOperations.loadTextureFromBitmapFast(gl,bitmap);
                            bitmap.recycle();

                            File f4 = new File(Constants.appPath + iconfile5);		//WK MDA Icon
                            if (!f4.exists()){
                                Log.e(LOG_TAG,"Unable to find texture " + f4.getAbsolutePath());
                                TEXTURES_LOADING = false;
                            } else {
                                bitmap = BitmapFactory.decodeFile(f4.getAbsolutePath(),opts);
                                textures[4] = TextureOperations.loadTextureFromBitmapFast(gl,bitmap);
                                bitmap.recycle();

                                File f5 = new File(Constants.appPath + iconfile6);		//TVS Icon
                                File f6 = new File(Constants.appPath + iconfile7);		//ETVS Icon
                                // The last two icons are checked together, so if either is
                                // missing, neither is uploaded and texturesLoaded is not set true.
                                if (!f5.exists() || !f6.exists()){
                                    Log.e(LOG_TAG,"Unable to find texture " + f5.getAbsolutePath() + " or " + f6.getAbsolutePath());
                                    TEXTURES_LOADING = false;
                                } else {
                                    bitmap = BitmapFactory.decodeFile(f5.getAbsolutePath(),opts);
                                    textures[5] = TextureOperations.loadTextureFromBitmapFast(gl,bitmap);
                                    bitmap.recycle();
                                    bitmap = BitmapFactory.decodeFile(f6.getAbsolutePath(),opts);
                                    textures[6] = TextureOperations.loadTextureFromBitmapFast(gl,bitmap);
                                    bitmap.recycle();
                                    texturesLoaded = true;
                                    TEXTURES_LOADING = false;
                                }
                            }
                        }
                    }
                }
            }
        }
    }



    public void beginDrawing(GL10 gl) {

    }

    /**
     * Draws the bound texture as a screen-aligned rectangle of drawWidth by drawHeight at pixel
     * (cx, cy) through the OES draw-texture extension, so no vertices or matrices are involved;
     * the crop rectangle is set on each call because it is per-texture state.
     */
    public void draw(GL10 gl, int cx, int cy) {
        gl.glEnable(GL10.GL_TEXTURE_2D);
        ((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);
        ((GL11Ext)gl).glDrawTexiOES(cx,cy,0,drawWidth, drawHeight);
        gl.glDisable(GL10.GL_TEXTURE_2D);
    }

    /**
     * Must run on the GL thread with the context current, because it may upload textures before
     * drawing.
     */
    public void drawIcon(GL10 gl) {

        //Only icons marked in view with a known type are drawn
        if (okToPlot){

            // Textures need the GL object, so they load lazily here; a partial load is retried on
            // each call until all seven are present.
            if(!texturesLoaded){
                loadGLTexture(gl);
            }

            int i;
            for(i = 0; i < count; i++){
                if (inView[i] && ICONtype[i] != 0){
                    // ICONtype 1 binds textures[0] and 7 binds textures[6]; the positions passed
                    // to draw are screen pixels only because Process has rewritten the in-view
                    // slots.
                    gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[ICONtype[i] - 1]);			//texture index is offset by one
                    draw(gl,ICONx[i],ICONy[i]);
                }
            }

        }

    }

    /**
     * Invalidate the loaded textures
     * @param gl
     */

    public void unloadTextures(GL10 gl) {
        // Afterwards texturesLoaded follows the invalidate result, so when it is false the next
        // drawIcon reloads every icon.
        texturesLoaded = TextureOperations.invalidateTexture(gl, textures);
    }

    /**
     * Requires a prior load to have allocated the arrays; it keeps their length and count, but the
     * zeroed types make drawIcon skip every slot.
     */
    public void ClearVbb(){
        //Reset the VBB
        okToPlot = false;
        for (int i = 0; i < ICONx.length; i++){
            ICONx[i] = 0;
            ICONy[i] = 0;
            ICONtype[i] = 0;
            inView[i] = false;
        }
    }

    /**
     * Rejects a top-left corner more than 50 pixels left of or above the screen, or past its right
     * or bottom edge; with width 1080, cx of -40 or 1080 passes while -60 or 1081 fails.
     */
    private boolean CheckInView(int px, int py, int width, int height){
        if (px < -50 || px > width || py < -50 || py > height){
            return false;
        }

        return  true;
    }

    /**
     * Loads the latest Mesos and projects them to screen positions
     *
     * @param mProjector
     * @param radarLocation
     * @param width
     * @param height
     * @param volscan
     * @param rda
     */

    public void Process(Projector mProjector, Location radarLocation, int width, int height, short volscan, String rda){

        // With no projector or radar id nothing changes, and okToPlot keeps its previous value.
        if (mProjector != null && rda != null) {

            // Reloads the newest rows first, so the positions projected below are fresh GL-space
            // ones rather than screen pixels written back by an earlier call, unless loadLatest
            // returns early because a load is already running.
            loadLatest(radarLocation,rda);

            // okToPlot stays false until every slot has been projected and checked.
            okToPlot = false;
            screenWidth = width;
            screenHeight = height;
            this.radarLocation = radarLocation;

            int i;
            int inview = 0;

            for(i = 0; i < count && i < count; i++){

                mScratch[0] = ICONx[i];
                mScratch[1] = ICONy[i];
                mScratch[2] = 0;
                mScratch[3] = 1;
                mProjector.project(mScratch,0,mScratch,4);

                float x = mScratch[4];  // x in screen space
                float y = mScratch[5];  // y in screen space
                // top-left corner of the centered icon
                int cx = (int) (x - drawWidth * 0.5f);
                int cy = (int) (y - drawHeight * 0.5f);

                // For example, a point projected to (500, 300) with a 25 by 25 icon gives cx = 487
                // and cy = 287, which lies inside a 1080 by 1920 screen.
                inView[i] = CheckInView(cx,cy,screenWidth,screenHeight);

                if (inView[i]){
                    inview++;

                    // Only in-view slots are rewritten to screen pixels; out-of-view slots keep
                    // their GL-space values and are never drawn.
                    ICONx[i] = (short) cx;
                    ICONy[i] = (short) cy;

                }

            }

            if (verbose){Log.d(LOG_TAG,"In View " + inview + " Total " + count);}

            okToPlot = true;

        }

    }

    /**
     * Update View - Updates the MESO icons after a user has moved the radar data in the view.
     *
     * @param mProj
     * @param loc
     * @param w
     * @param h
     * @param volscan
     * @param rda
     *
     */

    public void UpdateView(Projector mProj, Location loc, int w, int h, short volscan, String rda) {
        // Stores the new site and size, then reruns Process, which reloads the rows and reprojects
        // every icon against the moved view.
        this.radarLocation = loc;
        this.screenWidth = w;
        this.screenHeight = h;

        Process(mProj,radarLocation,screenWidth,screenHeight,volscan,rda);
    }


    /**
     * Reads a MESO text file from the radar data folder and inserts its records into the database.
     *
     * @param sql
     * @param filename
     */

    public void readMESOFile(SqlManager sql,String filename) {

        // Input files are looked up under the radarData folder of Constants.appPath; a missing
        // file returns quietly.
        String filepath = Constants.appPath + "radarData/" + filename;

        File file = new File(filepath);
        if (!file.exists()){
            if (verbose){Log.d(LOG_TAG,"File Not Found " + filepath);}
            return;
        }

        Log.d(LOG_TAG,"Decoding " + filepath);


        FileInputStream fstream = null;
        DataInputStream in = null;
        BufferedReader br;
        String strLine;

        /**
         * Open the File and read it using an input stream.
         *
         */

        MESO meso = new MESO();

        try {

            fstream = new FileInputStream(filepath);

            in = new DataInputStream(fstream);

            br = new BufferedReader(new InputStreamReader(in));

            // identifier numbers the inserted lines from 0 and is passed as a string to
            // insertMESORecord; a line that fails to parse or insert does not use up a number.
            int identifier = 0;

            //Insert all rows in a single transaction
            sql.db.beginTransaction();

            // Each line is split on commas: field 1 is parsed as a long, fields 3 and 4 as
            // doubles, fields 2 and 5 as shorts, and fields 0 and 6 are passed as text.
            while ((strLine = br.readLine()) != null)   {

                String[] packetptrs = Tools.BreakPacket(strLine,",");
                //1 = EPOCHTIME
                //2 = VOLSCAN
                //3 = Latitude
                //4 = Longitude
                //5 = Type of output
                //6 = rda

                //Enter into the SQL Database
                try{
                    meso.insertMESORecord(sql.db,Long.parseLong(packetptrs[1].trim()),packetptrs[0],String.valueOf(identifier),
                            Double.parseDouble(packetptrs[3].trim()),
                            Double.parseDouble(packetptrs[4].trim()),
                            Short.parseShort(packetptrs[5].trim()),
                            packetptrs[6],
                            Short.parseShort(packetptrs[2].trim()));
                    identifier++;
                    Log.d(LOG_TAG,strLine);
                } catch (Exception e){
                    e.printStackTrace();
                    Log.e(LOG_TAG,"Meso insert exception on " + strLine);
                }

            }

            //After all the rows have been inserted
            sql.db.setTransactionSuccessful();

            in.close();

        } catch (FileNotFoundException e){
            if (verbose){Log.w(LOG_TAG,"File Not Found " + filepath);}
            e.printStackTrace();
        } catch (IOException e) {
            // An IOException skips setTransactionSuccessful, so endTransaction in finally rolls
            // back every row already inserted from this file.
            try{in.close();}catch (IOException e1){Log.e(LOG_TAG,"IOException " + e1.toString());e1.printStackTrace();}
            e.printStackTrace();
        } finally {
            //Always close the Transaction
            sql.db.endTransaction();
        }

    }


    /**
     * The case where icon is clicked and you want the closest one. Shouldn't be more then one,
     * but we're doing a radius because sometimes it may be nice to find it.
     *
     * @param rda
     * @param loc
     * @param touchtolerance
     * @return
     */

    public Bundle GetClosest(String rda, Location loc, float touchtolerance){

        String ID;
        short type;
        String typeDesc;
        short volscan;

        // An empty bundle, with no VALID key, is returned when there is no touch location or
        // database.
        Bundle b = new Bundle();

        Cursor cur = null;

        if (loc == null || sql.db == null){
            return b;
        } else {


            // Starts far above the 300 km cutoff, so with no rows the result stays invalid.
            float closestblizz = 999999.0f;
            Location testloc = new Location("");

            //See if there is a closest meso among the latest entries in the database

            long epoch = MESO.getMostRecentMESOEpoch(sql.db,rda);
            // Same ten-minute freshness rule as loadLatest, answered with VALID false.
            if (epoch < (System.currentTimeMillis()/1000l - (600))){
                b.putBoolean("VALID",false);
                return b;
            }

            try {
                String MySQLquery =
                        "SELECT * from MESO where epochtime = " + epoch + " and rda = '" + rda.toUpperCase().replace("'", "''") + "'";
                cur = sql.rawQuery(MySQLquery);

            } catch (Exception e) {
                Log.e(LOG_TAG,"Exception in Query " + e.toString());
                e.printStackTrace();
                try{cur.close();}catch (Exception e1){e1.printStackTrace();}
                b.putBoolean("VALID",false);
                return b;
            }


            // Each row nearer than the best so far overwrites the bundle fields, so after the loop
            // they describe the nearest row; distanceTo gives metres.
            while ( cur.moveToNext() )
            {
                testloc.setLongitude(cur.getDouble(cur.getColumnIndex("lon")));
                testloc.setLatitude(cur.getDouble(cur.getColumnIndex("lat")));
                float dist = testloc.distanceTo(loc);

                if (dist < closestblizz){
                    closestblizz = dist;

                    ID = cur.getString(cur.getColumnIndex("storm_id"));
                    type = cur.getShort(cur.getColumnIndex("type"));
                    typeDesc = cur.getString(cur.getColumnIndex("typeDesc"));
                    volscan = cur.getShort(cur.getColumnIndex("volscan"));

                    b.putString("ID",ID);
                    b.putShort("TYPE",type);
                    b.putString("TYPEDESC",typeDesc);
                    b.putShort("VOLSCAN",volscan);
                }

            }

            try{cur.close();}catch (Exception e){e.printStackTrace();}

            // touchtolerance is compared with a distance in metres: a nearest row at 120 m with
            // tolerance 500 gives VALID true, one at 800 m gives false, and anything past 300000 m
            // is false whatever the tolerance.
            if (closestblizz > 300000.0f){
                b.putBoolean("VALID", false);									//Anything over 300 km is not valid
            }
            else if (closestblizz < (touchtolerance)){
                b.putBoolean("VALID", true);
            } else {
                b.putBoolean("VALID", false);
            }

        }

        return b;

    }

}
