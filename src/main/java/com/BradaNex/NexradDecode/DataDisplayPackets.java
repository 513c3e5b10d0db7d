/*
 * Decodes the data-display packets of a radar product read through a RandomAccessFile. Radial and
 * raster image packets become pixels on a caller-supplied Bitmap. Symbol packets (text, linked
 * vectors, cell IDs and feature records) become I/J positions, converted to latitude and longitude
 * around the radar site. decodeDataDisplayPacket is the entry point: it copies product fields from
 * the DecodeL3Header, reads each packet code, calls the matching handler and adds up the bytes
 * consumed until the data layer length is reached. Handlers share state through fields: the header
 * used by convertLatLon, the cell ID set by code 15 packets, and, for product 141, a text writer
 * that code 20 packets append CSV lines to.
 */
package com.BradaNex.NexradDecode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.BradaNex.Radar.Full.Constants;
import com.BradaNex.Radar.Full.Logger;
import com.BradaNex.RadarEngine.colorPallete;
import com.BradaNex.Sql.MESO;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

/**
 * Most instance fields are overwritten at the start of each decodeDataDisplayPacket call, so
 * handlers see the values of the product currently being decoded.
 */
public class DataDisplayPackets {
    private static boolean mVerbose = false;
    /**
     * Static, so every instance builds its color palettes with the Context passed to the most
     * recently constructed instance.
     */
    private static Context mContext;
    private static String mLogTag = DataDisplayPackets.class.getSimpleName();
    /**
     * Used only by convertLatLon to project a bearing and distance from the radar site.
     */
    private GisTools gis = new GisTools();
    /**
     * Opened by decodeDataDisplayPacket only when the product code is 141 and closed in its
     * finally block; HandlePacketCode20 writes to it.
     */
    private BufferedWriter writer;
    /**
     * Two-character cell ID set by HandlePacketCode15 and included with later features;
     * HandlePacketCode20 falls back to "XX" while it is still null.
     */
    private String currentCellID;
    private String currentSelectedRadar;
    private int pcode;
    private short volumeScan;
    private long epochtime;
    private File file;
    /**
     * Storm-motion speed and direction (radians) left by the last AdjustSRM call.
     */
    private double srmspd;
    private double srmdir;
    /**
     * Header of the product being decoded; convertLatLon reads the site latitude and longitude
     * from it, so it must be set before any symbol handler runs.
     */
    private DecodeL3Header l3header;
    /**
     * Bitmap rows per degree of azimuth; for example 360 radials need 360 * 4 = 1440 rows.
     */
    private int radialMultiplier = 4;
    private boolean filterLowReturns;
    private float filterCutoff;
    /**
     * Options of the current decode; decodeRadial8bit reads its evaps flag.
     */
    private RadarOptions mRo;

    /**
     * Stores the Context in the static field, replacing the one from any earlier instance.
     */
    public DataDisplayPackets(Context c) {
        mContext = c;
        filterLowReturns = false;
        filterCutoff = 0;
    }

    /**
     * Reads packets until lengthOfDataLayer bytes are counted. Each packet adds 2 bytes for its
     * code plus what its handler consumed, taken from the handler's return value or from the file
     * pointer movement. Image packets (16, -17913, -17905, -20705) consume the rest of the layer
     * by setting bytesRead to the full length. Every path that returns gives false.
     */
    public boolean decodeDataDisplayPacket(RandomAccessFile draf, DecodeL3Header l3h, Bitmap b, int lengthOfDataLayer, RadarOptions ro) throws IOException {
        long bytesRead = 0;
        mRo = ro;
        if (mVerbose)
            Log.d(mLogTag, "##########################################");
        if (mVerbose)
            Log.d(mLogTag, "Entering decodeDataDisplayPacket - Length=" + lengthOfDataLayer);
        l3header = l3h;
        if (mVerbose)
            Log.d(mLogTag, "decodeDataDisplayPacket");
        epochtime = l3h.productEpoch;
        pcode = l3h.pcode;
        volumeScan = l3h.scannumber;
        currentSelectedRadar = l3h.currentSelectedRadar;
        // Reassigned after each packet code is read, so the pointer differences below cover the
        // packet body, including its length field, but not the 2-byte code.
        long startPos = draf.getFilePointer();
        boolean fileopen = false;
        if (mVerbose)
            Log.i(mLogTag, "PRODUCT CODE " + pcode + " Site " + currentSelectedRadar);

        // Product 141 gets a text output named from the app path, the lower-case site, the product
        // code and the scan number; HandlePacketCode20 fills it.
        if (pcode == 141) {
            String filename = String.format(Locale.US, "%sradarData/%s.%d.%d", Constants.appPath, l3h.currentSelectedRadar.toLowerCase(), l3h.pcode, l3h.scannumber);
            file = new File(filename);
            if (mVerbose)
                Log.i(mLogTag, "OPENING PRODUCT 141 " + filename);
            // FileWriter without an append flag replaces any earlier content of this file.
            writer = new BufferedWriter(new FileWriter(file));
            fileopen = true;
        }
        try {
        // Loops on a running byte count rather than on end of file, so a wrong count from a
        // handler shifts where the next packet code is read.
        while (bytesRead < lengthOfDataLayer) {
            int packetCode = (int) draf.readShort();
            bytesRead += 2;
            startPos = draf.getFilePointer();
            switch (packetCode) {
                case 2:
                    // The returned count includes the packet's own length field, matching the
                    // other summed handlers.
                    int data2[] = HandlePacketCode2(draf);
                    bytesRead += data2[0];
                    break;
                case 3:
                    Log.d(mLogTag, "UNHANDLED PACKET CODE 3");
                    // Codes 3, 11, 13, 14 and 26 are logged and skipped over using their length
                    // field.
                    bytesRead += skipPacket(draf);
                    break;
                case 6:
                    int data6[] = HandlePacketCode6(draf);
                    bytesRead += data6[0];

                    break;
                case 8:
                    HandlePacketCode8(draf);
                    // HandlePacketCode8 returns null, so the bytes consumed come from how far the
                    // file pointer moved.
                    bytesRead += draf.getFilePointer() - startPos;
                    break;

                case 11:
                    Log.d(mLogTag, "UNHANDLED PACKET CODE 11");
                    bytesRead += skipPacket(draf);
                    break;
                case 12:
                    int data12[] = HandlePacketCode12(draf);
                    bytesRead += data12[0];
                    break;
                case 19:
                    int data19[] = HandlePacketCode19(draf);
                    // HandlePacketCode19 reads a fixed 12 bytes; the pointer difference records
                    // exactly those, whatever length the packet states.
                    bytesRead += draf.getFilePointer() - startPos;
                    convertLatLon(data19[1], data19[2]);

                    break;
                case 13:
                    Log.d(mLogTag, "UNHANDLED PACKET CODE 13");
                    bytesRead += skipPacket(draf);
                    break;
                case 14:
                    Log.d(mLogTag, "UNHANDLED PACKET CODE 14");
                    bytesRead += skipPacket(draf);
                    break;
                case 15:
                    int data15[] = HandlePacketCode15(draf);
                    bytesRead += data15[0];
                    break;
                case 16:
                    // An 8-bit radial packet is taken as the last packet of the layer; any
                    // exception inside it is logged and ends the loop instead of propagating.
                    try {
                        decodeRadial8bit(draf, l3h, b);
                        bytesRead = lengthOfDataLayer;
                    } catch (Exception e) {

                        new Logger(mLogTag).writeException(e);
                        Log.e(mLogTag, "Exception reading 8 bit file " + e.toString());
                        bytesRead = lengthOfDataLayer;
                        e.printStackTrace();
                    }
                    break;
                case -17913:
                    // Both raster codes share one decoder, which reads the remainder of the layer.
                    decodeRasterDataPacket(draf, l3h, b);
                    bytesRead = lengthOfDataLayer;
                    break;
                case -17905:
                    decodeRasterDataPacket(draf, l3h, b);
                    bytesRead = lengthOfDataLayer;
                    break;
                case -20705:
                    decodeRadialDataPacket(draf, l3h, b);
                    bytesRead = lengthOfDataLayer;
                    break;
                case 20:
                    HandlePacketCode20(draf);
                    bytesRead += draf.getFilePointer() - startPos;
                    break;
                case 23:
                    HandlePacketCode23(draf);
                    bytesRead += draf.getFilePointer() - startPos;
                    break;
                case 24:
                    HandlePacketCode24(draf);
                    bytesRead += draf.getFilePointer() - startPos;
                    break;
                case 26:
                    Log.d(mLogTag, "UNHANDLED PACKET CODE 26");
                    bytesRead += skipPacket(draf);
                    break;


                // Only the 2 code bytes are counted here, so the next short in the stream is read
                // as the next packet code.
                default:
                    Log.d(mLogTag, "Unable to handle DataDisplayPacket " + packetCode);
            }
        }
        if (mVerbose)
            Log.d(mLogTag, "FINAL Bytes Read " + bytesRead);
        } finally {
            // Closes the product 141 writer even when a handler throws an IOException out of the
            // loop.
            if (fileopen)
                writer.close();
        }
        return false;
    }

