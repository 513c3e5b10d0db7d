package com.BradaNex.Radar.Overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import com.BradaNex.Internet.PYKFile;
import com.BradaNex.Radar.Full.Constants;
import com.BradaNex.Radar.Full.CoordinateConversion;
import com.BradaNex.Radar.Full.ExternalFileManager;
import com.BradaNex.Radar.Full.Projector;
import com.BradaNex.Radar.Full.Tools;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * Reads the per-radar cell track file, turns each cell's track into a GL line strip, and projects
 * each track point to the screen for icon drawing.
 */
public class AHScitPlotter  {
	
private static ByteBuffer vbb;
private ShortBuffer vertexBuffer;

private float alpha;
private float blue;
private float green;
private float red;
private int lineWidth;
private int screenWidth;
private int screenHeight;

private boolean verbose = false;

final String LOG_TAG = AHScitPlotter.class.getSimpleName();


private static final int baselinewidth = 1;
public float SIZE = .3f;



/**
 * Both limits size every array below. With 75 cells of 5 points, the icon arrays hold 375 slots
 * and the vertex buffer holds 750 shorts.
 */
private static int pointsInTrack = 5;
private int maxCells = 75;
float latvalues[][] = new float[maxCells][pointsInTrack];
float lonvalues[][] = new float[maxCells][pointsInTrack];

private float density;
private Context mContext;
private Location radarLocation;
public boolean okToPlot = false;
private int[] textures = new int[1];
private int drawWidth;					//Cached Icon Width
private int drawHeight;					//Cached Icon Height
private int cellCount = 0;
private final Semaphore scitSemaphore = new Semaphore(1, true);

private static String iconfile1 = "icons/cellpoint_a.png";  //Cell point icon


	public class LinePoints implements Comparable<LinePoints> {

		@Override
		public int compareTo(LinePoints arg0) {
			return 0;
		}

		private String cellId;
		private long epochtime;
		private short heading;
		private short speed;



		private float latitude[] = new float[pointsInTrack];
		private float longitude[] = new float[pointsInTrack];


		public void ScitData(String cellID, float latarray[], float lonarray[], long epochtime, short heading, short speed) {
			cellId = cellID;
			latitude = latarray;
			longitude = lonarray;
			this.epochtime = epochtime;
			this.heading = heading;
			this.speed = speed;
		}

		/**
		 * Keys here are "dir" and "spd", unlike "DIR" and "SPD" in ReturnClosestCellData.
		 */
		public Bundle getDirection() {
			Bundle scitdir = new Bundle();
			scitdir.putShort("dir", heading);
			scitdir.putShort("spd", speed);
			return scitdir;
		}

		public float[] getLatitude() {
			return latitude;
		}

		public float[] getLongitude() {
			return longitude;
		}
	}

	public class TexturePoints implements Comparable<TexturePoints> {

		@Override
		public int compareTo(TexturePoints arg0) {
			return 0;
		}

		private String cellId;
		private short x;
		private short y;

