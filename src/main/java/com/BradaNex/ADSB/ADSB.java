/*
 * Downloads a comma-separated list of aircraft reports, keeps those near the radar site and draws
 * each as a labelled icon with OpenGL ES. ParseFile fills adsbList from the work file.
 * GenerateADSBLocation projects each entry to screen pixels into parallel slot arrays indexed like
 * adsbList. CreateTagTextures renders one bitmap per slot and uploads it into the textures array.
 * drawIcon ties these together on the GL thread: setting cleanTextures or clearing texturesLoaded
 * forces positions and textures to be rebuilt on the next frame, and the okToPlot, DATA_READY and
 * busy flags keep drawing away from half-built data.
 */
package com.BradaNex.ADSB;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.BradaNex.Internet.PYKFile;
import com.BradaNex.NexradDecode.GisTools;
import com.BradaNex.Radar.Full.Constants;
import com.BradaNex.Radar.Full.CoordinateConversion;
import com.BradaNex.Radar.Full.ExternalFileManager;
import com.BradaNex.Radar.Full.Logger;
import com.BradaNex.Radar.Full.Projector;
import com.BradaNex.Radar.Full.Tools;
import com.BradaNex.Radar.Overlays.TextureOperations;
import com.BradaNex.Sql.SqlManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

@SuppressWarnings("WeakerAccess")
public class ADSB{
    SqlManager sql=null;
    boolean verbose=false;
    /**
     * Radius passed to Tools.CheckForProximity around the radar site; reports outside it are
     * dropped while parsing.
     */
    double proximityDegrees = 4.0;
    private final String LOG_TAG = ADSB.class.getSimpleName();
    public boolean FEATURE_ENABLED = false;
    public boolean disableMaps = false;
    public boolean okToPlot = false; // Ok to draw the map
    public ArrayList<AdsbInfo> adsbList = new ArrayList<>();
    /**
     * Size of every per-slot array below; activeCount is capped to this before the arrays are
     * indexed.
     */
    private int maxTargets = 100; // Maximum number of targets to create textures for
    private short iconlocx[] = new short[maxTargets];
    private short iconlocy[] = new short[maxTargets];
    private short ADSBtype[] = new short[maxTargets];
    private boolean inView[] = new boolean[maxTargets];
    private boolean cleanTextures=false;
    private int textures[] = new int[maxTargets];
    private int activeCount = 0;
    private final Context mContext;
    private int screenWidth;
    private int screenHeight;
    private Location radarLocation;
    private String url;
    /**
     * Projection scratch: elements 0 to 3 hold the homogeneous GL point and Projector.project
     * writes the screen result into elements 4 to 7.
     */
    private float[] mScratch = new float[8];
    /**
     * Crop rectangle for GL_TEXTURE_CROP_RECT_OES; the constructor sets it to the whole label
     * bitmap with a negative height, which samples it bottom-up.
     */
    private int cropRect[] = new int[4];
    /**
     * Position of the nearest target from the last getClosest call, read back by getClosestBundle.
     */
    private double closestlat;
    private double closestlon;

    // Bitmap file for General Icon
    private final static float icon_scale_factor = 0.666f;
    /**
     * Pixel size of each label texture; the icon sits at the left and the text to its right.
     */
    private static int bitmapWidth=128;
    private static int bitmapHeight=32;
    private static String iconfile1="icons/adsb.png";
    private static final int color_tail=Color.argb(255, 180, 180, 0);
    String WRKFILE;
    private final String filename="tmp/adsb.txt";
    private float display_density;
    /**
     * Set only when ParseFile finishes its read; drawIcon and UpdateView do nothing with positions
     * until then.
     */
    private boolean DATA_READY;
    private int smallIconWidth;
    private int smallIconHeight;
    private boolean texturesLoaded;
    /**
     * Guards CreateTagTextures against a second entry while textures are being replaced.
     */
    private boolean busyCreateTagTex;
    private boolean busyParsing=false;
    private int drawWidth;
    private int drawHeight;
    private int drawWidthOffset;
    private int drawHeightOffset;

