package com.BradaNex.Radar.Overlays;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLUtils;
import android.util.Log;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

/**
 * Packs text labels into one texture (the strike), row by row, and draws each label from its
 * part of the texture at window pixels with glDrawTexiOES.
 */
public class LabelMaker {

	/** Returned by add when the strike has no room left. */
	public static final int STRIKE_FULL = 9999;

	private final boolean fullColor;
	private final int strikeWidth;
	private final int strikeHeight;
	private final String LOG_TAG;

	private int[] texture = new int[1];
	private Bitmap strike;
	private Canvas canvas;
	private int u, v, lineHeight;
	private ArrayList<int[]> crops = new ArrayList<>();   // u, v+h, w, -h per label

	public LabelMaker(boolean fullColor, int strikeWidth, int strikeHeight, String logTag) {
		this.fullColor = fullColor;
		this.strikeWidth = strikeWidth;
		this.strikeHeight = strikeHeight;
		LOG_TAG = logTag;
	}

	public void initialize(GL10 gl) {
		if (gl == null) return;
		gl.glGenTextures(1, texture, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
	}

	/** Frees the texture and the labels; safe before initialize and with no GL. */
	public void shutdown(GL10 gl) {
		TextureOperations.invalidateTexture(gl, texture);
		releaseStrike();
		crops.clear();
	}

	public void beginAdding(GL10 gl) {
		releaseStrike();
		crops.clear();
		strike = Bitmap.createBitmap(strikeWidth, strikeHeight, fullColor ? Bitmap.Config.ARGB_8888 : Bitmap.Config.ALPHA_8);
		strike.eraseColor(0);
		canvas = new Canvas(strike);
		u = 0;
		v = 0;
		lineHeight = 0;
	}

	/** Draws the text into the strike and returns its label id, or STRIKE_FULL. */
	public int add(GL10 gl, String text, Paint paint) {
		if (canvas == null || text == null) return STRIKE_FULL;
		Paint.FontMetricsInt fm = paint.getFontMetricsInt();
		int h = Math.max(1, fm.bottom - fm.top);
		int w = Math.min(strikeWidth, Math.max(1, (int) Math.ceil(paint.measureText(text))));
		if (u + w > strikeWidth) {
			u = 0;
			v += lineHeight;
			lineHeight = 0;
		}
		if (v + h > strikeHeight) {
			Log.w(LOG_TAG, "Label strike full at " + crops.size() + " labels");
			return STRIKE_FULL;
		}
		canvas.drawText(text, u, v - fm.top, paint);
		// A negative height flips the rows, as the bitmap is stored top row first.
		crops.add(new int[] { u, v + h, w, -h });
		u += w;
		if (h > lineHeight) lineHeight = h;
		return crops.size() - 1;
	}

	/** Uploads the strike into the texture and frees it. */
	public void endAdding(GL10 gl) {
		if (strike != null && gl != null && texture[0] != 0) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, strike, 0);
		}
		releaseStrike();
	}

	public float getWidth(int id) {
		if (id < 0 || id >= crops.size()) return 0;
		return crops.get(id)[2];
	}

	public float getHeight(int id) {
		if (id < 0 || id >= crops.size()) return 0;
		return -crops.get(id)[3];
	}

	public void beginDrawing(GL10 gl, float viewWidth, float viewHeight) {
		gl.glEnable(GL10.GL_TEXTURE_2D);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
		gl.glEnable(GL10.GL_BLEND);
		// A full-colour strike holds premultiplied colours; an alpha-only strike takes its colour from glColor.
		gl.glBlendFunc(fullColor ? GL10.GL_ONE : GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
	}

	/** x, y are the bottom-left window pixels of the label. The last two values are not used. */
	public void draw(GL10 gl, float x, float y, int id, int a, int b) {
		if (texture[0] == 0 || id < 0 || id >= crops.size()) return;
		int[] crop = crops.get(id);
		((GL11) gl).glTexParameteriv(GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, crop, 0);
		((GL11Ext) gl).glDrawTexiOES((int) x, (int) y, 0, crop[2], -crop[3]);
	}

	/** Leaves blending on with the renderer's blend function and no texture enabled. */
	public void endDrawing(GL10 gl) {
		gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
		gl.glDisable(GL10.GL_TEXTURE_2D);
	}

	private void releaseStrike() {
		if (strike != null) strike.recycle();
		strike = null;
		canvas = null;
	}
}