		public void setTexturePoints(String cellId, short locx, short locy) {
			this.cellId = cellId;
			x = locx;
			y = locy;
		}

	}

ArrayList<LinePoints> cfa = new ArrayList<LinePoints>();


public boolean FEATURE_ENABLED = false;

public String ahkey = "";
public String currentSelectedRadar = "";
public int scitcolor = 0xFFFFFFFF;


private boolean texturesLoaded = false;
private boolean texturesLoading = false;

/**
 * Slot index is cell * pointsInTrack + point, so point 3 of cell 2 is slot 13.
 */
private short[] ICONx = new short[maxCells*pointsInTrack];
private short[] ICONy = new short[maxCells*pointsInTrack];
private boolean[] inView = new boolean[maxCells*pointsInTrack];

private float[] mScratch = new float[8];
private int[] cropRect = new int[4];

private int texturepoints;

private final String filename = "tmp/scit.txt";
private String WRKFILE; //Full path to the scit file, set in constructor


public AHScitPlotter(Context ctx, float SIZE, float density) {

	// Save the density for thick lines
	this.density = density;
	// Save the width of our line
	this.lineWidth = Math.round(1 * this.density);
	if (verbose)
		Log.d(LOG_TAG, "Initialize " + LOG_TAG);

	WRKFILE = Constants.appPath + filename;
	this.SIZE = SIZE;
	this.mContext = ctx;

	cfa.clear();
	// 75 cells * 5 points * 2 coordinates * 2 bytes per short = 1500 bytes. Native order lets GL
	// read the shorts directly.
	vbb = ByteBuffer.allocateDirect(maxCells * pointsInTrack * 2 * 2);
	vbb.order(ByteOrder.nativeOrder());
	vertexBuffer = vbb.asShortBuffer();

	setAttributes(scitcolor);

}

public void setVerbose(boolean verbose) {
	this.verbose = verbose;
}

/**
 * GL wants components in 0..1, so 0xFFFFFFFF gives 1.0 for all four and a channel of 0x80 gives
 * about 0.502.
 */
public void setAttributes(int color) {
	red = (float) Color.red(color) / 255.0f;
	blue = (float) Color.blue(color) / 255.0f;
	green = (float) Color.green(color) / 255.0f;
	alpha = (float) Color.alpha(color) / 255.0f;

	if (verbose)
		Log.d(LOG_TAG, "Color set to R" + red + " G" + green + " B" + blue
			+ " A" + alpha + " Width:" + lineWidth);

}

/**
 * okToPlot drops first so draw calls skip everything until a new parse completes.
 */
public void ClearVbb() {
	okToPlot = false;

	// Forget what we've done
	cfa.clear();

	cellCount = 0;
	if (vbb != null)
		vbb.clear();
	if (vertexBuffer != null)
		vertexBuffer.clear();

	for (int i = 0; i < maxCells * pointsInTrack; i++) {
		ICONx[i] = 0;
		ICONy[i] = 0;
		inView[i] = false;
	}
	for (int i = 0; i < maxCells; i++) {
		for (int k = 0; k < pointsInTrack; k++) {
			latvalues[i][k] = 0;
			lonvalues[i][k] = 0;
		}
	}

}

/**
 * Relies on CreateLinePoints having rewound vertexBuffer to position 0.
 */
public void draw(GL10 gl) {
	if (!okToPlot)
		return;

	if (!FEATURE_ENABLED)
		return;

	// Front face in clockwise orientation
	gl.glFrontFace(GL10.GL_CW);

	// Enable face culling.
	gl.glEnable(GL10.GL_CULL_FACE);

	// What faces to remove with the face culling.
	gl.glCullFace(GL10.GL_BACK);

	// Enable the vertex array state.
	gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

	gl.glColor4f(red, green, blue, alpha);
	gl.glLineWidth(lineWidth);

	gl.glVertexPointer(2, GL10.GL_SHORT, 0, vertexBuffer);

	// Cell i owns vertices pointsInTrack * i onward, so cell 3 starts at vertex 15.
	for (int i = 0; i < cellCount; i++) {
		// Draw the line.
		gl.glDrawArrays(GL10.GL_LINE_STRIP, pointsInTrack * i, pointsInTrack);
	}

	// Disable the vertex array state.
	gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);

	// Disable face culling.
	gl.glDisable(GL10.GL_CULL_FACE);
}

/**
 * Needs radarLocation. Each line holds id;epoch;heading;speed;lat,lon:lat,lon... A "NONE" line, a
 * line starting with ";" or "NO STORMS DETECTED" ends parsing with okToPlot left false.
 */
