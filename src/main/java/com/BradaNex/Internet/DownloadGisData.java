/*
 * Makes sure a radar site's road shapefiles and, for radar types up to 2, its terrain image and
 * registration file are on disk, downloading what is missing and reporting progress and completion
 * to an OnGisDownloadListener. acquireGisFiles resets the status flags and runs the on-disk
 * checks, then either reports completion at once or calls getFilez. getFilez holds
 * highwaySemaphore while it prepares the gis directory and hands off to Download. Download starts
 * up to three file requests; each progress callback updates its own downloaded/total pair and
 * calls updateProgress, and each completion callback sets one completed flag and calls
 * markDownloadComplete. The listener hears gisDownloadComplete once all three completed flags are
 * true, with error true if any error flag is set.
 */
package com.BradaNex.Internet;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.BradaNex.Radar.Full.Constants;
import com.BradaNex.Radar.Full.ExternalFileManager;
import com.BradaNex.Radar.Full.Logger;
import com.BradaNex.Radar.Full.R;
import com.BradaNex.Radar.Full.RadarMain;
import com.BradaNex.Radar.Overlays.TerrainMap;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.ProgressCallback;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.Semaphore;

/**
 * The Class DownloadGisData is set up to look for and acquire GIS files For the
 * Map overlay
 */
public class DownloadGisData {


    private static final int ALERT_MESSAGE = 2;
    private static int TERRAIN = 1;
    private static int ROADS = 3;
    private static int TERRAINREG = 2;
    //-------------------------------------------------------------------------------------------
    private boolean mVerbose = false;
    private String mLogTag = DownloadGisData.class.getSimpleName();
    /**
     * Same RadarMain object as ctxt and mRm; used here for string resource lookups.
     */
    Context fm;
    /**
     * One error flag and one completed flag per file kind: road archive, terrain image and terrain
     * registration. markDownloadComplete reads all six and notifies the listener only when all
     * three completed flags are true.
     */
    private boolean mRoadErrorFlag = false;
    private boolean mTerrainRegErrorFlag = false;
    private boolean mTerrainErrorFlag = false;
    private boolean mTerrainCompletedFlag = false;
    private boolean mTerrainRegCompletedFlag = false;
    private boolean mRoadCompletedFlag = false;
    /**
     * Supplied by the caller; getFilez holds one permit while it sets up the road download, so
     * setups sharing this semaphore run one at a time.
     */
    private Semaphore highwaySemaphore;
    private TextView mMidTextView;
    private ProgressBar mProgressBar;

    private String mCurrentSelectedRadar;
    private OnGisDownloadListener mListener;
    /**
     * Fair single-permit semaphore passed to the listener with every progress update; this class
     * never acquires or releases it and leaves that to the listener.
     */
    final Semaphore progSemaphore = new Semaphore(1, true);
    /**
     * Incremented only by the road completion callback, so it counts road completions; it is only
     * logged.
     */
    private int mNumberComplete;
    /**
     * Set to true by CheckIfTerrainDownloadRequired when the file exists with non-zero length;
     * Download resets both to false.
     */
    private boolean mRegistrationAvailable;
    private boolean mImageAvailable;
    /**
     * Byte counts per download, summed by updateProgress; the check methods set a found file's
     * pair to 1 of 1 so it counts as finished.
     */
    private long roadProgress;
    private long roadTotal;
    private long terrainProgress;
    private long terrainTotal;
    private long terrainRegProgress;
    private long terrainRegTotal;
    private Logger log;
    private RadarMain mRm;
    /**
     * Archive path kept for the road completion callback, which reads this field rather than
     * Download's dest parameter.
     */
    private String mRoadDownloadDestinationFile;
    private static final String mPath = "gis/terrain/";
    private static String urlPath = "http://gisfiles.example/GIS_0f/terrain/";
    /**
     * Copied from RadarMain at construction; values up to 2 get terrain files and larger values
     * skip them.
     */
    private final short mRadarType;

