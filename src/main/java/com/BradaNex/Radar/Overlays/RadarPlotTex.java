/*
 * Builds and draws a textured radar overlay with OpenGL ES 1.x. Scan attributes for each loop
 * frame come from the SQL store into parallel arrays indexed by frame. InitializeVertices turns
 * the product code and frame 0's bin count into either a 1440-triangle fan or a raster quad, kept
 * in direct buffers that every frame shares. A reRender request makes the next draw call run
 * LoadTextures, which uploads one PNG per frame, re-reads the attributes and rebuilds the
 * geometry. Later draw calls bind one frame's texture and draw that geometry, and flags stop a
 * reload or geometry build from starting while one is running.
 */
package com.BradaNex.Radar.Overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;
import android.os.Bundle;
import android.util.Log;

import com.BradaNex.OnScreenButtons.OnScreenAttributes;
import com.BradaNex.Radar.Full.Constants;
import com.BradaNex.Radar.Full.Logger;
import com.BradaNex.Radar.Full.RadarMain;
import com.BradaNex.Sql.RadarData;
import com.BradaNex.Sql.SqlManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

public class RadarPlotTex {

	private static final String mLogTag = RadarPlotTex.class.getSimpleName();
	boolean verbose = false;
	
	private final int bmwidth = 1024;
	private final int bmheight = 1024;

	/**
	 * Every per-frame array below is sized from this value when the object is built, so it must
	 * stay no larger than those lengths.
	 */
	public int maxloopingframes = 24;
	
	private int texturesInUse = 0;
	private boolean BUSY = false;

	/**
	 * These backing buffers are static, so AllocateMemory in any instance replaces them; the typed
	 * views below are per-instance wrappers over them.
	 */
	private static ByteBuffer vertexByteBuffer = null;
	private static ByteBuffer indexByteBuffer = null;
	private static ByteBuffer textureByteBuffer = null;

	/**
	 * True only for frames whose PNG decoded and uploaded to a nonzero texture id; draw uses it to
	 * skip empty slots.
	 */
	public boolean[] activetextures = new boolean[maxloopingframes];
	private ShortBuffer vertexBuffer = null;
	private ShortBuffer indexBuffer = null;
	private FloatBuffer textureBuffer = null;
	private int elementCount;
	private boolean okToPlot;
	/**
	 * GL texture ids, one per loop frame; the ids come from glGenTextures in
	 * loadTextureFromBitmapFast.
	 */
	private int[] radartextures = new int[maxloopingframes];

	private int[] numberOfBins = new int[maxloopingframes];
	long[] nextRadarDownloadEpoch = new long[maxloopingframes];
	public long[] ProductTime = new long[maxloopingframes];
	public float[] minLevel = new float[maxloopingframes];
	public float[] maxLevel = new float[maxloopingframes];
	public float[] levelIncrement = new float[maxloopingframes];
	public String productName;
	public short[] numberOfLevels = new short[maxloopingframes];
	public float[] elevationAngle = new float[maxloopingframes];
	public float[] rangeScaleFactor = new float[maxloopingframes];
	public float[] max = new float[maxloopingframes];
	private short[] width = new short[maxloopingframes];
	public float[] min = new float[maxloopingframes];
	public float[] meandirection = new float[maxloopingframes];
	public float[] meanspeed = new float[maxloopingframes];
	public float[] rainBias = new float[maxloopingframes];
	public short[] vcp = new short[maxloopingframes];
	long prevProductTime = 0;
	private int lastframedisplayed = 0;
	private double radarlat;
	private double radarlon;
	public short rasterWidth;
	public short rasterHeight;
	public float rdaAltitude;
	public short[] top = new short[maxloopingframes];
	public short[] bot = new short[maxloopingframes];
	public int[] enhres = new int[maxloopingframes];
	private boolean PROCESSING = false;
	private int productCode = 0;
	private float binlength = 0.5396120f;
	Logger log = new Logger(mLogTag);
	public boolean smoothing = true;
	private int frameToDraw = 0;
	private int reRenderRequest = 0;
	private boolean texturesLoaded;
	private boolean LOADING_TEXTURES;
	public String currentSelectedRadar;
	
	private int mRadialMultiplier = 1;  // 1, 2, or 4 = 360, 720, or 1440 radials accordingly.
	
	private RadarMain radarMain;
	private Context context;
	private RadarData radarData;
	private SqlManager sql;
	
	/**
	 * Buffers are allocated before InitializeVertices because ClearBuffers calls clear on them. A
	 * requested product code of 0 is replaced by 940, and that value is written back into
	 * RadarMain as well.
	 */
	public RadarPlotTex(RadarMain rm, Context appContext, SqlManager sqlmgr){
		radarMain = rm;
		context = appContext;
		if (verbose) Log.d(mLogTag,"RadarPlot Class" + context.getPackageName());
		radarData = new RadarData();
		sql = sqlmgr;
		AllocateMemory();
		log.writeLog("Init RadarPlotText with RPC " + rm.mRequestedProductCode);
		if (rm.mRequestedProductCode==0) rm.mRequestedProductCode = 940;
		InitializeVertices(rm.mRequestedProductCode);
	}
	
