/*
 * Prepares the app's folder tree on external storage and acts as an Activity that fetches remote
 * files, unpacks them and reports a result to its caller. Construction creates each working
 * subfolder, drops zero-length files and adds .nomedia markers. Static helpers send version and
 * site details as URL-encoded query strings through PYKFile, and the site reply is scanned for
 * feature keys. Downloads run on URLFetchThread, which reports text and progress through the
 * shared handler to the message line and progress bar. untar sets DoneUntarring, which the
 * one-second timer polls before the Activity finishes with an OK result.
 */
package com.BradaNex.Radar.Full;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.BradaNex.FeatureManager.AddonFeatureManager;
import com.BradaNex.FileUtilites.FileUtils;
import com.BradaNex.Internet.PYKFile;
import com.BradaNex.Sql.SqlManager;
import com.koushikdutta.async.future.FutureCallback;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

public class ExternalFileManager extends Activity {
    private static final String LOG_TAG = ExternalFileManager.class.getSimpleName();
    /**
     * Set only at the end of a complete untar; OnTimer checks it every second to decide when to
     * call ExitSuccess.
     */
    boolean DoneUntarring;
    private String lastRadarUpdate;
    TextView messageline;
    private Timer myTimer;
    private SqlManager sql;
    ProgressBar startingDialog;
    TextView statusline;
    URLFetchThread uthread;
    boolean verbose = false;
    String SiteID = "";
    private String snInfoUrl = "https://www.spotternetwork.org/svc/v1/client.php?m=";
    private String ahproducts = "http://feeds.lightningdata.example/feeds/";
    private String spotterNetwork = "https://www.spotternetwork.org/update.php";
    public boolean betaMode = false;
    private String afos = "http://www.radarapp.example/files_0f/afos_lookup_table.dat";
    private String wfo = "http://www.radarapp.example/files_0f/WFO_LIST.txt";
    private String products = "http://www.radarapp.example/files_0f/products.txt";
    boolean countiesReady = false;
    /**
     * Cancel action: Exit stops the timer and returns the "STOP" result, so the timer must already
     * be running when this fires.
     */
    View.OnClickListener mStartListener = new View.OnClickListener() {
        public void onClick(View v) {
            ExternalFileManager.this.Exit();
        }
    };
    /**
     * Runs on the thread that built it and receives the messages sent by URLFetchThread. Each
     * message carries either a string or an int, so the other key is missing: a progress-only
     * message sets the line to a null string, and a text-only message yields progress 0, which the
     * range check ignores. messageline must be assigned before any message arrives, because
     * SetMessageLine uses it directly.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            String message = msg.getData().getString("message");
            ExternalFileManager.this.SetMessageLine(message);
            int value = msg.getData().getInt("progress");
            // Only 1 to 100 move the bar, and the bar is set one step ahead of the value, so 100
            // becomes 101.
            if (value > 0 && value <= 100 && ExternalFileManager.this.startingDialog != null) {
                ExternalFileManager.this.startingDialog.setProgress(value + 1);
            }
        }
    };

    /**
     * Holds the download settings in its fields and reports back through mHandler, which
     * getDataThread sets to the Activity's handler.
     */
    private class URLFetchThread extends Thread {
        String filepath;
        Handler mHandler;
        String site1;
        String destfile1;
        boolean unzip;
        Context ct;
        ProgressBar d;
        boolean gzip;
        boolean reqsize;

        URLFetchThread(Handler h, String site, String destinationfile, boolean NeedUnzipping, Context ctxt, ProgressBar dlg, boolean ungziptar, boolean needSize) {
            this.mHandler = h;
            this.site1 = site;
            this.destfile1 = destinationfile;
            this.unzip = NeedUnzipping;
            this.ct = ctxt;
            this.d = dlg;
            this.gzip = ungziptar;
            this.reqsize = needSize;
        }

        /**
         * Each call sends its own Message whose Bundle holds just this one string, so text and
         * progress updates always arrive as separate messages.
         */
        private void SendHandlerMessage(String key, String s) {
            Message m = this.mHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putString(key, s);
            m.setData(b);
            this.mHandler.sendMessage(m);
        }