    /**
     * Also derives the on-screen label size: at density 2 the width is 128 × 2 × 0.666 = 170
     * pixels and the height is 32 × 2 × 0.666 = 42 pixels, truncated.
     */
    public ADSB(Context ct,SqlManager sq, float d){
        this.display_density=d;
        sql=sq;
        mContext=ct;

        WRKFILE=Constants.appPath+filename;
        cropRect[0]=0;
        cropRect[1]=bitmapHeight;
        cropRect[2]=bitmapWidth;
        cropRect[3]=-bitmapHeight;
        drawWidth=(int)(cropRect[2]*display_density*icon_scale_factor);
        drawHeight=(int)(-cropRect[3]*display_density*icon_scale_factor);
        drawWidthOffset=drawWidth/2;
        drawHeightOffset=drawHeight/2;

    }
    public void SetAdsbUrl(String u){
        url=u;
    }
    /**
     * Resets all slot positions and visibility and blocks plotting; used when the radar site
     * changes so no old position is drawn.
     */
    private void ClearVbb(){
        if(verbose)Log.d(LOG_TAG,"CLEAR VBB");

        okToPlot=false;
        for(int i=0;i<maxTargets;i++) {
                iconlocx[i]=0;
                iconlocy[i]=0;
                ADSBtype[i]=0;
                inView[i]=false;
        }

    }  // end  ClearVbb()

