/*
 * Passes one error message between parts of the app through a file on external storage.
 * writeErrorLog overwrites the file with the given text, and readErrorLog returns its first line
 * and then deletes the file, so each message is read once. The constructor sets the static path
 * fields that both methods use, so an instance must be built before either method is called, and
 * those paths are shared by all instances.
 */
package com.BradaNex.Radar.Full;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class ErrorTransport {
	
	
	
    static final String LOG_TAG = ErrorTransport.class.getSimpleName();
    static final boolean verbose = false;
    
	static final String filename = "error.dat";
	static String path;
	static String absolutefilepath;
	static File file;



        public ErrorTransport()

        {
        	// FileWriter does not create missing directories, so if this tmp folder is absent the
        	// write throws and is only logged.
        	path = Environment.getExternalStorageDirectory().getAbsolutePath()+"/PYKL3Radar/tmp/";
        	absolutefilepath = path + filename;
        }
        
        public void writeErrorLog(String readError){
            try {

                // Without an append flag, FileWriter replaces whatever an earlier write left in
                // the file.
                BufferedWriter bufWtr = new BufferedWriter(new FileWriter(absolutefilepath));
                try {
                    bufWtr.write(readError);
                } finally {
                    bufWtr.close();
                }
                 

                
            } catch (IOException e) {
                   Log.e(LOG_TAG, "Error writing " + absolutefilepath);
                   e.printStackTrace();
            }
               
		}
        
        public String readErrorLog(){
        	
        	String downloadError=null;
        	
            try {
                BufferedReader bufRdr = new BufferedReader(new FileReader(absolutefilepath),16384);
                // Only the first line is kept; readLine gives null for an empty file, and text
                // after the first line break is lost.
                downloadError = bufRdr.readLine();
                bufRdr.close();
                
            } catch (FileNotFoundException e) {
            	e.printStackTrace();
                   Log.e(LOG_TAG, "Error Opening LSR Info File");
         
            } catch (IOException e) {
                   Log.e(LOG_TAG, "Error reading " + absolutefilepath);
                   e.printStackTrace();
            }
            
            // The error record is consumed once read
            File file = new File(absolutefilepath);
            // The file is deleted even when reading failed, in which case the method returns null.
            file.delete();

            
    		return downloadError;	
        	
        	
        }




}
