/*
 * Static file helpers: stream copying over channels, deleting empty files from a directory,
 * downloading a file and extracting a four-character code from it, and reading a boolean
 * preference. copy opens both streams itself, logs and swallows every failure, and leaves the byte
 * transfer to copyFile. getHotSite only starts a download; the parsing happens later in its
 * callback, which stores the result on the RadarMain passed in.
 */
package com.BradaNex.FileUtilites;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.BradaNex.Internet.PYKFile;
import com.BradaNex.Radar.Full.Constants;
import com.BradaNex.Radar.Full.Logger;
import com.BradaNex.Radar.Full.RadarMain;
import com.BradaNex.Radar.Full.Tools;
import com.koushikdutta.async.future.FutureCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileUtils {
	private static String LOG_TAG = FileUtils.class.getSimpleName();
	/**
	 * When true, clearZeroLengthFiles(File) and getHotSite log extra detail.
	 */
	private static boolean verbose = false;
	
	/**
	 * Transfers the whole source, from position 0 to its size, with transferTo. The nested finally
	 * still closes the destination channel if closing the source channel throws.
	 */
	public static void copyFile(FileInputStream fromFile, FileOutputStream toFile) throws IOException {
        FileChannel fromChannel = null;
        FileChannel toChannel = null;
        try {
             fromChannel = fromFile.getChannel();
             toChannel = toFile.getChannel();
             fromChannel.transferTo(0, fromChannel.size(), toChannel);
        } finally {
             try {
                 if (fromChannel != null) {
                     fromChannel.close();
                 }
             } finally {
                 if (toChannel != null) {
                     toChannel.close();
                 }
             }
        }
	}

	/**
	 * Never throws. Each failure is logged through Logger and printed, and the caller gets no
	 * signal. The destination is opened, creating or truncating it, before the source result is
	 * checked.
	 */
	public static void copy(String src, String dest) {
        File fsrc;
        File fdest;
        FileInputStream fis = null;
        FileOutputStream fos = null;
        fsrc = new File(src);
        fdest = new File(dest);
        try {
			fis = new FileInputStream(fsrc);
		} catch (FileNotFoundException e) {
        	(new Logger(LOG_TAG)).writeException(e);			
			e.printStackTrace();
		}
        try {
			fos = new FileOutputStream(fdest);
		} catch (FileNotFoundException e) {
        	(new Logger(LOG_TAG)).writeException(e);			
			e.printStackTrace();
		}

        // Exactly one branch runs. The first two close whichever stream did open, and only the
        // third copies.
        if (fis == null) {
        	(new Logger(LOG_TAG)).writeLog("Error attempting to copy SRC "+ src);
        	try { if (fos != null) fos.close(); } catch (IOException e) { (new Logger(LOG_TAG)).writeException(e); e.printStackTrace(); }
        } else if (fos == null) {
        	(new Logger(LOG_TAG)).writeLog("Error attempting to copy DEST "+ dest);
        	try { fis.close(); } catch (IOException e) { (new Logger(LOG_TAG)).writeException(e); e.printStackTrace(); }
        }
        else
        {
	        try {
				FileUtils.copyFile(fis, fos);
			} catch (IOException e) {
	        	(new Logger(LOG_TAG)).writeException(e);			
				e.printStackTrace();
			}
	        try {
				fis.close();
			} catch (IOException e) {
	        	(new Logger(LOG_TAG)).writeException(e);			
				e.printStackTrace();
			}
	        try {
				fos.close();
			} catch (IOException e) {
	        	(new Logger(LOG_TAG)).writeException(e);			
				e.printStackTrace();
			}
        }
	}
	
	/**
	 * Keeps entries named .nomedia even when they are empty. Subdirectories are not excluded here,
	 * unlike in the File overload. Not recursive.
	 */
	public static void clearZeroLengthFiles(String directory){
		File file = new File(directory);
		String[] list = file.list();
		File fc;
		for (int i = 0; i < list.length; i++) {
			fc = new File(file, list[i]);
			if (fc.length() == 0 && !fc.getName().equals(".nomedia")) {
				fc.delete();
			}
		}
	}
	
	/**
	 * Deletes each empty non-directory entry directly inside the directory, building each path as
	 * the absolute path plus "/" plus the name. Not recursive.
	 */
	public static void clearZeroLengthFiles(File directory){
		String[] list = directory.list();
		File fc;
		String path = directory.getAbsolutePath();
		for (int i = 0; i < list.length; i++) {
			fc = new File(path+"/"+list[i]);
			if (fc.length() == 0 && !fc.isDirectory()) {
				if (verbose){
					Log.d(LOG_TAG,"File Deleted: "+fc.getAbsolutePath());
					Log.d(LOG_TAG,"Directory = "+fc.isDirectory());
				}			
				fc.delete();
			}
		}		
	}
	
	public static void getHotSite(Context ctxt, final RadarMain rm){
		String theUrl = "http://www.weather-app.example/hot.php";
		// Ignores both the exception and the File it receives, and rereads the fixed path
		// tmp/hot.dat instead. A missing file only logs an error and leaves rm.hotrda untouched.
		FutureCallback<File> fcb = new FutureCallback<File>() {
			
			@Override
			public void onCompleted(Exception e, File result) {
				String hotrda = "";
				if (!Tools.DoesFileExist(Constants.appPath+"tmp/hot.dat")) Log.e(LOG_TAG, "Hot file does not exist!");
				else {
					BufferedReader bufRdr = null;
					try {
						bufRdr = new BufferedReader(new FileReader(Constants.appPath
							+ "tmp/hot.dat"), 16384);
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
						if (verbose) Log.d(LOG_TAG, "Error Opening User Point Info File");
					}
					
					String line = "";
					try {
						// Each line of four or more characters overwrites hotrda with its first
						// four characters, so the last such line wins. For lines "abcd1" then
						// "wxyz", the result is "wxyz". Shorter lines are logged and skipped.
						while((line = bufRdr.readLine()) != null) {
							if (line.length() >= 4) hotrda = line.substring(0, 4);
							else Log.e(LOG_TAG, "Hot RDA error possibily " + hotrda);
						}
					} catch (Exception e1) {
						e1.printStackTrace();
						Log.e(LOG_TAG, "Error reading Hot Site File");
					}
					try { if (bufRdr != null) bufRdr.close(); } catch (IOException e1) { e1.printStackTrace(); }
					// If the file exists but has no line of four or more characters, the empty
					// string is stored.
					rm.hotrda = hotrda;
					(new Logger(LOG_TAG)).writeLog("Hot RDA: " + hotrda);
				}
			}
		};
		PYKFile pf = new PYKFile();
		// Returns before the download completes; rm.hotrda changes later, inside the callback.
		pf.getFileCallbackWithProgress(rm, theUrl, Constants.appPath+"tmp/hot.dat", fcb, null);
	}
	
	/**
	 * Reads the app's named preferences file with MODE_MULTI_PROCESS. A missing key yields false,
	 * so the returned Boolean is never null.
	 */
	public static Boolean readPreference(Context mContext, String parameter) {
		final SharedPreferences prefs;

		prefs = mContext.getSharedPreferences(
				"com.BradaNex.Radar.Full_preferences",
				Context.MODE_MULTI_PROCESS);
		boolean result = prefs.getBoolean(parameter, false);
		return result;
	}
}
