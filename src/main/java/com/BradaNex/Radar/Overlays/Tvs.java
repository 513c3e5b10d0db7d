package com.BradaNex.Radar.Overlays;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.BradaNex.Radar.Full.Constants;
import com.BradaNex.Radar.Full.CoordinateConversion;
import com.BradaNex.Radar.Full.Projector;
import com.BradaNex.Radar.Full.Tools;
import com.BradaNex.Sql.SqlManager;
import com.BradaNex.Sql.TVS;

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

//=====================================================
// TVS ICONS
// Supports direct loading from CSV format TVS file
//=====================================================
public class Tvs {

	private int count;                     // how many tvs entries in this scan
	private short[] ICONx;                  // list containing x-component of icon locations
	private short[] ICONy;                  // y-component list
	private short[] ICONtype;               // type of icon to draw (0=none, 1=tvs, 2=etvs)
	private boolean[] inView;               // if icon is in view set to true
	private int[] textures = { 0, 0 };
	private boolean texturesLoaded;
	private static String iconfile6 = "icons/tvs_a.png";
	private static String iconfile7 = "icons/etvs_a.png";
	public boolean okToPlot;
	private static float icon_sizing_factor = 0.2f;// This is an arbitary sizing of the icon to give good scaling for various pixel densities
	private Location loc;
	private int screenWidth;
	private int screenHeight;
	private CoordinateConversion cc;
	private static Context context;
	private SqlManager sql;
	private String WRKFILE;
	private boolean TEXTURES_LOADING;
	private boolean BUSY;
	private float display_density;
	private static String LOG_TAG = Tvs.class.getSimpleName();
	private boolean verbose = false;
	private int framenumber = 0;
	/**
	 * Entries 0..3 hold the homogeneous input point (w = 1) and entries 4..7 receive the projected
	 * result. The array is reused on every pass.
	 */
	private float[] mScratch = new float[8];
	private int[] cropRect = new int[4];
	private int drawWidth;
	private int drawHeight;

	// Constructor
	public Tvs(Context ctext, SqlManager s, float dispdens) {
		display_density = dispdens;
		context = ctext;
		sql = s;
		cc = new CoordinateConversion();
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inScaled = false;


		File file = new File(Constants.appPath + iconfile6);
		if (!file.exists()) {
			Log.e(LOG_TAG, "Unable to find texture " + file.getAbsolutePath());
		} else {
			Bitmap dummy = BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
			if (dummy == null) {
				// When the icon cannot be decoded, a 16 by 16 crop is used; the negative fourth
				// entry flips the image vertically, as in the decoded case.
				cropRect[0] = 0;
				cropRect[1] = 16;
				cropRect[2] = 16;
				cropRect[3] = -16;
			} else {
				try {

					cropRect[0] = 0;
					cropRect[1] = dummy.getHeight();
					cropRect[2] = dummy.getWidth();
					// The crop rectangle starts at the bottom row with a negative height, so
					// glDrawTexiOES draws the top-down bitmap upright.
					cropRect[3] = -dummy.getHeight();
					// The draw size scales the bitmap by density and the sizing factor. For
					// example, a 64 px icon at density 2.0 gives 64 * 2.0 * 0.2 = 25.6, which
					// truncates to 25.
					drawWidth = (int) ((float) cropRect[2] * display_density * icon_sizing_factor);
					drawHeight = (int) ((float) (-cropRect[3]) * display_density * icon_sizing_factor);
					dummy.recycle();
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(LOG_TAG, "Null pointer exception");
				}
			}

		}
	}