    /**
     * Rebuilds adsbList from the work file. Each line's columns are registration, callsign,
     * latitude, longitude, altitude, heading, velocity, squawk and report time in epoch seconds.
     * It returns early, with the old list untouched, if a parse is already running, no radar
     * location is set, or the file is missing or empty.
     */
    private void ParseFile(){
        if(verbose) Log.d(LOG_TAG,"Parsing commenced");
        if(busyParsing) return;
        busyParsing=true;
        DATA_READY=false;
        // Plotting stays blocked until the new list is complete, because adsbList is cleared next.
        okToPlot=false;
        GisTools gis = new GisTools();
        if(radarLocation==null) {
            busyParsing=false;
            return;
        }
        adsbList.clear();
        CoordinateConversion cc=new CoordinateConversion();
        CoordinateConversion.XYLOC loc;
        long currentEpoch=System.currentTimeMillis()/1000;
        // Open file
        File filecheck = new File(WRKFILE);
        if (!filecheck.exists()) {
            if (verbose) Log.i(LOG_TAG, "ADSB File tmp/adsb.txt not found-Skipping");
            busyParsing=false;
            return;
        }
        if(filecheck.length()==0){
            if (verbose) Log.v(LOG_TAG, "ADSB File size 0 tmp/adsb.txt - Skipping");
            busyParsing=false;
            return;
        }

        BufferedReader bufRdr=null;
        try {
            bufRdr  = new BufferedReader(new FileReader(filecheck),16*1024);
        } catch (FileNotFoundException e) {
            Logger log=new Logger(LOG_TAG);
            log.writeException(e);
            e.printStackTrace();
            if(verbose) Log.d(LOG_TAG,"Error Opening ADSB Info File");
            busyParsing=false;
            return;
        }

        activeCount=0;
        Tools tool=new Tools("");
        String line;
        AdsbInfo info;
        outerloop:
        while (true) {
            try {
                // Reading stops at end of file and also at the first empty line; any lines after a
                // blank one are not read.
                if (!((line = bufRdr.readLine()) != null && line.length() > 0)) {
                    if (verbose) Log.d(LOG_TAG, "Found " + activeCount + " spotters in range");
                    break;
                }
                if (verbose) Log.d(LOG_TAG,line);
                // Lines shorter than seven characters are skipped without creating an entry.
                if (line.length() < 7) continue;
                info = new AdsbInfo();
                String[] values = Tools.BreakPacket(line, ",");
                // Get lat and long
                try {
                    // If latitude or longitude cannot be parsed the exception is logged and the
                    // entry keeps the field's default value of zero.
                    info.lat = Float.parseFloat(values[2].trim());
                    info.lon = Float.parseFloat(values[3].trim());
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger log=new Logger(LOG_TAG);
                    log.writeException(e);
                }
                // Check if too far from radar
                if (!tool.CheckForProximity(radarLocation.getLatitude(), radarLocation.getLongitude(), info.lat, info.lon, proximityDegrees))
                    continue outerloop;
                // The GL offset is computed from the reported position, before the age adjustment
                // below moves lat and lon.
                loc = cc.latLonToGl(radarLocation.getLatitude(), radarLocation.getLongitude(), info.lat, info.lon);
                info.x = (short) loc.x;
                info.y = (short) loc.y;
                try {
                    info.reg = values[0].trim();
                    info.callsign = values[1].trim();
                    info.alt = Float.parseFloat(values[4].trim());
                    info.hdg = Float.parseFloat(values[5].trim());
                    info.vel = Float.parseFloat(values[6].trim());
                    info.squawk = Short.parseShort(values[7].trim());
                    info.time = Long.parseLong(values[8].trim());

                    // Update position for age
                    double deltaT= currentEpoch-info.time;
                    if(deltaT<0) deltaT=0;
                    double tempDouble = (deltaT / 3600) * info.vel * (1.842);
                    try {
                        double[] coord = gis.latlonFromRadialDist(info.lat, info.lon, info.hdg, tempDouble);
                        info.lat = (float) coord[0];
                        info.lon = (float) coord[1];
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Exeption extracting data " + line);
                        Logger log=new Logger(LOG_TAG);
                        log.writeException(e);
                        e.printStackTrace();
                        busyParsing = false;
                    }

                } catch (Exception e) {
                    Log.e(LOG_TAG, "Exeption extracting data " + line);
                    Logger log=new Logger(LOG_TAG);
                    log.writeException(e);
                    e.printStackTrace();
                    busyParsing = false;
                }
                // If we get here then we found one in the list
                if (verbose) Log.d(LOG_TAG, "NEW ID " + info.reg + "Lat:" + info.lat + " Lon:" + info.lon + " X/Y=" + info.x + "/" + info.y+" T:"+info.time);
                // An entry is added even when a later column failed to parse, as long as it passed
                // the proximity check; the unparsed fields keep their defaults.
                adsbList.add(info);
                activeCount++;
            } catch (IOException e) {
                if (verbose) Log.d(LOG_TAG, "Error Buffered Reader Radar Info File");
                Logger log=new Logger(LOG_TAG);
                log.writeException(e);
                e.printStackTrace();
                try {
                    bufRdr.close();
                } catch (IOException e2) {
                    log.writeException(e2);
                    busyParsing = false;
                    e2.printStackTrace();
                }
                break;
            } catch (Exception e) {
                Log.e(LOG_TAG, " Exception parsing ADSB");
                Logger log=new Logger(LOG_TAG);
                log.writeException(e);
                busyParsing = false;
                e.printStackTrace();
                break;
            }

        } // end while
        try {
            bufRdr.close();
        } catch (IOException e) {
            e.printStackTrace();
            Logger log=new Logger(LOG_TAG);
            log.writeException(e);
            busyParsing=false;
        }
        // iconlocx, iconlocy, inView and textures hold only maxTargets slots, so activeCount must
        // not exceed that before they are indexed.
        if(activeCount>maxTargets) activeCount=maxTargets;
        okToPlot=true;
        DATA_READY = true;
        busyParsing=false;
        if(verbose) Log.i(LOG_TAG,"Parsing completed");
    }  // end of ParseFile()