    /**
     * Radar id and type are captured from rm here, so a later change of selection in rm is not
     * seen by this instance; rm also serves as the Context, the alert sink and the UI-thread
     * runner.
     */
    public DownloadGisData(RadarMain rm, ProgressBar bar, TextView tv, Semaphore sem) {
        Log.i(mLogTag, "Instantiate DownloadGisData");

        log = new Logger(DownloadGisData.class.getSimpleName());

        ctxt = fm = rm;
        mRm = rm;
        mProgressBar = bar;
        highwaySemaphore = sem;
        mCurrentSelectedRadar = rm.mCurrentSelectedRadar;
        mRadarType = rm.mRadarType;
        mMidTextView = tv;
        log = new Logger(DownloadGisData.class.getSimpleName());
    }

    /**
     * Sets the gis download listener.
     *
     * @param listen the new gis download listener
     */
    public void setGisDownloadListener(OnGisDownloadListener listen) {
        // Must be set before acquireGisFiles, because updateProgress and markDownloadComplete call
        // the listener without a null check.
        mListener = listen;
    }

    /**
     * Main method to acquire GIS Data files
     */
    public void acquireGisFiles() {
        if (mVerbose) {
            Log.v(mLogTag, "------------------------------------------------------------------------------------");
        }

        // Reset counters and flags so a reused instance starts each acquisition fresh; the check
        // methods below may then set some completed flags again.
        mNumberComplete = 0;
        mRoadErrorFlag = false;
        mTerrainErrorFlag = false;
        mTerrainRegErrorFlag = false;
        mRoadCompletedFlag = false;
        mTerrainCompletedFlag = false;
        mTerrainRegCompletedFlag = false;

        Log.i(mLogTag, "Highway data requested");

        // The && short-circuits: when road files are missing the terrain check is skipped, and
        // Download then requests terrain files for types up to 2 without checking. getFilez
        // requests the road archive even when only terrain files are missing, e.g. roads present,
        // type 1, image missing: highway check false, terrain check true, so getFilez runs.
        if (!CheckIfHighwayDownloadRequired() && !CheckIfTerrainDownloadRequired()) {
            // Nothing to fetch: force all three completed flags so markDownloadComplete reports at
            // once; the error flags are left as the checks set them.
            mRoadCompletedFlag = true;
            mTerrainCompletedFlag = true;
            mTerrainRegCompletedFlag = true;
            markDownloadComplete();
        } else {
            getFilez();
        }
    }

    /**
     * Prepare external directory for Road files
     *
     * @param fn the fn
     * @return true if failure
     */
    private boolean prepareDirectory(String fn) {

        if (mVerbose) {
            Log.d(mLogTag, "Creating directories for " + fn);
        }
        // Returns true only when mkdirs throws SecurityException, after logging it and showing a
        // long toast.
        boolean error = false;
        File mFile = new File(fn);
        try {
            mFile.mkdirs();
        } catch (SecurityException e) {
            new Logger(mLogTag).writeException(e);
            e.printStackTrace();
            int duration = Toast.LENGTH_LONG;
            CharSequence text = fm.getString(R.string.nohighwaydirectory);
            Toast toast = Toast.makeText(ctxt, text, duration);
            toast.show();

            error = true;
        }
        return error;
    }

