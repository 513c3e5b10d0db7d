/*
 * Decodes one Level 3 radar product file through Level3Decoder and copies the decoded header
 * values into public fields that callers read afterwards. Those values are the position, product
 * code, times, data levels, storm motion and scan numbers. DecodeFile is the entry point: it
 * resets per-call state, allocates a scratch bitmap, runs the decoder and, on success, records the
 * product epoch. That epoch is handed back to the decoder as the previous product time on the next
 * call. setLatestVolumeScanNumber keeps the highest volume scan number seen, and 9999 acts as the
 * unset value that a non-historical decode restores.
 */
package com.BradaNex.RadarEngine;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.util.Log;

import com.BradaNex.NexradDecode.RadarOptions;

public class RadarAcquisitionDecoder {
    private static final String LOG_TAG = RadarAcquisitionDecoder.class.getSimpleName();
    private String currentSelectedRadar;
    /**
     * Static, so each constructor call replaces the context for every instance, including the one
     * passed to each Level3Decoder.
     */
    private static Context context;
    private boolean verbose = false;
    public String currentSite;
    public short numberOfLevels;
    public long volumeScanEpoch = 0;
    public int productCode;

    // Criteria of interest
    long nextRadarDownloadEpoch = 0;
    long prevProductTime = 0;
    long ProductTime = 0;
    /**
     * Starts at 9999, which setLatestVolumeScanNumber replaces outright with the first scan number
     * it receives.
     */
    public int latestVolumeScanNumber = 9999;

    // Misc Items
    private int internalProductCode = 940;
    public float max;
    public float min;
    public float minLevel;
    public float levelIincrement;
    private float meanDirection;
    private float meanSpeed;
    public short vcp;
    public float elevationAngle;
    private float rainBias;
    public boolean soundsEnabled;
    public Location radarposition;
    int[] radialpixels;
    public String productName;
    public short volumeScanNumber;
    public boolean filter_low_returns = false;
    double radarlat;
    double radarlon;
    long latestepoch = 0;

    public RadarAcquisitionDecoder(Context c) {
        context = c;
    }

    public void setVerbose(boolean v) {
        verbose = v;
    }