	/**
	 * Requests saturate: a count above 2 drops back to 1, and draw lowers any positive count to 1
	 * before decrementing, so several calls between frames still cause only one texture reload.
	 */
	public void reRender(){
		reRenderRequest ++;
		if (verbose) Log.d(mLogTag,"ReRender request " + reRenderRequest);
		if (reRenderRequest > 2) reRenderRequest = 1;
	}

	/**
	 * Resets each frame's attributes to neutral values. levelIncrement and rangeScaleFactor go to
	 * 1 because they are multipliers; in InitializeVertices a rangeScaleFactor of 0 would make the
	 * fan radius 0.
	 */
	public void clearParameters(){
		for (int i = 0; i < this.maxloopingframes; i++){
			numberOfBins[i] = 0;
			ProductTime[i] = 0L;
			minLevel[i] = 0f;
			maxLevel[i] = 0f;
			levelIncrement[i] = 1f;
			numberOfLevels[i] = 0;
			elevationAngle[i] = 0f;
			rangeScaleFactor[i] = 1f;
			max[i] = 0f;
			min[i] = 0f;
			meandirection[i] = 0f;
			meanspeed[i] = 0f;
			rainBias[i] = 0f;
			vcp[i] = 0;
			rasterWidth = 0;
			rasterHeight = 0;
		}
	}
	public void setVerbose(boolean v){
		verbose = v;
	}
	public class RADPOS{
		double lat;
		double lon;
	}
	/**
	 * Returns a fresh holder with the current radar latitude and longitude, so callers get a
	 * snapshot that later changes to the fields do not alter.
	 */
	public RADPOS retrieveRadarPosition(){
		RADPOS r = new RADPOS();
		r.lat = radarlat;
		r.lon = radarlon;
		return r;
	}
	public void onPause() {
	}
	public void onResume() {
	}
	int numberOfRadials = 360;

	/**
	 * Sizes each buffer for 360 * 4 + 2 = 1442 radials of three vertices each. Vertex: 1442*3*2
	 * shorts * 2 bytes = 17304 bytes; index: 1442*3 shorts = 8652 bytes; texture: 1442*3*2 floats
	 * * 4 bytes = 34608 bytes. The fan uses 1440 of those radials. Native byte order is set so GL
	 * reads the values directly.
	 */
	private void AllocateMemory(){
		if (verbose) Log.d(mLogTag,"Allocating Memory ");
		int radials = (numberOfRadials * 4 + 2);
		int vertexBuffersize = (radials * 3) * 2 * 2;
		int indexbuffersize = (radials * 3) * 2;
		int texturebuffersize = (radials * 3) * 2 * 4;
		vertexByteBuffer = ByteBuffer.allocateDirect(vertexBuffersize);
		vertexByteBuffer.order(ByteOrder.nativeOrder());
		vertexBuffer = vertexByteBuffer.asShortBuffer();

		indexByteBuffer = ByteBuffer.allocateDirect(indexbuffersize);
		indexByteBuffer.order(ByteOrder.nativeOrder());
		indexBuffer = indexByteBuffer.asShortBuffer();

		textureByteBuffer = ByteBuffer.allocateDirect(texturebuffersize);
		textureByteBuffer.order(ByteOrder.nativeOrder());
		textureBuffer = textureByteBuffer.asFloatBuffer();
	}
	
	/**
	 * Buffer.clear only resets position to 0 and limit to capacity; the contents stay, and the
	 * next put overwrites from the start. Each clear sits in its own try block, so a failure on
	 * one buffer is logged and the rest are still reset.
	 */
	private void ClearVbb(){
		if (verbose) Log.d(mLogTag,"ClearVbb");
		if (vertexByteBuffer!=null){
			try{
				vertexByteBuffer.clear();
			}catch(Exception e){
				log.writeException(e);
				Log.e(mLogTag,"Caught vbb exception");
			}
		}
		if (textureByteBuffer!=null){
			try{
				textureByteBuffer.clear();
			}catch(Exception e){
				log.writeException(e);
				Log.e(mLogTag,"Caught tbb exception");
			}
		}
		if (indexByteBuffer!=null){
			try{
				indexByteBuffer.clear();
			}catch(Exception e){
				log.writeException(e);
				Log.e(mLogTag,"Caught ibb exception");
			}
		}
		if (vertexBuffer!=null){
			try{
				vertexBuffer.clear();
			}catch(Exception e){
				log.writeException(e);
				Log.e(mLogTag,"Caught vertexBuffer exception");
			}
		}
		if (textureBuffer!=null){
			try{
				textureBuffer.clear();
			}catch(Exception e){
				log.writeException(e);
				Log.e(mLogTag,"Caught textureBuffer exception");
			}
		}
		if (indexBuffer!=null){
			try{
				indexBuffer.clear();
			}catch(Exception e){
				log.writeException(e);
				Log.e(mLogTag,"Caught indexBuffer exception");
			}
		}
	}