    /**
     * Does the actual download of the GIS files
     *
     * @param messageHandler
     * @param untarpath         the untarpath
     * @param url               the url
     * @param dest              the dest
     */
    private void Download(Handler messageHandler, final String untarpath, String url, String dest) {

        new Logger(mLogTag).writeLog("-Download Highways " + url);
        new Logger(mLogTag).writeLog(" Download Highways " + dest);
        new Logger(mLogTag).writeLog(" Download Highways " + untarpath);

        // Stored in a field so the road completion callback, which runs later, can find the
        // archive.
        mRoadDownloadDestinationFile = dest;

        String s = urlPath + mCurrentSelectedRadar.toUpperCase(Locale.US) + ".reg";

        // Same local paths that CheckIfTerrainDownloadRequired tests, so a finished download
        // satisfies the next check.
        final String imagefilename = Constants.appPath
                + TerrainMap.getImageFilename(mCurrentSelectedRadar);
        final String registrationfilename = Constants.appPath
                + TerrainMap.getRegistrationFilename(mCurrentSelectedRadar);
        // Cleared before the terrain requests; in this class only the next
        // CheckIfTerrainDownloadRequired sets them back to true.
        mRegistrationAvailable = false;
        mImageAvailable = false;

        // Runs when the road request finishes. An exception from the request is only logged; the
        // outcome is judged from the file on disk instead.
        FutureCallback<File> roadCompletedCallback = new FutureCallback<File>() {
            @Override
            public void onCompleted(Exception e, File file) {
                if (e != null) {
                    new Logger(mLogTag).writeException(e);
                }
                Log.i(mLogTag, "*****ROAD Complete*****   " + file);

                try {
                    mNumberComplete++;

                    File dfile = new File(mRoadDownloadDestinationFile);
                    // A zero-length archive counts as a failed download: alert the user, delete
                    // the file and finish with the road error flag set.
                    if (dfile.exists() && dfile.length() == 0) {
                        mRm.sendAlertBox(fm.getString(R.string.error),
                                fm.getString(R.string.roaddownloadunsuccessful));
                        dfile.delete();

                        mRoadErrorFlag = true;
                        mRoadCompletedFlag = true;
                        markDownloadComplete();

                    } else {

                        /** Decompression **/
                        PYKFile pf;
                        String resultfile = "";
                        try {

                            File check = new File(mRoadDownloadDestinationFile);
                            Log.i(mLogTag, "Road file size " + check.length());

                            Log.i(mLogTag, "Decompressing: " + mRoadDownloadDestinationFile);
                            pf = new PYKFile();
                            // Two stages: unGzip yields the path of the uncompressed tar, then
                            // untar expands it into untarpath, the radar's gis directory where the
                            // .shp checks look.
                            resultfile = pf.unGzip(ctxt, mRoadDownloadDestinationFile);

                            Log.i(mLogTag, "Untarring: " + mRoadDownloadDestinationFile);

                            pf = new PYKFile();
                            pf.untar(resultfile, untarpath);

                            Log.i(mLogTag, "Expansion complete: " + mRoadDownloadDestinationFile);
                            // Delete the intermediate tar once it has been expanded; the finally
                            // block repeats this check.
                            File destfile = new File(resultfile);
                            if (destfile.exists()) {
                                destfile.delete();
                            }
                        } catch (Exception e1) {
                            // Any failure in unGzip or untar lands here: log it, alert the user
                            // and finish with the road error flag set.
                            Log.e(mLogTag, fm.getString(R.string.decompressionunsuccessful));
                            Logger l = new Logger(mLogTag);
                            l.writeException(e1);

                            mRm.sendAlertBox(fm.getString(R.string.error),
                                    fm.getString(R.string.decompressionunsuccessful));

                            mRoadErrorFlag = true;
                            mRoadCompletedFlag = true;
                            markDownloadComplete();
                            // Return after reporting failure so the success flags below are not
                            // set; the finally block still runs before the return completes.
                            return;
                        } finally {
                            /** Get rid of temporary files **/
                            if (resultfile != null) {
                                File destfile = new File(resultfile);
                                if (destfile.exists()) {
                                    destfile.delete();
                                }
                                if (file.exists()) {
                                    file.delete();
                                }
                            }
                            /** END Decompression **/
                        }
                        // Reached only when decompression and untar both succeeded.
                        mRoadErrorFlag = false;
                        mRoadCompletedFlag = true;
                        markDownloadComplete();
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                    new Logger(mLogTag).writeException(e1);
                }
            }
        };

        // Marks the image done and error-free even when e is non-null, so a failed image request
        // does not turn the overall result into an error.
        FutureCallback<File> terrainImageCompletedCallback = new FutureCallback<File>() {
            @Override
            public void onCompleted(Exception e, File file) {
                if (e != null) {
                    new Logger(mLogTag).writeException(e);
                }
                Log.i(mLogTag, "*****TERRAIN Complete*****   " + file);
                mTerrainErrorFlag = false; // No error checking
                mTerrainCompletedFlag = true;
                markDownloadComplete();
            }
        };

        // Same handling for the registration file: success is assumed and the exception is only
        // logged.
        FutureCallback<File> terrainRegistrationCompletedCallback = new FutureCallback<File>() {
            @Override
            public void onCompleted(Exception e, File result) {
                if (e != null) {
                    new Logger(mLogTag).writeException(e);
                }
                Log.i(mLogTag, "*****REGISTRATION Complete*****   " + result);
                mTerrainRegErrorFlag = false; // No error checking
                mTerrainRegCompletedFlag = true;
                markDownloadComplete();
            }
        };

        // Each progress callback overwrites its own downloaded/total pair and recomputes the
        // overall fraction from all three pairs.
        ProgressCallback roadProgressCallback = new ProgressCallback() {
            @Override
            public void onProgress(long downloaded, long total) {
                try {
                    roadProgress = downloaded;
                    roadTotal = total;
                    updateProgress(progSemaphore);
                } catch (Exception e) {
                    e.printStackTrace();
                    new Logger(mLogTag).writeException(e);
                }
            }
        };

        ProgressCallback terrainImageProgressCallbck = new ProgressCallback() {
            @Override
            public void onProgress(long downloaded, long total) {
                try {
                    terrainProgress = downloaded;
                    terrainTotal = total;
                    updateProgress(progSemaphore);
                } catch (Exception e) {
                    e.printStackTrace();
                    new Logger(mLogTag).writeException(e);
                }
            }
        };

        ProgressCallback terrainRegistrationProgressCallback = new ProgressCallback() {
            @Override
            public void onProgress(long downloaded, long total) {
                try {
                    terrainRegProgress = downloaded;
                    terrainRegTotal = total;
                    updateProgress(progSemaphore);
                } catch (Exception e) {
                    e.printStackTrace();
                    new Logger(mLogTag).writeException(e);
                }
            }
        };

        // Types up to 2 get terrain files; other types mark terrain done without requesting
        // anything.
        if (mRadarType <= 2) {

            // substring(1) drops the first character of the upper-cased radar id, e.g. "abcd"
            // becomes "BCD", giving BCD_Topo_Long.jgw and BCD_Topo_Long.png under urlPath.
            String urlreg = String.format(Locale.US, "%s%s_Topo_Long.jgw", urlPath,
                    mCurrentSelectedRadar.toUpperCase(Locale.US).substring(1));
            String urlpng = String.format(Locale.US, "%s%s_Topo_Long.png", urlPath,
                    mCurrentSelectedRadar.toUpperCase(Locale.US).substring(1));

            /**
             * Get Terrain Image
             ***/
            PYKFile pf1 = new PYKFile();
            // A positive return code is only logged; the terrain flags are set only by the
            // completion callback.
            short terrainErrorCode = pf1.getFileCallbackWithProgress(ctxt, urlpng, imagefilename,
                    terrainImageCompletedCallback, terrainImageProgressCallbck);
            if (terrainErrorCode > 0) {
                Log.w(mLogTag, "Terrain error returned " + terrainErrorCode);
            }

            /**
             * Get Terrain Registration
             ***/
            PYKFile pf2 = new PYKFile();
            short terrainRegErrorCode = pf2.getFileCallbackWithProgress(ctxt, urlreg, registrationfilename,
                    terrainRegistrationCompletedCallback, terrainRegistrationProgressCallback);
            if (terrainRegErrorCode > 0) {
                Log.w(mLogTag, "Registration error returned " + terrainRegErrorCode);
            }
        } else {
            // For these types the terrain pairs are never set and stay zero, so only the road pair
            // drives the fraction.
            Log.i(mLogTag, "Thread no terrain files needed");
            mTerrainErrorFlag = false; // No error checking
            mTerrainRegErrorFlag = false;
            mTerrainCompletedFlag = true;
            mTerrainRegCompletedFlag = true;
            // Push an update so the listener sees progress even though no terrain request starts.
            updateProgress(progSemaphore);
        }

        /** Get road files **************************************************************/
        Log.i(mLogTag, "Road file to acquire " + dest);

        // The road archive is always requested, after any terrain requests.
        PYKFile pf3 = new PYKFile();
        short roadError = pf3.getFileCallbackWithProgress(ctxt, url, dest,
                roadCompletedCallback, roadProgressCallback);
        if (roadError > 0) {
            Log.w(mLogTag, "Road error returned " + roadError);
        }

        return;
    }

    /**
     * Mark download complete.
     */
    private void markDownloadComplete() {

        Log.i(mLogTag, ">>>Number of files complete " + mNumberComplete);
        Log.v(mLogTag, mCurrentSelectedRadar + " Download Partial Complete.  Terrain:" + mTerrainCompletedFlag
                + " TerrainReg:" + mTerrainRegCompletedFlag + " Road:" + mRoadCompletedFlag);
        // Called after each completion and by acquireGisFiles; partial completions only log until
        // all three completed flags are true.
        if (mTerrainRegCompletedFlag && mTerrainCompletedFlag && mRoadCompletedFlag) {
            // Any single error flag turns the result into gisDownloadComplete(true).
            if (!mTerrainErrorFlag & !mRoadErrorFlag & !mTerrainRegErrorFlag) {
                Log.i(mLogTag, mCurrentSelectedRadar + " All good, I'm happy " + mNumberComplete);
                mListener.gisDownloadComplete(false);
            } else {
                Log.e(mLogTag, mCurrentSelectedRadar + " Download Error Report.  Terrain:" + mTerrainErrorFlag
                        + " TerrainReg:" + mTerrainRegErrorFlag + " Road:" + mRoadErrorFlag + "completed "
                        + mNumberComplete);
                mListener.gisDownloadComplete(true);
            }
        }
    }

    /**
     * Single thread updates of the progress bar
     *
     * @param progsemaphore
     */
    private void updateProgress(Semaphore progsemaphore) {
        // Overall fraction = summed downloaded / summed totals, e.g. road 500 of 1000, image 200
        // of 400 and registration 0 of 100 give 700 / 1500, about 0.467. Files found on disk
        // contribute 1 of 1.
        long grandtotal = roadTotal + terrainTotal + terrainRegTotal;
        long grandprogress = roadProgress + terrainProgress + terrainRegProgress;
        final double progress = (double) grandprogress / grandtotal;

        // The fraction is computed on the calling thread and delivered to the listener on the UI
        // thread, where it can touch views; it is a final local, so the Runnable sees this call's
        // value.
        mRm.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mListener.updateData(progress, progsemaphore);
            }
        });
    }

    /**
     * Sets the verbose flag
     *
     * @param v the new verbose value
     */
    public void setmVerbose(boolean v) {

        mVerbose = v;
    }

    /**
     * Sees if GIS files exist on disc and are present
     *
     * @return true if any of the needed gis files does not exist
     */
    private boolean CheckIfHighwayDownloadRequired() {
        // Checks seven shapefiles under appPath/gis/<id>/ with a lower-cased id, e.g.
        // gis/abcd/abcdr1.shp, in the order r1, r3, r4, c, s, r2, f, and stops at the first
        // missing one.
        boolean needdownload = false;
        if (mVerbose) {
            Log.d(mLogTag, "Checking for Road files");
        }

        /* Test for road 1 */
        String filename = String.format(Locale.US, "%sgis/%s/%sr1.shp", Constants.appPath,
                mCurrentSelectedRadar.toLowerCase(Locale.US), mCurrentSelectedRadar.toLowerCase(Locale.US));

        if (!FileUtilities.FileOrDirectoryExists(filename)) {
            Log.w(mLogTag, "Didn't find...road1 files");
            needdownload = true;
        } else {

            /* Test for road 3 */
            filename = String.format(Locale.US, "%sgis/%s/%sr3.shp", Constants.appPath,
                    mCurrentSelectedRadar.toLowerCase(Locale.US), mCurrentSelectedRadar.toLowerCase(Locale.US));
            if (!FileUtilities.FileOrDirectoryExists(filename)) {
                Log.w(mLogTag, "Didn't find...road3 files");
                needdownload = true;
            } else {

                /* Test for road 4 */
                filename = String.format(Locale.US, "%sgis/%s/%sr4.shp", Constants.appPath,
                        mCurrentSelectedRadar.toLowerCase(Locale.US), mCurrentSelectedRadar.toLowerCase(Locale.US));
                if (!FileUtilities.FileOrDirectoryExists(filename)) {
                    Log.w(mLogTag, "Didn't find...road4 files");
                    needdownload = true;
                } else {

                    /* Test for county */
                    filename = String.format(Locale.US, "%sgis/%s/%sc.shp", Constants.appPath,
                            mCurrentSelectedRadar.toLowerCase(Locale.US),
                            mCurrentSelectedRadar.toLowerCase(Locale.US));
                    if (!FileUtilities.FileOrDirectoryExists(filename)) {
                        Log.d(mLogTag, "Didn't find...county files");
                        needdownload = true;
                    } else {

                        /* Test for state */
                        filename = String.format(Locale.US, "%sgis/%s/%ss.shp", Constants.appPath,
                                mCurrentSelectedRadar.toLowerCase(Locale.US),
                                mCurrentSelectedRadar.toLowerCase(Locale.US));
                        if (!FileUtilities.FileOrDirectoryExists(filename)) {
                            Log.d(mLogTag, "Didn't find...state files");
                            needdownload = true;
                        } else {

                            /* Test for road 2 */
                            filename = String.format(Locale.US, "%sgis/%s/%sr2.shp", Constants.appPath,
                                    mCurrentSelectedRadar.toLowerCase(Locale.US),
                                    mCurrentSelectedRadar.toLowerCase(Locale.US));

                            if (!FileUtilities.FileOrDirectoryExists(filename)) {
                                Log.d(mLogTag, "Didn't find...road2 files");
                                needdownload = true;
                            } else {

                                /* Test for road */
                                filename = String.format(Locale.US, "%sgis/%s/%sf.shp", Constants.appPath,
                                        mCurrentSelectedRadar.toLowerCase(Locale.US),
                                        mCurrentSelectedRadar.toLowerCase(Locale.US));
                                if (!FileUtilities.FileOrDirectoryExists(filename)) {
                                    Log.d(mLogTag, "Didn't find...f files");
                                    needdownload = true;
                                } else {
                                    if (mVerbose)
                                        Log.d(mLogTag, "Checking - All GIS Files Found");
                                    // Only when all seven exist: mark the road part done and count
                                    // it as 1 of 1 in the progress sum.
                                    mRoadCompletedFlag = true;
                                    mRoadErrorFlag = false;
                                    roadProgress = 1;
                                    roadTotal = 1;


                                }
                            }
                        }
                    }
                }
            }
        }

        return needdownload;
    }

    Context ctxt;

    /**
     * Fetch road files from home server
     */
    public void getFilez() {
        // Records whether a permit was obtained, so finally releases only what was acquired; an
        // interrupted acquire skips the download and releases nothing.
        boolean acquired = false;
        try {
            Log.v(mLogTag, "Do-in-background Thread start for " + mCurrentSelectedRadar);
            // Blocks until a permit is free; the permit is held only while the directory is
            // prepared and Download starts the requests.
            highwaySemaphore.acquire();
            acquired = true;

            // View changes go through runOnUiThread because Android views may only be touched on
            // the UI thread.
            mRm.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mMidTextView.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.VISIBLE);
                    mMidTextView.setText("Download Highways");
                }
            });

            // Remote archive named after the lower-cased radar id; the local copy uses the same
            // file name under appPath/gis/.
            String URL = "http://www.gisfiles.example/GIS_0f/roads_a/"
                    + mCurrentSelectedRadar.toLowerCase(Locale.US) + "/"
                    + mCurrentSelectedRadar.toLowerCase(Locale.US) + ".tar.gz";

            // Untar into the radar's gis directory
            String untarpath = String.format(Locale.US, "%sgis/%s/", Constants.appPath,
                    mCurrentSelectedRadar.toLowerCase(Locale.US));

            if (mVerbose) {
                Log.d(mLogTag, "Downloading>" + URL);
            }

            // Local archive file in the gis directory
            final String FILE = Constants.appPath + "gis/" + mCurrentSelectedRadar.toLowerCase(Locale.US) + ".tar.gz";

            if (mVerbose) {
                Log.d(mLogTag, "To file>" + FILE);
            }

            // Create gis/<id>/ before untar writes into it.
            prepareDirectory(untarpath);
            Download(mRm.messageHandler, untarpath, URL, FILE);
        } catch (InterruptedException e) {
            e.printStackTrace();
            new Logger(mLogTag).writeException(e);
        } finally {
            if (acquired) highwaySemaphore.release();
        }
        return;
    }

    /**
     * Check if terrain download is required.
     *
     * @return true, if successful
     */
    private boolean CheckIfTerrainDownloadRequired() {
        boolean needdownload = false;

        // Types above 2 need no terrain: return false and leave the terrain flags for
        // acquireGisFiles or Download's else branch to complete.
        if (mRadarType > 2) {
            Log.i(mLogTag, "No terrain file needed.  Non USA site");
        } else {

            if (mVerbose) {
                Log.v(mLogTag, mCurrentSelectedRadar + " Checking for Terrain Files");
            }
            String imagefilename = Constants.appPath + TerrainMap.getImageFilename(mCurrentSelectedRadar);
            String registrationfilename = Constants.appPath
                    + TerrainMap.getRegistrationFilename(mCurrentSelectedRadar);

            try {
                File imgfile = new File(imagefilename);
                File regfile = new File(registrationfilename);

                // A file counts as present only if it exists with a length above zero, so an empty
                // file triggers a fresh download.
                if ((!regfile.exists()) || (regfile.length() <= 0)) {
                    mRegistrationAvailable = false;
                    Log.e(mLogTag, "NOT EXISTS " + regfile.getAbsolutePath());
                } else {
                    mRegistrationAvailable = true;
                    Log.i(mLogTag, "EXISTS " + regfile.getAbsolutePath());
                }

                if ((!imgfile.exists()) || (imgfile.length() <= 0)) {
                    mImageAvailable = false;
                    Log.e(mLogTag, "NOT EXISTS " + imgfile.getAbsolutePath());
                } else {
                    mImageAvailable = true;
                    Log.i(mLogTag, "EXISTS " + imgfile.getAbsolutePath());
                }

                if ((!mImageAvailable) || (!mRegistrationAvailable)) {
                    Log.i(mLogTag, "Terrain file download is required");
                }
            } catch (Exception e) {
                e.printStackTrace();
                new Logger(mLogTag).writeException(e);
                mTerrainErrorFlag = true;
                mTerrainRegErrorFlag = true;
                mTerrainRegCompletedFlag = true;
                mTerrainRegCompletedFlag = true;
            }
            if (mVerbose) {
                Log.v(mLogTag,
                        "DownloadFile Extant Image Available for " + mCurrentSelectedRadar + " is " + mImageAvailable);
                Log.v(mLogTag, "DownloadFile Extant Registration Available for " + mCurrentSelectedRadar + " is "
                        + mRegistrationAvailable);
            }

            // Both present: count each as 1 of 1, mark both parts done and push a progress update;
            // otherwise a download is required.
            if ((mImageAvailable) && (mRegistrationAvailable)) {
                terrainRegProgress = 1;
                terrainTotal = 1;
                terrainProgress = 1;
                terrainRegTotal = 1;
                mTerrainErrorFlag = false;
                mTerrainRegErrorFlag = false;
                mTerrainCompletedFlag = true;
                mTerrainRegCompletedFlag = true;

                updateProgress(progSemaphore);
            } else {
                needdownload = true;
            }
        }
        return needdownload;
    }

    /**
     * The listener interface for receiving onGisDownload events.
     * The class that is interested in processing a onGisDownload
     * event implements this interface, and the object created
     * with that class is registered with a component using the
     * component's setGisDownloadListener method. When
     * the onGisDownload event occurs, that object's appropriate
     * method is invoked.
     */
    public interface OnGisDownloadListener {

        /**
         * Update data.
         *
         * @param progress Update progress bar
         * @param progSemaphore provided so that can forceably be released if it changes
         */
        void updateData(double progress, Semaphore progSemaphore);

        /**
         * On gis download complete.
         *
         * @param error the error
         */
        void gisDownloadComplete(boolean error);
    }
}