    /**
     * Returns the decoded product epoch on both paths. When the decoder reports an error, no
     * decoded header field is copied, so callers keep seeing the previous product's values.
     */
    public long DecodeFile(String radarPathToProcess, String rdaid, int ProductCode, String file, long latestprodtime, boolean historical, RadarOptions ro) {

        // A live decode resets the latest scan number to 9999, so this file's scan number is
        // stored even if it is lower than an earlier one. Historical decodes keep the running
        // maximum.
        if (historical == false) {
            this.latestVolumeScanNumber = 9999;
        }

        internalProductCode = ProductCode;
        // clear out various things first.
        radarposition = new Location("");
        currentSelectedRadar = rdaid;

        if (verbose) {
            Log.d(LOG_TAG, "Decode File " + rdaid + " PC:" + ProductCode + " File:" + file + " Historical " + historical);
        }
        System.gc(); // do a gc first
        // set up bitmap;
        Bitmap bmp = Bitmap.createBitmap(2048, 2048, Bitmap.Config.ARGB_8888);
        Level3Decoder l3d = new Level3Decoder(file, filter_low_returns, context);

        if (verbose) {
            Log.d(LOG_TAG, "Decoding " + file);
        }

        if (verbose) {
            Log.d(LOG_TAG, "Decoding File");
        }

        // Unwrap the product
        boolean error = l3d.DecodeLevel3File(currentSelectedRadar, prevProductTime, bmp, internalProductCode, historical, context, ro);
        if (error) {
            Log.i(LOG_TAG, "Decoding was aborted (product likely exists)-Decoded Product Epoch " + l3d.productEpoch);
            return (l3d.productEpoch);
        }
        else {
            if (verbose) {
                Log.d(LOG_TAG, "Decoding Complete");
            }
            prevProductTime = l3d.productEpoch;
            radarposition.setLatitude(l3d.latitude);
            radarposition.setLongitude(l3d.longitude);
            productCode = l3d.productCode;
            ProductTime = l3d.productEpoch;
            volumeScanEpoch = l3d.volumeScanEpoch;
            max = l3d.max;
            min = l3d.min;
            minLevel = l3d.minDataLevel;
            levelIincrement = l3d.increment;
            volumeScanNumber = l3d.volumeScanNumber;
            numberOfLevels = l3d.numberOfLevels;
            meanDirection = l3d.meandirection;
            meanSpeed = l3d.meanspeed;
            vcp = l3d.vcp;
            nextRadarDownloadEpoch = l3d.nextImageTime;
            elevationAngle = l3d.elevationAngle;
            rainBias = l3d.rainbias;
            volumeScanNumber = l3d.volumeScanNumber;
            // Runs the new scan number through the max-keeping rule; after the live-decode reset
            // above, this simply stores it.
            setLatestVolumeScanNumber(volumeScanNumber);

            if (verbose) {
                Log.d(LOG_TAG, "Exiting Decode File Process");
            }
            if (verbose) {
                Log.d(LOG_TAG, "Product Time = " + ProductTime);
                Log.d(LOG_TAG, "VCP = " + vcp);
                Log.d(LOG_TAG, "Next Download Epoch = " + nextRadarDownloadEpoch);
                Log.d(LOG_TAG, "ScanNumber " + l3d.volumeScanNumber);
                Log.d(LOG_TAG, "SequenceNumber " + l3d.sequenceNumber);
                Log.d(LOG_TAG, "Max = " + max);
                Log.d(LOG_TAG, "Min = " + min);
                Log.d(LOG_TAG, "MinLVL = " + minLevel);
                Log.d(LOG_TAG, "levelInc = " + levelIincrement);
                Log.d(LOG_TAG, "meandirection = " + meanDirection);
                Log.d(LOG_TAG, "meanspeed = " + meanSpeed);
                Log.d(LOG_TAG, "numLvls = " + numberOfLevels);
                Log.d(LOG_TAG, "Elevation = " + elevationAngle);
                Log.d(LOG_TAG, "Bias = " + rainBias);
            }

            bmp.recycle();
            System.gc();

            return ProductTime;
        }
    }

    // This method is used to parse the STI file.
    private void GetStiInfo(String radarPathToProcess, boolean historical, Context ctxt, RadarOptions ro) {
        // Decodes a fixed file name with -1 as the previous product time and no bitmap. Only a
        // failure is logged; the decoded values are not copied anywhere.
        Level3Decoder sti = new Level3Decoder("sn.sti", filter_low_returns, context);

        boolean error = sti.DecodeLevel3File(currentSelectedRadar, -1, null, internalProductCode, historical, ctxt, ro);
        if (error) {
            Log.i(LOG_TAG, "Decoding was aborted (product likely exists) -Decoded Product Epoch " + sti.productEpoch);
        }
    }

    public int getLatestVolumeScanNumber() {
        if (verbose) {
            Log.d(LOG_TAG, "getLatestVolumeScanNumber " + latestVolumeScanNumber);
        }
        return latestVolumeScanNumber;
    }

    public long getVolumeScanTimeEpoch() {
        if (verbose) {
            Log.d(LOG_TAG, "getVolumeScanTimeEpoch " + volumeScanEpoch);
        }
        return volumeScanEpoch;
    }

    /**
     * Keeps the highest scan number seen. A current value of 9999 or 0x50 is replaced outright;
     * otherwise vsn wins only if it is larger. For example, from 9999, calls with 3, 2 and 5 leave
     * 3, then 3, then 5.
     */
    public void setLatestVolumeScanNumber(int vsn) {

        if (latestVolumeScanNumber == 9999) {
           latestVolumeScanNumber = vsn;
        }

        if (latestVolumeScanNumber == 0x50) {
           latestVolumeScanNumber = vsn;
        }

        if (vsn > latestVolumeScanNumber) {
           latestVolumeScanNumber = vsn;
        }

        if (verbose) {
            Log.d(LOG_TAG, "setLatestVolumeScanNumber " + latestVolumeScanNumber);
        }
    }
}
