/*
 * Finds county rows in a SQLite table that lie inside a degree box around the pan center, projects
 * each one to window coordinates through the GL model-view and projection matrices, and draws
 * their names on a Canvas. UpdateView rebuilds the shared label list and sets okToPlot only after
 * every row is processed. drawLabels draws only while okToPlot is set and the list is not empty.
 * Both methods take a single-permit fair semaphore, so drawing never sees a list that is half
 * rebuilt.
 */
package com.BradaNex.Radar.Overlays;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.location.Location;
import android.opengl.GLU;
import android.util.Log;

import com.BradaNex.Radar.DataStructures.Label;
import com.BradaNex.Radar.Full.ColorStyleManager;
import com.BradaNex.Radar.Full.CoordinateConversion;
import com.BradaNex.Radar.Full.Logger;
import com.BradaNex.Radar.Full.Projector;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Semaphore;

public class CountyPlotter {


    public int 		  countyOffset  = 0;
    private boolean      mVerbose;
    Paint                mTextPaint   = new Paint();
    private int[]        mLastViewport= new int[1];
    private Projector    mLastProj    = new Projector();
    /**
     * Cleared at the start of UpdateView and set only after a full query, so any early return
     * leaves it false.
     */
    public boolean       okToPlot;
    private Location     mLastRadPos  = new Location("");
    private Location     mLastPanCent = new Location("");
    private int          mLastWidth,mLastHeight;
    private float        mLastZoom;
    private boolean      mDataChanged = true;
    /**
     * Degrees of latitude or longitude that the query box may reach from the radar position before
     * it is clamped.
     */
    private static final double degreeLimit = 90;
    Logger 		    log		 	  = new Logger("CountyPlotter");
    /**
     * One fair permit, shared by both methods to keep the label list and okToPlot consistent.
     */
    private final Semaphore drawSemaphore = new Semaphore(1, true);
    private double proximityDegrees;
    private Context mContext;
    SQLiteDatabase  sql;
    /**
     * Written only by UpdateView and read only by drawLabels, each while holding drawSemaphore.
     */
    ArrayList<Label> label = new ArrayList<>();

    private String  mLogTag = CountyPlotter.class.getSimpleName();
    private CoordinateConversion cc;


    public CountyPlotter(Context context, SQLiteDatabase database){
        mContext = context;
        sql      = database;

        if(mVerbose) Log.d(mLogTag,"CityPlotter Initialize");
        cc       = new CoordinateConversion();
    }






    public void drawLabels (Canvas canvas, ColorStyleManager cm, boolean offset){

        // Returns before acquiring, so the finally block has nothing to release on this path.
        if (!okToPlot ||  label.size() == 0 || canvas == null) return;


        boolean acquired = false;
        try {


            drawSemaphore.acquire();
            acquired = true;
            Paint labelPaint = new Paint();
            labelPaint.setColor(cm.color);
            labelPaint.setTypeface(cm.typeface);
            labelPaint.setTextAlign(Paint.Align.CENTER);
            Rect bounds    = new Rect();
            float scale    = mContext.getResources().getDisplayMetrics().density;
            float fontsize = cm.fontsize;
            // Converts dp to pixels and adds 0.5 for rounding, e.g. fontsize 12 at density 2 gives
            // 24.5.
            float standardsize = (fontsize * scale + 0.5f);

            if (cm.textShadow){
                // Shadow blur is a sixth of the text size, e.g. 24.5 gives about 4.08.
                float shadowingval = standardsize / 6;
                labelPaint.setShadowLayer(shadowingval, 0, 0, cm.textShadowColor);
            }else{
                labelPaint.setShadowLayer(0, 0, 0, 0);
            }
            // Alignment follows the offset sign, so the text grows away from the point on the side
            // it is shifted to.
            if (cm.labelXOffset > 0) {
                labelPaint.setTextAlign(Paint.Align.LEFT);
            } else if (cm.labelXOffset < 0) {
                labelPaint.setTextAlign(Paint.Align.RIGHT);
            } else {
                labelPaint.setTextAlign(Paint.Align.CENTER);
            }

            // Offsets are in dp and are scaled to pixels the same way as the font size.
            float lx = cm.labelXOffset * mContext.getResources().getDisplayMetrics().density;
            float ly = cm.labelYOffset * mContext.getResources().getDisplayMetrics().density;


            labelPaint.setTextSize(standardsize);


            for (int i = 0; i < label.size(); i++){
                Label lab = label.get(i);
                if (lab.inview){
                    if (lab.name != null) {
                        labelPaint.getTextBounds(lab.name,0,lab.name.length(),bounds);
                        // The y offset is subtracted because canvas y grows downward, so a
                        // positive labelYOffset lifts the text.
                        canvas.drawText(lab.name, lab.x + lx, lab.y - ly, labelPaint);
                    }
                }
            }


        }catch (InterruptedException e) {
            log.writeException(e);
        } finally {
            // Releases only when acquire succeeded, so an interrupt during acquire does not add a
            // permit.
            if (acquired) drawSemaphore.release();
        }


    }