    /**
     * Accepts a label's top-left corner up to 50 pixels left of or above the screen, so partly
     * visible labels still draw; x equal to w or y equal to h is still in view.
     */
    private boolean CheckInView(int x, int y, int w, int h) {
        if (x < -50) return false;
        if (x > w) return false;
        if (y < -50) return false;
        return y <= h;
    } // end CheckInView()

    /**
     * Turns each target's latitude and longitude into screen pixels for the drawTexture call.
     * Entries with latitude exactly zero are skipped and keep whatever slot values they had. With
     * no projector nothing is computed and okToPlot stays false.
     */
    private void GenerateADSBLocation(Projector mProjector, Location radloc) {
        if(verbose) Log.d(LOG_TAG,"GenerateMetarLocation "+activeCount+" sites");
        okToPlot = false;
        CoordinateConversion cc = new CoordinateConversion();
        CoordinateConversion.XYLOC loc;
        float sx,sy;
        int tx,ty;
        if (mProjector != null) {
            for (int i = 0; i < activeCount; i++) {
                AdsbInfo info=adsbList.get(i);
                try {
                    if (info.lat != 0.0f) {
                        loc = cc.latLonToGl(radloc.getLatitude(), radloc.getLongitude(), info.lat, info.lon);
                        // The GL point is fed to the projector as (y, x), with z 0 and w 1.
                        mScratch[0] = loc.y;
                        mScratch[1] = loc.x;
                        mScratch[2] = 0.0F;
                        mScratch[3] = 1.0F;
                        mProjector.project(mScratch, 0, mScratch, 4);
                        sx = mScratch[4];
                        sy = mScratch[5];
                        // Subtracting half the drawn size centres the label on the projected
                        // point.
                        tx = (int) (sx - (drawWidth * 0.5f));
                        ty = (int) (sy - (drawHeight * 0.5f));
                        inView[i] = CheckInView(tx, ty, screenWidth, screenHeight);
                        // Example: with tx 100 and a small-icon width of 16 the x slot is 64 + 100
                        // − 8 = 156; y is moved down by the bitmap height plus half the small-icon
                        // height.
                        iconlocx[i] = (short) ((bitmapWidth / 2) + tx - (smallIconWidth / 2));
                        iconlocy[i] = (short) (ty - (bitmapHeight) - (smallIconHeight / 2));
                        if (verbose)
                            Log.d(LOG_TAG, "OBJECT at " + iconlocx[i] + "/" + iconlocy[i] + " " + info.callsign);
                    }
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Exception with " + info.callsign + " number " + i);
                    Logger log = new Logger(LOG_TAG);
                    log.writeException(e);
                    e.printStackTrace();
                }
            }
            okToPlot = true;
            if (verbose) Log.d(LOG_TAG, "GenerateMetarLocation done");
        }
    }  // end GenerateADSBLocation()

