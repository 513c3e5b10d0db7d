/*
 * Builds OpenGL text labels from parallel arrays of strings, latitudes and longitudes, and draws
 * them each frame at their projected screen positions. Each builder (both PlotStrings overloads
 * and PlotWarningStrings) rebuilds textLabels, then fills the shared x, y and labelId arrays and
 * the currentindex count. Each builder also sets initialized and labelsReadyToPlot when it
 * finishes. draw walks those arrays, projects each position through the Projector, centers and
 * justifies the text and applies the pixel offsets. A builder must run with a GL context before
 * draw shows anything, and unloadTextures clears the flags so draw stays idle until the next
 * build.
 */
package com.BradaNex.Radar.Overlays;

import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.util.Log;

import com.BradaNex.Radar.Full.CoordinateConversion;
import com.BradaNex.Radar.Full.Projector;
import com.BradaNex.Radar.Full.Tools;

import javax.microedition.khronos.opengles.GL10;

public class PlotText {

    private static final boolean verbose = false;  //Set to true for large quantity of logs
    
    //Indicator of if it is ready to plot or not
    public boolean labelsReadyToPlot = false;

    // TEXT COLOR
    int COLOR;

    /**
     * Created in the constructor with the label area size; every builder shuts it down and
     * re-initializes it before adding, so it only holds the most recent set of labels.
     */
    private LabelMaker textLabels;
    private Paint labelPaint;
    /**
     * Ids returned by textLabels.add, kept parallel to x and y; draw reads only the first
     * currentindex entries and skips any entry equal to 9999.
     */
    private int[] labelId;

    // LOCATION
    private float[] mScratch = new float[8];

    // GRID INFO
    private int[] x, y;
    /**
     * Set at the end of every builder that gets past its early returns, even after a caught
     * exception; the inView overload returns early while it is true unless Reset is set first.
     */
    private boolean initialized = false;
    /**
     * labelcount is the number of strings counted as non-empty and sizes the arrays; currentindex
     * counts labels actually stored and bounds the draw loop, so it can be smaller than
     * labelcount.
     */
    private int labelcount, currentindex;
    /**
     * Per-label scratch values overwritten by drawTextLabel for each label it draws.
     */
    private float sx, sy, height, width;
    /**
     * Pixel offsets added to every label position at draw time.
     */
    private int xdelta, ydelta;
    /**
     * Top-left corner of the current label; the short cast truncates fractional pixels.
     */
    private short tx, ty;

    // Set to force the labels to be rebuilt on the next call
    public boolean Reset = false;

    // TEXT JUSTIFICATION: left,center,right
    private short justifications;

    // FILTERING DISTANCE
    public float proximityDegrees = 100;
    private String LOG_TAG;
    
    
    //Busy flags
    private boolean BUSY1;
    /**
     * Each builder has its own guard: BUSY1 for the first PlotStrings, BUSY2 for
     * PlotWarningStrings, BUSY3 for the inView overload. draw renders nothing while any of them is
     * set.
     */
    private boolean BUSY2;
    private boolean BUSY3;
    
    /**
     * fontsize sets the paint size and also lifts the label by half its size; for example fontsize
     * 20 with oy 4 gives ydelta = -10 + 4 = -6.
     */
    public PlotText(int width, int height, float fontsize, int color, String LOGID, int ox, int oy, short just) {

        LOG_TAG = PlotText.class.getSimpleName() + "_" + LOGID;

        COLOR = color;

        xdelta = ox;
        ydelta = (int) (-fontsize / 2) + oy;

        justifications = just;

        textLabels = new LabelMaker(true, width, height, LOG_TAG);

        // LABEL PAINT
        labelPaint = new Paint();
        labelPaint.setTextSize(fontsize);
        labelPaint.setAntiAlias(true);
        // Splits the packed color int into its channels for the paint.
        labelPaint.setARGB(Color.alpha(color), Color.red(color), Color.green(color), Color.blue(color));
        labelPaint.setFakeBoldText(true);
        labelPaint.setShadowLayer(2, 2, 2, Color.BLACK);

    }

    public void draw(GL10 gl, Projector mProjector, int mWidth, int mHeight, int yoffset) {

        // Draws only after a completed build that counted at least one string.
        if (labelsReadyToPlot &&  initialized && labelcount != 0 ) {

        	// Skips the whole frame while any builder runs, because builders replace x, y, labelId
        	// and the textures that draw reads.
        	if( !BUSY1 && !BUSY2 && !BUSY3 ) {
		        // beginDrawing and endDrawing bracket every textLabels.draw call made through
		        // drawTextLabel.
		        textLabels.beginDrawing(gl, mWidth, mHeight);
	
		        // DRAW PLACEMARKS
		        for (int i = 0; i < currentindex; i++) {
	
		            // Check if our label exists when trying to draw it
		            if (labelId != null) {
		                if (labelId[i] != 9999)
		                    drawTextLabel(gl, mProjector, labelId[i], i, 0, justifications, mWidth, mHeight, yoffset);
		            }
		        }
		
		        textLabels.endDrawing(gl);
        	}
        }
    }

