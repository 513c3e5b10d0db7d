package com.BradaNex.Radar.Overlays;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.BradaNex.Radar.Full.Miscellaneous;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Locale;

import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the colour bar strip across the bottom of the map. Its texture is the strip that
 * colorPallete writes per product (colorbar/scale<pcode>.dat; row 0 level colours, row 1 ticks),
 * or colorbar/conus.dat in CONUS view. It is drawn between enable2d/disable2d, so in NDC.
 */
public class colorBarPlot {

	private static final String LOG_TAG = colorBarPlot.class.getSimpleName();
	private String appPath;
	private String scaleFile;
	private String loadedScaleFile;
	private int[] textures = new int[2];     // 0 product strip, 1 CONUS strip
	private FloatBuffer vertexBuffer;
	private FloatBuffer textureBuffer;

	public colorBarPlot(String appPath, Context ctx, float topNdcY) {
		this.appPath = appPath;
		vertexBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		textureBuffer = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		// Texture row 0 (colours) on the upper half of the strip, row 1 (ticks) on the lower.
		textureBuffer.put(new float[] { 0, 0, 0, 1, 1, 0, 1, 1 });
		textureBuffer.position(0);
		recomputeCoordinates(topNdcY);
	}

	/** Chooses the strip of the product; the texture is loaded on the next draw. */
	public synchronized void SetLevels(String appPath, int internalProductCode) {
		this.appPath = appPath;
		int pcode = new Miscellaneous().ProductCodeLookup(internalProductCode);
		scaleFile = String.format(Locale.US, "%scolorbar/scale%d.dat", appPath, pcode);
	}

	/** The strip spans the full width from the bottom of the screen up to topNdcY. */
	public synchronized void recomputeCoordinates(float topNdcY) {
		vertexBuffer.position(0);
		vertexBuffer.put(new float[] { -1, topNdcY, -1, -1, 1, topNdcY, 1, -1 });
		vertexBuffer.position(0);
	}

	public synchronized void draw(GL10 gl, boolean conusView) {
		int tex;
		if (conusView) {
			if (textures[1] == 0) textures[1] = load(gl, appPath + "colorbar/conus.dat");
			tex = textures[1];
		} else {
			if (scaleFile != null && !scaleFile.equals(loadedScaleFile)) {
				TextureOperations.invalidateTexture(gl, new int[] { textures[0] });
				textures[0] = load(gl, scaleFile);
				loadedScaleFile = textures[0] != 0 ? scaleFile : null;
			}
			tex = textures[0];
		}
		if (tex == 0) return;
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, tex);
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, vertexBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, textureBuffer);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glDisable(GL10.GL_TEXTURE_2D);
	}

	public synchronized void unloadTextures(GL10 gl) {
		TextureOperations.invalidateTexture(gl, textures);
		loadedScaleFile = null;
	}

	private int load(GL10 gl, String filename) {
		if (!new File(filename).exists()) return 0;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inScaled = false;
		opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap bmp = BitmapFactory.decodeFile(filename, opts);
		if (bmp == null) {
			Log.w(LOG_TAG, "Colour bar not readable " + filename);
			return 0;
		}
		int t = TextureOperations.loadTextureFromBitmapFast(gl, bmp);
		bmp.recycle();
		return t;
	}
}