    //  Update the counties to show
    public boolean UpdateView(int[]viewport,Projector proj, Location radPos, Location pancent,int w, int h, float ZOOM, ColorStyleManager colorStyle) {



        // Returns true when no labels were built, and also on interrupt or query failure, so the
        // caller can treat true as nothing to draw.
        boolean acquired = false;
        try {
            drawSemaphore.acquire();
            acquired = true;
			// The old labels are dropped at once, so drawLabels skips until this rebuild
			// completes.
			okToPlot = false;
			label.clear();
            if (mVerbose)
                Log.d(mLogTag, "PanCent " +pancent.getLatitude()+"/"+pancent.getLongitude());
            if (mVerbose)
                Log.d(mLogTag,"radPos "  +radPos.getLatitude()+"/"+radPos.getLongitude());
            if (mVerbose) Log.d(mLogTag, "Dimens "   + w+"/"+h);




            mDataChanged   = false;
            // The viewport and projector are kept by reference, not copied.
            mLastViewport  = viewport;
            mLastProj      = proj;
            mLastRadPos.setLatitude(radPos.getLatitude());
            mLastRadPos.setLongitude(radPos.getLongitude());
            mLastPanCent.setLatitude(pancent.getLatitude());
            mLastPanCent.setLongitude(pancent.getLongitude());
            mLastWidth     = w;
            mLastHeight    = h;
            mLastZoom      = ZOOM;
            float win[]    = new float[3];

            if (mVerbose) {
                Log.d(mLogTag, "Plotting cities for ZOOM=" + ZOOM + " PanCenter " + mLastPanCent.getLatitude() + "/" + mLastPanCent.getLongitude());
                log.writeLog(" PanCenter " +mLastPanCent.getLatitude()+"/"+mLastPanCent.getLongitude()+" RADPOS "+mLastRadPos.getLatitude()+"/"+mLastRadPos.getLongitude());
            }


            okToPlot     = false;

            /*
             *  Calculate the proximity radius for limiting the amount drawn and reducing calculations,
             *  capped at 4 degrees.
             */
            double ReferenceDistance = (100 / ZOOM) / (1000);
            // This reduces to 1/ZOOM degrees: ZOOM 0.5 gives 2, ZOOM 0.1 gives 10 and is capped to
            // 4, and ZOOM 0 gives float Infinity, which is also capped to 4.
            proximityDegrees = (float)(10 * ReferenceDistance);
            if(proximityDegrees > 4){
                proximityDegrees = 4;
            }


            if(mVerbose) Log.d(mLogTag,"RefDistance="+ReferenceDistance+" Approx mileage "+(60 * ReferenceDistance)+"NM ZOOM="+ZOOM+" PROX:"+proximityDegrees);


            RectF rec = new RectF();
            // Top is the larger latitude and bottom the smaller one. Longitudes are not wrapped at
            // ±180.
            rec.top     = (float) (pancent.getLatitude()+proximityDegrees);
            rec.bottom  = (float) (pancent.getLatitude()-proximityDegrees);
            rec.left    = (float) (pancent.getLongitude()-proximityDegrees);
            rec.right   = (float) (pancent.getLongitude()+proximityDegrees);

            // Each edge is clamped to at most degreeLimit from the radar position, not from the
            // pan center.
            if(rec.top > mLastRadPos.getLatitude()+degreeLimit){
                rec.top = (float)(mLastRadPos.getLatitude()+degreeLimit);
            }
            if(rec.bottom < mLastRadPos.getLatitude()-degreeLimit){
                rec.bottom = (float) (mLastRadPos.getLatitude()-degreeLimit);
            }
            if (rec.left < mLastRadPos.getLongitude()-degreeLimit){
                rec.left = (float)(mLastRadPos.getLongitude()-degreeLimit);
            }
            if(rec.right > mLastRadPos.getLongitude()+degreeLimit){
                rec.right = (float)(mLastRadPos.getLongitude()+degreeLimit);
            }



            // Locale.US keeps a dot as the decimal mark. Bounds are rounded to three decimals and
            // are strict, so rows on an edge are left out.
            String query = String.format(Locale.US,"select latitude,longitude,name from counties where latitude > %.3f and latitude < %.3f and longitude > %.3f and longitude < %.3f  ",rec.bottom,rec.top,rec.left,rec.right);
            // Returns with the list empty and okToPlot false. The finally block still releases the
            // permit.
            if (!sql.isOpen()) {
                log.writeLog("Error: Sql not open!");
                return true;
            }

            Cursor cur  = null;
            try {
                cur = sql.rawQuery(query, new String[]{});
            } catch (Exception e) {
                e.printStackTrace();
                log.writeException(e);
                try {
                    cur.close();
                    return true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    log.writeException(ex);
                    return  true;
                }
            }


            int cityidx        = cur.getColumnIndex("name");
            int latidx         = cur.getColumnIndex("latitude");
            int lonidx         = cur.getColumnIndex("longitude");
            cur.getColumnIndex("population");


            int count = 0;
            while (cur.moveToNext()) {
                // Coordinates are read as text, trimmed and parsed. A value that does not parse
                // throws out of this method, and finally still releases the permit.
                Label lab = new Label(
                        cur.getString(cityidx),                 //name
                        Double.parseDouble(cur.getString(latidx).trim()),       //latitude
                        Double.parseDouble(cur.getString(lonidx).trim()));      //longitude
                CoordinateConversion.XYLOC xy = cc.latLonToGl(mLastRadPos.getLatitude(),mLastRadPos.getLongitude(),lab.lat,lab.lon);

                // Element 13 is the y translation of the column-major model-view matrix. Its sign
                // is flipped only for this projection and restored right after, because the matrix
                // belongs to the shared projector.
                proj.mGrabber.mModelView[13] = -1*(proj.mGrabber.mModelView[13]);            //flip translate
                GLU.gluProject(xy.y,-xy.x, 0f, proj.mGrabber.mModelView, 0,proj.mGrabber.mProjection, 0, viewport, 0, win, 0);
                proj.mGrabber.mModelView[13] = -1*(proj.mGrabber.mModelView[13]);            //restore flip translate

                // Window coordinates are truncated toward zero and then narrowed to short.
                lab.x = (short) win[0];
                lab.y = (short) win[1];
                lab.inview   =   true;

                // Labels outside the viewport width or height are kept but marked not in view, and
                // drawLabels skips them.
                if((lab.x < 0 ) || lab.x > viewport[2]) lab.inview = false;
                if((lab.y < 0)  || lab.y > viewport[3]) lab.inview = false;
                if(lab.inview) count++;

                label.add(lab);
            }


            try{
                cur.close();
            }catch (Exception e){
                e.printStackTrace();
                log.writeException(e);
            }

            // Set only after every row is projected, so drawLabels never draws a partial list.
            okToPlot = true;


        } catch (InterruptedException e) {
            e.printStackTrace();
            log.writeException(e);
            return true;
        } finally {
            if (acquired) drawSemaphore.release();
        }
        // True means no county fell inside the query box.
        return label.size() == 0;
    }

}
