/*
 * Loads weather watch outlines from a semicolon-delimited text file, converts their lat/lon
 * corners into short GL coordinates around the radar site, and draws them as colored line strips;
 * it also reports which watches contain a touched point. SetDataProvider picks a feed that
 * DownloadAndProcess saves to WRKFILE, then initParams runs ParseFile, but only once a radar
 * location has been given through DownloadAndProcess or Process. ParseFile fills parallel per-slot
 * arrays (type, color, width, range in the shared vertex buffer, lat/lon, label anchor) and sets
 * okToPlot. draw renders only while okToPlot and FEATURE_ENABLED are true; ClearVbb and SetRda
 * empty every slot and stop drawing until the next parse.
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
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

public class WatchPlot {
    /**
     * Held only to pass to the downloader in DownloadAndProcess.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final Context              mContext;
    /**
     * Must be set true by the caller before draw renders anything; the constructor starts it
     * false.
     */
    public boolean                     FEATURE_ENABLED;
    /**
     * Number of filled slots; draw and ReturnSelectedWatches iterate from 0 to polygoncount-1.
     */
    public int                         polygoncount;
    public String[]                    name;
    /**
     * Per-slot corner coordinates in degrees, 20 entries per polygon; ClearVbb zeroes them all.
     */
    public float[][]                   lats, lons;
    /**
     * Label offsets; ParseFile sets every parsed slot to 0 and -5.
     */
    public int[]                       xdel, ydel;
    /**
     * Label justification code, set to 2 for every parsed slot.
     */
    public short[]                     just;
    /**
     * Label anchor, copied from the polygon's fourth corner by DetermineNWPoint.
     */
    public float[]                     textlats, textlons;
    public float                       iconscalar;
    public String                      currentSelectedRadar;
    final String                       LOG_TAG           = WatchPlot.class.getSimpleName();
    private int                        baselinewidth;
    private float                      display_density;
    private float                      iconscale;
    private boolean                    okToPlot;
    private boolean                    verbose           = false;
    private int                        maxPointsInPolygon;
    /**
     * Hard cap on slots; every per-slot array is sized from it, and ParseFile reuses the last slot
     * once it is reached.
     */
    private static int                 maxpolygons       = 40;
    /**
     * Parallel per-slot arrays: startposition and pointcount count vertices (pairs of shorts)
     * within vertexBuffer, and polygontype holds 1 to 4 as set from the line's first field.
     */
    private int[]                      startposition, pointcount, polygontype, watchNumber;
    private long[]                     epochtimes;
    /**
     * Next free vertex index in vertexBuffer during a parse; reset to 0 at the start of ParseFile.
     */
    private int                        polygonpointer;
    private String                     WATCH_KEY;
    private String[]                   wfo;
    /**
     * 1 or 2 selects a download feed in DownloadAndProcess; any other value skips downloading.
     */
    private int                        WATCH_PROVIDER;
    private boolean                    texturesLoading   = false;
    private ShortBuffer vertexBuffer;
    /**
     * Static, so each new WatchPlot replaces it; each instance keeps its own short view in
     * vertexBuffer.
     */
    private static ByteBuffer          vertexByteBuffer;
    private float[][]                  colors;
    private int[]                      linewidth;
    /**
     * Stored by HandleZoom; draw does not read it.
     */
    private float                      ZOOM              = 1f;
    private String WRKFILE;
    /**
     * Relative to Constants.appPath; joined into WRKFILE in the constructor.
     */
    private static String              filename          = "tmp/watch.txt";
    private Location                   radarLocation;
    /**
     * Set by setAttributes; draw uses the per-slot colors and linewidth instead.
     */
    private float                      red, green, blue, alpha;
    private int                        lineWidth;

    /**
     * Sizes every per-slot array from maxpolygons and maxPointsInPolygon, so both must be set
     * before the allocations below.
     */
    public WatchPlot(Context context, float density) {

        verbose = false;
        maxPointsInPolygon = 20;
        okToPlot = false;
        startposition = new int[maxpolygons];
        pointcount = new int[maxpolygons];
        polygontype = new int[maxpolygons];
        epochtimes = new long[maxpolygons];
        watchNumber = new int[maxpolygons];
        colors = new float[maxpolygons][4];
        linewidth = new int[maxpolygons];
        wfo = new String[maxpolygons];
        polygoncount = 0;
        polygonpointer = 0;
        ZOOM = 1f;
        FEATURE_ENABLED = false;
        iconscale = 1.0f;
        iconscalar = 1.0f;
        baselinewidth = 3;
        texturesLoading = false;
        name = new String[maxpolygons];
        lats = new float[maxpolygons][maxPointsInPolygon];
        lons = new float[maxpolygons][maxPointsInPolygon];
        xdel = new int[maxpolygons];
        ydel = new int[maxpolygons];
        just = new short[maxpolygons];
        textlats = new float[maxpolygons];
        textlons = new float[maxpolygons];
        WATCH_PROVIDER = 0;
        WATCH_KEY = "";
        if (verbose) {Log.d(LOG_TAG, "Initialize " + LOG_TAG);}
        mContext = context;
        display_density = Math.round(display_density * baselinewidth);
        WRKFILE = Constants.appPath + filename;
        // 20 points x 40 polygons x 2 shorts x 2 bytes = 3200 bytes, room for 1600 shorts or 800
        // vertices across all watches.
        vertexByteBuffer = ByteBuffer.allocateDirect(maxPointsInPolygon * maxpolygons * 2 * 2);
        // Direct buffer in native byte order so GL can read the shorts as they are.
        vertexByteBuffer.order(ByteOrder.nativeOrder());
        vertexBuffer = vertexByteBuffer.asShortBuffer();
    }

    public void setVerbose(boolean v) {
        verbose = v;
    }

    /**
     * Converts a packed ARGB int to 0..1 floats; e.g. red 255 becomes 1.0 and alpha 128 about
     * 0.502.
     */
    public void setAttributes(int col, int width) {
        red = Color.red(col) / 255f;
        blue = Color.blue(col) / 255f;
        green = Color.green(col) / 255f;
        alpha = Color.alpha(col) / 255f;
        lineWidth = width;
        if (verbose) {Log.d(LOG_TAG, "Color set to R" + red + " G" + green + " B" + blue + " A" + alpha + " Width:" + lineWidth);}
    }

    /**
     * Resets all slots and empties the buffer; okToPlot false keeps draw idle until a parse
     * finishes again. colors and linewidth are left as they are and overwritten on the next parse.
     */
    public void ClearVbb() {
        okToPlot = false;
        polygoncount = 0;
        if (vertexByteBuffer != null) {
            // clear() sets position 0 and limit to capacity, so the next parse writes from the
            // start.
            vertexByteBuffer.clear();
        }
        if (vertexBuffer != null) {
            vertexBuffer.clear();
        }
        for (int i = 0; i < maxpolygons; i++) {
            startposition[i] = 0;
            pointcount[i] = 0;
            polygontype[i] = 0;
            epochtimes[i] = 0L;
            watchNumber[i] = 0;
            wfo[i] = "";
            for (int j = 0; j < maxPointsInPolygon; j++) {
                lats[i][j] = 0f;
                lons[i][j] = 0f;
            }
            xdel[i] = 0;
            ydel[i] = 0;
            just[i] = 0;
            textlats[i] = 0.0f;
            textlons[i] = 0.0f;
            name[i] = "";
        }
    }

    /**
     * Draws each slot as an open line strip over its own range of the shared vertex array, with
     * that slot's color and width.
     */
    public void draw(GL10 gl) {
        if (this.okToPlot && !texturesLoading && FEATURE_ENABLED) {
            gl.glFrontFace(GL10.GL_CW);
            gl.glCullFace(GL10.GL_BACK);
            gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
            // Each vertex is two shorts, points.y first as ParseFile stores it; stride 0 means
            // tightly packed.
            gl.glVertexPointer(2, GL10.GL_SHORT, 0, vertexBuffer);
            for (int i = 0; i < polygoncount; i++) {
                gl.glColor4f(colors[i][0], colors[i][1], colors[i][2], colors[i][3]);
                gl.glLineWidth(linewidth[i]);
                // A line strip does not return to its first point; the outline closes only if the
                // data repeats the first corner.
                gl.glDrawArrays(GL10.GL_LINE_STRIP, startposition[i], pointcount[i]);
            }
            gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        }
    }

    /**
     * Reads WRKFILE with one watch per line split on ';': field 0 is the type code, field 1 a
     * timestamp parsed as a long, field 2 a ':'-separated value whose second part is the watch
     * number, and field 4 ':'-separated 'lat,lon' pairs. A missing file leaves okToPlot false.
     */
    protected void ParseFile() {
        okToPlot = false;
        if (verbose) Log.d(LOG_TAG, "Parsing Watch File " + WRKFILE);
        polygoncount = 0;
        polygonpointer = 0;
        CoordinateConversion.XYLOC points = null;
        float lat = 0f, lon = 0f;
        short[] vert = new short[2];
        Tools tools = new Tools(LOG_TAG);
        CoordinateConversion cc = new CoordinateConversion();
        if (tools.DoesFileExist(WRKFILE)) {
            BufferedReader bufRdr = null;
            try {
                bufRdr = new BufferedReader(new FileReader(WRKFILE), 16384);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.e(LOG_TAG, "Error Opening Watch Info File");
                return;
            }
            String line = null;
            try {
                // An empty line ends the file
                while ((line = bufRdr.readLine()) != null && line.length() > 0) {
                    if (verbose) Log.d(LOG_TAG, ">" + line);

                    // A line beginning with NONE or ';' means no watches: parsing stops with
                    // okToPlot still false, so nothing is drawn.
                    if (line.substring(0, 4).equals("NONE") || line.substring(0, 1).equals(";") ) {
                        if (verbose) Log.i(LOG_TAG, "NO Watch1 INFO FOUND");
                        closeReader(bufRdr);
                        return;
                    }
                    String[] results = tools.BreakPacket(line, ";");
                    // Caps slots at maxpolygons: after 40 watches every further line overwrites
                    // slot 39, while its vertices are still appended to the buffer.
                    if (polygoncount >= maxpolygons) polygoncount = maxpolygons - 1;

                    try {
                        String watchtype = null;
                        // Codes map to types 1 to 4; an unmatched code leaves polygontype as it
                        // was in that slot.
                        if (results[0].equals("TO.A")) {
                            polygontype[polygoncount] = 1;    // Color red
                            watchtype = "TOR ";
                        }
                        if (results[0].equals("SV.A")) {
                            polygontype[polygoncount] = 2;    // Color blue
                            watchtype = "SVR ";
                        }
                        if (results[0].equals("TO.P")) {
                            polygontype[polygoncount] = 3;    // Color purple
                            watchtype = "TOR";
                        }
                        if (results[0].equals("SV.P")) {
                            polygontype[polygoncount] = 4;    // Color turquoise
                            watchtype = "SVR";
                        }
                        // For field 2 such as 'X:123', watchnum[1] is '123', giving watchNumber
                        // 123 and name 'TOR 123' for TO.A or 'TOR123' for TO.P.
                        String[] watchnum = tools.BreakPacket(results[2], ":");
                        watchNumber[polygoncount] = Integer.parseInt(watchnum[1].trim());
                        epochtimes[polygoncount] = Long.parseLong(results[1].trim());
                        wfo[polygoncount] = results[2];
                        watchtype += watchnum[1];
                        name[polygoncount] = watchtype;
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(LOG_TAG, "Error breaking out first level parsing");
                        Log.i(LOG_TAG, "LINE>" + line);
                        closeReader(bufRdr);
                        return;
                    }
                    // All four types use width 6 and alpha 0.5; only the RGB differs.
                    switch (polygontype[polygoncount]) {
                        case 1: // tor A
                            colors[polygoncount][0] = 1.0f;
                            colors[polygoncount][1] = 0.48f;
                            colors[polygoncount][2] = 0.48f;
                            colors[polygoncount][3] = 0.5f;
                            linewidth[polygoncount] = 6;
                            break;
                        case 2: // SVR A
                            colors[polygoncount][0] = 0.0f;
                            colors[polygoncount][1] = 0.5f;
                            colors[polygoncount][2] = 1.0f;
                            colors[polygoncount][3] = 0.5f;
                            linewidth[polygoncount] = 6;
                            break;
                        case 3: // Tor Pending
                            colors[polygoncount][0] = 1.0f;
                            colors[polygoncount][1] = 0.0f;
                            colors[polygoncount][2] = 1.0f;
                            colors[polygoncount][3] = 0.5f;
                            linewidth[polygoncount] = 6;
                            break;
                        case 4: // SVR Pending
                            colors[polygoncount][0] = 0.48f;
                            colors[polygoncount][1] = 1.0f;
                            colors[polygoncount][2] = 1.0f;
                            colors[polygoncount][3] = 0.5f;
                            linewidth[polygoncount] = 6;
                            break;
                        default:
                            break;
                    }
                    // Each pair is in hundredths of a degree with longitude given positive; e.g.
                    // '3512,9750' becomes lat 35.12, lon -97.50.
                    String[] latlonpairs = tools.BreakPacket(results[4], ":");
                    pointcount[polygoncount] = latlonpairs.length;
                    // This slot's vertices begin where the previous slot's ended.
                    startposition[polygoncount] = polygonpointer;
                    if (verbose) Log.d(LOG_TAG, "LATLON PAIRS " + latlonpairs.length);
                    for (int i = 0; i < latlonpairs.length; i++) {
                        String[] positions = tools.BreakPacket(latlonpairs[i], ",");
                        try {
                            lat = Float.parseFloat(positions[0].trim()) / 100f;
                            lon = (Float.parseFloat(positions[1].trim()) / 100f) * -1f;
                            // A pair past the twentieth throws on this store; the catch below logs
                            // it, and no vertex is written for it.
                            lats[polygoncount][i] = lat;
                            lons[polygoncount][i] = lon;
                            // Converts to GL coordinates relative to the radar site, so
                            // radarLocation must be set; initParams checks that before calling
                            // ParseFile.
                            points = cc.latLonToGl(radarLocation.getLatitude(), radarLocation.getLongitude(), lat, lon);
                            // Casting to short drops the fraction; y is stored first, then x.
                            vert[0] = (short) points.y;
                            vert[1] = (short) points.x;
                            // Once all 800 vertices of the buffer are used, further points are
                            // dropped.
                            if (vertexBuffer.hasRemaining()) {
                                vertexBuffer.put(vert);
                                // Advances only for vertices actually written.
                                polygonpointer++;
                            }
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "Error parsing latlon");
                            Log.d(LOG_TAG, "Positions line=" + latlonpairs[i]);
                            Log.d(LOG_TAG, "Values=" + Arrays.toString(positions));
                            e.printStackTrace();
                        }
                        if (verbose) Log.d(LOG_TAG, "Type=" + polygontype[polygoncount] + " DESC=" + watchNumber[polygoncount] + " Width=" + linewidth[polygoncount] + " Color RGBA " + colors[polygoncount][0] + "/" + colors[polygoncount][1] + "/" + colors[polygoncount][2] + "/" + colors[polygoncount][3] + "/");
                        if (verbose) Log.d(LOG_TAG, "   Startpointer " + startposition[polygoncount] + " Count=" + pointcount[polygoncount]);
                        if (verbose) Log.d(LOG_TAG, "   VERT " + vert[0] + "/" + (int) vert[1]);
                        if (verbose) Log.d(LOG_TAG, "   Points " + lat + "/" + lon + "  " + points.x + "/" + points.y);
                        // Runs after every point, so the anchor is refreshed each time and holds
                        // the fourth corner once that pair has been parsed.
                        DetermineNWPoint(lats, lons, polygoncount);
                    }
                    // Recounts from what was actually written, so skipped or dropped pairs do not
                    // make draw read into the next slot's vertices.
                    pointcount[polygoncount] = polygonpointer - startposition[polygoncount];
                    xdel[polygoncount] = 0;
                    ydel[polygoncount] = -5;
                    just[polygoncount] = 2;
                    if (verbose) Log.d(LOG_TAG, "Watch Type " + name[polygoncount]);
                    if (verbose) Log.d(LOG_TAG, "Text Location " + textlats[polygoncount] + " " + textlons[polygoncount]);
                    if (verbose) Log.d(LOG_TAG, "Justification " + just[polygoncount]);
                    polygoncount++;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.e(LOG_TAG, "Exception IN:" + line);
                Log.e(LOG_TAG, "Exception " + e.toString());
            }
            try {
                bufRdr.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Rewinds so glVertexPointer reads from the first vertex and the next parse overwrites
            // from the start.
            vertexBuffer.position(0);
            okToPlot = true;
        }
    }

    private void closeReader(BufferedReader rdr) {
        try {
            rdr.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the slot by polygoncount, not by the index argument; slot index 3 keeps its earlier
     * value until the current polygon's fourth pair is parsed.
     */
    private void DetermineNWPoint(float[][] lats, float[][] lons, int index) {
        // The label is anchored at the fourth point of the current polygon
        textlats[polygoncount] = lats[polygoncount][3];
        textlons[polygoncount] = lons[polygoncount][3];
    }

    /**
     * Records the zoom and reparses the file, which needs a radar location already set.
     */
    public void HandleZoom(float zoom) {
        ZOOM = zoom;
        if (verbose) Log.d(LOG_TAG, "Handle zoom " + zoom);
        initParams();
    }

    /**
     * Provider 2 or 1 picks a feed URL that embeds WATCH_KEY; any other provider returns before
     * downloading. The existence check after getFile also passes when a file from an earlier
     * download is still present.
     */
    public void DownloadAndProcess(ExternalFileManager fileManager, Location radarLoc) {
        String url = null;
        radarLocation = radarLoc;
        if (verbose) Log.i(LOG_TAG, "AllisonHouse WATCHES Downloading (http+files)");
        if (WATCH_PROVIDER == 2) {
            url = "http://pykl3.allisonhouse.com/feeds/" + WATCH_KEY + "/boxes.php";
        } else if (WATCH_PROVIDER == 1) {
            url = "http://data.caprockweather.com/" + WATCH_KEY + "/cw_mobile/watches.txt";
        } else {
            return;
        }
        if (verbose) Log.i(LOG_TAG, "Retrieve " + url);
        File filecheck = new File(WRKFILE);
        if (verbose && filecheck.exists()) {Log.d(LOG_TAG, "Watch file Exists before download " + filecheck.getAbsolutePath());}
        PYKFile pyk = new PYKFile();
        pyk.getFile(mContext, url, WRKFILE);
        if (filecheck.exists()) {
            if (verbose) {Log.d(LOG_TAG, "File exists " + filecheck.getAbsolutePath());}
            initParams();
        } else {
            Log.e(LOG_TAG, "File didn't exist! " + filecheck.getAbsolutePath());
        }
    }

    public void SetDataProvider(int provider, String key) {
        if (verbose) {Log.d(LOG_TAG, "Set Data Provider to " + provider);}
        WATCH_PROVIDER = provider;
        WATCH_KEY = key;
    }

    public int GetDataProvider() {
        if (verbose) {Log.d(LOG_TAG, "Return Data Provider as " + WATCH_PROVIDER);}
        return WATCH_PROVIDER;
    }

    /**
     * Reparses the existing file for a new radar location without downloading.
     */
    public void Process(Location radarLoc) {
        radarLocation = radarLoc;
        if (verbose) Log.i(LOG_TAG, "WATCH FILE Updating Files only");
        initParams();
    }

    /**
     * Without a radar location nothing is parsed, since ParseFile converts every point relative to
     * it.
     */
    public void initParams() {
        if (radarLocation != null) {
            ParseFile();
        }
    }

    /**
     * Tests the touch point against each slot's stored lat/lon outline and returns one string per
     * containing watch in slot order, e.g. 'TOR:123:<time>:TO.A:<field 2>'. Returns null when
     * there are no watches or on an exception, and an empty array when no outline contains the
     * point.
     */
    public String[] ReturnSelectedWatches(Location touchCenter) {
        String[] watches, validwarnStrings = null;
        Log.d(LOG_TAG, "Touch Pos " + touchCenter.getLatitude() + "/" + touchCenter.getLongitude());
        vertexBuffer.position(0);
        try {
            int validwatches, numwatches;
            validwatches = 0;
            numwatches = polygoncount;
            watches = new String[numwatches];
            if ( numwatches == 0) return validwarnStrings;
            boolean result;
            String warnphenom = null, phenom = null;
            CoordinateConversion cc = new CoordinateConversion();

            for (int i = 0; i < numwatches; i++) {
                // Passes all 20 lat/lon entries of the slot, including entries past the parsed
                // points.
                result = cc.isPointWithinPolygon(lats[i], lons[i], touchCenter.getLatitude(), touchCenter.getLongitude());
                if (result) {
                    switch (polygontype[i]) {
                        case 1: // tor A
                            warnphenom = "TOR";
                            phenom = "TO.A";
                            break;
                        case 2: // SVR A
                            warnphenom = "SVR";
                            phenom = "SV.A";
                            break;
                        case 3: // Tor Pending
                            warnphenom = "TOR";
                            phenom = "TO.P";
                            break;
                        case 4: // SVR Pending
                            warnphenom = "SVR";
                            phenom = "SV.P";
                            break;
                        default:
                            break;
                    }
                    watches[i] = String.format(Locale.US, "%s:%s:%d:%s:%s", warnphenom, watchNumber[i], epochtimes[i], phenom, wfo[i]);
                    Log.d(LOG_TAG, "Selected " + watches[i]);
                }
            }
            // These two passes count the matches and then pack them, so the result has no null
            // gaps.
            for (int i = 0; i < numwatches; i++) {
                if (watches[i] != null) validwatches++;
            }
            validwarnStrings = new String[validwatches];
            int index = 0;
            for (int i = 0; i < numwatches; i++) {
                if (watches[i] != null) {
                    validwarnStrings[index] = watches[i];
                    index++;
                }
            }
        } catch (Exception e) {
            Log.d(LOG_TAG, "Exception finding point in polygon");
            e.printStackTrace();
            validwarnStrings = null;
            vertexBuffer.position(0);
        }
        // The normal and error paths both leave the buffer rewound for draw.
        vertexBuffer.position(0);
        return validwarnStrings;
    }

    /**
     * Changing radar clears every slot, so old outlines are not drawn against the new site before
     * the next parse.
     */
    public void SetRda(String radar) {
        this.currentSelectedRadar =  radar;
        this.ClearVbb();
    }

    /**
     * Orders all instances as equal, since compareTo returns 0 for every pair.
     */
    public class LinePoints implements Comparable<LinePoints> {
        private float[]  latitude = new float[maxPointsInPolygon];
        private float[]  longitude = new float[maxPointsInPolygon];
        private short heading, speed;

        @Override
        public int compareTo(LinePoints other) {
            return 0;
        }

        /**
         * Keeps the given array references rather than copies; ID and time are not stored.
         */
        public void WATCHData(String ID, float[] latpts, float[] lonpts, long time, short hdg, short spd) {
            latitude = latpts;
            longitude = lonpts;
            heading = hdg;
            speed = spd;
        }

        /**
         * Packs heading and speed under the keys 'dir' and 'spd'.
         */
        public Bundle getDirection() {
            Bundle b = new Bundle();
            b.putShort("dir", heading);
            b.putShort("spd", speed);
            return b;
        }

        public float[] getLatitude() {
            return latitude;
        }

        public float[] getLongitude() {
            return longitude;
        }
    }

    /**
     * Plain holder with package-private fields and no behavior.
     */
    public class WatchData {
        String desc;
        long   epoch;
        float[] lats, lons;
        int type;
        int[] xs, ys;
    }
}
