/*
 * Holds the settings for one download-and-unpack job: the source site, destination file, unzip and
 * gunzip-tar flags, progress bar and file path. Two helpers post single-value Bundles back to the
 * caller's Handler.
 */
package com.BradaNex.Radar.Full;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ProgressBar;

public class URLFetchThread extends Thread {
	private String LOG_TAG;
	Handler mHandler;
	public String path = "";
	String site1;
	String destfile1;
	boolean unzip;
	Context ct;
	ProgressBar d;
	String filepath;
	boolean gzip;
	boolean reqsize;
	private boolean DoneUntarring;
	private boolean verbose;
	ExternalFileManager fm;
	URLFetchThread(Handler h, String site, String destinationfile, boolean NeedUnzipping, Context ctxt, ProgressBar dlg, boolean ungziptar, boolean needSize, String filepath) {
		mHandler = h;
		site1 = site;
		destfile1 = destinationfile;
		unzip = NeedUnzipping;
		ct = ctxt;
		d = dlg;
		gzip = ungziptar;
		reqsize = needSize;
		this.filepath = filepath;
	} //end constructor
	/**
	 * Each call takes a fresh Message from mHandler and puts one string under key in its data
	 * Bundle. what stays at its default, so the receiver must tell messages apart by key.
	 */
	private void SendHandlerMessage(String key, String s) {
		Message m = mHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putString(key, s);
		m.setData(b);
		mHandler.sendMessage(m);
	} //end SendHandlerMessage
	/**
	 * Works like SendHandlerMessage but stores an int, so the receiver reads it with getInt under
	 * the same key.
	 */
	private void SendHandlerInt(String key, int val) {
		Message m = mHandler.obtainMessage();
		Bundle b = new Bundle();
		b.putInt(key, val);
		m.setData(b);
		mHandler.sendMessage(m);
	} //end SendHandlerInt
	@Override
	public void run() {
	} //end run	
} //end class