protected void ParseFile() {
	// Read the downloaded scit file
	// and parse each line from it

	if (verbose) Log.i(LOG_TAG, "ParseScitFile " + WRKFILE);

	if (radarLocation == null) //Or use location from downloading?
		return;         //No idea where we are?


	BufferedReader bufRdr = null;
	String line = null;
	int cellcount = 0;


	// Cleared before the arrays are rewritten so draw never sees half-built data.
	okToPlot = false;
	// Clear the polys
	cfa.clear();

	texturepoints = 0;

	Tools mt = new Tools(LOG_TAG);

	if (mt.DoesFileExist(WRKFILE)) {


		try {
			bufRdr = new BufferedReader(new FileReader(WRKFILE), 16384);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "Error Opening SCIT Info File");
			return;
		}


		//Each line holds one cell: id;time;heading;speed;lat,lon:lat,lon...
		try {
			// The first empty line ends the file as well as end of stream does.
			while ((line = bufRdr.readLine()) != null && line.length() > 0) {

				LinePoints scit = new LinePoints();	//Temp line holder
				//Begin Parsing

				if (line.substring(0, 4).equals("NONE") || line.substring(0, 1).equals(";")) {
					//No Data
					if (verbose) Log.d(LOG_TAG, "NO SCIT INFO FOUND");
					bufRdr.close();
					return;
				}


				String[] results1 = Tools.BreakPacket(line, ";");

				if (results1[1].equals("NO STORMS DETECTED")) {

					bufRdr.close();
					return;
				}

				try {
					scit.cellId = results1[0];
					scit.epochtime = Long.parseLong(results1[1].trim());
					scit.heading = Short.parseShort(results1[2].trim());
					scit.speed = Short.parseShort(results1[3].trim());

				} catch (Exception e) {
					e.printStackTrace();
					Log.e(LOG_TAG, "Error breaking out first level parsing");
					bufRdr.close();
					return;
				}

				// Parse the points
				String[] latlonpairs = Tools.BreakPacket(results1[4], ":");

				for (int pairs = 0; pairs < latlonpairs.length; pairs++) {
					String[] positions = Tools.BreakPacket(latlonpairs[pairs], ",");

					try {
						// Only the first maxCells cells and pointsInTrack points are stored; extra
						// ones are read and dropped. Slots a short track doesn't write are filled
						// with its last point after the loop.
						if (cellcount < maxCells)
						if (pairs < pointsInTrack) {
							latvalues[cellcount][pairs] = (float) Double.parseDouble(positions[0].trim());
							lonvalues[cellcount][pairs] = (float) Double.parseDouble(positions[1].trim());
						}
					} catch (Exception e) {
						Log.e(LOG_TAG, "Error parsing latlon");
						Log.d(LOG_TAG, "Positions line=" + latlonpairs[pairs]);
						Log.d(LOG_TAG, "Values=" + positions[0] + " AND " + positions[1]);
						bufRdr.close();
						e.printStackTrace();
						return;
					}

					if (verbose && cellcount < maxCells && pairs < pointsInTrack)
						Log.d(LOG_TAG, "Cell " + scit.cellId + " Point " + latvalues[cellcount][pairs] + "/" + lonvalues[cellcount][pairs]);
				}

				if (cellcount < maxCells)
					for (int pad = latlonpairs.length; pad > 0 && pad < pointsInTrack; pad++) {
						latvalues[cellcount][pad] = latvalues[cellcount][pad - 1];
						lonvalues[cellcount][pad] = lonvalues[cellcount][pad - 1];
					}

				//Add to the line feature array list

				try {
					// The cell keeps references to the latvalues and lonvalues rows, not copies,
					// so the next parse rewrites these tracks in place.
					if (cellcount < maxCells) scit.ScitData(scit.cellId, latvalues[cellcount], lonvalues[cellcount], scit.epochtime, scit.heading, scit.speed);
					if (cfa.size() < maxCells) cfa.add(scit);
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(LOG_TAG, "Error adding SCIT data to cfa.  Cell:" + scit.cellId);
				}

				// Counts every parsed line, including ones past maxCells.
				cellcount++;
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "Exception IN:" + line);
			Log.e(LOG_TAG, "Exception " + e.toString());
		}


		try {
			bufRdr.close();
		} catch (IOException e) {
			e.printStackTrace();
		}


        //Build GL lines and points for the scit
        CreateLinePoints();


        Log.i(LOG_TAG, "SCIT File Parsing Complete");

        // Reached only when the file existed and the loop ran without an early return.
        okToPlot = true;

	}
}


