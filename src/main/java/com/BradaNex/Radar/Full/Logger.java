/*
 * Appends timestamped, tagged lines to one log file shared by every Logger and mirrors each line
 * to Android's log. Both public methods end in the static synchronized write, so lines from
 * different threads and instances do not interleave, and an exception adds its stack trace after
 * its line.
 */
package com.BradaNex.Radar.Full;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Appends tagged lines to appPath/logs/pykl3.log, the file that the send-log setting mails. */
public class Logger
{
	private static final String LOG_FILE = Constants.appPath + "logs/pykl3.log";
	private String tag;

	public Logger(String tag)
	{	this.tag = tag;	}

	public void writeLog(String msg)
	{	Log.d(tag, msg);
		write(tag, msg, null);
	}

	public void writeException(Exception e)
	{	Log.e(tag, String.valueOf(e.getMessage()), e);
		write(tag, e.toString(), e);
	}

	private static synchronized void write(String tag, String msg, Exception e)
	{	File f = new File(LOG_FILE);
		// Creates the logs folder if needed; the FileWriter opens in append mode so earlier lines
		// stay.
		f.getParentFile().mkdirs();
		try
		{	PrintWriter pw = new PrintWriter(new FileWriter(f, true));
			pw.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " " + tag + ": " + msg);
			if(e != null) e.printStackTrace(pw);
			pw.close();
		}
		catch(IOException x)
		{	Log.e(tag, "Cannot write the log file", x);	}
	}
}