    /**
     * Replaces every slot texture with a freshly rendered label: icon, heading tail, callsign and
     * a detail line. Returns early without textures if another run is active, there are no
     * targets, or the icon file cannot be found or decoded. In those cases okToPlot is left false,
     * so drawIcon draws nothing until a later run succeeds.
     */
    private void CreateTagTextures(GL10 gl) {
        if(verbose) Log.d(LOG_TAG, "CreateMetarTextures " + activeCount);
        // prevent gui thread from overwriting the texture while it's in use
        if (busyCreateTagTex) {
            Log.d(LOG_TAG, "METAR CreateTextures BUSY!!!!");
            return;
        }
        busyCreateTagTex = true;
        okToPlot = false;
        if (activeCount == 0) {
            busyCreateTagTex = false;
            return;
        }

        // Get rid of previous textures
        texturesLoaded=TextureOperations.invalidateTexture(gl, textures);

        Bitmap iconbmp;

        Paint dirpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dirpaint.setStrokeWidth(2.0f);
        dirpaint.setColor(Color.argb(225, 255, 255, 255));

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(13);
        paint.setStrokeWidth(2.0f);
        paint.setAntiAlias(true);
        paint.setColor(Color.argb(225, 255, 255, 0));
        paint.setFakeBoldText(true);
        paint.setShadowLayer(5.0f, 0.0f, 0.0f, Color.BLACK);

        Bitmap bitmap;

        Canvas canvas;
        int callsignY=12; // From top
        int detailY=26;  // From Top
        String text;
        int x, y, callsignX, detailX;

        File iconFile = new File(Constants.appPath+iconfile1);
        if(!iconFile.exists()){
            Log.e(LOG_TAG, "Unable to find texture " + iconFile.getAbsolutePath());
            busyCreateTagTex = false;
            return;
        }
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // inScaled is off so the icon keeps its file pixel size whatever the screen density.
            opts.inScaled = false;
            iconbmp = BitmapFactory.decodeFile(iconFile.getAbsolutePath(), opts);
            // The small-icon sizes are half the icon file's size; GenerateADSBLocation also reads
            // them to offset the labels.
            smallIconHeight=(int)(iconbmp.getHeight()/2);
            smallIconWidth=(int)(iconbmp.getWidth()/2);
        } catch (Exception e) {
            Logger log=new Logger(LOG_TAG);
            log.writeException(e);
            e.printStackTrace();
            Log.e(LOG_TAG, "Exception loading the little bitmap icon");
            busyCreateTagTex = false;
            return;
        }
        x = 0;
        y = 0;
        // Text starts at the full icon width, just right of the icon drawn at the origin.
        callsignX = smallIconWidth*2;
        detailX = smallIconWidth*2;
        if(activeCount>=maxTargets) activeCount=maxTargets;
        int direction=0;
        for (int i = 0; i < activeCount; i++) {
            // Create a bitmap large enough for the all the text we want to display
            bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
            bitmap.setDensity(Bitmap.DENSITY_NONE);
            bitmap.eraseColor(0x00000000); // transparent erase
            canvas = new Canvas(bitmap);
            AdsbInfo info=adsbList.get(i);
            canvas.drawText(info.callsign, callsignX, callsignY, paint);
            text=null;
            // The detail line joins altitude and velocity: altitude 35000 and velocity 450 give
            // "F350 G450". A value of zero or below leaves its part out, and with both left out no
            // detail line is drawn.
            if (info.alt > 0) {
                text = String.format(Locale.getDefault(), "F%.0f", info.alt / 100);
            }
            if (info.vel > 0) {
                if (text != null) text += String.format(Locale.getDefault(), " G%.0f", info.vel);
                else text = String.format(Locale.getDefault(), "G%.0f", info.vel);
            }
            if (text != null) canvas.drawText(text, detailX, detailY, paint);
            // Draws a 15-pixel tail from the icon centre pointing opposite the heading: heading 0
            // gives offset (0, 15), straight down the bitmap, and heading 90 gives (−15, 0), to
            // the left.
            direction= (int) (-15*Math.cos(Math.toRadians(info.hdg)-1.57079));
            x=direction;
            direction= (int) (-15*Math.sin(Math.toRadians(info.hdg)-1.57079));
            y=direction;
            dirpaint.setColor(color_tail);
            canvas.drawLine(smallIconWidth,smallIconHeight,smallIconWidth+x,smallIconHeight+y,dirpaint);
            // The icon is drawn after the tail so it covers the tail's starting point.
            canvas.drawBitmap(iconbmp, 0, 0, null);
            // Slot i of textures always pairs with entry i of adsbList and with the position
            // slots.
            textures[i] = TextureOperations.loadTextureFromBitmapFast(gl, bitmap);
            bitmap.recycle();
        }
        iconbmp.recycle();
        texturesLoaded = true;
        if (verbose) Log.d(LOG_TAG, "Finished METAR texture creation.  Total= " + activeCount);
        busyCreateTagTex = false;
        okToPlot = true;
    } // end CreateTagTextures()

    /**
     * Linear scan for the target nearest to loc, using Location.distanceTo in metres. The nearest
     * position is always stored in closestlat and closestlon. The registration is returned only
     * when that distance is under tolerance and no more than 300000 metres. For example, a nearest
     * distance of 2000 with tolerance 5000 returns its registration, but with tolerance 1000 it
     * returns null.
     */
    public String getClosest(Location loc, float tolerance) {
        if(adsbList.isEmpty())return null;
        String closest=null;
        float distance;
        float smallest=999999;
        closestlat=0;
        closestlon=0;
        Location dest=new Location("");
        for(int i=0;i<adsbList.size();i++){
            AdsbInfo adsb=adsbList.get(i);
            dest.setLatitude(adsb.lat);
            dest.setLongitude(adsb.lon);
            distance=loc.distanceTo(dest);
            if(distance<smallest){
                smallest=distance;
                closest=adsb.reg;
                closestlat=adsb.lat;
                closestlon=adsb.lon;
            }
        }
        if(smallest>300000) return null;
        if(smallest<tolerance) return closest;
        return null;
    }

    /**
     * Reads the work file under pathname and builds a Bundle from the last line longer than two
     * characters only; the id argument is not used to pick a line. If no line qualifies, values
     * stays null, the length check throws, the catch logs it and an empty Bundle is returned.
     */
    public Bundle getADSBInfo(String pathname, int id) {
        String adsbFile = pathname + filename;
        Bundle info=new Bundle();

        Tools tool=new Tools(LOG_TAG);
        FileReader inputFileReader;
        try{inputFileReader=new FileReader(adsbFile);}catch(FileNotFoundException e){e.printStackTrace();Logger log=new Logger(LOG_TAG);log.writeException(e);return null;}
        BufferedReader br = new BufferedReader(inputFileReader);

        String line;
        String[]values=null;
        try {
            while ((line = br.readLine()) != null) {
                if(line.length()>2) {
                    values = Tools.BreakPacket(line, ",");
                    Log.d(LOG_TAG,line);
                }
            }
            br.close();
        }catch(Exception e){Logger log=new Logger(LOG_TAG);log.writeException(e);e.printStackTrace();return null;}
        try {
            if (values.length > 0) info.putString("Reg", values[0]);
            if (values.length > 1) info.putString("Callsign", values[1]);
            // Each key is added only if its column exists; a parse failure stops at that field and
            // keeps the keys already added.
            if (values.length > 2) info.putFloat("Lat", Float.parseFloat(values[2].trim()));
            if (values.length > 3) info.putFloat("Lon", Float.parseFloat(values[3].trim()));
            if (values.length > 4) info.putFloat("Alt", Float.parseFloat(values[4].trim()));
            if (values.length > 5) info.putFloat("Hdg", Float.parseFloat(values[5].trim()));
            if (values.length > 6) info.putFloat("Vel", Float.parseFloat(values[6].trim()));
            if (values.length > 7) info.putShort("Squawk", Short.parseShort(values[7].trim()));
        }catch(Exception e) {
            Logger log = new Logger(LOG_TAG);
            log.writeException(e);
            e.printStackTrace();
        }
        return info;
    }  // End getADSBInfo()

    /**
     * Called when the view changes. It stores the new screen size and radar location and marks
     * textures stale so the next drawIcon rebuilds them. Positions are recomputed right away only
     * once data has been parsed.
     */
    public void UpdateView(Projector mProj, Location radloc,int w,int h) {
        if(verbose) Log.d(LOG_TAG,"UpdateView");
        screenWidth=w;
        screenHeight=h;
        radarLocation=radloc;
        cleanTextures=true;
        if(DATA_READY) GenerateADSBLocation(mProj,radloc);
    }

    public void setVerbose(boolean v){
        verbose=v;
    }

    /**
     * Reports only the position saved by the most recent getClosest call, so getClosest must run
     * first; before any call both values are zero.
     */
    public Bundle getClosestBundle(ExternalFileManager fm, Location touchloc, float touchtolerance) {
        Bundle b=new Bundle();
        b.putDouble("Latitude",closestlat);
        b.putDouble("Longitude",closestlon);
        return b;
    }

    /**
     * Fetches the feed from the URL set by SetAdsbUrl into the work file and parses it if the file
     * exists. It then calls Process, which parses the file once more with the same location and
     * size. Finally it marks textures stale for the next frame. It runs the download in the
     * caller's thread.
     */
    public void DownloadAndProcess(Projector proj,ExternalFileManager fm,Location l,int w,int h){
        screenWidth=w;
        screenHeight=h;
        radarLocation=l;
        if(verbose) Log.d(LOG_TAG,"Download and Process "+url);
        PYKFile download=new PYKFile();
        download.getFile(mContext,url,WRKFILE);
        File filecheck = new File(WRKFILE);
        if (filecheck.exists()) {
            ParseFile();
        }else{
            Log.e(LOG_TAG,"ADSB  FILE DID NOT EXIST "+WRKFILE);
        }
        Process(l,w,h);
        cleanTextures=true;
    }

    /**
     * Refreshes screen size and radar location, then reparses the work file already on disk
     * without downloading.
     */
    public void Process(Location radarLoc,int w,int h){
        if(verbose) Log.d(LOG_TAG,"Process ");
        screenWidth=w;
        screenHeight=h;
        radarLocation=radarLoc;
        ParseFile();
    }

    /**
     * Per-frame entry point on the GL thread. When the stale flag is set or textures are missing
     * it recomputes positions and rebuilds textures, then draws every in-view slot up to
     * activeCount. Nothing is drawn while the feature is off, data is not ready, or a rebuild or
     * parse has okToPlot cleared.
     */
    public void drawIcon(GL10 gl, Projector mProjection, Location radloc) {
        if(!DATA_READY || !okToPlot || !(FEATURE_ENABLED)) return;
        if (cleanTextures) {
            if (verbose) Log.d(LOG_TAG, "CleanTextures");
            texturesLoaded = false;
            cleanTextures = false;
        }
        if (!texturesLoaded && DATA_READY) {
            if (verbose) Log.d(LOG_TAG, "LOAD TEXTURES");
            GenerateADSBLocation(mProjection, radloc);
            CreateTagTextures(gl);
        }
        for (int i = 0; i < activeCount; i++) {
            if (inView[i]) {
                gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[i]);
                draw(gl, iconlocx[i], iconlocy[i]);
            }
        }
    }

    /**
     * Releases the slot textures, for example when the GL context is going away; the returned flag
     * records the result.
     */
    public void unloadTextures(GL10 lastKnownGL2) {
        texturesLoaded = TextureOperations.invalidateTexture(lastKnownGL2, textures);
    }

    /**
     * Draws the bound texture at screen pixel (x, y) with the OES draw-texture extension, cropped
     * by cropRect and stretched to drawWidth by drawHeight. It needs a context supporting GL11 and
     * GL11Ext, since gl is cast to both.
     */
    public void draw(GL10 gl, int x, int y)
    {
        gl.glEnable(GL10.GL_TEXTURE_2D);
        ((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);
        ((GL11Ext) gl).glDrawTexiOES(x, y, 0, drawWidth, drawHeight);
        gl.glDisable(GL10.GL_TEXTURE_2D);
    }

    /**
     * Switches to a new radar site: slot positions are cleared before the list is rebuilt around
     * the new location.
     */
    public void SetRda(Location loc) {
        radarLocation=loc;
        ClearVbb();
        ParseFile();
    }

    /**
     * One parsed report. x and y are the GL offsets from the radar site, narrowed to short. lat
     * and lon are advanced for the report's age. time is in epoch seconds.
     */
    public class AdsbInfo{
        String reg;
        String callsign;
        float lat;
        float lon;
        float alt;
        float hdg;
        float vel;
        short squawk;
        long time;
        short x;
        short y;
    }




}
