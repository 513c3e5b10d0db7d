/*
 * Reads polyline or polygon outlines from a shapefile near a given location and draws them with
 * OpenGL ES 1.1 as line strips or line loops. A shapePlot or roadShapePlot call builds a file path
 * and runs ParseFile. ParseFile clears the shared direct buffers, reads the header and then each
 * record, and keeps only records whose bounding box overlaps a square of proximityDegrees around
 * the location. For those records it converts each point to short GL coordinates relative to the
 * location and appends them part by part. firstPointsArray and pointsInSegment record where each
 * part starts in the shared buffers and how many points it has, and draw walks those two tables;
 * okToPlot is cleared while parsing and set again when a parse completes.
 */
package com.BradaNex.Radar.Overlays;

import android.graphics.Color;
import android.location.Location;
import android.util.Log;

import com.BradaNex.Radar.Full.Constants;
import com.BradaNex.Radar.Full.CoordinateConversion;
import com.BradaNex.Radar.Full.Logger;
import com.BradaNex.Radar.Full.Tools;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class ShapePlotter {

    boolean verbose=false;
    private ByteBuffer vbb=null;
    private ByteBuffer ibb=null;
    private ByteBuffer tbb=null;
    private ShortBuffer vertexBuffer=null;
    private ShortBuffer indexBuffer=null;
    private FloatBuffer textureBuffer=null;
    /**
     * Half-width, in degrees of latitude and longitude, of the square around the current location
     * that a record's bounding box must touch to be kept.
     */
    public double proximityDegrees = 3.0;
    public boolean disableMaps=false;
    /**
     * Gate for draw: cleared by ClearVbb, invalidate and disableMaps_, and set by enableMaps_ and
     * at the end of a finished parse.
     */
    boolean okToPlot=false;
    private int lineWidth = 1;
    private String shapeTarget=null;
    private int maxElements=0;
    private int totalpointcount=0;
    /**
     * Indexed by segment number: the offset, in points, of that segment's first vertex within the
     * shared vertex and index buffers.
     */
    private int[] firstPointsArray=null;
    private int[] pointsInSegment=null;
    private int elementsToDraw=0;
    private int maxSegments=0;
    private double pointlat;
    private double pointlon;
    private float  alpha,red,blue,green;
    /**
     * Set as soon as any record passes the proximity box test, even if all of its parts are later
     * dropped for lack of buffer room; draw returns early while it is false.
     */
    private boolean visibleSegments;
    /**
     * Taken from the file header, then raised to any larger type found in a record; draw maps 3 to
     * line strips and 5 to line loops.
     */
    private int ShapeType;
    /**
     * Makes a second ParseFile call return at once while one is running; the early returns in
     * ParseFile reset it before leaving.
     */
    private boolean BUSY;
    private boolean VboInitialized=false;
    private String LOG_TAG;
    private boolean mUseHardwareBuffers=false;
    private int vertexBufferIndex;
    private int indexBufferIndex;
    private int vertexBufferSize=0;
    private int indexBufferSize=0;
    private String filename;
    private String nametype;
    private boolean loadingtextures=false;

    /**
     * buffers sets the point capacity and mSegments sets how many separate parts can be stored;
     * both tables and all direct buffers are allocated once here and reused by every parse.
     */
    public ShapePlotter(int buffers, String name, int mSegments, String instance){
        LOG_TAG = ShapePlotter.class.getSimpleName()+"_"+instance;
        okToPlot=false;
        nametype=name;
        // For the "a" name the window grows to 100 degrees, which in practice keeps every record
        // whose bounds lie near the location's hemisphere.
        if(name.equals("a"))proximityDegrees=100.0;  //full State
        this.maxElements=buffers;
        this.maxSegments=mSegments;
        if(verbose)Log.d(LOG_TAG,"Max Points for "+name+" instance="+maxElements);
        firstPointsArray= new int[maxSegments];  //points of first vertex in each segment
        pointsInSegment= new int[maxSegments];   //total vertexes in each segment
        // Each point takes two shorts (4 bytes), so maxElements*8 bytes holds 2*maxElements
        // points; for buffers=1000 that is 8000 bytes, or 4000 shorts.
        vertexBufferSize = maxElements * 2 * 4;
        vbb = ByteBuffer.allocateDirect(vertexBufferSize);
        vbb.order(ByteOrder.nativeOrder());
        vertexBuffer = vbb.asShortBuffer();
        // One short index per point, so for buffers=1000 the index buffer holds 1000 shorts; this
        // smaller buffer caps the stored total at maxElements points.
        indexBufferSize=maxElements*2;
        ibb = ByteBuffer.allocateDirect(indexBufferSize);
        ibb.order(ByteOrder.nativeOrder());
        indexBuffer = ibb.asShortBuffer();
        // 32 bytes hold 8 floats, the four (u,v) corner pairs below in triangle-strip order.
        tbb = ByteBuffer.allocateDirect(4*8);
        tbb.order(ByteOrder.nativeOrder());
        textureBuffer =  tbb.asFloatBuffer();
        float textures[] = {
                0.0f, 1.0f,
                0.0f, 0.0f,
                1.0f, 1.0f,
                1.0f, 0.0f
        };
        textureBuffer.put(textures);
        textureBuffer.position(0);
    }

    public void disableMaps_() {
        disableMaps=true;
        okToPlot=false;
    }

    public void enableMaps_() {
        disableMaps=false;
        okToPlot=true;
    }



    /**
     * Rewinds every buffer and zeros the segment tables so the next parse appends from offset
     * zero; clear() resets position and limit but leaves the old bytes in memory.
     */
    public void ClearVbb() {
        okToPlot=false;

        if(vbb!=null)vbb.clear();
        if(vertexBuffer!=null)vertexBuffer.clear();
        if(ibb!=null)ibb.clear();
        if(indexBuffer!=null)indexBuffer.clear();
        for(int i=0;i<maxSegments;i++){
            firstPointsArray[i]=0;
            pointsInSegment[i]=0;
        }
        totalpointcount = 0;
        elementsToDraw = 0;
        SetBuffersToZeroPosition();
    }
    /**
     * Android packs each channel as 0 to 255 and glColor4f wants 0 to 1; for 0x80FF0000 this gives
     * alpha 128/255 (about 0.502), red 1.0, and green and blue 0.
     */
    public void setColor(int clr, int width) {
        red=Color.red(clr)/255.0f;
        blue=Color.blue(clr)/255.0f;
        green=Color.green(clr)/255.0f;
        alpha=Color.alpha(clr)/255.0f;
        lineWidth=width;
    }
    /**
     * With appPath P, radar "Abc" and type "lakes", the file is P + "gis/abclakes.shp"; okToPlot
     * is cleared before parsing, so if the parse is skipped because one is already running,
     * nothing is drawn until a later call succeeds.
     */
    public void shapePlot(Location mylocation,String radar, String type) {
        if(mylocation==null) return;
        okToPlot=false;
        shapeTarget=type;
        filename=String.format(Locale.US,"%sgis/%s%s.shp", Constants.appPath,radar.toLowerCase(Locale.US),type);
        ParseFile(filename,mylocation);
    }
    /**
     * Same as shapePlot but the file sits in a per-radar folder, for example P +
     * "gis/abc/abcroads.shp".
     */
    public void roadShapePlot(Location mylocation,String radar, String type) {
        if(mylocation==null) return;
        okToPlot=false;
        shapeTarget=type;
        filename=String.format(Locale.US,"%sgis/%s/%s%s.shp", Constants.appPath,radar.toLowerCase(Locale.US),radar.toLowerCase(Locale.US),type);
        ParseFile(filename,mylocation);
    }
    /**
     * Must run on the GL thread; it draws each stored segment as its own glDrawElements call using
     * the per-segment tables filled by ParseFile.
     */
    public void draw(GL10 gl) {
        if(okToPlot ==false || loadingtextures==true)return;
        if(visibleSegments == false) return; // no visible portions
        GL11 gl11=(GL11) gl;
        gl11.glLineWidth(lineWidth);
        gl11.glEnableClientState(GL11.GL_VERTEX_ARRAY);
        gl11.glColor4f(red, green, blue, alpha);
        int style=0;
        // Runs CreateVBO only on the first draw; after that, VboInitialized stays true until the
        // object is recreated.
        if(!VboInitialized)CreateVBO(gl11);

        // Any other shape type leaves style at 0, which is GL_POINTS.
        if(ShapeType==3)style=GL10.GL_LINE_STRIP;
        if(ShapeType==5)style=GL10.GL_LINE_LOOP;
        for(int r=0;r<elementsToDraw;r++) {
            try {
                // Each segment's indices run from 0 to npoints-1, so moving the vertex pointer to
                // the segment's first point (two shorts per point) makes those local indices
                // address the right vertices.
                vertexBuffer.position(firstPointsArray[r]*2); //jump to point array processed in segment
                indexBuffer.position(firstPointsArray[r]);
            } catch(Exception e) {
                Logger log = new Logger(LOG_TAG);
                log.writeException(e);
                Log.e(LOG_TAG,"Exceeded Shape Buffer capacity for "+
                        nametype+" on element "+r+" Vertex "+firstPointsArray[r-1]*2);
            }

            // In the client-side path, glVertexPointer and glDrawElements read from the current
            // positions set just above.
            if(!mUseHardwareBuffers) {
                gl11.glVertexPointer(2, GL10.GL_SHORT, 0,  vertexBuffer);
                gl11.glDrawElements(style, pointsInSegment[r], GL10.GL_UNSIGNED_SHORT, indexBuffer);
            } else {
                gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexBufferIndex);
                gl11.glVertexPointer(2,GL10.GL_SHORT, 0,0);
                gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBufferIndex);
                gl11.glDrawElements(style, pointsInSegment[r], GL10.GL_UNSIGNED_SHORT, 0);
                gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
                gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER,0);
            }
        }
        gl11.glDisableClientState(GL11.GL_VERTEX_ARRAY);
    }

    /**
     * Replaces all stored geometry with the content of fname; an early return leaves okToPlot
     * false, so nothing is drawn until a later parse completes.
     */
    private void ParseFile(String fname, Location mylocation) {
        if(mylocation==null ) return;
        if(BUSY) return;
        BUSY=true;
        visibleSegments=false;
        Tools tool= new Tools(LOG_TAG);
        double[] RadarCurrentCorners =new double[4];
        double[] ShapeCorners = new double[4];
        // Corners are laid out as minLon, maxLon, minLat, maxLat, the same order used for
        // ShapeCorners so CheckForBoxProximity can compare them slot by slot.
        RadarCurrentCorners[0] = mylocation.getLongitude() - proximityDegrees;  //minLon
        RadarCurrentCorners[1] = mylocation.getLongitude() + proximityDegrees;  //maxLon
        RadarCurrentCorners[2] = mylocation.getLatitude() - proximityDegrees;   //minLat
        RadarCurrentCorners[3] = mylocation.getLatitude() + proximityDegrees;   //maxLat
        okToPlot = false;
        long starttime = System.currentTimeMillis();
        // Cleared before the file checks, so a missing or empty file also removes the previously
        // drawn shape.
        ClearVbb();
        CoordinateConversion cc = new CoordinateConversion();
        File filecheck = new File(fname);
        if(!filecheck.exists()) {
            if(verbose)Log.i(LOG_TAG,shapeTarget+" File "+fname+" not found-Skipping");
            BUSY=false;
            return;
        }
        if(filecheck.length()==0) {
            Log.w(LOG_TAG,shapeTarget+" File "+fname+" length = 0 aborting");
            BUSY=false;
            return;
        }
        if(verbose)Log.d(LOG_TAG,"Reading SHP file "+fname);
        FileInputStream fis = null;
        DataInputStream dis = null;

        try {
            fis = new FileInputStream(fname);
            dis = new DataInputStream(fis);
        } catch (Exception e) {
            Logger log = new Logger(LOG_TAG);
            log.writeException(e);
            Log.e(LOG_TAG,shapeTarget+" Exception in Mapping File "+e);
            e.printStackTrace();
            BUSY=false;
            return;
        }

        boolean done = false;
        int offset=0;
        int maxPartsFound=0;

        int filecode=0; //integer file code-shapefile is always 9994
        try
        {
            byte[] bytearray = new byte[100];
            ByteBuffer headerbuf = ByteBuffer.wrap(bytearray);

            // The 100-byte main header; if it cannot be read, filecode stays 0 and the check below
            // closes the file and returns.
            dis.read(bytearray, offset, bytearray.length);
            offset = offset + bytearray.length;

            // The ESRI header mixes byte orders: the file code and length are big-endian, while
            // the version, shape type and bounding box that follow are little-endian.
            headerbuf.order(ByteOrder.BIG_ENDIAN);
            filecode = headerbuf.getInt(0);
            int filelength = headerbuf.getInt(24); // file length in 16-bit words
            headerbuf.order(ByteOrder.LITTLE_ENDIAN);
            int version = headerbuf.getInt(28);
            this.ShapeType = headerbuf.getInt(32);
            double Xmin = headerbuf.getDouble(36); //minimum X
            double Xmax = headerbuf.getDouble(52);
            double Ymin = headerbuf.getDouble(44);
            double Ymax = headerbuf.getDouble(60);
        }  catch(Exception e)  {
            Logger log = new Logger(LOG_TAG);
            log.writeException(e);
            e.printStackTrace();
        }
        // 9994 is the fixed shapefile file code; anything else means the header is not a shapefile
        // header.
        if(filecode!=9994) {
            Log.e(LOG_TAG,shapeTarget+"Invalid shp file "+fname);
            try{
                dis.close();
                fis.close();
            }catch(IOException e){
                Logger log = new Logger(LOG_TAG);
                log.writeException(e);
                e.printStackTrace();
            }
            BUSY=false;
            return;
        }

        // 44 bytes cover a polyline or polygon record's fixed part: shape type (4), bounding box
        // (32), part count (4) and point count (4).
        byte[] bytearray = new byte[44]; //As big as it will ever have to be for polygon
        ByteBuffer recordbuf = ByteBuffer.wrap(bytearray);

        int shapetypepoly;
        while(done == false) {
            int bytesread=0;
            try {
////////////////////Record Header/////////////////

                try {
                    // Each record starts with an 8-byte big-endian header holding the record
                    // number and the content length in 16-bit words.
                    bytesread = dis.read(bytearray, 0, 8);
                } catch (IOException e) {
                    Logger log = new Logger(LOG_TAG);
                    log.writeException(e);
                    e.printStackTrace();
                }
                // End of stream at a record boundary is the normal way the loop finishes.
                if(bytesread == -1){
                    done = true;
                    break;
                }
                offset=offset+bytesread;
                recordbuf.order(ByteOrder.BIG_ENDIAN);
                int recordNumber = recordbuf.getInt(0);//always big endian
                int contentLength = recordbuf.getInt(4);//record contents length in 16-bit words, immediately after record header
                try {
                    // Reads the 44-byte fixed part of the record, reusing the same array and
                    // buffer, switched to little-endian below.
                    bytesread = dis.read(bytearray, 0, bytearray.length);
                } catch (IOException e) {
                    Logger log = new Logger(LOG_TAG);
                    log.writeException(e);
                    e.printStackTrace();
                }
                offset=offset+bytesread;
                //read in bytes to the record buffer now
                recordbuf.order(ByteOrder.LITTLE_ENDIAN);
                // 4 byte int is shape type from ESRI Standard.
                //for each shape type, the stuff after the shape type is dependent on the shape type as well.


                if(bytesread!=-1){

//////////////////////////Parse Contents///////////////////////////
                    shapetypepoly = recordbuf.getInt(0);

                    // A mismatched record type logs a warning and ends the loop after this record,
                    // but this record is still parsed.
                    if(shapetypepoly!=this.ShapeType){
                        Log.w(LOG_TAG,shapeTarget+" Something funky in the shape file. Record:"+recordNumber);
                        done = true;
                    }
                    if(shapetypepoly > this.ShapeType){
                        this.ShapeType=shapetypepoly;
                    }

                    // Stored into slots 0, 2, 1 and 3 so the array matches the minLon, maxLon,
                    // minLat, maxLat layout of RadarCurrentCorners.
                    ShapeCorners[0] = recordbuf.getDouble(4); //minX
                    ShapeCorners[2] = recordbuf.getDouble(12); //minY
                    ShapeCorners[1] = recordbuf.getDouble(20); //maxX
                    ShapeCorners[3] = recordbuf.getDouble(28); //maxY

                    int NumParts = recordbuf.getInt(36);  //Num of Parts
                    int numPoints = recordbuf.getInt(40); //Total number of Points for all Parts
                    // Long arithmetic keeps large counts from overflowing; for 1 part and 3 points
                    // the record needs 44+4+48 = 96 bytes, so contentLength must be at least 48
                    // words and the file at least 96 bytes long.
                    long recordBytes = 44L + 4L * NumParts + 16L * numPoints;
                    // A bad record stops reading the rest of the file, but the segments already
                    // stored are still shown, since okToPlot is set after the loop.
                    if(NumParts < 0 || numPoints < 0 || recordBytes > 2L * contentLength || recordBytes > filecheck.length()) {
                        Log.e(LOG_TAG,shapeTarget+" Invalid record "+recordNumber+" in "+fname);
                        break;
                    }
                    if(NumParts>maxPartsFound)maxPartsFound=NumParts;
                    // A record with no parts reads neither a part table nor any points.
                    if(NumParts > 0) {
                        int partsArray[] = new int[NumParts];
                        byte[] partsbytearray = new byte[NumParts*4];
                        ByteBuffer partbuf = ByteBuffer.wrap(partsbytearray);
                        partbuf.order(ByteOrder.LITTLE_ENDIAN);

                        try {
                            bytesread = dis.read(partsbytearray, 0, partsbytearray.length);
                        } catch (IOException e) {
                            Logger log = new Logger(LOG_TAG);
                            log.writeException(e);
                            e.printStackTrace();
                        }
                        if(bytesread==-1) done=true;
                        for(int i=0;i<NumParts;i++) {
                            int partStart = partbuf.getInt(i*4);
                            // Part starts must lie within 0 to numPoints; the thrown exception
                            // reaches the outer catch, which ends the loop.
                            if(partStart < 0 || partStart > numPoints) {
                                throw new IOException("Invalid part index "+partStart+" in record "+recordNumber);
                            }
                            partsArray[i] = partStart;
                        }
                        // Each point is two little-endian doubles, x (longitude) then y
                        // (latitude), 16 bytes in all.
                        int pointBytesToread = numPoints * 8 * 2;
                        byte[] pointbytearray = new byte[pointBytesToread];

                        ByteBuffer pointbuf = ByteBuffer.wrap(pointbytearray);

                        try {
                            bytesread = dis.read(pointbytearray, 0, pointbytearray.length);
                        } catch (IOException e) {
                            Logger log = new Logger(LOG_TAG);
                            log.writeException(e);
                            e.printStackTrace();
                        }

                        if(bytesread != -1) {
                            offset=offset+bytesread;
                            pointbuf.order(ByteOrder.LITTLE_ENDIAN);

                            double minX=0;
                            double maxX=0;
                            double minY=0;
                            double maxY=0;
                            try {
                                minX = pointbuf.getDouble(0);  //bounding box coordinate again??
                                minY = pointbuf.getDouble(8);
                                maxX = pointbuf.getDouble(12);
                                maxY = pointbuf.getDouble(16);
                            }catch(Exception e) {
                                Logger log = new Logger(LOG_TAG);
                                log.writeException(e);
                                Log.e(LOG_TAG,"Exception in ShapePlotter on getDouble");
                                e.printStackTrace();
                            }
//Perform a crude sort to rule out big segments of the map with a simple box test
                            Boolean inbounds =  tool.CheckForBoxProximity(RadarCurrentCorners, ShapeCorners);
                            // Points are read for every record so the stream stays aligned, but
                            // only records inside the window are converted and stored.
                            if(inbounds) {
                                visibleSegments=true;
                                for(int k=0;k<NumParts;k++){
                                    int firstpoint = partsArray[k];
                                    // A part runs up to the next part's start, or to numPoints for
                                    // the last part; with parts {0, 5} and 8 points, part 0 has
                                    // points 0 to 4 and part 1 has points 5 to 7.
                                    int lastpoint = numPoints;

                                    if(k  < NumParts-1) {
                                        lastpoint = partsArray[k+ 1];
                                    }

                                    // Negative counts, caused by part starts out of order, become
                                    // an empty segment.
                                    int npoints = lastpoint - firstpoint;
                                    if(npoints < 0) npoints = 0;
                                    short vertexPointArray[] = new short[npoints*2];
                                    short vertexIndexArray[] = new short[npoints];
                                    int validpoints =0;
                                    // Ends the whole parse when the segment table is overrun;
                                    // okToPlot was cleared by ClearVbb and stays false here.
                                    if(this.elementsToDraw > this.firstPointsArray.length) {
                                        Log.e(LOG_TAG,shapeTarget+"Error in parsed file "+fname);
                                        try {
                                            dis.close();
                                            fis.close();
                                        } catch(IOException e) {
                                            Logger log = new Logger(LOG_TAG);
                                            log.writeException(e);
                                            e.printStackTrace();
                                        }
                                        BUSY=false;
                                        return;
                                    }
                                    // Point j sits at byte j*16 of the point block, because the
                                    // part table gives point indices, not byte offsets.
                                    for(int j=firstpoint;j<lastpoint;j++) {
                                        int bufferoffset = j*8*2;
                                        this.pointlon = pointbuf.getDouble(bufferoffset);
                                        this.pointlat = pointbuf.getDouble(bufferoffset+8);
                                        // Converts to GL units relative to the current location,
                                        // so the location maps to the origin.
                                        CoordinateConversion.XYLOC xy=cc.latLonToGl(mylocation.getLatitude(),mylocation.getLongitude(), pointlat, pointlon);
                                        try {
                                            // The cast to short truncates, and values outside
                                            // -32768 to 32767 wrap; y comes first in each pair.
                                            vertexPointArray[validpoints*2] = (short)xy.y; //stored as y,x
                                            vertexPointArray[validpoints*2+1] = (short)xy.x;
                                            // Indices are local to the segment; draw supplies the
                                            // segment's base offset by moving the buffer
                                            // positions.
                                            vertexIndexArray[j-firstpoint] = (short) (j-firstpoint);
                                            validpoints++;
                                        } catch(Exception e) {
                                            Logger log = new Logger(LOG_TAG);
                                            log.writeException(e);
                                            Log.e(LOG_TAG,"EXCEPTION "+e.toString());
                                            e.printStackTrace();
                                        }
                                    }
                                    // Written before the room check; if the segment is dropped,
                                    // elementsToDraw does not advance, so the next segment
                                    // overwrites this slot.
                                    this.firstPointsArray[elementsToDraw] = this.totalpointcount;
                                    this.pointsInSegment[elementsToDraw] = npoints;
                                    //buffer room check

                                    if(verbose)Log.d(LOG_TAG," Vert size="+vertexPointArray.length+" Idx Size="+vertexIndexArray.length+" FirstptLoc="+totalpointcount+" NumPts="+npoints+" VBpos="+vertexBuffer.position()+" IBpos="+indexBuffer.position());
                                    // A segment is stored only if both buffers have room for all
                                    // of it. For example, a 5-point segment at offset 0 followed
                                    // by a 3-point one leaves the vertex buffer at 16 shorts and
                                    // the index buffer at 8.
                                    if(this.vertexBuffer.capacity()-this.vertexBuffer.position() >= vertexPointArray.length
                                            && this.indexBuffer.capacity()-this.indexBuffer.position() >= vertexIndexArray.length) {
                                        vertexBuffer.put(vertexPointArray);
                                        indexBuffer.put(vertexIndexArray);
                                        this.totalpointcount = this.totalpointcount + npoints;
                                        elementsToDraw++;
                                    } else {
                                        Log.e(LOG_TAG,"Exceeded Shapeplotter vertexBuffer or indexBuffer Capacity");
                                    }
                                }//Part
                            }//inbound
                        } //end bytesread for points
                    }//NumParts>0
                }
            } catch(Exception e) {
                // Any failure inside a record, including an invalid part index, ends the loop;
                // what was stored so far is kept and drawn.
                Logger log = new Logger(LOG_TAG);
                log.writeException(e);
                e.printStackTrace();
                Log.e(LOG_TAG,"Error reading shape file "+fname);
                break;
            }
        } //while not done
        try{
            dis.close();
            fis.close();
        }catch(Exception e){
            Logger log = new Logger(LOG_TAG);
            log.writeException(e);
            e.printStackTrace();
            Log.e(LOG_TAG,shapeTarget+" Exception closing Mapping File "+e);
        }
        if(verbose) {
            Log.d(LOG_TAG,"Vertex> Used "+vertexBuffer.position()+" of "+vertexBuffer.capacity()+" in "+fname);
            Log.d(LOG_TAG,"Index > Used "+indexBuffer.position()+" of "+indexBuffer.capacity()+" in "+fname);
            Log.d(LOG_TAG,"Used "+elementsToDraw+" of maxSegments "+maxSegments+ " TotalPts="+totalpointcount);
        }

        // Rewinds the buffers that were filled by put, so CreateVBO and draw start reading from
        // offset zero.
        SetBuffersToZeroPosition();
        // Set even when the loop ended on an error, so the segments stored before the error are
        // drawn.
        okToPlot = true; // to draw only when parsing is done
        if(verbose)Log.i(LOG_TAG,"Time to parse file " + (System.currentTimeMillis() - starttime) + "ms");
        BUSY=false;
    }   //end parse

    public void setVerbose(boolean v){
        verbose=v;
    }

    /**
     * Rewinds both the typed views and their backing byte buffers, because their positions are
     * tracked separately.
     */
    private void SetBuffersToZeroPosition() {
        if(vertexBuffer!=null)vertexBuffer.position(0);
        if(indexBuffer!=null)indexBuffer.position(0);
        if(vbb!=null) vbb.position(0);
        if(ibb!=null) ibb.position(0);
    }


    /**
     * Marks itself done first, so draw calls it only once; the upload branch runs only when
     * mUseHardwareBuffers is already true when it is called.
     */
    public void CreateVBO(GL11 gl11) {
        VboInitialized=true;
        if(!mUseHardwareBuffers) {
            if(verbose) Log.d(LOG_TAG, "Unable to use VBO");
        } else  {
            if(verbose)Log.d(LOG_TAG,"Creating VBOs "+shapeTarget);
            // Rewinds first because glBufferData reads the Java buffer from its current position.
            SetBuffersToZeroPosition();
            int[] buffer = new int[1];
            // generate a reference for the vertex buffer
            gl11.glGenBuffers(1, buffer, 0);
            vertexBufferIndex = buffer[0];
            // bind and initialize the buffer
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, vertexBufferIndex);
            // Uploads the whole capacity, not just the filled part, so later parses that change
            // the client buffers are not reflected in the GPU copy.
            gl11.glBufferData(GL11.GL_ARRAY_BUFFER, vbb.capacity(), vbb,GL11.GL_STATIC_DRAW);
            gl11.glBindBuffer(GL11.GL_ARRAY_BUFFER, 0);
            // generate a reference for the index buffer
            gl11.glGenBuffers(1, buffer, 0);
            indexBufferIndex = buffer[0];
            // bind and initialize the buffer
            gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, indexBufferIndex);
            gl11.glBufferData(GL11.GL_ELEMENT_ARRAY_BUFFER,ibb.capacity(), ibb,GL11.GL_STATIC_DRAW);
            gl11.glBindBuffer(GL11.GL_ELEMENT_ARRAY_BUFFER, 0);
            if(verbose)Log.d(LOG_TAG,"Creating VBOs completed "+shapeTarget);
            assert vertexBufferIndex != 0;
            assert indexBufferIndex != 0;
            assert gl11.glGetError() == 0;
            mUseHardwareBuffers = true;
        }


    }


    /**
     * Resets the hardware buffer handles and falls back to client-side buffers.
     */
    public void invalidateHardwareBuffers() {
        // Zeroing the handles and the flag makes draw use the client-side path; the GL buffer
        // objects themselves are not deleted here.
        vertexBufferIndex = 0;
        indexBufferIndex = 0;
        mUseHardwareBuffers = false;
    }
    /**
     * Hides the shape until the next finished parse or an enableMaps_ call; the stored geometry is
     * kept.
     */
    public void invalidate() {
        okToPlot = false;

    }
}
