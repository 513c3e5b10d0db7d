/*
 * A plain holder that pairs a listing entry's name, kept in path, with its timestamp.
 */
package com.BradaNex.Internet;

public class HTTPFile {

	public String path="";
	public long timestamp;

	 public long getTimestamp() {
	    return timestamp;
	  }

	public String getName() {
	    return path;
	  }

}
