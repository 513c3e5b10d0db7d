/*
 * Reads a semicolon-separated outlook file of polygons, converts each lat/lon vertex into
 * radar-relative GL coordinates, and draws each polygon as a colored line strip. Data reaches
 * ParseFile through initParams, which needs a radar location; DownloadAndProcess fetches the file
 * first, while Process parses the existing file. ParseFile fills parallel per-polygon arrays and
 * one shared vertex buffer, then sets okToPlot so that draw can render them. Layer toggles and
 * provider settings take effect only at the next parse, and ClearVbb or SetRda stop drawing until
 * a parse completes.
 */
package com.BradaNex.Radar.Overlays;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.BradaNex.Internet.PYKFile;
import com.BradaNex.Radar.Full.Constants;
import com.BradaNex.Radar.Full.CoordinateConversion;
import com.BradaNex.Radar.Full.ExternalFileManager;
import com.BradaNex.Radar.Full.Tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

import javax.microedition.khronos.opengles.GL10;

//SwodyPlot.java - Draws polygon outlines for Swody files

public class SwodyPlot {

    private ShortBuffer vertexBuffer; //holds the actual vbb (byte buffer) after it had been cast to a short buffer
    /**
     * Static, so all SwodyPlot instances share this one field; each constructor replaces it with a
     * new allocation, and vertexBuffer keeps the view made in its own constructor.
     */
    private static ByteBuffer vbb; // line array - will be allocated once (pointcount*2*2 => the x and y times 16 bits)
    /**
     * Fixed length of every per-polygon array below; records beyond this count reuse the last
     * slot.
     */
    private static int    maxpolygons=40; // max number of seperate polygons
    private boolean verbose=false;

    final String LOG_TAG=SwodyPlot.class.getSimpleName();
    private static final String filename = "tmp/swody.txt";

    /**
     * Index of the polygon's first vertex, counted in vertices rather than shorts, which is the
     * unit glDrawArrays takes.
     */
    private int[]         startposition=new int[maxpolygons]; //start of each line
    /**
     * Counts only vertices actually stored; for example, a start of 10 with the pointer ending at
     * 14 gives 4.
     */
    private int[]         pointcount=new int[maxpolygons]; // number of vertices for each sep. polygon
    private int[]         polygontype=new int[maxpolygons]; //type/code whatever from swody1.txt file
    private long[]        epochtimes=new long[maxpolygons]; //holding time stamp
    public  String[]      descriptions=new String[maxpolygons]; // the description (parsed SWODY1 file)
    /**
     * RGBA values in the range 0..1, chosen per record type in ParseFile and applied by draw with
     * glColor4f.
     */
    private float[][]     colors=new float[maxpolygons][4];         //color array for each poly
    /**
     * GL line width per polygon (1, 3 or 5), which draw uses in place of lineWidth.
     */
    private int[]         linewidth=new int[maxpolygons];           //width array for line drawner
    private int           polygoncount=0;
    /**
     * Also equals the total number of vertices stored so far, so it never passes the buffer
     * capacity of 1000.
     */
    private int           polygonpointer=0; //running vertex index into the buffer

    private float         ZOOM=1f;
    private static final int baselinewidth=3;
    public boolean        FEATURE_ENABLED=false;

    public  String        currentSelectedRadar;

    public boolean        torRisk=true;
    public boolean        hailRisk=true;
    public boolean        windRisk=true;

    /**
     * DownloadAndProcess fetches only for 1 or 2; for any other value it returns without
     * downloading.
     */
    private int      SWODY_PROVIDER=0; // 0=files only, 1 and 2=download providers
    private String   SWODY_KEY="";
    private Location radarLocation;

    public float iconscalar=1f; // number to multiply icon by NOT IMPLEMENTED

    /**
     * Capacity of the whole vertex buffer, shared by all polygons together; it also sizes the
     * LinePoints arrays.
     */
    private int           maxPointsInPolygon=1000;
    private float         red; //colors
    private float         blue;
    private float         green;
    private float         alpha;
    private int           lineWidth; //width of the line
    private float display_density;
    /**
     * Set while ParseFile runs; a call that finds it set logs and returns without parsing.
     */
    private boolean busy; //defensive mechanism
    /**
     * Gate for draw; it becomes true only after a parse reads the file through to its end.
     */
    private boolean okToPlot=false;
    private boolean texturesLoading;
    private final Context mContext;

