/*
 * Performs local file housekeeping: copying a file through NIO channels, pruning directory entries
 * older than a cutoff in minutes, emptying a directory, deleting single paths and testing whether
 * a path exists. The methods share no state except a static Context, which each constructor call
 * overwrites. The directory methods build each child path by appending the entry name to the given
 * path, so that path needs a trailing separator.
 */
package com.BradaNex.Internet;

import android.content.Context;
import android.util.Log;

import com.BradaNex.Radar.Full.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileUtilities {
	private static Context context;

	static final String LOG_TAG=FileUtilities.class.getSimpleName();
	
	
	public FileUtilities(Context c) {
		super();
	    context = c;
	}
	
	
	/*
	 * Copies an existing source file to todir+file, creating the destination directory if needed.
	 */
    public static void copy(String from,String todir,String file) throws IOException {
    	FileChannel fromChannel = null;
    	File copyfromfile = new File(from);
    	File copytofile = new File(todir);

    	// A missing source is only logged, and the method returns without an error and without
    	// creating anything.
    	if (!copyfromfile.exists())
        {
            Log.i(LOG_TAG, "Selected file does not exist " + from);
            return;
        }

        copytofile.mkdirs();
        // todir is joined directly to file, so todir must end with a separator.
        File copytofile1 = new File(todir+file);
        copytofile1.createNewFile();
        
        FileInputStream fis = new FileInputStream(copyfromfile);
        FileOutputStream fos;
        // If the destination cannot be opened, the input stream that is already open is closed
        // before the exception is rethrown.
        try {
            fos = new FileOutputStream(copytofile1);
        } catch (IOException e) {
            fis.close();
            throw e;
        }
     	FileChannel toChannel = null;

    	try {
    	fromChannel = fis.getChannel();
    	toChannel = fos.getChannel();
    	// Transfers the whole source, from offset 0 through its current size, in one call.
    	fromChannel.transferTo(0, fromChannel.size(), toChannel);
        fis.close();
        fos.close();

    	} finally {
    	    // The nested finally closes the destination channel even if closing the source channel
    	    // throws.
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



	public void RemoveOldFiles(String path,long timeoutmin) {
	long epoch = System.currentTimeMillis();

	try {
	// Converts minutes to milliseconds: 30 minutes puts the cutoff 1,800,000 ms before now, and
	// anything last modified earlier than that is deleted.
	long cutofftime = epoch - ((timeoutmin*1000) * (60));
	File dir = new File(path);
    // A missing directory is created, and nothing is pruned.
    if(!dir.isDirectory()) {
      dir.mkdirs();
    }
    else {
		String[] files = dir.list();
		for (int i = 0; i < files.length; i++) {
			// Get filename of file or directory
			File thisfile = new File(path + files[i]);
			if (thisfile.lastModified() < cutofftime) {
				thisfile.delete();
			}
		}
    }
	}
	catch (Exception e) {
		// Any failure is logged and swallowed, so callers get no signal.
		Logger log = new Logger(LOG_TAG);
		log.writeException(e);
		e.printStackTrace();
		Log.e(LOG_TAG, "Exception");
	}

	}



public static void RemoveAll(String path) {
	    File dir = new File(path);
	    if(!dir.isDirectory()) {
	      dir.mkdirs();
	    }
	    else {
			String[] files = dir.list();
			for (int i = 0; i < files.length; i++) {
				// Get filename of file or directory
				File thisfile = new File(path + files[i]);
				  // Only one level of children is removed before the entry itself is deleted.
				  if (thisfile.isDirectory()) {
		                  String[] children = thisfile.list();
		                  for (int j = 0; j < children.length; j++) {
		                    new File(thisfile, children[j]).delete();
		                  }
		           }
				thisfile.delete();
			}
	    }
	}
	    
	public void DeleteFile(String path) {
	    File dir = new File(path);
 		    if (dir.exists())
			     dir.delete();
    }

	public void RemoveDir(String path) {
		File dir = new File(path);
	    if (dir.exists())
    		dir.delete();
		return;
	}

	public static boolean FileOrDirectoryExists(String filename) {
		boolean verbose = false;

		// A null name is logged and reported as not existing.
		if (filename == null) { // Nothing to check, so return...
			Logger log = new Logger(LOG_TAG);
			log.writeLog("Attempting to see if a file exist, but the filename is null");
	        return false;
		}
		File file = new File(filename);
		boolean exists = file.exists();
		if (!exists) {
			if (verbose)
				Log.d(LOG_TAG, "File does not exist: " + filename);
			return false;
		}
		if (verbose)
			Log.d(LOG_TAG, "File exists: " + filename);
		return true;
	}



}