public Bundle ReturnClosestCellData(Location touchCenter) {
	/* Return Cell ID and Track (heading in deg, speed in kts) */

	Bundle cellData=new Bundle();
	LinePoints scitdata = new LinePoints();

	int numwarnings = cfa.size();

	if (numwarnings==0) {
		return null;
	}

	float closest=(float)999999;
	int winningentry=0;
	Location warnCenter = new Location("");

	for (int i=0;i<numwarnings;i++) {
		LinePoints warn = cfa.get(i);
		warnCenter.setLatitude(warn.latitude[0]);
		warnCenter.setLongitude(warn.longitude[0]);
		float distance = touchCenter.distanceTo(warnCenter);
		if (distance < closest) {
			closest=distance;
			winningentry=i;
		}
	}

	// distanceTo gives metres, so this limit is 100 km.
	if (closest>100000) return null; //100km


	scitdata = cfa.get(winningentry);

	cellData.putString("CELLID",scitdata.cellId);
	cellData.putShort("DIR", scitdata.heading);
	cellData.putShort("SPD", scitdata.speed);
	cellData.putFloat("DIST", closest);

	return cellData;
}


/**
 * Parsing and projection run only if WRKFILE exists afterwards.
 */
public void DownloadAndProcess(Projector mproj, ExternalFileManager fm, Location radarLoc,int w, int h) {

	//This requires an internet connection and will access the server.
	//If you need to test off line, DO NOT call this
	//But you probably already have the data from a previous session
	//so we can use that instead.
	//But it would be good to test this at some point if you have made a major change
	//that will rip the data apart

	radarLocation = radarLoc;
	screenWidth = w;
	screenHeight = h;

	if (verbose) Log.i(LOG_TAG, "AllisonHouse SCIT Downloading (http+files)");
	String fileserver="http://pykl3.allisonhouse.com/feeds/";
	String filetype="/scit.php?site=";
	String url = fileserver + ahkey + filetype + currentSelectedRadar;

	if (verbose) Log.i(LOG_TAG, "Retrieve " + url);

	PYKFile mPF = new PYKFile();
	mPF.getFile(mContext, url, WRKFILE);


	//Lets make sure we have something before trying to parse
	File filecheck = new File(WRKFILE);
	boolean fileexists = filecheck.exists();

	if (fileexists) {
		scitSemaphore.acquireUninterruptibly();
		try {
			ParseFile();

			//Mark Cells
			Process(mproj, radarLoc, w, h);
		} finally {
			scitSemaphore.release();
		}
	}

}

	/**
	 * Each cell adds pointsInTrack vertex pairs. The converted y goes in the first slot and x in
	 * the second, and ICONx and ICONy follow the same order so icons sit on the line vertices.
	 */
	private void CreateLinePoints() {

		okToPlot = false;

		if (cfa!=null) {
			// Holds the vertex pairs of one cell track
			short[] vertices = new short[pointsInTrack * 2];

			int totalpoints = 0;
			texturepoints = 0;

			vertexBuffer.clear();
			LinePoints scit;

			CoordinateConversion cc = new CoordinateConversion();
			CoordinateConversion.XYLOC xy;

			if (cfa.isEmpty()) {
				cellCount = 0;
			} else {
				cellCount = cfa.size();
				vbb.clear();

				if (verbose) Log.d(LOG_TAG, "Total Cells for Lines=" + cellCount);

				for (int j = 0; j < cellCount; j++) {

					scit = cfa.get(j);

					for (int p = 0; p < pointsInTrack; p++) {

						xy = cc.latLonToGl(radarLocation.getLatitude(), radarLocation.getLongitude(), scit.latitude[p], scit.longitude[p]);

						vertices[p * 2] = (short) xy.y;
						vertices[p * 2 + 1] = (short) xy.x;

						if (((pointsInTrack*j)+p) < ICONx.length)
							try {

								ICONx[pointsInTrack*j+p] = (short) xy.y;
								ICONy[pointsInTrack*j+p] = (short) xy.x;
								texturepoints++;

								//GL Point Icon Allocated

							} catch (Exception e) {
								Log.e(LOG_TAG,"EXCEPTION " + e.toString());
								e.printStackTrace();
							}

					}
					totalpoints++;
					try {
						// Each put writes 10 shorts. cfa holds at most 75 cells, so the remaining
						// space is always a multiple of 10 and all cells fit.
						if (vertexBuffer.remaining() > 8)
							vertexBuffer.put(vertices);
						else
						{
							Log.e(LOG_TAG,"Ran out of Vertex point Space on Lines");
						}

					} catch (Exception e) {
						e.printStackTrace();
					}
				}

				// 30 cells use 300 of 750 shorts, which reports 40.
				float filled = (float) (vertexBuffer.position() / (float) vertexBuffer.capacity() * 100);

				Log.d(LOG_TAG, "Used " + filled + " Pct of vertexBuffer");

				// Rewound so glVertexPointer reads from the first vertex.
				vertexBuffer.position(0);

			}
		}
	}

