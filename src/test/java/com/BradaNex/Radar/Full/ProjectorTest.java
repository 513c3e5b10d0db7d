package com.BradaNex.Radar.Full;

import static org.junit.Assert.assertEquals;

import android.opengl.GLU;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import javax.microedition.khronos.opengles.GL10;

import standin.StandInGL;

/**
 * Projector with the renderer's frame transform: a map point lands on the window pixel the
 * perspective gives, and MODELVIEW stays the current matrix (RadarRenderer relies on it).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProjectorTest {

	@Test
	public void projectsAMapPointToWindowPixels() {
		StandInGL stand = new StandInGL();
		GL10 gl = stand.gl;
		Projector p = new Projector();
		int w = 800, h = 600;
		float zoom = 0.4f;
		p.setCurrentView(0, 0, w, h);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		GLU.gluPerspective(gl, 45.0f, (float) w / h, 1f, 1000f);
		p.getCurrentProjection(gl);
		p.getCurrentModelView(gl);
		// onDrawFrame does these on whatever matrix is current.
		gl.glLoadIdentity();
		gl.glTranslatef(0, 0, -1000);
		gl.glScalef(zoom, zoom, zoom);
		gl.glTranslatef(0, 0, 0);
		p.getCurrentModelView(gl);

		float[] s = { 500, -300, 0, 1, 0, 0, 0, 0 };
		p.project(s, 0, s, 4);

		double f = 1 / Math.tan(Math.toRadians(22.5));
		assertEquals(w / 2.0 * (1 + f / ((double) w / h) * zoom * 500 / 1000), s[4], 0.01);
		assertEquals(h / 2.0 * (1 + f * zoom * -300 / 1000), s[5], 0.01);
		assertEquals(1.0, s[6], 1e-4);
		assertEquals(GL10.GL_MODELVIEW, stand.getMatrixMode());
	}
}
