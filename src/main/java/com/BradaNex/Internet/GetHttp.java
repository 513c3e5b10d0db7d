package com.BradaNex.Internet;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.Log;
import android.widget.ProgressBar;

import com.BradaNex.FileAcquisition.FileAcquisitionManager;
import com.BradaNex.Radar.Full.Constants;
import com.BradaNex.Radar.Full.ExternalFileManager;
import com.BradaNex.Radar.Full.Logger;
import com.BradaNex.Radar.Full.Tools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

/**
 * Downloads a URL into a local file. get returns 0 on success, 1 when the server reports not
 * found, 3 when the file is too old, 4 on setup errors, 5 on timeouts or transfer errors, 10 when
 * the URL contains "null", and 20 when no file exists afterwards.
 */
public class GetHttp {

	private static final String LOG_TAG=GetHttp.class.getSimpleName();

	boolean verbose=false;
	float pctComplete;
	
	/**
	 * The error messages in get print this field, not the URL being fetched.
	 */
	String url="X";		String destfile="X";
	
	Logger log = null;

	public GetHttp() {
		log = new Logger(LOG_TAG);
	}

	public short get(String theUrl, String filename, Context ct,ProgressBar dlg, boolean needSize,long newerThan, boolean uniqueurltag,
			FileAcquisitionManager.BackgroundDownloader asc	) throws IOException {
		
	    	long starttime = System.currentTimeMillis();
	    	String url;
	    	File fn=null;
	    	
		url=theUrl;
		if (verbose) Log.i(LOG_TAG,"URL:"+theUrl+" fn:"+filename+" Size:"+needSize+" ET:"+newerThan+" UNIQ:"+uniqueurltag);
		
		if (verbose) log.writeLog("HTTPURL:"+theUrl+" fn:"+filename+" Size:"+needSize+" ET:"+newerThan+" UNIQ:"+uniqueurltag);
		if (verbose) Log.i(LOG_TAG,"HTTPURL TO GET> "+theUrl+" ("+filename+")");

		try {		
			// Append a timestamp to make the URL unique
			if (uniqueurltag)
				url=theUrl+"?="+System.currentTimeMillis();

			// A URL that contains the text "null", such as one built from a null value, is
			// rejected before any connection is made.
			if (url.contains("null")) {
				Log.e(LOG_TAG,"Found NULL in HTTPURL "+url);
				return 10; // Unknown failure
			}

			if (verbose) Log.d(LOG_TAG,"Attempting to retrieve HTTPURL "+url);
			if (verbose) Log.d(LOG_TAG,"to File "+filename);
			
			
			///////////////////////////////////////////////////////////////
			// First step, we need to determine the *size* of the file
			// so that the progress bar works.
			///////////////////////////////////////////////////////////////
			
				URL inurl = new URL(url);

				HttpURLConnection conn = (HttpURLConnection)inurl.openConnection();
				// Timeouts are 15 s to connect and 30 s per read. A timeout here is caught by the
				// outer handler and returns 5.
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(30000);
				String strUserAgent = String.format(Locale.US, Constants.UserAgent);
				conn.setRequestProperty("User-Agent", strUserAgent);
			    conn.setUseCaches(false);

				long size=0;
				// This request supplies the headers (length and Last-Modified), and the body is
				// read from the same connection below.
				long verifyfilesize=conn.getContentLength();
				fn = new File(filename);				
				fn.delete();  // We do this after we check the size so we know whats there already

				if (needSize) {
					size=verifyfilesize;
     			    if (verbose) Log.d(LOG_TAG,"Size: "+size);
				}				
				// An unknown length is only logged and the download goes on. A negative size makes
				// every percentage negative, so progress is never reported.
				if (size == -1) {
					Log.w(LOG_TAG,"File server did not return correct file size "+size+" HTTPURL:"+url);
					log.writeLog("Server returned file size as -1");
					}

				// If we need to know if the file is not too old....then check it 
				if (newerThan > 0) {	
					// getLastModified is in milliseconds and is 0 when the header is absent.
					// newerThan is in epoch seconds, hence the *1000. A missing header therefore
					// always returns 3.
					long time=conn.getLastModified();  // Modification time
				    if (verbose) Log.d(LOG_TAG,filename+ " Timestamp="+Tools.hrMinFromEpoch(time/1000)+ " Needed to be >"+newerThan);
					if ( time < (newerThan * 1000)) {
	   				  if (verbose) Log.d(LOG_TAG, "File not new enough:"+Tools.hrMinFromEpoch(time/1000)+"  Needed>"+Tools.hrMinFromEpoch(newerThan));
	   		          log.writeLog("File not new enough:"+Tools.hrMinFromEpoch(time/1000)+"  Needed>"+Tools.hrMinFromEpoch(newerThan));
					  return 3;
				  }
				}
			///////////////////////////////////////////////////////////////
			// Second Step, Open the file for downloading
			///////////////////////////////////////////////////////////////
				BufferedInputStream in = null;
				BufferedOutputStream bout = null;
				try {
	                if (verbose) Log.d(LOG_TAG,"trying to open stream");
                                InputStream instream = conn.getInputStream();
				in = new BufferedInputStream(instream);

                                File file = new File(filename); // open for exists test below
                                // Remember BufferedInputStream "in" is our source and
                                // BufferedOutputStream "out" is our destination
                                FileOutputStream fos = new FileOutputStream(filename);
				if (verbose) Log.d(LOG_TAG,"Opened file "+filename);
				bout = new BufferedOutputStream(fos);
				byte[] data = new byte[1024];

                                int dataread=0;
                                float lastpct=0;
                                int x=0;
                                // read returns -1 only at end of stream, so a zero-length read
                                // keeps the loop going.
                                while((x=in.read(data,0,1024)) >=0) {
                                   bout.write(data, 0, x);  // Write our data to the file
                                   dataread+=x;
                                   if (dlg != null) {
                                	pctComplete=(float)dataread/(float)size*100;
                                	// Without needSize, size stays 0 and the division gives
                                	// Infinity. This clamps it to 100, so the first chunk reports
                                	// 101.
                                	if (pctComplete>100) pctComplete=100; // Cant be off by much...
                                    // Progress is pushed only after more than one percentage point
                                    // of gain, which limits UI calls.
                                    if ( (pctComplete-lastpct) > 1) {
                                    	// The bar is touched directly only when there is no
                                    	// background downloader; otherwise the update goes through
                                    	// asc.
                                    	if ((dlg !=null) && (asc==null)) dlg.setProgress( (int)pctComplete+1); // Main thread
                                    	if (asc != null) asc.Update((int)pctComplete+1);
                                    	lastpct=pctComplete;
                                       }
                                   }
                                }

				bout.close();
				if (verbose) Log.d(LOG_TAG,"File closed ");
				in.close();

				// A length mismatch is only logged; the method still returns 0.
				if ( (fn.length() != verifyfilesize) && (verifyfilesize !=-1)) {
					Log.e(LOG_TAG, "Warning validating file size "+filename+" File size "+fn.length()+" Reported size "+verifyfilesize);
				}

				if (file.exists() == false) {
					Log.e(LOG_TAG,"Downloaded file did not exist! "+filename);
					log.writeLog("Tried to open the file "+filename+" But it was not found");
					log.writeLog("Reference URL: "+this.url);
					return 20;  // Critical failure
				}

				if (verbose) Log.d( LOG_TAG,"Finished download of "+filename+" Took "+(System.currentTimeMillis()-starttime)+"ms");

                            return 0; // Success!!!
			} // Try for file open and transfer
				catch (FileNotFoundException e) {
					log.writeException(e);
					fn.delete(); // Remove the partial file...
					Log.e(LOG_TAG, "FileNotFound Exception trying to load "+this.url+" Exception="+e);
					e.printStackTrace();
					return 1; // File not found...
				} catch (SocketTimeoutException e) {
					log.writeException(e);
					fn.delete(); // Remove the partial file...
					Log.e(LOG_TAG, "HTTPURL Timed out Exception trying to load "+this.url+" Exception="+e);
				return 5; // File TimedOut Exception...
				} 
				catch (Exception e) {
					log.writeException(e);
					fn.delete(); // Remove the partial file...
					Log.e(LOG_TAG, "HTTPURL Caching Exception trying to load B "+this.url+" Exception="+e);
					e.printStackTrace();
			    	return 5; // File error
                }
				finally {
					Tools.closeQuietly(bout);
					Tools.closeQuietly(in);
				}

			} // Try for the connection setup
			catch (SocketTimeoutException e) {
				new File(filename).delete(); // Remove the partial file...
			    Log.e(LOG_TAG, "HTTPURL Timed out Exception trying to find A "+this.url+" Exception="+e);
			    log.writeException(e);
			    return 5; // File error
			}
			catch (Exception e) {
				// fn is still null if the failure came before the File was created.
				if (fn != null) fn.delete(); // Remove the partial file...
				Log.e(LOG_TAG, "HTTPURL Caching Exception trying to find A  Will Delete " +
											"file"+this.url+" Exception="+e);
				e.printStackTrace();
		        log.writeException(e);
			return 4;
		}		
	}