/**
 * Uses only each cell's first track point. Returns "NONE" when there are no cells, when the
 * nearest is beyond 300 km, or when it is not under tolerance metres.
 */
public String getClosest(Location loc, float tolerance) {
	 /* Return ScitCell that is closest to location */

    if (cfa.isEmpty())
    	return "NONE";


    float closest=999999;
    int winnerindex = 0;

    Location testloc = new Location("");

    for (int i=0;i<cfa.size();i++) {
        LinePoints o = cfa.get(i);

        //This is a quick approx solution, good enough for detection
        float lat = o.latitude[0];
        float lon = o.longitude[0];
        testloc.setLatitude(lat);
        testloc.setLongitude(lon);
        float distance = loc.distanceTo(testloc);
        if (distance < closest) {
            winnerindex=i;
            closest=distance;
        }
    }

    if (closest> 300000)
    		return "NONE";

    if (closest < tolerance) {
    	LinePoints w = cfa.get(winnerindex);

    	return String.format(Locale.getDefault(),"Cell %s\nMVMT %d@%dKT", w.cellId,w.heading,w.speed);

    } else
    	return "NONE";
}

public void UpdateView(Projector mProj, Location l, int w, int h) {
	radarLocation = l;
	screenWidth = w;
	screenHeight = h;

	if (!scitSemaphore.tryAcquire())
		return;
	try {
		ParseFile();
		Process(mProj,radarLocation,screenWidth,screenHeight);
	} finally {
		scitSemaphore.release();
	}
}

/**
 * The texture loads lazily on the GL thread on first use. Only the first texturepoints slots are
 * considered, and of those only points flagged in view.
 */
public void drawIcon(GL10 gl) {
	if (!okToPlot)
		return;

	if (!FEATURE_ENABLED)
		return;

	if (!texturesLoaded && !texturesLoading)
		this.loadGLTexture(gl);

	gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);

	for (int i=0;i<texturepoints;i++) {
		if (inView[i])
			draw(gl, ICONx[i], ICONy[i]);
	}
}

public void unloadTextures(GL10 lastKnownGL2) {
	texturesLoaded = TextureOperations.invalidateTexture(lastKnownGL2, textures);
}

public void beginDrawing(GL10 gl) {
}

/**
 * glDrawTexiOES draws in window coordinates with no matrices applied, and cropRect picks the part
 * of the texture shown. Needs a GL11 context with the OES draw-texture extension.
 */
public void draw(GL10 gl, int x, int y) {
	// Gl States to bind One Texture to something
	gl.glEnable(GL10.GL_TEXTURE_2D);

	// Update the crop rectangle
	((GL11)gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);

	//Draw Icon
	((GL11Ext) gl).glDrawTexiOES(x, y, 0, drawWidth, drawHeight);

	gl.glDisable(GL10.GL_TEXTURE_2D);
}

private boolean BUSY = false;