        /**
         * Same as SendHandlerMessage but for one int, which the handler reads under the "progress"
         * key.
         */
        private void SendHandlerInt(String key, int val) {
            Message m = this.mHandler.obtainMessage();
            Bundle b = new Bundle();
            b.putInt(key, val);
            m.setData(b);
            this.mHandler.sendMessage(m);
        }

        public void run() {
        }
    }

    /**
     * Runs when the Activity object is created, before onCreate. It builds every working folder
     * under the storage root and tidies each one. Any exception from this setup is caught and
     * logged, so construction itself never fails.
     */
    public ExternalFileManager() {
        if (this.verbose) {
            Log.i(LOG_TAG, "Instantiating External File Manager");
        }
        try {
            String path = createExternalStorageDirectory(this);
            // The root folder is built from the storage directory directly rather than from path,
            // so it is cleaned even when path is one of the "X" or "Y" markers.
            File maindir = new File(Environment.getExternalStorageDirectory().getAbsoluteFile().toString() + "/PYKL3Radar");
            FileUtils.clearZeroLengthFiles(maindir);
            CreateNoMediaEmptyFile(maindir);
            File logdir = new File(path + "/logs");
            if (!logdir.exists()) {
                logdir.mkdirs();
                if (this.verbose) {
                    Log.d(LOG_TAG, "Created " + logdir.getAbsolutePath());
                }
            }
            FileUtils.clearZeroLengthFiles(logdir);
            CreateNoMediaEmptyFile(logdir);
            File gisdir = new File(path + "/gis");
            if (!gisdir.exists()) {
                gisdir.mkdirs();
                if (this.verbose) {
                    Log.d(LOG_TAG, "Created " + gisdir.getAbsolutePath());
                }
            }
            // terrain sits inside gis, and mkdirs creates gis as well if it is still missing.
            File terrdir = new File(path + "/gis/terrain");
            if (!terrdir.exists()) {
                terrdir.mkdirs();
                if (this.verbose) {
                    Log.d(LOG_TAG, "Created " + terrdir.getAbsolutePath());
                }
            }
            // terrain is cleaned before its parent gis, so files in each folder are handled in
            // their own call.
            FileUtils.clearZeroLengthFiles(terrdir);
            CreateNoMediaEmptyFile(terrdir);
            FileUtils.clearZeroLengthFiles(gisdir);
            CreateNoMediaEmptyFile(gisdir);
            File tempdir = new File(path + "/tmp");
            if (!tempdir.exists()) {
                tempdir.mkdirs();
                if (this.verbose) {
                    Log.d(LOG_TAG, "Created " + tempdir.getAbsolutePath());
                }
            }
            FileUtils.clearZeroLengthFiles(tempdir);
            CreateNoMediaEmptyFile(tempdir);
            File resdir = new File(path + "/resources");
            if (!resdir.exists()) {
                resdir.mkdirs();
                if (this.verbose) {
                    Log.d(LOG_TAG, "Created " + resdir.getAbsolutePath());
                }
            }
            FileUtils.clearZeroLengthFiles(resdir);
            CreateNoMediaEmptyFile(resdir);
            File icdir = new File(path + "/incoming");
            if (!icdir.exists()) {
                icdir.mkdirs();
                if (this.verbose) {
                    Log.d(LOG_TAG, "Created " + icdir.getAbsolutePath());
                }
            }
            // The incoming folder only has zero-length files removed here; no .nomedia marker is
            // added to it.
            FileUtils.clearZeroLengthFiles(icdir);
            File cbdir = new File(path + "/colorbar");
            if (!cbdir.exists()) {
                cbdir.mkdirs();
                if (this.verbose) {
                    Log.d(LOG_TAG, "Created " + cbdir.getAbsolutePath());
                }
            }
            FileUtils.clearZeroLengthFiles(cbdir);
            CreateNoMediaEmptyFile(cbdir);
            File radardatadir = new File(path + "/radarData");
            if (!radardatadir.exists()) {
                radardatadir.mkdirs();
                if (this.verbose) {
                    Log.d(LOG_TAG, "Created " + radardatadir.getAbsolutePath());
                }
            }
            FileUtils.clearZeroLengthFiles(radardatadir);
            CreateNoMediaEmptyFile(radardatadir);
            File paldir = new File(path + "/pal");
            if (!paldir.exists()) {
                paldir.mkdirs();
                if (this.verbose) {
                    Log.d(LOG_TAG, "Created " + paldir.getAbsolutePath());
                }
            }
            FileUtils.clearZeroLengthFiles(paldir);
            CreateNoMediaEmptyFile(paldir);
            File icondir = new File(path + "/icons");
            if (!icondir.exists()) {
                icondir.mkdirs();
                if (this.verbose) {
                    Log.d(LOG_TAG, "Created " + icondir.getAbsolutePath());
                }
            }
            FileUtils.clearZeroLengthFiles(icondir);
            CreateNoMediaEmptyFile(icondir);
            File dbdir = new File(path + "/database");
            if (!dbdir.exists()) {
                dbdir.mkdirs();
                if (this.verbose) {
                    Log.d(LOG_TAG, "Created " + dbdir.getAbsolutePath());
                }
            }
            FileUtils.clearZeroLengthFiles(dbdir);
            CreateNoMediaEmptyFile(dbdir);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Need to define mContext to acquire file path");
            e.printStackTrace();
        }
    }

