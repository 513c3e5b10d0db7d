package com.BradaNex.Radar.Full;

import android.opengl.Matrix;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Keeps copies of the GL modelview and projection matrices and the viewport, and projects map
 * points to window pixels (origin bottom-left) with them.
 */
public class Projector
{
	/** Column-major copies of the matrices, as android.opengl.Matrix and GLU use them. */
	public static class MatrixGrabber
	{
		public float[] mModelView = new float[16];
		public float[] mProjection = new float[16];
	}

	public MatrixGrabber mGrabber = new MatrixGrabber();
	private float[] mMVP = new float[16];
	private float[] mV = new float[4];
	private boolean mMVPStale = true;
	private int mX, mY, mViewWidth, mViewHeight;

	public Projector()
	{
	}

	public synchronized void setCurrentView(int x, int y, int width, int height)
	{
		mX = x;
		mY = y;
		mViewWidth = width;
		mViewHeight = height;
	}

	/** Reads the projection matrix; GL_PROJECTION is left as the current matrix mode. */
	public synchronized void getCurrentProjection(GL10 gl)
	{
		gl.glMatrixMode(GL10.GL_PROJECTION);
		((GL11) gl).glGetFloatv(GL11.GL_PROJECTION_MATRIX, mGrabber.mProjection, 0);
		mMVPStale = true;
	}

	/** Reads the modelview matrix; GL_MODELVIEW is left as the current matrix mode. */
	public synchronized void getCurrentModelView(GL10 gl)
	{
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		((GL11) gl).glGetFloatv(GL11.GL_MODELVIEW_MATRIX, mGrabber.mModelView, 0);
		mMVPStale = true;
	}

	/** obj holds x, y, z, w at objOff; window x, y, z go to win at winOff. */
	public synchronized void project(float[] obj, int objOff, float[] win, int winOff)
	{
		if (mMVPStale)
		{
			Matrix.multiplyMM(mMVP, 0, mGrabber.mProjection, 0, mGrabber.mModelView, 0);
			mMVPStale = false;
		}
		Matrix.multiplyMV(mV, 0, mMVP, 0, obj, objOff);
		float rw = 1.0f / mV[3];
		win[winOff] = mX + mViewWidth * (mV[0] * rw + 1.0f) * 0.5f;
		win[winOff + 1] = mY + mViewHeight * (mV[1] * rw + 1.0f) * 0.5f;
		win[winOff + 2] = (mV[2] * rw + 1.0f) * 0.5f;
	}
}
