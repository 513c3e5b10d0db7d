/*
 * Turns the text pages of a Level III graphic alphanumeric block into comma-separated rows, one
 * per storm cell, hail cell or vortex signature. decodeGAB checks the block header and reads each
 * page as a string whose character positions match byte offsets. It finds column headers with
 * indexOf and cuts up to six columns at fixed offsets from them. Azimuth and range pass through
 * convertAzranToLatlon, which relies on isNumeric. Rows go to a per-site, per-product, per-scan
 * file that is opened at the start of the call and closed at its end.
 */
package com.BradaNex.NexradDecode;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.BradaNex.Sql.HAIL;
import com.BradaNex.Sql.TVS;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Locale;

public class GraphicAlphaNumericBlock {
    private static String filePath = Environment.getExternalStorageDirectory().getAbsolutePath()+ "/PYKL3Radar"+"/tmp";
    private static String LOG_TAG = GraphicAlphaNumericBlock.class.getSimpleName();
    /**
     * Opened in decodeGAB only for products 58, 59 and 61, and closed before that call returns, so
     * it is usable only during one call.
     */
    private BufferedWriter writer;
    private File file;
    /**
     * Overwritten from the header at the start of every decodeGAB call, so an instance keeps only
     * the last product decoded; the rows use epochtime and site.
     */
    private long epochtime;
    private String site;
    private short volumeScan;
    /**
     * Static, so constructing any instance replaces the context seen by all of them.
     */
    private static Context context;

    public GraphicAlphaNumericBlock(Context context) {
        this.context = context;
    }