private void loadGLTexture(GL10 gl) {

	// Keeps a second call from starting a load while one is under way.
	if (BUSY) {
		Log.e(LOG_TAG, "Loading Textures Already Busy");
		return;
	} else
		BUSY = true;

	if (verbose) Log.d(LOG_TAG,"Loading Textures");

	// no need to generate new names for texture
	texturesLoaded = TextureOperations.invalidateTexture(gl, textures);

	texturesLoading = true;

	Bitmap bitmap;

	BitmapFactory.Options opts = new BitmapFactory.Options();
	// Keeps the bitmap at its file pixel size so density scaling below is applied only once.
	opts.inScaled = false;


	File f = new File(Constants.appPath + iconfile1);

	if (!f.exists()) {
		Log.e(LOG_TAG, "Unable to find texture " + f.getAbsolutePath());
		BUSY = false;
		return;
	}


	bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), opts);


	if (bitmap == null) {
		cropRect[0] = 0;
		cropRect[1] = 16;
		cropRect[2] = 16;
		cropRect[3] = -16;
		BUSY = false;
		return;
	} else {
		try {
			cropRect[0] = 0;
			cropRect[1] = 0;
			cropRect[2] = bitmap.getWidth();
			cropRect[3] = bitmap.getHeight();

			// A 16 px icon at density 2 draws 32 px wide.
			drawWidth = (int) (cropRect[2] * density);
			drawHeight = (int) (cropRect[3] * density);

			textures[0] = TextureOperations.loadTextureFromBitmapFast(gl, bitmap);

			bitmap.recycle();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(LOG_TAG, "Null pointer exception");
			this.texturesLoading = false;
			this.texturesLoaded = false;
			BUSY = false;
			return;
		}
	}

	this.texturesLoading = false;
	this.texturesLoaded = true;
	BUSY = false;

}



/**
 * Overwrites ICONx and ICONy with screen coordinates for in-view points. It must follow a fresh
 * CreateLinePoints, as UpdateView does, or already projected values are projected again. Returns
 * with okToPlot unchanged when there are no points or no projector.
 */
public void Process(Projector mProjector,Location l,int w, int h) {
	//Take Data from Lat and Lon values of cells then process them
	//up onto standard placement.
	//Them make ready to paint.

	if (texturepoints == 0) return;

	if (mProjector==null) return; 	//NO projector yet

	okToPlot = false;

	screenWidth = w;
	screenHeight = h;
	radarLocation = l;

	if (verbose)
		Log.d(LOG_TAG, "Process " + WRKFILE);

	int view = 0;
	int tx;
	int ty;
	for (int y = 0; y < texturepoints; y++) {

		// Homogeneous input point with z 0 and w 1. The projector writes its result from index 4.
		mScratch[0] = ICONx[y];
		mScratch[1] = ICONy[y];
		mScratch[2] = 0;
		mScratch[3] = 1;

		// Projected thru GL first
		mProjector.project(mScratch, 0, mScratch, 4);

		// x,y is center
		float sx = mScratch[4];
		float sy = mScratch[5];

		//else adjust for icon centered for point location
		tx = (int) (sx - (drawWidth * 0.5f));
		ty = (int) (sy - (drawHeight * 0.5f));

		//Now check to see if it overlaps the viewport
		inView[y] = CheckInView(tx, ty, screenWidth, screenHeight);

		if (inView[y]) {
			view++;
			ICONx[y] = (short) tx;
			ICONy[y] = (short) ty;
		}

	}

	if (verbose) Log.d(LOG_TAG, "In View " + view + " Total " + texturepoints);

	okToPlot = true;
}

	/**
	 * Allows 50 px past the left and top so partly visible icons stay. The right and bottom edges
	 * are inclusive, so x -40 passes and x -51 fails.
	 */
	private boolean CheckInView(int x, int y, int w, int h) {
    /* Is this location inside our view? */

		if ((x >= -50) && (x <= w) && (y >= -50) && (y <= h))
			return true;
		else
			return false;
	}

/**
 * Clears old cells so they are not drawn over the new site.
 */
public void SetRda(String rda) {
	currentSelectedRadar = rda;
	ClearVbb();

}

}