	public void setVerbose(boolean v)  {
		verbose=v;
	}

	/**
	 * Downloads a URL to a file, reporting progress to a ProgressDialog and optionally
	 * un-gzipping and untarring the result. Returns true on failure or skip, false on success.
	 * @throws IOException 
	 */	
	
	public boolean getDlg(String theUrl, String filename, Context ct,ProgressDialog dlg, boolean needSize,
			long newerThan, boolean uniqueurltag, boolean untargzip,ExternalFileManager fm,String untarpath) throws IOException {
		String url;
		BufferedInputStream in = null;
		BufferedOutputStream bout = null;

		try {		
			// Append a timestamp to make the URL unique
			if (uniqueurltag)
				url=theUrl+"?="+System.currentTimeMillis();
			else
				url=theUrl;
		
			if (verbose) Log.d(LOG_TAG,"Downloading: "+url);
			if (verbose) Log.d(LOG_TAG,"Attempting to retrieve URL "+url);
			if (verbose) Log.d(LOG_TAG,"to File "+filename);
			
			URL inurl = new URL(url);

			URLConnection conn = inurl.openConnection();		
			// These timeouts are shorter than in get: 10 s to connect and 15 s per read.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(15000);
			conn.setUseCaches(false);
			String strUserAgent = String.format(Locale.US,Constants.UserAgent);
			conn.setRequestProperty("User-Agent", strUserAgent);

			int size=0;
			// The old file is removed before the size and age checks, so returning true for a skip
			// also leaves no file.
			new File(filename).delete();

			if (needSize) {
				size=conn.getContentLength();
				if (verbose) Log.d(LOG_TAG,"Size: "+size);				
			}				
			// Unlike get, an unknown length with needSize aborts before any download.
			if (size == -1) return true;

			// If we need to know if the file is not too old....then check it 
			if (newerThan > 0) {
				long time=conn.getLastModified();			// Modification time
			    if (verbose) Log.d(LOG_TAG,filename+ " Timestamp="+Tools.hrMinFromEpoch(time/1000)+ " Needed to be >"+newerThan);
				if ( time < (newerThan*1000) ) {
				  if (verbose) Log.d(LOG_TAG, filename+"File not new enough:"+Tools.hrMinFromEpoch(time/1000)+"  Needed>"+Tools.hrMinFromEpoch(newerThan));				  
				  return true;
				}
			}

			InputStream instream = conn.getInputStream();

			in = new BufferedInputStream(instream,1024);
			if (verbose) Log.d(LOG_TAG,"URL acquisition complete "+url);
			// Remember BufferedInputStream "in" is our source and
			// BufferedOutputStream "out" is our destination
			FileOutputStream fos = new FileOutputStream(filename);
			if (verbose) Log.d(LOG_TAG,"Opened file "+filename);

			bout = new BufferedOutputStream(fos,1024);
			byte[] data = new byte[1024];

			int dataread=0;
			float lastpct=0;
			int x=0;
			while((x=in.read(data,0,1024)) >=0) {
				    bout.write(data, 0, x);  // Write our data to the file
				    dataread+=x;
				    if (dlg != null) {
					pctComplete=(float)dataread/(float)size*100;
					if (pctComplete>100) pctComplete=100; // Cant be off by much...
				    if ( (pctComplete-lastpct) > 1) {
						if (dlg!=null) dlg.setProgress( (int)pctComplete+1); // Main thread
						lastpct=pctComplete;
				        }
				    }
			}

			bout.close();
			if (verbose) Log.d(LOG_TAG,"File closed "+filename);
			in.close();
			
			////////////////////////////////////////////////
			//
			// Now, we make a decision to un-gzip it and then "UNTAR THE FILE" which puts it a good place
			//
			////////////////////////////////////////////////
			if (untargzip) {
			
				// Decompression failures are only logged; the method still returns false (success)
				// because the download itself completed.
				try {
				String outfile;
				// unGzip returns the path of the unpacked file, which untar then extracts into
				// untarpath, created just before.
				outfile=fm.unGzip(filename);
				(new File(untarpath)).mkdirs();
				fm.untar(outfile, untarpath);
				}
				catch(Exception e) {
					log.writeLog("GUNZIP Exception");
					log.writeException(e);
					Log.e(LOG_TAG, "Gunzip Exception "+e+" File:"+filename);
					e.printStackTrace();
				}
			
			}  // We need to do the gunzip and untargz
			
		}
		catch (Exception e) {
			log.writeException(e);
			Tools.closeQuietly(bout);
			Tools.closeQuietly(in);
			new File(filename).delete(); // Remove the partial file...
			Log.e(LOG_TAG, "HTTPURL Caching Exception "+e+" File:"+filename);
			e.printStackTrace();
	        return true;
		}
		return false;
	}

}