    /**
     * Leaves a 50 pixel margin on the left and top but none past w and h; x = -40 passes, x = -60
     * fails.
     */
    private boolean CheckInView(int x, int y, int w, int h) {
        if (x < -50 || x > w)
            return false;
        if (y < -50 || y > h)
            return false;

        return true;
    }

    /**
     * The in-view check uses a square whose side is the larger dimension; on 1080x1920 both become
     * 1920, so labels up to 1920 pixels to the right still pass.
     */
    private void drawTextLabel(GL10 gl, Projector mProjector, int labelId, int idx, int sp, short justify, int mWidth,
            int mHeight, int yoffset) {

        //Use a square area for the in-view check
        if (mWidth > mHeight)
            mHeight = mWidth;
        else
            mWidth = mHeight;

        // Builds the homogeneous point (x, y, 0, 1) in slots 0-3; the projector writes its screen
        // result into slots 4-7.
        mScratch[0] = x[idx];
        mScratch[1] = y[idx];
        mScratch[2] = 0;
        mScratch[3] = 1;

        mProjector.project(mScratch, 0, mScratch, 4);

        sx = mScratch[4];
        sy = mScratch[5];

        height = textLabels.getHeight(labelId);
        width = textLabels.getWidth(labelId);

        // Centers the label on the projected point; this centered corner is what CheckInView
        // tests, before justification.
        tx = (short) (sx - width * .5f);
        ty = (short) (sy - height * .5f);

        if (CheckInView(tx, ty, mWidth, mHeight)) {
            // Case 1 puts the label's left edge at the projected point and case 2 its right edge;
            // case 0 keeps the centered position from above.
            switch (justify) {
            case 0: // left justify
                break;
            case 1: // center justify
                tx = (short) (sx);
                break;
            case 2: // right justify
                tx = (short) (sx - width);
                break;
            }

            // Vertical position adds 5 pixels plus ydelta and yoffset; with ty 100, ydelta -6 and
            // yoffset 0 the label draws at y 99.
            textLabels.draw(gl, tx + xdelta, (short) (ty + 5 + ydelta + yoffset), labelId, sp, 4);
        }

    }

    /**
     * Rebuilds on every call, with no initialized check, keeping only labels within
     * proximityDegrees of centerloc.
     */
    public void PlotStrings(GL10 gl, Location centerloc, String[] text, float[] lats, float[] lons) {
        
        
        // Skip when a previous call is still running
        if (BUSY1) {
            Log.e(LOG_TAG, "RACE conditions in plot text");
            return;
        }
        
        BUSY1 = true;

        // Cleared first so draw cannot read the arrays while they are half built.
        this.labelsReadyToPlot = false;

        Tools tool = new Tools(LOG_TAG);

        currentindex = 0;

        x = null;
        y = null;

        try {

            // On missing input it returns with labelsReadyToPlot false and initialized unchanged.
            if (text == null || lats == null || lons == null || gl == null) {
                Log.d(LOG_TAG, "Not enough info to plot labels");
                Log.d(LOG_TAG, "text " + (text == null ? "null" : text.length));
                Log.d(LOG_TAG, "lats " + (lats == null ? "null" : lats.length));
                Log.d(LOG_TAG, "lons " + (lons == null ? "null" : lons.length));
                BUSY1 = false;
                return;
            }

            textLabels.shutdown(gl);
            textLabels.initialize(gl);

            labelcount = 0;

            //Count of the number of strings to plot
            for( int i = 0; i < text.length; i++ ){
                
                if( text[i] == null ) continue;
                
                // Strings of length one or more are counted here; the other two builders count
                // only strings longer than one character.
                if( text[i].length() > 0 ) 
                    labelcount++;
            }

            x = new int[labelcount];
            y = new int[labelcount];
            labelId = new int[labelcount];

            CoordinateConversion cc = new CoordinateConversion();

            textLabels.beginAdding(gl);

            // Walks the first labelcount entries of text, lats and lons by index. A label that
            // fails the proximity check or throws in add is skipped without advancing
            // currentindex.
            for (int i = 0; i < labelcount; i++) {

                // Proximity check, if out of range then continue as not to add the
                // label
                if (!tool.CheckForProximity(centerloc.getLatitude(), centerloc.getLongitude(), lats[i], lons[i],
                        proximityDegrees)) {
                    continue;
                }

                try {
                    int temp = textLabels.add(gl, text[i], labelPaint);
                    // Only positive ids are stored; otherwise the slot keeps its earlier value (0
                    // in a fresh array) while the position is still stored and currentindex still
                    // advances.
                    if (temp > 0)
                        labelId[currentindex] = temp;
                } catch (Exception e) {
                    Log.e(LOG_TAG, "EXCEPTION " + e.toString());
                    continue;
                }

                // Converts the label position to GL coordinates relative to the center location.
                CoordinateConversion.XYLOC loc = cc.latLonToGl(centerloc.getLatitude(), centerloc.getLongitude(),
                        lats[i], lons[i]);

                try {
                    // x takes loc.y and y takes loc.x; drawTextLabel feeds x and y as the first
                    // two coordinates to the projector.
                    x[currentindex] = loc.y;
                    y[currentindex] = loc.x;

                    currentindex++;
                } catch (Exception e) {
                    Log.e(LOG_TAG, "EXCEPTION " + e.toString());
                    e.printStackTrace();
                    // currentindex is not advanced here, so the next stored label overwrites this
                    // zeroed slot.
                    x[currentindex] = 0;
                    y[currentindex] = 0;
                }
            }

            textLabels.endAdding(gl);

        } catch (Exception e) {
            Log.e(LOG_TAG, "Caught exception setting up plotting strings");
            Log.i(LOG_TAG, "index " + currentindex + " labelcount " + labelcount + " X/Y=" + xdelta + "/" + ydelta
                    + " Center " + centerloc);
            e.printStackTrace();
            textLabels.endAdding(gl);
            labelsReadyToPlot = false;
        }

        // Reached after the catch too, so draw then shows whatever was stored up to currentindex.
        initialized = true;
        labelsReadyToPlot = true;
        
        BUSY1 = false;
        
    }

