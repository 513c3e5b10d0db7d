/*
 * Downloads or reads a semicolon-delimited warnings text file, keeps its unexpired entries both in
 * a WARNINGS SQLite table and in an in-memory list, and draws their polygons with OpenGL ES.
 * Process or DownloadAndProcess records the radar location and goes through initParams to
 * ParseFile, which clears old rows and buffers, parses each line into a Warnings object, stores
 * it, then calls PlotWarningPoints to sort the list and pack every vertex into a short buffer. The
 * draw thread walks that buffer using the per-warning point counts and types. Touch lookups search
 * either the list (ReturnClosestWarning, ReturnSelectedWarnings) or the table (locInPolygon), and
 * okToPlot keeps draw from running while the buffers are being rebuilt.
 */
package com.BradaNex.Radar.Overlays;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.net.ParseException;
import android.os.Bundle;
import android.util.Log;

import com.BradaNex.Internet.PYKFile;
import com.BradaNex.Radar.Full.Constants;
import com.BradaNex.Radar.Full.CoordinateConversion;
import com.BradaNex.Radar.Full.ExternalFileManager;
import com.BradaNex.Radar.Full.Logger;
import com.BradaNex.Radar.Full.Tools;
import com.BradaNex.Sql.SqlManager;
import com.koushikdutta.async.future.FutureCallback;
import com.zentero.gis.Polygon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class WarningPlotter {
	/** Line size for canvas drawing. */
	private final static int baselineWidth = 3;
	/** Used for verbose logging */
	private static boolean mVerbose = false;
	static final String mLogTag = WarningPlotter.class.getSimpleName();
	/** path to watches&warnings.txt */
	private static String filename = "tmp/warnings.txt";
	/** my current selected RDA */
	public String currentSelectedRadar;
	/** needed to insert data into my 'warnings' database */
	private SQLiteDatabase db;
	/** used for warning lookups in the database */
	private SqlManager sql;
	/** needed to download watches&warnings.txt */
	private final Context mContext;
	/** radar location */
	private Location radarLocation;
	/** Line size for canvas drawing. */
	private int lineWidth;
	/** max warnings we will plot */
	private int maxWarnings = 250;
	/** how many degrees we have to be within to plot */
	private int proximityDegrees = 4;
	/** only plot if true*/
	private boolean okToPlot = false;

	/** alpha setting for this warningplotter */
	private float alpha = (float) 0.9;
	/** points in each warning polygon */
	private int[] pointsInWarningPolygon = new int[maxWarnings];
	/** parsed warning phenomena */
	private int[] warningType = new int[maxWarnings];;
	/** latitude of start point */
	public float[] lats = new float[maxWarnings];
	/** longitude of start point */
	public float[] lons = new float[maxWarnings];

	/**
	 * Parallel arrays indexed in file order, before the list is sorted, and filled only for the
	 * first maxWarnings unexpired lines: a label such as "TOR" plus the office code minus its
	 * first character, the numeric type and the expiry epoch; lats and lons hold each warning's
	 * first point.
	 */
	public String[] PIL = new String[maxWarnings];
	public short[] type = new short[maxWarnings];
	public long[] expepoch = new long[maxWarnings];

	/** count of warnings for this radar */
	private int warningCount = 0;
	/** zoom */
	private float ZOOM = (float) 1;
	/** ArrayList to handle warning coordinate-data */
	ArrayList<Warnings> cfa = new ArrayList<Warnings>();

	/**
	 * draw renders nothing until this is true and okToPlot is also set.
	 */
	public boolean FEATURE_ENABLED = false;
	/** pixel density of screen */
	private float display_density;


	/**
	 * Source address handed to PYKFile in DownloadAndProcess; the result is saved to
	 * Constants.appPath plus filename.
	 */
	public String url = "http://data.example/ww.txt";

	/**
	 * Constructor, we need the context and database here
	 * @param ctxt
	 * @param sql
	 * @param d
	 */
	public WarningPlotter(Context ctxt, SqlManager sql, float d) {
		this.mContext = ctxt;
		this.db = sql.db;
		this.sql = sql;
		this.display_density = d;
		this.lineWidth = Math.round(display_density * baselineWidth);
		cfa.clear();
		// Sized for maxWarnings polygons averaging 30 vertices of two shorts (two bytes each):
		// 250*30*2*2 = 30000 bytes, i.e. 15000 shorts or 7500 vertices. Native byte order is
		// needed for GL to read the direct buffer.
		vbb = ByteBuffer.allocateDirect(maxWarnings * 30 * 2 * 2);
		vbb.order(ByteOrder.nativeOrder());
		vertexBuffer = vbb.asShortBuffer();

		if (mVerbose)
			Log.d(mLogTag, "Instantiation Warning Plotter with url=" + url);
	}
	/**
	 * Sets verbose logging.
	 * @param v true for verbose logging.
	 */
	public void setVerbose(boolean v) {
		mVerbose = v;
	}
	/**
	 * Clear warning DB as necessary.
	 */
	private void ClearWarningDB(long currentEpochTime) {
		// Rows whose expiry is earlier than now are removed; a row expiring exactly now is kept.
		String query = String.format(Locale.US, "expiryepoch < %d", currentEpochTime);
		if (WarningPlotter.mVerbose)
			Log.d(mLogTag, "Removing entries older than " + currentEpochTime);
		try {
			// Any failure, such as a missing table, is logged and parsing carries on.
			db.delete("WARNINGS", query, null);
		} catch (Exception e) {
			Log.e(WarningPlotter.mLogTag, "No Warnings table found");
		}
	}
	/**
	 * Write warning into db
	 * @param w
	 */
	private void WriteWarning(Warnings w, String points) {
		ContentValues cv = new ContentValues();
		cv.put("expiryepoch", w.expiryepoch);
		cv.put("type", w.warningType);
		cv.put("WFO", w.IssuingOfice);
		cv.put("ETN", w.ETN);
		cv.put("numpoints", w.NumberOfpoints);
		cv.put("POINTS",points);
		cv.put("avglat", w.averagelat);
		cv.put("avglon", w.averagelon);
		cv.put("priority", w.priority);

		try {
			// replace does an insert-or-replace, so a row matching an existing one on a unique
			// constraint overwrites it; -1 means the write failed.
			long result = db.replace("WARNINGS", null, cv);
			if (result == -1) {
				Log.e(WarningPlotter.mLogTag, "Error inserting Entry!!!");
			} else {
				if (WarningPlotter.mVerbose)
					Log.d(WarningPlotter.mLogTag, "Inserted entry "
							+ w.IssuingOfice + " " + w.ETN);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(mLogTag, "Error " + e.toString());
		}
		cv.clear();

		locInPolygon(sql,null);


	}

	/**
	 * Reset the easy vbb buffer
	 */
	public void ClearVbb() {
		// Dropping okToPlot first keeps draw from reading the buffers while they are being reset.
		okToPlot = false;
		cfa.clear();
		warningCount = 0;
		if (vbb != null)
			vbb.clear();
		if (vertexBuffer != null)
			vertexBuffer.clear();

		// Zeroing the point counts matters: a slot left at zero makes draw skip it and add nothing
		// to its running vertex offset.
		for (int i=0;i<maxWarnings;i++) {
			warningType[i] = 0;
			pointsInWarningPolygon[i] = 0;
		}
		warningCount = 0;
	}




	/**
	 * Draw method, for the draw thread
	 * @param gl
	 */
	public void draw(GL10 gl,boolean tor,boolean svr, boolean ffw,boolean smw,boolean sps) {

		if (okToPlot && FEATURE_ENABLED) {
			GL11 gl11 = (GL11) gl;
						
			gl11.glLineWidth(lineWidth);
			gl11.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			int vertexindex = 0;
			// vertexindex accumulates the point counts so each polygon's glDrawArrays starts at
			// the first vertex written for it in PlotWarningPoints.
			for (int i=0;i<warningCount;i++) {
				// Colours by type as RGB: 1 red, 2 yellow, 3 green, 4 light blue, 5 orange, 6
				// pink.
				if (warningType[i]==1)
					gl11.glColor4f((float)1,(float)0, (float)0,alpha);
				else if (warningType[i]==2)
					gl11.glColor4f((float)1,(float)1,(float)0, alpha);
				else if (warningType[i]==3)
					gl11.glColor4f((float)0,(float)0.8, (float)0, alpha);
				else if (warningType[i]==4)
					gl11.glColor4f((float)0.4,(float)0.7, (float)1,alpha);
				else if (warningType[i]==5)
					gl11.glColor4f((float)1,(float)0.7, (float)0.4,alpha);
				else if (warningType[i]==6)
					gl11.glColor4f((float)1,(float)0.5,(float)1, alpha);
				if(vertexBuffer != null) { // put data in and draw
					gl11.glVertexPointer(2, GL10.GL_SHORT, 0, vertexBuffer);
					boolean plot = false;
					if (tor && warningType[i]==1)
						plot = true;
					if (svr && warningType[i]==2)
						plot = true;
					if (ffw && warningType[i]==3)
						plot = true;
					if (smw && warningType[i]==4)
						plot = true;
					if (sps && warningType[i]==5)
						plot = true;
					// Type 6 shares the tor flag with type 1.
					if (tor && warningType[i]==6)
						plot = true;
					if (plot)
						gl11.glDrawArrays(GL10.GL_LINE_LOOP, vertexindex,pointsInWarningPolygon[i]);
				}


				vertexindex = vertexindex + pointsInWarningPolygon[i];
			}


		}

	}



	/**
	 * Parse contents of warnings.txt file to draw warnings
	 */
	protected void ParseFile() {
		
		//clear if required
		okToPlot = false;
		// Resets the list, counts and vertex buffer so a re-parse never appends to the previous
		// run's data.
		ClearVbb();
		if (db == null) {
			Log.e(WarningPlotter.mLogTag, "Database not initialized in WarningPlotter");
		} else {
			// First clear out old warnings
			long currentEpochTime = System.currentTimeMillis() / 1000;
			ClearWarningDB(currentEpochTime);

			//now read file and write to db
			if (Tools.DoesFileExist(Constants.appPath+filename)) {


				BufferedReader bufRdr = null;
				try {
					bufRdr = new BufferedReader(new FileReader(Constants.appPath+filename), 16384);
				} catch (FileNotFoundException e) {
					e.printStackTrace();

					if (WarningPlotter.mVerbose)
						Log.e(WarningPlotter.mLogTag, "Error Opening Warning.txt File");
					return;
				}

				String line = null;
				int totalWarnings = 0;
				// read file

				try {
					// All row writes share one transaction; it is marked successful only if the
					// whole file is read without an IOException, and endTransaction in the finally
					// block then commits or rolls back.
					db.beginTransaction();
					while ((line = bufRdr.readLine()) != null) {

						if (line.length() == 0)
							Log.e(mLogTag, "WARNING LINE WAS ZERO LENGTH!  ABORTING");
						if (WarningPlotter.mVerbose)
							Log.d(WarningPlotter.mLogTag, line);
						// break packet into types
						Warnings warn = new Warnings();
						String entries[] = Tools.BreakPacket(line,";");

						String wfoetn[] = new String[3];

						// Expected fields: phenomenon code, expiry epoch, "WFO:ETN", a fourth
						// field that is not read, and the polygon as "lat,lon:lat,lon...". Lines
						// with any other field count are logged and skipped.
						if (entries.length == 5) {
							// check PIL data categorize
							if (entries[0].equals("TO.W")) {
								// priority is later used as a sort key: PlotWarningPoints orders
								// the list by descending priority, while locInPolygon queries by
								// ascending priority, so type 6 (priority 1) is checked first
								// there.
								warn.warningType = 1;
								warn.priority = 2;
							} else if (entries[0].equals("SV.W")) {
								warn.warningType = 2;
								warn.priority = 3;
							} else if (entries[0].equals("FF.W")) {
								warn.warningType = 3;
								warn.priority = 5;
							} else if (entries[0].equals("MA.W")) {
								warn.warningType = 4;
								warn.priority = 4;
							} else if (entries[0].equals("SB.S")) {
								warn.warningType = 5;
								warn.priority = 6;
							} else if (entries[0].equals("TO.E")) {
								warn.warningType = 6;
								warn.priority = 1;
							} else {
								Log.w(mLogTag,"BAD LINE:"+line);
								continue;
							}
							try {
								// If this fails, expiryepoch stays 0 and the expiry test below
								// drops the warning.
								warn.expiryepoch = Long.parseLong(entries[1].trim());
							} catch (Exception e) {
								e.printStackTrace();
							}


							// WFO ETN. then lat lon
							StringTokenizer wfo = null;
							try {
								wfo = new StringTokenizer(entries[2], ":");
							} catch (Exception e) {
								e.printStackTrace();
							}
							int col = 0;
							try {
								while (wfo.hasMoreTokens() && wfo != null) {
									wfoetn[col] = wfo.nextToken();
									col++;
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							warn.IssuingOfice = wfoetn[0];
							try {
								// A missing or non-numeric ETN leaves it at 0.
								warn.ETN = Integer.parseInt(wfoetn[1].trim());
							} catch (Exception e) {
								e.printStackTrace();
							}

							// parse points
							float[] latpts = new float[100];
							float[] lonpts = new float[100];
							StringTokenizer points = null;
							try {
								points = new StringTokenizer(entries[4], ":");
							} catch (Exception e) {
								Log.e(mLogTag, "Parse exception extracting points");
								e.printStackTrace();
							}
							// parse point pairs, stop at the first error
							col = 0;
							try
							{
								// At most 100 points are kept per polygon; extra pairs are
								// ignored.
								while (points.hasMoreTokens() && points != null && col < latpts.length) {
									String ptstr = points.nextToken();
									StringTokenizer latlon = null;
									try {
										latlon = new StringTokenizer(ptstr,",");
									} catch (Exception e) {

										e.printStackTrace();
									}

									while (latlon.hasMoreTokens() && latlon != null) {
										String pointstringlat = "";
										String pointstringlon = "";
										try {
											pointstringlat = latlon.nextToken();
											pointstringlon = latlon.nextToken();
										} catch (NoSuchElementException e1) {
											e1.printStackTrace();
											Log.e(mLogTag, "Error reading "+line);
										}
										// Coordinates are hundredths of a degree with west
										// longitude written positive, so "3512,9745" becomes 35.12
										// and -97.45.
										latpts[col] = ((float) Double.parseDouble(pointstringlat.trim())) / 100;
										lonpts[col] = ((float) Double.parseDouble(pointstringlon.trim())) / -100;
									}
									col++;
								}
							} catch (ParseException e) {
								Log.e(mLogTag,"Parsing Exception in warning "+line);
								e.printStackTrace();
							} catch (Exception e) {
								Log.e(mLogTag,"ERROR ON "+line);
								e.printStackTrace();
							}
							// col counts the pairs parsed before any exception, so a bad pair
							// truncates the polygon at that point.
							int numPoints = col;
							// Managed to parse the points, write warning data to array

							warn.WarningData(latpts,lonpts,numPoints);

							// compare the current time with the warning expiry., populate
							// arraylist with current warnings

							if (currentEpochTime < warn.expiryepoch) {
								if (cfa.size() < maxWarnings) {
									cfa.add(warn);
								}

								if (totalWarnings < maxWarnings) {
									lats[totalWarnings] = latpts[0];
									lons[totalWarnings] = lonpts[0];
									if (warn.warningType == 1)
										PIL[totalWarnings] = "TOR";
									else if (warn.warningType == 2)
										PIL[totalWarnings] = "SVR";
									else if (warn.warningType == 3)
										PIL[totalWarnings] = "FFW";
									else if (warn.warningType == 4)
										PIL[totalWarnings] = "SMW";
									else if (warn.warningType == 5)
										PIL[totalWarnings] = "SPS";
									else if (warn.warningType == 6)
										PIL[totalWarnings] = "TOR";

									// For office "KOUN" and type 1 this yields "TOROUN".
									PIL[totalWarnings] = PIL[totalWarnings] + warn.IssuingOfice.substring(1);

									expepoch[totalWarnings] = warn.expiryepoch;
									type[totalWarnings] = (short) warn.warningType;
								}

								// The raw points field is stored as text so locInPolygon can
								// rebuild the polygon later.
								WriteWarning(warn, entries[4]);
								totalWarnings++;
							}
						} else {
							Log.w(mLogTag,"BAD LINE:"+line);
						}
					}
					db.setTransactionSuccessful();
				} catch (IOException e) {
					if (WarningPlotter.mVerbose)
						Log.d(WarningPlotter.mLogTag, "Error Buffered Reader Radar Info File");
					e.printStackTrace();
					try {
						bufRdr.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				} finally {
					db.endTransaction();
				}
				try {
					bufRdr.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// Vertices are converted relative to radarLocation, which initParams has already
				// checked is not null.
				PlotWarningPoints(ZOOM,radarLocation);

			}
		}
	}
	private void PlotWarningPoints(float zoom, Location loc) {
		okToPlot = false;
		if (this.cfa != null) {



			// compareTo returns o.priority - this.priority, so higher priority numbers come first
			// and type 6 warnings (priority 1) are drawn last.
			Collections.sort(this.cfa);

			int totalpoints = 0;
			CoordinateConversion cc = new CoordinateConversion();
			if (cfa.isEmpty()) {
				warningCount = 0;
			} else {
				// make size of arrays to plot
				warningCount = cfa.size();


				for (int i=0;i<warningCount;i++) {

					Warnings warn = cfa.get(i);
					if (mVerbose)
						Log.d(mLogTag,"Warning: "+warn.getType()+" Office:"+warn.IssuingOfice+" ETN:"+warn.ETN+" AvgLat"+warn.averagelat+" AvgLon"+warn.averagelon+" Expiry:"+warn.expiryepoch);
					short[] vertices = new short[warn.NumberOfpoints*2];
					for (int j=0;j<warn.NumberOfpoints;j++) {
						try {
							CoordinateConversion.XYLOC xy = cc.latLonToGl(loc.getLatitude(), loc.getLongitude(), warn.latitude[j], warn.longitude[j]);
							// Vertices are stored as (y, x) short pairs; fractional parts of the
							// GL coordinates are dropped by the cast.
							vertices[j*2] = (short)xy.y;
							vertices[j*2+1] = (short)xy.x;

						} catch (Exception e) {
							Log.e(mLogTag,"EXCEPTION "+e.toString());

							e.printStackTrace();
						}

					}


					totalpoints++;
					// write line data, x,y coords to our easy vertex buffer object, for later drawing
					try {
						if (mVerbose)
							Log.d(mLogTag,"Points in Warning="+pointsInWarningPolygon[i]);
						
						
						
						// A polygon is only written when the whole of it fits; otherwise its point
						// count stays 0 and draw skips it without shifting later offsets.
						if (totalpoints < maxWarnings*30 && vertexBuffer.remaining() >= vertices.length) {
							
							vertexBuffer.put(vertices);
							pointsInWarningPolygon[i] = warn.NumberOfpoints;
							warningType[i] = warn.warningType;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
				// Rewinds the buffer so glVertexPointer reads from the first vertex.
				vertexBuffer.position(0);
				okToPlot = true;


			} // end of else

		} // end of cfa != null
	}

	/**
	 * At the time of the touch event, a dialog is presented.  If a
	 * warning center lies within 100 km of the touch, data for the
	 * closest one is returned. Otherwise return null.
	 */
	public Bundle ReturnClosestWarning(Location touchCenter) {
		Bundle data = new Bundle();
		Warnings warndata = new Warnings();
		int numwarnings = cfa.size();
		if (numwarnings == 0)
			return null;

		// distanceTo returns metres, so the later cut-off of 100000 is 100 km; the comparison is
		// against each warning's averaged centre, not its outline.
		float closest = (float)999999;
		int winningentry = 0;
		Location warnCenter = new Location("");
		for (int i=0;i<numwarnings;i++) {
			warndata = cfa.get(i);
			warnCenter.setLatitude(warndata.averagelat);
			warnCenter.setLongitude(warndata.averagelon);
			float distance = touchCenter.distanceTo(warnCenter);
			if (distance < closest) {
				closest = distance;
				winningentry = i;
			}
		}            				
		// closest node == winner 
		if (closest > 100000)
			return null;
		else {

			warndata = cfa.get(winningentry);
			data.putString("WFO", warndata.IssuingOfice);
			data.putLong("EXP", warndata.expiryepoch);
			data.putInt("ETN", warndata.ETN);	
			int type = warndata.warningType;
			String warnphenom = null;
			if (type == 1)
				warnphenom = "TOR";
			if (type == 2)
				warnphenom = "SVR";		
			if (type == 3)
				warnphenom = "FFW";			
			if (type == 4)
				warnphenom = "SMW";					
			if (type == 5)
				warnphenom = "SPS";
			if (type == 6)
				warnphenom = "TOR";
			data.putString("PHENOM", warnphenom);

		}
		return data;
	}

	public String[] ReturnSelectedWarnings(Location touchCenter) {

		String[] warnings;
		try {
			Warnings warndata = new Warnings();
			int numwarnings = cfa.size();


			warnings = new String[numwarnings];

			if (numwarnings == 0)
				return null;

			String warnphenom = null;
			for (int i=0;i<numwarnings;i++) {
				warndata = cfa.get(i);
				int points = warndata.NumberOfpoints;
				float[] lats = new float[points];
				float[] lons = new float[points];

				for (int c=0;c<points;c++) {
					lats[c] = warndata.latitude[c];
					lons[c] = warndata.longitude[c];

				}
				CoordinateConversion cc = new CoordinateConversion();
				boolean result = cc.isPointWithinPolygon(lats, lons, touchCenter.getLatitude(), touchCenter.getLongitude());
				if (result) {
					// Touch Position was inside this warning polygon

					int type = warndata.warningType;
					switch (type) {
					case 1: warnphenom = "TOR";
					break;
					case 2: warnphenom = "SVR";
					break;	
					case 3: warnphenom = "FFW";
					break;			
					case 4: warnphenom = "SMW";
					break;					
					case 5: warnphenom = "SPS";
					break;
					case 6: warnphenom = "TOR";
					break;

					}

					// Produces entries like "KOUN:0012:TOR:1700000000 " with the ETN zero-padded
					// to four digits and a trailing space.
					warnings[i] = String.format(Locale.US, "%s:%04d:%s:%d ", warndata.IssuingOfice, warndata.ETN, warnphenom, warndata.expiryepoch);
				} 
			}

			// collect the matching warnings
			int validwarnings = 0;
			// Slots for warnings the touch missed stay null; two passes count and then copy the
			// hits into an array of exact size, keeping list order.
			for (int j=0;j<numwarnings;j++) {
				if (warnings[j] != null)
					validwarnings++;
			}

			String[] warningStrings = new String[validwarnings];
			int index = 0;
			for (int j=0;j<numwarnings;j++) {
				if (warnings[j] != null) {
					warningStrings[index] = warnings[j];
					index++;
				}
			}
			return warningStrings;

		} catch (Exception e) {
			Log.e(mLogTag,"Exception finding point in polygon");
			e.printStackTrace();
			return null;
		}

	}


	/**
	 * Handle the zoom
	 */
	public void HandleZoom(float zoom) {
		// Re-parses the file through initParams rather than only rescaling the existing buffer.
		ZOOM = zoom;
		if (mVerbose)
			Log.d(mLogTag,"Handle zoom "+zoom);
		initParams();	   
	}
	/**
	 * Download latest watches&warnings.txt file from 
	 * the net
	 */
	public void DownloadAndProcess(ExternalFileManager fm,Location l) {
		radarLocation = l;
		if (mVerbose)
			Log.i(mLogTag,"Warnings Downloading (http+files)");

		PYKFile pf = new PYKFile();


		FutureCallback<File> fcb = new FutureCallback<File>() {

			@Override
			public void onCompleted(Exception e, File result) {
				// Runs whether or not the download reported an exception; processing starts
				// whenever a file exists at the target path.
				if (WarningPlotter.mVerbose) {
					// Called Retrieve, Update wwa layer
					Log.i(mLogTag,"Retrieve "+url);
				}
				File filecheck = new File(Constants.appPath+filename);
				if (filecheck.exists())
					initParams();
			}};
			pf.getFileCallbackWithProgress(mContext,url,Constants.appPath+filename,fcb,null);

	}
	/**
	 * Process the existing watches&warnings.txt file
	 * for the given radar location
	 */
	public void Process(Location radarLoc) {
		// Uses the file already on disk; nothing is downloaded.
		radarLocation = radarLoc;
		if (WarningPlotter.mVerbose)
			Log.i(WarningPlotter.mLogTag,"SpotterNetworkFiles Updating Files only");

		initParams();


	}
	/**
	 * Find the highest priority active warning whose polygon
	 * contains the given location
	 * @param sql
	 * @param loc
	 * @return
	 */
	public static Bundle locInPolygon(SqlManager sql, Location loc) {

		Bundle b = new Bundle();
		// With no location the bundle carries only TYPE "NONE".
		if (loc == null) {
			b.putString("TYPE", "NONE");
			return b;
		} else {

			long start = System.currentTimeMillis();


			String warnphenom = "NONE";

			long epochtime = System.currentTimeMillis()/1000;

			// Joins each warning to WFOCODES on the office column and keeps unexpired rows;
			// ascending priority then latest expiry makes the first containing polygon the chosen
			// one.
			String query = String.format(Locale.US,"SELECT * FROM WARNINGS,WFOCODES WHERE warnings.wfo=wfocodes.id and expiryepoch >= %d  ORDER BY priority ASC,expiryepoch DESC;", epochtime);

			// When the database is closed the returned bundle is empty, with no TYPE key.
			if (sql.db.isOpen()) {

				Cursor cur = sql.db.rawQuery(query,new String[]{});

				int warningCount = cur.getCount();

				String[] prodwfo = new String[warningCount];
				Location[] locations = new Location[warningCount];
				int[] prodetn = new int[warningCount];

				int[] prodtype = new int[warningCount];

				int cnt = 0;
				String points;
				int pairs = 0;

				int warntype = 0;
				int typeval = 0;
				String issueingwfo = "";
				int issuedetn = 0;
				while (cur.moveToNext()) {
					points = cur.getString(cur.getColumnIndex("POINTS"));
					cur.getInt(cur.getColumnIndex("numpoints"));
					prodwfo[cnt] = cur.getString(cur.getColumnIndex("WFO"));

					prodetn[cnt] = cur.getInt(cur.getColumnIndex("ETN"));
					prodtype[cnt] = cur.getInt(cur.getColumnIndex("type"));

					String[] pointpairs = points.split(":");
					pairs = pointpairs.length;
					//build polygon object
					String[] tuple;
					Polygon poly = new Polygon();
					poly.clear();

					for (int pi=0;pi<pairs;pi++) {
						try {
							tuple = pointpairs[pi].split(",");

							// Applies the same hundredths scaling and longitude sign flip as
							// ParseFile; a malformed pair is logged and skipped so the rest of the
							// polygon still builds.
							poly.addPoint(Double.parseDouble(tuple[0])/100,-(Double.parseDouble(tuple[1])/100));


							poly.getAverage();

						} catch (Exception e) {
							e.printStackTrace();
							new Logger(mLogTag).writeException(e);
						}
					}

					//test if location falls within warning
					boolean isInPoly = poly.contains(loc);

					if (isInPoly) {
						Log.d(mLogTag,"***Location In Polygon****");
						warntype = prodtype[cnt];
						issueingwfo = prodwfo[cnt];
						issuedetn = prodetn[cnt];
						typeval = prodtype[cnt];
						break;
					}

					cnt++;


				}

				cur.close();

				// Type 6 is reported here as "TOE", whereas the list-based lookups report it as
				// "TOR". With no match TYPE stays "NONE", WFO "" and ETN and TYPEVAL 0.
				switch (warntype) {
				case 1: warnphenom = "TOR";
				break;
				case 2: warnphenom = "SVR";
				break;	
				case 3: warnphenom = "FFW";
				break;			
				case 4: warnphenom = "SMW";
				break;					
				case 5: warnphenom = "SPS";
				break;
				case 6: warnphenom = "TOE";
				break;

				}


				if (mVerbose)
					Log.d(mLogTag,"Completion time "+(System.currentTimeMillis()-start)+"ms WARNTYPE "+warnphenom);
				b.putString("TYPE",warnphenom);
				b.putString("WFO",issueingwfo);
				b.putInt("ETN",issuedetn);
				b.putInt("TYPEVAL",typeval);
				return b;
			} else {
				return b;
			}
		}
	}



	/**
	 * Initialize the parameters.
	 */
	public void initParams() {
		// Does nothing until Process or DownloadAndProcess has set a radar location.
		if (radarLocation != null) {
			okToPlot = false;


			ParseFile();
		}
	}

	/**
	 * Sets the current RDA radar and clears the plotted warnings
	 * @param radar radar identifier
	 */
	public void SetRda(String radar) {
		this.currentSelectedRadar = radar;
		ClearVbb();
	}

	/**
	 * Holds one parsed warning: its vertices, averaged centre, expiry, type, priority and
	 * office/ETN identifiers; instances live in the outer list and are ordered by priority.
	 */
	public class Warnings implements Comparable<Warnings> {

		private float averagelat;
		private float averagelon;


		private float[] latitude;

		private float[] longitude;
		private int NumberOfpoints;
		public long expiryepoch;
		public int warningType;
		public short priority;
		private String IssuingOfice;
		public int ETN;





		/**
		 * Keeps the passed arrays themselves, which may be longer than numPoints; only the first
		 * numPoints entries are used. getAvgLat is called here to fill averagelat and averagelon.
		 */
		public void WarningData(float[] latpts, float[] lonpts,int numPoints) {
			NumberOfpoints = numPoints;
			latitude = new float[numPoints];
			longitude = new float[numPoints];
			latitude = latpts;
			longitude = lonpts;
			getAvgLat();

		}


		public long getExpiryTime() {
			return expiryepoch;
		}


		public float[] getLatitude() {
			return latitude;
		}


		public float[] getLongitude() {
			return longitude;
		}

		public int getType() {
			return warningType;
		}


		/**
		 * Arithmetic mean of the first NumberOfpoints vertices, for example (35.0,-97.0) and
		 * (36.0,-98.0) give 35.5,-97.5; with zero points the float division yields NaN.
		 */
		public Location getAvgLat() {
			Location avg = new Location("");
			float sumlat = (float)0.0;
			float sumlon = (float)0.0;

			for (int p=0;p<this.NumberOfpoints;p++) {

				sumlat += latitude[p];
				sumlon += longitude[p];


			}
			sumlat/=this.NumberOfpoints;
			sumlon/=this.NumberOfpoints;


			avg.setLatitude(sumlat);
			averagelat = sumlat;
			avg.setLongitude(sumlon);
			averagelon = sumlon;
			return avg;
		}


		@Override
		public int compareTo(Warnings o) {

			return o.priority - this.priority;
		}

	}
	/**
	 * Static, so one buffer is shared by every instance and each constructor replaces it;
	 * vertexBuffer is a short view over it.
	 */
	private static ByteBuffer vbb;
	ShortBuffer vertexBuffer;
}