	/**
	 * Runs on the GL thread once per frame. A pending reRender request turns this call into a
	 * texture reload and nothing is drawn. Otherwise it binds the requested frame's texture, or a
	 * fallback, and draws the shared geometry. lastframedisplayed records the requested frame, not
	 * the fallback.
	 */
	public void draw(GL10 gl, int frame, boolean LOOPING) {
		this.frameToDraw = frame;
		if (okToPlot && !BUSY && frame < maxloopingframes) {  // is what we draw one of the currently loaded texture frames?

			if (this.frameToDraw >= maxloopingframes) this.frameToDraw = 0;
			if (this.reRenderRequest > 0 && !BUSY && !this.LOADING_TEXTURES) {
				// LOADING_TEXTURES is checked above as well, so a reload cannot start while
				// LoadTextures is still filling slots.
				BUSY = true; // Allow only one request at a time.
				if (this.reRenderRequest > 1) this.reRenderRequest = 1;
				this.reRenderRequest --;
				if (verbose) Log.d(mLogTag, "RendersRemaining " + this.reRenderRequest);
				if (verbose) Log.d(mLogTag,"Loading Radar Textures ");
				if (verbose && texturesLoaded) Log.d(mLogTag,"Triggered by texturesLoaded");
				LoadTextures(gl);
				BUSY = false;
			} else {
				// When the requested frame has no texture, the loop keeps the highest-indexed
				// active frame. Example: with only frames 3 and 7 active, frame 10 draws slot 7.
				// With none active, nothing is drawn.
				if (!activetextures[frame]) {
					boolean good = false;
					for (int i = 0; i < this.maxloopingframes; i++) if (activetextures[i]) {
						this.frameToDraw = i;
						good = true;
					}
					if (!good) {
						return;
					}
				}
				// The fan and raster vertices go clockwise with y up (angle 0 at +y, 90 degrees at
				// +x), so clockwise front faces with back-face culling keep those triangles.
				gl.glFrontFace(GL10.GL_CW); // set the front to be clockwise
				gl.glEnable(GL10.GL_CULL_FACE); // activate face culling
				gl.glCullFace(GL10.GL_BACK);
				gl.glEnableClientState(GL10.GL_VERTEX_ARRAY); // activate vertex array
				gl.glEnable(GL10.GL_TEXTURE_2D); // set the texture state open
				// Vertex and texture pointers read from each buffer's current position, so the
				// buffers must have been rewound by SetBuffersToZero after they were filled.
				gl.glVertexPointer(2, GL10.GL_SHORT, 0, vertexBuffer);
				gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY); // activate texture buffering
				gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
				gl.glBindTexture(GL10.GL_TEXTURE_2D, radartextures[this.frameToDraw]);
				// The texture stays bound while textures are still invalid, but no triangles are
				// drawn until LoadTextures finishes.
				if (texturesLoaded) {
					gl.glDrawElements(GL10.GL_TRIANGLES, elementCount,
							GL10.GL_UNSIGNED_SHORT, indexBuffer);
				}
				gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
				gl.glDisable(GL10.GL_TEXTURE_2D);
				gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
				gl.glDisable(GL10.GL_CULL_FACE);
				this.lastframedisplayed = frame;
			}
		} else {
			Log.d(mLogTag,"Not READY -> OK TO DRAW " + okToPlot + " BUSY " + BUSY + " Frame " + frame + " MaxloopFrames " + maxloopingframes);
		}
	}

	/**
	 * Rewinds every view and backing buffer to position 0 after the puts, so the GL pointer calls
	 * start reading at the first element and not after the last one written.
	 */
	private void SetBuffersToZero(){
		if (verbose) Log.d(mLogTag,"SetBuffersToZero");
		if (vertexBuffer!=null) vertexBuffer.position(0);
		if (textureBuffer!=null) textureBuffer.position(0);	
		if (indexBuffer!=null) indexBuffer.position(0); 
		if (vertexByteBuffer!=null) vertexByteBuffer.position(0);
		if (textureByteBuffer!=null) textureByteBuffer.position(0);	
		if (indexByteBuffer!=null) indexByteBuffer.position(0); 
	}
	
	/**
	 * Returns true on failure and false on success. A failure is an exception from getEpochTimes,
	 * a frame bundle without VALID, or an error while reading its values. Frame t takes the t-th
	 * epoch time, so array indexes follow the order getEpochTimes returns. Values read once per
	 * scan, such as rdaAltitude and the raster size, end up with the last frame's values. Only
	 * success rebuilds the geometry for PC.
	 */
	public boolean RetrieveScanAttributes(SqlManager sql, String site, int PC) {
		// With a maxloopingframes of 0 there are no frames to read, so the timestamp background is
		// set to the old color first.
		if (maxloopingframes==0) radarMain.setColorBackgroundTimestamptext(OnScreenAttributes.radarColorOld);
		if (verbose) Log.d(mLogTag,"Reading Scan Attributes ");
		productCode = PC;
		long[] times;
		try{
			times = RadarData.getEpochTimes(sql, site, PC, maxloopingframes);
		}catch (Exception e){
			radarMain.sendAlertBox("Error RPT001", "You may have a non-recommended developer option enabled. Please contact support@radarapp.example for assistance");
			log.writeException(e);
			return true;
		}
		for (int t=0; t < times.length; t++) {
			Bundle parms = RadarData.getScanParameters(sql,site,PC,times[t]);
			// Stops at the first invalid frame and leaves the earlier frames filled; later slots
			// keep their previous values.
			if (!parms.getBoolean("VALID")) return true;
			try {
				ProductTime[t] = parms.getLong("productEpoch");
				vcp[t] = parms.getShort("vcp");
				nextRadarDownloadEpoch[t] = parms.getLong("nextImageTime");
				max[t] = parms.getFloat("getMax");
				min[t] = parms.getFloat("getMin");
				minLevel[t] = parms.getFloat("getMinLevel");
				levelIncrement[t] = parms.getFloat("getIncr");
				numberOfLevels[t] = parms.getShort("getNumberOfLevels");
				// Derived top of the color scale. Example: minLevel -32, increment 0.5 and 256
				// levels give -32 + 128 = 96.
				maxLevel[t] = minLevel[t] + (levelIncrement[t] * numberOfLevels[t]);
				meandirection[t] = parms.getFloat("getMeanDirection");
				meanspeed[t] = parms.getFloat("getMeanSpeed");
				elevationAngle[t] = parms.getFloat("getElevation");
				rangeScaleFactor[t] = parms.getFloat("rangeScaleFactor");
				numberOfBins[t] = parms.getShort("numberOfRangeBins");
				rainBias[t] = parms.getFloat("getRainBias");
				rdaAltitude = parms.getFloat("alt");
				rasterWidth = parms.getShort("rasterwidth");
				rasterHeight = parms.getShort("rasterheight");
				top[t] = parms.getShort("getTop");
				bot[t] = parms.getShort("getBottom");
				enhres[t] = parms.getInt("enhres");
				if (verbose) Log.d(mLogTag,"===============================================");
				if (verbose) Log.d(mLogTag,"Product Time = "+ ProductTime[t]);
				if (verbose) Log.d(mLogTag,"VCP = "+ vcp[t]);
				if (verbose) Log.d(mLogTag,"Next Download Epoch = "+nextRadarDownloadEpoch[t]);
				if (verbose) Log.d(mLogTag,"Max = "+ max[t]);
				if (verbose) Log.d(mLogTag,"Min = "+min[t]);
				if (verbose) Log.d(mLogTag,"MinLVL = "+minLevel[t]);
				if (verbose) Log.d(mLogTag,"levelInc = "+levelIncrement[t]);
				if (verbose) Log.d(mLogTag,"meandirection = "+meandirection[t]);
				if (verbose) Log.d(mLogTag,"meanspeed = "+meanspeed[t]);
				if (verbose) Log.d(mLogTag,"meandirection = "+meandirection[t]);
				if (verbose) Log.d(mLogTag,"numLvls = "+numberOfLevels[t]);
				if (verbose) Log.d(mLogTag,"Elevation = "+elevationAngle[t]);
				if (verbose) Log.d(mLogTag,"numberOfBins = "+numberOfBins[t]);
				if (verbose) Log.d(mLogTag,"Bias = "+rainBias[t]);
				if (verbose) Log.d(mLogTag,"rasterWidth=" + rasterWidth);
				if (verbose) Log.d(mLogTag,"rasterHeight=" + rasterHeight);
				if (verbose) Log.d(mLogTag,"lrm top=" + top[t]);
				if (verbose) Log.d(mLogTag,"lrm bot=" + bot[t]);
				if (verbose) Log.d(mLogTag,"rangeScaleFactor = " + rangeScaleFactor[t]);
				if (verbose) Log.d(mLogTag,"enres="+ enhres[t]);
			} catch (Exception e){
				log.writeException(e);
				e.printStackTrace();
				Log.e(mLogTag,"Exception caught " + e);
				
				return true;
			} 
		}	
		// The fan radius and texture span use frame 0's bin count and range scale, so the geometry
		// is rebuilt after the arrays are filled.
		InitializeVertices(PC);
		return false;
	}

	/**
	 * Colors the timestamp background by age, using frame 0's epoch time (in seconds, compared
	 * with now / 1000) plus an expected interval chosen by its vcp. Example: ProductTime 1000 and
	 * vcp 11 give 1330. At now = 1400 (before 1450) the color is 0, at 1500 it is delayed, and
	 * from 1810 on it is old.
	 */
	public void setBoxColor(){
		if (radarMain.layer!=null){
			
			long s = System.currentTimeMillis() / 1000;
			long nextImageTime = 0;
			if ((vcp[0] == 32) || (vcp[0] == 31) || (vcp[0] == 35)){
				nextImageTime = ProductTime[0] + 680;   
			} else if (vcp[0] == 11 || vcp[0]==211) {
				nextImageTime = ProductTime[0] + 330;
			} else if (vcp[0] == 21 || vcp[0]==221 || vcp[0]==121 || vcp[0]==215){
				nextImageTime = ProductTime[0] + 385;   
			} else if (vcp[0] == 80) {
				nextImageTime = ProductTime[0] + 360;
			} else if (vcp[0] == 90) {
				nextImageTime = ProductTime[0] + 480;
			} else {
				nextImageTime = ProductTime[0] + 292;
			}
			if (s < nextImageTime + 120){
				radarMain.setColorBackgroundTimestamptext(0);
			} else
			if (s >= nextImageTime + 120 && s < nextImageTime + 480){
				radarMain.setColorBackgroundTimestamptext(OnScreenAttributes.radarColorDelayed);
			} else {
				radarMain.setColorBackgroundTimestamptext(OnScreenAttributes.radarColorOld);
			}
		}
	}

	/**
	 * Builds one quad for raster products. The half-diagonal of the image is scaled and placed at
	 * 45, 135, 225 and 315 degrees. Example, PC 37 with a 464 by 464 raster: each half-range is
	 * 232 * 0.54 = 125.28, so each corner sits at plus or minus 125.28 times the scaling factor on
	 * both axes. Without a raster width, the existing buffers are left as they are.
	 */
	private void InitializeVerticesRaster(int PC){
		if (rasterWidth==0) return;
		double wrange = 0, hrange = 0;
		double rad = Math.toRadians(45);
		short[] vert = new short[8];
		// Two triangles (0,1,2) and (0,2,3) cover the four corners taken in clockwise order.
		short [] ind = new short[]{0, 1, 2, 0, 2, 3 };
		float[] tvert = new float[8];
		if (verbose) Log.d(mLogTag,"Raster Image Dimensions " + rasterWidth + " W / " + rasterHeight + " H" );
		if (PC == 37){
			double resolution = 0.5400000214576721;
			wrange = (double)rasterWidth/2 * resolution;
			hrange = (double)rasterHeight/2 * resolution;
		}
		if (PC == 90){
			double resolution = 2.200000047683716;
			wrange = (double)rasterWidth/2 * resolution;
			hrange = (double)rasterHeight/2 * resolution;
		}
		double diagonaldistance = Constants.scalingfactor * Math.sqrt((wrange * wrange) + (hrange * hrange)); 
		
		ClearVbb();
		for (int i = 0; i < 4; i++) {
			vert[i*2] = (short) (Math.sin(rad) * diagonaldistance);
			vert[i*2 + 1] = (short) (Math.cos(rad) * diagonaldistance);	
			Log.d(mLogTag,"Raster Vertices " + i + "  " + vert[i*2] + "/" + vert[i*2+1]);
			rad += Math.toRadians(90); //the angle to advance (in radians)
		}
		// Texture coordinates cover only the image's share of a 2048-texel span. Example: a width
		// of 464 gives 464 / 2048 = 0.2266. The corner order matches the clockwise vertex order.
		float texmultv = this.rasterWidth/2048.0f;
		float texmulth = this.rasterHeight/2048.0f;
		tvert[0] = texmulth;
		tvert[1] = 0;
		tvert[2] = texmulth;
		tvert[3] = texmultv;
		tvert[4] = 0f;
		tvert[5] = texmultv;
		tvert[6] = 0f;
		tvert[7] = 0f;
		Log.d(mLogTag,"Raster TVertices multiplier " + texmultv + " V / " + texmulth + " H" );
		vertexBuffer.put(vert);
		textureBuffer.put(tvert);
		indexBuffer.put(ind);
		this.SetBuffersToZero();
		elementCount = vert.length;
		
	}

	/**
	 * Rebuilds the shared geometry for product code PC. Codes 37 and 90 get the raster quad; the
	 * rest get a 1440-triangle fan whose range and bin length depend on the code. okToPlot is
	 * false while this runs, so draw skips drawing, and PROCESSING stops a second build from
	 * starting inside this one.
	 */
	private void InitializeVertices(int PC) {
		this.ClearBuffers();
		this.mRadialMultiplier = 4;
		if (PC == this.productCode){
		}
		okToPlot =  false;
		binlength = 0.5396120f;
		if (verbose) Log.v(mLogTag, "***Initializing PC ");
		if (!PROCESSING) {
			PROCESSING = true;
			// rangeAdjustment scales the texture's radial span. Example: a factor of 4 makes
			// distancecorrection four times larger, so four times as many texture columns stretch
			// across the same radius.
			float rangeAdjustment = 1f;  // Number of binlength grids each bin worth of data covers
			if (PC == 37){
				InitializeVerticesRaster(PC);
				PROCESSING = false;
				okToPlot = true;
				return;
			} else if (PC == 90){
				InitializeVerticesRaster(PC);
				PROCESSING = false;
				okToPlot = true;
				return;
			}
			if (PC >= 1810 && PC <= 1822) {
				rangeAdjustment = 1;
				binlength = 0.082291f;
			}
			if (PC== 186){
				rangeAdjustment = 1;
				binlength = 0.164580f;
			}
			if (PC >= 940 && PC <= 943) {
				rangeAdjustment = 1;
				// For codes 940 to 943 the factor depends on frame 0's enhres flag, so this needs
				// RetrieveScanAttributes to have run first for the current data.
				if (enhres[0] == 1) rangeAdjustment = 4;
			}
			if (PC >= 990 && PC <= 993){
				rangeAdjustment = 4;
			}
			if (PC >= 560 && PC <= 563){
				rangeAdjustment = 4;
			}
			if (PC >= 1590 && PC <= 1654){
				rangeAdjustment = 4;
			}
			if (PC == 78 || PC == 79 || PC == 80){
				rangeAdjustment = 1;
				// For these codes, vcp 80 or 90 at frame 0 switches to a longer bin length and a
				// smaller range factor.
				if (vcp[0] == 90 || vcp[0] == 80) {
					binlength= 0.329164f;
					rangeAdjustment = 0.62f;
				}
			}
			if (PC == 300){
				rangeAdjustment = 1;
			}
			if (PC == 135){
				rangeAdjustment = 1;
			}

			int w = 1024; // texture width
			int h = 1024; // texture height in pixels 

			if (verbose) Log.d(mLogTag,"Initialize Vertices");
			this.ClearVbb();
			// Fan radius in vertex units. Example: 460 bins, the default bin length and a range
			// scale of 1 give 460 * 2 * 0.539612 = 496.4, times the scaling factor. The result is
			// cast to short, so it must fit in a short.
			float distance = (float) (numberOfBins[0] * 2 * binlength * (float) Constants.scalingfactor * rangeScaleFactor[0]);
			
			//vertex set, triangle index set (for IBO), texture coordinate set
			
			short[] x = new short[(numberOfRadials * mRadialMultiplier) + 2];
			short[] y = new short[(numberOfRadials * mRadialMultiplier) + 2];
			// tr holds the texture row for each quarter-degree edge: (i / 4) / 1024 * 2, or two
			// texels per degree. Example: i = 4 (1 degree) gives 0.00195 and i = 1440 gives 0.703.
			float[] tr = new float[h * mRadialMultiplier];
			
			// precompute the outer edge vertices and texture rows of every radial
			for (int i = 0; i <= numberOfRadials * mRadialMultiplier; i++) {
				// The loop runs to i = 1440 inclusive, so the last triangle can use edge m + 1 =
				// 1440, which lands back on angle 0 and closes the ring.
				x[i] = (short) (distance * Math.sin(Math.toRadians((float) i/mRadialMultiplier)));
				y[i] = (short) (distance * Math.cos(Math.toRadians((float) i / mRadialMultiplier)));
				tr[i] = ((float) i / mRadialMultiplier) / w * 2.0f;
			}

			// one triangle per radial, fanned out from the origin
			short[] vert = new short[3 * 2];
			short[] ind = new short[3]; 
			float[] tvert = new float[3 * 2];
			// Texture s coordinate at the outer edge. Example: 460 bins with a factor of 1 gives
			// 460 / 1024 = 0.449, so bins map to texture columns and the origin maps to column 0.
			float distancecorrection = (float) numberOfBins[0] / h * rangeAdjustment;

			for (int m = 0; m < (numberOfRadials * mRadialMultiplier); m++) {
				vert[0] = 0; // x1 is at 0,0
				vert[1] = 0; // y1
				vert[2] = x[m];
				vert[3] = y[m];
				vert[4] = x[m + 1];
				vert[5] = y[m + 1];
				vertexBuffer.put(vert);
				// Every triangle has its own three vertices, so the indices are just 3m, 3m+1,
				// 3m+2, with no sharing between radials.
				ind[0] = (short) (m * 3);
				ind[1] = (short) (m * 3 + 1);
				ind[2] = (short) (m * 3 + 2);
				indexBuffer.put(ind);
				// Each texture pair is (s, t): the origin gets (0, row m), and the two outer
				// corners get (distancecorrection, row m) and (distancecorrection, row m+1).
				tvert[1] = tr[m];
				tvert[0] = 0f;
				tvert[3] = tr[m];
				tvert[2] = distancecorrection;
				tvert[5] = tr[m + 1];
				tvert[4] = distancecorrection;
				textureBuffer.put(tvert);
			}

			if (verbose) Log.d(mLogTag,"VertexBuffer used " + vertexBuffer.position() + " of " + vertexBuffer.capacity());
			if (verbose) Log.d(mLogTag,"IndexBuffer used " + indexBuffer.position() + " of " + indexBuffer.capacity());
			if (verbose) Log.d(mLogTag,"TextureBuffer used " + textureBuffer.position() + " of " + textureBuffer.capacity());	
			SetBuffersToZero();
			// The draw count is taken from the index buffer's capacity, not from the indices
			// written in the loop above.
			elementCount = indexBuffer.capacity();
			okToPlot = true;
			PROCESSING = false;
		}
	}

	/**
	 * Resets position and limit of the typed views without touching the static backing buffers. It
	 * runs before any geometry is written, so each build starts at position 0.
	 */
	private void ClearBuffers(){
		vertexBuffer.clear();
		indexBuffer.clear();
		textureBuffer.clear();
	}
	
	/**
	 * Must run on the GL thread. It invalidates the old textures, clears every slot, then loads up
	 * to maxloopingframes PNGs in the order getFileList returns. After that it re-reads the scan
	 * attributes, which also rebuilds the geometry. With no radar selected it returns after
	 * invalidation, and with a null list nothing is loaded; either way texturesLoaded keeps what
	 * invalidateTexture returned.
	 */
	public void LoadTextures(GL10 gl){

		if (verbose) Log.i(mLogTag,"Loading Textures " + this.currentSelectedRadar + " PC: " + this.productCode);
		texturesLoaded = TextureOperations.invalidateTexture(gl,radartextures);
		if (this.currentSelectedRadar == null) return;
		for (int i = 0; i < radartextures.length; i++) {this.activetextures[i] = false; this.radartextures[i] = 0;}
		LOADING_TEXTURES = true;

		String[] filelist = RadarData.getFileList(sql,currentSelectedRadar,productCode,this.maxloopingframes);  
		if (filelist == null){
			LOADING_TEXTURES = false;
			Log.e(mLogTag,"Filelist was null");
			return;
		}
		// An empty list is only logged; the code below still runs, so the textures end up marked
		// loaded with every slot inactive.
		if (filelist.length == 0){
			Log.e(mLogTag,"No files found for " + currentSelectedRadar + " PC:" + productCode);
			log.writeLog("No files found for " + currentSelectedRadar + " PC:" + productCode);
		}
		texturesInUse = 0;
		releaseRadarTextures(gl);
		for (int i =0; i < filelist.length; i++){
			File file = new File(filelist[i]);
			log.writeLog("Loading Texture " + filelist[i] + "  Exists=" + file.exists());
			this.ReadPngFile(gl, filelist[i], i);
			if (verbose) Log.i(mLogTag,"Read file " + i + "  " + filelist[i] );
		}
		RetrieveScanAttributes(sql, currentSelectedRadar,productCode);
		texturesLoaded = true;
		LOADING_TEXTURES = false;
	}
	
	/**
	 * Fills slot i. A missing file, or an upload that returns texture id 0, gets a 2x2 texture
	 * erased to color 0 and stays inactive. A decode that returns null leaves the slot inactive
	 * with the id set by LoadTextures.
	 */
	private void ReadPngFile(GL10 gl, String filename, int i){
		activetextures[i] = false;
		boolean error = false;
		File f = new File(filename);
		Bitmap.Config config = Bitmap.Config.ARGB_8888;
		if (f.exists() == false) { // no file exists
			if(verbose) {
				Log.i(mLogTag,"File Not Found-" + filename);
				log.writeLog("File Not Found-" + filename + " frame " + i);
			}
			Bitmap bmp = Bitmap.createBitmap(2,2,config);
			bmp.eraseColor(0);
			radartextures[i] = this.loadTextureFromBitmapFast(gl, bmp, i);
			if (verbose) Log.d(mLogTag,"Empty Texture Loaded ");
			bmp.recycle();
			activetextures[i] = false;
		} else {
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// Turning off density scaling keeps the decoded bitmap at the file's pixel size, so
			// texel positions match the texture coordinates built for it.
			opts.inScaled = false;
			opts.inPreferredConfig = config;
			Bitmap bmp = BitmapFactory.decodeFile(filename, opts);
			if (bmp != null){
				
				radartextures[i] = this.loadTextureFromBitmapFast(gl, bmp,i);
				if (this.radartextures[i] == 0) error = true;
				if (verbose) {
					Log.d(mLogTag,"Loaded " + filename + " into index " + i + " TexInt " + radartextures[i]);
					log.writeLog("Loaded " + filename + " into index " + i + " TexInt " + radartextures[i] + " Error status = " + error);
				}
				bmp.recycle();
				if (!error) {
					activetextures[i] = true;
					if (verbose) Log.d(mLogTag,"Loaded Texture ID " + this.radartextures[i] + " " +  filename + " IDX=" + i + " TotalInUse " + texturesInUse);
				} else {
					activetextures[i] = false;
					bmp = Bitmap.createBitmap(2,2,config);
					bmp.eraseColor(0);
					radartextures[i] = this.loadTextureFromBitmapFast(gl, bmp,i);
					if (verbose) Log.d(mLogTag,"Empty Texture Loaded ");
					bmp.recycle();
					activetextures[i] = false;
					if (verbose) Log.i(mLogTag,"Did not load texture " + i + " from " + filename);
				}

				if (verbose) {
					Log.d("ACQLOGIC","Total Textures Loaded " + texturesInUse);
					log.writeLog("Total Textures Loaded " + texturesInUse);
				}
			} else Log.e(mLogTag,"Loaded Bitmap was null" );
		}
	}
    
	/**
	 * Creates a new texture id, sets its filtering, wrap and environment, uploads the bitmap at
	 * mip level 0 and returns the id. texnum only chooses which width slot to record; out-of-range
	 * values are clamped to the last slot.
	 */
	public int loadTextureFromBitmapFast(GL10 gl, Bitmap bitmap,int texnum) {
	
		if (texnum >= this.maxloopingframes) texnum = this.maxloopingframes - 1;
		
		long ts = System.currentTimeMillis();  // helper used for debugging
		
		int tex[] = new int[1];
		gl.glGenTextures(1, tex, 0);
		
		if (verbose) Log.d(mLogTag,"Bitmap " + texnum + " W=" + bitmap.getWidth() + " H=" + bitmap.getHeight() + " T=" + ts);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, tex[0]);
		if (verbose) Log.d(mLogTag,"Bound Texture " + texnum + " T=" + ts);
		// Codes 990 to 993 and 560 to 563, or turning smoothing off, select nearest filtering, so
		// neighboring texels are not blended; every other case uses linear filtering.
		if (smoothing && productCode != 990 && productCode != 991  && productCode != 992 && productCode != 993 && productCode != 560 && productCode != 561 && productCode != 562 && productCode != 563){
			gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
		} else
		{
				gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_NEAREST);
				gl.glTexParameterf(GL10.GL_TEXTURE_2D,GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_NEAREST);	
		}
		if (verbose) Log.d(mLogTag,"tex param set " + texnum + " T=" + ts);
		// Clamping keeps sampling near the texture edges from wrapping around to the opposite
		// side.
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,GL10.GL_CLAMP_TO_EDGE);

		// REPLACE shows texture colors as they are, without mixing in the current vertex color.
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,GL10.GL_REPLACE);
		
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);

		// The recorded width lets loadedImage tell real frames from the 2-pixel placeholders.
		width[texnum] = (short) bitmap.getWidth();
		texturesInUse ++;
		if (verbose) Log.d(mLogTag,"Bitmap Loaded.  Width=" + bitmap.getWidth() + " Height=" + bitmap.getHeight() + " Number=" + tex[0] + " Total count" + texturesInUse);
		return tex[0];

	}

	/**
	 * Rounds up to the next power of two by filling every bit below the highest set bit of n - 1,
	 * then adding one. Examples: 1000 becomes 999, then 1023, then 1024, and 1024 stays 1024. For
	 * an int, Java masks a shift of 32 down to 0, so the last step leaves n unchanged.
	 */
	public static int getNextHighestPO2(int n) {
		n-= 1;
		n = n | (n >> 1);
		n = n | (n >> 2);
		n = n | (n >> 4);
		n = n | (n >> 8);
		n = n | (n >> 16);
		n = n | (n>>32);
		return n + 1;
	}  
	/**
	 * Invalidates the texture ids through TextureOperations and stores what it returns as
	 * texturesLoaded.
	 */
	public void releaseRadarTextures(GL10 lastknownGL){
		texturesLoaded = TextureOperations.invalidateTexture(lastknownGL, radartextures);
	}

	/**
	 * Writes bmp as PNG to path + name and returns that full name, or null if the file cannot be
	 * opened. path is joined to name without a separator, so it must end with one. PNG is
	 * lossless, so the quality argument of 100 has no effect.
	 */
	public String SavePNG(Bitmap bmp, String path, String name) {
		Log.i(mLogTag,"Screenshot saved to " + name);
		FileOutputStream fos = null;
		 File file = new File(path);
		 if (file.exists() == false) {file.mkdirs();}
		 try {   
		      fos = new FileOutputStream(path + name);
		      final String snapshotName = path + name;
		  	  bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
		      try {
		    	  fos.flush();
		      } catch (IOException e) {
		    	  log.writeException(e);
		    	  e.printStackTrace();
		      }
		      try {
		    	  fos.close();
		    	  // Setting fos to null after a successful close keeps the finally block from
		    	  // closing it again.
		    	  fos = null;
		      } catch (IOException e) {
		    	  log.writeException(e);
		    	  e.printStackTrace();
		      }
		      return snapshotName;
		 } catch (FileNotFoundException e) {
			 log.writeException(e);
		       e.printStackTrace();
		     } finally { 
		    	 try {
		      if (fos != null) fos.close(); 
			  } catch (IOException e) {
				  log.writeException(e);
				  Log.e(mLogTag,"Failure Closing Radar PNG "+ file.getAbsolutePath());
			      e.printStackTrace();
			  }
		     }
		 return null;
	}@SuppressWarnings("unused")
	public boolean loadedImage(int loopindex) {
		// Placeholder textures are 2 pixels wide, so any width above 24 means a real decoded
		// bitmap was uploaded into this slot.
		if (width[loopindex] > 24) return true;  //proof that a valid bitmap was loaded if width>24
		else return false;
	}
  
}