	/**
	 * loadLatest
	 * This is designed to obtain the latest tvs data from the SQL database
	 * @param l location of the radar site
	 * @param rda string site id
	 */
	public void loadLatest(Location l, String rda) {
		// A call made while a load is in progress returns at once and leaves the previous arrays
		// and count in place.
		if (BUSY) {
			Log.d(LOG_TAG, "BUSY HAIL Obtaining " + rda);
		} else {
			BUSY = true;
			if ((l == null) || (sql == null)) {
				count = 0;
				BUSY = false;
			} else {
				TVS T = new TVS();

				// OBTAIN HIGHEST VOLSCAN NUMBER IN TVS TABLE
				long ts = T.getMostRecentTVSEpoch(sql.db, rda);
			/* THIS IS TO KEEP FROM LOADING UP OLD REPEATS  WHICH WILL BE BAD MOJO!!!! */
			/*   10 minutes in seconds */
				long ttl = ((System.currentTimeMillis()) / (1000)) - 600;
				// Epochs are in seconds. If the newest TVS epoch is older than 600 s before now,
				// count becomes 0 and nothing is drawn.
				if (ts < ttl) {
					count = 0;
					BUSY = false;
				} else {
					// THEN we have up to date TVS to get
					// QUERY HOW MANY WE ARE GETTING
					count = T.countTVSEntries(sql.db, ts, rda);
					if (verbose) {
						Log.d(LOG_TAG, "LATEST TVS Entries " + count + " at epochtime " + ts + " and rda=" + rda);
					}


					// SHOULD CLEAR THEM HERE?
					ICONx = null;
					ICONy = null;
					ICONtype = null;
					inView = null;
					// The arrays are sized from the counted rows. With a count of 0 they are empty
					// and nothing is drawn.
					ICONx = new short[count];
					ICONy = new short[count];
					ICONtype = new short[count];
					inView = new boolean[count];
					int i = 0;
					Cursor cur = null;

					try {
						// The site id is upper-cased and its single quotes are doubled to form the
						// SQL string literal.
						cur = sql.rawQuery("SELECT * from TVS where epochtime =" + ts + " and rda = '" + rda.toUpperCase().replace("'", "''") + "'");
					} catch (Exception e) {
						Log.e(LOG_TAG, "Exception in Query " + e.toString());
						e.printStackTrace();
						try {
							cur.close();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
						BUSY = false;
						return;
					}


					while (cur.moveToNext()) {
						String ID = cur.getString(cur.getColumnIndex("storm_id"));
						long time = cur.getLong(cur.getColumnIndex("epochtime"));
						double lat = cur.getDouble(cur.getColumnIndex("lat"));
						double lon = cur.getDouble(cur.getColumnIndex("lon"));
						String rda1 = cur.getString(cur.getColumnIndex("rda"));
						short volscan = cur.getShort(cur.getColumnIndex("volscan"));
						short TVStype = cur.getShort(cur.getColumnIndex("TVSTYPE"));
						if (verbose) {
							Log.v(LOG_TAG, String.format(Locale.US, "TVS DATA: ID=%s TIME=%d LAT=%.3f LON=%.3f TYPE=%d  RDA=%s SCAN=%d", ID, time, lat, lon, TVStype, rda1, volscan));
						}
						if (TVStype > 0) {
							CoordinateConversion.XYLOC vals = cc.latLonToGl(l.getLatitude(), l.getLongitude(), lat, lon);
							try {
								// ICONx takes the y field of the conversion result and ICONy takes
								// the x field. Keep this swap in step with latLonToGl.
								ICONx[i] = (short) vals.y;
								ICONy[i] = (short) vals.x;

								if (TVStype == 1) {
									ICONtype[i] = 1;
								} else if (TVStype == 2) {
									ICONtype[i] = 2;
								}
								// The slot index advances only for rows with a type above 0, so
								// the trailing slots keep type 0 and drawIcon skips them. A type
								// other than 1 or 2 also takes a slot but stays type 0. A row past
								// the counted size throws, is logged and is dropped.
								i++;
							} catch (Exception e) {
								Log.e(LOG_TAG, "EXCEPTION " + e.toString());
								e.printStackTrace();
							}
						}

					}
					try {
						cur.close();
					} catch (Exception ex) {
						ex.printStackTrace();
					}

					BUSY = false;
				}
			}
		}

	} // loadLatest

	/**
	 * This does nothing until Process has stored a location.
	 */
	public void loadVolScanNumber(short volscan, String rda) {
		if (loc != null) {
			TVS T = new TVS();
			// QUERY HOW MANY WE ARE GETTING
			count = T.countTVSEntries(sql.db, volscan, rda);
			if (verbose) {
				Log.d(LOG_TAG, "TVS Entries " + count);
			}


			// SHOULD CLEAR THEM HERE?
			ICONx = new short[count];
			ICONy = new short[count];
			ICONtype = new short[count];
			inView = new boolean[count];
			int i = 0;
			Cursor cur = null;

			try {
				cur = sql.rawQuery("SELECT * from TVS where volscan = " + volscan + " and rda = '" + rda.toUpperCase().replace("'", "''") + "'");
			} catch (Exception e) {
				Log.e(LOG_TAG, "Exception in Query " + e.toString());
				e.printStackTrace();
				try {
					cur.close();
					return;
				} catch (Exception ex) {
					ex.printStackTrace();
					return;
				}
			}
			while (cur.moveToNext()) {
				String ID = cur.getString(cur.getColumnIndex("storm_id"));
				long time = cur.getLong(cur.getColumnIndex("epochtime"));
				double lat = cur.getDouble(cur.getColumnIndex("lat"));
				double lon = cur.getDouble(cur.getColumnIndex("lon"));
				short TVStype = cur.getShort(cur.getColumnIndex("TVSTYPE"));
				String rda1 = cur.getString(cur.getColumnIndex("rda"));
				short volscan1 = cur.getShort(cur.getColumnIndex("volscan"));
				if (verbose) {
					Log.v(LOG_TAG, String.format(Locale.US, "TVS DATA: ID=%s TIME=%d LAT=%.3f LON=%.3f TYPE=%d POH %d RDA %s VOLSCAN %d", ID, time, lat, lon, TVStype, rda1, volscan1));
				}
				if (TVStype > 0) {
					CoordinateConversion.XYLOC vals = cc.latLonToGl(loc.getLatitude(), loc.getLongitude(), lat, lon);
					try {
						ICONx[i] = (short) vals.y;
						ICONy[i] = (short) vals.x;

						if (TVStype == 1) {
							ICONtype[i] = 1;
						} else if (TVStype == 2) {
							ICONtype[i] = 2;
						}
						i++;
					} catch (Exception e) {
						Log.e(LOG_TAG, "EXCEPTION " + e.toString());
						e.printStackTrace();
					}
				}

			}
			try {
				cur.close();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}
	}

	/**
	 * Load the textures
	 * 
	 * @param gl - The GL10 interface.
	 */
	private void loadGLTexture(GL10 gl) {
		// The flag keeps a second call from starting a load. texturesLoaded turns true only after
		// both icons are uploaded, so a missing file makes drawIcon try again on the next frame.
		if (!TEXTURES_LOADING) {
			TEXTURES_LOADING = true;
			// loading texture
			texturesLoaded = TextureOperations.invalidateTexture(gl, textures);
			if (verbose) {
				Log.d(LOG_TAG, "Load GL Texture");
			}
            /* ICON TYPE 1 */
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inScaled = false;

			File file = new File(Constants.appPath + iconfile6);
			if (!file.exists()) {
				Log.e(LOG_TAG, "Unable to find texture " + file.getAbsolutePath());
				TEXTURES_LOADING = false;
			} else {
				Bitmap dummy = BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
				// textures[0] holds the type 1 icon and textures[1] the type 2 icon. drawIcon
				// selects the texture as ICONtype - 1.
				textures[0] = TextureOperations.loadTextureFromBitmapFast(gl, dummy);
				dummy.recycle();

            /* ICON TYPE 2 */
				file = new File(Constants.appPath + iconfile7);
				if (!file.exists()) {
					Log.e(LOG_TAG, "Unable to find texture " + file.getAbsolutePath());
					TEXTURES_LOADING = false;
				} else {
					dummy = BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
					textures[1] = TextureOperations.loadTextureFromBitmapFast(gl, dummy);
					dummy.recycle();
					texturesLoaded = true;
					TEXTURES_LOADING = false;
				}
			}
		}
	}

	public void beginDrawing(GL10 gl) {
	}

	public void draw(GL10 gl, int x, int y) {
		// This needs GL11 and the OES draw_texture extension. x and y are window coordinates of
		// the icon's bottom-left corner.
		gl.glEnable(GL10.GL_TEXTURE_2D);
		((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D,  GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);
		((GL11Ext) gl).glDrawTexiOES(x, y, 0, drawWidth, drawHeight);
		gl.glDisable(GL10.GL_TEXTURE_2D);
	}

	public void drawIcon(GL10 gl) {
		if (okToPlot) {
			if (!texturesLoaded) {
				loadGLTexture(gl);
			}
			for (int i = 0; i < count; i++) {
				if ((inView[i] == true) && (ICONtype[i]!=0)) {
					gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[(int) (ICONtype[i] - 1)]);
					draw(gl, ICONx[i], ICONy[i]);
				}
			}
		}
	}

	public void unloadTextures(GL10 gl) {
		texturesLoaded = TextureOperations.invalidateTexture(gl, textures);
	}

	public void ClearVbb() {
		okToPlot = false;
		// Call this only after a load has allocated the arrays.
		for (int i = 0; i < ICONx.length; i++) {
			ICONx[i] = 0;
			ICONy[i] = 0;
			ICONtype[i] = 0;
			inView[i] = false;
		}
	}

	/**
	 * CheckInView
	 * @param destx			Destination x position
	 * @param desty			Destination y position
	 * @param screenWidth 	The width of the View.
	 * @param screenHeight 	the height of the View.
	 * @return true if inside else false.
	 */
	private boolean CheckInView(int destx, int desty, int screenWidth, int screenHeight) {
		// The -50 margin keeps icons that hang partly off the left or bottom edge. The right and
		// top edges get no margin.
		if ((destx >= -50) && (destx <= (screenWidth)) && (desty >= -50) && (desty <= (screenHeight)))
			return true;
		else
			return false;
	}


	/**
	 * Process
	 * This will scale the location of the tvs onto the display
	 * @param loc A Location, assumed to represent the location of the radar site
	 * @param w	The width of this View.
	 * @param h	the height of this View.
	 */
	public void Process(Projector projector, Location loc, int w, int h, short volscan, String rda) {
		if ((projector != null) && (rda != null)) {
			// Each pass reloads from the database, because the loop below overwrites the loaded GL
			// positions in place with screen positions. Out-of-view entries keep their GL
			// positions but are not drawn.
			loadLatest(loc, rda);
			// drawIcon draws nothing while the arrays are being converted.
			okToPlot = false;
			this.screenWidth = w;
			this.screenHeight = h;
			this.loc = loc;
			int inview = 0;
			for (int ix = 0; ix < count; ix++) {
				if (ix < count) {  // SAFER TO MAKE SURE A BOUNDS OVERFLOW DOESN'T HAPPEN
					mScratch[0] = ICONx[ix];
					mScratch[1] = ICONy[ix];
					mScratch[2] = 0.0f;
					mScratch[3] = 1.0f;
					projector.project(mScratch, 0, mScratch, 4);
					// Subtracting half the draw size centres the icon on the point. For example,
					// with drawWidth 25 a projected x of 100.0 becomes (int) 87.5 = 87.
					int tempx = (int) (mScratch[4] - (drawWidth * 0.5f));
					int tempy = (int) (mScratch[5] - (drawHeight * 0.5f));
					inView[ix] = CheckInView(tempx, tempy, screenWidth, screenHeight);
					if (inView[ix]) {
						inview++;
						// The screen values fit in a short only because in-view values lie within
						// the screen bounds.
						ICONx[ix] = (short) tempx;
						ICONy[ix] = (short) tempy;
					}
				}
			}
			if (verbose) {
				Log.d(LOG_TAG, "In View " + inview + " Total " + count);
			}
			okToPlot = true;
		}
	}

	/**
	 * UpdateView
	 * Just calc on location and size that has been established
	 */
	public void UpdateView(Projector projector, Location loc, int w, int h, short volscan, String rda) {
		this.loc = loc;
		this.screenWidth = w;
		this.screenHeight = h;
		Process(projector, this.loc, this.screenWidth, this.screenHeight, volscan, rda);
	}

	/**
	 * readTvsFile
	 * Given an sql reference and a filename that has standard TVS output this will parse through and 
	 * insert the data into the sql database.
	 * @param sql database reference to sql in main
	 * @param filename is file name
	 */
	public void readTvsFile(SqlManager sql, String filename) {
		String filepath = Constants.appPath + "radarData/" + filename;
		DataInputStream in = null;
		FileInputStream fstream;
		File F = new File(filepath);
		if (!F.exists()) {
			if (verbose) {
				Log.d(LOG_TAG, "File Not Found " + filepath);
			}
		} else {
			Tools T = new Tools(LOG_TAG);
			TVS tvs = new TVS();


			try {
				fstream = new FileInputStream(filepath);
				in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String strLine;
				int recordNum = 0;
				// All inserts share one transaction. A line that fails to parse, including one
				// with fewer than 10 fields, is logged and skipped. An IOException skips
				// setTransactionSuccessful, so endTransaction rolls back every insert.
				sql.db.beginTransaction();
				while ((strLine = br.readLine()) != null) {
					String myData[] = T.BreakPacket(strLine, ",");

					try {
						// Field 1 is the epoch, 2 the type, and 4 and 5 are latitude and
						// longitude. Fields 6 to 9 are the four short values passed on in order.
						long myEpoch = Long.parseLong(myData[1].trim());
						double myLat = Double.parseDouble(myData[4].trim());
						double myLon = Double.parseDouble(myData[5].trim());
						short myPower = Short.parseShort(myData[6].trim());
						short myLLDV = Short.parseShort(myData[7].trim());
						short myAVGDV = Short.parseShort(myData[8].trim());
						short myMDV = Short.parseShort(myData[9].trim());
						short myType = Short.parseShort(myData[2].trim());
						tvs.insertTVSRecord(sql.db, myEpoch, myData[0], myData[3], myLat, myLon, myPower, myLLDV, myAVGDV, myMDV, myType);

						recordNum++;
						if (verbose) {
							Log.d(LOG_TAG, strLine);
						}
					} catch (Exception e) {
						e.printStackTrace();
						Log.e(LOG_TAG, "TVS insert exception on " + strLine);
					}
				}
				in.close();
				sql.db.setTransactionSuccessful();

			} catch (FileNotFoundException e1) {
				if (verbose)
					Log.e(LOG_TAG, "File Not Found " + filepath);
				e1.printStackTrace();
			} catch (IOException e2) {
				try {
					in.close();
				} catch (IOException ex) {
					Log.e(LOG_TAG, "IOException " + ex.toString());
					ex.printStackTrace();
				}
				e2.printStackTrace();
			} finally {
				sql.db.endTransaction();
			}
		}
	}


	/**
	 * Obtain the vortex details for this touch point
	 *
	 * @param rda         string site id
	 * @param touchloc    location of touch point on the screen
	 * @param touchtolerance    float max tolerance for search in list
	 * @return  bundle    where position let's us know if we found a hit in the data list or not.
	 */
	public Bundle GetClosest(String rda, Location touchloc, float touchtolerance) {
		Bundle b = new Bundle();
		Cursor cur = null;
		if ((touchloc != null) && (null != sql.db)) {
			TVS T = new TVS();
			// Distances come from Location.distanceTo in metres. If there are no rows, the
			// distance stays at 999999, which is above the 300000 cap, so VALID is false.
			float wdist = 999999;
			Location testloc = new Location("");
			// SOURCE THE TVS BY THE MOST RECENT TTL
			long ts = T.getMostRecentTVSEpoch(sql.db,rda);
			long ttl = ((System.currentTimeMillis()) / (1000)) - 600;
			if (ts < ttl) {
				b.putBoolean("VALID", false);
			} else {
				try{
					// THEN we have up to date TVS to get
					cur = sql.rawQuery("SELECT * from TVS where epochtime = " + ts + " and rda = '" + rda.toUpperCase().replace("'", "''") + "'");
				} catch(Exception e){
					Log.e(LOG_TAG, "Exception in Query " + e.toString());
					e.printStackTrace();
					try {
						cur.close();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					b.putBoolean("VALID", false);
					return b;
				}

				while (cur.moveToNext()) {
					testloc.setLongitude(cur.getDouble(cur.getColumnIndex("lon")));
					testloc.setLatitude(cur.getDouble(cur.getColumnIndex("lat")));
					float dist = testloc.distanceTo(touchloc);
					if (dist < wdist) {
						wdist = dist;
						b.putString("ID", cur.getString(cur.getColumnIndex("storm_id")));
						b.putShort("TYPE", cur.getShort(cur.getColumnIndex("TVSTYPE")));
						b.putShort("LLDV", cur.getShort(cur.getColumnIndex("LLDV")));
						b.putShort("AVGDV", cur.getShort(cur.getColumnIndex("AVGDV")));
						b.putShort("MDV", cur.getShort(cur.getColumnIndex("MDV")));
						b.putShort("VOLSCAN", cur.getShort(cur.getColumnIndex("volscan")));
					}
				}
				try {
					cur.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}

				// ID and the other fields describe the nearest row even when VALID is false. VALID
				// is true only when that row is within touchtolerance and under 300000 m.
				if (wdist > 300000){
					b.putBoolean("VALID", false);
				} else if (wdist < touchtolerance) {
					b.putBoolean("VALID", true);
				} else {
					b.putBoolean("VALID", false);
				}
			}

		}
		return b;
	}


}