    /**
     * draw stays idle until a builder runs again.
     */
    public void unloadTextures(GL10 gl) {

        initialized = false;
        labelsReadyToPlot = false;

        textLabels.shutdown(gl);
    }

    /**
     * Builds once; later calls return early until Reset is set or unloadTextures clears
     * initialized.
     */
    public void PlotStrings(GL10 gl, Location centerloc, String[] text, float[] lats, float[] lons, boolean[] inView) {

        if( BUSY3 ) return;
        
        BUSY3 = true;
        
        this.labelsReadyToPlot = false;

        // Drop the current labels when a reset was requested
        if (Reset) {
            // Reset is consumed here, so one request causes exactly one rebuild.
            Reset = false;
            textLabels.shutdown(gl);
            initialized = false;
        }

        if (initialized){
            BUSY3 = false;
            return;
        }

        // An empty array or a null first string leaves the current labels in place.
        if (text == null || text.length == 0 || text[0] == null) {
            BUSY3 = false;
            return;
        }

        currentindex = 0;

        x = null;
        y = null;

        try {

            if (text == null || lats == null || lons == null || gl == null) {
                Log.d(LOG_TAG, "Not enough info to plot labels");
                Log.d(LOG_TAG, "text " + (text == null ? "null" : text.length));
                Log.d(LOG_TAG, "lats " + (lats == null ? "null" : lats.length));
                Log.d(LOG_TAG, "lons " + (lons == null ? "null" : lons.length));
                BUSY3 = false;
                return;
            }

            textLabels.shutdown(gl);
            textLabels.initialize(gl);

            labelcount = 0;

            //Count of the number of strings to plot
            for( int i = 0; i < text.length; i++ ){
                
                if( text[i] == null ) continue;
                
                if( text[i].length() > 1 ) 
                    labelcount++;
            }

            x = new int[labelcount];
            y = new int[labelcount];
            labelId = new int[labelcount];

            CoordinateConversion cc = new CoordinateConversion();

            textLabels.beginAdding(gl);
            
            currentindex = 0;

            // In-view labels are appended at currentindex; out-of-view ones write 32000 at index i
            // instead, which draw never reads unless i is below currentindex.
            for (int i = 0; i < labelcount; i++) {

                // If in view then add, otherwise move it far off screen
                if (inView[i]) {
                    labelId[currentindex] = textLabels.add(gl, text[i], labelPaint);

                    CoordinateConversion.XYLOC loc = cc.latLonToGl(centerloc.getLatitude(), centerloc.getLongitude(),
                            lats[i], lons[i]);

                    try {
                        x[currentindex] = loc.y;
                        y[currentindex] = loc.x;

                        currentindex++;
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "EXCEPTION " + e.toString());
                        e.printStackTrace();
                    }
                } else {
                    x[i] = 32000;
                    y[i] = 32000;
                }
            }

            textLabels.endAdding(gl);

        } catch (Exception e) {

            Log.e(LOG_TAG, "Caught exception setting up plotting strings");
            Log.i(LOG_TAG, "index " + currentindex + " labelcount " + labelcount + " X/Y=" + xdelta + "/" + ydelta
                    + " Center " + centerloc);
            e.printStackTrace();
            textLabels.endAdding(gl);
            labelsReadyToPlot = false;
        }