    private boolean verbose = false;
    /**
     * Decodes the graphic alphanumeric block of a Level III product and writes
     * the storm, hail and TVS rows it finds to a file under radarData.
     *
     * @param raf the product data, positioned at the start of the block
     * @param l3Header the decoded product header
     */
    public void decodeGAB (RandomAccessFile raf, DecodeL3Header l3Header) {
        // Set only after the output file is open, so the final close never runs on a null writer
        // or on one left from an earlier call.
        boolean okToFillDatabase = false;
        epochtime = l3Header.productEpoch;
        site = l3Header.currentSelectedRadar;
        volumeScan = l3Header.scannumber;
        GisTools gis = new GisTools();
        try {
            // block divider
            raf.readShort();
            // block ID
            short msgCode = raf.readShort();
            // Any ID other than 2 ends the call before a file is opened, so nothing is written.
            if (msgCode != 2) {
                Log.e(LOG_TAG,"Invalid Block ID Found "+msgCode);
                return;
            }
            // block length
            raf.readInt();
            // The block length is read only to move past it; the page count alone drives the page
            // loop.
            short numberOfPages = raf.readShort();
            // filename to write the decoded data
            if (l3Header.pcode==59 || l3Header.pcode== 58  || l3Header.pcode== 61 ) {
                // For example, site ABCD, product 58 and scan 7 give
                // .../PYKL3Radar/radarData/abcd.58.7. FileWriter truncates an existing file of
                // that name, and if the directory is missing it throws into the outer catch, so no
                // pages are decoded.
                String mFileName = String.format(Locale.US, "%s/PYKL3Radar/radarData/%s.%d.%d",
                        Environment.getExternalStorageDirectory().toString(), l3Header.currentSelectedRadar.toLowerCase(),
                        l3Header.pcode, l3Header.scannumber);
                file = new File(mFileName);
                writer = new BufferedWriter(new FileWriter(file));
                okToFillDatabase = true;
            }
            for (int page_number = 0; page_number < numberOfPages; page_number++) {
                // The page's leading short is stored in msgCode and is not checked.
                msgCode =raf.readShort();
                // A zero or negative length reads no bytes and leaves an empty page string, from
                // which no row is written.
                int lengthOfPage = raf.readShort();
                String alldata = "";
                for (int i = 0; i < lengthOfPage; i++) {
                    // Each byte becomes exactly one char, so an index into alldata equals the byte
                    // offset within the page, which the fixed-width offsets below depend on.
                    char temp = (char) raf.readByte();
                    alldata+=temp;
                }
                if (verbose) {
                    Log.d(LOG_TAG, "ALL>" + alldata);
                }
                // column headers used to locate the fixed-width fields of each table
                int is1 = alldata.indexOf("STORM ID");
                int is2 = alldata.indexOf("AZ/RAN");
                int is3 = alldata.indexOf("FCST MVT");
                int is4 = alldata.indexOf("POSH/POH");
                int is5 = alldata.indexOf("MAX HAIL SIZE");
                int is6 = alldata.indexOf("FCST MVT");
                int is7 = alldata.indexOf("DBZM HGT");
                int is8 = alldata.indexOf("CIR STMID");
                int is9 = alldata.indexOf("TYPE STID");
                int is10 = alldata.indexOf("AZ    RAN");
                int is11 = alldata.indexOf("LLDV  MDV");
                int is12 = alldata.indexOf("AVGDV");
                int is13 = alldata.indexOf("BASE DPTH");
                // Reset to null on every page, so these values never carry from one page to the
                // next.
                String id = null;
                String az = null;
                String rn = null;
                String dbzm = null;
                String hgt = null;
                String direction = null;
                String speed = null;
                String mesh;
                String posh;
                String poh;
                String cellID;
                String tvsType;
                String lldv;
                String mdv;
                String avgdv;
                // storm cells with forecast movement
                if (l3Header.pcode ==58) {
                    // Up to six storm columns per page, each 10 characters wide. For j = 2 with
                    // STORM ID at index 100, the id is read from characters 136 and 137.
                    for (int j = 0; j < 6; j++) {
                        Exception ex = null;
                        boolean isException = false;
                        // A page of 120 characters or fewer leaves az null for every column, so
                        // the write step below skips the whole page.
                        if (alldata.length() > 120) {
                            try {
                                id = alldata.substring(is1 + 16 + j * 10, is1 + 16 + (j * 10) + 2);// STRM ID
                                az = alldata.substring(is2 + 10 + j * 10, is2 + 10 + (j * 10) + 3);// AZ
                                rn = alldata.substring(is2 + 14 + j * 10, is2 + 14 + (j * 10) + 3);// RAN
                                dbzm = alldata.substring(is7 + 11 + j * 10, is7 + 11 + (j * 10) + 3);// DBZM
                                hgt = alldata.substring(is7 + 14 + j * 10, is7 + 14 + (j * 10) + 4);// HGT
                                direction = alldata.substring(is3 + 10 + j * 10, is3 + 10 + (j * 10) + 3);// DIR
                                speed = alldata.substring(is3 + 14 + j * 10, is3 + 14 + (j * 10) + 3);// SPD
                                id = id.trim();
                                az = az.trim();
                                rn = rn.trim();
                                dbzm = dbzm.trim();
                                hgt = hgt.trim();
                                direction = direction.trim();
                                speed = speed.trim();
                                // Non-numeric fields become "0" so the later parse calls succeed.
                                // A blank column therefore yields az "0" and rn "0", and it is
                                // dropped only by the two-character id check.
                                if (!isNumeric(direction)) { direction = "0";}
                                if (!isNumeric(speed)) { speed = "0";}
                                if (!isNumeric(az)) { az = "0";}
                                if (!isNumeric(rn)) { rn = "0";}
                                if (!isNumeric(dbzm)) { dbzm = "0";}
                                if (!isNumeric(hgt)) { hgt = "0";}
                                if (az.length() != 0 && rn.length() != 0) {
                                    double[] latlon = convertAzranToLatlon(gis, az, rn, l3Header);
                                }
                            } catch (Exception e) {
                                ex = e;
                                isException = true;
                                // Clearing az makes the write step skip this column rather than
                                // use fields from a partial parse or from the previous column.
                                az = null;
                            }
                        } else {
                            isException = false;
                        }
                        if (isException) {
                            ex.printStackTrace();
                            Log.e(LOG_TAG, "Exception in "+l3Header.pcode);
                        }
                        try {
                            // This second step runs even after a parse failure and decides on its
                            // own whether a row is written.
                            if (az != null && rn != null && az.length() != 0 && rn.length() != 0) {
                                double[] latlon = convertAzranToLatlon(gis, az, rn, l3Header);
                                // Columns without a two-character storm ID, such as the blank ones
                                // on a page with fewer than six storms, produce no row.
                                if (latlon != null && id.length()==2) {
                                    // Locale.US keeps '.' as the decimal mark, since ',' separates
                                    // the fields. A dbzm such as "4.5" passes isNumeric but makes
                                    // Short.parseShort throw, and the row is dropped.
                                    String entry = String.format(
                                            Locale.US,"%s,%d,%d,%s,%.3f,%.3f,%.1f,%.1f,%.1f,%d\n",
                                            site.toLowerCase(),//STRING not null,
                                            epochtime,//LONG not null,
                                            l3Header.scannumber,//SHORT not null,
                                            id,//STRING not null,
                                            latlon[0],//FLOAT not null,
                                            latlon[1],//FLOAT not null,
                                            Float.parseFloat(direction),//FLOAT not null,
                                            Float.parseFloat(speed),//FLOAT not null,
                                            Float.parseFloat(hgt),//FLOAT not null,
                                            Short.parseShort(dbzm)//SHORT not null
                                    );
                                    writer.write(entry);// string must end with newline for readline
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e(LOG_TAG, "Exception in "+l3Header.pcode);
                        }
                    }
                // hail
                } else if (l3Header.pcode == 59) {
                    HAIL hailAdapter = new HAIL();
                    // Hail columns are 9 characters wide. With POSH/POH at index 200, column j = 1
                    // reads POSH from 224 to 226 and POH from 228 to 230.
                    for (int j = 0; j < 6; j++) {
                        try {
                            id = alldata.substring(is1 + 20 + j * 9, is1 + 20 + (j * 9) + 2);
                            mesh = alldata.substring(is5 + 15 + j * 9, is5 + 15 + (j * 9) + 7);
                            posh = alldata.substring(is4 + 15 + j * 9, is4 + 15 + (j * 9) + 3);
                            poh = alldata.substring(is4 + 19 + j * 9, is4 + 19 + (j * 9) + 3);
                            az = alldata.substring(is2 + 15 + j * 9, is2 + 15 + (j * 9) + 3);
                            rn = alldata.substring(is2 + 19 + j * 9, is2 + 19 + (j * 9) + 3);
                            // Both markers are replaced before trimming, so each becomes "0" after
                            // trim.
                            if (poh.equals("OWN")) {
                                poh = "  0";
                            }
                            if (posh.equals("UNK")) {
                                posh = "  0";
                            }
                            id = id.trim();
                            mesh = mesh.trim();
                            posh = posh.trim();
                            poh = poh.trim();
                            az = az.trim();
                            rn = rn.trim();
                            // MESH gets no numeric check and is written as trimmed text, so
                            // non-numeric content reaches the file unchanged.
                            if (!isNumeric(poh)) { poh = "0"; }
                            if (!isNumeric(posh)) { posh = "0"; }
                            if (!isNumeric(az)) { az = "0"; }
                            if (!isNumeric(rn)) { rn = "0"; }
                            if (id.length()==2) {
                                double[] latlon = convertAzranToLatlon(gis, az, rn, l3Header);
                                if (latlon != null) {
                                    // A POH or POSH such as "+" passes isNumeric but makes
                                    // Short.parseShort throw, and the catch below drops the row.
                                    String entry = String.format(
                                            Locale.US,"%s,%d,%d,%s,%.3f,%.3f,%d,%d,%s\n",
                                            site.toLowerCase(),//STRING not null,
                                            epochtime,//LONG not null,
                                            l3Header.scannumber,//SHORT not null,
                                            id,//STRING not null,
                                            latlon[0],//FLOAT not null,
                                            latlon[1],//FLOAT not null,
                                            Short.parseShort(poh),//SHORT not null,
                                            Short.parseShort(posh),//SHORT not null,
                                            mesh//STRING not null
                                        );
                                    writer.write(entry);// string must end with newline for readline
                                }
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            Log.e(LOG_TAG, "Exception in "+l3Header.pcode);
                        }
                    }
                // tornado vortex signatures
                } else if (l3Header.pcode ==61) {
                    TVS tvsAdapter = new TVS();
                    // kept across rows of the table
                    int type = 0;
                    for (int j = 0; j < 6; j++) {
                        try {
                            // Type and cell ID come from offsets after the TYPE STID header,
                            // azimuth and range after AZ    RAN, and the three shear values after
                            // LLDV  MDV and AVGDV, each column 10 characters wide.
                            tvsType = alldata.substring(is9 + 10 + j * 10, is9 + 10 + (j * 10) + 4);// "TVS" or "ETVS"
                            cellID = alldata.substring(is9 + 17 + j * 10, is9 + 17 + (j * 10) + 2);// storm ID
                            rn = alldata.substring(is10 + 16 + j * 10, is10 + 16 + (j * 10) + 3);// range
                            az = alldata.substring(is10 + 11 + j * 10, is10 + 11 + (j * 10) + 3);// azimuth
                            lldv = alldata.substring(is11 + 11 + j * 10, is11 + 11 + (j * 10) + 3);// lldv
                            mdv = alldata.substring(is11 + 16 + j * 10, is11 + 16 + (j * 10) + 3);// mdv
                            avgdv = alldata.substring(is12 + 16 + j * 10, is12 + 16 + (j * 10) + 3); // avg
                            tvsType = tvsType.trim();
                            cellID = cellID.trim();
                            az = az.trim();
                            rn = rn.trim();
                            lldv = lldv.trim();
                            mdv = mdv.trim();
                            avgdv = avgdv.trim();
                            if (!isNumeric(lldv)) { lldv = "0"; }
                            if (!isNumeric(mdv)) { mdv = "0"; }
                            if (!isNumeric(avgdv)) { avgdv = "0"; }
                            if (!isNumeric(az)) { az = "0"; }
                            if (!isNumeric(rn)) { rn = "0"; }
                            // A type text that is neither value leaves the value from the previous
                            // column in place, or 0 for the first column of the page.
                            if (tvsType.equals("TVS")) { type = 1; }
                            if (tvsType.equals("ETVS")) { type = 2; }
                            if (cellID.length()==2) {
                                double[] latlon = convertAzranToLatlon(gis, az, rn, l3Header);
                                if (latlon != null) {
                                    String entry = String.format(
                                            Locale.US,"%s,%d,%d,%s,%.3f,%.3f,%d,%d,%d,%d\n",
                                            site.toLowerCase(),//STRING not null,
                                            epochtime,//LONG not null,
                                            l3Header.scannumber,//SHORT not null,
                                            cellID,//STRING not null,
                                            latlon[0],//FLOAT not null,
                                            latlon[1],//FLOAT not null,
                                            Short.parseShort(lldv),//SHORT not null,
                                            Short.parseShort(mdv),//SHORT not null,
                                            Short.parseShort(avgdv),//SHORT not null
                                            type// 0 not TVS, 1 tvs, 2 etvs
                                        );
                                    writer.write(entry);// string must end with newline for readline
                                }
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            Log.e(LOG_TAG, "Exception in "+l3Header.pcode);
                        }
                    }
                }
                // mesocyclones
                else if (l3Header.pcode == 141) {
                    if (verbose) {Log.d(LOG_TAG,"141>"+alldata);}
                    // Nothing is written for this product because no file is opened for it; the
                    // parsed storm ID and circulation number reach only the debug log when verbose
                    // is on.
                    for (int j=0; j<6; j++) {
                        try {
                            id = alldata.substring(is8+17+j*10,is8+17+(j*10)+2);// STID
                            cellID = alldata.substring(is8+10+j*10,is8+10+(j*10)+3);// CIRC
                            id = id.trim();
                            cellID = cellID.trim();
                            if (!isNumeric(cellID)) {
                                cellID = "0";
                            }
                            if (id.length()==2 ) {
                                    if (verbose) {Log.d(LOG_TAG,String.format(Locale.US,"MESO INSERT %d Storm %s - CIRC (%d) ", epochtime, id, Short.parseShort(cellID)));}
                            }
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                            Log.e(LOG_TAG, "Exception in "+l3Header.pcode);
                        }
                    }
                }
                else {
                    // Logged once per page for any product code not handled above.
                    Log.w(LOG_TAG, " Unhandled Product!!! "+l3Header.pcode);
                }

            } // end of for page_number
        } catch (Exception e) {
            // A read failure ends all remaining pages, but the rows already buffered are still
            // flushed by the close below when the file was open.
            e.printStackTrace();
            Log.e(LOG_TAG, "Exception in "+l3Header.pcode);
         }
        // Closing flushes the BufferedWriter; without it, rows still in its buffer would never
        // reach the file.
        if (okToFillDatabase) { try { writer.close(); } catch ( IOException e) { e.printStackTrace(); } }
    } // end of decodeGAB
    // ---------------------------------------------------------------------------
    /**
     * Converts an azimuth/range pair from the radar site to a position.
     *
     * @param gis  conversion helper
     * @param az  azimuth in degrees
     * @param rn  range from the radar
     * @param h  header holding the radar location
     * @return the position, or null when either value is not numeric
     */
    private double[] convertAzranToLatlon(GisTools gis, String az, String rn, DecodeL3Header h) {
        double latlon[] = null;
        // The null return tells callers to skip the row.
        if (!isNumeric(az) ) { return null; }
        if (!isNumeric(rn) ) { return null; }
        // Text such as "--" or "1.2.3" passes isNumeric but makes Double.parseDouble throw. The
        // catch then returns -999.0 for both values, and callers still write that row because they
        // reject only null.
        try {
            double azimuth = Double.parseDouble(az.trim());
            double range = Double.parseDouble(rn.trim());
            latlon = gis.latlonFromRadialDist(h.lat, h.lon, azimuth, range);
        }
        catch (Exception e) {
            e.printStackTrace();
            latlon = new double[2];
            latlon[0] = -999.0;
            latlon[1] = -999.0;
        }
        return latlon;
    }
    // ---------------------------------------------------------------------------
    /**
     * Checks that a non-empty string holds only digits, '.', '+' and '-'.
     *
     * @param str  the value to check
     * @return true if the string looks numeric
     */
    private boolean isNumeric(String str) {
        // Only the characters are checked, not their order, so "-" or "1-2" returns true; the
        // parse calls that follow catch the resulting exception.
        if (str == null) { return false; }
        str = str.trim();
        int sz = str.length();
        if (sz == 0) { return false; }
        boolean rc = true;
        int i;
        try {
            for (i=0;i<sz ;i++ ) {
                if (((str.charAt(i) >= '0') && (str.charAt(i) <= '9')) || (str.charAt(i) == '.') || (str.charAt(i)=='+') || (str.charAt(i)=='-')) {
                    continue;
                }
                else {
                    return false;
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return rc;
    }

}