    //for icons (arrow)
    public float[]        lats=new float[maxpolygons];
    /**
     * Together with lats, holds the first vertex of each polygon; ParseFile pairs it with xdelta
     * and ydelta of 5 and justification 0 as an anchor for a per-polygon icon.
     */
    public float[]        lons=new float[maxpolygons];
    public int[]          xdelta=new int[maxpolygons];
    public int[]          ydelta=new int[maxpolygons];
    public short[]        justifications=new short[maxpolygons];

    private String        WRKFILE;

    /**
     * Scales the base line width by density, e.g. 3 × 2.0 = 6, and allocates 1000 × 2 × 2 = 4000
     * bytes, room for 1000 x,y pairs of shorts.
     */
    public SwodyPlot (Context context, float density){
        if (verbose)  Log.d(LOG_TAG,"Initialize " + this.LOG_TAG);
        display_density  = density;
        this.mContext     = context;
        lineWidth=Math.round(baselinewidth * display_density);

        this.WRKFILE=Constants.appPath+filename;
        //set up the vertex buffer
        vbb = ByteBuffer.allocateDirect(maxPointsInPolygon * 2 * 2); //hold x, y, 16 bits each
        // Native byte order, so GL reads back the shorts exactly as they were put.
        vbb.order(ByteOrder.nativeOrder());
        vertexBuffer = vbb .asShortBuffer();
    }//constructor

    //---------------------------
    public void       setVerbose(boolean set) {verbose=set;}

    /**
     * Unpacks an ARGB int into floats in the range 0..1; for example, 0x80FF0000 gives alpha
     * 128/255 ≈ 0.50 and red 1.0.
     */
    public void setAttributes(int c, int width){
        red   = Color.red(c)/255f;
        blue  = Color.blue(c)/255f;
        green = Color.green(c)/255f;
        alpha = Color.alpha(c)/255f;
        lineWidth=width;
        if (verbose) Log.d(LOG_TAG,"Color set to " + "R"+red+" G"+green+" B"+blue + " A"+alpha+ " Width:" + this.lineWidth);
    }//setAttributes

    /**
     * Zeroes the counters and buffer positions and sets okToPlot false, so draw shows nothing
     * until the next parse; colors and linewidth keep their values.
     */
    public void ClearVbb(){
        okToPlot=false;
        polygoncount=0;
        polygonpointer=0;
        if (vbb !=null) vbb.clear();
        if (vertexBuffer !=null) vertexBuffer.clear();
        for (int i=0; i<maxpolygons; i++) {
            startposition[i]=0;
            pointcount[i]=0;
            epochtimes[i]=0;
            polygontype[i]=0;
            lats[i]=0f;
            lons[i]=0f;
            xdelta[i]=0;
            ydelta[i]=0;
            justifications[i]=0;
            descriptions[i]="";
        }
    }//ClearVbb