    /**
     * Reads three shorts (the first is kept only locally) and converts the last two as an I/J
     * position. It always reports 6 bytes consumed, even if a read failed part way.
     */
    private int[] HandlePacketCode12(RandomAccessFile draf) {
        if (mVerbose)
            Log.d(mLogTag, "****PACKET CODE 12****");
        int pointdata[] = new int[3];

        try {
            short direction = draf.readShort();
            pointdata[1] = draf.readShort();
            pointdata[2] = draf.readShort();
            convertLatLon(pointdata[1], pointdata[2]);
        } catch (Exception e) {
            Logger log = new Logger(mLogTag);
            log.writeException(e);
            Log.e(mLogTag, "Exception in PAcket Code 15 " + e.toString());
            e.printStackTrace();
        }
        pointdata[0] = 6;
        return pointdata;

    }

    /**
     * Decodes a run-length raster image into bitmap rows, one product row per bitmap row. Each
     * data byte holds a run count in its high nibble and a color level in its low nibble. It
     * returns true when either header check fails and false after decoding; the caller ignores the
     * value.
     */
    private boolean decodeRasterDataPacket(RandomAccessFile draf, DecodeL3Header l3h, Bitmap bmp) throws IOException {
        int halfword;
        int data;
        int offset = 0;
        int numberOfRows;
        int numberOfHalfwordsInThisRow;
        int run;

        if (mVerbose)
            Log.d(mLogTag, "DECODING LEVEL-III RASTER DATA");
        // A fresh palette is built from the header on every call, so colors follow the product
        // being decoded.
        colorPallete cpal = new colorPallete(mContext);
        cpal.initializeColorPal(l3h);
        short packetCode1 = draf.readShort();
        // Both header words must match before any image data is read; on a mismatch nothing is
        // drawn and the stream is left just after the bad word.
        if (packetCode1 != -32768) {
            Log.e(mLogTag, "Bad First Packet Code in Raster Data Packet " + packetCode1);
            return true;
        }
        short packetCode2 = draf.readShort();
        if (packetCode2 != 192) {
            Log.e(mLogTag, "Bad First Packet Code in Raster Data Packet " + packetCode2);
            return true;
        }
        // The start coordinates, scale values and the word after the row count are read only to
        // advance the stream.
        short iCoordinateStart = draf.readShort();
        short jCoordinateStart = draf.readShort();
        short xScaleInteger = draf.readShort();
        short xScaleFraction = draf.readShort();
        short yScaleInteger = draf.readShort();
        short yScaleFraction = draf.readShort();
        numberOfRows = (int) draf.readShort(); // Number of rows in the image
        short packetCode3 = draf.readShort();
        // Holds one row of colors and is reused, so any column past the current row's run total
        // keeps the previous row's color.
        int[] rasterdata = new int[1024];
        for (int row = 0; row < numberOfRows; row++) {
            offset = 0;
            numberOfHalfwordsInThisRow = draf.readShort();
            for (int col = 0; col < numberOfHalfwordsInThisRow; col++) {
                // Example: the byte 0x35 gives run = 3 and level 5, so three pixels of the level-5
                // color are set.
                halfword = (int) draf.readByte();
                run = (halfword & 0xF0) / 16;
                data = (int) (halfword & 0x0F);
                for (int r = 0; r < run; r++) {
                    // Runs that extend past 1024 columns are still counted in offset but their
                    // pixels are dropped.
                    if (r + offset < rasterdata.length)
                        rasterdata[r + offset] = cpal.LegacyToColor(l3h, (byte) data);
                }
                offset += run;
            }
            // Rows past the bitmap height are skipped, and the written width is the smallest of
            // the row's run total, 1024 and the bitmap width.
            if (row < bmp.getHeight())
                bmp.setPixels(rasterdata, 0, bmp.getWidth(), 0, row, Math.min(offset, Math.min(rasterdata.length, bmp.getWidth())), 1);
        }
        // The recorded width is the run total of the last row only.
        l3h.rasterwidth = (short) offset;
        l3h.rasterheight = (short) numberOfRows;
        return false;
    }

