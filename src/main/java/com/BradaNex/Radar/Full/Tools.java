/*
 * Gathers unrelated helpers used across the app: time formatting, line splitting, file and network
 * checks, bounding-box tests, radar product names, status-bar notifications, byte decoding, OpenGL
 * error draining and a readable device name. Most are static and keep no state; the instance
 * methods need a Tools built with a log tag, which only CheckForFilesValid uses for logging. The
 * byte decoders differ in byte order, so callers must pick the one that matches their data.
 */
package com.BradaNex.Radar.Full;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

public class Tools
{
	String LOG_TAG;
	public Tools(String tag)
	{
		LOG_TAG = tag;
	}
	
	// *************************************************************************************************************
	public static String hrMinFromEpoch(long e)
	{

		// Takes seconds since the epoch and renders them in the device's default time zone; e.g.
		// 90000 is 01/02/1970 01:00:00 in UTC.
		SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);

		String s = formatter.format(e * 1000);

		String note = String.format(Locale.US, "%s", s);

		return note;

	}

	// ***********************************************************************************************************************
	// ***********************************************************************************************************************
	// ******************************************* STATIC TOOLS
	public static String[] BreakPacket(String line, String delimiter)
	{
		// The delimiter is a regular expression, so characters such as | or . must be escaped;
		// trailing empty fields are dropped, so a line ending in a separator yields fewer
		// elements.
		String[] linedown = line.split(delimiter);
		return linedown;
	}
	
	//*************************************
	public static boolean DoesFileExist(String filename)
	{
		File filecheck = new File(filename);
		// An empty file counts as missing.
		if (filecheck.exists() && filecheck.length() != 0)
			return true;
		else
			return false;
	}
	
	//*************************************************************************************************
	public boolean CheckForProximity(double radlat,double radlon, double targetlat,double targetlon, double proximityDegrees)
	{
		// Compares latitude and longitude separately in degrees, a square window rather than a
		// distance; with proximity 1.0, points 0.9 apart on both axes pass and points 1.0 apart
		// fail.
		if (Math.abs(radlat-targetlat)<proximityDegrees && Math.abs(radlon-targetlon)<proximityDegrees)
			return true;
		else
			return false;
	}