    //--------------------------
    public void draw (GL10 gl)
    {
        // Draws only after a completed parse, while the feature is enabled and textures are not
        // loading.
        if (okToPlot && !texturesLoading && FEATURE_ENABLED){
            gl.glFrontFace(GL10.GL_CW);
            gl.glCullFace(GL10.GL_BACK);
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            // Two shorts per vertex, tightly packed; ParseFile rewinds the buffer to 0, so this
            // pointer starts at vertex 0.
            gl.glVertexPointer(2, GL10.GL_SHORT, 0, vertexBuffer);
            for (int i=0; i<polygoncount; i++) {
                gl.glColor4f(colors[i][0],colors[i][1],colors[i][2],colors[i][3]);
                gl.glLineWidth(linewidth[i]);
                // Each polygon is an open strip from its start index; the outline closes only if
                // the file repeats the first point at the end.
                gl.glDrawArrays(GL10.GL_LINE_STRIP, startposition[i], pointcount[i]);
            }//for
            gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);

        }//if
    }// draw

    /**
     * These flags are read only in ParseFile, so a change shows only after the next parse, e.g.
     * through initParams.
     */
    public void ToggleLayers(boolean hail, boolean wind, boolean tor){
        hailRisk=hail;
        windRisk=wind;
        torRisk=tor;
    }

    //reads the SWODY file and fills the vertex buffer with one line strip per polygon
    protected void ParseFile()
    {
        // A call made while a parse is running does nothing besides logging.
        if (busy)
        {
            Log.d(LOG_TAG,"I'm busy!");
        }
        else
        {

        busy=true;
        okToPlot=false;

        if (verbose) Log.d(LOG_TAG,">>>START ParseFile " + this.WRKFILE);
        String[] tmp;
        String line;
        polygoncount=0;
        polygonpointer=0;
        // Starts every parse from an empty buffer, so a missing or unreadable file leaves nothing
        // to draw.
        this.ClearVbb();
        CoordinateConversion CC = new CoordinateConversion();


        // A missing file returns with okToPlot still false.
        if (!Tools.DoesFileExist(WRKFILE)) {busy=false; return;}
        BufferedReader bufRdr = null;

        try {
            bufRdr = new BufferedReader(new FileReader(WRKFILE), 16384);
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            Log.e(LOG_TAG,"Error Opening SWODY Info File");
            busy=false;
            return;
        }
        float Lat;
        float Lon;
        short[] vert=new short[2];
        String[] latlonpairs;
        String[] positions;

        try {
            // Reading stops at end of file or at the first empty line; any lines after that are
            // ignored.
            while( (line = bufRdr.readLine()) != null && line.length()>0)
            {
                // A line starting with NONE or ';' takes the else branch, which ends parsing with
                // okToPlot still false, so polygons read before it are not drawn.
                if (!line.startsWith("NONE") && !line.startsWith(";")){
                    if (verbose) Log.d(LOG_TAG,line);
                    // For example, "2;HAIL 15%;100;35.1,-97.4:35.3,-97.0" splits into four fields:
                    // type 2, the description, the epoch value 100, and two points.
                    tmp=Tools.BreakPacket(line,";");
                    //fields: type;description;epoch;lat,lon:lat,lon:...

                    if (polygoncount>=maxpolygons)  {
                        polygoncount=maxpolygons-1;
                    }//keep overwriting the last slot

                    //CAST EACH RECORD TO THE CORRECT SPOT IN THE ARRAYS
                    try{
                        polygontype[polygoncount]=Integer.parseInt(tmp[0].trim());
                        descriptions[polygoncount]=tmp[1];
                        this.epochtimes[polygoncount]=Long.parseLong(tmp[2].trim());


                    }catch(Exception e){
                        e.printStackTrace();
                        Log.e(LOG_TAG, "Error breaking out first level parsing");
                        polygontype[polygoncount]=0;
                    }
                    // Hidden risk types get alpha 0 rather than being skipped, so their vertices
                    // still fill the buffer and the order of indices does not change.
                    switch (polygontype[polygoncount]){
                        case 1: // Tor Risk
                            if (verbose) Log.d(LOG_TAG,"Tornado Risk");
                            if (torRisk){
                                colors[polygoncount][0]=.7f;
                                colors[polygoncount][1]=0.0f;
                                colors[polygoncount][2]=0.0f;
                                colors[polygoncount][3]=0.4f;
                                linewidth[polygoncount]=3;
                            }
                            else {//make invisible
                                colors[polygoncount][0]=0.0f;
                                colors[polygoncount][1]=0.0f;
                                colors[polygoncount][2]=0.0f;
                                colors[polygoncount][3]=0.0f;
                                linewidth[polygoncount]=1;
                            }

                            break;
                        case 2: //Hail Risk
                            if (verbose) Log.d(LOG_TAG,"Hail Risk");
                            if (hailRisk) {
                                colors[polygoncount][0] = 0.0f;
                                colors[polygoncount][1] = .7f;
                                colors[polygoncount][2] = 0.0f;
                                colors[polygoncount][3] = 0.4f;
                                linewidth[polygoncount] = 3;
                            }
                            else {//make invisible
                                colors[polygoncount][0]=0.0f;
                                colors[polygoncount][1]=0.0f;
                                colors[polygoncount][2]=0.0f;
                                colors[polygoncount][3]=0.0f;
                                linewidth[polygoncount]=1;
                            }

                            break;
                        case 3: //Wind Risk
                            if (verbose) Log.d(LOG_TAG,"Wind Risk");
                            if (windRisk)    {
                                colors[polygoncount][0]=0.0f;
                                colors[polygoncount][1]=0.349f;
                                colors[polygoncount][2]=0.7f;
                                colors[polygoncount][3]=0.4f;
                                linewidth[polygoncount]=3;
                            }
                            else {//make invisible
                                colors[polygoncount][0]=0.0f;
                                colors[polygoncount][1]=0.0f;
                                colors[polygoncount][2]=0.0f;
                                colors[polygoncount][3]=0.0f;
                                linewidth[polygoncount]=1;
                            }

                            break;
                        // Picks a color from the first three characters of the description; a
                        // prefix not listed here leaves the slot's previous color and width.
                        case 4: //Thunderstorm
                            if (descriptions[polygoncount].substring(0, 3).equals("TST")){
                                if (verbose) Log.d(LOG_TAG,"General Thunder");
                                colors[polygoncount][0]=0f;
                                colors[polygoncount][1]=.8f;
                                colors[polygoncount][2]=.4f;
                                colors[polygoncount][3]=0.4f;
                                linewidth[polygoncount]=5;
                            }
                            else if (descriptions[polygoncount].substring(0, 3).equals("SLG")){
                                if (verbose) Log.d(LOG_TAG,"Slight Risk");
                                colors[polygoncount][0]=1f;
                                colors[polygoncount][1]=.753f;
                                colors[polygoncount][2]=0f;
                                colors[polygoncount][3]=0.4f;
                                linewidth[polygoncount]=5;
                            }
                            else if (descriptions[polygoncount].substring(0, 3).equals("MDT")){
                                if (verbose) Log.d(LOG_TAG,"Moderate Risk");
                                colors[polygoncount][0]=.8f;
                                colors[polygoncount][1]=.0f;
                                colors[polygoncount][2]=.0f;
                                colors[polygoncount][3]=0.4f;
                                linewidth[polygoncount]=5;
                            }
                            else if (descriptions[polygoncount].substring(0, 3).equals("HIG")){
                                if (verbose) Log.d(LOG_TAG,"High Risk");
                                colors[polygoncount][0]=.8f;
                                colors[polygoncount][1]=.0f;
                                colors[polygoncount][2]=.8f;
                                colors[polygoncount][3]=0.4f;
                                linewidth[polygoncount]=5;
                            }
                            else if (descriptions[polygoncount].substring(0, 3).equals("MRG")){
                                if (verbose) Log.d(LOG_TAG,"Marginal");
                                colors[polygoncount][0]=.5f;
                                colors[polygoncount][1]=.77f;
                                colors[polygoncount][2]=.5f;
                                colors[polygoncount][3]=0.4f;
                                linewidth[polygoncount]=5;
                            }
                            else if (descriptions[polygoncount].substring(0, 3).equals("ENH")){
                                if (verbose) Log.d(LOG_TAG,"Enhanced");
                                colors[polygoncount][0]=.9f;
                                colors[polygoncount][1]=.5f;
                                colors[polygoncount][2]=.0f;
                                colors[polygoncount][3]=0.4f;
                                linewidth[polygoncount]=5;
                            }
                            break;
                    }//switch

                    //BREAK OUT THE POINTS AND PUT THEM IN THE VBB
                    latlonpairs=(tmp.length>3) ? Tools.BreakPacket(tmp[3],":") : new String[0];
                    // The polygon starts wherever the previous polygon ended in the shared buffer.
                    startposition[polygoncount]=polygonpointer;
                    for (int i=0; i<latlonpairs.length; i++){
                        positions=Tools.BreakPacket(latlonpairs[i],",");
                        try {
                            Lat=Float.parseFloat(positions[0].trim());
                            Lon=Float.parseFloat(positions[1].trim());
                            if (i==0){
                                lats[polygoncount]=Lat;
                                lons[polygoncount]=Lon;
                                xdelta[polygoncount]=5;
                                ydelta[polygoncount]=5;
                                justifications[polygoncount]=0;
                            }
                            // Each point is converted relative to the current radar site;
                            // initParams only calls this method once radarLocation is set.
                            CoordinateConversion.XYLOC points=CC.latLonToGl(radarLocation.getLatitude(),radarLocation.getLongitude(),Lat,Lon);
                            // The first short comes from the converted y and the second from x;
                            // the cast to short drops any fraction, and values outside
                            // −32768..32767 wrap around.
                            vert[0] = (short) points.y;
                            vert[1] = (short) points.x;
                            // Once the 1000-vertex buffer is full, later points are dropped and
                            // the pointer stops moving, so pointcount reflects only stored
                            // vertices.
                            if (vertexBuffer.remaining()>=vert.length) {
                                vertexBuffer.put(vert);
                                polygonpointer++;
                            }
                            if (verbose) Log.d(LOG_TAG,"VERT " +  vert[0] + "/" + vert[1] + " Location "+radarLocation.getLatitude()+"/"+radarLocation.getLongitude() );
                        }catch(Exception e){
                            Log.e(LOG_TAG, "Error parsing latlon");
                            Log.e(LOG_TAG, "Positions line=" + latlonpairs[i]);
                            Log.e(LOG_TAG,"Values="+Arrays.toString(positions));
                            e.printStackTrace();
                        }
                    }//for
                    pointcount[polygoncount]=polygonpointer-startposition[polygoncount];

                    // Hidden types also have their description replaced by three spaces, so
                    // anything that shows descriptions shows a blank.
                    if (polygontype[polygoncount]==2 && !hailRisk)  descriptions[polygoncount]="   ";
                    if (polygontype[polygoncount]==1 && !torRisk )  descriptions[polygoncount]="   ";
                    if (polygontype[polygoncount]==3 && !windRisk)  descriptions[polygoncount]="   ";
                    if (verbose) Log.d(LOG_TAG,"Type="+polygontype[polygoncount]+" DESC="+descriptions[polygoncount]+ " Width=" + linewidth[polygoncount]+
                            " Color RGBA " + colors[polygoncount][0] + "/" + colors[polygoncount][1] + "/" + colors[polygoncount][2] + "/" + colors[polygoncount][3] + "/");
                    if (verbose) Log.d(LOG_TAG,"Startpointer "+ startposition[polygoncount] +" Count="+pointcount[polygoncount]);
                    // Advances to the next slot; the clamp at the top of the loop holds this below
                    // maxpolygons for the next record.
                    polygoncount=polygoncount+1;

                }
                else
                {
                    if (verbose) Log.d(LOG_TAG,"NO SWODY1 INFO FOUND");
                    // Closes the reader here because this branch returns before the shared close
                    // below.
                    try { bufRdr.close(); } catch (IOException e2) { e2.printStackTrace(); }
                    busy=false; return;
                }
            }//while
        }catch (IOException e1) {
            Log.e(LOG_TAG,"Exception in the while loop parsing File"+e1.toString());
            e1.printStackTrace();

        }

        //CLOSE THE FILE

        try {
            bufRdr.close();
        } catch (IOException e1) {
            Log.e(LOG_TAG,"Exception Closing File"+e1.toString());

            e1.printStackTrace();
        }

        // Rewinds after all the puts so that glVertexPointer reads from vertex 0.
        vertexBuffer.position(0);
        // Set only after the whole file has been read and the buffer rewound, so draw never sees a
        // half-filled parse.
        okToPlot=true;

        if (verbose) Log.d(LOG_TAG,"ParseFile Finished");
        busy=false;

        }//if -not busy
    }//ParseFile

    /**
     * Stores the zoom and reparses the file; like initParams, this does nothing until a radar
     * location is known.
     */
    public void HandleZoom(float zoom)
    {
        ZOOM=zoom;
        if (verbose) Log.d(LOG_TAG,"Handle zoom "+ zoom);
        initParams();
    }

    /**
     * A null location does nothing at all. Otherwise the location is saved before the provider
     * check, so a later parse uses it even when no download took place.
     */
    public void DownloadAndProcess(ExternalFileManager fm, Location location){

        String url="";
        if (location != null ){
            radarLocation=location;
            if (verbose) Log.i(LOG_TAG, "SWODY1 Downloading (http+files)");
            if (SWODY_PROVIDER==2) {
                url="http://pykl3.allisonhouse.com/feeds/"+SWODY_KEY+"/day1.php";
            }else if (SWODY_PROVIDER==1){
                url="http://data.caprockweather.com/"+SWODY_KEY+"/cw_mobile/swody1.txt";
            }else{
                return;
            }

            if (verbose) Log.i(LOG_TAG, "Retrieve " + url);
            PYKFile swody = new PYKFile();
            // Writes the download to WRKFILE, the same path ParseFile reads.
            swody.getFile(mContext, url, WRKFILE);
            File filecheck = new File(WRKFILE);
            // Parses only if a file exists at that path after the download.
            if (filecheck.exists()) this.initParams();
        }

    }//DownloadAndProcess

    /**
     * The provider and key are used only when DownloadAndProcess builds its next request.
     */
    public void SetDataProvider(int provider, String key){
        if (verbose) Log.d(LOG_TAG,"Set Data Provider to " + provider);
        SWODY_PROVIDER=provider;
        SWODY_KEY=key;
    }

    public int GetDataProvider(){
        if (verbose) Log.d(LOG_TAG,"Returning " + SWODY_PROVIDER);
        return SWODY_PROVIDER;
    }

    /**
     * The files-only path: it saves the location and reparses the file already on disk, without
     * downloading.
     */
    public void Process( Location location){
        if (location != null ){
            radarLocation=location;
            if (verbose) Log.i(LOG_TAG, "SWODY FILE Updating Files only");
            this.initParams();
        }
    }

    //--------------------------------------------------------------------------
    public void initParams () {
        // ParseFile converts every vertex against radarLocation, so no parse happens until Process
        // or DownloadAndProcess has supplied a location.
        if (radarLocation != null) {
            if (verbose) Log.d(LOG_TAG,"INVOKE initParams Location " + radarLocation.getLatitude());
            this.ParseFile();
        }
    } //initParams

    //------------------------
    public void SetRda(String csr){
        // Stores the radar id and clears all polygons; the next parse places vertices by
        // radarLocation, not by this id.
        this.currentSelectedRadar=csr;
        this.ClearVbb();
    }

    //-----------------------------------
    public class LinePoints implements Comparable<LinePoints> {
        /**
         * Sized by maxPointsInPolygon until SWODYData replaces both arrays with the caller's
         * arrays.
         */
        private float[] latitude=new float[maxPointsInPolygon];
        private float[] longitude=new float[maxPointsInPolygon];
        private short heading;
        private short speed;

        //SWODY Data
        public void SWODYData( String ID, float[] latpts, float[] lonpts, long tspecified, short hdg, short spd){
            // Keeps the caller's arrays by reference, so later changes the caller makes show
            // through getLatitude and getLongitude.
            latitude=latpts;
            longitude=lonpts;
            heading=hdg;
            speed=spd;
        }

        //Get heading and speed
        public Bundle getDirection(){
            // Packs heading and speed as shorts under the keys "dir" and "spd".
            Bundle b = new Bundle();
            b.putShort("dir", heading);
            b.putShort("spd", speed);
            return b;
        }

        //Get latitude
        public float[] getLatitude() {
            return latitude;
        }

        //Get longitude
        public float[] getLongitude() {
            return longitude;
        }

        @Override //no ordering is defined
        public int compareTo(LinePoints o) {
            // Every pair compares equal, so a stable sort keeps the elements in the order they
            // were inserted.
            return 0;
        }
    }//SWODY linepoints

    /**
     * Plain holder for one polygon record; its fields have no access modifier, so code in the same
     * package reads them directly.
     */
    public class SWODYData{
        String desc;
        float[] lats;
        float[] lons;
        int[] xs;
        int[] ys;
        long epoch;
        int type; // 1=TOR 2 HAIL 3 WIND
    }

}//SwodyPlot
