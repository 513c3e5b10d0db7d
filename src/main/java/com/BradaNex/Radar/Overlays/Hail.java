/*
 * Loads hail detections for one radar site from the HAIL table and draws each as one of four icon
 * textures at its projected screen position. readHailFile fills the table from a comma-separated
 * file. Process calls loadLatest, which reads the newest detection time if it is under 600 seconds
 * old, rates each row into a type and stores map coordinates relative to the given location in
 * parallel arrays sized by count. Process then projects these to pixel positions, sets inView and
 * okToPlot, and drawIcon draws from the same arrays. GetClosest runs the same freshness query to
 * answer a touch with the nearest detection.
 */
package com.BradaNex.Radar.Overlays;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.BradaNex.Radar.Full.Constants;
import com.BradaNex.Radar.Full.CoordinateConversion;
import com.BradaNex.Radar.Full.Projector;
import com.BradaNex.Radar.Full.Tools;
import com.BradaNex.Sql.HAIL;
import com.BradaNex.Sql.SqlManager;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class Hail {
	
	 
	private String WRKFILE;
	/**
	 * Row count reported for the last query; the parallel arrays are sized to it, but only rows
	 * with a nonzero type are filled, so trailing entries keep type 0.
	 */
	private int count;
	/**
	 * Filled from the y member of latLonToGl's result (ICONy from x); after Process, in-view
	 * entries hold the icon's pixel corner instead.
	 */
	private short ICONx[];
	private short ICONy[];
	/**
	 * 0 means not drawn; 1 to 4 select textures[type - 1], matching iconfile1 to iconfile4.
	 */
	private short ICONtype[];
	private boolean inView[];

	/**
	 * lats, lons and size are filled only by loadLatest, at the same index as ICONx.
	 */
	public float lats[];
	public float lons[];
	public String size[];
	
	/**
	 * OpenGL texture names, one per icon type; 0 until loadGLTexture runs on the GL thread.
	 */
	private int textures[] = { 0, 0, 0, 0};
	private CoordinateConversion cc;
	
	/**
	 * Static, so every constructor call replaces the context and database used by all instances.
	 */
	private static Context context;
	private static SqlManager sql;
	
	

	private static String LOG_TAG = Hail.class.getSimpleName();
	
	
	private int screenWidth;
	private int screenHeight;
	private Location radarLocation;
	/**
	 * Cleared while Process recomputes positions and by ClearVbb; drawIcon draws nothing while it
	 * is false.
	 */
	public boolean okToPlot;
	private boolean verbose=false;
	
	/**
	 * texturesLoaded makes drawIcon load textures once; TEXTURES_LOADING stops a nested load; BUSY
	 * makes a second loadLatest return at once while one is running.
	 */
	private boolean texturesLoaded;
	private boolean TEXTURES_LOADING;
	private boolean BUSY;
		
	private static String iconfile1 = "icons/hail_sm_lo_a.png";	// POH >= 30
	private static String iconfile2 = "icons/hail_sm_hi_a.png";  // POH >= 50
	private static String iconfile3 = "icons/hail_svr_lo_a.png";	// POSH >= 30
	private static String iconfile4 = "icons/hail_svr_hi_a.png"; // POSH >= 50
	private float display_density;
	
	/**
	 * Scales icon pixels to draw size: a 64-pixel icon at density 2.0 draws 64 * 2.0 * 0.2 = 25.6,
	 * truncated to 25 pixels.
	 */
	private static float icon_sizing_factor=0.2f;
	
	public int[] offsety;
    public int[] offsetx;
    public short[] justification;
    /**
     * Crop rectangle for the draw-texture call as {left, bottom, width, height}; the negative
     * height flips the bitmap vertically.
     */
    private int[] cropRect=new int[4];
	private int drawWidth;
    private int drawHeight;
    private int framenumber=0;
	
	/**
	 * Slots 0 to 3 hold the homogeneous input point, slots 4 to 7 receive the projected point.
	 */
	private float mScratch[] = new float[8];   // input point and projected point
		
	/**
	 * Sizes every icon from iconfile1 alone. If that file is missing, cropRect stays all zero and
	 * the draw size stays 0; if it cannot be decoded, the crop becomes 16 by 16 but the draw size
	 * still stays 0.
	 */
	public Hail(Context context, SqlManager sql, float display_density) {
	
		Hail.context = context;
		Hail.sql = sql;
		this.display_density = display_density;
		cc = new CoordinateConversion();
		
		// get storm object width/height
		BitmapFactory.Options opts = new BitmapFactory.Options();
	    opts.inScaled = false;
	    
	    if (cropRect != null) {
	    	
	    	File f = new File(Constants.appPath + iconfile1);
			if (f.exists() == false) {
				Log.e(LOG_TAG, "Unable to find texture " + f.getAbsolutePath());
			} else {
				
				 Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(),
							opts);

				 if (bitmap == null) {
					 	cropRect[0] = 0;
		    			cropRect[1] = 16;
		    			cropRect[2] = 16;
		    			cropRect[3] = -16;
				 } else {
				 
					try {
		    			cropRect[0] = 0;
		    			cropRect[1] = bitmap.getHeight();
		    			cropRect[2] = bitmap.getWidth();
		    			cropRect[3] = -bitmap.getHeight();
		    			drawWidth = (int) (cropRect[2] * display_density*icon_sizing_factor);
		    			drawHeight = (int) (-cropRect[3] * display_density*icon_sizing_factor);
		    			
		    			bitmap.recycle();
		    			
				 }catch (Exception e) {
					 	e.printStackTrace();
					 	Log.e(LOG_TAG, "Null pointer exception");
					}
			}
	    }

	} 
	}
	
	/**
	 * Replaces the arrays with the detections at the newest epoch for rda. With a null location or
	 * database, or data too old, count becomes 0, so Process and drawIcon skip every entry.
	 */
	public void loadLatest(Location location, String rda) {
	
		if (BUSY == true) {
			Log.d(LOG_TAG, "BUSY HAIL Obtaining "+rda);
			return;
		}
		
		BUSY=true;
		if (verbose==true)
			Log.d(LOG_TAG, "LOAD HAIL FOR "+rda);
		
		if((location != null)&&(sql!=null)) {
						
			 HAIL obj = new HAIL();
			 long start=HAIL.getMostRecentHailEpoch(sql.db, rda);
			 
			
				 
			 // Epochs are in seconds: with now at 1000000, a newest epoch of 999300 is below
			 // 999400 and counts as no recent hail.
			 if (start < System.currentTimeMillis()/1000 -600) {
				 // no recent hail data
				 count=0;
				 BUSY=false;
				 return;
			 }
			 count = obj.countHailEntries(sql.db, start, rda);

			if (verbose==true)
				Log.d(LOG_TAG, "LATEST Hail Entries " + count+ " at epochtime "+start+" and rda="+rda);

			ICONx = null;
			ICONy = null;
			ICONtype = null;
			inView = null;
			lats = null;
			lons = null;
			size = null;
			offsety = null;
			offsetx = null;
			justification = null;

			ICONx = new short[count];
			ICONy = new short[count];
			ICONtype = new short[count];
			inView = new boolean[count];

			lats = new float[count];
			lons = new float[count];
			size = new String[count];
			offsety = new int[count];
			offsetx = new int[count];
			justification = new short[count];

			Cursor cur = null;
				try { 
					// The site name is upper-cased with Locale.US and quoted by sqlEscapeString
					// before it is placed in the SQL text.
					cur = sql.rawQuery("SELECT * from HAIL where epochtime =" + start + " and rda = "+DatabaseUtils.sqlEscapeString(rda.toUpperCase(Locale.US)));
				} catch (Exception e) {
					Log.e(LOG_TAG, "Exception in Query " + e.toString());
					e.printStackTrace();
					try {
						cur.close();
				
					} catch (Exception e2) {
						e2.printStackTrace();
					}
					BUSY=false;
					return;
				}

			int x = 0;
			String ID = "";
			long epochtime = 0;
			double lat = 0;
			double lon = 0;
			short posh = 0;
			short poh = 0;
			String mesh = "";
			String RDA = "";

			while (cur.moveToNext()) {
				
				
				 ID = cur.getString(cur.getColumnIndex("storm_id"));
				 epochtime = cur.getLong(cur.getColumnIndex("epochtime"));
				 lat = cur.getDouble(cur.getColumnIndex("lat"));
				 lon = cur.getDouble(cur.getColumnIndex("lon"));
				 posh = cur.getShort(cur.getColumnIndex("posh"));
				 poh = cur.getShort(cur.getColumnIndex("poh"));
				 mesh = cur.getString(cur.getColumnIndex("mesh"));
				 RDA = cur.getString(cur.getColumnIndex("rda"));
				 short volscan=cur.getShort(cur.getColumnIndex("volscan"));

				// Thresholds are tested from weakest to strongest, so the last one met wins and
				// POSH outranks POH: poh 60 with posh 35 gives 1, then 2, then 3.
				short type = 0;
				if (poh >= 30) {
					type = 1;
				}
				if (poh >= 50) {
					type = 2;
				}
				if (posh >= 30) {
					type = 3;
				}
				if (posh >= 50) {
					type = 4;
				}

				if (verbose==true)
			      	Log.v(LOG_TAG, String
						.format(Locale.US, "HAIL DATA: ID=%s TIME=%d LAT=%.3f LON=%.3f POSH=%d POH %d MESH %s RDA %s TYPE=%d SCAN=%d", ID,
								epochtime, lat, lon, posh, poh, mesh, RDA, type, volscan));

				
				if (type >0) {	
					// Position is computed relative to the location passed in, not to
					// radarLocation.
					CoordinateConversion.XYLOC xy = cc.latLonToGl(location.getLatitude(), location.getLongitude(), lat, lon);
					// If the query returns more rows than count reported, the out-of-range write
					// is caught and logged and that row is dropped.
					try {
						lats[x] = (float) lat;
						lons[x] = (float) lon;
						size[x] = mesh;

						ICONx[x] = (short) (xy.y);
						ICONy[x] = (short) (xy.x);
						ICONtype[x] = type;
						// x advances only for stored rows, so rows below both thresholds leave no
						// gap in the filled prefix.
						x++;
					} catch (Exception e) {
						Log.e (LOG_TAG, "EXCEPTION "+e.toString());
						e.printStackTrace();
					}
				} 
			}
			
				try {
					cur.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				
			BUSY=false;
		} else {
			count = 0;
			BUSY=false;
		}
	
	}
	
	/**
	 * Variant selected by volume-scan number instead of epoch. It needs radarLocation from an
	 * earlier Process or UpdateView, does not touch lats, lons or size, and does not check or set
	 * BUSY.
	 */
	public void loadVolScanNumber(short volscanNo, String rda) {
		
		if(radarLocation!=null) {
					
			 HAIL obj = new HAIL();
			 count = obj.countHailEntries(sql.db, volscanNo, rda);

			if (verbose==true)
				Log.d(LOG_TAG, "Hail Entries " + count);

			ICONx = new short[count];
			ICONy = new short[count];
			ICONtype = new short[count];
			inView = new boolean[count];
		

			Cursor cur = null;
				try { 
					cur = sql.rawQuery("SELECT * from HAIL where volscan = " + volscanNo + " and rda = "+DatabaseUtils.sqlEscapeString(rda.toUpperCase(Locale.US)));
				} catch (Exception e) {
					Log.e(LOG_TAG, "Exception in Query " + e.toString());
					e.printStackTrace();
					try {
						cur.close();
					} catch (Exception e2) {
						e2.printStackTrace();
					}
					return;
				}

			String ID = "";
			long epochtime = 0;
			double lat = 0;
			double lon = 0;
			short posh = 0;
			short poh = 0;
			String mesh = "";
			String RDA = "";

			int x = 0;
			
			while (cur.moveToNext()) {
				 ID = cur.getString(cur.getColumnIndex("storm_id"));
				 epochtime = cur.getLong(cur.getColumnIndex("epochtime"));
				 lat = cur.getDouble(cur.getColumnIndex("lat"));
				 lon = cur.getDouble(cur.getColumnIndex("lon"));
				 posh = cur.getShort(cur.getColumnIndex("posh"));
				 poh = cur.getShort(cur.getColumnIndex("poh"));
				 mesh = cur.getString(cur.getColumnIndex("mesh"));
				 RDA = cur.getString(cur.getColumnIndex("rda"));
				 short volscan=cur.getShort(cur.getColumnIndex("volscan"));

				if (verbose==true)
					Log.v(LOG_TAG, String
						.format(Locale.US, "HAIL DATA: ID=%s TIME=%d LAT=%.3f LON=%.3f POSH=%d POH %d MESH %s RDA %s VOLSCAN %d", ID,
								epochtime, lat, lon, posh, poh, mesh, RDA, volscan));

				short type = 0;
				if (poh >= 30) {
					type = 1;
				}
				if (poh >= 50) {
					type = 2;
				}
				if (posh >= 30) {
					type = 3;
				}
				if (posh >= 50) {
					type = 4;
				}

				if (type >0) {	
					// Coordinates are taken relative to radarLocation, the last location given to
					// Process.
					CoordinateConversion.XYLOC xy = cc.latLonToGl(radarLocation.getLatitude(), radarLocation.getLongitude(), lat, lon);
					try {

						ICONx[x] = (short) (xy.y);
						ICONy[x] = (short) (xy.x);
						ICONtype[x] = type;
						x++;
					} catch (Exception e) {
						Log.e (LOG_TAG, "EXCEPTION "+e.toString());
						e.printStackTrace();
					}
				} 
			}
		try {
			cur.close();
		} catch (Exception e2) {
			e2.printStackTrace();
		}
				
		}
	}
	
	
/**
 * Deletes any earlier textures, then uploads the four icon files in type order. A missing file
 * stops the load and texturesLoaded keeps the value returned by invalidateTexture, so unless that
 * is true drawIcon tries again on a later frame.
 */
private void loadGLTexture(GL10 gl) {
		
		if (TEXTURES_LOADING == true)
			return;

		TEXTURES_LOADING = true;

		// get rid of earlier textures, if they exist
		texturesLoaded=TextureOperations.invalidateTexture(gl, textures);
	
		if (verbose==true)
			Log.d(LOG_TAG, "Load GL Texture");

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inScaled = false;

			File f = new File(Constants.appPath + iconfile1);
			if (f.exists() == false) {
				Log.e(LOG_TAG, "Unable to find texture " + f.getAbsolutePath());
				TEXTURES_LOADING = false;
				return;
			}
			Bitmap bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(),
					opts);
			// Each bitmap is recycled right after upload, so the textures array holds the only
			// copy.
			textures[0] = TextureOperations.loadTextureFromBitmapFast(gl, bitmap);
			bitmap.recycle();

			File f2 = new File(Constants.appPath + iconfile2);
			if (f2.exists() == false) {
				Log.e(LOG_TAG, "Unable to find texture " + f2.getAbsolutePath());
				TEXTURES_LOADING = false;
				return;
			}
			bitmap = BitmapFactory.decodeFile(f2.getAbsolutePath(), opts);
			textures[1] = TextureOperations.loadTextureFromBitmapFast(gl, bitmap);
			bitmap.recycle();
		
			File f3 = new File(Constants.appPath + iconfile3);
			if (f3.exists() == false) {
				Log.e(LOG_TAG, "Unable to find texture " + f3.getAbsolutePath());
				TEXTURES_LOADING = false;
				return;
			}
			bitmap = BitmapFactory.decodeFile(f3.getAbsolutePath(), opts);
			textures[2] = TextureOperations.loadTextureFromBitmapFast(gl, bitmap);
			bitmap.recycle();
		
			File f4 = new File(Constants.appPath + iconfile4);
			if (f4.exists() == false) {
				Log.e(LOG_TAG, "Unable to find texture " + f4.getAbsolutePath());
				TEXTURES_LOADING = false;
				return;
			}
			bitmap = BitmapFactory.decodeFile(f4.getAbsolutePath(), opts);
			textures[3] = TextureOperations.loadTextureFromBitmapFast(gl, bitmap);
			bitmap.recycle();
		
			texturesLoaded = true;
			TEXTURES_LOADING = false;
			
}
public void beginDrawing(GL10 gl) {
		
		
	}

	/**
	 * This draws the image 
	 * 
	 * @param gl  GL object
	 */
	public void draw(GL10 gl, int x, int y) {
		
		// draw the image in 2d
			
		gl.glEnable(GL10.GL_TEXTURE_2D);
		((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);
		((GL11Ext) gl).glDrawTexiOES(x, y, 0, drawWidth, drawHeight);
		
		// Texturing is switched on and off around a single icon, so the caller must bind the
		// texture before each call, as drawIcon does.
		gl.glDisable(GL10.GL_TEXTURE_2D);
}



	/**
	 * Must run on the GL thread, since the first call after a texture unload also uploads the
	 * textures there.
	 */
	public void drawIcon(GL10 gl) {
		
		if (okToPlot == false) {
			return;
		}
		if (texturesLoaded==false) {
			loadGLTexture(gl);
		}

		for (int i = 0; i < count; i++) {
			
			if (inView[i] == false)
				continue;
			
			if (ICONtype[i] == 0)
				continue;
			
			// The type selects the texture: type 3 binds textures[2], the iconfile3 image.
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[ICONtype[i]-1]);
			
			draw(gl, ICONx[i], ICONy[i]);
				
		}
	}

	/**
	 * texturesLoaded takes the value returned by invalidateTexture, which decides whether drawIcon
	 * reloads.
	 */
	public void unloadTextures(GL10 gl) {
		
		texturesLoaded=TextureOperations.invalidateTexture(gl, textures);
	}

	/**
	 * Zeros every entry and clears okToPlot, hiding the layer until the next Process.
	 */
	public void ClearVbb() {
		
		okToPlot=false;
		for (int i = 0; ICONx != null && i<ICONx.length; i++) {
			ICONx[i]=0;
			ICONy[i]=0;
			ICONtype[i]=0;
			inView[i]=false;
		}
	}

	/**
	 * x and y are the icon's lower-left corner; a 50-pixel margin on the left and bottom keeps
	 * partly visible icons: x = -40 passes, x = -60 fails, and x equal to X still passes.
	 */
	private boolean CheckInView(int x, int y,  int X, int Y) {
		if (x < -50)
			return false;
		if (x > X)
			return false;
		if (y < -50)
			return false;
		if (y > Y)
			return false;

		return true;
	}
	
	
	/**
	 * Main refresh. loadLatest must run first because a previous call overwrote ICONx and ICONy
	 * with pixel positions, and projecting those again would misplace the icons.
	 */
	public void Process(Projector mProjector, Location location,
			int width, int height, short volscanNo, String rda) { 
		// main routine for initting the drawing buffer

		if ((mProjector==null)||(rda==null))
			return; 
		
		loadLatest(location, rda) ;
		
		okToPlot = false;
		
		screenWidth=width;
		screenHeight=height;
		radarLocation=location;

		int num_in_view = 0;
		
		for (int i = 0; i < count; i++) {
			
				if (i >= count)
					break;

				// w = 1 so the point projects as a position rather than a direction.
				mScratch[0] = (float) ICONx[i];
				mScratch[1] = (float) ICONy[i];
				mScratch[2] = 0;
				mScratch[3] = 1;

				// Writes the projected point into slots 4 to 7 of the same array.
				mProjector.project(mScratch, 0, mScratch, 4);

				float x = mScratch[4];
				float y = mScratch[5];
				// Shifts from icon centre to lower-left corner: projected x 300 with drawWidth 25
				// gives 300 - 12.5 = 287.5, truncated to 287.
				int xf= (int)(x-drawWidth*0.5f);
				int yf= (int)(y-drawHeight*0.5f);

				inView[i]=CheckInView(xf, yf, screenWidth, screenHeight);

				
				// Only visible entries get pixel coordinates; others keep map coordinates, which
				// drawIcon never uses because inView is false.
				if (inView[i] == true) {
					num_in_view++;
					ICONx[i] = (short) xf;
					ICONy[i] = (short) yf;
				}
		}
		if (verbose==true)
			Log.d(LOG_TAG, "In View " + num_in_view + " Total " + count);

		okToPlot = true;
	}
	

	/**
	 * Stores the view and location, then delegates to Process, which stores them again.
	 */
	public void UpdateView(Projector mProj, 
			Location loc, int width, int height, short volscanNo, String rda) {
		
		
		radarLocation=loc;
		screenWidth=width;
		screenHeight=height;
		Process(mProj, radarLocation, screenWidth,
				screenHeight, volscanNo, rda);		

	}
	
	/**
	 * Loads every line of the file into the HAIL table inside one transaction. Field 1 is parsed
	 * as a long, fields 4 and 5 as doubles, fields 6, 7 and 2 as shorts, and fields 3, 0 and 8 are
	 * passed as text.
	 */
	public void readHailFile(SqlManager sql, String filename) {
		
		String filepath = Constants.appPath + "radarData/"+ filename;
		
		if (verbose==true)
			Log.d(LOG_TAG,"Decoding "+filepath);
		

		DataInputStream in = null;

		HAIL obj = new HAIL();

		File file = new File(filepath);
		if (file.exists() == false) {
			if (verbose==true)
				Log.i(LOG_TAG, "File Not Found " + filepath);
			return;
		}

		try {
			FileInputStream fstream = new FileInputStream(filepath);
			in = new DataInputStream(fstream);
			BufferedReader br = new BufferedReader(new InputStreamReader(in));

			sql.db.beginTransaction();

			String strLine = "";
			while ((strLine = br.readLine()) != null) {

				// load data into database
				String[] packetptrs = Tools.BreakPacket(strLine, ",");
				
				
				// A line with too few fields or a bad number throws a RuntimeException, which
				// skips setTransactionSuccessful, so endTransaction rolls back every line already
				// inserted from this file.
				obj.insertHailRecord(sql.db, 
						Long.parseLong(packetptrs[1].trim()), 
						packetptrs[3], 
						packetptrs[0], 
						Double.parseDouble(packetptrs[4].trim()), 
						Double.parseDouble(packetptrs[5].trim()), 
						Short.parseShort(packetptrs[6].trim()), 
						Short.parseShort(packetptrs[7].trim()),
						packetptrs[8], 
						Short.parseShort(packetptrs[2].trim()));
				
				
			}
			sql.db.setTransactionSuccessful();
			in.close();

		} catch (FileNotFoundException e) {
			if (verbose==true)
				Log.e(LOG_TAG,"File Not Found "+filepath);
			e.printStackTrace();

		} catch (IOException e) {
			try {
				in.close();
			} catch (IOException e1) {
				Log.e(LOG_TAG, "IOException "+e1.toString());
				e1.printStackTrace();
			}
			e.printStackTrace();
		} catch (RuntimeException e) {
			// Malformed line; the finally block closes the stream
			Log.e(LOG_TAG, "Parse error " + e.toString());
		} finally {
			// Ends the transaction on every path; it commits only if setTransactionSuccessful was
			// reached.
			sql.db.endTransaction();
			if (in != null) {
				try {
					in.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}

		}
	}

	/**
	 * Returns the fields of the detection nearest to the touch, with VALID true only when it lies
	 * within TOUCH_TOLERANCE metres and has POH above 0. Example: nearest at 1200 m, tolerance
	 * 2000, POH 40 gives VALID true.
	 */
	public Bundle GetClosest(String rda, Location touchloc, float TOUCH_TOLERANCE ) {
		
		Bundle b = new Bundle();

		if (touchloc == null) {
			return b;
		}
	
		if (sql.db==null)
			return b;
		
		float closest=999999;
		Location testloc = new Location("");
	
		long start=HAIL.getMostRecentHailEpoch(sql.db, rda);
		

		// Uses the same 600-second freshness rule as loadLatest, so a touch never matches icons
		// that loadLatest did not load.
		if (start < System.currentTimeMillis()/1000 -600) {
			// no recent hail data
			b.putBoolean("VALID", false);
			return b;
		}
		
		 Cursor cur = null;
			try {
				 cur = sql.rawQuery("SELECT * from HAIL where epochtime = " + start + " and rda = "+DatabaseUtils.sqlEscapeString(rda.toUpperCase(Locale.US)));
			} catch (Exception e) {
				Log.e(LOG_TAG, "Exception in Query "+e.toString());
				e.printStackTrace();
				b.putBoolean("VALID", false);
				return b;
			}

		while (cur.moveToNext()) {
			
			
			testloc.setLongitude(cur.getDouble(cur.getColumnIndex("lon")));
			testloc.setLatitude(cur.getDouble(cur.getColumnIndex("lat")));
			// distanceTo gives metres, so the distance checks below and TOUCH_TOLERANCE are in
			// metres.
			float d=testloc.distanceTo(touchloc);
			if (d<closest) {
				closest=d;
				b.putString("ID", cur.getString(cur.getColumnIndex("storm_id")));
				b.putShort("POH", cur.getShort(cur.getColumnIndex("poh")));
				b.putShort("POSH", cur.getShort(cur.getColumnIndex("posh")));
				b.putString("MESH", cur.getString(cur.getColumnIndex("mesh")));
				b.putShort("VOLSCAN", cur.getShort(cur.getColumnIndex("volscan")));
			}
		}
		try {
			cur.close();
		} catch (Exception e2) {
			e2.printStackTrace();
		}
		
		// Nothing within 300 km, including an empty result where closest stays 999999, marks the
		// touch invalid.
		if (closest>300000) {
			b.putBoolean("VALID", false);
			return b;
		} 
		
		
		if ((closest<TOUCH_TOLERANCE)&&(b.getShort("POH")>0)) {
			b.putBoolean("VALID", true);
		} else {
			b.putBoolean("VALID", false);
		}
		return b;
		
	}
	

}
