/*
 * Pairs a filename with an epoch time, both set in the constructor and read through getFile and
 * getEpochTime.
 */
package com.BradaNex.Internet;

public class HttpFileObject {
	 String filename;
	 long epochtime;

	 public HttpFileObject(String fn,long time){
		filename=fn;
		epochtime=time;
	}

	public String getFile(){
		return filename;
	}

	public long getEpochTime(){
		return epochtime;
	}
}
