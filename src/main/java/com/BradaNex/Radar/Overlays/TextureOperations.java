package com.BradaNex.Radar.Overlays;

import android.graphics.Bitmap;
import android.opengl.GLUtils;

import javax.microedition.khronos.opengles.GL10;

/**
 * Texture helpers shared by the overlays. The invalidate calls always return false, which the
 * callers store as their "textures loaded" flag.
 */
public class TextureOperations {

	/** Deletes the non-zero names (when there is a GL) and zeroes the array. */
	public static boolean invalidateTexture(GL10 gl, int[] textures) {
		if (textures == null) return false;
		for (int i = 0; i < textures.length; i++) {
			if (gl != null && textures[i] != 0) gl.glDeleteTextures(1, textures, i);
			textures[i] = 0;
		}
		return false;
	}

	public static boolean invalidateTexture(GL10 gl, int[][] textures) {
		if (textures == null) return false;
		for (int[] row : textures) invalidateTexture(gl, row);
		return false;
	}

	/** Uploads the bitmap with nearest filtering; returns the texture name, or 0 for no bitmap. */
	public static int loadTextureFromBitmapFast(GL10 gl, Bitmap bitmap) {
		return loadTexture(gl, bitmap, GL10.GL_NEAREST);
	}

	/** As loadTextureFromBitmapFast with linear filtering. */
	public static int loadTextureFromBitmapFastSmoothed(GL10 gl, Bitmap bitmap) {
		return loadTexture(gl, bitmap, GL10.GL_LINEAR);
	}

	private static int loadTexture(GL10 gl, Bitmap bitmap, int filter) {
		if (gl == null || bitmap == null) return 0;
		int[] tex = new int[1];
		gl.glGenTextures(1, tex, 0);
		gl.glBindTexture(GL10.GL_TEXTURE_2D, tex[0]);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, filter);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, filter);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
		// REPLACE keeps the current GL colour from tinting the image.
		gl.glTexEnvf(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
		GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
		return tex[0];
	}
}
