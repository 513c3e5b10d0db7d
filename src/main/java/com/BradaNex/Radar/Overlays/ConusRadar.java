package com.BradaNex.Radar.Overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.util.Log;

import com.BradaNex.Internet.PYKFile;
import com.BradaNex.Radar.Full.Constants;
import com.BradaNex.Radar.Full.CoordinateConversion;
import com.BradaNex.Radar.Full.ExternalFileManager;
import com.BradaNex.Radar.Full.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * The national (CONUS) radar mosaic shown when zoomed out. The mosaic is a PNG in a lat/lon grid
 * with a 6-line world file (as the terrain files); it is laid on the map as a strip of columns
 * whose south and north ends go through latLonToGl relative to the radar.
 */
public class ConusRadar {

	private static final String mLogTag = ConusRadar.class.getSimpleName();
	private static final String URLIMAGE = "http://www.radar-files.example/files_0f/conus_mosaic.png";
	private static final String URLREG = "http://www.radar-files.example/files_0f/conus_mosaic.jgw";
	private static final String IMAGEFILE = "tmp/conus_mosaic.png";
	private static final String REGFILE = "tmp/conus_mosaic.reg";
	private static final int COLUMNS = 64;
	private static final int TEXTURESIZE = 1024;

	public boolean FEATURE_ENABLED;
	private Context mContext;
	private boolean BUSY;
	private Bitmap mBitmap;
	private boolean mNewBitmap;
	private int[] textures = new int[1];
	private double north, south, east, west;
	private boolean okToPlot;
	private ShortBuffer vertexBuffer;
	private FloatBuffer textureBuffer;
	private ShortBuffer indexBuffer;

	public ConusRadar(Context ctx, float transitionZoom) {
		mContext = ctx;
		vertexBuffer = ByteBuffer.allocateDirect((COLUMNS + 1) * 4 * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
		textureBuffer = ByteBuffer.allocateDirect((COLUMNS + 1) * 4 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		indexBuffer = ByteBuffer.allocateDirect(COLUMNS * 6 * 2).order(ByteOrder.nativeOrder()).asShortBuffer();
	}

	/** Downloads the mosaic and its world file on a worker thread, then processes them. */
	public void DownloadAndProcess(ExternalFileManager fm, final Location radarLoc) {
		if (BUSY || radarLoc == null) return;
		BUSY = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					PYKFile pf = new PYKFile();
					if (pf.getFile(mContext, URLREG, Constants.appPath + REGFILE) == 0
							&& pf.getFile(mContext, URLIMAGE, Constants.appPath + IMAGEFILE) == 0)
						Process(radarLoc);
				} catch (Exception e) {
					new Logger(mLogTag).writeException(e);
				} finally {
					BUSY = false;
				}
			}
		}, "ConusRadar download").start();
	}

	/** Reads the downloaded files and rebuilds the vertices. */
	public void Process(Location radarLoc) {
		if (radarLoc == null) return;
		BufferedReader br = null;
		try {
			if (!new File(Constants.appPath + REGFILE).exists()) return;
			br = new BufferedReader(new FileReader(Constants.appPath + REGFILE));
			double[] reg = new double[6];
			for (int i = 0; i < 6; i++) reg[i] = Double.parseDouble(br.readLine().trim());
			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inScaled = false;
			Bitmap src = BitmapFactory.decodeFile(Constants.appPath + IMAGEFILE, opts);
			if (src == null) return;
			// GLES 1 wants power-of-two sizes: the image is stretched over the whole texture.
			Bitmap tex = Bitmap.createScaledBitmap(src, TEXTURESIZE, TEXTURESIZE / 2, true);
			synchronized (this) {
				west = reg[4];
				north = reg[5];
				east = west + reg[0] * src.getWidth();
				south = north + reg[3] * src.getHeight();
				mBitmap = tex;
				mNewBitmap = true;
			}
			if (tex != src) src.recycle();
			RecalculateVertices(radarLoc);
		} catch (Exception e) {
			new Logger(mLogTag).writeException(e);
			Log.e(mLogTag, "CONUS mosaic not processed " + e);
		} finally {
			try {
				if (br != null) br.close();
			} catch (Exception e) {
				new Logger(mLogTag).writeException(e);
			}
		}
	}

	/** Places the mosaic relative to a (new) radar location. */
	public synchronized void RecalculateVertices(Location radarLoc) {
		okToPlot = false;
		if (radarLoc == null || mBitmap == null) return;
		CoordinateConversion cc = new CoordinateConversion();
		vertexBuffer.clear();
		textureBuffer.clear();
		indexBuffer.clear();
		for (int i = 0; i <= COLUMNS; i++) {
			double lon = west + (east - west) * i / COLUMNS;
			float s = (float) i / COLUMNS;
			CoordinateConversion.XYLOC bottom = cc.latLonToGl(radarLoc.getLatitude(), radarLoc.getLongitude(), south, lon);
			CoordinateConversion.XYLOC top = cc.latLonToGl(radarLoc.getLatitude(), radarLoc.getLongitude(), north, lon);
			vertexBuffer.put(clamp(bottom.y)).put(clamp(bottom.x)).put(clamp(top.y)).put(clamp(top.x));
			// Bitmap row 0 is the north edge.
			textureBuffer.put(s).put(1).put(s).put(0);
		}
		for (int i = 0; i < COLUMNS; i++) {
			indexBuffer.put((short) (2 * i)).put((short) (2 * i + 1)).put((short) (2 * i + 3));
			indexBuffer.put((short) (2 * i)).put((short) (2 * i + 3)).put((short) (2 * i + 2));
		}
		vertexBuffer.position(0);
		textureBuffer.position(0);
		indexBuffer.position(0);
		okToPlot = true;
	}

	/** Drawn in map space (the modelview of the frame). */
	public synchronized void draw(GL10 gl) {
		if (mNewBitmap || (textures[0] == 0 && mBitmap != null)) {
			TextureOperations.invalidateTexture(gl, textures);
			textures[0] = TextureOperations.loadTextureFromBitmapFastSmoothed(gl, mBitmap);
			mNewBitmap = false;
		}
		if (!okToPlot || textures[0] == 0) return;
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(2, GL10.GL_SHORT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
		gl.glDrawElements(GL10.GL_TRIANGLES, COLUMNS * 6, GL10.GL_UNSIGNED_SHORT, indexBuffer);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
	}

	/** The bitmap is kept, so the texture is rebuilt on the next draw. */
	public synchronized void unloadTextures(GL10 gl) {
		TextureOperations.invalidateTexture(gl, textures);
	}

	private static short clamp(int v) {
		return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
	}
}