        initialized = true;
        labelsReadyToPlot = true;
        
        BUSY3 = false;
        
    }

    /**
     * Same build as the first PlotStrings, but each label must also match an enabled product flag
     * and be unexpired.
     */
    public void PlotWarningStrings(GL10 gl, Location centerloc, String[] text, float[] lats, float[] lons, short[] type,
            long[] expiry, boolean tor, boolean svr, boolean smw, boolean sps, boolean ffl) {
        
        
        // Skip when a previous call is still running
        if (BUSY2) {
            return;
        }
        
        BUSY2 = true;

        this.labelsReadyToPlot = false;

        Tools tool = new Tools(LOG_TAG);

        currentindex = 0;

        x = null;
        y = null;

        try {

            if (text == null || lats == null || lons == null || gl == null) {
                Log.d(LOG_TAG, "Not enough info to plot labels");
                Log.d(LOG_TAG, "text " + (text == null ? "null" : text.length));
                Log.d(LOG_TAG, "lats " + (lats == null ? "null" : lats.length));
                Log.d(LOG_TAG, "lons " + (lons == null ? "null" : lons.length));
                BUSY2 = false;
                return;
            }

            textLabels.shutdown(gl);
            textLabels.initialize(gl);

            labelcount = 0;

            //Count of the number of strings to plot
            for( int i = 0; i < text.length; i++ ){
                
                if( text[i] == null ) continue;
                
                if( text[i].length() > 1 ) 
                    labelcount++;
            }

            x = new int[labelcount];
            y = new int[labelcount];
            labelId = new int[labelcount];

            CoordinateConversion cc = new CoordinateConversion();

            textLabels.beginAdding(gl);

            for (int i = 0; i < labelcount; i++) {

                // Determine if we should add a text label based on the
                // products showing check boxes
                boolean show = false;
                // Types 1 and 6 follow tor, 2 svr, 4 smw, 5 sps and 3 ffl; any other type is never
                // shown. expiry is in seconds and is scaled to milliseconds before comparing with
                // the clock, so 1000 becomes 1,000,000.
                if (type[i] == 1 && tor)
                    show = true;
                else if (type[i] == 6 && tor)
                    show = true;
                else if (type[i] == 2 && svr)
                    show = true;
                else if (type[i] == 4 && smw)
                    show = true;
                else if (type[i] == 5 && sps)
                    show = true;
                else if (type[i] == 3 && ffl)
                    show = true;

                // Check that the alert is not expired
                if (System.currentTimeMillis() > (long) expiry[i] * (long) 1000)
                    show = false;

                // Proximity check, if in range then add the
                // label otherwise continue
                if (!tool.CheckForProximity(centerloc.getLatitude(), centerloc.getLongitude(), lats[i], lons[i],
                        proximityDegrees)
                        || !show) {
                    continue;
                }

                try {
                    // Unlike the first overload, the id from add is stored whatever its value.
                    labelId[currentindex] = textLabels.add(gl, text[i], labelPaint);
                } catch (Exception e) {
                    Log.e(LOG_TAG, "EXCEPTION " + e.toString());
                    continue;
                }

                CoordinateConversion.XYLOC loc = cc.latLonToGl(centerloc.getLatitude(), centerloc.getLongitude(),
                        lats[i], lons[i]);

                try {
                    x[currentindex] = loc.y;
                    y[currentindex] = loc.x;

                    currentindex++;
                } catch (Exception e) {
                    Log.e(LOG_TAG, "EXCEPTION " + e.toString());
                    e.printStackTrace();
                    x[currentindex] = 0;
                    y[currentindex] = 0;
                }
            }

            textLabels.endAdding(gl);

        } catch (Exception e) {
            Log.e(LOG_TAG, "Caught exception setting up plotting strings");
            Log.i(LOG_TAG, "index " + currentindex + " labelcount " + labelcount + " X/Y=" + xdelta + "/" + ydelta
                    + " Center " + centerloc);
            e.printStackTrace();
            textLabels.endAdding(gl);
            labelsReadyToPlot = false;
        }

        initialized = true;
        labelsReadyToPlot = true;
        
        BUSY2 = false;
        
    }

    /**
     * Changes the paint used by later builder calls.
     */
    public void setColor(int col) {
        COLOR = col;
        labelPaint.setARGB(Color.alpha(COLOR), Color.red(COLOR), Color.green(COLOR), Color.blue(COLOR));
    }

}