// *************************************************************************************************
	public boolean CheckForBoxProximity(double[] radarCorners,double[] shapeCorners)
	{
		// Each array holds min and max on one axis at 0 and 1 and on the other axis at 2 and 3;
		// the boxes overlap unless one lies wholly past the other on an axis. Shared edges count,
		// so [0,10,0,10] and [10,12,5,6] give true.
		if (radarCorners[0]>shapeCorners[1] || shapeCorners[0]>radarCorners[1])
			return false;
		if (radarCorners[2]>shapeCorners[3] || shapeCorners[2]>radarCorners[3])
			return false;
		return true;
	}
	
		//===========================================================================
		// GET NETWORK STATE
		public static boolean isOnline(Context ctxt)
		{
			ConnectivityManager cm = (ConnectivityManager) ctxt.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();

			if (ni == null)
				return false; // no active network info: offline
		// Also true while a connection is still being set up.
		return ni.isConnectedOrConnecting();
		}

		/** Closes c when it is not null; a failure to close is ignored. */
		public static void closeQuietly(Closeable c)
		{
			if (c == null) return;
			try { c.close(); } catch (Exception e) { }
		}

		// ************************************************************************************************************
		public static String checkNetworkStatus(Context context)
		{
			String networkStatus;
			ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			// Wi-Fi wins when both are available, and available does not mean a connection is up.
			NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			// Check whether WiFi or mobile data is available

			if (wifi != null && wifi.isAvailable())
			{
				networkStatus = "WiFi";
			}
			else if (mobile != null && mobile.isAvailable())
			{
				networkStatus = "Mobile Data";
			}
			else
			{
				networkStatus = "No Network";
			}

			return networkStatus;
		}

		// ************************************************************************************************************
		public String FriendlyName(int productCode)
		{
			// Codes not listed give NONE; several codes share a label, e.g. 940 and 1810 both give
			// Reflectivity tilt 1.
			String ret = "NONE";

			switch (productCode)
			{
				case 134:ret = "Digital vert int liquid";
				break;
				case 135:ret = "Echo tops";
				break;
				case 37:ret = "Composite reflectivity";
				break;
				case 90:ret = "High Layer Reflectivity";
				break;
				case 61:ret = "TVS";
				break;
				case 186:ret =  "Long range reflectivity";
				break;
				case 141:ret =  "Mesocyclone";
				break;
				case 78:ret =  "One hour precip";
				break;
				case 79:ret =  "Three hour precip";
				break;	
				case 80:ret =  "Storm total precip";
				break;	
				case 58:ret = "Storm tracks";
				break;
				case 59:ret = "Hail";
				break;
				case 30:ret = "Spectrum width";
				break;
				case 940:ret = "Reflectivity tilt 1";
				break;
				case 941:ret = "Reflectivity tilt 2";
				break;
				case 942:ret = "Reflectivity tilt 3";
				break;
				case 943:ret = "Reflectivity tilt 4";
				break;
				case 990:ret = "Velocity tilt 1";
				break;
				case 991:ret = "Velocity tilt 2";
				break;
				case 992:ret = "Velocity tilt 3";
				break;
				case 993:ret = "Velocity tilt 4";
				break;
				case 560:ret = "Storm Rel Motion tilt 1";
				break;
				case 561:ret = "Storm Rel Motion tilt 2";
				break;
				case 562:ret = "Storm Rel Motion tilt 3";
				break;
				case 563:ret = "Storm Rel Motion tilt 4";
				break;
				case 1610:ret = "Corr. coeff tilt 1";
				break;
				case 1611:ret = "Corr. coeff  tilt 2";
				break;
				case 1612:ret = "Corr. coeff  tilt 3";
				break;
				case 1613:ret = "Corr. coeff  tilt 4";
				break;
				case 1630:ret = "Spec diff phase tilt 1";
				break;
				case 1631:ret = "Spec diff phase tilt 2";
				break;
				case 1632:ret = "Spec diff phase tilt 3";
				break;
				case 1633:ret = "Spec diff phase tilt 4";
				break;
				case 1650:ret = "Hydromet class tilt 1";
				break;
				case 1651:ret = "Hydromet class tilt 2";
				break;
				case 1652:ret = "Hydromet class tilt 3";
				break;
				case 1653:ret = "Hydromet class tilt 4";
				break;
				case 1590:ret = "Differential ref tilt 1";
				break;
				case 1591:ret = "Differential ref tilt 2";
				break;
				case 1592:ret = "Differential ref tilt 3";
				break;
				case 1593:ret = "Differential ref tilt 4";
				break;
				case 1810:ret = "Reflectivity tilt 1";
				break;
				case 1811:ret = "Reflectivity tilt 2";
				break;
				case 1812:ret = "Reflectivity tilt 3";
				break;
				case 1813:ret = "Reflectivity tilt 4";
				break;
				case 1820:ret = "Velocity tilt 1";
				break;
				case 1821:ret = "Velocity tilt 2";
				break;
				case 1822:ret = "Velocity tilt 3";
				break;
				case 1823:ret = "Velocity tilt 4";
				break;

			}
			return ret;
		}

		// ********************************************************************************************************
		public boolean CheckForFilesValid()
		{
			String path;
			File ck;
			path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PYKL3Radar/database/gissql";
			ck = new File(path);
			// Both files under external storage must exist; the first one missing is logged and
			// ends the check.
			if (!ck.exists())
			{
				Log.e(LOG_TAG, "Required file not found " + ck.getAbsolutePath());
				return false;
			}
			path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/PYKL3Radar/radar_site.dat";
			ck = new File(path);
			if (!ck.exists())
			{
				Log.e(LOG_TAG, "Required file not found " + ck.getAbsolutePath());
				return false;
			}

			return true;
		}
		
		//**********************************************************
		public static String checkMemory(String logTag)
		{
			String memMessage = "";
			Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
			Debug.getMemoryInfo(memoryInfo);
			// The totals come in kilobytes, so dividing by 1024.0 gives megabytes; the format uses
			// the default locale, so the decimal mark can vary.
			memMessage = String.format("Memory: Pss=%.2f MB, Private=%.2f MB, Shared=%.2f MB", memoryInfo.getTotalPss() / 1024.0,
					memoryInfo.getTotalPrivateDirty() / 1024.0, memoryInfo.getTotalSharedDirty() / 1024.0);
			
			return memMessage;
		}
		// **************************
		public static void SendNotification(Context context, int icon, CharSequence tickerText, CharSequence contentText,
				CharSequence contentTitle, long when, PendingIntent contentIntent, int iconnumber)

		{
			// Every notification uses this one id, so each post replaces the one before.
			int HELLO_ID = 1;

			Notification notification;
			try
			{

				notification = new Notification(icon, tickerText, when);
				NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				// FLAG_NO_CLEAR keeps the notification from being removed by the user's clear-all
				// action.
				notification.flags |= Notification.FLAG_NO_CLEAR;
				notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
				// icon number 0 clears all notifications
				if (iconnumber == 0)
					mNotificationManager.cancelAll();
				else
					mNotificationManager.notify(HELLO_ID, notification);
			}
			catch (Exception e)
			{
				// Failures are logged and swallowed, and the caller gets no signal.
				new Logger("Tools").writeException(e);
				e.printStackTrace();
			}
		}

		// *********************************************************************************************
		public static int byteArrayToInt(byte[] b, int offset)
		// byte[] b transforms byte 0-3 in signed int +/- max int size
		{
			int value = 0;
			for (int i = 0; i < 4; i++)
			{
				int shift = (4 - 1 - i) * 8;
				// Big-endian, with b[offset] as the high byte; e.g. 00 00 01 02 gives 258, and a
				// high byte of 0x80 or more wraps to a negative int. offset+3 must lie inside the
				// array.
				value += (b[i + offset] & 0x000000FF) << shift;
			}
			return value;
		}

		// ###################################################################
		public static short byteArrayToShort(byte[] b, int offset)
		{
			short value = 0;
			for (int i = 0; i < 2; i++)
			{
				int shift = (2 - 1 - i) * 8;
				// Big-endian; the compound += narrows to short at each step, so FF FF gives -1.
				value += (b[i + offset] & 0x000000FF) << shift;
			}
			return value;
		}

		// #################################################################
		public static double byteArrayToDouble(byte[] arr, int start) {		
		    int len = 8;
		    int cnt = 0;
		    byte[] tmp = new byte[len];
		    // Copies eight bytes from start, so fewer than eight remaining throws.
		    for (int i = start; i < (start + len); i++) {
		        tmp[cnt] = arr[i];
		        cnt++;
		    }
		    long accum = 0;
		    int i = 0;
		    for ( int shiftBy = 0; shiftBy < 64; shiftBy += 8 ) {			    
		    	// Little-endian, unlike the int and short helpers: tmp[0] fills the lowest 8 bits
		    	// and tmp[7] the highest, which hold the sign and exponent.
		    	accum |= ( (long)( tmp[i] & 0xff ) ) << shiftBy;
		        i++;
		    }
		    return Double.longBitsToDouble(accum);
		}	
			
		// ********************************************************************
		public static float byteArraytoFloat(byte[] aBytes)
		{

			// Big-endian over the first four bytes with no offset; each shifted byte is masked so
			// sign extension cannot spill into the other bytes. 3F 80 00 00 gives 1.0f.
			int i =
					(((int) aBytes[3] & 0x000000FF) | (((int) aBytes[2] << 8) & 0x0000FF00) | (((int) aBytes[1] << 16) & 0x00FF0000) | (((int) aBytes[0] << 24) & 0xFF000000));
			float ff = Float.intBitsToFloat(i);
			return ff;
		}

		public static short convertunsignedByte2Short(byte b)
		{
			short ret = (short) b;
			// Maps the signed byte onto 0 to 255, e.g. -1 becomes 255.
			return (short) ((ret < 0) ? ret + 256 : ret);
		}

		public static long dateTimeToEpoch(int date, int time)
		{ // date in days, time in seconds
			// The cast comes before the multiply so large day counts cannot overflow int; date 1
			// and time 3600 give 90000.
			return (long) date * 86400 + (long) time;
		}

		public static void checkGlError(String op, GL10 gl)
		{
			int error;
			String errortype;
			// Loops until GL_NO_ERROR because several error flags can be pending; each one goes to
			// the Android log, tagged by op, and to the app Logger.
			while ((error = gl.glGetError()) != GL10.GL_NO_ERROR)
			{
				// readable name for the GL error code
				if (error == GL10.GL_INVALID_ENUM) errortype = "Invalid Enumeration";
				else if (error == GL10.GL_INVALID_VALUE) errortype = "Invalid Value";
				else if (error == GL10.GL_INVALID_OPERATION) errortype = "Invalid Operation";
				else if (error == GL10.GL_OUT_OF_MEMORY) errortype = "OpenGL Out of Memory";
				else if (error == GL10.GL_STACK_OVERFLOW) errortype = "Stack Overflow";
				else if (error == GL10.GL_STACK_UNDERFLOW) errortype = "Stack Underflow";
				else errortype = "Undefined / Other";
				Log.e(op, op + ": glError " + error + "-" + errortype);
				Logger log = new Logger("OpenGL:");
				log.writeLog(">>>GLERROR " + error);
			}
		}

		public static String getDeviceName() {
		  String manufacturer = Build.MANUFACTURER;
		  String model = Build.MODEL;
		  // When the model already begins with the maker, only the capitalized model is returned;
		  // otherwise the capitalized maker is put before the unchanged model.
		  if (model.startsWith(manufacturer)) {
		    return capitalize(model);
		  } else {
		    return capitalize(manufacturer) + " " + model;
		  }
		}
		
		private static String capitalize(String str) {
			    // Null or empty input comes back unchanged.
			    if (TextUtils.isEmpty(str)) {
			      return str;
			    }
			    char[] arr = str.toCharArray();
			    boolean capitalizeNext = true;
			    String phrase = "";
			    for (char c : arr) {
			      // Uppercases the first letter at the start and after each whitespace; leading
			      // non-letters leave capitalizeNext set until a letter arrives. E.g. my phone x1
			      // becomes My Phone X1.
			      if (capitalizeNext && Character.isLetter(c)) {
			        phrase += Character.toUpperCase(c);
			        capitalizeNext = false;
			        continue;
			      } else if (Character.isWhitespace(c)) {
			        capitalizeNext = true;
			      }
			      phrase += c;
			    }
			    return phrase;
		}
			  

}