    /**
     * Converts a level to a value with data * increment + minlevel, subtracts the storm-motion
     * component along the radial, then converts back, so the result is data minus that component
     * divided by increment. It also stores the storm speed and the reverse of the motion bearing
     * on the header. Example: ns 3, ew 4 give speed 5 and bearing 53.13 degrees, so the mean
     * direction is 233.13.
     */
    private byte AdjustSRM(DecodeL3Header l3h, int data, float radial, float nswind, float ewwind, float minlevel, float increment) {
        srmspd = Math.sqrt((double) (ewwind * ewwind + nswind * nswind));
        srmdir = Math.atan2(ewwind, nswind);
        l3h.setMeanDirection(Math.toDegrees(srmdir + Math.PI));
        l3h.setMeanSpeed(srmspd);
        // Example: data 100, increment 0.5 and a radial component of 5 give 100 - 5 / 0.5 = 90;
        // the cast to byte keeps only the low 8 bits.
        return (byte) (int) ((data * increment + minlevel - (srmspd * Math.cos(Math.toRadians(radial) - srmdir)) - minlevel) / increment);
    }

    /**
     * Decodes an 8-bit radial packet into four bitmap rows per degree, ordered by rounded start
     * angle rather than by file order. With enhanced resolution it also interpolates between range
     * bins and between neighbouring radials. The raw levels are saved through writeRawToFile
     * before the rows are drawn. Throws IOException on negative sizes or when the rows would not
     * fit the bitmap height.
     */
    private boolean decodeRadial8bit(RandomAccessFile draf, DecodeL3Header l3h, Bitmap bmp) throws IOException {
        short indexOfFirstRangeBin;
        int numberOfRangeBins;
        short numberOfRadials;
        int numberOfBytesInRadial;
        float radialStartAngle;
        float radialDeltaAngle;
        short rangeScaleFactor;
        float nswind = 0, ewwind = 0;
        int enhResMultiplier = 1;

        // Internal product codes 560 to 563 read two floats (north-south then east-west motion)
        // from a storm_motion file; if that fails both stay 0 and AdjustSRM then leaves levels
        // unchanged.
        if ((l3h.internalProductCode >= 560) && (l3h.internalProductCode <= 563)) {
            try {
                DataInputStream stormIn = new DataInputStream(new FileInputStream(Constants.appPath + "tmp/storm_motion"));
                try {
                    nswind = stormIn.readFloat();
                    ewwind = stormIn.readFloat();
                } finally {
                    stormIn.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger log = new Logger(mLogTag);
                log.writeException(e);
            }
        }

        boolean enhResEnabled = false;
        long start = System.currentTimeMillis();
        if (mVerbose)
            Log.d(mLogTag, "DECODING LEVEL-III 8-BIT RADIAL DATA");
        indexOfFirstRangeBin = draf.readShort();
        numberOfRangeBins = draf.readShort();
        // An odd bin count is rounded up to even, e.g. 229 becomes 230, and that many bytes are
        // read for every radial.
        if (numberOfRangeBins % 2 != 0)
            numberOfRangeBins++;
        short iCoordinate = draf.readShort();
        short jCoordinate = draf.readShort();
        rangeScaleFactor = draf.readShort();
        // The header's scale is divided by 1000, e.g. 250 becomes 0.25.
        l3h.setRangeScaleFactor((float) rangeScaleFactor / 1e3f);
        numberOfRadials = draf.readShort();
        int displayNumRangeBins = numberOfRangeBins;
        int displayNumRadials = numberOfRadials * radialMultiplier;
        // Example: 360 radials need 1440 rows, so a bitmap shorter than that is rejected before
        // any radial data is read.
        if (numberOfRangeBins < 0 || numberOfRadials < 0 || displayNumRadials > bmp.getHeight())
            throw new IOException("Invalid radial dimensions " + numberOfRadials + "x" + numberOfRangeBins);
        // Enhanced resolution applies only when the evaps option is set and the product code is
        // 94; each range bin then spans 4 columns.
        if (mRo.evaps && l3h.pcode == 94) {
            enhResEnabled = true;
            enhResMultiplier = 4;
            displayNumRangeBins = numberOfRangeBins * enhResMultiplier;
            l3h.setEnhRes(1);
        }

        l3h.numberOfRangeBins = numberOfRangeBins;

        byte[] rawRadialData = new byte[displayNumRangeBins];

        colorPallete cpal = new colorPallete(mContext);
        cpal.initializeColorPal(l3h);
        // Both arrays are indexed by bitmap row and column: one holds colors, the other the levels
        // the colors came from.
        int[][] radialdata = new int[displayNumRadials][displayNumRangeBins];
        byte[][] radialdatavalues = new byte[displayNumRadials][displayNumRangeBins];

        // Maps each product radial and duplicate slot to its bitmap row; radial r at rounded
        // degree d fills rows d * 4 to d * 4 + 3.
        int[] radialDegIndex = new int[displayNumRadials];

        // Indexed by degree, not by file order, and later read back for each row as row / 4.
        int[] writelength = new int[numberOfRadials];

        if (mVerbose) {
            Log.d(mLogTag, "Product number of radials = " + numberOfRadials);
            Log.d(mLogTag, "Number of display radials   " + displayNumRadials);
            Log.d(mLogTag, "Number of display rangebins " + displayNumRangeBins);
            Log.d(mLogTag, "Index of first range bin    " + indexOfFirstRangeBin);
            Logger LogS = new Logger(mLogTag);
            LogS.writeLog("Creating enhanced image " + enhResEnabled);
        }


        for (int r = 0; r < numberOfRadials; r++) {
            numberOfBytesInRadial = draf.readShort();
            radialStartAngle = draf.readShort() / 10.0f;
            radialDeltaAngle = draf.readShort() / 10.0f;
            // Example: a start angle of 359.6 rounds to 360 and wraps to 0, while 45.5 stays 45
            // because only fractions above one half round up.
            short radial = RoundRadial(radialStartAngle);
            if (radial >= 360) {
                radial -= 360;
            }
            // Example: a radial at 12.6 degrees rounds to 13 and fills rows 52, 53, 54 and 55.
            for (int dup = 0; dup < radialMultiplier; dup++) {
                radialDegIndex[r * radialMultiplier + dup] = radial * radialMultiplier + dup;
            }
            writelength[radial] = numberOfRangeBins * enhResMultiplier;

            rawRadialData = draf.readBytes(numberOfRangeBins);
            // Iterates over the byte count from the radial header, which may differ from the
            // number of bytes just read; an index outside the arrays throws into the catch below.
            for (int b = 0; b < numberOfBytesInRadial; b++) {
                try {
                    // Levels 0 and 1 are left as they are; only higher levels get the storm-motion
                    // adjustment.
                    if (((rawRadialData[b] & 0xFF) > 1) && ((l3h.internalProductCode >= 560 && l3h.internalProductCode <= 563))) {
                        rawRadialData[b] = AdjustSRM(l3h, rawRadialData[b] & 0xFF, radial, nswind, ewwind, l3h.getMinLevel(), l3h.getIncr());
                    }
                    // Column = bin * multiplier + first bin index, e.g. bin 10 with multiplier 4
                    // and index 0 goes to column 40; only the first row of the group is filled
                    // here.
                    radialdata[radialDegIndex[radialMultiplier * r]][b * enhResMultiplier + indexOfFirstRangeBin] = cpal.Radial8BitToColor(l3h, rawRadialData[b] & 0xFF);

                    radialdatavalues[radialDegIndex[radialMultiplier * r]][b * enhResMultiplier + indexOfFirstRangeBin] = (byte) (rawRadialData[b] & 0xFF);

                    // Range interpolation writes the 4 columns between bin b and bin b + 1; the
                    // last 4 bins of a radial are not interpolated.
                    if (enhResEnabled && b < (numberOfBytesInRadial - enhResMultiplier)) {
                        int val0 = rawRadialData[b] & 0xFF;
                        int val1 = rawRadialData[b + 1] & 0xFF;
                        for (int k = 0; k < enhResMultiplier; k++) {                            // The rangebins
                            // When neither neighbouring bin has a level of 2 or more, all 4
                            // columns get the color of level 0.
                            if ((val0 < 2) && (val1 < 2)) {
                                radialdata[radialDegIndex[radialMultiplier * r]][b * enhResMultiplier + k + indexOfFirstRangeBin] = cpal.Radial8BitToColor(l3h, 0);
                                radialdatavalues[radialDegIndex[radialMultiplier * r]][b * enhResMultiplier + k + indexOfFirstRangeBin] = (byte) (val0 & 0xFF);

                            } else {
                                // A level-0 start moves k straight to the last column, so only
                                // that column gets a value; a level-0 end past the second column
                                // sets k to 4, which writes the next bin's first column and ends
                                // the loop.
                                if (((val0 == 0)))                // Start of clear air noisy area
                                    k = enhResMultiplier - 1;
                                if (((val1 == 0))) {              // End of clear air noisy area
                                    if (k > 1) k = enhResMultiplier;
                                }
                                // The step is divided before multiplying, e.g. levels 10 and 30
                                // give a step of 5 and the columns 10, 15, 20 and 25; gaps smaller
                                // than 4 give a step of 0.
                                int intval = (((val1 - val0) / enhResMultiplier) * k + val0);

                                radialdata[radialDegIndex[radialMultiplier * r]][b * enhResMultiplier + k + indexOfFirstRangeBin] = cpal.Radial8BitToColor(l3h, intval & 0xFF);
                                radialdatavalues[radialDegIndex[radialMultiplier * r]][b * enhResMultiplier + k + indexOfFirstRangeBin] = (byte) (intval & 0xFF);
                            }
                        }   // End for enhResMultiplier
                    }       // End if
                } catch (Exception e) {
                    // A failure in one bin is logged with its radial and bin and decoding moves on
                    // to the next bin.
                    Logger log = new Logger(mLogTag);
                    log.writeException(e);
                    Log.e(mLogTag, "Caught Exception in radial " + r + " (" + radial + ") b=" + b + " indxOfFrst " + indexOfFirstRangeBin + " data=" + rawRadialData[b]);
                    e.printStackTrace();
                }

            }        // End for bytes in each radial
        }         // End for r numberOfRadials

        // Without enhanced resolution the three extra rows of each degree are copies of its first
        // row.
        if (!enhResEnabled) {
            for (int r = 0; r < numberOfRadials; r++) {
                for (int dup = 1; dup < radialMultiplier; dup++) {                // Copy the radial into its duplicate rows
                    radialdata[radialDegIndex[radialMultiplier * r + dup]] = radialdata[radialDegIndex[radialMultiplier * r]].clone();
                }
            }
        }
        boolean disable = false;
        // With enhanced resolution the three extra rows blend each radial's levels with the next
        // radial in file order, bin by bin.
        if (enhResEnabled && !disable) {
            for (int r = 0; r < numberOfRadials; r++) {
                for (int k = 1; k < radialMultiplier; k++) {
                    for (int b = 0; b < displayNumRangeBins; b++) {
                        float val0 = radialdatavalues[radialDegIndex[radialMultiplier * r]][b] & 0xFF;
                        float val1;
                        // Radial 359 and above in file order blends with the first radial's row to
                        // close the circle.
                        if (r >= 359) {
                            val1 = radialdatavalues[radialDegIndex[0]][b] & 0xFF;
                        } else {
                            val1 = radialdatavalues[radialDegIndex[(r + 1) * radialMultiplier]][b] & 0xFF;
                        }
                        if ((val0 >= 2) || (val1 >= 2)) {        // Had at least some echos
                            // Example: levels 20 and 40 give 25, 30 and 35 for k = 1, 2 and 3.
                            int intval = (int) ((val1 - val0) / radialMultiplier * k);
                            // Moving from no return (level 0) toward echo, the first two extra
                            // rows keep the start level; moving from echo to level 0, rows after
                            // the first extra one are set to level 0.
                            if ((val0 < 1) && (val1 >= 2) && (k < radialMultiplier - 1)) {
                                intval = 0;
                            }
                            if ((val0 >= 2) && (val1 < 1) && k > 1) {
                                intval = (-radialdatavalues[radialDegIndex[radialMultiplier * r]][b]);
                            }
                            radialdata[radialDegIndex[radialMultiplier * r + k]][b] = (cpal.Radial8BitToColor(l3h, (radialdatavalues[radialDegIndex[radialMultiplier * r]][b] + intval) & 0xFF));
                        } else {
                            // Where neither radial has a level of 2 or more the extra row is fully
                            // transparent.
                            radialdata[radialDegIndex[radialMultiplier * r + k]][b] = 0x00000000;
                        }
                    }   // End for b
                }         // End for k
            }         // End for r
        }     // End if enhResEnabled

        // In enhanced mode the level array is filled only in the first row of each degree, so the
        // other rows are written as zeros.
        writeRawToFile(l3h, radialdatavalues, displayNumRadials, displayNumRangeBins);

        for (int r = 0; r < displayNumRadials; r++) {
            // Each row's width comes from its degree's writelength, clamped to the bitmap width.
            if (writelength[(int) (r / radialMultiplier)] > bmp.getWidth())
                writelength[(int) (r / radialMultiplier)] = bmp.getWidth();
            bmp.setPixels(radialdata[r], 0, bmp.getWidth(), 0, r, writelength[(int) (r / radialMultiplier)], 1);
            // Background pixels just past the data erase what an earlier, wider image left; the
            // second one goes to the row radialDegIndex maps this row number to.
            int last_bin = displayNumRangeBins + 1;
            if (last_bin >= bmp.getWidth()) last_bin = bmp.getWidth() - 1;
            // Place a background colored pixel at the end to erase
            bmp.setPixel(last_bin, r, cpal.bgcolorpal);
            bmp.setPixel(last_bin - 1, radialDegIndex[r], cpal.bgcolorpal);
        }

        if (mVerbose)
            Log.d(mLogTag, "RadialData Read done");
        // Logged on every call, with the time since the packet header was read.
        Log.d("mLogTag", "Creating bitmap " + (System.currentTimeMillis() - start) + "ms");
        return false;
    }


    /**
     * Writes the level grid as two big-endian ints (rows, then columns) followed by rows * columns
     * bytes, row after row. Failures are logged and not rethrown, so image decoding still
     * finishes.
     */
    private void writeRawToFile(DecodeL3Header l3h, byte[][] radialdata, int radials, int bins) {
        // Named from the app path's radarData folder, the site, the internal product code and the
        // scan number, with a .raw suffix.
        String filename = String.format(Locale.US, "%s%s.%d.%d.raw", Constants.appPath + "radarData/", l3h.currentSelectedRadar, l3h.internalProductCode, l3h.scannumber);
        DataOutputStream os;
        try {
            os = new DataOutputStream(new FileOutputStream(filename));
            os.writeInt(radials);
            os.writeInt(bins);
            for (int r = 0; r < radials; r++) {
                os.write(radialdata[r]);
            }
            os.close();

        } catch (FileNotFoundException e) {
            Logger log = new Logger(mLogTag);
            log.writeException(e);
            Log.w(mLogTag, "File Not Found vsn.latest");
            e.printStackTrace();
        } catch (IOException e) {
            Logger log = new Logger(mLogTag);
            log.writeException(e);
            Log.e(mLogTag, "I/O Exception vsn.latest");
            e.printStackTrace();
        }


    }

    /**
     * Decodes a run-length radial packet in which each 16-bit word holds two run/level pairs,
     * drawing each radial on the four rows of its rounded degree. Throws IOException when the bin
     * count is zero or less. Returns true; the caller ignores the value.
     */
    private boolean decodeRadialDataPacket(RandomAccessFile draf, DecodeL3Header l3h, Bitmap bmp) throws IOException {
        short indexOfFirstRangebin;
        short numberOfRangeBins;
        short numberOfRadials;
        short numberOfBytesInRadial;
        float radialStartAngle;
        float radialDeltaAngle;
        short rangeScaleFactor;

        if (mVerbose)
            Log.d(mLogTag, "DECODING LEVEL-III RADIAL DATA");
        indexOfFirstRangebin = draf.readShort();
        numberOfRangeBins = draf.readShort();
        short iCoordinate = draf.readShort();
        short jCoordinate = draf.readShort();
        rangeScaleFactor = draf.readShort();
        l3h.setRangeScaleFactor((float) rangeScaleFactor / 1e3f);
        numberOfRadials = draf.readShort();
        if (mVerbose)
            Log.d(mLogTag, "Radial DataPacket Decoder");

        // A zero or negative bin count is rejected before the buffer sized from it is allocated.
        if (numberOfRangeBins <= 0)
            throw new IOException("Invalid number of range bins " + numberOfRangeBins);
        colorPallete cpal = new colorPallete(mContext);
        cpal.initializeColorPal(l3h);
        int displayNumRadials = numberOfRadials * radialMultiplier;
        // One row of colors reused for every radial; bins a radial does not cover keep the
        // previous radial's colors.
        int[] rawRadialData = new int[numberOfRangeBins];
        for (int r = 0; r < numberOfRadials; r++) {

            numberOfBytesInRadial = draf.readShort();
            radialStartAngle = draf.readShort() / 10.0f;
            radialDeltaAngle = draf.readShort() / 10.0f;
            short radial = RoundRadial(radialStartAngle);
            if (radial >= 360)
                radial -= 360;           // If 360 degs, add to 0

            if (mVerbose)
                Log.d(mLogTag, "RadialData Read " + radial + " Bytes in Radial " + numberOfBytesInRadial + " StartAng=" + radialStartAngle + " DeltaAng=" + radialDeltaAngle);
            int bin_number = 0;
            // The radial header's count is used as a count of 16-bit words, each read with
            // readShort.
            for (int b = 0; b < numberOfBytesInRadial; b++) {
                short data = (short) (draf.readShort());
                // Example: the word 0x3524 gives run 3 of level 5 followed by run 2 of level 4.
                int tmp = data & 0xF000;
                int run1 = tmp / 4096;
                tmp = data & 0x0F00;
                int data1 = (short) (tmp / 256);
                tmp = data & 0x00F0;
                int run2 = tmp / 16;
                int data2 = (short) (data & 0x000F);
                for (int i = 0; i < run1; i++) {
                    // Bins before the first index or past the bin count are counted but not
                    // stored.
                    int idx = bin_number + indexOfFirstRangebin;
                    if (idx >= 0 && idx < rawRadialData.length)
                        rawRadialData[idx] = cpal.LegacyToColor(l3h, (byte) data1);
                    bin_number++;
                }
                for (int i = 0; i < run2; i++) {
                    int idx = bin_number + indexOfFirstRangebin;
                    if (idx >= 0 && idx < rawRadialData.length)
                        rawRadialData[idx] = cpal.LegacyToColor(l3h, (byte) data2);
                    bin_number++;
                }
                // Keeps the bin counter within 16 bits.
                bin_number = (int) (bin_number & 0xFFFF);
            }
            // Mark the last range bin with an opaque dark gray
            rawRadialData[numberOfRangeBins - 1] = (-12566464);

            l3h.numberOfRangeBins = numberOfRangeBins;
            int writelength = rawRadialData.length;
            // Rows radial * 4 to radial * 4 + 3 all get the same colors.
            for (int k = 0; k < radialMultiplier; k++) {
                bmp.setPixels(rawRadialData, 0, bmp.getWidth(), 0, radial * radialMultiplier + k, writelength, 1);
                // A wide radial starting at 359 degrees or more is also drawn on row 0 so the seam
                // at north is covered.
                if ((radialDeltaAngle > 1) && (radialStartAngle >= 359))
                    bmp.setPixels(rawRadialData, 0, bmp.getWidth(), 0, 0, writelength, 1);
                // Place a background colored pixel at the end to erase
                int last_bin = rawRadialData.length + 1;
                if (last_bin >= bmp.getWidth()) last_bin = bmp.getWidth() - 1;
                bmp.setPixel(last_bin, radial * radialMultiplier + k, cpal.bgcolorpal);
                bmp.setPixel((last_bin - 1), radial * radialMultiplier + k, cpal.bgcolorpal);
            }
        }
        return true;
    }

    /**
     * Rounds a fractional angle to whole degrees, going up only when the fraction is above one
     * half; the caller wraps 360 to 0.
     */
    private short RoundRadial(float rSa) {
        return (rSa - (int) rSa) > 0.5f ? (short) (int) (1.0f + rSa) : (short) (int) rSa;
    }

    /**
     * Reads the length field and skips that many bytes, returning length + 2 so the length field
     * itself is counted.
     */
    private int skipPacket(RandomAccessFile draf) throws IOException {
        int length = draf.readShort();
        draf.readBytes(length);
        return length + 2;
    }

    /**
     * Reads the block length and three more shorts, then reads the remaining bytes one at a time,
     * printing them as characters in verbose mode. The bytes are not kept, and the method always
     * returns null, so the caller measures what it consumed.
     */
    private int[] HandlePacketCode8(RandomAccessFile draf) {
   	 int bytesRead=0, lengthOfDataBlock;
   	 byte data;
   	try {
   		lengthOfDataBlock = (int) draf.readShort();
       draf.readShort();
       draf.readShort();
       draf.readShort();
       bytesRead+=6;
       // The three shorts count as 6 of the block length, e.g. length 10 leaves 4 character bytes.
       while (bytesRead < lengthOfDataBlock) {
       	data = draf.readByte();
       	bytesRead++;
       	if (mVerbose) Log.d(mLogTag,String.format(Locale.US,"%c",(char)(int)data));
       }
     
     			}      // Close try
     catch (Exception  e) {  // catches IOException e etc
    	 Logger log=new Logger(mLogTag);
    	 log.writeException(e);
    	 e.printStackTrace();
     			}      // Close catch
   	return null;
    } // End Handle Packet Code 8
    
    
    /**
     * Reads 8-byte feature records (I, J, type, parameter) until the block length is used up,
     * converts each position and writes one CSV line per feature to the product 141 writer.
     * Returns the bytes read, not counting the length field; the caller uses the file pointer
     * instead.
     */
    private int[] HandlePacketCode20(RandomAccessFile draf) {
   	 if (mVerbose) Log.d(mLogTag,"****PACKET CODE 20****  MESO DATA");
   	 int iposition, jposition, bytesRead=0, lengthofDataBlock;
   	short type;
   	String decoded=null;
   	short parameterdata;
   	int pointdata[];
   	pointdata = new int[1];
   	try {
   		  lengthofDataBlock = (int) draf.readShort();
            while (bytesRead < lengthofDataBlock) {
            	 iposition= (int) draf.readShort();
            	 jposition= (int) draf.readShort();
            	 type= draf.readShort();
            	 parameterdata = draf.readShort();
            	 bytesRead+=8; // I & J position, Feature Type, parameterData
            	 // Types 1 to 11 get a text label; any other type keeps the label of the previous
            	 // record, or null for the first record.
            	 switch (type) {
            	 case 1:
            		 decoded="MESO-EXT";
            		 break;
            	 case 2: decoded="3DCS-EXT";
            		 break;
            	 case 3: decoded="MESO";
            			break;
            	 case 4: 
            		decoded="3DCS";
            		break;
            	 case 5: decoded="TVS-EXT";
            		 break;
            	 case 6: decoded="ETVS-EXT";
            		 break;
            	 case 7:
            		 decoded="TVS";
            		 break;
            	 case 8: decoded="ETVS";
            		 break;
            	 case 9: decoded="MDA-LO";
            	 	break;
            	 case 10: decoded="MDA-HI";
            	 	break;
            	 case 11: decoded="MDA-WK";
            	}
            	 
            	 if (currentCellID==null) currentCellID="XX";
            	 double latlon[]=convertLatLon(iposition, jposition);
            		if (mVerbose) Log.d(mLogTag,"MESO "+epochtime+" STORM ID "+currentCellID+" I="+iposition+" J="+jposition+" Lat:"+latlon[0]+" Lon:"+latlon[1]+" TYPE "+decoded);

            		// One line per feature, e.g. site, epoch, scan, latitude and longitude to 3
            		// decimals, numeric type and label.
            		String stormdata=String.format(Locale.US,"%s,%d,%d,%.3f,%.3f,%d,%s\n", currentSelectedRadar, epochtime, volumeScan, latlon[0], latlon[1], type, decoded);
            		// writer is opened only for product code 141; for any other product this write
            		// throws, and the catch below logs it and ends the feature loop.
            		writer.write(stormdata);
            		if (mVerbose) Log.d(mLogTag,stormdata);
            } 
            } catch (Exception  e) {
            	Logger log=new Logger(mLogTag);
            	log.writeException(e);
               Log.e(mLogTag,"Exception in PAcket Code 20 "+e.toString());
               e.printStackTrace();
            }
        pointdata[0]=bytesRead;
        return pointdata;  
   } 

    /**
     * Reads six shorts: the block length, then five values, of which the caller uses the I/J pair
     * in slots 1 and 2. Slot 0 holds the length plus 2, but the caller counts bytes by file
     * pointer.
     */
    private int[] HandlePacketCode19(RandomAccessFile draf) {
   	 if (mVerbose) Log.d(mLogTag,"****PACKET CODE 19**** HAIL SYMBOL");
   	int pointdata[] = new int[6];
   	try {
   		 pointdata[0]= draf.readShort()+2; // Block length plus the length field
   		 pointdata[1]=draf.readShort();
   		 pointdata[2]=draf.readShort();
   		 pointdata[3]=draf.readShort();
   		 pointdata[4]=draf.readShort();
   		 pointdata[5]=draf.readShort();
   	  } catch (Exception  e) {        		             
   		  Logger log=new Logger(mLogTag);
   		   log.writeException(e);
   		   Log.e(mLogTag,"Exception Decoding Packet Code 19");
           e.printStackTrace();
      } 
    return pointdata;
    }
    
    /**
     * Walks sub-packets inside the block, each starting with a type short. Types 2, 6 and 25 go to
     * their handlers and their converted positions are logged in verbose mode. Returns bytes read
     * without the block length field.
     */
    private int[] HandlePacketCode23(RandomAccessFile draf) {
   	 if (mVerbose) Log.d(mLogTag,"****PACKET CODE 23**** SCIT PAST DATA");
   	 int bytesRead=0, lengthofDataBlock, data[];
   	 double latlon[];
   	short type=0;
   	int pointdata[];
   	   pointdata = new int[1];
   	try {
   		    lengthofDataBlock = (int) draf.readShort();
   		    // An unknown type adds only its 2 bytes, so the next short is read as the next type.
   		    while (bytesRead < lengthofDataBlock) {
   		    	 type= draf.readShort();
   		    	 bytesRead+=2; // short type
   		    	 switch (type) {
   		    	 case 2:
   		    		 data = HandlePacketCode2(draf);
   		    		 bytesRead+=data[0];
                   	 latlon=convertLatLon(data[1], data[2]);
                		 if (mVerbose) Log.d(mLogTag,"SCIT "+pcode+" PAST POINT "+epochtime+" STORM ID "+currentCellID+" I="+data[1]+" J="+data[2]+" Lat:"+latlon[0]+" Lon:"+latlon[1]);
                		 break;
   		    	 case 6:
   		    		data = HandlePacketCode6(draf);
   		    		bytesRead+=data[0];
   		    		// Gives the start point plus every vector point, e.g. a block length of 12
   		    		// makes data[0] = 14 and (7 - 1) / 2 = 3 positions.
   		    		int points=((data[0]/2-1))/2; 
   		    		for (int i=0;i<points;i++) {
   		    			latlon=convertLatLon(data[(i*2)+1], data[(i*2)+2]);
   		    			if (mVerbose) Log.d(mLogTag,"SCIT "+pcode+"PAST VECTOR "+epochtime+" STORM ID "+currentCellID+" I="+data[(i*2)+1]+" J="+data[(i*2)+2]+" Lat:"+latlon[0]+" Lon:"+latlon[1]);
   		    		}
   		    		break;
   		    	 case 25:
   		    		data = HandlePacketCode25(draf);
   		    		bytesRead+=data[0];
   		    		latlon=convertLatLon(data[1], data[2]);
   		    		if (mVerbose) Log.d(mLogTag,"SCIT "+pcode+" PAST 25"+epochtime+" STORM ID "+currentCellID+" I="+data[1]+" J="+data[2]+" Lat:"+latlon[0]+" Lon:"+latlon[1]+" Radius "+data[3]);
   		    		break;
   		    	 default: Log.e(mLogTag,"Unhandled Packet Type in PC 23");
   		    	 }
   		    } 
   		  } catch (Exception  e) {
   			Logger log=new Logger(mLogTag);
   			log.writeException(e);
   		       Log.e(mLogTag,"Exception in PAcket Code 23 "+e.toString());
   		       e.printStackTrace();
   		  }
        pointdata[0]=bytesRead;  
        return pointdata;
   	}
    
    
    /**
     * Same walk as HandlePacketCode23 over the same sub-packet types, logged as future positions;
     * returns bytes read without the block length field.
     */
    private int[] HandlePacketCode24(RandomAccessFile draf) {
   	 if (mVerbose) Log.d(mLogTag,"****PACKET CODE 24**** SCIT FUTURE DATA");
   	 double latlon[];
   	 int bytesRead=0, lengthofDataBlock, data[];
   	 short type=0;
   	int pointdata[];
   	   pointdata = new int[1];
   	try {
   		    lengthofDataBlock = (int) draf.readShort();
   		    while (bytesRead < lengthofDataBlock) {
   		    	 type= draf.readShort();
   		    	 bytesRead+=2; // short type
   		    	 switch (type) {
   		    	 case 2:
   		    		 data = HandlePacketCode2(draf);
   		    		 bytesRead+=data[0];
                   	 latlon=convertLatLon(data[1], data[2]);
                		 if (mVerbose) Log.d(mLogTag,"SCIT "+pcode+" FUTURE POINT "+epochtime+" STORM ID "+currentCellID+" I="+data[1]+" J="+data[2]+" Lat:"+latlon[0]+" Lon:"+latlon[1]);
                		 break;
   		    	 case 6:
   		    		data = HandlePacketCode6(draf);
   		    		bytesRead+=data[0];
   		    		// Same count as the past-data case, e.g. data[0] = 14 gives (14 - 2) / 4 = 3
   		    		// positions, the start point included.
   		    		int points=((data[0]-2)/4); 
   		    		for (int i=0;i<points;i++) {
   		    			latlon=convertLatLon(data[(i*2)+1], data[(i*2)+2]);
   		    			if (mVerbose) Log.d(mLogTag,"SCIT "+pcode+" FUTURE VECTOR "+epochtime+" STORM ID "+currentCellID+" I="+data[(i*2)+1]+" J="+data[(i*2)+2]+" Lat:"+latlon[0]+" Lon:"+latlon[1]);
   		    		}
   		    		break;
   		    	 case 25:
   		    		data = HandlePacketCode25(draf);
   		    		bytesRead+=data[0];
   		    		latlon=convertLatLon(data[1], data[2]);
   		    		if (mVerbose) Log.d(mLogTag,"SCIT "+pcode+" FUTURE 25 "+epochtime+" STORM ID "+currentCellID+" I="+data[1]+" J="+data[2]+" Lat:"+latlon[0]+" Lon:"+latlon[1]+" Radius "+data[3]);
   		    		break;
   		    	 default: Log.e(mLogTag,"Unhandled Packet Type in PC 24");
   		    	 }
   		    } 
   		  } catch (Exception  e) {
   			Logger log=new Logger(mLogTag);
   			log.writeException(e);
   		       Log.e(mLogTag,"Exception in PAcket Code 24 "+e.toString());
   		       e.printStackTrace();
   		  }
        pointdata[0]=bytesRead;  
        return pointdata;
   	}
    
    
    
    /**
     * Reads the block length, I, J and radius; a length other than 6 is logged but the values are
     * still returned. Slot 0 is the length plus 2 for the length field; after a read failure the
     * unread values stay 0.
     */
    private int[] HandlePacketCode25(RandomAccessFile draf) {
   	 int iposition=0, jposition=0, radius=0, lengthOfBlock=0; 
   	int datapoint[]=new int[4];
   	 try {
   		lengthOfBlock = (int) draf.readShort();
   		iposition = draf.readShort();
   		jposition = draf.readShort();
   		radius = draf.readShort();
   	} catch (IOException e) {
   		Logger log=new Logger(mLogTag);
   		log.writeException(e);
   		e.printStackTrace();
   	}
   	if (lengthOfBlock!=6) {
   		Log.e(mLogTag,"Error with expected packet code 25 length");
   	}
   	datapoint[0]=lengthOfBlock+2;
   	datapoint[1]=iposition;
   	datapoint[2]=jposition;
   	datapoint[3]=radius;
   	convertLatLon(iposition, jposition);
   	return datapoint;
   }
   
    /**
     * Reads a length short that is not used, the I/J position and two bytes that become the
     * current cell ID used by later features. It always reports 8 bytes consumed.
     */
    private int[] HandlePacketCode15(RandomAccessFile draf) {
   	 if (mVerbose) Log.d(mLogTag,"****PACKET CODE 15****");
   	int pointdata[] = new int[5];
   	   try {
   		     draf.readShort();
   		     pointdata[1]=draf.readShort();
   		     pointdata[2]=draf.readShort();
   		       currentCellID="";
   		     pointdata[3]=draf.readByte();
   		     pointdata[4]=draf.readByte();
   		       // Example: the bytes 65 and 51 give the ID "A3".
   		       currentCellID=String.format(Locale.US,"%c%c",(char)pointdata[3],(char)pointdata[4]);
   		     convertLatLon(pointdata[1], pointdata[2]);
   		  } catch (Exception  e) {
   		       Log.e(mLogTag,"Exception in PAcket Code 15 "+e.toString());
   		       Logger log=new Logger(mLogTag);
   		       log.writeException(e);
   		       e.printStackTrace();
   		  }
   	   pointdata[0]=8; // delta pointer
       return pointdata;
   	}
    
	/**
	 * Distance is the I/J vector length divided by 4 and scaled by 0.539956; the bearing is
	 * atan2(I, J) in degrees, measured from the J axis toward I. Example: I = 30, J = 40 give 50 /
	 * 4 * 0.539956 = 6.749 and a bearing of 36.87.
	 */
	private double[] convertLatLon(int istart, int jstart) {
		// Convert I/J coordinates to a lat/lon position relative to the radar site
		double dist=(Math.sqrt((double)(istart*istart+jstart*jstart))/4.0)*0.539956;
		double ang=Math.atan2(istart, jstart);
		ang=Math.toDegrees(ang);
		// Uses the site position from l3header, so this works only after decodeDataDisplayPacket
		// has stored the header.
		double latlon[]=gis.latlonFromRadialDist(l3header.lat, l3header.lon, ang, dist);
		return latlon;
	}
    
    
    /**
     * Reads the block length, the I/J position and length - 4 character bytes, stored from slot 3
     * onward, with the count consumed in slot 0 and I/J in slots 1 and 2.
     */
    private int[] HandlePacketCode2(RandomAccessFile draf) {
   	 int pointdata[]=new int[3];
   	 int bytesRead=0;
   	 int data;
   	 int istart=0, jstart=0, lengthofDataBlock=0;
   	try {
   		lengthofDataBlock = draf.readShort();
   		bytesRead+=2; // Start of actual data after data block length
   		istart = (int) draf.readShort();
   		jstart = (int) draf.readShort();
   		bytesRead+=2*2;
   		// Example: length 9 gives 5 character bytes and an 8-slot array; a length under 4 gives
   		// only the 3 fixed slots.
   		int charcount=Math.max(lengthofDataBlock-4, 0)+3;
   		 pointdata=new int [charcount];
       for (int i=0; i<lengthofDataBlock-4; i++) {
       	data = draf.readByte();
       	pointdata[i+3]=(int) data;
       	bytesRead++;
       }
     
    	} catch (Exception  e) { 
    		Logger log=new Logger(mLogTag);
    		log.writeException(e);
         Log.e(mLogTag,"Exception in PAcket Code 2 "+e.toString());
         e.printStackTrace();
    	}
   	if (mVerbose) Log.d(mLogTag,"I="+istart+" J="+jstart);
   	
   	// A full read gives length + 2 bytes, e.g. 11 for length 9; a short or failed read only logs
   	// the mismatch.
   	if (bytesRead!=lengthofDataBlock+2) {
   		Log.e(mLogTag,"MisMatch in Packet Code 2 Bytes read/expected");
   	}
   	
   	pointdata[0]=bytesRead;
       pointdata[1]=istart;
       pointdata[2]=jstart;
       return pointdata;
    }
    
    /**
     * Reads the block length, the start I/J and then the point pairs, storing the start in slots 1
     * and 2 and the pairs from slot 3 onward. Slot 0 holds bytes read including the length field.
     */
    private int[] HandlePacketCode6(RandomAccessFile draf) {
   	 int data=0, bytesRead=0, lengthofDataBlock; 
   	 int[] pointdata = new int[3];
   	if (mVerbose) Log.d(mLogTag,"****PACKET CODE 6**** LINKED VECTOR PACKET");
   	 int istart=0, jstart=0;
   	 try {
   		  lengthofDataBlock = draf.readShort();
   		 istart = (int) draf.readShort();
   		 jstart = (int)	draf.readShort();
   		 bytesRead+=3*2;
   		 // The start point uses 4 bytes of the block length and each pair uses 4 more, e.g. length
   		 // 12 gives 2 pairs, a 7-slot array and 6 + 8 = 14 bytes read.
   		 int numberofpoints=((lengthofDataBlock-4)/4);
   		 pointdata = new int[(numberofpoints*2)+3];
        for (int i=0; i<numberofpoints; i++) {
       	data = (int) draf.readShort();
      	 pointdata[(i*2)+3]=data;
       	data = (int) draf.readShort();
      	 pointdata[(i*2)+3+1]=data;
       	bytesRead+=2*2;
        }
     
     			} catch (Exception  e) {        		             
     				Logger log=new Logger(mLogTag);
     				log.writeException(e);
     		             Log.e(mLogTag,"Exception in PAcket Code 6 "+e.toString());
     		             e.printStackTrace();
     			}
    	if (mVerbose) Log.d(mLogTag,"I="+istart+" J="+jstart);
    	
    	
       pointdata[0]=bytesRead;
       pointdata[1]=istart;
       pointdata[2]=jstart;
       return pointdata;
    }

}