    public void setVerbose(boolean v) {
        this.verbose = v;
    }

    /**
     * createNewFile does nothing if the marker already exists, so repeated runs are harmless. On
     * Android, a .nomedia file keeps the media scanner from indexing that folder. Failures are
     * printed and do not stop the caller.
     */
    public void CreateNoMediaEmptyFile(File dir) {
        File file = new File(dir.getAbsolutePath() + "/.nomedia");
        try {
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the app version, unique ID and run count as a query to the version script and saves
     * the reply to tmp/version.info under Constants.appPath. Only the version is URL-encoded, so
     * uniqueID must already be safe to use in a URL. The callback ignores the result and any
     * error.
     */
    public void GetVersionInfo(Context ct, double lat, double lon, boolean freeflag, TelephonyManager tm, String Version, String uniqueID, int timesRun) {
        String operatorname = "";
        if (tm != null) {
            operatorname = tm.getNetworkOperatorName();
            tm.getPhoneType();
            tm.getNetworkType();
        }
        Location myloc = new Location("");
        myloc.setLatitude(lat);
        myloc.setLongitude(lon);
        String versionSite = "http://www.radarapp.example/files_0f/version.php";
        // Locale.US keeps %d in ASCII digits; for example, timesRun 12 with version "1.2 beta"
        // gives "?version=1.2+beta&uniqueID=...&timesRun=12".
        String params = String.format(Locale.US, "?version=%s&uniqueID=%s&timesRun=%d", new Object[]{replace(Version), uniqueID, Integer.valueOf(timesRun)});
        new PYKFile().getFileCallbackWithProgress(ct, versionSite + params, Constants.appPath + "tmp/version.info", new FutureCallback<File>() {
            public void onCompleted(Exception e, File result) {
            }
        }, null);
        if (this.verbose) {
            Log.d(LOG_TAG, versionSite + params);
        }
    }

    /**
     * URL-encodes as UTF-8, with spaces becoming "+", so "NOT DEFINED" becomes "NOT+DEFINED". It
     * returns null only when the UTF-8 encoding is reported as unsupported.
     */
    public static String replace(String S) {
        String s = null;
        try {
            s = URLEncoder.encode(S, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Reports the chosen radar site and position on a background thread, then scans the reply for
     * feature keys. The caller is not blocked, and rm is changed later from that thread.
     */
    public static void SendRdaInfo(Context ct, String rda, double lat, double lon, int pc, String version, TelephonyManager tm, String uniqueID, RadarMain rm) {
        final RadarMain temprm = rm;
        final Context context = ct;
        String phonetype = "NOT DEFINED";
        String nettype = "NOT DEFINED";
        if (tm != null) {
            tm.getNetworkOperatorName();
            // 0, 1 and 2 are TelephonyManager's PHONE_TYPE_NONE, GSM and CDMA; any other value
            // leaves "NOT DEFINED".
            switch (tm.getPhoneType()) {
                case 0:
                    phonetype = "NONE";
                    break;
                case 1:
                    phonetype = "GSM";
                    break;
                case 2:
                    phonetype = "CDMA";
                    break;
            }
        }
        // Position is rounded to one decimal, for example lat 35.46 and lon -97.52 give
        // "lat=35.5&lon=-97.5". The site code is upper-cased with the US locale so the result does
        // not depend on the device language.
        final String query = String.format(Locale.US, "?lat=%02.1f&lon=%03.1f&rda=%s&version=%s&uniqueID=%s&phonetype=%s&nettype=%s", new Object[]{Double.valueOf(lat), Double.valueOf(lon), rda.toUpperCase(Locale.US), replace(version), uniqueID, replace(phonetype), replace(nettype)});
        final String str = "http://www.radarapp.example/files_0f/rda.php";
        Thread t = new Thread("Get Data Modal " + str) {
            public void run() {
                // The scan runs on the same thread right after getFile returns, so it reads
                // whatever rda.info holds at that point.
                new PYKFile().getFile(context, str + query, Constants.appPath + "tmp/rda.info");
                ExternalFileManager.CheckForFullyOpen(Constants.appPath + "tmp/rda.info", temprm);
            }
        };
        t.start();
    }

    // Registers the feature keys listed in the info file, then deletes the file
    private static void CheckForFullyOpen(String fn, RadarMain rm) {
        BufferedReader br = null;
        File file = new File(fn);
        if (file.exists()) {
            try {
                // Cleared before any line is read, so it stays false even when the file holds no
                // usable lines.
                rm.ALL_ON = false;
                br = new BufferedReader(new FileReader(fn));
                while (true) {
                    String sCurrentLine = br.readLine();
                    if (sCurrentLine == null) {
                        break;
                    } else if (sCurrentLine != null && sCurrentLine.length() > 20) {
                        String FeatureID = null;
                        String Key = null;
                        if (sCurrentLine.contains("FEATURE")) {
                            AddonFeatureManager am = new AddonFeatureManager();
                            try {
                                // Takes the four characters after the seven-letter "FEATURE" and
                                // everything after the last "KEY"; "FEATURE1234 ... KEYabc" gives
                                // ID "1234" and key "abc". If a substring call throws, the value
                                // that failed and any after it stay null and are still passed on.
                                FeatureID = sCurrentLine.substring(7, 11);
                                Key = sCurrentLine.substring(sCurrentLine.lastIndexOf("KEY") + 3);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            am.GenerateFeatureKey(FeatureID, Key, rm);
                        }
                    }
                }
            } catch (IOException e2) {
                e2.printStackTrace();
                Log.e(LOG_TAG, " Exception with " + fn);
            } finally {
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
            // Reached even after a read error, so the info file is removed whether or not parsing
            // finished.
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Builds the feed URL from the key and the upper-cased site code and saves the reply under the
     * relative path "tmp/lightning.txt".
     */
    public void GetAHLightning(Context ct, String ahkey, String site) {
        String ahfile = this.ahproducts + ahkey + "/uspln.php?site=" + site.toUpperCase(Locale.US);
        new PYKFile().getFile(ct, ahfile, "tmp/lightning.txt");
    }

    public String getPath(Context ct) {
        return createExternalStorageDirectory(ct);
    }

    /**
     * Replaces any earlier uthread reference with a new thread wired to this Activity's handler
     * and starts it at once.
     */
    public void getDataThread(String site, String destinationfile, boolean NeedUnzipping, Context ctxt, ProgressBar dlg, boolean ungziptar, boolean needSize) {
        this.uthread = new URLFetchThread(this.handler, site, destinationfile, NeedUnzipping, ctxt, dlg, ungziptar, needSize);
        this.uthread.start();
        if (this.verbose) {
            Log.d(LOG_TAG, "Get URL-Thread");
        }
    }

    /**
     * Returns the root folder path ending in a separator when storage is writable, "X" when no
     * storage is mounted, and "Y" when it is read-only. Callers that add subfolder names to the
     * result get plain relative names in the two error cases.
     */
    String createExternalStorageDirectory(Context ct) {
        boolean mExternalStorageWriteable;
        boolean mExternalStorageAvailable;
        String desiredLocation = Environment.getExternalStorageState();
        // "mounted" and "mounted_ro" are the values of Environment.MEDIA_MOUNTED and
        // MEDIA_MOUNTED_READ_ONLY.
        if ("mounted".equals(desiredLocation)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = true;
        } else if ("mounted_ro".equals(desiredLocation)) {
            mExternalStorageAvailable = true;
            mExternalStorageWriteable = false;
        } else {
            mExternalStorageAvailable = false;
            mExternalStorageWriteable = false;
        }
        if (!mExternalStorageAvailable) {
            Log.e(LOG_TAG, "NO EXTERNAL STORAGE AVAILABLE");
            return "X";
        } else if (mExternalStorageWriteable) {
            File path = Environment.getExternalStorageDirectory();
            File file = new File(path, "PYKL3Radar");
            file.mkdir();
            return file.getPath() + File.separator;
        } else {
            Log.e(LOG_TAG, "NO EXTERNAL STORAGE SET TO READ-ONLY");
            return "Y";
        }
    }

    /**
     * Unpacks a .gz file next to itself and returns the output path. It returns null when the
     * source is missing or reading fails, and on success the compressed source is deleted.
     */
    public String unGzip(String fileToUnzip) {
        System.gc();
        File file = new File(fileToUnzip);
        if (!file.exists()) {
            return null;
        }
        if (this.verbose) {
            Log.d(LOG_TAG, "GUNZIP " + fileToUnzip);
        }
        int buffersize = 65535;
        // The output name is cut at the first ".gz" in any case, so "KTLX.tar.GZ" gives
        // "KTLX.tar". A name without ".gz" gives -1, and substring then throws.
        int suffix = fileToUnzip.toLowerCase(Locale.US).indexOf(".gz");
        String outfile = fileToUnzip.substring(0, suffix);
        FileInputStream fin = null;
        try {
            fin = new FileInputStream(fileToUnzip);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        BufferedInputStream in = new BufferedInputStream(fin, 16384);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(outfile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        GZIPInputStream gzIn = null;
        try {
            gzIn = new GZIPInputStream(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        byte[] buffer = new byte[buffersize];
        boolean failed = false;
        try {
            while (true) {
                int n = gzIn.read(buffer);
                if (-1 == n) {
                    break;
                }
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            failed = true;
            e.printStackTrace();
        }
        try {
            out.close();
        } catch (IOException e) {
            Log.e(LOG_TAG, new StringBuilder("ERROR PROCESSING ").append(fileToUnzip).append(" OR ").append(outfile).toString());
            e.printStackTrace();
        }
        try {
            fin.close();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Already closed fin");
            e.printStackTrace();
        }
        try {
            gzIn.close();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Already closed gzIn");
            e.printStackTrace();
        }
        // A partial output is deleted on read failure, and the source is kept so it can be tried
        // again.
        if (failed) {
            new File(outfile).delete();
            return null;
        }
        File delfile = new File(fileToUnzip);
        delfile.delete();
        if (this.verbose) {
            Log.d(LOG_TAG, "UNZIP complete");
        }
        return outfile;
    }

    /**
     * Extracts every entry of a tar file into outpath, then deletes the tar and sets
     * DoneUntarring. A null name only logs and returns, so the flag is not set. Any IOException
     * closes the stream and is passed on to the caller, and the tar is kept.
     */
    public void untar(String tarFileName, String outpath) throws IOException {
        if (this.verbose) {
            Log.d(LOG_TAG, "UNTAR " + tarFileName);
        }
        File dest = new File(outpath);
        if (tarFileName == null) {
            Log.e(LOG_TAG, "Error finding the file " + tarFileName);
            return;
        }
        FileInputStream tarFile = new FileInputStream(tarFileName);
        dest.mkdir();
        String destDir = dest.getCanonicalPath();
        TarArchiveInputStream tin = new TarArchiveInputStream(tarFile);
        ArchiveEntry tarEntry = tin.getNextEntry();
        while (tarEntry != null) {
            File destPath = new File(dest.toString() + File.separatorChar + tarEntry.getName());
            String destPathCanonical = destPath.getCanonicalPath();
            // Each entry's canonical path must be the destination itself or lie below it; an entry
            // whose name resolves elsewhere, for example through "../", stops extraction with an
            // IOException.
            if (!destPathCanonical.equals(destDir) && !destPathCanonical.startsWith(destDir.endsWith(File.separator) ? destDir : destDir + File.separator)) {
                try {
                    tin.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                throw new IOException("Entry is outside of the target directory: " + tarEntry.getName());
            }
            if (tarEntry.isDirectory()) {
                destPath.mkdir();
            } else {
                String s = "Extracting: " + tarEntry.getName();
                FileOutputStream fout = new FileOutputStream(destPath);
                try {
                    // Copies exactly the size the header gives, in chunks of at most 65535 bytes;
                    // a 100000-byte entry is read as 65535 and then 34465. A short read just loops
                    // again with the smaller remainder.
                    int maxChunk = 65535;
                    long bytesRemaining = tarEntry.getSize();
                    boolean done = false;
                    while (!done) {
                        byte[] readBytes = new byte[(int) Math.min(bytesRemaining, (long) maxChunk)];
                        // A zero-byte entry makes an empty buffer, so no read is made and the loop
                        // ends after one pass with an empty output file.
                        int n = readBytes.length > 0 ? tin.read(readBytes) : 0;
                        if (n == -1) {
                            throw new IOException("Unexpected end of archive: " + tarEntry.getName());
                        }
                        fout.write(readBytes, 0, n);
                        bytesRemaining -= (long) n;
                        done = bytesRemaining <= 0;
                    }
                } catch (IOException e) {
                    try {
                        tin.close();
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                    throw e;
                } finally {
                    fout.close();
                }
            }
            tarEntry = tin.getNextEntry();
        }
        try {
            tin.close();
        } catch (Exception e) {
            Log.d(LOG_TAG, "Already Closed");
            e.printStackTrace();
        }
        File delfile = new File(tarFileName);
        delfile.delete();
        if (this.verbose) {
            Log.d(LOG_TAG, "TAR complete");
        }
        this.DoneUntarring = true;
    }

    /**
     * Polls OnTimer at once and then every 1000 ms on the timer's own thread. Exit and ExitSuccess
     * both call StopTimer, which needs the timer created here.
     */
    private void StartTimer() {
        this.myTimer = new Timer();
        this.myTimer.schedule(new TimerTask() {
            public void run() {
                ExternalFileManager.this.OnTimer();
            }
        }, 0, 1000);
        if (this.verbose) {
            Log.d(LOG_TAG, "Timer started");
        }
    }

    /**
     * Cancels pending runs and clears the reference, so a second call without a new StartTimer
     * would fail on the null timer.
     */
    private void StopTimer() {
        this.myTimer.cancel();
        this.myTimer.purge();
        this.myTimer = null;
        if (this.verbose) {
            Log.d(LOG_TAG, "Timer Stopped");
        }
    }

    private void OnTimer() {
        if (this.DoneUntarring) {
            ExitSuccess();
        }
    }

    private void Exit() {
        StopTimer();
        Intent quitintent = getIntent();
        quitintent.putExtra("returnedData", "STOP");
        setResult(-1, quitintent);
        finish();
    }

    /**
     * Plays update.mp3 from Constants.appPath only when the ringer mode is 2 (RINGER_MODE_NORMAL),
     * so silent and vibrate stay quiet. A missing file or playback error is just printed and does
     * not stop the exit.
     */
    private void ExitSuccess() {
        try {
            String filename = Constants.appPath + "update.mp3";
            if (this.verbose) {
                Log.i(LOG_TAG, "Audio file " + filename);
            }
            switch (((AudioManager) getSystemService("audio")).getRingerMode()) {
                case 2:
                    MediaPlayer mp = new MediaPlayer();
                    FileInputStream fis = new FileInputStream(filename);
                    mp.setDataSource(fis.getFD());
                    mp.prepare();
                    mp.start();
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        StopTimer();
        if (this.verbose) {
            Log.d(LOG_TAG, "File download completed Successfully");
        }
        Intent quitintent = getIntent();
        quitintent.putExtra("returnedData", "OK");
        // -1 is Activity.RESULT_OK; callers tell success from cancel by "returnedData" being "OK"
        // or "STOP", not by the result code.
        setResult(-1, quitintent);
        finish();
    }

    private void SetMessageLine(String msg) {
        this.messageline.setText(msg);
    }
}
